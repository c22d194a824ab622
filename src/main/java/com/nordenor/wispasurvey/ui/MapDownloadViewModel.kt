/*
 * Tracks map downloads for a fixed country list through the system DownloadManager and moves
 * finished files into place. Downloads are keyed by country and tied to the selected category by
 * file suffix: ".map" for vector, "_sat.mbtiles" for satellite. syncActiveDownloads rebuilds the
 * tracked map from the manager, and onDownloadStarted and onDownloadFinished adjust it. A finished
 * download's ".tmp" file is renamed to its final name, and refreshTrigger is bumped so observers
 * re-check isFileDownloaded.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.io.use

class MapDownloadViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Display name paired with the lowercase key used in map file names and in download-title
     * matching.
     */
    val countries = listOf(
        "Kazakhstan" to "kazakhstan",
        "Kyrgyzstan" to "kyrgyzstan",
        "Tajikistan" to "tajikistan",
        "Uzbekistan" to "uzbekistan",
        "Mongolia" to "mongolia"
    )

    /**
     * Country key to DownloadManager id for unfinished downloads; every update assigns a new map.
     */
    private val _activeDownloads = MutableStateFlow<Map<String, Long>>(emptyMap())
    val activeDownloads: StateFlow<Map<String, Long>> = _activeDownloads.asStateFlow()

    private val _selectedCategory = MutableStateFlow(MapCategory.VECTOR)
    val selectedCategory: StateFlow<MapCategory> = _selectedCategory.asStateFlow()

    /**
     * Only changes to this counter matter; each increment tells observers to re-read file state.
     */
    private val _refreshTrigger = MutableStateFlow(0)
    val refreshTrigger: StateFlow<Int> = _refreshTrigger.asStateFlow()

    /**
     * Resyncs because tracked downloads are filtered by the selected category's suffix.
     */
    fun selectCategory(category: MapCategory, downloadManager: DownloadManager) {
        _selectedCategory.value = category
        syncActiveDownloads(downloadManager)
    }

    fun syncActiveDownloads(downloadManager: DownloadManager) {
        viewModelScope.launch {
            // The status constants are bit flags, so OR-ing them matches running, paused and
            // pending downloads in one query.
            val query = DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_RUNNING or 
                DownloadManager.STATUS_PAUSED or 
                DownloadManager.STATUS_PENDING
            )
            
            // A throwing query is treated as no cursor, which leaves the tracked map empty.
            val cursor = try { 
                downloadManager.query(query) 
            } catch (e: Exception) { 
                null 
            }

            val newDownloads = mutableMapOf<String, Long>()
            cursor?.use {
                val titleIndex = it.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val idIndex = it.getColumnIndex(DownloadManager.COLUMN_ID)

                if (titleIndex != -1 && idIndex != -1) {
                    while (it.moveToNext()) {
                        val title = it.getString(titleIndex)
                        val id = it.getLong(idIndex)
                        val formatSuffix = when (selectedCategory.value) {
                            MapCategory.VECTOR -> ".map"
                            MapCategory.SATELLITE -> "_sat.mbtiles"
                        }
                        // Under SATELLITE, a title containing "kazakhstan_sat.mbtiles" maps key
                        // "kazakhstan" to that row's id; when several rows match one key, the
                        // later row wins.
                        countries.forEach { (key, _) ->
                            if (title.contains("$key$formatSuffix", ignoreCase = true) || 
                               (title.contains(key, ignoreCase = true) && title.contains(formatSuffix, ignoreCase = true))) {
                                newDownloads[key] = id
                            }
                        }
                    }
                }
            }
            // Replaces rather than merges, so downloads of the other category drop out of
            // tracking.
            _activeDownloads.value = newDownloads
        }
    }

    fun onDownloadStarted(countryKey: String, id: Long) {
        // Copying gives the StateFlow a new, unequal value, so it emits.
        val current = _activeDownloads.value.toMutableMap()
        current[countryKey] = id
        _activeDownloads.value = current
    }

    /**
     * The download's own title names its file, e.g. "WISPA Update: kazakhstan_sat.mbtiles", so a
     * download that a category switch dropped from tracking is finalized too; other ids are
     * ignored.
     */
    fun onDownloadFinished(id: Long, downloadManager: DownloadManager) {
        val currentDownloads = _activeDownloads.value.toMutableMap()
        val countryEntry = currentDownloads.entries.find { it.value == id }
        val title = downloadManager.query(DownloadManager.Query().setFilterById(id))?.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndex(DownloadManager.COLUMN_TITLE)) else null
        }
        if (countryEntry != null || title?.startsWith("WISPA ") == true) {
            // The file name is the text after ": "; without that separator substringAfter returns
            // the whole title.
            title?.let { finalizeDownloadFile(it.substringAfter(": ")) }
            countryEntry?.let { currentDownloads.remove(it.key) }
            _activeDownloads.value = currentDownloads
            // Bumped even when no tracked entry matched, so views refresh after an untracked
            // "WISPA " download.
            _refreshTrigger.value += 1
        }
    }

    // Replaces the final map file with the downloaded ".tmp" file, if one exists
    private fun finalizeDownloadFile(finalName: String) {
        // Without an external maps directory there is nothing to finalize.
        val dir = getApplication<Application>().getExternalFilesDir("maps") ?: return
        val tempName = "$finalName.tmp"
        val finalFile = File(dir, finalName)
        val tmpFile = File(dir, tempName)
        if (tmpFile.exists()) {
            // Any existing final file is deleted before the temp file takes its name.
            if (finalFile.exists()) finalFile.delete()
            tmpFile.renameTo(finalFile)
        }
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Only checks that the active network advertises internet capability, not that it is
        // validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isFileDownloaded(countryKey: String): Boolean {
        // Only the selected category's file is checked.
        val fileName = when (selectedCategory.value) {
            MapCategory.VECTOR -> "$countryKey.map"
            MapCategory.SATELLITE -> "${countryKey}_sat.mbtiles"
        }
        val file = File(getApplication<Application>().getExternalFilesDir("maps"), fileName)
        // Files of 2,000,000 bytes or fewer count as not downloaded.
        return file.exists() && file.length() > 2_000_000L // >2 МБ
    }

    fun triggerRefresh() {
        // Incrementing guarantees a new value, so the StateFlow emits.
        _refreshTrigger.value += 1
    }
}
