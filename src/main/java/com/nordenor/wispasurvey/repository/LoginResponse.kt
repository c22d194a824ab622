/*
 * Body of the login reply; token, user and error may be null.
 */
package com.nordenor.wispasurvey.repository

data class LoginResponse(
    val success: Boolean,
    val token: String?,
    val user: UserProfile?,
    val error: String?
)
