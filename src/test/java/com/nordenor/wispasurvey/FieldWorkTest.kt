/*
 * Robolectric tests that follow a field work from start to finish. They start a work from the home
 * card, then feed the location service simulated GPS fixes and check the route points, the
 * distance shown and the distance saved on finishing. They also check how new works are numbered
 * within a day, how a short work without observations is removed, how the service stops itself,
 * and how the species tab sums animal counts. The tests work through the screens and helpers of
 * AppTest, and read results back from FieldWorkRepository with runBlocking.
 */
package com.nordenor.wispasurvey

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.nordenor.wispasurvey.data.AnimalQuantity
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.services.LocationService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class FieldWorkTest : AppTest() {

    /**
     * This counts the fixes made so far. JUnit makes a new instance for each test, so the count
     * starts again at 0 in every test.
     */
    private var fixes = 0L

    /** A GPS fix 3 s after the one before, as the service asks for one every 2 s. */
    private fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 76.9
        accuracy = 4f
        time = System.currentTimeMillis()
        // The first fix is stamped at 3 s, the second at 6 s, and so on, so the interval between
        // fixes always looks like 3 s.
        elapsedRealtimeNanos = ++fixes * 3_000_000_000L
    }

    /**
     * This gives the distance in metres between two latitudes on the same longitude, 76.9.
     * Location.distanceBetween writes it into element 0 of the one-element array. For example,
     * 43.2 to 43.2001 is about 11 m.
     */
    private fun metres(from: Double, to: Double) =
        FloatArray(1).also { Location.distanceBetween(from, 76.9, to, 76.9, it) }[0]

    private fun routePoints(workId: String) = runBlocking { FieldWorkRepository.getRoutePointsList(workId) }

    @Test
    fun homeCardStartsAWorkThatRecordsTheRouteAndFinishes() {
        val userId = signIn().getUserId()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch<MainActivity>()
        tap("Start field work")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val work = runBlocking { FieldWorkRepository.getActiveFieldWork(userId) }!!
        // The id must be the day's date followed by 1, because this is the first work of the day.
        // The id is also passed as the assertion message.
        assertTrue(work.id, work.id.matches(Regex("NEW-\\d{4}-\\d{2}-\\d{2}-1")))
        val screen = followStarted<FieldWorkInProgressActivity>()
        waitForText("#${work.id}")

        // the screen started the service; the location stand-in feeds it fixes
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        listOf(43.2, 43.2001, 43.20012).forEach { gps.simulateLocation(fix(it)) }
        // All three fixes become route points, even though the 2 m leg adds nothing to the
        // distance.
        waitFor { routePoints(work.id).size == 3 }
        // the 11 m leg counts, the 2 m leg does not
        waitForText("Distance: 11\u043c")
        gps.simulateLocation(fix(43.2012))
        // The second leg is measured from the third fix (43.20012), not the second. So the test
        // expects the short fix to still become the point the next leg starts from. That leg is
        // about 120 m, making the total about 131 m.
        val walked = metres(43.2, 43.2001) + metres(43.20012, 43.2012)
        waitForText("Distance: ${Math.round(walked)}\u043c")

        tap("Finish field work")
        // If reaching the activity throws, getOrDefault(true) treats the screen as already
        // finished.
        waitFor { runCatching { var finishing = false; screen.onActivity { finishing = it.isFinishing }; finishing }.getOrDefault(true) }
        val finished = runBlocking { FieldWorkRepository.getAllFieldWorks(userId) }.single()
        assertEquals(work.id, finished.id)
        assertNotNull(finished.endDate)
        assertEquals(walked.toDouble(), finished.distanceTraveled, 0.5)
        // Finishing the work must have stopped LocationService.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // a fix after the work is finished belongs to no work
        gps.simulateLocation(fix(43.3))
        service.destroy()
        // The count is still four: the three first fixes plus 43.2012.
        assertEquals(4, routePoints(work.id).size)
    }

    @Test
    fun aNewWorkTakesTheNextNumberOfTheDayThatIsFree() {
        signIn()
        setOnline(false)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // the day's first work was synced under its server id, the second is waiting to be
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        storeWork("NEW-$day-2")
        launch<MainActivity>()
        tap("Start field work")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // User 7 is the one signIn logs in. Number 2 is stored and number 1 is taken by the synced
        // work, so the new work gets 3.
        assertEquals("NEW-$day-3", runBlocking { FieldWorkRepository.getActiveFieldWork(7) }!!.id)
        // The earlier work is still stored under its own id, with an end date.
        assertNotNull(runBlocking { FieldWorkRepository.getFieldWorkById("NEW-$day-2", 7) }!!.endDate)
    }

    @Test
    fun shortWorkWithoutObservationsIsDeletedAndDeniedPermissionIsShown() {
        val userId = signIn().getUserId()
        // A null end date makes this the user's active work.
        val work = storeWork("NEW-2026-12-13-1", endDate = null)
        val screen = launch<FieldWorkInProgressActivity>()
        // This answers the screen's last permission request by denying every permission it asked
        // for.
        screen.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitFor { ShadowToast.getTextOfLatestToast() == "Permission denied" }
        waitForText("#${work.id}")

        tap("Finish field work")
        waitFor { runBlocking { FieldWorkRepository.getActiveFieldWork(userId) } == null }
        // Finishing a work like this removes it, not just closes it, so it can no longer be found
        // by id or in the full list.
        assertNull(runBlocking { FieldWorkRepository.getFieldWorkById(work.id, userId) })
        assertTrue(runBlocking { FieldWorkRepository.getAllFieldWorks(userId) }.isEmpty())
    }

    @Test
    fun stopActionEndsTheLocationService() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val stop = Intent(app, LocationService::class.java).setAction("STOP")
        // get() returns the service instance, so its shadow can report whether it stopped itself.
        val service = Robolectric.buildService(LocationService::class.java, stop).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun speciesTabSumsTheAnimalsAndPresetsTheForm() {
        signIn()
        // Both observations are of the same species: 2 males, plus 1 female and 1 juvenile.
        storeWork("NEW-2026-12-13-1", endDate = null) {
            observations = listOf(
                Observation.Animal(species = "Ovis ammon", russianName = "Архар", latinName = "Ovis ammon", quantity = AnimalQuantity(male = 2), timeZone = "UTC"),
                Observation.Animal(species = "Ovis ammon", russianName = "Архар", latinName = "Ovis ammon", quantity = AnimalQuantity(female = 1, juvenile = 1), timeZone = "UTC")
            )
        }
        launch<FieldWorkInProgressActivity>()
        waitForText("#NEW-2026-12-13-1")
        compose.onNode(hasText("Species") and hasClickAction()).tap()
        waitForText("Ovis ammon")
        // The tab shows the sum for the species: 2 + 1 + 1 = 4.
        compose.onNodeWithText("4").assertExists()
        tap("Ovis ammon")
        val form = shadowOf(app).nextStartedActivity
        assertEquals(AddAnimalActivity::class.java.name, form.component?.className)
        // Tapping the species row opens the animal form, with the species passed in the
        // PRESET_SPECIES extra.
        assertEquals("Ovis ammon", form.getStringExtra("PRESET_SPECIES"))
    }
}
