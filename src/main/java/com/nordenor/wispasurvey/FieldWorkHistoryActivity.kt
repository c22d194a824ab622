package com.nordenor.wispasurvey

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.ui.FieldWorkHistoryViewModel
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme

/**
 * Activity for viewing field work history including observations and route map.
 */
class FieldWorkHistoryActivity : AppCompatActivity() {

    /**
     * Wraps the base context before anything inflates, so resources resolve in the locale chosen
     * by LocaleHelper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window draws behind the system bars from the first
        // frame.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            WISPASurveyTheme {
                val viewModel: FieldWorkHistoryViewModel = viewModel()
                val fieldWork by viewModel.fieldWork.collectAsState()
                val routePoints by viewModel.routePoints.collectAsState()
                val mapFiles by viewModel.availableMapFiles.collectAsState()
                val mbtilesFiles by viewModel.availableMBTiles.collectAsState()
                val selectedTheme by viewModel.selectedTheme.collectAsState()
                // Kept only in composition, so the open observation dialog is not restored after
                // the activity is recreated.
                var selectedObservation by remember { mutableStateOf<Observation?>(null) }

                // Read once per composition lifetime; an absent "FIELD_WORK_ID" extra becomes an
                // empty string, which the load step treats as nothing to load.
                val workIdFromIntent = remember {
                    intent.getStringExtra("FIELD_WORK_ID") ?: ""
                }

                // Keyed on the id, so the load runs once on first composition rather than on every
                // recomposition.
                LaunchedEffect(workIdFromIntent) {
                    if (workIdFromIntent.isNotEmpty()) {
                        viewModel.loadFieldWork(workIdFromIntent)
                    }
                }

                // Copied to a local so the null check smart-casts; the delegated state property
                // cannot be smart-cast.
                val currentFieldWork = fieldWork
                // Until the view model publishes a field work, which never happens when the extra
                // is missing or empty, only a centred spinner is shown.
                if (currentFieldWork == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    FieldWorkHistoryScreen(
                        fieldWork = currentFieldWork,
                        routePoints = routePoints,
                        mapFiles = mapFiles,
                        mbtilesFiles = mbtilesFiles,
                        selectedTheme = selectedTheme,
                        selectedObservation = selectedObservation,
                        onThemeChange = { viewModel.onThemeChange(it) },
                        onObservationClick = { selectedObservation = it },
                        onDismissObservation = { selectedObservation = null },
                        onExportClick = { viewModel.exportToCsv(it) },
                        onDeleteObservation = { viewModel.deleteObservation(it) },
                        onBackClick = { finish() }
                    )
                }
            }
        }
    }
}
