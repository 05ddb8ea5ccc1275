package com.lorrerel.app

import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * Clears the quadrant highlight and the search pin if present, closes info windows, invalidates map.
 */
internal class ClearBuscarLocalizacaoMarker(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.clearQuadrantHighlight()
        activity.buscarLocalMarker?.let { activity.mapView.overlays.remove(it) }
        // Nulling the field makes a repeat call skip the pin; the invalidate below redraws without
        // it.
        activity.buscarLocalMarker = null
        InfoWindow.closeAllInfoWindowsOn(activity.mapView)
        activity.mapView.invalidate()
    }
}
