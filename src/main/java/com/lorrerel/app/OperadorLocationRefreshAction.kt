/*
 * Moves operadorLocationOverlay to a new fix, records the fix in the trajectory tracker, and
 * redraws. It does not refresh guidance.
 */
package com.lorrerel.app

import android.location.Location

internal class OperadorLocationRefreshAction(
    private val loc: Location,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        // This uses the fix's bearing when it has one and otherwise keeps the overlay's current
        // bearing. It falls back to NaN without an overlay. For example, a fix with no bearing
        // leaves the heading unchanged.
        val b = if (loc.hasBearing()) loc.bearing else activity.operadorLocationOverlay?.bearing ?: Float.NaN
        activity.operadorLocationOverlay?.updateLocation(loc.latitude, loc.longitude, b)
        activity.operatorTrajectoryTracker?.registrarPonto(
            latitude = loc.latitude,
            longitude = loc.longitude,
            accuracy = loc.accuracy,
            capturedAtMillis = loc.time
        )
        activity.mapView.invalidate()
    }
}
