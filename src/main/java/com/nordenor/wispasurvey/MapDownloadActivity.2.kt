package com.nordenor.wispasurvey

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenor.wispasurvey.ui.MapCategory
import kotlin.Pair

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
                // The dialog is shown only while countryToUpdate is non-null; every button and
                // dismissal sets it back to null to close it.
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
                // Each row keys its file, progress and callbacks on the pair's first value; the
                // second value is not used here.
                items(countries) { country ->
                    val fileName = when(selectedCategory) {
                        // The vector file name is the country's first value plus ".map"; it must
                        // match what checkFileExists looks for, or every row shows as not
                        // downloaded.
                        MapCategory.VECTOR -> "${country.first}.map"
                        // Satellite files carry a "Satellite_" prefix so both kinds of map for one
                        // country can exist side by side and are checked separately.
                        MapCategory.SATELLITE -> "Satellite_${country.first}.map"
                    }

                    // The existence check is cached per row and re-run only when refreshTrigger or
                    // the category changes, so a file that appears or disappears on disk is not
                    // noticed until the caller bumps refreshTrigger.
                    val isDownloaded = remember(refreshTrigger, selectedCategory) {
                        checkFileExists(fileName)
                    }

                    // -1 means no active download for this country; any other value is treated as
                    // in progress. -2 is shown with an undo icon instead of a percentage, and
                    // other values are printed as a percent, e.g. 42 becomes "42%".
                    val progress = activeDownloads[country.first] ?: -1L

                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Taps are ignored while a download is active, so the same country
                                // cannot be started twice from this list.
                                if (progress == -1L) {
                                    // An existing file goes through the confirmation dialog first
                                    // instead of being downloaded straight away.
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
                                // The status text and its colour follow the same priority: an
                                // active download, then downloaded, then available.
                                Text(
                                    text = if (progress == -1L) (if (isDownloaded) "Загружено" else "Доступно") else "Загрузка...",
                                    color = if (isDownloaded || progress != -1L) MaterialTheme.colors.primary else Color.Gray,
                                    style = MaterialTheme.typography.caption
                                )
                            }

                            // Download state takes priority over the downloaded state, so a
                            // re-download in progress shows its progress rather than the sync
                            // icon.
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
