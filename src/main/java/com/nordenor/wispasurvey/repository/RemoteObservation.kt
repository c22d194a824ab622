/*
 * One listed observation; its data passes through the registered FieldWorkDeserializer.
 */
package com.nordenor.wispasurvey.repository

import com.nordenor.wispasurvey.data.FieldWork

data class RemoteObservation(
    val id: Int,
    val created_at: String,
    val deleted: Int?,
    val data: FieldWork
)
