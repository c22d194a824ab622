/*
 * Tests of the library and history screens. They cover listing and deleting finished works,
 * showing one work's history, deleting an observation there and syncing the deletion to the stub
 * server, and exporting CSV. They also check that stored works survive a reopen of the database
 * file and that the history map draws the route. Works are written with finishedWork or storeWork,
 * then read back through FieldWorkRepository under user 7.
 */
package com.nordenor.wispasurvey

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.nordenor.wispasurvey.data.AnimalQuantity
import com.nordenor.wispasurvey.data.DominantFamily
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.repository.NetworkModule
import com.nordenor.wispasurvey.repository.SyncManager
import com.nordenor.wispasurvey.ui.FieldWorkLibraryViewModel
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mapsforge.map.layer.overlay.Polyline
import org.robolectric.Shadows.shadowOf

class LibraryHistoryTest : AppTest() {

    @Test
    fun libraryListsFinishedWorksDeletesAndOpensHistory() {
        signIn()
        finishedWork("12")
        finishedWork("13")
        storeWork("NEW-2026-12-13-1", endDate = null)
        val library = launch<FieldWorkLibraryActivity>()
        waitForText("#13")
        // The library lists only finished works, so the active one is missing.
        compose.onNodeWithText("#NEW-2026-12-13-1").assertDoesNotExist()
        // The unmerged tree is searched so that texts inside a row's merged semantics can be
        // found. The two finished works each show the same distance and duration.
        assertEquals(2, compose.onAllNodes(hasText("1.5км"), useUnmergedTree = true).fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodes(hasText("1ч 30м"), useUnmergedTree = true).fetchSemanticsNodes().size)
        // the deleted object is not counted
        assertEquals(2, compose.onAllNodes(hasText("3"), useUnmergedTree = true).fetchSemanticsNodes().size)

        // Opening a row passes the work's id to the history screen in the FIELD_WORK_ID extra.
        tap("#12")
        val history = shadowOf(app).nextStartedActivity
        assertEquals(FieldWorkHistoryActivity::class.java.name, history.component?.className)
        assertEquals("12", history.getStringExtra("FIELD_WORK_ID"))

        // once the library's own sync has ended, the first delete button (after the back arrow) removes its row, the other stays
        waitFor {
            // This starts as true, so the wait keeps polling until the view model has been read
            // and reports that syncing has ended.
            var syncing = true
            library.onActivity { syncing = ViewModelProvider(it)[FieldWorkLibraryViewModel::class.java].isSyncing.value }
            !syncing
        }
        // Clickable nodes with no text are the icon buttons: the back arrow first, then one delete
        // button for each row.
        val iconButtons = SemanticsMatcher("icon button") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text)
        }
        compose.onAllNodes(iconButtons)[1].performSemanticsAction(SemanticsActions.OnClick)
        // The substring "#1" matches both "#12" and "#13", so a count of 1 means one row is left.
        waitFor { compose.onAllNodes(hasText("#1", substring = true)).fetchSemanticsNodes().size == 1 }
        val left = runBlocking { FieldWorkRepository.getAllFieldWorks(7) }.single()
        // Whichever work survived in the repository is the one still shown.
        compose.onNodeWithText("#${left.id}").assertExists()
    }

    @Test
    fun historyShowsTheWorkDeletesAnObservationAndExportsCsv() {
        val session = signIn()
        finishedWork("NEW-2026-12-13-1")
        // The id is read back after the full sync rather than reusing the stored one.
        runBlocking { SyncManager.performFullSync(session) }
        val work = runBlocking { FieldWorkRepository.getAllFieldWorks(7) }.single()
        launch<FieldWorkHistoryActivity>(Intent(app, FieldWorkHistoryActivity::class.java).putExtra("FIELD_WORK_ID", work.id))

        waitForText("Surveyor One")
        listOf("1.5км", "Synced", "Animals", "Saiga tatarica", "7", "Vegetation", "Poaceae", "Objects", "Well").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("Removed").assertDoesNotExist()
        tap("Saiga tatarica")
        waitFor { compose.onAllNodes(hasContentDescription("Delete")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Delete").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { compose.onAllNodes(hasText("Saiga tatarica")).fetchSemanticsNodes().isEmpty() }
        // the deletion reached the server, which confirmed it
        waitFor { runBlocking { FieldWorkRepository.getFieldWorkById(work.id, 7) }!!.observations.first().deleted == 1 }
        // This reads the first page of observations from the stub server, using the session's
        // token.
        val onServer = runBlocking { NetworkModule.apiService.listObservations(token = session.getToken()!!, page = 1).body()!! }
        assertEquals(1, onServer.observations!!.single().data.observations.first().deleted)

        tap("Export CSV")
        // The export is written under the app's external Documents folder, in a FieldWorks
        // subfolder.
        val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "FieldWorks")
        waitFor { folder.listFiles()?.isNotEmpty() == true }
        val lines = folder.listFiles()!!.single().readLines()
        assertEquals("ID,Дата старта,Исполнитель,Расстояние,Животные,Растения", lines[0])
        // The data row starts with the work id, and holds the quoted surveyor name and a distance
        // of 1540.0 m. The history screen shows that distance as 1.5км.
        assertTrue(lines[1], lines[1].startsWith("${work.id},") && lines[1].contains(",\"Surveyor One\",1540.0,"))
    }

    @Test
    fun worksStayInADatabaseFileAtTheDeclaredSchemaVersion() {
        signIn()
        finishedWork("12")
        closeScreensAndRepository()
        // The database file's version is set to 22 directly, with no repository open, before the
        // repository is initialised again.
        SQLiteDatabase.openDatabase(app.getDatabasePath("field_work_db").path, null, 0).use { it.version = 22 }
        FieldWorkRepository.init(app)
        // The work written before closing must still be listed after the reopen.
        assertEquals(listOf("12"), runBlocking { FieldWorkRepository.getAllFieldWorks(7) }.map { it.id })
    }

    @Test
    fun historyDrawsTheRouteOverTheOfflineMap() {
        signIn()
        finishedWork("12")
        // An empty file under this name is enough for the history screen to set up the map and
        // draw the route over it.
        File(app.getExternalFilesDir("maps"), "kazakhstan_sat.mbtiles").writeText("")
        val screen = launch<FieldWorkHistoryActivity>(Intent(app, FieldWorkHistoryActivity::class.java).putExtra("FIELD_WORK_ID", "12"))
        waitFor { mapView(screen)?.layerManager?.layers?.any { it is Polyline } == true }
        // The route is drawn as one polyline through the work's three points.
        assertEquals(3, (mapView(screen)!!.layerManager.layers.first { it is Polyline } as Polyline).latLongs.size)
    }

}
