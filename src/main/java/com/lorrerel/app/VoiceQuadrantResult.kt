/*
 * Handles the result of enabling quadrants for a spoken query. When activated, it runs the
 * quadrant search with the recognized text; otherwise it shows the voice_error_quadrants_activate
 * string as a long toast.
 */
package com.lorrerel.app

import android.widget.Toast

internal class VoiceQuadrantResult(
    private val activity: MainActivity,
    private val text: String
) : (Boolean) -> Unit {
    override fun invoke(activated: Boolean) {
        if (activated) {
            activity.executeQuadrantVoiceSearch(text)
        } else {
            Toast.makeText(
                activity,
                activity.getString(R.string.voice_error_quadrants_activate),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
