package com.nordenor.wispasurvey

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.SettingsViewModel
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WISPASurveyTheme {
                val viewModel: SettingsViewModel = viewModel()
                val isLoggingOut by viewModel.isLoggingOut.collectAsState()

                // The screen is passed the logout flag so it can show progress while the logout
                // call runs.
                SettingsScreen(
                    viewModel = viewModel,
                    isLoading = isLoggingOut,
                    onBack = { if (!isLoggingOut) finish() },
                    onLogout = {
                        viewModel.logout {
                            val intent = Intent(this@SettingsActivity, LoginActivity::class.java).apply {
                                // CLEAR_TASK with NEW_TASK empties the back stack, so Back from
                                // login cannot return to screens that need a session.
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            startActivity(intent)
                            finish()
                        }
                    }
                )
            }
        }
    }
}
