/*
 * Shows one stored field work: the activity reads its id from the intent, asks
 * FieldWorkHistoryViewModel to load it, and shows a spinner until the view model's fieldWork flow
 * holds a value. FieldWorkHistoryScreen then draws everything from collected state: header rows,
 * one table per observation subtype, a route map and the CSV export button. The screen keeps no
 * state of its own. The selected observation lives in the activity, and every action (theme
 * change, row or marker tap, export, delete, back) is handed back up as a lambda to the view model
 * or the activity. HistoryInfoRow and HistoryTable are layout helpers used only by the screen.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.ui.ObservationInfoCard
import com.nordenor.wispasurvey.ui.PrimaryButton
import com.nordenor.wispasurvey.ui.SectionTitle
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.mapsforge.core.model.BoundingBox

/**
 * Activity for viewing field work history including observations and route map.
 */
class FieldWorkHistoryActivity : AppCompatActivity() {

    /**
     * Every resource lookup in this activity, including each stringResource below, goes through
     * the context LocaleHelper.wrap returns. attachBaseContext runs before onCreate, so it is set
     * before any string is resolved.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate. The screen offsets the system bars itself
        // with systemBarsPadding on its Scaffold.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            WISPASurveyTheme {
                // viewModel() inside setContent takes the activity as its owner, so the same
                // instance and its flows survive recomposition and configuration changes.
                val viewModel: FieldWorkHistoryViewModel = viewModel()
                val fieldWork by viewModel.fieldWork.collectAsState()
                val routePoints by viewModel.routePoints.collectAsState()
                val mapFiles by viewModel.availableMapFiles.collectAsState()
                val mbtilesFiles by viewModel.availableMBTiles.collectAsState()
                val selectedTheme by viewModel.selectedTheme.collectAsState()
                // This is plain remember rather than rememberSaveable, so an open observation
                // dialog is not restored after the activity is recreated.
                var selectedObservation by remember { mutableStateOf<Observation?>(null) }

                // The extra is read once and kept. A missing extra becomes the empty string, which
                // the effect below skips, so no load is started and the spinner stays.
                val workIdFromIntent = remember {
                    intent.getStringExtra("FIELD_WORK_ID") ?: ""
                }

                // The effect is keyed on the id, so loadFieldWork runs when this composition
                // starts, not on every recomposition caused by the collected flows.
                LaunchedEffect(workIdFromIntent) {
                    if (workIdFromIntent.isNotEmpty()) {
                        viewModel.loadFieldWork(workIdFromIntent)
                    }
                }

                // The delegated state is copied into a local val so the null check smart-casts it,
                // which lets it be passed as a non-null FieldWork.
                val currentFieldWork = fieldWork
                if (currentFieldWork == null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // The activity is the only holder of selectedObservation. Row taps and map
                    // marker taps set it, and both dialog buttons clear it through
                    // onDismissObservation.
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

/**
 * One field work's header, its observations in three tables, its route map and the CSV export;
 * a tapped observation opens in a dialog with a delete button.
 */
@Suppress("FunctionName")
@Composable
fun FieldWorkHistoryScreen(
    fieldWork: FieldWork,
    routePoints: List<RoutePoint>,
    mapFiles: List<File>,
    mbtilesFiles: List<File>,
    selectedTheme: String,
    selectedObservation: Observation?,
    onThemeChange: (String) -> Unit,
    onObservationClick: (Observation) -> Unit,
    onDismissObservation: () -> Unit,
    onExportClick: (FieldWork) -> Unit,
    onDeleteObservation: (String) -> Unit,
    onBackClick: () -> Unit
) {
    // The formatter is remembered so it is not rebuilt on each recomposition. It is 24-hour, so a
    // meeting at quarter past two in the afternoon shows as 14:15.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // Observations flagged isDeleted stay in fieldWork.observations but are left out of every
    // table and out of the empty check below.
    val active = fieldWork.observations.filter { !it.isDeleted }
    // Each subtype is split off by filterIsInstance. An active observation of any other subtype
    // appears in no table, yet still counts in active and so hides the empty message.
    val animals = active.filterIsInstance<Observation.Animal>()
    val vegetation = active.filterIsInstance<Observation.Vegetation>()
    val objects = active.filterIsInstance<Observation.SurveyObject>()
    // Null without a route, so the map is not fitted to anything.
    val bounds = remember(routePoints) {
        // The box spans the extreme coordinates as (minLat, minLon, maxLat, maxLon). Points at
        // (60.1, 24.9) and (60.3, 24.7) give 60.1/24.7 to 60.3/24.9. A single point gives a box of
        // zero size.
        if (routePoints.isEmpty()) null else BoundingBox(
            routePoints.minOf { it.latitude }, routePoints.minOf { it.longitude },
            routePoints.maxOf { it.latitude }, routePoints.maxOf { it.longitude }
        )
    }
    val distText = distanceText(fieldWork)

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.hist_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) { Icon(Icons.Default.ArrowBack, null) }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // The date part uses a fresh day.month.year formatter, and the stored startTime string
            // is appended after a space unchanged.
            HistoryInfoRow(
                stringResource(R.string.hist_start_date),
                "${SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(fieldWork.startDate)} ${fieldWork.startTime}"
            )
            HistoryInfoRow(stringResource(R.string.hist_performer), fieldWork.performer)
            HistoryInfoRow(stringResource(R.string.hist_distance), distText)
            // Only the isSynced flag chooses between the done and pending strings.
            HistoryInfoRow(
                stringResource(R.string.hist_sync_status),
                stringResource(if (fieldWork.isSynced) R.string.hist_sync_done else R.string.hist_sync_pending)
            )

            // The message appears only when no non-deleted observation is left. Otherwise only the
            // tables that have rows are drawn.
            if (active.isEmpty()) {
                Text(stringResource(R.string.hist_no_observations), modifier = Modifier.padding(vertical = 16.dp))
            }
            if (animals.isNotEmpty()) {
                HistoryTable(
                    title = stringResource(R.string.hist_animals_section),
                    headers = listOf(
                        stringResource(R.string.hist_table_time),
                        stringResource(R.string.hist_table_species),
                        stringResource(R.string.hist_table_count)
                    ),
                    rows = animals.map { a ->
                        val q = a.quantity
                        // Each row is paired with its observation so a tap can open it. The count
                        // cell sums the four quantity fields: 2 male, 3 female, 1 juvenile and 0
                        // undetermined show as 6.
                        a to listOf(
                            timeFormat.format(a.meetingTime),
                            a.species,
                            (q.male + q.female + q.juvenile + q.undetermined).toString()
                        )
                    },
                    onRowClick = onObservationClick
                )
            }
            if (vegetation.isNotEmpty()) {
                HistoryTable(
                    title = stringResource(R.string.hist_veg_section),
                    headers = listOf(stringResource(R.string.hist_table_time), stringResource(R.string.hist_table_species)),
                    rows = vegetation.map { v ->
                        val names = v.species.map { it.name }.ifEmpty { v.dominantFamilies.map { it.name } }
                        // Species names are listed when there are any; otherwise the dominant
                        // family names are used instead. If both lists are empty, the cell is
                        // blank.
                        v to listOf(timeFormat.format(v.meetingTime), names.joinToString(", "))
                    },
                    onRowClick = onObservationClick
                )
            }
            if (objects.isNotEmpty()) {
                HistoryTable(
                    title = stringResource(R.string.hist_objects_section),
                    headers = listOf(stringResource(R.string.hist_table_time), stringResource(R.string.hist_table_name)),
                    rows = objects.map { o -> o to listOf(timeFormat.format(o.meetingTime), o.name) },
                    onRowClick = onObservationClick
                )
            }

            // The map section is always shown, with or without observations or route points.
            SectionTitle(stringResource(R.string.hist_table_map))
            MapThemeSelector(selectedTheme, onThemeChange)
            Box(
                modifier = Modifier.fillMaxWidth().height(300.dp).padding(top = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder appears only when both the map file list and the MBTiles list
                // are empty. If either has files, the map is drawn.
                if (mapFiles.isEmpty() && mbtilesFiles.isEmpty()) {
                    Text(stringResource(R.string.work_map_not_downloaded))
                } else {
                    // The map is given just this field work and a track map holding only its id
                    // and route. The control callbacks are no-ops because this screen draws no
                    // zoom or fit buttons. Marker taps reuse onObservationClick, so they open the
                    // same dialog as table rows.
                    SummaryMapView(
                        mapFiles = mapFiles,
                        mbtilesFiles = mbtilesFiles,
                        fieldWorks = listOf(fieldWork),
                        allTracks = mapOf(fieldWork.id to routePoints),
                        initialBounds = bounds,
                        currentTheme = selectedTheme,
                        onMapReady = {},
                        onZoomInCreated = {},
                        onZoomOutCreated = {},
                        onFitBoundsCreated = {},
                        onObservationClick = onObservationClick
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // Export receives the whole fieldWork object, not the filtered lists shown above.
            PrimaryButton(stringResource(R.string.hist_export_csv), onClick = { onExportClick(fieldWork) })
        }
    }

    // The dialog is drawn after the Scaffold, so it overlays the scrolled content whenever an
    // observation is selected. Dismissing it outside, the OK button and the card's own onDismiss
    // all clear the selection the same way.
    selectedObservation?.let { observation ->
        AlertDialog(
            onDismissRequest = onDismissObservation,
            text = { ObservationInfoCard(observation, onDismiss = onDismissObservation) },
            confirmButton = {
                // The app has no "close" string; the framework's localized OK is used.
                TextButton(onClick = onDismissObservation) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { onDeleteObservation(observation.localId); onDismissObservation() }) {
                    // The delete button first sends the observation's localId to
                    // onDeleteObservation, then clears the selection. The dialog closes whether or
                    // not the row disappears; it goes only once fieldWork is emitted again with
                    // the flag set.
                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color.Red)
                }
            },
            shape = RoundedCornerShape(16.dp)
        )
    }
}

@Composable
private fun HistoryInfoRow(label: String, value: String) {
    // Each label is bold with ": " appended, and the value follows on the same line, for example
    // "Performer: " then the name.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("$label: ", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.body2)
        Text(value, style = MaterialTheme.typography.body2)
    }
}

/**
 * A titled table whose second column is the wide one; each row opens its observation.
 */
@Composable
private fun HistoryTable(
    title: String,
    headers: List<String>,
    rows: List<Pair<Observation, List<String>>>,
    onRowClick: (Observation) -> Unit
) {
    // The header and every row call the same weight function, so their columns line up. Index 1
    // gets 3 and the others 1: three columns split 20/60/20 percent, two columns 25/75.
    val weight = { i: Int -> if (i == 1) 3f else 1f }
    SectionTitle(title)
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colors.primary.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
            .padding(8.dp)
    ) {
        // One header cell is drawn per entry. The callers pass as many headers as each row has
        // cells, which keeps the weights aligned.
        headers.forEachIndexed { i, h ->
            Text(
                h,
                modifier = Modifier.weight(weight(i)),
                style = MaterialTheme.typography.caption.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colors.primary
            )
        }
    }
    // The whole row is the click target, including its padding, and a divider follows every row,
    // the last one included.
    rows.forEach { (observation, cells) ->
        Row(Modifier.fillMaxWidth().clickable { onRowClick(observation) }.padding(8.dp)) {
            cells.forEachIndexed { i, c ->
                Text(c, modifier = Modifier.weight(weight(i)), style = MaterialTheme.typography.body2)
            }
        }
        Divider()
    }
}
