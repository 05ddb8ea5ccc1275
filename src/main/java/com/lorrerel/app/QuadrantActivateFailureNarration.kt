/*
 * Speaks a quadrant activation error when the result flag is false.
 */
package com.lorrerel.app

internal class QuadrantActivateFailureNarration(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok) {
            // The text passes through pendingVoiceMissionNarration, which is cleared after
            // speaking; a null voiceFabController means nothing is spoken.
            activity.pendingVoiceMissionNarration = activity.getString(R.string.voice_error_quadrants_activate)
            activity.voiceFabController?.speakCustom(activity.pendingVoiceMissionNarration ?: "")
            activity.pendingVoiceMissionNarration = null
        }
    }
}
