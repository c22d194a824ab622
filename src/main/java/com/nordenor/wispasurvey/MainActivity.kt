package com.nordenor.wispasurvey

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.ui.AppUpdateManager
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.MainViewModel
import com.nordenor.wispasurvey.ui.finishCurrentScreen
import com.nordenor.wispasurvey.ui.navigateToScreen
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme

class MainActivity : AppCompatActivity() {
    /**
     * Wrapping here applies the saved locale before any resources are resolved for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        // Forza l'applicazione della lingua salvata ad ogni creazione della View
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    /**
     * Returns false when there is no active network, when its capabilities cannot be read, or when
     * it lacks the internet capability.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
        return activeNetwork.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window is set up for edge-to-edge before the
        // activity creates its content.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        // Check di sicurezza
        val session = SessionManager(this)
        // Users without a session are sent to LoginActivity and this activity finishes before any
        // content is set; return stops the rest of onCreate from running.
        if (!session.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContent {
            val viewModel: MainViewModel = viewModel()
            val activeWork by viewModel.activeWork.collectAsState()
            
            // Inizializza il sistema di navigazione globale
            val selfActivity = this@MainActivity
            val navigate = remember(selfActivity) {
                { target: Class<*> ->
                    selfActivity.startActivity(Intent(selfActivity, target))
                }
            }
            // These global callbacks are reassigned on every recomposition; remember keyed on the
            // activity keeps the same lambda instances, so repeated assignment does not churn
            // them.
            navigateToScreen = navigate
            val finishScreen = remember(selfActivity) { { selfActivity.finish() } }
            finishCurrentScreen = finishScreen

            val currentDensity = LocalDensity.current
            // Copies the current density but pins fontScale to 1, so text inside this provider
            // ignores the system font-size setting and keeps the layout sizes the screens were
            // built for.
            val fixedDensity = Density(
                density = currentDensity.density,
                fontScale = 1f
            )

            // Everything composed below this point reads fixedDensity; only content outside the
            // provider still sees the system font scale.
            CompositionLocalProvider(LocalDensity provides fixedDensity) {
                WISPASurveyTheme {
                    val isSyncing by viewModel.isSyncing.collectAsState()
                    var showUpdateDialog by remember { mutableStateOf(false) }

                    // Keyed on Unit, so it runs once per composition of this content, not on every
                    // recomposition.
                    LaunchedEffect(Unit) {
                        viewModel.refreshActiveWork()
                        // Controlla aggiornamenti app
                        if (isNetworkAvailable()) {
                            // The update check runs only when an internet-capable network is
                            // active; a null result means no update and leaves the dialog hidden.
                            val version = AppUpdateManager.checkUpdateAvailable(selfActivity)
                            if (version != null) {
                                showUpdateDialog = true
                            }
                        }
                    }

                    // Both buttons and dismissing the dialog clear the flag, so the dialog does
                    // not reappear until the check runs again.
                    if (showUpdateDialog) {
                        AlertDialog(
                            onDismissRequest = { showUpdateDialog = false },
                            title = { Text("Aggiornamento Disponibile") },
                            text = {
                                Column {
                                    Text("È disponibile una nuova versione dell'applicazione.")
                                }
                            },
                            confirmButton = {
                                TextButton(onClick = {
                                    showUpdateDialog = false
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/assets/app-debug.apk"))
                                    selfActivity.startActivity(intent)
                                }) { Text("Scarica") }
                            },
                            dismissButton = {
                                TextButton(onClick = { showUpdateDialog = false }) { Text("Dopo") }
                            },
                            shape = RoundedCornerShape(16.dp)
                        )
                    }

                    // Rebuilt whenever activeWork changes, so the click always sees the current
                    // session rather than the value captured at first composition.
                    val startWork: () -> Unit = remember(activeWork, viewModel) {
                        {
                            // An existing session is resumed directly; only when none exists is a
                            // new one created, and navigation waits for the startNewWork callback.
                            if (activeWork != null) {
                                navigateToScreen?.invoke(FieldWorkInProgressActivity::class.java)
                            } else {
                                // Avvia nuova sessione di rilievo
                                viewModel.startNewWork {
                                    navigateToScreen?.invoke(FieldWorkInProgressActivity::class.java)
                                }
                            }
                        }
                    }

                    MainScreen(
                        isSyncing = isSyncing,
                        activeWorkSession = activeWork,
                        onStartWork = startWork,
                        onOpenLibrary = { navigateToScreen?.invoke(FieldWorkLibraryActivity::class.java) },
                        onOpenSettings = { navigateToScreen?.invoke(SettingsActivity::class.java) },
                        onOpenMaps = { navigateToScreen?.invoke(MapDownloadActivity::class.java) },
                        onSyncClick = { }
                    )
                }
            }
        }
    }
}
