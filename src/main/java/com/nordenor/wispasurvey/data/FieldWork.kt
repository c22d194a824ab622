/*
 * Room entity for one field work session of a user, stored in field_works with observations and
 * dates converted through Converters; routePoints is ignored by Room, so those points never reach
 * this table.
 */
package com.nordenor.wispasurvey.data

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.util.Date

/**
 * Room needs the defaults on every constructor parameter here because routePoints is ignored.
 */
@Entity(tableName = "field_works")
@TypeConverters(Converters::class)
data class FieldWork(
    @PrimaryKey var id: String = "",
    var serverId: Int? = null,
    var userId: Int = -1,
    var isSynced: Boolean = false,
    var isDeleted: Boolean = false,
    var country: String? = null,
    var deleted: Int? = null,
    var startDate: Date = Date(),
    var startTime: String = "",
    var performer: String = "",
    var observations: List<Observation> = mutableListOf(),
    var endDate: Date? = null,
    var endTime: String? = null,
    var distanceTraveled: Double = 0.0,
    var animalCount: Int = 0,
    var vegetationCount: Int = 0,
    @Ignore var routePoints: List<RoutePoint> = emptyList(),
)
