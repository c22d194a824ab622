/*
 * Acts as the app's home screen. onCreate sends users without a login session to LoginActivity and
 * stops; otherwise it composes MainScreen with state collected from MainViewModel. The activity
 * installs itself into the shared navigateToScreen and finishCurrentScreen variables, and most
 * tile callbacks then open other activities through navigateToScreen. A one-time effect refreshes
 * the active work and, if the active network reports internet capability, asks AppUpdateManager
 * whether an update exists and, if so, shows a download dialog. MainScreen, MainMenuItem and
 * SmallMenuItem are layouts that render the values they are given and forward clicks.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.ui.SecondaryButton

class MainActivity : AppCompatActivity() {
    /**
     * The wrapped context becomes this activity's base, so resources resolved later, including
     * every stringResource lookup in MainScreen, use its configuration.
     */
    override fun attachBaseContext(newBase: Context) {
        // Forza l'applicazione della lingua salvata ad ogni creazione della View
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    /**
     * Returns false when there is no active network or its capabilities cannot be read. It returns
     * true only when the active network reports NET_CAPABILITY_INTERNET, which means the network
     * claims internet access, not that any server was reached.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // From here on, content draws behind the system bars; MainScreen offsets this with
        // systemBarsPadding on its Scaffold.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        
        // Check di sicurezza
        val session = SessionManager(this)
        // Without a session, LoginActivity is started and this activity finishes. The return keeps
        // setContent from running, so no view model is created and no update check is made.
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
            // The top-level navigator is overwritten with a lambda that starts the target from
            // this activity. Keying remember on the activity keeps the same lambda instance across
            // recompositions. Because it is one shared variable, whichever screen assigns it last
            // decides where later starts come from.
            navigateToScreen = remember(selfActivity) {
                { target: Class<*> ->
                    selfActivity.startActivity(Intent(selfActivity, target))
                }
            }
            // Same pattern as the navigator: finishCurrentScreen now closes this activity until
            // another screen reassigns it.
            finishCurrentScreen = remember(selfActivity) { { selfActivity.finish() } }

            val currentDensity = LocalDensity.current
            // Keeping the density but forcing fontScale to 1 makes every sp size inside the
            // provider ignore the system font-size setting. For example, 12.sp in SmallMenuItem
            // renders at the same size whatever scale the user picked.
            val fixedDensity = Density(
                density = currentDensity.density,
                fontScale = 1f
            )

            CompositionLocalProvider(LocalDensity provides fixedDensity) {
                WISPASurveyTheme {
                    val isSyncing by viewModel.isSyncing.collectAsState()
                    // This is plain remember state, so recreating the activity drops the flag. The
                    // new composition then runs the launch effect again and repeats the update
                    // check.
                    var showUpdateDialog by remember { mutableStateOf(false) }

                    // Keyed on Unit, the effect runs once when this composition enters, not on
                    // recompositions. The refresh is called first. The update check only runs when
                    // isNetworkAvailable is true, so offline launches skip it without notice. Only
                    // a non-null result raises the dialog, and the version value itself is never
                    // shown.
                    LaunchedEffect(Unit) {
                        viewModel.refreshActiveWork()
                        // Controlla aggiornamenti app
                        if (isNetworkAvailable()) {
                            val version = AppUpdateManager.checkUpdateAvailable(selfActivity)
                            if (version != null) {
                                showUpdateDialog = true
                            }
                        }
                    }

                    // Dismissing by tapping outside and pressing "Dopo" both only clear the flag.
                    // "Scarica" clears it and hands APK_URL to whichever app handles ACTION_VIEW
                    // for that URI.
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
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdateManager.APK_URL))
                                    selfActivity.startActivity(intent)
                                }) { Text("Scarica") }
                            },
                            dismissButton = {
                                TextButton(onClick = { showUpdateDialog = false }) { Text("Dopo") }
                            },
                            shape = RoundedCornerShape(16.dp)
                        )
                    }

                    // Keying on activeWork rebuilds the lambda whenever the active work changes;
                    // without the key it would keep the value captured at first composition. With
                    // activeWork null, a tap calls startNewWork and navigates only when its
                    // callback runs. Once a work exists, a tap goes straight to
                    // FieldWorkInProgressActivity.
                    val startWork: () -> Unit = remember(activeWork, viewModel) {
                        {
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

                    // Each navigation callback uses a safe call, so if navigateToScreen is null
                    // the tap does nothing.
                    MainScreen(
                        isSyncing = isSyncing,
                        activeWork = activeWork,
                        onStartFieldWorkClick = startWork,
                        onFieldWorkLibraryClick = { navigateToScreen?.invoke(FieldWorkLibraryActivity::class.java) },
                        onSettingsClick = { navigateToScreen?.invoke(SettingsActivity::class.java) },
                        onStartMapDownload = { navigateToScreen?.invoke(MapDownloadActivity::class.java) },
                        onPhotoIdClick = { }
                    )
                }
            }
        }
    }
}

/**
 * Lays out the home screen from top to bottom: an optional sync bar, a white circular surface, the
 * title and description, the start/continue card, two rows of tiles, and a settings button pushed
 * to the bottom by a weighted spacer. Every action comes in as a parameter except the map tile,
 * which calls navigateToScreen itself.
 */
@Composable
fun MainScreen(
    isSyncing: Boolean, activeWork: FieldWork?, onStartFieldWorkClick: () -> Unit,
    onFieldWorkLibraryClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onStartMapDownload: () -> Unit,
    onPhotoIdClick: () -> Unit
) {
    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        backgroundColor = MaterialTheme.colors.background
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Indikátor synchronizace
            if (isSyncing) {
                // The bar is composed only while syncing, so everything below it moves down by 2
                // dp when it appears.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp), color = MaterialTheme.colors.primary, backgroundColor = MaterialTheme.colors.primary.copy(alpha = 0.1f))
            }

            Spacer(Modifier.height(40.dp))
            Surface(modifier = Modifier.size(100.dp), shape = CircleShape, color = Color.White, elevation = 4.dp) {}
            Spacer(Modifier.height(16.dp))
            Text("WISPA Survey", color = MaterialTheme.colors.onBackground, style = MaterialTheme.typography.h4.copy(fontWeight = FontWeight.Bold))
            Text(stringResource(R.string.main_app_description), modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp), color = Color.Gray, textAlign = TextAlign.Center, style = MaterialTheme.typography.body1)
            
            // The card below switches on activeWork. With an active work, the subtitle formats its
            // startTime and observation count; for example, three observations pass 3 to
            // main_active_work_subtitle. Without one, the fixed start title and subtitle are used.
            Spacer(Modifier.height(32.dp))
            
            // Hlavní akce - Velké karty
            MainMenuItem(
                title = if (activeWork != null) stringResource(R.string.main_continue_work_title) else stringResource(R.string.main_start_work_title),
                subtitle = if (activeWork != null) stringResource(R.string.main_active_work_subtitle, activeWork.startTime, activeWork.observations.size) else stringResource(R.string.main_start_work_subtitle),
                icon = Icons.Filled.PlayArrow,
                primary = true,
                onClick = onStartFieldWorkClick
            )
            
            Spacer(Modifier.height(12.dp))

            // Menší dlaždice v gridu
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Both boxes have weight 1f, so they split whatever width the 12 dp spacer leaves.
                // On a 360 dp screen that is 360 − 32 padding − 12 = 316 dp, giving 158 dp per
                // tile. The same split applies to the second row.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SmallMenuItem(stringResource(R.string.main_library_title), Icons.Filled. List, onClick = onFieldWorkLibraryClick)
                }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // This tile ignores the MainScreen parameters and always opens
                    // ObservationsMapActivity through the shared navigator, which makes it a
                    // silent no-op when that variable is null.
                    SmallMenuItem(stringResource(R.string.main_map_title), Icons.Filled.Map, onClick = {navigateToScreen?.invoke(ObservationsMapActivity::class.java)})
                }
            }

            Spacer(Modifier.height(12.dp))

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SmallMenuItem(stringResource(R.string.main_download_maps_title), Icons.Filled.Download, onClick = onStartMapDownload)
                }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The photo tile only forwards onPhotoIdClick; whatever it does is decided by
                    // the caller.
                    SmallMenuItem(stringResource(R.string.main_photo_id_title), Icons.Filled.PhotoCamera, onClick = onPhotoIdClick)
                }
            }

            Spacer(modifier = Modifier.weight(1.0f)) // Aby se tlačítko dostalo úplně dolů

            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // The button takes 80% of the row. With 328 dp of content width that is about 262
                // dp, centred by the row's arrangement.
                SecondaryButton(stringResource(R.string.main_settings), onSettingsClick, Modifier.fillMaxWidth(0.80f))
            }
        }
    }
}

/**
 * The primary flag flips the palette. When true, the card uses the primary background with
 * onPrimary icon and text, and the subtitle at 70% alpha. Otherwise it uses the surface background
 * with a primary icon, onSurface title and gray subtitle. The icon has a null content description,
 * so accessibility services read only the texts.
 */
@Composable
fun MainMenuItem(title: String, subtitle: String, icon: ImageVector, primary: Boolean = false, onClick: () -> Unit)
{
    Card(
        onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        backgroundColor = if (primary) MaterialTheme.colors.primary else MaterialTheme.colors.surface,
        elevation = 4.dp
    ) {
        Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(32.dp), if (primary) MaterialTheme.colors.onPrimary else MaterialTheme.colors.primary)
            Spacer(Modifier.width(16.dp))
            Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, color = if (primary) MaterialTheme.colors.onPrimary else MaterialTheme.colors.onSurface, style = MaterialTheme.typography.h6)
                Text(subtitle, color = if (primary) MaterialTheme.colors.onPrimary.copy(alpha = 0.7f) else Color.Gray, style = MaterialTheme.typography.caption)
            }
        }
    }
}

@Composable
fun SmallMenuItem(title: String, icon: ImageVector, onClick: () -> Unit)
{
    // The fixed 110 dp height keeps tiles in a row equal whatever the title length. maxLines = 2
    // truncates longer titles instead of letting the card grow.
    Card(
        onClick = onClick, modifier = Modifier.fillMaxWidth().height(110.dp),
        shape = RoundedCornerShape(16.dp), elevation = 2.dp
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(28.dp), MaterialTheme.colors.primary)
            Spacer(Modifier.height(8.dp))
            Text(title, color = MaterialTheme.colors.onSurface,
                textAlign = TextAlign.Center, maxLines = 2,
                style = MaterialTheme.typography.button.copy(fontSize = 12.sp, lineHeight = 16.sp))
        }
    }
}
