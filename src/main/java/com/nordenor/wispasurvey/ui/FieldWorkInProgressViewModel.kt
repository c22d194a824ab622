/*
 * Holds the state of the field work screen while work is in progress, exposed as read-only state
 * flows. On creation it finds the current user's active work and streams both the work and its
 * route points. It then picks a start map center and scans the app's external maps folder for a
 * map file whose bounds contain that center. The route points feed a derived total distance.
 * finishWork either deletes a short, empty work or marks it finished, then calls back on the main
 * thread.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.reader.MapFile

class FieldWorkInProgressViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)
    private val _activeFieldWork = MutableStateFlow<FieldWork?>(null)
    val activeFieldWork = _activeFieldWork.asStateFlow()
    private val _routePoints = MutableStateFlow<List<RoutePoint>>(emptyList())
    val routePoints = _routePoints.asStateFlow()
    private val _isMapLoading = MutableStateFlow(true)
    val isMapLoading = _isMapLoading.asStateFlow()
    private val _availableMapFiles = MutableStateFlow<List<File>>(emptyList())
    val availableMapFiles = _availableMapFiles.asStateFlow()
    private val _availableMBTiles = MutableStateFlow<List<File>>(emptyList())
    val availableMBTiles = _availableMBTiles.asStateFlow()
    private val _initialCenter = MutableStateFlow<LatLong?>(null)
    val initialCenter = _initialCenter.asStateFlow()
    private val _mapCenter = MutableStateFlow<LatLong?>(null)
    val mapCenter = _mapCenter.asStateFlow()
    /**
     * Default zoom of 17 is kept as a Byte, the same type updateMapState receives.
     */
    private val _mapZoomLevel = MutableStateFlow(17.toByte())
    val mapZoomLevel = _mapZoomLevel.asStateFlow()
    private val _isAutoFollowEnabled = MutableStateFlow(true)
    val isAutoFollowEnabled = _isAutoFollowEnabled.asStateFlow()
    /**
     * Sums the distances between consecutive route points, skipping any step under 5 meters. For
     * example, steps of 3, 12 and 7 meters give 19. Fewer than two points gives 0. Sharing stops 5
     * seconds after the last collector leaves.
     */
    val totalDistance: StateFlow<Float> = _routePoints.map { points ->
        var total = 0f
        if (points.size > 1) {
            // One-element array reused for every pair, since distanceBetween writes the distance
            // into index 0.
            val results = FloatArray(1)
            for (i in 0 until points.size - 1) {
                Location.distanceBetween(
                    points[i].latitude, points[i].longitude,
                    points[i + 1].latitude, points[i + 1].longitude,
                    results
                )
                val dist = results[0]
                // Мёртвая зона в 5 метров
                if (dist >= 5f) {
                    total += dist
                }
            }
        }
        total
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0f)
    /**
     * Starts as "Elevate" until onThemeChange replaces it.
     */
    private val _selectedTheme = MutableStateFlow("Elevate")
    val selectedTheme = _selectedTheme.asStateFlow()

    init {
        loadActiveWork()
    }

    private fun loadActiveWork() {
        val currentUserId = sessionManager.getUserId()
        viewModelScope.launch {
            // launchIn starts a separate child job and returns at once, so active work updates
            // keep arriving while this coroutine continues.
            FieldWorkRepository.getActiveFieldWorkFlow(currentUserId)
                .onEach { _activeFieldWork.value = it }
                .launchIn(viewModelScope)
            // With no active work, route points, start center and map detection are all skipped,
            // and the map center stays null.
            val currentWork = FieldWorkRepository.getActiveFieldWork(currentUserId) ?: return@launch
            FieldWorkRepository.getRoutePointsFlow(currentWork.id)
                .onEach { _routePoints.value = it }
                .launchIn(viewModelScope)
            val lastKnown = FieldWorkRepository.getLastKnownPoint(currentUserId)
            // These fixed coordinates are used only when the user has no last known point.
            val startLocation = if (lastKnown != null) LatLong(
                lastKnown.latitude,
                lastKnown.longitude
            ) else LatLong(43.788, 76.665)
            _initialCenter.value = startLocation
            // A center already set through updateMapState is kept rather than replaced by the
            // start location.
            if (_mapCenter.value == null) {
                _mapCenter.value = startLocation
            }
            detectMapFile(startLocation.latitude, startLocation.longitude)
        }
    }

    fun detectMapFile(latitude: Double, longitude: Double) {
        viewModelScope.launch(Dispatchers.IO) {
            // Returns without changing anything if external storage is unavailable.
            val mapsDir = getApplication<Application>().getExternalFilesDir("maps") ?: return@launch
            val detectedFiles = mapsDir.listFiles { file -> file.extension == "map" }?.toList() ?: emptyList()
            _availableMapFiles.value = detectedFiles
            _availableMBTiles.value = mapsDir.listFiles { file -> file.extension == "mbtiles" }?.toList() ?: emptyList()
            val targetPoint = LatLong(latitude, longitude)
            var intersectingMapFile: File? = null
            // Picks the first file, in listing order, whose bounding box contains the point. Files
            // that cannot be opened as a map are skipped.
            for (f in detectedFiles) {
                try {
                    val mapFile = MapFile(f)
                    if (mapFile.boundingBox().contains(targetPoint)) {
                        intersectingMapFile = f
                        mapFile.close()
                        break
                    }
                    mapFile.close()
                } catch (e: Exception) {
                    // Пропускаем файлы, которые не удалось открыть как карту
                }
            }
            // With no containing file it falls back to the first listed .map file. With no .map
            // files at all, fileName is null and the work is not updated.
            val finalMapFile = intersectingMapFile ?: detectedFiles.firstOrNull()
            val fileName = finalMapFile?.nameWithoutExtension?.lowercase()
            val work = _activeFieldWork.value
            // The lowercase base name becomes the country. For example, Region.map gives "region".
            // This is written only when it differs and an active work has already been loaded.
            if (fileName != null && work != null && work.country != fileName) {
                val updated = work.copy(country = fileName)
                FieldWorkRepository.updateFieldWork(updated)
                _activeFieldWork.value = updated
            }
        }
    }

    fun onMapReady() {
        _isMapLoading.value = false
    }

    /**
     * The caller supplies the distance; totalDistance is not read here. Work under 100 meters with
     * no observations is deleted. For example, 80 m with none is deleted, while 80 m with one
     * observation, or 150 m with none, is saved.
     */
    fun finishWork(realDistance: Float, onComplete: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            // If there is no active work, onComplete is never called.
            val work = _activeFieldWork.value ?: return@launch
            val hasNoObservations = work.observations.isEmpty()
            if (realDistance < 100f && hasNoObservations) {
                FieldWorkRepository.deleteFieldWork(work)
            } else {
                // These fields are set on the object currently held in the state flow before it is
                // saved, and the work is marked unsynced.
                work.endDate = Date()
                work.distanceTraveled = realDistance.toDouble()
                work.isSynced = false
                FieldWorkRepository.updateFieldWork(work)
            }
            // The callback runs on the main thread, so it can touch UI.
            withContext(Dispatchers.Main) {
                onComplete()
            }
        }
    }

    fun onThemeChange(theme: String) {
        _selectedTheme.value = theme
    }

    /**
     * Stores the position the user moved the map to, which also stops loadActiveWork from
     * overwriting the center.
     */
    fun updateMapState(center: LatLong, zoom: Byte) {
        _mapCenter.value = center
        _mapZoomLevel.value = zoom
    }

    fun setAutoFollow(enabled: Boolean) {
        _isAutoFollowEnabled.value = enabled
    }
}
