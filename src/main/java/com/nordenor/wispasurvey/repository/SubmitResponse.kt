/*
 * Body of the submitObservation reply; id and error may be null.
 */
package com.nordenor.wispasurvey.repository

data class SubmitResponse(
    val success: Boolean,
    val id: Int?,
    val error: String?
)
