/*
 * Reads raster tiles from one MBTiles SQLite file, which the constructor opens read-only. The
 * constructor also reads the maxzoom metadata row into maxZoom. It keeps 22 when that row is
 * missing or not numeric, or when opening or querying fails. getTileData turns XYZ coordinates
 * into the stored TMS row and returns the tile blob. getBestAvailableTile climbs through ancestor
 * tiles by calling getTileData, and both return null once close has dropped the database.
 */
package com.nordenor.wispasurvey.ui

import android.database.sqlite.SQLiteDatabase

import java.io.File

class MBTilesTileSource(val file: File) {
    private var database: SQLiteDatabase? = null
    var maxZoom: Int = 22
        private set

    init {
        try {
            database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            database?.rawQuery("SELECT value FROM metadata WHERE name = 'maxzoom'", null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // toIntOrNull keeps the default for non-numeric values
                    maxZoom = cursor.getString(0).toIntOrNull() ?: 22
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun getTileData(zoom: Int, x: Int, y: Int): ByteArray? {
        val db = database ?: return null
        // MBTiles stores rows in TMS order, so the y axis is flipped
        val tmsY = (1 shl zoom) - 1 - y
        // A failed query gives null, the same as a missing tile, so callers cannot tell the two
        // apart.
        return try {
            db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                arrayOf(zoom.toString(), x.toString(), tmsY.toString()))?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getBlob(0) else null
            }
        } catch (e: Exception) { null }
    }

    fun getBestAvailableTile(requestedTile: org.mapsforge.core.model.Tile): Pair<ByteArray, Int>? {
        // Try the requested zoom first, then fall back to parent tiles
        for (zoom in requestedTile.zoomLevel downTo 0) {
            // Shifting right by the zoom difference gives the ancestor's coordinates, e.g. tile
            // (5, 3) at zoom 3 becomes (2, 1) at zoom 2 and (1, 0) at zoom 1.
            val zoomDiff = requestedTile.zoomLevel - zoom
            val x = requestedTile.tileX shr zoomDiff
            val y = requestedTile.tileY shr zoomDiff
            
            val data = getTileData(zoom, x, y)
            if (data != null) {
                return Pair(data, zoom)
            }
        }
        return null
    }

    fun close() {
        database?.close()
        database = null
    }
}
