/*
 * Shared building blocks for the Compose screens: global navigation hooks, width-based scaling of
 * dp and sp, standard primary and secondary buttons, a compact text field, a camera-or-gallery
 * dialog and two title styles. Every size goes through screenScale, so button heights and font
 * sizes grow and shrink together with the screen width. Shapes and paddings are fixed dp values
 * and do not scale.
 */
package com.nordenor.wispasurvey.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordenor.wispasurvey.R

/**
 * Global navigation callbacks: MainActivity sets them to start a screen and to finish itself, and
 * its screen calls them; null until MainActivity has composed.
 */
var navigateToScreen: ((Class<*>) -> Unit)? = null
var finishCurrentScreen: (() -> Unit)? = null

/**
 * Sizes follow the screen width, 360 dp wide being 1:1, within 0.85 to 1.25 times.
 */
@Composable
private fun screenScale(): Float =
    (LocalConfiguration.current.screenWidthDp / 360f).coerceIn(0.85f, 1.25f)

/**
 * For example, on a 411 dp wide screen 48 becomes 48 × 1.142 ≈ 54.8 dp, and on a 300 dp screen the
 * factor is clamped to 0.85, giving 40.8 dp.
 */
@Composable
fun scaledDp(value: Int): Dp = (value * screenScale()).dp

/**
 * The same factor is applied on top of the user's font scale, which sp already includes.
 */
@Composable
fun scaledSp(value: Int): TextUnit = (value * screenScale()).sp

@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    // The scaled height is appended to the caller's modifier, so a caller who passes its own
    // modifier loses the default fillMaxWidth, and a height set earlier in its chain takes
    // precedence over this one.
    Button(onClick = onClick, modifier = modifier.height(scaledDp(48)), shape = RoundedCornerShape(12.dp)) {
        Text(text, fontSize = scaledSp(16), fontWeight = FontWeight.Bold)
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth()) {
    // It has the same height and shape as PrimaryButton so the two line up; it differs in its
    // outline and in using normal-weight text.
    OutlinedButton(onClick = onClick, modifier = modifier.height(scaledDp(48)), shape = RoundedCornerShape(12.dp)) {
        Text(text, fontSize = scaledSp(16))
    }
}

/**
 * An outlined field with smaller text; an empty label shows none.
 */
@Composable
fun CompactOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = false
) {
    // A null label leaves the label slot unused, whereas an empty Text would still fill it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = if (label.isEmpty()) null else { { Text(label, fontSize = scaledSp(12)) } },
        textStyle = MaterialTheme.typography.body2.copy(fontSize = scaledSp(14)),
        keyboardOptions = keyboardOptions,
        singleLine = singleLine
    )
}

/**
 * Asks where a photo comes from: onPick gets true for the camera and false for the gallery, and
 * the dialog then closes.
 */
@Composable
fun PhotoSourceDialog(onDismiss: () -> Unit, onPick: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.ui_photo_source_title)) },
        buttons = {
            Column(Modifier.fillMaxWidth().padding(8.dp)) {
                // onPick runs before onDismiss, so the choice is handled before the caller's
                // dismiss logic hides the dialog.
                TextButton(onClick = { onPick(true); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.ui_photo_source_camera))
                }
                TextButton(onClick = { onPick(false); onDismiss() }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.ui_photo_source_gallery))
                }
            }
        },
        shape = RoundedCornerShape(16.dp)
    )
}

@Composable
fun SectionTitle(text: String) {
    // The text takes the theme's primary colour, so it changes with WISPASurveyTheme.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        style = MaterialTheme.typography.subtitle1.copy(fontWeight = FontWeight.Bold),
        color = MaterialTheme.colors.primary
    )
}

@Composable
fun ScreenTitle(text: String) {
    // A centred, bold h5 with padding only below it.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        style = MaterialTheme.typography.h5.copy(fontWeight = FontWeight.Bold),
        textAlign = TextAlign.Center
    )
}
