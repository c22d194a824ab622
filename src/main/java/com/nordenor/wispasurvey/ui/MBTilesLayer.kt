package com.nordenor.wispasurvey.ui

import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.core.graphics.TileBitmap
import org.mapsforge.core.model.Tile
import org.mapsforge.map.layer.TileLayer
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.model.MapViewPosition
import org.mapsforge.map.model.common.Observer

/**
 * Raster base layer drawn from local .mbtiles files, decoded by a single MBTilesWorker thread.
 * The layer takes ownership of the sources and closes them in onDestroy.
 */
class MBTilesLayer(
    tileCache: TileCache,
    mapViewPosition: MapViewPosition,
    private val sources: List<MBTilesTileSource>,
    private val graphicFactory: GraphicFactory
) : TileLayer<MBTilesJob>(tileCache, mapViewPosition, graphicFactory.createMatrix(), false), Observer {

    /**
     * Null while the layer has no display model, and after onDestroy.
     */
    private var worker: MBTilesWorker? = null

    /**
     * The base class builds a new job queue for every display model, so the worker is replaced
     * with one reading the new queue; a null model (layer leaving the map) only stops it.
     */
    @Synchronized
    override fun setDisplayModel(displayModel: DisplayModel?) {
        super.setDisplayModel(displayModel)
        // The old worker still reads the previous queue, so it is stopped before the new one takes
        // over.
        worker?.finish()
        worker = displayModel?.let {
            MBTilesWorker(tileCache, jobQueue, sources, graphicFactory, it).apply { start() }
        }
    }

    override fun createJob(tile: Tile): MBTilesJob = MBTilesJob(tile)

    // The files are local and do not change while shown, so a cached tile never expires.
    override fun isTileStale(tile: Tile, bitmap: TileBitmap): Boolean = false

    /**
     * The worker does not redraw by itself; the cache notifies this observer when it stores a
     * tile.
     */
    override fun onAdd() {
        // Resumes the decoding that onRemove paused.
        worker?.proceed()
        tileCache.addObserver(this)
        super.onAdd()
    }

    override fun onRemove() {
        worker?.pause()
        tileCache.removeObserver(this)
        super.onRemove()
    }

    override fun onDestroy() {
        // The worker is finished before the sources close, so it does not read a closed file
        // afterwards.
        worker?.finish()
        worker = null
        sources.forEach { it.close() }
        super.onDestroy()
    }

    override fun onChange() {
        requestRedraw()
    }
}
