/*
 * Sets a weather label marker's icon to the given drawable and redraws, but only while that marker
 * is still in climaRotuloMarkers.
 */
package com.lorrerel.app

import android.graphics.drawable.Drawable
import org.osmdroid.views.overlay.Marker

internal class ClimaEventIconAction(
    private val activity: MainActivity,
    private val mk: Marker,
    private val d: Drawable
) : () -> Unit {
    override fun invoke() {
        if (mk in activity.climaRotuloMarkers) {
            mk.icon = d
            // An anchor of 0.5, 0.5 centres the new icon on the marker's position.
            mk.setAnchor(0.5f, 0.5f)
            activity.mapView.invalidate()
        }
    }
}
