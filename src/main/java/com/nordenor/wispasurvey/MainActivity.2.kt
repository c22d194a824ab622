package com.nordenor.wispasurvey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.ui.SecondaryButton
import com.nordenor.wispasurvey.ui.navigateToScreen

/**
 * Home screen. Every action except the map tile is passed in as a callback, so the caller decides
 * what each card does.
 */
@Composable
fun MainScreen(
    isSyncing: Boolean, activeWork: FieldWork?, onStartFieldWorkClick: () -> Unit,
    onFieldWorkLibraryClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onStartMapDownload: () -> Unit,
    onStartNothing: () -> Unit
) {
    // systemBarsPadding keeps the content clear of the status and navigation bars; the Scaffold
    // padding is applied again inside the Column.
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
                // Shown only while isSyncing is true; the 2.dp bar is placed before the header so
                // it sits at the very top of the content.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp), color = MaterialTheme.colors.primary, backgroundColor = MaterialTheme.colors.primary.copy(alpha = 0.1f))
            }

            Spacer(Modifier.height(40.dp))
            Surface(modifier = Modifier.size(100.dp), shape = CircleShape, color = Color.White, elevation = 4.dp) {}
            Spacer(Modifier.height(16.dp))
            Text("WISPA Survey", color = MaterialTheme.colors.onBackground, style = MaterialTheme.typography.h4.copy(fontWeight = FontWeight.Bold))
            Text(stringResource(R.string.main_app_description), modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp), color = Color.Gray, textAlign = TextAlign.Center, style = MaterialTheme.typography.body1)
            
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
                // Both boxes in a row take weight 1f, so the two tiles split the width left after
                // the 12.dp spacer equally, e.g. 300.dp of width gives 144.dp each.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    SmallMenuItem(stringResource(R.string.main_library_title), Icons.Filled. List, onClick = onFieldWorkLibraryClick)
                }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The map tile navigates itself instead of using a parameter; navigateToScreen
                    // is nullable, so if it has not been set the tap does nothing.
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
                    // The photo tile only forwards onStartNothing; whatever it does is decided by
                    // the caller.
                    SmallMenuItem(stringResource(R.string.main_photo_id_title), Icons.Filled.PhotoCamera, onClick = onStartNothing)
                }
            }

            // Takes all height left over in the Column, so the settings row sits at the bottom of
            // the screen whatever the content above; without the weight the button would follow
            // the tiles directly.
            Spacer(modifier = Modifier.weight(1.0f)) // Aby se tlačítko dostalo úplně dolů

            Row(Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // The settings button takes 80 % of the row width and is centred by the row's
                // arrangement.
                SecondaryButton(stringResource(R.string.main_settings), onSettingsClick, Modifier.fillMaxWidth(0.80f))
            }
        }
    }
}

/**
 * Large card; primary switches background to the primary colour and the icon and text to onPrimary
 * so they stay readable on it.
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
                // On the primary background the subtitle is onPrimary at 70 % alpha, otherwise
                // plain gray.
                Text(subtitle, color = if (primary) MaterialTheme.colors.onPrimary.copy(alpha = 0.7f) else Color.Gray, style = MaterialTheme.typography.caption)
            }
        }
    }
}

/**
 * Fixed 110.dp height keeps tiles in a row equal even when one title wraps to a second line.
 */
@Composable
fun SmallMenuItem(title: String, icon: ImageVector, onClick: () -> Unit)
{
    Card(
        onClick = onClick, modifier = Modifier.fillMaxWidth().height(110.dp),
        shape = RoundedCornerShape(16.dp), elevation = 2.dp
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(28.dp), MaterialTheme.colors.primary)
            Spacer(Modifier.height(8.dp))
            // Titles are limited to two lines so long translations stay inside the fixed tile
            // height.
            Text(title, color = MaterialTheme.colors.onSurface,
                textAlign = TextAlign.Center, maxLines = 2,
                style = MaterialTheme.typography.button.copy(fontSize = 12.sp, lineHeight = 16.sp))
        }
    }
}
