/*
 * One page of listObservations replies; snake_case names match JSON keys under Gson.
 */
package com.nordenor.wispasurvey.repository

data class ObservationListResponse(
    val success: Boolean,
    val total: Int,
    val page: Int,
    val has_more: Boolean,
    val observations: List<RemoteObservation>?
)
