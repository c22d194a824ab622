/*
 * Runs on a mapsforge PausableThread that takes MBTiles jobs from a queue and turns them into
 * cached tile bitmaps. Each doWork pass first asks each source in list order for the exact tile.
 * If none has it, the pass picks the deepest ancestor any source can supply and crops and
 * stretches it with upscaleTile. The bitmap is stored in the tile cache under the job. Once a job
 * is taken it is removed from the queue whatever the outcome, including when it was already
 * cached, when no tile is found and when an exception is caught.
 */
package com.nordenor.wispasurvey.ui

import android.util.Log

import java.io.ByteArrayInputStream

import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.core.graphics.TileBitmap
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.queue.JobQueue
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.util.PausableThread

class MBTilesWorker(
    private val tileCache: TileCache,
    private val jobQueue: JobQueue<MBTilesJob>,
    private val sources: List<MBTilesTileSource>,
    private val graphicFactory: GraphicFactory,
    private val displayModel: DisplayModel
) : PausableThread() {

    init {
        waitForWork = true
    }

    override fun getThreadPriority(): ThreadPriority = ThreadPriority.ABOVE_NORMAL
    /**
     * Because hasWork is always true, pacing comes from jobQueue.get, which blocks until a job is
     * queued; an InterruptedException from it ends the pass quietly.
     */
    override fun hasWork(): Boolean = true

    override fun doWork() {
        try {
            val job = jobQueue.get() ?: return
            try {
                // Returning here still runs the finally below, so the already-cached job is
                // removed from the queue.
                if (tileCache.containsKey(job)) return

                val requestedTile = job.tile

                // 1. Try to find an exact match first
                var foundData: ByteArray? = null
                var actualZoom = requestedTile.zoomLevel.toInt()
                
                // The first source that returns data wins, so the order of sources sets their
                // priority for exact matches.
                for (src in sources) {
                    val data = src.getTileData(requestedTile.zoomLevel.toInt(), requestedTile.tileX, requestedTile.tileY)
                    if (data != null) {
                        foundData = data
                        break
                    }
                }

                // 2. If not found, try to find best available parent tile (upscaling)
                if (foundData == null) {
                    var bestPair: Pair<ByteArray, Int>? = null
                    for (src in sources) {
                        val pair = src.getBestAvailableTile(requestedTile)
                        if (pair != null) {
                            // A higher zoom means less stretching, and the strict comparison keeps
                            // the earlier source on ties.
                            if (bestPair == null || pair.second > bestPair.second) {
                                bestPair = pair
                            }
                        }
                    }
                    bestPair?.let {
                        foundData = it.first
                        actualZoom = it.second
                    }
                }

                if (foundData != null) {
                    // An exact match is decoded as is; actualZoom differs only when an ancestor
                    // tile was chosen above.
                    val bitmap = if (actualZoom == requestedTile.zoomLevel.toInt()) {
                        graphicFactory.createTileBitmap(ByteArrayInputStream(foundData), displayModel.tileSize, false)
                    } else {
                        // UPSCALING: We found a parent tile. We need to crop and stretch it.
                        upscaleTile(foundData, requestedTile, actualZoom)
                    }

                    // upscaleTile returns null on any failure, and then nothing is cached for this
                    // job.
                    if (bitmap != null) {
                        tileCache.put(job, bitmap)
                    }
                }
            } catch (e: Exception) {
                Log.e("MBTilesWorker", "Error processing tile ${job.tile}: ${e.message}")
            } finally {
                jobQueue.remove(job)
            }
        } catch (e: InterruptedException) { 
        }
    }

    /**
     * Picks the part of the parent that covers the child, e.g. child (5, 3) at zoom 3 with a
     * parent at zoom 1 gives factor 4 and index (1, 3). With a 256 tileSize that makes subSize 64
     * and a source rect of (64, 192, 128, 256), which is stretched to the full 256 square. The
     * rect is in tileSize units, so the decoded parent is taken to be tileSize pixels wide.
     */
    private fun upscaleTile(parentData: ByteArray, childTile: org.mapsforge.core.model.Tile, parentZoom: Int): TileBitmap? {
        try {
            val zoomDiff = childTile.zoomLevel - parentZoom
            val factor = 1 shl zoomDiff // e.g. 2^1 = 2 for one level up
            
            // Calculate which quadrant of the parent tile this child represents
            val xIdx = childTile.tileX % factor
            val yIdx = childTile.tileY % factor
            
            val tileSize = displayModel.tileSize
            val subSize = tileSize / factor
            val srcX = xIdx * subSize
            val srcY = yIdx * subSize

            val bitmap = android.graphics.BitmapFactory.decodeByteArray(parentData, 0, parentData.size) ?: return null
            
            // Stretch the quadrant
            val stretched = android.graphics.Bitmap.createBitmap(tileSize, tileSize, android.graphics.Bitmap.Config.ARGB_8888)
            val canvas = android.graphics.Canvas(stretched)
            val srcRect = android.graphics.Rect(srcX, srcY, srcX + subSize, srcY + subSize)
            val dstRect = android.graphics.Rect(0, 0, tileSize, tileSize)
            // FILTER_BITMAP_FLAG smooths the enlarged pixels instead of drawing them as hard
            // blocks.
            canvas.drawBitmap(bitmap, srcRect, dstRect, android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
            
            // The parent's pixels have already been drawn into stretched, so the decoded parent
            // can be freed here.
            bitmap.recycle()
            
            // Convert back to TileBitmap
            val out = java.io.ByteArrayOutputStream()
            // PNG is lossless, so the 90 quality hint has no effect; the round trip through bytes
            // is how a TileBitmap is built from the graphic factory.
            stretched.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, out)
            val result = graphicFactory.createTileBitmap(ByteArrayInputStream(out.toByteArray()), tileSize, false)
            
            stretched.recycle()
            return result
        } catch (e: Exception) {
            return null
        }
    }
}
