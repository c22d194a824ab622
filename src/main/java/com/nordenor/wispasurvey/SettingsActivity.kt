/*
 * Shows the signed-in account, a choice of two languages applied only on request, the app version
 * and a logout button. The activity collects isLoggingOut and uses it both to block the back
 * action and to swap the logout button for a spinner. SettingsScreen reads the rest from
 * SettingsViewModel: the radio rows go through setLanguage and show draftLanguage, and Apply,
 * enabled only while isLanguageDirty is true, calls applyLanguageChanges. Logout hands the view
 * model a callback that opens the login screen in a fresh task.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nordenor.wispasurvey.ui.AppUpdateManager
import com.nordenor.wispasurvey.ui.SecondaryButton
import com.nordenor.wispasurvey.ui.SectionTitle

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WISPASurveyTheme {
                // The activity-scoped view model survives rotation, so isLoggingOut keeps its
                // value while a logout is running.
                val viewModel: SettingsViewModel = viewModel()
                val isLoggingOut by viewModel.isLoggingOut.collectAsState()

                SettingsScreen(
                    viewModel = viewModel,
                    isLoading = isLoggingOut,
                    onBack = { if (!isLoggingOut) finish() },
                    onLogout = {
                        viewModel.logout {
                            // CLEAR_TASK with NEW_TASK empties the task's back stack and starts
                            // the login screen as its only activity, so Back from login cannot
                            // return to settings or to the screens behind it.
                            val intent = Intent(this@SettingsActivity, LoginActivity::class.java).apply {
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

/**
 * Holds no state of its own: it reads the view model's flows, and isLoading and both callbacks
 * come from the activity.
 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, isLoading: Boolean, onBack: () -> Unit, onLogout: () -> Unit) {
    val userNick by viewModel.userNick.collectAsState()
    val userEmail by viewModel.userEmail.collectAsState()
    val draftLanguage by viewModel.draftLanguage.collectAsState()
    val isLanguageDirty by viewModel.isLanguageDirty.collectAsState()

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.main_settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        }
    ) { padding ->
        // Scrolls so the logout button stays reachable on short screens and in landscape.
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            SectionTitle(stringResource(R.string.settings_account))
            Text(userNick, style = MaterialTheme.typography.body1)
            Text(userEmail, style = MaterialTheme.typography.body2, color = Color.Gray)

            Spacer(Modifier.height(16.dp))
            SectionTitle(stringResource(R.string.settings_language))
            // Each row passes its code to setLanguage, and the radio marks draftLanguage, so the
            // selection follows the draft value.
            listOf("en" to R.string.settings_lang_en, "ru" to R.string.settings_lang_ru).forEach { (code, nameRes) ->
                Row(
                    Modifier.fillMaxWidth().clickable { viewModel.setLanguage(code) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row handles the click, so the whole line is the touch target.
                    RadioButton(selected = draftLanguage == code, onClick = null)
                    Text(stringResource(nameRes), Modifier.padding(start = 8.dp, top = 12.dp, bottom = 12.dp))
                }
            }
            // A plain Button, because PrimaryButton cannot be disabled.
            Button(onClick = viewModel::applyLanguageChanges, modifier = Modifier.fillMaxWidth(), enabled = isLanguageDirty) {
                Text(stringResource(R.string.settings_apply))
            }

            Spacer(Modifier.height(32.dp))
            Text(
                AppUpdateManager.getAppVersionInfo(LocalContext.current),
                Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp),
                style = MaterialTheme.typography.caption,
                color = Color.Gray
            )
            // While logging out the spinner takes the logout button's place, so a logout cannot be
            // started twice from this screen.
            if (isLoading) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                SecondaryButton(stringResource(R.string.main_logout), onLogout)
            }
        }
    }
}
