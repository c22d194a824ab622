package com.nordenor.wispasurvey

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.ObservationsMapViewModel
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme

class ObservationsMapActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context here means resources resolve in the saved language before any
        // view or screen reads a string.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WISPASurveyTheme {
                // viewModel() ties the instance to this activity, so map state survives rotation
                // and is not rebuilt on recomposition.
                val viewModel: ObservationsMapViewModel = viewModel()
                // Back finishes only this activity and returns to whichever screen launched it.
                ObservationsMapScreen(viewModel = viewModel, onBack = { finish() })
            }
        }
    }
}
