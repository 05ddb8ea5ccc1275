/*
 * Turns the operator location overlay to a new azimuth while keeping its current position, then
 * redraws the map. When the overlay is null, only the redraw happens.
 */
package com.lorrerel.app

internal class CompassOverlayUpdate(
    private val activity: MainActivity,
    private val azimuth: Float
) : () -> Unit {
    override fun invoke() {
        activity.operadorLocationOverlay?.updateLocation(
            activity.operadorLocationOverlay?.latitude ?: Double.NaN,
            activity.operadorLocationOverlay?.longitude ?: Double.NaN,
            azimuth
        )
        activity.mapView.invalidate()
    }
}
