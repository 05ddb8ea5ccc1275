/*
 * Function object that asks the activity for a marker's guidance text, which may be null.
 */
package com.lorrerel.app

import org.osmdroid.views.overlay.Marker

internal class GuidanceTextRef(
    private val activity: MainActivity
) : (Marker) -> String? {
    override fun invoke(marker: Marker): String? = activity.guidanceTextForMarker(marker)
}
