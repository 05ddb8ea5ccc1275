/*
 * Deferred action that puts a fallback drawable on a checkpoint marker as its labelled base icon
 * and redraws the map.
 */
package com.lorrerel.app

import android.graphics.drawable.Drawable
import org.osmdroid.views.overlay.Marker

internal class CheckpointFallbackIconAction(
    private val activity: MainActivity,
    private val key: String,
    private val mk: Marker,
    private val fallbackDrawable: Drawable
    ) : () -> Unit {
    override fun invoke() {
        // This skips stale callbacks. If the key was removed from checkpointMarkers before this
        // runs, the marker is left alone and there is no redraw.
        if (activity.checkpointMarkers.containsKey(key)) {
            activity.setMarkerIconBaseWithRotulo(mk, key, fallbackDrawable)
            activity.mapView.invalidate()
        }
    }
}
