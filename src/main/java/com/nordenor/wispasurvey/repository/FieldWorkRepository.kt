/*
 * A process-wide singleton wraps a Room database of field works and their route points, offering
 * suspend reads and writes plus Flows that observers can collect. init must run before any other
 * call; until then every DAO field is null, so writes silently do nothing and reads return an
 * empty list, zero, null, or a flow of an empty list or null. Observations are stored inside the
 * FieldWork record, so changing one means loading the work, replacing that entry in its list and
 * saving the whole work through updateFieldWork. Deletion has a local-flag form and a
 * server-confirmed form.
 */
package com.nordenor.wispasurvey.repository

import android.content.Context
import androidx.room.Room
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.FieldWorkDao
import com.nordenor.wispasurvey.data.FieldWorkDatabase
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.data.RoutePointDao
import java.util.Date
import kotlin.math.round
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

object FieldWorkRepository {

    private var fieldWorkDao: FieldWorkDao? = null
    private var routePointDao: RoutePointDao? = null
    private var database: FieldWorkDatabase? = null

    fun init(context: Context) {
        // Later calls return here, so only the first context ever builds the database.
        if (database != null) return
        // The application context is used so no Activity is held. With
        // fallbackToDestructiveMigration, a schema version change that has no migration drops
        // stored works and points instead of failing.
        database = Room.databaseBuilder(
            context.applicationContext,
            FieldWorkDatabase::class.java,
            "field_work_db"
        )
            .fallbackToDestructiveMigration()
            .build()
        fieldWorkDao = database?.fieldWorkDao()
        routePointDao = database?.routePointDao()
    }

    // --- Route Points ---
    suspend fun insertRoutePoint(point: RoutePoint) {
        routePointDao?.insert(point)
    }

    fun getRoutePointsFlow(workId: String): Flow<List<RoutePoint>> {
        // Without a database, this returns a flow that emits one empty list, so collectors see no
        // points rather than an error.
        return routePointDao?.getPointsForWorkFlow(workId) ?: flowOf(emptyList())
    }

    suspend fun getRoutePointsList(workId: String): List<RoutePoint> {
        return routePointDao?.getRouteForWork(workId) ?: emptyList()
    }

    suspend fun getAllRoutePointsForUser(userId: Int): List<RoutePoint> {
        return routePointDao?.getAllRoutePointsForUser(userId) ?: emptyList()
    }

    // --- Field Works ---
    suspend fun saveFieldWork(fieldWork: FieldWork) {
        fieldWorkDao?.insertFieldWork(fieldWork)
    }

    /**
     * This does the same write as saveFieldWork but returns the argument, so callers can keep
     * using it inline.
     */
    suspend fun addFieldWork(fieldWork: FieldWork): FieldWork {
        fieldWorkDao?.insertFieldWork(fieldWork)
        return fieldWork
    }

    suspend fun deleteFieldWork(fieldWork: FieldWork) {
        fieldWorkDao?.deleteFieldWork(fieldWork)
        // Route points are keyed by the work's id, so they are removed in a separate call after
        // the work row.
        fieldWorkDao?.deleteRoutePointsForWork(fieldWork.id)
    }

    /**
     * This flags the work by id alone, without loading it.
     */
    suspend fun markFieldWorkAsDeleted(id: String) {
        fieldWorkDao?.markAsDeleted(id)
    }

    suspend fun markObservationAsDeleted(workId: String, localId: String, userId: Int) {
        // If the work does not exist for this user, the call quietly does nothing.
        val work = getFieldWorkById(workId, userId) ?: return
        val obs = work.observations.toMutableList()
        // Only the first observation with this localId is changed; any duplicates keep their
        // state.
        val index = obs.indexOfFirst { it.localId == localId }
        if (index != -1) {
            val old = obs[index]
            // The when has no else branch, so a new Observation subtype stops compilation here
            // until it is handled.
            val updated = when (old) {
                is Observation.Animal -> old.copy(isDeleted = true)
                is Observation.Vegetation -> old.copy(isDeleted = true)
                is Observation.SurveyObject -> old.copy(isDeleted = true)
            }
            obs[index] = updated
            // The copy is written back through updateFieldWork, which uses the same insert call as
            // saveFieldWork.
            updateFieldWork(work.copy(observations = obs))
        }
    }

    /**
     * Same as markObservationAsDeleted but also sets deleted to 1, the server's confirmation; does
     * nothing if the work or the observation with that localId is not found.
     */
    suspend fun markObservationAsSyncedDeleted(workId: String, localId: String, userId: Int) {
        val work = getFieldWorkById(workId, userId) ?: return
        val obs = work.observations.toMutableList()
        val index = obs.indexOfFirst { it.localId == localId }
        if (index != -1) {
            val old = obs[index]
            val updated = when (old) {
                is Observation.Animal -> old.copy(isDeleted = true, deleted = 1)
                is Observation.Vegetation -> old.copy(isDeleted = true, deleted = 1)
                is Observation.SurveyObject -> old.copy(isDeleted = true, deleted = 1)
            }
            obs[index] = updated
            updateFieldWork(work.copy(observations = obs))
        }
    }

    suspend fun reassignFieldWorkId(oldId: String, newId: String) {
        // runInTransaction takes a blocking block, so runBlocking bridges it to the suspend DAO
        // calls. Both id rewrites commit together or roll back together.
        database?.runInTransaction {
            runBlocking {
                fieldWorkDao?.updateWorkId(oldId, newId)
                fieldWorkDao?.updateRoutePointsWorkId(oldId, newId)
            }
        }
    }

    suspend fun getFieldWorkCountForDay(prefix: String): Int {
        // The trailing % is the SQL LIKE wildcard, so the DAO receives a pattern rather than the
        // bare prefix.
        return fieldWorkDao?.countWorksByPrefix("$prefix%") ?: 0
    }

    suspend fun updateFieldWork(fieldWork: FieldWork) {
        fieldWorkDao?.insertFieldWork(fieldWork)
    }

    suspend fun getFieldWorkById(id: String, userId: Int): FieldWork? {
        return fieldWorkDao?.getById(id, userId)
    }

    suspend fun getFieldWorkByServerId(serverId: Int, userId: Int): FieldWork? {
        return fieldWorkDao?.getWorkByServerId(serverId, userId)
    }

    fun getAllFieldWorksFlow(userId: Int): Flow<List<FieldWork>> {
        return fieldWorkDao?.getAllFieldWorksFlow(userId) ?: flowOf(emptyList())
    }

    suspend fun getAllFieldWorks(userId: Int): List<FieldWork> {
        return fieldWorkDao?.getAllFieldWorks(userId) ?: emptyList()
    }

    suspend fun getUnsyncedFieldWorks(userId: Int): List<FieldWork> {
        return fieldWorkDao?.getUnsyncedFieldWorks(userId) ?: emptyList()
    }

    suspend fun getPendingDeletionFieldWorks(userId: Int): List<FieldWork> {
        return fieldWorkDao?.getPendingDeletionFieldWorks(userId) ?: emptyList()
    }

    suspend fun getActiveFieldWork(userId: Int): FieldWork? {
        return fieldWorkDao?.getActiveFieldWork(userId)
    }

    fun getActiveFieldWorkFlow(userId: Int): Flow<FieldWork?> {
        // Without a database, observers see a single null, meaning no active work.
        return fieldWorkDao?.getActiveFieldWorkFlow(userId) ?: flowOf(null)
    }

    /**
     * Mutates the passed object before saving. Distance is rounded to the nearest whole number,
     * e.g. 1234.6 becomes 1235.0; observations flagged deleted are not counted.
     */
    suspend fun finishFieldWork(fieldWork: FieldWork, distance: Float) {
        fieldWork.endDate = Date()
        // round breaks ties toward even, so 2.5 becomes 2.0 while 3.5 becomes 4.0.
        fieldWork.distanceTraveled = round(distance).toDouble()
        // SurveyObject observations are not counted in either total.
        fieldWork.animalCount = fieldWork.observations.filterIsInstance<Observation.Animal>().count { !it.isDeleted }
        fieldWork.vegetationCount = fieldWork.observations.filterIsInstance<Observation.Vegetation>().count { !it.isDeleted }
        updateFieldWork(fieldWork)
    }

    suspend fun getLastKnownPoint(userId: Int): RoutePoint? {
        // The lookup is by user rather than by work, so the point may come from any of that user's
        // works.
        return routePointDao?.getLastPoint(userId)
    }
}
