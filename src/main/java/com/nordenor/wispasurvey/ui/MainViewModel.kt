/*
 * Holds the main screen's state: whether a background sync is running, and the signed-in user's
 * active field work. Construction starts a sync, and so does refreshActiveWork. Each sync is
 * skipped while one is flagged as running, or when no network with the internet capability is
 * found. activeWork follows the repository flow for the user id read once at construction, and it
 * stays subscribed for five seconds after its last collector leaves. startNewWork creates a local
 * work with a day-based id on the IO dispatcher and passes the id back on the main thread.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.repository.SyncManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    // Dynamically observe the active work
    val activeWork: StateFlow<FieldWork?> = 
        FieldWorkRepository.getActiveFieldWorkFlow(sessionManager.getUserId())
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5000),
                null
            )

    init {
        performSync()
    }

    private fun performSync() {
        // Returns at once while the flag says a sync is running; the flag itself is set and
        // cleared inside the coroutine below.
        if (_isSyncing.value) return
        
        viewModelScope.launch {
            if (!isNetworkAvailable()) {
                Log.d("WISPA_SYNC", "Sync skipped: No internet")
                return@launch
            }
            
            // The flag is set only after the network check, so an offline attempt never shows as
            // syncing.
            _isSyncing.value = true
            try {
                Log.d("WISPA_SYNC", "Main: Triggering full background sync")
                SyncManager.performFullSync(sessionManager)
            } catch (e: Exception) {
                Log.e("WISPA_SYNC", "Main: Sync error - ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                // Reset in finally so that a sync error or a cancelled scope does not leave later
                // syncs blocked.
                _isSyncing.value = false
            }
        }
    }
    
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getApplication<Application>()
            .getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // The internet capability means only that the network claims internet access, not that a
        // server is reachable; unreachable servers surface as the sync error logged above.
        return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun startNewWork(onSuccess: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // The day comes from the device clock and is formatted with the default locale.
            val datePrefix = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val prefix = "NEW-$datePrefix"
            val todayCount = FieldWorkRepository.getFieldWorkCountForDay(prefix)
            // The id is one more than the count of works with today's prefix, e.g. NEW-<day>-3
            // after two, or the next number that no id starts with when an earlier work was
            // deleted or synced under its server id; two quick calls may read the same count.
            var number = todayCount + 1
            while (FieldWorkRepository.getFieldWorkCountForDay("$prefix-$number") > 0) number++
            val workId = "$prefix-$number"
            val startTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            
            val newWork = FieldWork(
                id = workId,
                userId = sessionManager.getUserId(),
                performer = sessionManager.getUserNick() ?: "",
                startDate = Date(),
                startTime = startTime
            )
            
            FieldWorkRepository.addFieldWork(newWork)
            // Launched as a child of the IO coroutine on the main dispatcher, so onSuccess can
            // touch the UI, and it runs only after addFieldWork returns.
            launch(Dispatchers.Main) { onSuccess(workId) }
        }
    }

    fun logout() {
        // This only clears the stored session; activeWork keeps following the user id read when
        // this view model was built.
        sessionManager.clearSession()
    }
    
    fun refreshActiveWork() {
        performSync()
    }
}
