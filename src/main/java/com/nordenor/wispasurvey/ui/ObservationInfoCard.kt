/*
 * Draws a dismissible card for one observation: a header row with the kind's section title and a
 * close button, then details chosen by the Observation subtype, then the meeting time and any
 * comment. Animal and vegetation details come from private composables, and a Double extension
 * trims numbers for display. The card keeps no state of its own; the close button only calls
 * onDismiss, so the caller decides when the card goes away.
 */
package com.nordenor.wispasurvey.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.nordenor.wispasurvey.R
import com.nordenor.wispasurvey.data.Observation
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Details of a tapped map marker. The time is shown in the device's time zone, not the
 * observation's own timeZone.
 */
@Composable
fun ObservationInfoCard(observation: Observation, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        elevation = 8.dp
    ) {
        Column(Modifier.padding(start = 16.dp, end = 4.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The when has no else branch, so a new subtype of Observation stops this from
                // compiling until it gets a title here and a details branch below.
                val title = when (observation) {
                    is Observation.Animal -> R.string.hist_animals_section
                    is Observation.Vegetation -> R.string.hist_veg_section
                    is Observation.SurveyObject -> R.string.hist_objects_section
                }
                // weight(1f) gives the title all the width the close button leaves, which pushes
                // the button to the row's end.
                Text(stringResource(title), Modifier.weight(1f), style = MaterialTheme.typography.subtitle1)
                IconButton(onClick = onDismiss) {
                    // The close button's accessibility text reuses the back string.
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.back))
                }
            }
            // The extra 12 dp adds to the card column's 4 dp end padding, so the details end 16 dp
            // from the edge, matching the title's start, while the close button sits closer to the
            // edge.
            Column(Modifier.padding(end = 12.dp)) {
                when (observation) {
                    is Observation.Animal -> AnimalDetails(observation)
                    is Observation.Vegetation -> VegetationDetails(observation)
                    is Observation.SurveyObject -> Text(observation.name, style = MaterialTheme.typography.body1)
                }
                // The pattern keeps whole minutes, so seconds are not shown.
                Text(
                    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(observation.meetingTime),
                    style = MaterialTheme.typography.caption
                )
                // A comment that is empty or only whitespace adds no line.
                if (observation.comment.isNotBlank()) {
                    Text(observation.comment, style = MaterialTheme.typography.body2)
                }
            }
        }
    }
}

@Composable
private fun AnimalDetails(animal: Observation.Animal) {
    Text(animal.species, style = MaterialTheme.typography.body1)
    // The Latin name is skipped when it is blank or the same text as the species, so the same name
    // never shows twice.
    if (animal.latinName.isNotBlank() && animal.latinName != animal.species) {
        Text(animal.latinName, style = MaterialTheme.typography.body2, fontStyle = FontStyle.Italic)
    }
    // All four counts are shown in a fixed order, each as "label: count", even when a count is
    // zero, and joined by ", ".
    val q = animal.quantity
    Text(
        listOf(
            R.string.animal_males to q.male,
            R.string.animal_females to q.female,
            R.string.animal_juveniles to q.juvenile,
            R.string.animal_undetermined to q.undetermined
        ).map { (label, count) -> "${stringResource(label)}: $count" }.joinToString(", "),
        style = MaterialTheme.typography.body2
    )
    // Distance and azimuth are optional, and a null hides its line.
    animal.distance?.let { Text("${stringResource(R.string.animal_distance_m)}: ${it.plain()}", style = MaterialTheme.typography.body2) }
    animal.azimuth?.let { Text("${stringResource(R.string.animal_azimuth_deg)}: ${it.plain()}", style = MaterialTheme.typography.body2) }
}

@Composable
private fun VegetationDetails(vegetation: Observation.Vegetation) {
    // Each list gets its header only when it has entries, so with both lists empty only the time
    // and comment follow.
    if (vegetation.dominantFamilies.isNotEmpty()) {
        Text(stringResource(R.string.veg_dominant_families), style = MaterialTheme.typography.subtitle2)
        // The percentage is printed as stored with a percent sign, so a family "Poaceae" at 70
        // reads "Poaceae — 70%".
        vegetation.dominantFamilies.forEach { Text("${it.name} — ${it.percentage}%", style = MaterialTheme.typography.body2) }
    }
    if (vegetation.species.isNotEmpty()) {
        Text(stringResource(R.string.veg_species_section), style = MaterialTheme.typography.subtitle2)
        vegetation.species.forEach { Text("${it.name} — ${it.percentage}%", style = MaterialTheme.typography.body2) }
    }
}

// 25.0 is shown as "25", 12.5 stays "12.5".
private fun Double.plain(): String = toBigDecimal().stripTrailingZeros().toPlainString()
