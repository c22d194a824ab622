/*
 * Wraps content in MaterialTheme with a light palette built from the app's colour resources.
 */
package com.nordenor.wispasurvey.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.nordenor.wispasurvey.R

/**
 * The app's Material theme; its colours are the ones res/values/colors.xml names.
 */
@Composable
fun WISPASurveyTheme(content: @Composable () -> Unit) {
    // Only these ten slots are set; error, onError and the other slots keep the defaults of
    // lightColors.
    val colors = lightColors(
        primary = colorResource(R.color.purple_500),
        primaryVariant = colorResource(R.color.purple_700),
        secondary = colorResource(R.color.teal_200),
        secondaryVariant = colorResource(R.color.teal_700),
        background = colorResource(R.color.white),
        surface = colorResource(R.color.white),
        onPrimary = colorResource(R.color.white),
        onSecondary = colorResource(R.color.black),
        onBackground = colorResource(R.color.black),
        onSurface = colorResource(R.color.black)
    )
    // Only colours are overridden, so typography and shapes stay Material's defaults for
    // everything composed inside.
    MaterialTheme(colors = colors, content = content)
}
