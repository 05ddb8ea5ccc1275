/*
 * Deferred action that applies a loaded bitmap as a checkpoint marker's labelled base icon and
 * redraws the map.
 */
package com.lorrerel.app

import android.graphics.drawable.BitmapDrawable
import org.osmdroid.views.overlay.Marker

internal class CheckpointIconApplyAction(
    private val activity: MainActivity,
    private val key: String,
    private val mk: Marker,
    private val drawable: BitmapDrawable
    ) : () -> Unit {
    override fun invoke() {
        // This applies only while the key is still in checkpointMarkers, so a checkpoint removed
        // before the bitmap arrived is not updated.
        if (activity.checkpointMarkers.containsKey(key)) {
            activity.setMarkerIconBaseWithRotulo(mk, key, drawable)
            activity.mapView.invalidate()
        }
    }
}
