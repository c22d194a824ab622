package com.nordenor.wispasurvey

import com.nordenor.wispasurvey.ui.FieldWorkInProgressViewModel
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.model.common.Observer

/**
 * A listener that observes map position changes and notifies the [viewModel].
 * This is used by MapView within OfflineMapView.
 */
class MapPositionListener(
    private val viewModel: FieldWorkInProgressViewModel,
    private val mapView: MapView
) : Observer {
    /**
     * Runs on every change to the map position, so the view model receives the current center and
     * zoom together rather than either one alone.
     */
    override fun onChange() {
        viewModel.updateMapState(
            mapView.model.mapViewPosition.center,
            mapView.model.mapViewPosition.zoomLevel
        )
    }
}
