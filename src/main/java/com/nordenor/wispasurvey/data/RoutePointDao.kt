package com.nordenor.wispasurvey.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RoutePointDao {

    @Insert
    suspend fun insert(point: RoutePoint): Long

    @Query("SELECT * FROM route_points WHERE fieldWorkId = :workId ORDER BY timestamp, id")
    fun getPointsForWorkFlow(workId: String): Flow<List<RoutePoint>>

    @Query("SELECT * FROM route_points WHERE fieldWorkId = :workId ORDER BY timestamp, id")
    suspend fun getRouteForWork(workId: String): List<RoutePoint>

    /**
     * Points of every work of the user that is not deleted.
     */
    @Query("SELECT route_points.* FROM route_points INNER JOIN field_works ON route_points.fieldWorkId = field_works.id WHERE field_works.userId = :userId AND field_works.isDeleted = 0 ORDER BY route_points.timestamp, route_points.id")
    suspend fun getAllRoutePointsForUser(userId: Int): List<RoutePoint>

    @Query("SELECT route_points.* FROM route_points INNER JOIN field_works ON route_points.fieldWorkId = field_works.id WHERE field_works.userId = :userId ORDER BY route_points.timestamp DESC, route_points.id DESC LIMIT 1")
    suspend fun getLastPoint(userId: Int): RoutePoint?
}
