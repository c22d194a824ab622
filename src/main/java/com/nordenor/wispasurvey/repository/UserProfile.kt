/*
 * User nested in LoginResponse, parsed by Gson from the login reply.
 */
package com.nordenor.wispasurvey.repository

data class UserProfile(
    val id: Int,
    val nick: String,
    val email: String
)
