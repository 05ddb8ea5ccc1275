/*
 * Moves operadorLocationOverlay to each fix and records it in the trajectory tracker. It then
 * calls mostrarGuidance again toward the stored target, so guidance follows the operator.
 */
package com.lorrerel.app

import android.location.Location

internal class OperadorLocationUpdateAction(
    private val location: Location,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // The fix's bearing is used if present, otherwise the overlay's existing bearing, or NaN
        // when there is no overlay.
        val b = if (location.hasBearing()) location.bearing else activity.operadorLocationOverlay?.bearing ?: Float.NaN
        activity.operadorLocationOverlay?.updateLocation(location.latitude, location.longitude, b)
        activity.operatorTrajectoryTracker?.registrarPonto(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            capturedAtMillis = location.time
        )
        // The target is copied into locals so the null checks and the call see the same values.
        // Guidance is redrawn only when both coordinates are set.
        val tLat = activity.guidanceTargetLat
        val tLng = activity.guidanceTargetLng
        if (tLat != null && tLng != null) activity.mostrarGuidance(tLat, tLng)
        activity.mapView.invalidate()
    }
}
