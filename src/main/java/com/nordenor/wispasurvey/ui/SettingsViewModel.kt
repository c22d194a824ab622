/*
 * Backs a settings screen with profile text, a two-stage language choice and logout. Nick and
 * email are read from SessionManager once, when the view model is built. The language is kept
 * twice: a committed value and a draft that only setLanguage changes, and isLanguageDirty is true
 * while they differ. applyLanguageChanges saves the draft and switches the app locale. logout
 * first closes any active field work with its summed route length and stops LocationService, then
 * clears the session and calls back.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.content.Intent
import android.location.Location
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.services.LocationService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager(application)

    // Profile States
    private val _userNick = MutableStateFlow(sessionManager.getUserNick() ?: "Unknown")
    val userNick: StateFlow<String> = _userNick.asStateFlow()

    private val _userEmail = MutableStateFlow(sessionManager.getUserEmail() ?: "No Email")
    val userEmail: StateFlow<String> = _userEmail.asStateFlow()

    // Language State
    private val _currentLanguage = MutableStateFlow(sessionManager.getLanguage())
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()

    /**
     * Starts equal to the committed language, so isLanguageDirty begins false.
     */
    private val _draftLanguage = MutableStateFlow(sessionManager.getLanguage())
    val draftLanguage: StateFlow<String> = _draftLanguage.asStateFlow()

    // Dirty Check
    val isLanguageDirty: StateFlow<Boolean> = combine(_currentLanguage, _draftLanguage) { current, draft ->
        current != draft
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Logout State
    private val _isLoggingOut = MutableStateFlow(false)
    /**
     * Stays true from the start of logout until the session is cleared, just before onComplete
     * runs.
     */
    val isLoggingOut: StateFlow<Boolean> = _isLoggingOut.asStateFlow()

    fun logout(onComplete: () -> Unit) {
        viewModelScope.launch {
            _isLoggingOut.value = true

            withContext(Dispatchers.IO) {
                // The user id is read here, before clearSession runs below.
                val userId = sessionManager.getUserId()
                val activeWork = FieldWorkRepository.getActiveFieldWork(userId)
                if (activeWork != null) {
                    val routePoints = FieldWorkRepository.getRoutePointsList(activeWork.id)
                    var totalDistance = 0f
                    // With zero or one route point there is no segment, so 0 is sent as the
                    // distance.
                    if (routePoints.size > 1) {
                        // Location.distanceBetween writes each segment's length in meters into
                        // results[0], so one array is reused; points A, B, C add AB then BC.
                        val results = FloatArray(1)
                        for (i in 0 until routePoints.size - 1) {
                            Location.distanceBetween(
                                routePoints[i].latitude, routePoints[i].longitude,
                                routePoints[i + 1].latitude, routePoints[i + 1].longitude,
                                results
                            )
                            totalDistance += results[0]
                        }
                    }
                    // The summed meters close the active field work before tracking stops.
                    FieldWorkRepository.finishFieldWork(activeWork, totalDistance)

                    // Tell the location service to stop tracking
                    val stopIntent = Intent(getApplication<Application>(), LocationService::class.java).apply { action = LocationService.ACTION_STOP }
                    // Runs only when active field work exists; with none, logout just clears the
                    // session.
                    getApplication<Application>().stopService(stopIntent)
                }
            }

            sessionManager.clearSession()
            _isLoggingOut.value = false
            onComplete()
        }
    }

    // We only update the "Draft" here, we don't apply it yet!
    fun setLanguage(langCode: String) {
        _draftLanguage.value = langCode
    }

    // This actually applies the drafted language
    fun applyLanguageChanges() {
        // The draft is read before the coroutine starts, so a setLanguage call in between cannot
        // change what is applied.
        val selectedLang = _draftLanguage.value
        viewModelScope.launch {
            // 1. Save the chosen language
            sessionManager.setLanguage(selectedLang)
            // Making current equal the draft turns isLanguageDirty back to false.
            _currentLanguage.value = selectedLang

            // 2. Switch the app locale
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(selectedLang))
        }
    }
}
