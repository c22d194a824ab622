package com.nordenor.wispasurvey

import android.content.Intent
import android.location.Location
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.nordenor.wispasurvey.data.AnimalQuantity
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.services.LocationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {

    @Test
    fun settingsShowTheProfileAndSwitchTheLanguage() {
        signIn()
        launch<MainActivity>()
        tap("Settings")
        followStarted<SettingsActivity>()
        waitForText("Surveyor One")
        compose.onNodeWithText("surveyor@wispa.test").assertExists()
        compose.onNodeWithText("Apply").assertIsNotEnabled()

        tap("Русский")
        waitFor { runCatching { compose.onNodeWithText("Apply").assertIsEnabled() }.isSuccess }
        tap("Apply")
        waitFor { SessionManager(app).getLanguage() == "ru" }
        // the next screen, as after a restart, is in Russian
        launch<MainActivity>()
        waitForText("Начать полевую работу")
    }

    @Test
    fun logoutFinishesTheActiveWorkAndReturnsToSignIn() {
        signIn()
        storeWork("NEW-2026-12-13-1", endDate = null) {
            observations = listOf(
                Observation.Animal(species = "Ovis ammon", russianName = "Архар", latinName = "Ovis ammon", quantity = AnimalQuantity(male = 1), timeZone = "UTC"),
                Observation.Vegetation(timeZone = "UTC"),
                Observation.Animal(species = "Capra sibirica", russianName = "Козерог", latinName = "Capra sibirica", quantity = AnimalQuantity(male = 1), timeZone = "UTC", isDeleted = true)
            )
        }
        runBlocking {
            listOf(43.2, 43.2011).forEach { FieldWorkRepository.insertRoutePoint(RoutePoint(fieldWorkId = "NEW-2026-12-13-1", latitude = it, longitude = 76.9)) }
        }
        launch<SettingsActivity>()
        tap("Log out")
        waitFor { !SessionManager(app).isLoggedIn() }

        val work = runBlocking { FieldWorkRepository.getAllFieldWorks(7) }.single()
        assertNotNull(work.endDate)
        val walked = FloatArray(1).also { Location.distanceBetween(43.2, 76.9, 43.2011, 76.9, it) }[0]
        assertEquals(Math.round(walked).toDouble(), work.distanceTraveled, 0.0)
        assertEquals(1 to 1, work.animalCount to work.vegetationCount)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        val signInScreen = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, signInScreen.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, signInScreen.flags)
    }
}
