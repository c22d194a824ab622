/*
 * Lets the user pick a map category and a country, queues the map file with the system
 * DownloadManager, and shows each country's progress and downloaded state. The activity owns the
 * broadcast receivers and builds the download requests. MapDownloadViewModel holds the country
 * list, the active downloads, the selected category and a refresh counter, and the screen reads
 * all of them as state. A tap flows from MapDownloadScreen through the onDownloadClick callback
 * into startDownload, which enqueues the request and reports the returned id to the view model;
 * when the download ends, either receiver hands that id back through onDownloadFinished and the
 * screen recomposes from the updated flows.
 */
package com.nordenor.wispasurvey

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.MapCategory
import com.nordenor.wispasurvey.ui.MapDownloadViewModel
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import java.io.File
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair

class MapDownloadActivity : AppCompatActivity() {

    /**
     * Set from inside setContent during composition and null until then, so a broadcast that
     * arrives before the first composition is dropped by the safe calls below, and startDownload
     * skips onDownloadStarted in that case.
     */
    private var viewModel: MapDownloadViewModel? = null

    /**
     * Handles the app's own "ACTION_MAP_DOWNLOAD_FINISHED" broadcast, which carries the id under
     * the plain "download_id" key rather than the DownloadManager extra; a missing extra yields
     * -1, which is passed on unchanged.
     */
    private val internalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra("download_id", -1L)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            viewModel?.onDownloadFinished(id, dm)
        }
    }

    /**
     * Handles the system download-complete broadcast, reading the id from
     * DownloadManager.EXTRA_DOWNLOAD_ID with -1 as the fallback, and forwards it the same way as
     * the internal receiver.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            viewModel?.onDownloadFinished(id, dm)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Every later getString call, such as the toast texts, resolves its resources through this
        // wrapped context.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // From Android 13 registerReceiver takes an export flag. The system broadcast is
        // registered as exported so that DownloadManager, a separate process, can reach it, while
        // the app's own action stays not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            registerReceiver(internalReceiver, IntentFilter("ACTION_MAP_DOWNLOAD_FINISHED"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below Android 13 the plain overload is used for the system broadcast, and
            // ContextCompat applies the not-exported flag to the internal one.
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            ContextCompat.registerReceiver(this, internalReceiver, IntentFilter("ACTION_MAP_DOWNLOAD_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        // The composition collects the view model's flows as state, so any change to the active
        // downloads, the category or the refresh counter recomposes the screen.
        setContent {
            WISPASurveyTheme {
                // viewModel() returns the activity-scoped instance, the same one across
                // recompositions, and it is copied into the field so that the receivers and
                // startDownload can reach it.
                val viewModel: MapDownloadViewModel = viewModel()
                this.viewModel = viewModel
                val activeDownloads by viewModel.activeDownloads.collectAsState()
                val selectedCategory by viewModel.selectedCategory.collectAsState()
                val refreshTrigger by viewModel.refreshTrigger.collectAsState()
                val dm = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager)

                // Sync active downloads when screen appears
                LaunchedEffect(Unit) {
                    // Because it is keyed on Unit, this runs once when the composition first
                    // enters, not on every recomposition.
                    viewModel.syncActiveDownloads(dm)
                }

                MapDownloadScreen(
                    countries = viewModel.countries,
                    activeDownloads = activeDownloads,
                    selectedCategory = selectedCategory,
                    onCategorySelect = { category ->
                        viewModel.selectCategory(category, dm)
                    },
                    onDownloadClick = { countryKey ->
                        if (viewModel.isNetworkAvailable()) {
                            // selectedCategory is the value read in this composition, so the file
                            // name follows the tab that was showing when the row was tapped.
                            startDownload(countryKey, selectedCategory)
                        } else {
                            // With no network nothing is queued and the view model is not told, so
                            // the row stays idle.
                            Toast.makeText(this@MapDownloadActivity, getString(R.string.map_no_internet), Toast.LENGTH_LONG).show()
                        }
                    },
                    checkFileExists = { key -> viewModel.isFileDownloaded(key) },
                    onBackClick = { finish() },
                    refreshTrigger = refreshTrigger
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both receivers are unregistered after the superclass call, and any exception thrown
        // while unregistering is discarded.
        try { 
            unregisterReceiver(onDownloadComplete)
            unregisterReceiver(internalReceiver)
        } catch (e: Exception) {}
    }

    /**
     * Builds the file name from the country and the category, queues the file into the maps folder
     * of the app's external files directory, and records the returned id with the view model. For
     * example, key "norway" with SATELLITE gives "norway_sat.mbtiles", with VECTOR it gives
     * "norway.map", and any other category gives ".mbtiles" with no suffix.
     */
    private fun startDownload(countryKey: String, category: MapCategory) {
        val extension = if (category == MapCategory.VECTOR) ".map" else ".mbtiles"
        val suffix = when (category) {
            MapCategory.SATELLITE -> "_sat"
            else -> ""
        }
        val baseFileName = "$countryKey$suffix$extension"
        
        // Without an external files directory the method returns without queuing anything or
        // showing a message.
        val mapsDir = getExternalFilesDir("maps") ?: return
        val finalFile = File(mapsDir, baseFileName)
        
        // Check if this is an update (file already exists)
        val isUpdate = finalFile.exists()
        // For an update the download goes to a ".tmp" name beside the existing file, so the
        // current map stays in place while the new one arrives; for example, "norway.map" becomes
        // "norway.map.tmp".
        val fileName = if (isUpdate) "$baseFileName.tmp" else baseFileName
        // The system property "wispa.maps.url" points downloads at another server (runs and tests).
        val url = (System.getProperty("wispa.maps.url") ?: "https://downloads.example/temp/maps/") + baseFileName
        
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        // Clean up temp file if exists
        val targetFile = File(mapsDir, fileName)
        // Only an update can find a file here, because otherwise targetFile is finalFile, which
        // was just found absent; this removes a leftover ".tmp" from an earlier attempt.
        if (targetFile.exists()) targetFile.delete()
        
        // Remove any previous download entry for this file by title
        try {
            // Only failed and running entries are queried; pending and paused ones are not removed
            // here, nor successful ones, since removing an entry also deletes its file, the map
            // that an update keeps until it arrives.
            val query = DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED or DownloadManager.STATUS_RUNNING)
            // setFilterByStatus takes a bitmask, so OR-ing the two statuses matches entries in
            // either state.
            val cursor: Cursor = downloadManager.query(query)
            val titleIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
            val idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
            
            // If either column index is missing, the loop is skipped and no entry is removed.
            if (titleIdx != -1 && idIdx != -1) {
                while (cursor.moveToNext()) {
                    val title = cursor.getString(titleIdx)
                    // Both title forms are matched, so a failed or running entry of either kind
                    // for the same file is cleared. These strings must stay identical to the
                    // titles set on the request below.
                    if (title == "WISPA Map: $baseFileName" || title == "WISPA Update: $baseFileName") {
                        val oldId = cursor.getLong(idIdx)
                        downloadManager.remove(oldId)
                    }
                }
            }
            cursor.close()
        } catch (e: Exception) {}

        // The title set here is what the cleanup above searches for on later calls. The
        // destination resolves into the same "maps" directory that getExternalFilesDir returned,
        // using the ".tmp" name when updating.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(if (isUpdate) "WISPA Update: $baseFileName" else "WISPA Map: $baseFileName")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, "maps", fileName)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)

        // enqueue returns the id that the receivers later deliver back to onDownloadFinished.
        val id = downloadManager.enqueue(request)
        // The download is recorded under the country key alone, without the category, and that key
        // is what the screen uses to look up progress.
        viewModel?.onDownloadStarted(countryKey, id)
        Toast.makeText(this, getString(R.string.map_download_started, countryKey), Toast.LENGTH_SHORT).show()
    }
}

/**
 * A stateless list screen that gets every piece of data and every action as a parameter and keeps
 * only the pending-update dialog state locally. Each row looks up activeDownloads by its country's
 * first element: no entry means idle, -2 shows an undo icon, and any other value is printed as a
 * percentage.
 */
@Composable
fun MapDownloadScreen(
    countries: List<Pair<String, String>>,
    activeDownloads: Map<String, Long>,
    selectedCategory: MapCategory,
    onCategorySelect: (MapCategory) -> Unit,
    onDownloadClick: (String) -> Unit,
    checkFileExists: (String) -> Boolean,
    onBackClick: () -> Unit,
    refreshTrigger: Int
) {
    // Country whose already downloaded map awaits confirmation before re-downloading
    var countryToUpdate by remember { mutableStateOf<String?>(null) }

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            Column {
                TopAppBar(
                    title = { Text("Карты Tiramisu", fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = onBackClick) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                        }
                    },
                    elevation = 0.dp
                )

                // The indicator index is the enum ordinal, so the tabs below must be listed in
                // MapCategory's declaration order for the highlighted tab to match the selected
                // category.
                TabRow(
                    selectedTabIndex = selectedCategory.ordinal,
                    backgroundColor = MaterialTheme.colors.surface,
                    contentColor = MaterialTheme.colors.primary
                ) {
                    Tab(
                        selected = selectedCategory == MapCategory.VECTOR,
                        onClick = { onCategorySelect(MapCategory.VECTOR) },
                        text = { Text("Vector", fontSize = 14.sp) }
                    )
                    Tab(
                        selected = selectedCategory == MapCategory.SATELLITE,
                        onClick = { onCategorySelect(MapCategory.SATELLITE) },
                        text = { Text("Satellite", fontSize = 14.sp) }
                    )
                }
            }
        },
        content = { padding ->
            if (countryToUpdate != null) {
                // countryToUpdate is non-null whenever this dialog is composed, which the confirm
                // button's !! relies on; confirming and dismissing both reset it to null, which
                // removes the dialog.
                AlertDialog(
                    onDismissRequest = { countryToUpdate = null },
                    title = { Text("Обновить карту?") },
                    text = { Text("Карта для $countryToUpdate уже скачана. Хотите скачать новую версию?") },
                    confirmButton = {
                        TextButton(onClick = {
                            onDownloadClick(countryToUpdate!!)
                            countryToUpdate = null
                        }) { Text("Да, обновить") }
                    },
                    dismissButton = {
                        TextButton(onClick = { countryToUpdate = null }) { Text("Отмена") }
                    },
                    shape = RoundedCornerShape(16.dp)
                )
            }

            LazyColumn(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each pair's first element serves as both the lookup key and the displayed name.
                items(countries) { country ->
                    val isDownloaded = remember(refreshTrigger, selectedCategory) {
                        // The file check reruns only when refreshTrigger or the selected category
                        // changes, so a finished download appears once the view model bumps the
                        // counter, not on every recomposition.
                        checkFileExists(country.first)
                    }

                    // A missing key maps to -1, the idle value tested below.
                    val progress = activeDownloads[country.first] ?: -1L

                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Taps are ignored while the row has any active-download entry,
                                // including the -2 state.
                                if (progress == -1L) {
                                    // An existing map first asks for confirmation through the
                                    // dialog; a missing one is queued straight away.
                                    if (isDownloaded) countryToUpdate = country.first
                                    else onDownloadClick(country.first)
                                }
                            },
                        color = MaterialTheme.colors.surface,
                        shape = RoundedCornerShape(16.dp),
                        border = if (isDownloaded) BorderStroke(1.dp, MaterialTheme.colors.primary) else null,
                        elevation = 2.dp
                    ) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(country.first, fontWeight = FontWeight.Bold)
                                // The status reads as in progress whenever an entry exists;
                                // otherwise it reflects the remembered file check.
                                Text(
                                    text = if (progress == -1L) (if (isDownloaded) "Загружено" else "Доступно") else "Загрузка...",
                                    color = if (isDownloaded || progress != -1L) MaterialTheme.colors.primary else Color.Gray,
                                    style = MaterialTheme.typography.caption
                                )
                            }

                            // For example, an entry of 42 prints "42%", an entry of -2 shows the
                            // undo icon, and no entry falls through to the sync or download icon
                            // depending on isDownloaded.
                            if (progress != -1L) {
                                if (progress == -2L) {
                                    Icon(Icons.AutoMirrored.Filled.Undo, null, tint = Color.Gray)
                                } else {
                                    Text("$progress%", fontWeight = FontWeight.Bold, color = MaterialTheme.colors.primary)
                                }
                            } else if (isDownloaded) {
                                Icon(Icons.Default.Sync, null, tint = MaterialTheme.colors.primary)
                            } else {
                                Icon(Icons.Default.CloudDownload, null, tint = Color.Gray)
                            }
                        }
                    }
                }
            }
        }
    )
}
