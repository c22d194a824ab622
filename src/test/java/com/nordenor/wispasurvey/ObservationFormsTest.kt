/*
 * Tests of the observation forms for animals, vegetation and survey objects, opened from the
 * in-progress screen of an active work as the user would. The tests fill in fields, answer the
 * gallery picker or camera with a fixed photo, save, and then read the single observation back
 * from the active work of user 7. Other tests cover the compass filling the azimuth, keeping a
 * photo when a form is rebuilt while the camera is open, and the species and plant search in the
 * view models.
 */
package com.nordenor.wispasurvey

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.SpeciesData
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.ui.AddAnimalViewModel
import com.nordenor.wispasurvey.ui.AddObjectViewModel
import com.nordenor.wispasurvey.ui.AddVegetationViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class ObservationFormsTest : AppTest() {
    /**
     * The gallery and camera answers use this URI, and the saved observations are expected to hold
     * exactly this string.
     */
    private val photo = Uri.parse("content://media/external/images/1")

    /** Icon buttons without a text, in screen order (the back arrow first). */
    private val iconButton = SemanticsMatcher("icon button") {
        // A node counts as an icon button when its role is Button and it has no text.
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button && !it.config.contains(SemanticsProperties.Text)
    }

    /** Opens a form from the in-progress screen of an active work, as the user does. */
    private inline fun <reified T : Activity> openForm(button: String): ActivityScenario<T> {
        signIn()
        storeWork("NEW-2026-12-13-1", endDate = null) { country = "kazakhstan" }
        launch<FieldWorkInProgressActivity>()
        waitForText("#NEW-2026-12-13-1")
        compose.onNode(hasText(button) and androidx.compose.ui.test.hasClickAction()).tap()
        return followStarted()
    }

    /** The picker of the gallery answers with one photo. */
    private fun pickFromGallery(form: ActivityScenario<*>) {
        // The picker must have been asked for with ACTION_GET_CONTENT. It is answered with
        // RESULT_OK and the fixed photo URI.
        tap("Gallery")
        form.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
    }

    private fun savedWork(): FieldWork = runBlocking { FieldWorkRepository.getActiveFieldWork(7) }!!

    /**
     * The flow is collected on the main dispatcher, and the returned function reads the last value
     * collected. It gives null until the first value arrives.
     */
    private fun <T> latest(flow: Flow<T>): () -> T? {
        var value: T? = null
        GlobalScope.launch(Dispatchers.Main) { flow.collect { value = it } }
        return { value }
    }

    /**
     * This returns the editable text of the field found by its label.
     */
    private fun fieldValue(label: String) =
        compose.onNodeWithText(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** The compass stand-in turns the phone to this heading (a rotation about the vertical axis). */
    private fun turnTo(degrees: Double) {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val half = Math.toRadians(degrees) / 2
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(floatArrayOf(0f, 0f, Math.sin(half).toFloat(), Math.cos(half).toFloat())).build()
        )
    }

    @Test
    fun animalWithSearchedSpeciesCountsAzimuthAndPhotoIsSaved() {
        // The rotation-vector sensor is added before the form opens, so the form can register a
        // listener on it.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        val form = openForm<AddAnimalActivity>("Animal")
        waitForText("New animal observation")
        compose.onNodeWithText("Search species (Russian or Latin)").performTextReplacement("архар")
        waitForText("Архар (Ovis ammon)")
        val rows = compose.onAllNodes(hasText("(Ovis ammon", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }
        // The species row comes first, followed by its two subspecies.
        assertEquals(listOf("Архар (Ovis ammon)", "Тянь-шанский архар (Ovis ammon karelini)", "Казахстанский архар (Ovis ammon collium)"), rows)
        compose.onNodeWithText("Архар (Ovis ammon)").tap()
        compose.onNodeWithText("Males").performTextReplacement("2")
        compose.onNodeWithText("Juveniles").performTextReplacement("1")
        // the compass fills the azimuth until one is typed, which locks it
        turnTo(0.0)
        waitFor { fieldValue("Azimuth, °") == "0" }
        compose.onNodeWithText("Azimuth, °").performTextReplacement("135")
        waitFor { fieldValue("Azimuth, °") == "135" }
        turnTo(90.0)
        settle()
        // After 135 was typed, turning the phone to 90° leaves the field unchanged.
        assertEquals("135", fieldValue("Azimuth, °"))
        compose.onNodeWithText("Dead").tap()
        compose.onNodeWithContentDescription("Add a photo").tap()
        pickFromGallery(form)
        waitForText("Photos: 1")
        compose.onNodeWithText("Comment").performTextReplacement("near the spring")
        compose.onNodeWithText("Save").tap()

        waitFor { savedWork().observations.isNotEmpty() }
        val animal = savedWork().observations.single() as Observation.Animal
        assertEquals("Ovis ammon", animal.species)
        assertEquals("Архар", animal.russianName)
        // The counts are checked in the order male, female, juvenile, undetermined. Females and
        // undetermined were never filled in, so they are 0.
        assertEquals(listOf(2, 0, 1, 0), with(animal.quantity) { listOf(male, female, juvenile, undetermined) })
        assertEquals(135.0, animal.azimuth!!, 0.0)
        assertEquals(com.nordenor.wispasurvey.data.Behavior.DEAD, animal.behavior)
        assertEquals(listOf(photo.toString()), animal.photos)
        assertEquals("near the spring", animal.comment)
        // no location permission: saved without a position
        assertEquals(0.0, animal.latitude, 0.0)
        // Saving closes the form.
        form.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun vegetationKeepsItsFilledRowsWithThePickedPlantAndPhoto() {
        val form = openForm<AddVegetationActivity>("Vegetation")
        waitForText("Dominant families")
        // The text fields run in screen order: name and percentage for each of the three family
        // rows (fields 0–5), then the species rows.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("Poaceae")
        fields[1].performTextReplacement("60")
        // species rows come after the three family rows
        fields[6].performTextReplacement("ковыль")
        waitForText("Ковыль волосовидный (Stipa capillata)")
        compose.onNodeWithText("Ковыль волосовидный (Stipa capillata)").tap()
        fields[7].performTextReplacement("40")
        // Counting the back arrow as icon button 0, button 2 is the one that adds a photo to the
        // species row.
        compose.onAllNodes(iconButton)[2].tap()
        pickFromGallery(form)
        compose.onNodeWithText("Save").tap()

        waitFor { savedWork().observations.isNotEmpty() }
        val vegetation = savedWork().observations.single() as Observation.Vegetation
        // Only the filled family row and the picked plant are saved. The plant is stored by its
        // Latin name.
        assertEquals(listOf("Poaceae" to 60), vegetation.dominantFamilies.map { it.name to it.percentage })
        assertEquals(listOf("Stipa capillata" to 40), vegetation.species.map { it.name to it.percentage })
        assertEquals(listOf(photo.toString()), vegetation.species.single().photos)
        form.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun surveyObjectsKeepOnlyNamedRowsWithTheirPhotos() {
        val form = openForm<AddObjectActivity>("Object")
        waitForText("Save")
        val names = compose.onAllNodes(hasSetTextAction())
        names[0].performTextReplacement("Well")
        // Field 1 is left empty.
        names[2].performTextReplacement("Ruined hut")
        // Icon button 1, right after the back arrow, adds a photo to the first row. So "Well" gets
        // the photo and "Ruined hut" gets none.
        compose.onAllNodes(iconButton)[1].tap()
        pickFromGallery(form)
        compose.onNodeWithText("Save").tap()

        waitFor { savedWork().observations.isNotEmpty() }
        val objects = savedWork().observations.filterIsInstance<Observation.SurveyObject>()
        assertEquals(listOf("Well", "Ruined hut"), objects.map { it.name })
        assertEquals(listOf(listOf(photo.toString()), emptyList()), objects.map { it.photos })
        form.onActivity { assertTrue(it.isFinishing) }
    }

    /**
     * Android rebuilds the form from its saved state while the camera is open; the camera's answer
     * reaches the new form when it starts, before it shows.
     */
    private inline fun <reified T : ComponentActivity> takePhotoWhileTheFormIsRebuilt(form: ActivityScenario<T>, check: (T) -> Unit) {
        tap("Camera")
        val state = Bundle()
        // The camera's request code is kept so the result can be sent to the rebuilt form under
        // the same code.
        var requestCode = 0
        form.onActivity {
            requestCode = shadowOf(it).nextStartedActivityForResult.requestCode
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(it, state)
        }
        // Closing the first form leaves the rebuilt one as the only form that can take the result.
        form.close()
        val rebuilt = Robolectric.buildActivity(T::class.java).create(state).start()
        // The rebuilt form is only created and started, not resumed, when the result with no data
        // intent arrives.
        rebuilt.get().activityResultRegistry.dispatchResult(requestCode, Activity.RESULT_OK, null)
        check(rebuilt.get())
        rebuilt.stop().destroy()
    }

    @Test
    fun aPhotoTakenWhileTheFormIsRebuiltIsKept() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val animal = openForm<AddAnimalActivity>("Animal")
        waitForText("New animal observation")
        compose.onNodeWithContentDescription("Add a photo").tap()
        // After the rebuild, the animal form's view model holds the one photo.
        takePhotoWhileTheFormIsRebuilt(animal) { assertEquals(1, ViewModelProvider(it)[AddAnimalViewModel::class.java].photos.value.size) }

        // The object form, and then the vegetation form, are opened and checked the same way.
        compose.onNode(hasText("Object") and hasClickAction()).tap()
        val objects = followStarted<AddObjectActivity>()
        waitForText("Save")
        compose.onAllNodes(iconButton)[1].tap()
        takePhotoWhileTheFormIsRebuilt(objects) { form ->
            assertEquals(1, ViewModelProvider(form)[AddObjectViewModel::class.java].objects.value[0].photos.size)
        }

        compose.onNode(hasText("Vegetation") and hasClickAction()).tap()
        val vegetation = followStarted<AddVegetationActivity>()
        waitForText("Dominant families")
        compose.onAllNodes(iconButton)[2].tap()
        takePhotoWhileTheFormIsRebuilt(vegetation) { form ->
            assertEquals(1, ViewModelProvider(form)[AddVegetationViewModel::class.java].selectedSpecies.value[0].photos.size)
        }
    }

    @Test
    fun speciesSearchFindsLatinFragmentsAndFoldsYo() {
        // The view model is built directly, without a screen.
        val viewModel = AddAnimalViewModel(app)
        val suggestions = latest(viewModel.suggestions)
        viewModel.loadSpecies("Kazakhstan")
        // The input is set again on every poll, so the search runs again once the species list has
        // loaded.
        waitFor { viewModel.onSpeciesInputChanged("ovis amm"); suggestions()?.isNotEmpty() == true }
        // The species entry comes before its subspecies.
        assertEquals(listOf("species", "subspecies", "subspecies"), suggestions()!!.map(SpeciesData::level))
        // The input spells with е, and it must still find Capra sibirica.
        viewModel.onSpeciesInputChanged("горный козел")
        waitFor { suggestions()?.firstOrNull()?.latin_name == "Capra sibirica" }
    }

    @Test
    fun plantSearchFindsAPlantByItsName() {
        signIn()
        storeWork("NEW-2026-12-13-1", endDate = null)
        val viewModel = AddVegetationViewModel(app)
        val suggestions = latest(viewModel.suggestions)
        // Species row 0 gets the focus before a name is typed into it.
        viewModel.onSpeciesFocusChanged(0)
        // Typing "саксаул" must give exactly two suggestions, both in the genus Haloxylon.
        waitFor { viewModel.onSpeciesNameChanged(0, "саксаул"); suggestions()?.size == 2 }
        assertTrue(suggestions()!!.all { it.latin_name!!.startsWith("Haloxylon") })
    }
}
