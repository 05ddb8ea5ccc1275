/*
 * Passes an already loaded bitmap icon to a mission marker callback, then redraws the map.
 */
package com.lorrerel.app

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

internal class MissionIconApplyAction(
    private val activity: MainActivity,
    private val key: String,
    private val onSuccess: (Drawable) -> Unit,
    private val drawable: BitmapDrawable,
) : () -> Unit {
    override fun invoke() {
        // Does nothing once key has left missionMarkers, so a removed marker gets no icon.
        if (!activity.missionMarkers.containsKey(key)) return
        onSuccess(drawable)
        activity.mapView.invalidate()
    }
}
