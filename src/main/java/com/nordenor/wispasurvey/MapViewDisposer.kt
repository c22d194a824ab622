package com.nordenor.wispasurvey

import org.mapsforge.map.android.view.MapView

/**
 * Handles the disposal of MapView-related resources.
 * This is returned by the 'onDispose' block in OfflineMapView.
 */
class MapViewDisposer(
    private val mapView: MapView,
    private val listener: MapPositionListener
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops further position callbacks into the view model while
        // the layers are being torn down.
        mapView.model.mapViewPosition.removeObserver(listener)
        mapView.layerManager.layers.forEach { it.onDestroy() }
        // Clearing after each layer's onDestroy leaves the layer manager empty, so no destroyed
        // layer stays attached.
        mapView.layerManager.layers.clear()
    }
}
