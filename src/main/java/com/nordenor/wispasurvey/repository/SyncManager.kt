/*
 * Syncs locally stored field works with a remote API in three passes, run in a fixed order on the
 * IO dispatcher: it pushes local deletions, uploads unsynced works, then pages through the server
 * list to download missing works or apply deletions. Each pass gets the token and user id from
 * SessionManager, reads and writes local state through FieldWorkRepository, and calls
 * NetworkModule.apiService. A network failure on one item is logged and that item is skipped, so
 * the rest of the batch still runs and the item is picked up again on a later sync.
 */
package com.nordenor.wispasurvey.repository

import android.util.Log
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.SessionManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no per-sync state; only the shared Gson instance and the log tag live here, so concurrent
 * calls share nothing but those.
 */
object SyncManager {
    private val gson = NetworkModule.gson
    private const val TAG = "WISPA_SYNC"

    suspend fun performFullSync(
        sessionManager: SessionManager
    ) {
        // Without a token the whole sync returns silently, and none of the three passes run.
        val token = sessionManager.getToken() ?: return
        val userId = sessionManager.getUserId()

        // Все шаги синхронизации выполняются на IO-диспетчере
        withContext(Dispatchers.IO) {
            // The pull runs last and matches remote records by serverId, so works uploaded just
            // before it already carry their server id and are not downloaded again as new copies.
            pushDeletions(token, userId)
            pushLocalToServer(sessionManager)
            pullServerToLocal(sessionManager)
        }
    }

    // Синхронизация удалений
    internal suspend fun pushDeletions(token: String, userId: Int) {
        // 1. Ищем ПОЛНОСТЬЮ удаленные геообъекты
        val worksToDelete = FieldWorkRepository.getPendingDeletionFieldWorks(userId)
        Log.d(TAG, "Step A: Found ${worksToDelete.size} works marked for deletion")

        // Only works that ever reached the server (non-null serverId) are reported; the others are
        // skipped and left unchanged here.
        for (fWork in worksToDelete) {
            val serverId = fWork.serverId ?: continue
            try {
                // Сообщаем серверу об удалении геоточки
                val response = NetworkModule.apiService.deleteFieldwork(token = token, sessionId = serverId)
                // A 404 counts as done, because the work is already gone on the server, so the
                // local marker is still set.
                if (response.isSuccessful || response.code() == 404) {
                    Log.d(TAG, "Step A: Work #${fWork.id} deleted on server (Status: ${response.code()})")
                } else {
                    val err = response.errorBody()?.string()
                    Log.e(TAG, "Step A: Failed to delete work #${fWork.id} on server. Code: ${response.code()}, Body: $err")
                    // Skipping the marker on failure leaves the work pending, so it is tried again
                    // on the next sync.
                    continue
                }

                // Ставим заглушку, чтобы больше не спамить серверу
                FieldWorkRepository.updateFieldWork(fWork.copy(deleted = 1))
            } catch (e: Exception) {
                Log.e(TAG, "Step A: Error deleting work #${fWork.id} - ${e.javaClass.simpleName}: ${e.message}")
            }
        }

        // 2. Ищем точечно удаленные объекты в геообъектах, уже имеющих серверный id
        val allWorks = FieldWorkRepository.getAllFieldWorks(userId)
        for (fWork in allWorks) {
            val serverId = fWork.serverId ?: continue

            // Picks observations removed locally whose deleted field is still null, meaning the
            // server has not yet confirmed their removal.
            val deletedObs = fWork.observations.filter { it.isDeleted && it.deleted == null }
            if (deletedObs.isEmpty()) continue
            Log.d(TAG, "Step A: Found ${deletedObs.size} deleted observations in work #${fWork.id}")

            for (obs in deletedObs) {
                try {
                    // The request is keyed by the parent work's serverId plus the observation's
                    // localId. On failure deleted stays null, so the same observation is selected
                    // again next run.
                    val response = NetworkModule.apiService.deleteObservation(token = token, sessionId = serverId, localId = obs.localId)
                    if (response.isSuccessful || response.code() == 404) {
                        Log.d(TAG, "Step A: Observation ${obs.localId} deleted on server (Status: ${response.code()})")
                        // Критично: меняем статус, чтобы не спамить сервер снова
                        FieldWorkRepository.markObservationAsSyncedDeleted(fWork.id, obs.localId, userId)
                    } else {
                        val err = response.errorBody()?.string()
                        Log.e(TAG, "Step A: Failed to delete observation ${obs.localId}. Code: ${response.code()}, Body: $err")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Step A: Error deleting observation ${obs.localId} - ${e.javaClass.simpleName}: ${e.message}")
                }
            }
        }
    }

    suspend fun pushLocalToServer(
        sessionManager: SessionManager
    ) {
        val token = sessionManager.getToken() ?: return
        val userId = sessionManager.getUserId()

        val pending = FieldWorkRepository.getUnsyncedFieldWorks(userId)
        Log.d(TAG, "Step B: Found ${pending.size} unsynced works")
        for (work in pending) {
            try {
                // Route points are loaded separately and put on the copy being sent; the stored
                // work is not changed by this.
                val routePoints = FieldWorkRepository.getRoutePointsList(work.id)
                // Filter out deleted observations before sending to server
                val activeObservations = work.observations.filter { !it.isDeleted }.toMutableList()
                val workToSend = work.copy(observations = activeObservations, routePoints = routePoints)
                val jsonData = gson.toJson(workToSend)

                val response = NetworkModule.apiService.submitObservation(token = token, jsonData = jsonData)

                if (response.isSuccessful) {
                    val body = response.body()
                    // An HTTP success with success=false or no body is only logged, so the work
                    // stays unsynced and is retried.
                    if (body != null && body.success) {
                        Log.d(TAG, "Step B: Work #${work.id} synced, serverId: ${body.id}")
                        val synced = work.copy(
                            isSynced = true,
                            serverId = body.id
                        )
                        FieldWorkRepository.updateFieldWork(synced)

                        // Временный локальный ID заменяем на серверный
                        if (work.id.startsWith("NEW-") && body.id != null) {
                            // The reassignment runs after the update, so isSynced and serverId are
                            // first saved under the temporary id. For example, "NEW-…" with
                            // body.id 57 becomes "57".
                            FieldWorkRepository.reassignFieldWorkId(work.id, body.id.toString())
                        }
                    } else {
                        Log.e(TAG, "Step B: Server returned success=false for work #${work.id}: ${body?.error}")
                    }
                } else {
                    val err = response.errorBody()?.string()
                    Log.e(TAG, "Step B: Failed to sync work #${work.id}. Code: ${response.code()}, Body: $err")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Step B: Error syncing work #${work.id} - ${e.javaClass.simpleName}: ${e.message}")
                continue
            }
        }
    }

    /**
     * Returns false only for a missing token or a thrown exception. A non-success HTTP code ends
     * paging but still returns true.
     */
    suspend fun pullServerToLocal(
        sessionManager: SessionManager
    ): Boolean {
        val token = sessionManager.getToken() ?: return false
        val userId = sessionManager.getUserId()

        var page = 1
        var hasMore = true
        var totalRestored = 0

        try {
            while (hasMore) {
                // includeDeleted=1 makes server-side removals arrive as records with deleted == 1,
                // so they can be mirrored locally below.
                val response = NetworkModule.apiService.listObservations(token = token, page = page, includeDeleted = 1)

                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.success && body.observations != null) {
                        Log.d(TAG, "Step C: Received page $page with ${body.observations.size} items")
                        for (remoteObs in body.observations) {
                            // Сервер помечает удалённые работы флагом deleted = 1
                            val isDeletedOnServer = remoteObs.deleted == 1

                            // A work deleted on the server is never downloaded; an existing local
                            // copy is marked deleted once, and later pages skip it because it is
                            // already deleted.
                            if (isDeletedOnServer) {
                                val existingLocal = FieldWorkRepository.getFieldWorkByServerId(remoteObs.id, userId)
                                if (existingLocal != null && !existingLocal.isDeleted) {
                                    Log.d(TAG, "Step C: Marking work #${existingLocal.id} as deleted from server")
                                    FieldWorkRepository.markFieldWorkAsDeleted(existingLocal.id)
                                }
                                continue
                            }

                            val existingLocal = FieldWorkRepository.getFieldWorkByServerId(remoteObs.id, userId)
                            // Healing runs before both branches, so the deletion merge and the new
                            // record both see non-blank observation localIds.
                            val healedWork = healFieldWork(remoteObs.data)

                            if (existingLocal == null) {
                                Log.d(TAG, "Step C: Downloading new work #${remoteObs.id} from another device")
                                // The server id becomes the local id, so id and serverId match.
                                // For example, remote id 42 gives id "42" and serverId 42, with
                                // isSynced set so the upload pass treats it as synced.
                                val restoredWork = healedWork.copy(
                                    id = remoteObs.id.toString(),
                                    serverId = remoteObs.id,
                                    userId = userId,
                                    isSynced = true
                                )
                                FieldWorkRepository.addFieldWork(restoredWork)

                                // Restore route points
                                remoteObs.data.routePoints.forEach { point ->
                                    val restoredPoint = point.copy(
                                        id = 0,
                                        fieldWorkId = remoteObs.id.toString()
                                    )
                                    FieldWorkRepository.insertRoutePoint(restoredPoint)
                                }

                                totalRestored++
                            } else {
                                // Check for deleted observations in this existing work
                                healedWork.observations.forEach { obs ->
                                    if (obs.deleted != null || obs.isDeleted) {
                                        FieldWorkRepository.markObservationAsDeleted(existingLocal.id, obs.localId, userId)
                                    }
                                }
                            }
                        }
                        // Paging goes on while has_more is true. A null body, success=false or a
                        // null observation list ends the loop without an error.
                        if (body.has_more) {
                            page++
                        } else {
                            hasMore = false
                        }
                    } else {
                        hasMore = false
                    }
                } else {
                    Log.e(TAG, "Step C: Failed to fetch observations. Code: ${response.code()}")
                    hasMore = false
                }
            }
            Log.d(TAG, "Step C: Finished. Restored $totalRestored works")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Step C: Network error (${e.javaClass.simpleName}): ${e.message}")
            return false
        }
    }

    /**
     * Gives every observation a usable localId: a non-blank id is kept, and a null or blank one
     * gets a fresh random UUID. Because the UUID is new on each call, the same blank-id
     * observation gets a different localId on every pull.
     */
    private fun healFieldWork(work: FieldWork): FieldWork {
        val healedObservations = work.observations.map { obs ->
            val stableLocalId = if (!obs.localId.isNullOrBlank()) obs.localId else UUID.randomUUID().toString()
            // The when has one branch per subtype because copy is called on each concrete
            // observation type; it has no else branch.
            when (obs) {
                is Observation.Animal -> obs.copy(localId = stableLocalId)
                is Observation.Vegetation -> obs.copy(localId = stableLocalId)
                is Observation.SurveyObject -> obs.copy(localId = stableLocalId)
            }
        }.toMutableList()

        return work.copy(observations = healedObservations)
    }
}
