/*
 * Shows every field work's observations and recorded tracks on one offline map, with its own zoom,
 * fit and theme controls. The activity hosts ObservationsMapScreen, which collects the view
 * model's flows and passes the files, bounds, theme and data down to SummaryMapView.
 * SummaryMapView owns the mapsforge MapView: addBaseLayer puts the theme's base layer at index 0,
 * and a separate effect rebuilds every overlay above it whenever the data changes. Zoom and fit
 * actions travel back up as lambdas that the screen keeps in state, so its buttons act only once a
 * map exists. Tapping a marker sets the observation that the info card shows.
 */
package com.nordenor.wispasurvey

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.nordenor.wispasurvey.ui.LocaleHelper
import com.nordenor.wispasurvey.ui.ObservationsMapViewModel
import com.nordenor.wispasurvey.ui.theme.WISPASurveyTheme
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.ui.ClickableMarker
import com.nordenor.wispasurvey.ui.MBTilesLayer
import com.nordenor.wispasurvey.ui.MBTilesTileSource
import com.nordenor.wispasurvey.ui.ObservationInfoCard
import com.nordenor.wispasurvey.ui.createMarkerBitmap
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.util.LatLongUtils
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.datastore.MultiMapDataStore
import org.mapsforge.map.layer.overlay.Polyline
import org.mapsforge.map.layer.renderer.TileRendererLayer
import org.mapsforge.map.reader.MapFile

class ObservationsMapActivity : AppCompatActivity() {
    /**
     * The base context is passed through LocaleHelper.wrap before the framework stores it, so this
     * activity's resource and string lookups go through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is switched on before super.onCreate, and the screen then keeps its content
        // clear of the system bars with systemBarsPadding.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            WISPASurveyTheme {
                // viewModel() returns the activity-scoped instance, so the flows and the chosen
                // theme survive configuration changes such as rotation.
                val viewModel: ObservationsMapViewModel = viewModel()
                ObservationsMapScreen(viewModel = viewModel, onBackPress = { finish() })
            }
        }
    }
}

/**
 * Lays out the map, its controls and its overlays as children of one Box; later children draw over
 * earlier ones, so the spinner, buttons, theme card and info card all sit on top of the map.
 */
@Composable
fun ObservationsMapScreen(
    viewModel: ObservationsMapViewModel,
    onBackPress: () -> Unit
) {
    val fieldWorks by viewModel.allFieldWorks.collectAsState()
    val allTracks by viewModel.allTracks.collectAsState()
    val availableMapFiles by viewModel.availableMapFiles.collectAsState()
    val availableMBTilesFiles by viewModel.availableMBTiles.collectAsState()
    val boundingBox by viewModel.boundingBox.collectAsState()
    val isMapLoading by viewModel.isMapLoading.collectAsState()
    val selectedTheme by viewModel.selectedTheme.collectAsState()

    // Screen-local state only: the tapped observation for the info card and whether the theme card
    // is open; neither is kept when the activity is recreated.
    var selectedObservation by remember { mutableStateOf<Observation?>(null) }
    var showThemePicker by remember { mutableStateOf(false) }

    // Capture map control actions
    var zoomInAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Each action stays null until SummaryMapView hands over its lambda, and the buttons call them
    // with ?.invoke, so a tap before the map exists does nothing; a rebuilt map replaces all
    // three.
    var zoomOutAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var fitBoundsAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    Scaffold(
        modifier = Modifier.systemBarsPadding(),
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBackPress) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                backgroundColor = MaterialTheme.colors.surface,
                elevation = 0.dp
            )
        },
        content = { padding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.TopStart
            ) {
                // With no vector map files and no MBTiles files the map is not composed at all;
                // the not-downloaded message appears only after loading ends, so while loading
                // only the spinner shows.
                if (availableMapFiles.isEmpty() && availableMBTilesFiles.isEmpty()) {
                    if (!isMapLoading) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(stringResource(R.string.work_map_not_downloaded))
                        }
                    }
                } else {
                    // onMapReady is reached from SummaryMapView's setup effect after the first fit
                    // is posted, and the three Created callbacks store the map's actions in the
                    // state above.
                    SummaryMapView(
                        mapFiles = availableMapFiles,
                        mbtilesFiles = availableMBTilesFiles,
                        fieldWorks = fieldWorks,
                        allTracks = allTracks,
                        initialBounds = boundingBox,
                        currentTheme = selectedTheme,
                        onMapReady = { viewModel.onMapReady() },
                        onZoomInCreated = { zoomInAction = it },
                        onZoomOutCreated = { zoomOutAction = it },
                        onFitBoundsCreated = { fitBoundsAction = it },
                        onObservationClick = { observation -> selectedObservation = observation }
                    )
                }

                if (isMapLoading) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Toggles the theme card rather than only opening it, so a second tap closes
                    // it.
                    FloatingActionButton(
                        onClick = { showThemePicker = !showThemePicker },
                        modifier = Modifier.size(44.dp),
                        backgroundColor = Color.White
                    ) {
                        Icon(
                            Icons.Default.Settings,
                            contentDescription = null,
                            tint = Color.Black,
                            modifier = Modifier.size(22.dp)
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // Re-fits the map to the view model's bounding box through the stored action;
                    // with null bounds the fit returns without moving the map.
                    FloatingActionButton(
                        onClick = { fitBoundsAction?.invoke() },
                        modifier = Modifier.size(44.dp),
                        backgroundColor = Color.White
                    ) {
                        Icon(
                            Icons.Default.Refresh,
                            contentDescription = null,
                            tint = Color.Black,
                            modifier = Modifier.size(22.dp)
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    Column(
                        modifier = Modifier
                            .background(Color.White, RoundedCornerShape(8.dp))
                            .border(1.dp, Color.LightGray.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                        horizontalAlignment = Alignment.Start
                    ) {
                        IconButton(
                            onClick = { zoomInAction?.invoke() },
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.Add,
                                contentDescription = "Zoom In",
                                tint = Color.Black,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                        Divider(modifier = Modifier
                            .width(30.dp)
                            .align(Alignment.CenterHorizontally))
                        IconButton(
                            onClick = { zoomOutAction?.invoke() },
                            modifier = Modifier.size(44.dp)
                        ) {
                            Icon(
                                Icons.Default.Remove,
                                contentDescription = "Zoom Out",
                                tint = Color.Black,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }

                if (showThemePicker) {
                    // Padded 200dp up from the bottom edge so the card opens above the button
                    // column instead of covering it.
                    Card(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 16.dp, bottom = 200.dp)
                            .width(200.dp),
                        shape = RoundedCornerShape(12.dp),
                        elevation = 8.dp
                    ) {
                        Column(modifier = Modifier.padding(8.dp), horizontalAlignment = Alignment.Start) {
                            Text(
                                stringResource(R.string.theme_title),
                                modifier = Modifier.padding(8.dp),
                                style = MaterialTheme.typography.subtitle2
                            )
                            Divider()

                            // Each key is what onThemeChange receives and what addBaseLayer later
                            // reads: "Satellite" selects the MBTiles path, and any other key names
                            // an asset file, e.g. "Elevate" loads maps/Elevate.xml.
                            val themes = listOf(
                                "Elevate" to R.string.theme_elevate,
                                "Voluntary_V5" to R.string.theme_voluntary,
                                "Satellite" to R.string.theme_satellite
                            )

                            themes.forEach { (key, nameRes) ->
                                TextButton(
                                    onClick = { viewModel.onThemeChange(key); showThemePicker = false },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        RadioButton(
                                            selected = selectedTheme == key,
                                            onClick = null // Click handled by the enclosing TextButton
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            text = stringResource(nameRes),
                                            color = if (selectedTheme == key) MaterialTheme.colors.primary else Color.Black,
                                            fontSize = 14.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // The card shows while an observation is selected; dismissing it clears the state,
                // and a tap on another marker replaces the observation shown.
                selectedObservation?.let { observation ->
                    ObservationInfoCard(
                        observation = observation,
                        onDismiss = { selectedObservation = null },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp)
                    )
                }
            }
        }
    )
}

/**
 * Owns the MapView for one theme and one set of files: the key block discards and rebuilds it when
 * any of these change, one effect positions it and hands out its actions, and another rebuilds its
 * overlays.
 */
@Composable
fun SummaryMapView(
    mapFiles: List<File>,
    mbtilesFiles: List<File>,
    fieldWorks: List<FieldWork>,
    allTracks: Map<String, List<RoutePoint>>,
    initialBounds: BoundingBox?,
    currentTheme: String,
    onMapReady: () -> Unit,
    onZoomInCreated: (() -> Unit) -> Unit,
    onZoomOutCreated: (() -> Unit) -> Unit,
    onFitBoundsCreated: (() -> Unit) -> Unit,
    onObservationClick: (Observation) -> Unit
) {
    val context = LocalContext.current
    // Starts true so the map composes at once; the theme effect below switches it off and on.
    var mapContentReady by remember { mutableStateOf(true) }

    // On each theme change the map leaves composition for 200 ms and the graphic factory's
    // resource file cache is cleared before the new view is built. The effect also runs on first
    // composition, so the first map built is dropped and rebuilt once after the pause.
    LaunchedEffect(currentTheme) {
        mapContentReady = false
        delay(200)
        AndroidGraphicFactory.clearResourceFileCache()
        mapContentReady = true
    }

    // Returning early takes the key block out of composition, so the remembered MapView and its
    // AndroidView are dropped and a fresh one is built when the flag turns true again.
    if (!mapContentReady) return

    // A change of theme or of either file list ends this group, forgetting the remembered MapView
    // and restarting every effect inside it, so a new view with a new base layer replaces the old
    // one.
    key(currentTheme, mapFiles, mbtilesFiles) {
        val mapView = remember {
            MapView(context).apply {
                isClickable = true
                setBuiltInZoomControls(false)
                // The fixed 256 px tile size is the value fitMapToBoundingBox passes to
                // zoomForBounds, so the two must be changed together.
                model.displayModel.setFixedTileSize(256)

                // One tile cache per theme, kept apart by name; Locale.ROOT makes the name
                // independent of the device language, so "Voluntary_V5" always gives
                // summary_map_cache_voluntary_v5.
                val cacheId = "summary_map_cache_${currentTheme.lowercase(Locale.ROOT)}"
                addBaseLayer(context, cacheId, currentTheme, mapFiles, mbtilesFiles)
            }
        }

        // Keyed on initialBounds too, so when the bounds arrive or change the fit lambda is
        // re-sent with the new value and the map is fitted again. The lambdas capture this
        // MapView, so each rebuilt view hands over its own actions. onMapReady runs after the fit
        // is posted, not after the fit has run.
        LaunchedEffect(mapView, initialBounds, mapFiles) {
            onZoomInCreated { mapView.model.mapViewPosition.zoomIn() }
            onZoomOutCreated { mapView.model.mapViewPosition.zoomOut() }
            onFitBoundsCreated { mapView.fitMapToBoundingBox(initialBounds) }

            initialBounds?.let { mapView.fitMapToBoundingBox(it) }
            onMapReady()
        }

        // Rebuilds all overlays from scratch whenever the data changes; being inside the key
        // block, it also reruns for every new MapView. Tracks are added before markers, so markers
        // draw above the lines.
        LaunchedEffect(fieldWorks, allTracks) {
            // Keep only the base map layer
            while (mapView.layerManager.layers.size() > 1) {
                // Index 0 is the base layer that addBaseLayer added when the view was built, so
                // removing at index 1 until one layer is left clears only the overlays.
                mapView.layerManager.layers.remove(1)
            }

            // Only the track lists are drawn and the map's keys are not used; a line needs at
            // least two points, so empty and single-point tracks are skipped.
            allTracks.values.forEach { track ->
                if (track.size > 1) {
                    val polyline = Polyline(
                        AndroidGraphicFactory.INSTANCE.createPaint().apply {
                            // Red at 40% opacity with a 4 px stroke lets the map beneath show
                            // through the track.
                            setColor(Color.Red.copy(alpha = 0.4f).toArgb())
                            setStrokeWidth(4f)
                            setStyle(Style.STROKE)
                        },
                        AndroidGraphicFactory.INSTANCE
                    ).apply {
                        setPoints(track.map { LatLong(it.latitude, it.longitude) })
                    }
                    mapView.layerManager.layers.add(polyline)
                }
            }

            // Observations marked deleted are left off the map; every other observation of every
            // field work gets a marker.
            fieldWorks.forEach { fw ->
                val observations = fw.observations.filter { !it.isDeleted }

                // The color when below has no else branch, so it compiles only while it covers
                // every Observation subtype; a new subtype needs its own color there.
                observations.forEach { obs ->
                    // Marker color depends on the observation type
                    val color = when(obs) {
                        is Observation.Animal -> android.graphics.Color.GREEN
                        is Observation.Vegetation -> android.graphics.Color.CYAN
                        is Observation.SurveyObject -> android.graphics.Color.MAGENTA
                    }

                    // Each marker carries its observation and onObservationClick, which sets the
                    // screen's selected observation and so opens the info card.
                    val marker = ClickableMarker(
                        mapView,
                        LatLong(obs.latitude, obs.longitude),
                        createMarkerBitmap(context, color, 8),
                        0,
                        0,
                        obs,
                        onObservationClick
                    )
                    mapView.layerManager.layers.add(marker)
                }
            }
            // One repaint after the whole batch of layer changes makes the new overlays appear.
            mapView.repaint()
        }

        // The factory returns the remembered view instead of creating one, so the effects above
        // and the view on screen work on the same MapView.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Adds the base layer of a map screen for the chosen theme, over a tile cache named cacheId; the
 * map screens share it.
 */
fun MapView.addBaseLayer(
    context: Context,
    cacheId: String,
    currentTheme: String,
    mapFiles: List<File>,
    mbtilesFiles: List<File>
) {
    // The cache is sized from the display model's tile size, 256 for the summary map, with a
    // screen ratio of 1 and the frame buffer's overdraw factor.
    val tileCache = AndroidUtil.createTileCache(
        context, cacheId,
        model.displayModel.tileSize, 1f,
        model.frameBufferModel.overdrawFactor
    )

    // The comparison is exact and case-sensitive: only the key "Satellite" takes the MBTiles path,
    // and every other theme renders the vector map files.
    if (currentTheme == "Satellite") {
        // Only MBTiles files whose name contains "_sat" in any case are used, e.g.
        // area_SAT.mbtiles; if none match, the layer has no tile sources.
        val satelliteFiles = mbtilesFiles.filter { it.name.contains("_sat", ignoreCase = true) }
        val tileSources = satelliteFiles.map { MBTilesTileSource(it) }
        val layer = MBTilesLayer(tileCache, this.model.mapViewPosition, tileSources, AndroidGraphicFactory.INSTANCE)
        this.layerManager.layers.add(layer)
    } else {
        // RETURN_ALL makes the store answer with data from every added file rather than from one
        // of them.
        val multiMapDataStore = MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL)
        mapFiles.forEach {
            // A file that fails to open is skipped so the remaining files still render; if every
            // file fails, the store is empty.
            try { multiMapDataStore.addMapDataStore(MapFile(it), true, false) } catch (e: Exception) {}
        }
        val layer = TileRendererLayer(tileCache, multiMapDataStore, this.model.mapViewPosition, AndroidGraphicFactory.INSTANCE)
        try {
            // The theme key is also the asset file name under "maps/". If that file is
            // missing or fails to load, the bundled osmarender theme is used instead.
            // AssetsRenderTheme reads the file only when the map renders, so it is opened here.
            context.assets.open("maps/$currentTheme.xml").close()
            layer.setXmlRenderTheme(AssetsRenderTheme(context.assets, "maps/", "$currentTheme.xml"))
        } catch (e: Exception) {
            // With a null relative path the fallback theme file is read from the asset root.
            layer.setXmlRenderTheme(AssetsRenderTheme(context.assets, null, "osmarender.xml"))
        }
        this.layerManager.layers.add(layer)
    }
}

/**
 * Centers the map on the box and picks the largest zoom that fits it, capped at 16; a null box
 * leaves the map unchanged.
 */
private fun MapView.fitMapToBoundingBox(boundingBox: BoundingBox?) {
    if (boundingBox == null) return
    // Posted so it runs after the view has been laid out; before layout the width is 0 and there
    // is no dimension to fit against.
    this.post {
        // If the view still has no width when the post runs, the else branch centers the box at
        // zoom 6 instead.
        val dimension = if (width > 0) this.dimension else null
        if (dimension != null) {
            // 256 matches the fixed tile size set on the display model. If the two values differ,
            // the computed zoom will not fit the bounds.
            // A single point's zero-size box would ask for the largest zoom, at which the map's
            // position is no longer a number; such a point is shown at zoom 16.
            val zoom = minOf(LatLongUtils.zoomForBounds(dimension, boundingBox, 256), 16.toByte())
            model.mapViewPosition.setCenter(boundingBox.centerPoint)
            model.mapViewPosition.setZoomLevel(zoom)
        } else {
            model.mapViewPosition.setCenter(boundingBox.centerPoint)
            model.mapViewPosition.setZoomLevel(6.toByte())
        }
    }
}
