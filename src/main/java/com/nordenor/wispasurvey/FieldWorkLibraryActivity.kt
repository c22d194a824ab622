package com.nordenor.wispasurvey

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.FieldWorkLibraryViewModel
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme

class FieldWorkLibraryActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context here applies the chosen locale before any resources are loaded
        // for this activity.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is set up edge to edge before any content is
        // attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WISPASurveyTheme {
                // The view model is scoped to this activity, so it keeps its state through
                // recreation such as rotation.
                val viewModel: FieldWorkLibraryViewModel = viewModel()
                // Collecting as state recomposes the screen each time the list or the sync flag
                // emits a new value.
                val fieldWorks by viewModel.fieldWorks.collectAsState()
                val isSyncing by viewModel.isSyncing.collectAsState()

                FieldWorkLibraryScreen(
                    fieldWorks = fieldWorks,
                    isSyncing = isSyncing,
                    onSelect = { fieldWork ->
                        val intent = Intent(this, FieldWorkHistoryActivity::class.java)
                        intent.putExtra("FIELD_WORK_ID", fieldWork.id)
                        startActivity(intent)
                    }, onDelete = viewModel::deleteFieldWork, onBack = { finish() })
            }
        }
    }
}
