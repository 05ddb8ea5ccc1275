/*
 * Receives a loaded drawable, applies it as the marker's labelled base icon for key, and redraws.
 * There is no registration check.
 */
package com.lorrerel.app

import android.graphics.drawable.Drawable
import org.osmdroid.views.overlay.Marker

internal class MissionIconAction(
    private val activity: MainActivity,
    private val mk: Marker,
    private val key: String
) : (Drawable) -> Unit {
    override fun invoke(it: Drawable) {
        activity.setMarkerIconBaseWithRotulo(mk, key, it)
        activity.mapView.invalidate()
    }
}
