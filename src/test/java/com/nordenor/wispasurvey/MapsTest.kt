package com.nordenor.wispasurvey

import android.app.DownloadManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.ui.ClickableMarker
import com.nordenor.wispasurvey.ui.MBTilesLayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.mapsforge.map.layer.TileLayer
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.model.common.Observer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MapsTest : AppTest() {
    /**
     * Read through a getter each time, so it always points into the current app's external files.
     */
    private val mapsDir get() = app.getExternalFilesDir("maps")!!


    /** A satellite .mbtiles file whose one tile, at zoom 0, covers the world. */
    private fun satelliteFile() {
        // A 256 × 256 red PNG, the size of one map tile.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        SQLiteDatabase.openOrCreateDatabase(File(mapsDir, "kazakhstan_sat.mbtiles"), null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            // maxzoom 0 means the one tile at zoom 0, column 0, row 0 is all the file holds.
            db.execSQL("INSERT INTO metadata VALUES ('maxzoom', '0')")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            db.execSQL("INSERT INTO tiles VALUES (0, 0, 0, ?)", arrayOf(png))
        }
    }

    @Test
    fun observationsMapDrawsTracksAndMarkersAndSatelliteTiles() {
        signIn()
        finishedWork("12")
        satelliteFile()
        val screen = launch<ObservationsMapActivity>()
        // Three markers for the observations that are shown; the check waits until all three are
        // drawn.
        waitFor { mapView(screen)?.layerManager?.layers?.count { it is ClickableMarker } == 3 }
        val layers = mapView(screen)!!.layerManager.layers
        assertEquals(3, (layers.single { it is Polyline } as Polyline).latLongs.size)

        // a tap on the animal's marker shows its card
        val marker = layers.filterIsInstance<ClickableMarker>().first()
        screen.onActivity {
            // Projection is read on the main thread, inside the activity.
            val pixel = mapView(screen)!!.mapViewProjection.toPixels(marker.latLong)
            marker.onTap(marker.latLong, pixel, pixel)
        }
        waitForText("Saiga tatarica")
        compose.onNodeWithText("Animals").assertExists()

        // the theme picker's Satellite draws the tiles of the .mbtiles file
        val unlabelled = SemanticsMatcher("button without label") {
            it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) &&
                !it.config.contains(SemanticsProperties.ContentDescription)
        }
        compose.onAllNodes(unlabelled)[0].performSemanticsAction(SemanticsActions.OnClick)
        tap("Satellite")
        // the map shown at once is built again 200 ms after the theme changes; the tiles are watched on that one
        repeat(2) { settle() }
        waitFor { mapView(screen)?.layerManager?.layers?.firstOrNull() is MBTilesLayer }
        val map = mapView(screen)!!
        // The tile cache is a private field of TileLayer and is reached by reflection to see when
        // a tile is stored.
        val cache = TileLayer::class.java.getDeclaredField("tileCache").apply { isAccessible = true }
            .get(map.layerManager.layers.first()) as TileCache
        var tileStored = false
        cache.addObserver(Observer { tileStored = true })
        // tiles that an earlier zoom of the map may have stored are dropped, so the worker draws anew
        cache.purge()
        compose.onNodeWithContentDescription("Zoom In").performSemanticsAction(SemanticsActions.OnClick)
        // the map draws its next frame only once the screen has shown the last one, as a display does
        val display = Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))
        // Each draw on this canvas lets the map go on to its next frame until a tile is stored.
        waitFor { map.draw(display); tileStored }
    }

    @Test
    fun observationsMapWithoutMapFilesSaysSo() {
        signIn()
        finishedWork("12")
        launch<ObservationsMapActivity>()
        waitForText("No offline map downloaded")
    }

    @Test
    fun observationsWithoutARouteAreShownOnTheMap() {
        signIn()
        storeWork("12") { observations = listOf(Observation.SurveyObject(name = "Well", latitude = 43.22, longitude = 76.92)) }
        satelliteFile()
        val screen = launch<ObservationsMapActivity>()
        // An observation with coordinates but no route still gets its own marker.
        waitFor { mapView(screen)?.layerManager?.layers?.count { it is ClickableMarker } == 1 }
    }

    @Test
    fun mapDownloadEnqueuesTracksAndReplacesTheMap() {
        val screen = launch<MapDownloadActivity>()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // the ids DownloadManager gave, oldest first
        fun enqueued() = (0L..99L).filter { downloads.getRequest(it) != null }
        tap("Kazakhstan")
        val firstId = enqueued().single()
        val first = shadowOf(downloads.getRequest(firstId))
        assertEquals("${Stub.url}maps/Kazakhstan.map", first.uri.toString())
        assertEquals("WISPA Map: Kazakhstan.map", first.title)
        assertEquals(File(mapsDir, "Kazakhstan.map").toURI().path, first.destination.path)
        waitForText("Загрузка...")
        compose.onNodeWithText("$firstId%").assertExists()

        // DownloadManager finishes: the file is there and the map shows as downloaded
        RandomAccessFile(File(mapsDir, "Kazakhstan.map"), "rw").use { it.setLength(2_000_001) }
        fun complete(id: Long) = screen.onActivity {
            it.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        complete(firstId)
        waitForText("Загружено")

        // a present map is updated only after confirming, through a .tmp file that replaces it,
        // also when the other category is shown by then
        tap("Kazakhstan")
        tap("Да, обновить")
        // The newest request is the update.
        val updateId = enqueued().last()
        val update = shadowOf(downloads.getRequest(updateId))
        assertEquals("WISPA Update: Kazakhstan.map", update.title)
        assertEquals(File(mapsDir, "Kazakhstan.map.tmp").toURI().path, update.destination.path)
        // The new content is written where the update request puts it.
        File(mapsDir, "Kazakhstan.map.tmp").writeText("new map")
        // Switching to the other category before completion checks the replacement does not depend
        // on the shown list.
        tap("Satellite")
        settle()
        complete(updateId)
        waitFor { File(mapsDir, "Kazakhstan.map").readText() == "new map" }
        // After the replacement the temporary file is gone.
        assertFalse(File(mapsDir, "Kazakhstan.map.tmp").exists())

        setOnline(false)
        tap("Mongolia")
        waitFor { ShadowToast.getTextOfLatestToast() == "No internet connection" }
        // offline, nothing was enqueued
        assertEquals(updateId, enqueued().last())
    }
}
