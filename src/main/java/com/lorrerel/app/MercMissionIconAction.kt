/*
 * Deferred action that applies a loaded bitmap as a merc mission marker's labelled base icon and
 * redraws the map.
 */
package com.lorrerel.app

import android.graphics.drawable.BitmapDrawable
import org.osmdroid.views.overlay.Marker

internal class MercMissionIconAction(
    private val activity: MainActivity,
    private val key: String,
    private val mk: Marker,
    private val drawable: BitmapDrawable
    ) : () -> Unit {
    override fun invoke() {
        // This applies only while the key is still in mercMissionMarkers, so a mission removed
        // before the bitmap arrived is not updated.
        if (activity.mercMissionMarkers.containsKey(key)) {
            activity.setMarkerIconBaseWithRotulo(mk, key, drawable)
            activity.mapView.invalidate()
        }
    }
}
