/*
 * Loads one user's field works and route points once, when the ViewModel is built, and hands them
 * to the UI with map state as read-only StateFlows. Route points are grouped into tracks per field
 * work, and together with observations that are not deleted they give one bounding box for the
 * map's first view. After the data, the offline map and MBTiles files in the app's external "maps"
 * folder are listed. The loading flag starts true and is cleared here when no map file exists, or
 * by the UI calling onMapReady.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.mapsforge.core.model.BoundingBox

class ObservationsMapViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)

    private val _allFieldWorks = MutableStateFlow<List<FieldWork>>(emptyList())
    val allFieldWorks: StateFlow<List<FieldWork>> = _allFieldWorks.asStateFlow()

    /**
     * Keys are fieldWorkId values; each list keeps the order in which the repository returned its
     * points.
     */
    private val _allTracks = MutableStateFlow<Map<String, List<RoutePoint>>>(emptyMap())
    val allTracks: StateFlow<Map<String, List<RoutePoint>>> = _allTracks.asStateFlow()

    private val _availableMapFiles = MutableStateFlow<List<File>>(emptyList())
    val availableMapFiles: StateFlow<List<File>> = _availableMapFiles.asStateFlow()

    private val _availableMBTiles = MutableStateFlow<List<File>>(emptyList())
    val availableMBTiles: StateFlow<List<File>> = _availableMBTiles.asStateFlow()

    private val _boundingBox = MutableStateFlow<BoundingBox?>(null)
    val boundingBox: StateFlow<BoundingBox?> = _boundingBox.asStateFlow()

    /**
     * Starts true so the UI shows loading before any map file has been listed.
     */
    private val _isMapLoading = MutableStateFlow(true)
    val isMapLoading: StateFlow<Boolean> = _isMapLoading.asStateFlow()

    /**
     * Holds a theme name; onThemeChange stores any string without checking it.
     */
    private val _selectedTheme = MutableStateFlow("Elevate")
    val selectedTheme: StateFlow<String> = _selectedTheme.asStateFlow()

    init {
        loadAllData()
    }

    /**
     * Runs once from init and nothing calls it again, so the flows show the data as it was when
     * the ViewModel was created; the coroutine is cancelled when viewModelScope ends.
     */
    private fun loadAllData() {
        val userId = sessionManager.getUserId()

        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val works = FieldWorkRepository.getAllFieldWorks(userId)
                // Works are published before route points are fetched, so collectors can briefly
                // see works with an empty track map.
                _allFieldWorks.value = works

                // Load all route points for user
                val allRoutePoints = FieldWorkRepository.getAllRoutePointsForUser(userId)
                // Example: points with fieldWorkId "a", "b", "a" give {"a": [p1, p3], "b": [p2]}.
                _allTracks.value = allRoutePoints.groupBy { it.fieldWorkId }

                // Observations alone also produce a bounding box; with neither route points nor
                // observations the box stays null, and the map files are listed either way.
                if (allRoutePoints.isNotEmpty() || works.isNotEmpty()) {
                    // Calculate global bounding box including tracks AND observations
                    var minLat = Double.MAX_VALUE
                    // The maxima start at -MAX_VALUE because Double.MIN_VALUE is the smallest
                    // positive double, which a negative coordinate would never replace.
                    var maxLat = -Double.MAX_VALUE
                    var minLon = Double.MAX_VALUE
                    var maxLon = -Double.MAX_VALUE

                    // Include tracks
                    allRoutePoints.forEach { rp ->
                        if (rp.latitude < minLat) minLat = rp.latitude
                        if (rp.latitude > maxLat) maxLat = rp.latitude
                        if (rp.longitude < minLon) minLon = rp.longitude
                        if (rp.longitude > maxLon) maxLon = rp.longitude
                    }

                    // Include observations
                    works.forEach { work ->
                        work.observations.filter { !it.isDeleted }.forEach { obs ->
                            if (obs.latitude < minLat) minLat = obs.latitude
                            if (obs.latitude > maxLat) maxLat = obs.latitude
                            if (obs.longitude < minLon) minLon = obs.longitude
                            if (obs.longitude > maxLon) maxLon = obs.longitude
                        }
                    }

                    // This check is false only with no route points and no observation that is not
                    // deleted.
                    if (minLat != Double.MAX_VALUE) {
                        // Example: points (60.1, 24.9) and (60.3, 24.7) give BoundingBox(60.1,
                        // 24.7, 60.3, 24.9), in the order minLat, minLon, maxLat, maxLon.
                        _boundingBox.value = BoundingBox(minLat, minLon, maxLat, maxLon)
                    }
                }
                // Runs on the IO dispatcher because it lists files; with files, isMapLoading stays
                // true until onMapReady is called.
                loadAvailableMaps()
            }
        }
    }

    private fun loadAvailableMaps() {
        val mapsDir =
            getApplication<Application>().getExternalFilesDir("maps") ?: return
        // The extension match is case-sensitive, and a null result from listFiles becomes an empty
        // list.
        val mapFiles = mapsDir.listFiles { file -> file.extension == "map" }?.toList() ?: emptyList()
        _availableMapFiles.value = mapFiles
        val mbtilesFiles =
            mapsDir.listFiles { file -> file.extension == "mbtiles" }?.toList() ?: emptyList()
        _availableMBTiles.value = mbtilesFiles
        // With no map to show, onMapReady never comes: loading ends here.
        if (mapFiles.isEmpty() && mbtilesFiles.isEmpty()) _isMapLoading.value = false
    }

    /**
     * Called by the UI once a map has been shown.
     */
    fun onMapReady() {
        _isMapLoading.value = false
    }

    fun onThemeChange(theme: String) {
        _selectedTheme.value = theme
    }
}
