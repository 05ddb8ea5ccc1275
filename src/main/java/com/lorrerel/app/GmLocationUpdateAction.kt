/*
 * Applies one GM location fix to the map. It moves gmLocationOverlay and records the point in
 * operatorTrajectoryTracker. It also keeps a single "Sua localização" info marker at the fix. The
 * marker is created on the first fix, stored in gmInfoMarker and added to the overlays. Later
 * fixes only move it, and the map is redrawn at the end.
 */
package com.lorrerel.app

import android.location.Location
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

internal class GmLocationUpdateAction(
    private val activity: MainActivity,
    private val location: Location
) : () -> Unit {
    override fun invoke() {
        activity.gmLocationOverlay?.updateLocation(location.latitude, location.longitude)
        // Nothing is recorded when the tracker is null. The fix's own timestamp is stored, not the
        // time this action runs.
        activity.operatorTrajectoryTracker?.registrarPonto(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            capturedAtMillis = location.time
        )
        val infoMarker = activity.gmInfoMarker
        // A null gmInfoMarker means no marker exists yet. Storing the new one below makes later
        // calls reuse it instead of adding duplicates.
        if (infoMarker == null) {
            val m = Marker(activity.mapView).apply {
                position = GeoPoint(location.latitude, location.longitude)
                setAnchor(0.5f, 0.5f)
                title = "Sua localização"
                snippet = "GM"
                icon = activity.havokMarkerIcon(R.drawable.marker_transparent)
                infoWindow = activity.havokInfoWindow()
            }
            activity.gmInfoMarker = m
            activity.mapView.overlays.add(m)
        } else {
            infoMarker.position = GeoPoint(location.latitude, location.longitude)
        }
        activity.mapView.invalidate()
    }
}
