/*
 * Keeps an editable list of survey objects for one screen and appends the named ones to the user's
 * active field work. On creation it loads that field work for the session's user in the
 * background. Each edit builds a new list and assigns it to the flow. Saving drops rows with blank
 * names, stamps the rest with one shared time and location, writes through the repository, then
 * runs the callback on the main thread.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.location.Location
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AddObjectViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager(application)
    private val _activeFieldWork = MutableStateFlow<FieldWork?>(null)
    val activeFieldWork: StateFlow<FieldWork?> = _activeFieldWork.asStateFlow()

    // Holds the objects being created, starting with 3 rows
    val objects = MutableStateFlow(List(3) { Observation.SurveyObject(id = it + 1) })

    init {
        viewModelScope.launch {
            _activeFieldWork.value = FieldWorkRepository.getActiveFieldWork(sessionManager.getUserId())
        }
    }

    fun onObjectNameChanged(index: Int, name: String) {
        val current = objects.value.toMutableList()
        // The index must already exist in the list, or this throws.
        current[index] = current[index].copy(name = name)
        objects.value = current
    }

    fun addObjectRow() {
        val current = objects.value.toMutableList()
        // Ids come from the list size, so with the three starting rows the next one gets id 4.
        current.add(Observation.SurveyObject(id = current.size + 1))
        objects.value = current
    }

    fun onObjectPhotoAdded(index: Int, uri: Uri) {
        val current = objects.value.toMutableList()
        val obj = current[index]
        val updatedPhotos = obj.photos.toMutableList().apply { add(uri.toString()) }
        current[index] = obj.copy(photos = updatedPhotos)
        objects.value = current
    }

    fun saveObjects(location: Location?, onComplete: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // If the field work has not loaded yet or there is none, the coroutine ends here and
            // onComplete never runs.
            val work = _activeFieldWork.value ?: return@launch
            val timestamp = Date()

            // Filter out blank rows and assign metadata
            val finalObjects = objects.value.filter { it.name.isNotBlank() }.map {
                // With no location, latitude and longitude become 0.0 and accuracy becomes 0f.
                it.copy(
                    meetingTime = timestamp,
                    latitude = location?.latitude ?: 0.0,
                    longitude = location?.longitude ?: 0.0,
                    locationAccuracy = location?.accuracy ?: 0f
                )
            }

            // If every row is blank, nothing is written, but onComplete still runs.
            if (finalObjects.isNotEmpty()) {
                val updatedObservations = work.observations.toMutableList()
                updatedObservations.addAll(finalObjects)

                // Save
                val updatedWork = work.copy(observations = updatedObservations)
                FieldWorkRepository.updateFieldWork(updatedWork)
            }

            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
    }
}
