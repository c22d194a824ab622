package com.nordenor.wispasurvey.ui

import org.mapsforge.core.model.Tile
import org.mapsforge.map.layer.queue.Job

/**
 * A request for one raster tile from the MBTiles files. Equality comes from the tile alone, so
 * the job also serves as the tile cache key. Tiles are opaque images, hence no alpha.
 */
class MBTilesJob(tile: Tile) : Job(tile, false)
