/*
 * Deferred action that puts an offline fallback drawable on a mission marker as its labelled base
 * icon and redraws the map.
 */
package com.lorrerel.app

import android.graphics.drawable.Drawable
import org.osmdroid.views.overlay.Marker

internal class MissionOfflineFallbackAction(
    private val activity: MainActivity,
    private val key: String,
    private val mk: Marker,
    private val offlineFallback: Drawable
    ) : () -> Unit {
    override fun invoke() {
        // This skips missions no longer in missionMarkers, so a removed marker is not touched and
        // there is no redraw.
        if (activity.missionMarkers.containsKey(key)) {
            activity.setMarkerIconBaseWithRotulo(mk, key, offlineFallback)
            activity.mapView.invalidate()
        }
    }
}
