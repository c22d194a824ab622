package com.nordenor.wispasurvey.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One GPS fix of a field work's route, in the route_points table; fieldWorkId is the id of its
 * FieldWork, and timestamp is in epoch milliseconds.
 */
@Entity(tableName = "route_points")
data class RoutePoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fieldWorkId: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitude: Double = 0.0,
    val accuracy: Float = 0f,
    val timestamp: Long = 0L
)
