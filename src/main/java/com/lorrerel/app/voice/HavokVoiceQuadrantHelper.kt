package com.lorrerel.app.voice

import android.os.Handler

object HavokVoiceQuadrantHelper {

    /**
     * Applies the quadrant activation and retries after [delayMs] until [isApplied] reports success,
     * [isActive] turns false or [maxRetries] is reached.
     */
    fun activateWithRetry(
        handler: Handler,
        isActive: () -> Boolean,
        apply: () -> Unit,
        isApplied: () -> Boolean,
        maxRetries: Int = 8,
        delayMs: Long = 350L,
        onComplete: (Boolean) -> Unit,
    ) {
        // The first attempt runs at once on the caller's thread and later ones run on the handler.
        // Counting from 0 to maxRetries, apply runs up to maxRetries + 1 times. With the defaults
        // that is 9 tries, spread over 8 × 350 = 2800 ms.
        fun attempt(n: Int) {
            if (!isActive()) {
                onComplete(false)
                return
            }
            apply()
            if (isApplied()) {
                onComplete(true)
                return
            }
            if (n >= maxRetries) {
                onComplete(false)
                return
            }
            handler.postDelayed({ attempt(n + 1) }, delayMs)
        }
        attempt(0)
    }
}
