/*
 * Tests of the home screen. One checks the card of the active work and that each home button opens
 * its screen. The other checks that the update dialog appears only when the stub server reports a
 * newer version, and that its download button opens the APK link.
 */
package com.nordenor.wispasurvey

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import com.nordenor.wispasurvey.ui.AppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    @Test
    fun homeShowsTheActiveWorkAndOpensEachScreen() {
        signIn()
        storeWork("NEW-2026-12-13-1", endDate = null) { startTime = "08:15" }
        launch<MainActivity>()
        waitForText("Continue field work")
        // The subtitle is built from the stored start time and the number of observations, which
        // is 0 here.
        compose.onNodeWithText("Started at 08:15 · observations: 0").assertExists()

        listOf(
            "Continue field work" to FieldWorkInProgressActivity::class.java,
            "Field work library" to FieldWorkLibraryActivity::class.java,
            "Observations map" to ObservationsMapActivity::class.java,
            "Download maps" to MapDownloadActivity::class.java,
            "Settings" to SettingsActivity::class.java
        ).forEach { (text, screen) ->
            tap(text)
            // nextStartedActivity removes the intent it returns, so each check sees only the
            // screen opened by the tap just made.
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun updateDialogShowsOnlyForANewerVersion() {
        signIn()
        Stub.setVersion(1)
        launch<MainActivity>()
        // Settling, sleeping a second and settling again gives the version check time to answer
        // before the dialog is checked for absence.
        settle()
        Thread.sleep(1000)
        settle()
        compose.onNodeWithText("Aggiornamento Disponibile").assertDoesNotExist()

        Stub.setVersion(2)
        launch<MainActivity>()
        waitForText("Aggiornamento Disponibile")
        tap("Scarica")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(AppUpdateManager.APK_URL, opened.dataString)
    }
}
