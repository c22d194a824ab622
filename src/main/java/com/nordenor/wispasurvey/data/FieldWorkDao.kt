/*
 * Room data access for field work rows, each read filtered by userId, plus writes that reach
 * field_points rows through their workId. Renaming a work takes two calls, updateWorkId and
 * updateRoutePointsWorkId with the same ids, or the points keep the old id. Removal goes in two
 * stages: markAsDeleted only sets a flag, which getPendingDeletionFieldWorks then picks up.
 */
package com.nordenor.wispasurvey.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FieldWorkDao {

    /**
     * Returns the SQLite rowid, not the String id; with the default abort strategy a duplicate id
     * throws.
     */
    @Insert
    suspend fun insertFieldWork(fieldWork: FieldWork): Long
    @Query("UPDATE field_works SET id = :newId WHERE id = :oldId")
    suspend fun updateWorkId(oldId: String, newId: String)

    @Query("UPDATE field_points SET workId = :newId WHERE workId = :oldId")
    suspend fun updateRoutePointsWorkId(oldId: String, newId: String)

    @Query("UPDATE field_works SET isDeleted = 1 WHERE id = :id")
    suspend fun markAsDeleted(id: String)

    // A field work is active while it has no end date
    @Query("SELECT * FROM field_works WHERE userId = :userId AND endDate IS NULL LIMIT 1")
    suspend fun getActiveFieldWork(userId: Int): FieldWork?

    @Query("SELECT * FROM field_works WHERE id = :id AND userId = :userId")
    suspend fun getById(id: String, userId: Int): FieldWork?

    @Query("SELECT * FROM field_works WHERE userId = :userId ORDER BY startDate DESC")
    suspend fun getAllFieldWorks(userId: Int): List<FieldWork>

    /**
     * LIKE matches a pattern, so the caller adds any wildcard, as in "A-%"; no userId filter
     * applies.
     */
    @Query("SELECT COUNT(*) FROM field_works WHERE id LIKE :prefix")
    suspend fun countWorksByPrefix(prefix: String): Int

    /**
     * Booleans are stored as 0 or 1.
     */
    @Query("SELECT * FROM field_works WHERE isSynced = 0 AND userId = :userId")
    suspend fun getUnsyncedFieldWorks(userId: Int): List<FieldWork>

    /**
     * If several rows share a serverId, one of them is returned.
     */
    @Query("SELECT * FROM field_works WHERE serverId = :serverId AND userId = :userId LIMIT 1")
    suspend fun getWorkByServerId(serverId: Int, userId: Int): FieldWork?

    @Query("SELECT * FROM field_works WHERE isDeleted = 1 AND userId = :userId")
    suspend fun getPendingDeletionFieldWorks(userId: Int): List<FieldWork>

    /**
     * Matches the row by its primary key id only.
     */
    @Delete
    suspend fun deleteFieldWork(fieldWork: FieldWork)

    /**
     * Removes points by workId alone, without a user check.
     */
    @Query("DELETE FROM field_points WHERE workId = :workId")
    suspend fun deleteRoutePointsForWork(workId: String)

    /**
     * Emits again each time field_works changes.
     */
    @Query("SELECT * FROM field_works WHERE userId = :userId ORDER BY startDate DESC")
    fun getAllFieldWorksFlow(userId: Int): Flow<List<FieldWork>>

    /**
     * Emits null while no work is open.
     */
    @Query("SELECT * FROM field_works WHERE userId = :userId AND endDate IS NULL LIMIT 1")
    fun getActiveFieldWorkFlow(userId: Int): Flow<FieldWork?>

}
