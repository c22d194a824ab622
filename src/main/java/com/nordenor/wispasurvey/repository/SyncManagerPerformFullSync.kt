package com.nordenor.wispasurvey.repository

import android.util.Log

import com.nordenor.wispasurvey.data.SessionManager

/**
 * Deletions are pushed before uploads and pulls, so removed items are not re-sent or downloaded
 * again.
 */
suspend fun performFullSync(userId: Int, token: String, sessionManager: SessionManager): Int {
    Log.d("WISPA_SYNC", "Starting Full Sync for user $userId")

    // STEP 0: Push local deletions first
    SyncManager.pushDeletions(token, userId)

    // STEP 1: Upload local data to the server
    SyncManager.pushLocalToServer(sessionManager)

    // STEP 2: Download server data
    SyncManager.pullServerToLocal(sessionManager)

    // Returns Log.d's result, not a count of synced items.
    return Log.d("WISPA_SYNC", "Full Sync Finished")
}
