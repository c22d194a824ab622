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

class MapDownloadActivity : AppCompatActivity() {

    private var viewModel: MapDownloadViewModel? = null

    /**
     * Handles the app's own completion broadcast, which carries its id under "download_id" rather
     * than the DownloadManager key.
     */
    private val internalReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing id arrives as -1, which is passed on unchanged.
            val id = intent.getLongExtra("download_id", -1L)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // Completion events that arrive before setContent assigns the view model are dropped
            // because it is still null.
            viewModel?.onDownloadFinished(id, dm)
        }
    }

    private val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            viewModel?.onDownloadFinished(id, dm)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The system completion broadcast comes from another process, so this receiver must be
            // exported on Android 13 and later, where a flag is required.
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            // The internal action is only sent within the app, so it stays not exported.
            registerReceiver(internalReceiver, IntentFilter("ACTION_MAP_DOWNLOAD_FINISHED"), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            ContextCompat.registerReceiver(this, internalReceiver, IntentFilter("ACTION_MAP_DOWNLOAD_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        setContent {
            WISPASurveyTheme {
                val viewModel: MapDownloadViewModel = viewModel()
                // The view model is stored on each composition so receivers and startDownload can
                // reach it outside Compose.
                this.viewModel = viewModel
                val activeDownloads by viewModel.activeDownloads.collectAsState()
                val selectedCategory by viewModel.selectedCategory.collectAsState()
                val refreshTrigger by viewModel.refreshTrigger.collectAsState()
                val dm = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager)

                // Sync active downloads when screen appears
                LaunchedEffect(Unit) {
                    viewModel.syncActiveDownloads(dm)
                }

                MapDownloadScreen(
                    countries = viewModel.countries,
                    activeDownloads = activeDownloads,
                    selectedCategory = selectedCategory,
                    onCategorySelected = { category ->
                        viewModel.selectCategory(category, dm)
                    },
                    onDownloadClicked = { countryKey ->
                        if (viewModel.isNetworkAvailable()) {
                            // selectedCategory is read at click time, so the file type follows the
                            // category shown then.
                            startDownload(countryKey, selectedCategory)
                        } else {
                            Toast.makeText(this@MapDownloadActivity, getString(R.string.map_no_internet), Toast.LENGTH_LONG).show()
                        }
                    },
                    isDownloaded = { key -> viewModel.isFileDownloaded(key) },
                    onBack = { finish() },
                    refreshTrigger = refreshTrigger
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws; if the first call throws, the second is skipped.
        try { 
            unregisterReceiver(onDownloadComplete)
            unregisterReceiver(internalReceiver)
        } catch (e: Exception) {}
    }

    private fun startDownload(countryKey: String, category: MapCategory) {
        // Vector maps use ".map"; every other category uses ".mbtiles", and only satellite adds
        // "_sat".
        val extension = if (category == MapCategory.VECTOR) ".map" else ".mbtiles"
        val suffix = when (category) {
            MapCategory.SATELLITE -> "_sat"
            else -> ""
        }
        val baseFileName = "$countryKey$suffix$extension"
        
        // Without external storage no download is started and no feedback is shown.
        val mapsDir = getExternalFilesDir("maps") ?: return
        val finalFile = File(mapsDir, baseFileName)
        
        // Check if this is an update (file already exists)
        val isUpdate = finalFile.exists()
        // An existing file is kept in place while the update downloads to "<name>.tmp", so a
        // failed update never destroys the current map. Example: "de_sat.mbtiles" becomes
        // "de_sat.mbtiles.tmp".
        val fileName = if (isUpdate) "$baseFileName.tmp" else baseFileName
        val url = "https://downloads.example/temp/maps/$baseFileName"
        
        val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

        // Clean up temp file if exists
        val targetFile = File(mapsDir, fileName)
        // DownloadManager does not overwrite an existing destination, so a leftover file is
        // deleted first or the new download would land under another name.
        if (targetFile.exists()) targetFile.delete()
        
        // Remove any previous download entry for this file by title
        try {
            // Only failed, successful and running entries are queried; pending and paused ones are
            // not removed here.
            val query = DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED or DownloadManager.STATUS_SUCCESSFUL or DownloadManager.STATUS_RUNNING)
            val cursor: Cursor = downloadManager.query(query)
            val titleIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)
            val idIdx = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
            
            if (titleIdx != -1 && idIdx != -1) {
                while (cursor.moveToNext()) {
                    val title = cursor.getString(titleIdx)
                    // Entries are matched by the exact titles set on the request below, so
                    // changing either title format leaves older entries behind and lets duplicates
                    // pile up.
                    if (title == "WISPA Map: $baseFileName" || title == "WISPA Update: $baseFileName") {
                        val oldId = cursor.getLong(idIdx)
                        downloadManager.remove(oldId)
                    }
                }
            }
            cursor.close()
        } catch (e: Exception) {}

        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(if (isUpdate) "WISPA Update: $baseFileName" else "WISPA Map: $baseFileName")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(this, "maps", fileName)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)

        val id = downloadManager.enqueue(request)
        // The returned id links the country to the later completion broadcast.
        viewModel?.onDownloadStarted(countryKey, id)
        Toast.makeText(this, getString(R.string.map_download_started, countryKey), Toast.LENGTH_SHORT).show()
    }
}
