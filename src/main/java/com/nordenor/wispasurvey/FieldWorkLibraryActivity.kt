/*
 * Shows the list of recorded field works, with a row for each giving its id, start date, distance,
 * duration, count of active observations and sync state. The activity wraps its context through
 * LocaleHelper and obtains a FieldWorkLibraryViewModel. It collects the view model's fieldWorks
 * and isSyncing flows as Compose state and passes them, with navigation and delete callbacks, into
 * the stateless FieldWorkLibraryScreen. LibraryTableHeader and FieldWorkListItem use the same
 * column weights so that header cells sit above their row values.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.ui.ScreenTitle
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class FieldWorkLibraryActivity : AppCompatActivity() {
    /**
     * attachBaseContext runs before onCreate, so every resource resolved later, including
     * stringResource calls in the screen, comes from the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge drawing is enabled before super.onCreate, and the Scaffold then applies
        // systemBarsPadding so content stays clear of the status and navigation bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WISPASurveyTheme {
                // viewModel() scopes the instance to this activity, so the same view model and its
                // state survive configuration changes such as rotation.
                val viewModel: FieldWorkLibraryViewModel = viewModel()
                // collectAsState recomposes the screen whenever either flow emits a new list or
                // sync flag.
                val fieldWorks by viewModel.fieldWorks.collectAsState()
                val isSyncing by viewModel.isSyncing.collectAsState()

                // A row tap opens FieldWorkHistoryActivity with the work id under the literal key
                // "FIELD_WORK_ID", which the receiving side must read with the same key. Delete is
                // forwarded straight to the view model, and back closes this activity.
                FieldWorkLibraryScreen(
                    fieldWorks = fieldWorks,
                    isSyncing = isSyncing,
                    onWorkClick = { fieldWork ->
                        val intent = Intent(this, FieldWorkHistoryActivity::class.java)
                        intent.putExtra("FIELD_WORK_ID", fieldWork.id)
                        startActivity(intent)
                    }, onDeleteClick = viewModel::deleteFieldWork, onBackPress = { finish() })
            }
        }
    }
}

/**
 * Holds no state of its own: the list, sync flag and all actions arrive as parameters.
 */
@Suppress("FunctionName")
@Composable
fun FieldWorkLibraryScreen(
    fieldWorks: List<FieldWork>,
    isSyncing: Boolean,
    onWorkClick: (FieldWork) -> Unit,
    onDeleteClick: (FieldWork) -> Unit,
    onBackPress: () -> Unit
) {
    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.lib_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackPress) { Icon(Icons.Default.ArrowBack, null) }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 8.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The progress bar sits above the title and shows only while the view model reports a
            // sync in progress.
            if (isSyncing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp))
            }

            ScreenTitle(stringResource(R.string.lib_history_title))

            // The empty message appears only when the list is empty and no sync is running. An
            // empty list during a sync shows the header and an empty LazyColumn under the progress
            // bar.
            if (fieldWorks.isEmpty() && !isSyncing) {
                Text(text = stringResource(R.string.lib_empty), modifier = Modifier.padding(top = 32.dp))
            } else {
                // The header sits outside the LazyColumn, so it stays fixed while the rows scroll.
                LibraryTableHeader()

                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // No key is given, so rows are tracked by their position in the list.
                    items(fieldWorks) { work ->
                        FieldWorkListItem(
                            fieldWork = work,
                            onClick = { onWorkClick(work) },
                            onDelete = { onDeleteClick(work) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun LibraryTableHeader() {
    // The column weights 4.2, 1.5, 1.6, 1.4 and 1.3 add up to 10 and must match those in
    // FieldWorkListItem, or the headers drift off their columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = MaterialTheme.colors.primary.copy(alpha = 0.1f),
                shape = RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = stringResource(R.string.lib_col_id_date),
            modifier = Modifier.weight(4.2f),
            style = MaterialTheme.typography.caption.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colors.primary,
            softWrap = false,
            maxLines = 1
        )

        Text(
            text = stringResource(R.string.lib_col_dist),
            modifier = Modifier.weight(1.5f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.caption.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colors.primary,
            softWrap = false,
            maxLines = 1
        )

        Text(
            text = stringResource(R.string.lib_col_time),
            modifier = Modifier.weight(1.6f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.caption.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colors.primary,
            softWrap = false,
            maxLines = 1
        )

        Text(
            text = stringResource(R.string.lib_col_obs),
            modifier = Modifier.weight(1.4f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.caption.copy(fontWeight = FontWeight.Bold),
            color = MaterialTheme.colors.primary,
            softWrap = false,
            maxLines = 1
        )

        // The empty 1.3 weight reserves space above each row's sync icon and delete button.
        Spacer(modifier = Modifier.weight(1.3f))
    }
}

/**
 * Values under 1000 are shown as whole units, and larger ones are divided by 1000 with one decimal
 * and a different suffix. For example, 850.7 truncates to "850" and 1234.0 gives "1.2". The format
 * call uses the default locale, so the decimal separator can be a comma.
 */
fun distanceText(fieldWork: FieldWork) = if (fieldWork.distanceTraveled < 1000)
    "${fieldWork.distanceTraveled.toInt()}\u043c"
else
    "%.1f\u043a\u043c".format(fieldWork.distanceTraveled / 1000)

@Composable
fun FieldWorkListItem(
    fieldWork: FieldWork,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // A new formatter is built on each composition of a row. The pattern has no year, so works
    // from different years show the same kind of date.
    val dateFormat = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

    val distText = distanceText(fieldWork)

    // A work with no endDate shows "--" instead of a duration.
    val durationStr = fieldWork.endDate?.let { endDate ->
        val diff = endDate.time - fieldWork.startDate.time
        // For example, a diff of 5,400,000 ms gives h = 1 and m = 90 % 60 = 30, so hours and
        // minutes are shown. A diff of 2,700,000 ms gives h = 0, so only "45" with the minute
        // suffix is shown.
        val h = TimeUnit.MILLISECONDS.toHours(diff)
        val m = TimeUnit.MILLISECONDS.toMinutes(diff) % 60
        if (h > 0) "$h\u0447 $m\u043c" else "$m\u043c"
    } ?: "--"

    // Observations flagged isDeleted are left out, so the count shows only active ones.
    val activeObs = fieldWork.observations.count { !it.isDeleted }

    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(
            modifier = Modifier.weight(4.2f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The id is limited to one line and cut with an ellipsis so a long id cannot push the
            // date down or widen the column.
            Text(
                text = "#${fieldWork.id}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.body2,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = dateFormat.format(fieldWork.startDate),
                style = MaterialTheme.typography.caption,
                color = Color.Gray
            )
        }

        Text(
            text = distText,
            modifier = Modifier.weight(1.5f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.body2
        )

        Text(
            text = durationStr,
            modifier = Modifier.weight(1.6f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.body2
        )

        Text(
            text = activeObs.toString(),
            modifier = Modifier.weight(1.4f),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.body2
        )

        Row(
            modifier = Modifier.weight(1.3f),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon only reflects the isSynced flag. Tapping it does nothing; the icon has no
            // click handler.
            if (fieldWork.isSynced) {
                Icon(
                    imageVector = Icons.Default.CloudDone,
                    contentDescription = null,
                    tint = Color(0xFF4CAF50),
                    modifier = Modifier.size(18.dp)
                )
            } else {
                Icon(
                    imageVector = Icons.Default.CloudQueue,
                    contentDescription = null,
                    tint = Color.Gray,
                    modifier = Modifier.size(18.dp)
                )
            }

            // The 28dp button wraps an 18dp icon, so the row stays compact. A tap calls onDelete
            // directly, which leads to the view model's deleteFieldWork through the screen's
            // callback.
            IconButton(onClick = onDelete, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Delete, null, tint = Color.Red.copy(alpha = 0.6f), modifier = Modifier.size(18.dp))
            }
        }
    }
}
