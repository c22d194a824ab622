/*
 * Holds the state of a screen that shows one field work session: its header record, its route
 * points, the map files found in the app's maps folder, the chosen map theme and an export flag.
 * loadFieldWork fills the record and the route from FieldWorkRepository for the current user, then
 * scans for map files. deleteObservation marks an observation as deleted, reloads the session and
 * runs a full sync. exportToCsv writes the record to a CSV file. Each value is exposed as a
 * read-only StateFlow over a private MutableStateFlow that only this class writes.
 */
package com.nordenor.wispasurvey.ui

import android.app.Application
import android.os.Environment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.repository.SyncManager
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.mapsforge.core.model.LatLong

class FieldWorkHistoryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supplies the user ID passed to the repository calls and the session handed to SyncManager.
     */
    private val sessionManager = SessionManager(application)

    // Данные о полевой работе
    private val _fieldWork = MutableStateFlow<FieldWork?>(null)
    val fieldWork = _fieldWork.asStateFlow()

    // Точки маршрута из сессии
    private val _routePoints = MutableStateFlow<List<RoutePoint>>(emptyList())
    val routePoints = _routePoints.asStateFlow()

    // --- УПРАВЛЕНИЕ КАРТОЙ ---
    private val _availableMapFiles = MutableStateFlow<List<File>>(emptyList())
    val availableMapFiles = _availableMapFiles.asStateFlow()

    private val _availableMBTiles = MutableStateFlow<List<File>>(emptyList())
    val availableMBTiles = _availableMBTiles.asStateFlow()

    private val _selectedTheme = MutableStateFlow("Elevate")
    val selectedTheme = _selectedTheme.asStateFlow()

    /**
     * True while exportToCsv writes its file; the finally block resets it whether the write
     * succeeds or throws.
     */
    private val _isExporting = MutableStateFlow(false)
    val isExporting = _isExporting.asStateFlow()

    /**
     * Загрузка данных сессии (заголовок + путь)
     */
    fun loadFieldWork(id: String) {
        // The user ID is read before launching, so the coroutine uses the ID that is current when
        // the call is made.
        val userId = sessionManager.getUserId()
        viewModelScope.launch {
            // Ищем работу по ID; если не найдена, показываем последнюю завершённую
            val work = FieldWorkRepository.getFieldWorkById(id, userId)
            // If no work matches the ID, the fallback is the last work in the user's list whose
            // endDate is set, or null if there is none.
            _fieldWork.value = work
                ?: FieldWorkRepository.getAllFieldWorks(userId).lastOrNull { it.endDate != null }

            // Маршрут загружается только для работы, найденной по ID
            work?.let {
                val points = FieldWorkRepository.getRoutePointsList(it.id)
                _routePoints.value = points

                // Настраиваем карты
                val center = if (points.isNotEmpty()) {
                    LatLong(points.first().latitude, points.first().longitude)
                } else LatLong(43.238, 76.889)

                detectMapFile(center.latitude, center.longitude)
            }
        }
    }

    /**
     * Lists .map and .mbtiles files in the app-specific external "maps" directory. If that
     * directory is unavailable, both lists keep their old values. If a listing fails, that list
     * becomes empty.
     */
    private fun detectMapFile(lat: Double, lon: Double) {
        val dir = getApplication<Application>().getExternalFilesDir("maps") ?: return
        _availableMapFiles.value = dir.listFiles { f -> f.extension == "map" }?.toList() ?: emptyList()
        _availableMBTiles.value = dir.listFiles { f -> f.extension == "mbtiles" }?.toList() ?: emptyList()
    }

    fun onThemeChange(theme: String) {
        _selectedTheme.value = theme
    }

    fun deleteObservation(localId: String) {
        val work = _fieldWork.value ?: return
        val userId = sessionManager.getUserId()
        viewModelScope.launch {
            FieldWorkRepository.markObservationAsDeleted(work.id, localId, userId)
            // loadFieldWork starts its own coroutine, so the reload is not awaited and the sync
            // starts right after the deletion mark is stored.
            loadFieldWork(work.id)
            SyncManager.performFullSync(sessionManager)
        }
    }

    fun exportToCsv(fieldWork: FieldWork) {
        viewModelScope.launch {
            _isExporting.value = true
            // The name joins the work ID with the current local time as yyyyMMdd_HHmmss, so
            // repeated exports of one work create separate files unless two happen in the same
            // second.
            val fileName = "field_work_${fieldWork.id}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.csv"
            val directory = File(getApplication<Application>().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "FieldWorks")
            // mkdirs also creates any missing parent folders under the app's documents directory.
            if (!directory.exists()) directory.mkdirs()
            val file = File(directory, fileName)
            val sb = StringBuilder()
            sb.append("ID,Дата старта,Исполнитель,Расстояние,Животные,Растения\n")
            // One data row for this work only, in the same column order as the header.
            // The performer's name is quoted, so a comma, quote or line break in it stays in its
            // column.
            sb.append("${fieldWork.id},${fieldWork.startDate},\"${fieldWork.performer.replace("\"", "\"\"")}\",${fieldWork.distanceTraveled},${fieldWork.animalCount},${fieldWork.vegetationCount}\n")
            try {
                // use closes the stream even if write throws; toByteArray encodes the text as
                // UTF-8.
                FileOutputStream(file).use { it.write(sb.toString().toByteArray()) }
            } catch (e: Exception) { e.printStackTrace() } finally { _isExporting.value = false }
        }
    }
}
