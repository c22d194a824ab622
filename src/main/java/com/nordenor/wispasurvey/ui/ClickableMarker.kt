package com.nordenor.wispasurvey.ui

import com.nordenor.wispasurvey.data.Observation
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.Point
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.overlay.Marker

/**
 * Marker that reports its own Observation when a tap lands on its bitmap.
 */
class ClickableMarker(
    private val mapView: MapView,
    latLong: LatLong,
    bitmap: Bitmap,
    horizontalOffset: Int,
    verticalOffset: Int,
    private val observation: Observation,
    private val onClick: (Observation) -> Unit
) : Marker(latLong, bitmap, horizontalOffset, verticalOffset) {

    override fun onTap(tapLatLong: LatLong, layerXY: Point, tapXY: Point): Boolean {
        // Transform geographic coords back to screen pixels to check for touch collision
        val markerPixel = mapView.mapViewProjection.toPixels(latLong)

        // If the tap is actually inside the marker's icon bounds
        if (markerPixel != null && contains(markerPixel, tapXY, mapView)) {
            onClick(observation) // Notify the click handler
            return true // Consume the tap
        }

        return false // Let other taps pass through to the map
    }
}
