package com.lorrerel.app

import android.graphics.drawable.BitmapDrawable
import org.osmdroid.views.overlay.Marker

/**
 * If [aliKey] is still active, assigns base icon with rótulo from [drawable] and invalidates map.
 */
internal class MercAliancaIconReady(
    private val activity: MainActivity,
    private val aliKey: String,
    private val mkAli: Marker,
    private val drawable: BitmapDrawable,
) : () -> Unit {
    override fun invoke() {
        // The key may be gone by the time this runs; returning then leaves an untracked marker
        // unstyled.
        if (!activity.mercAliancaMarkers.containsKey(aliKey)) return
        activity.setMarkerIconBaseWithRotulo(mkAli, aliKey, drawable)
        activity.mapView.invalidate()
    }
}
