package com.nordenor.wispasurvey.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.repository.SyncManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The signed-in user's finished field works, live from the repository; opening the library syncs
 * once, as the home screen does.
 */
class FieldWorkLibraryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The session is read when the view model is made, so the user id below is fixed for its
     * lifetime.
     */
    private val sessionManager = SessionManager(application)

    /**
     * The query runs only while someone collects, and stays alive 5 s after the last collector
     * leaves so that a screen rotation does not restart it.
     */
    val fieldWorks: StateFlow<List<FieldWork>> =
        FieldWorkRepository.getAllFieldWorksFlow(sessionManager.getUserId())
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    init {
        // Runs once per view model, and a rotation keeps the view model, so it does not sync
        // again. A sync failure is only logged, and the list still shows what the repository
        // holds.
        viewModelScope.launch {
            _isSyncing.value = true
            try {
                SyncManager.performFullSync(sessionManager)
            } catch (e: Exception) {
                Log.e("WISPA_SYNC", "Library: Sync error - ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                _isSyncing.value = false
            }
        }
    }

    /**
     * Marks the work deleted: it leaves the list, and the next sync tells the server.
     */
    fun deleteFieldWork(work: FieldWork) {
        viewModelScope.launch {
            FieldWorkRepository.markFieldWorkAsDeleted(work.id)
        }
    }
}
