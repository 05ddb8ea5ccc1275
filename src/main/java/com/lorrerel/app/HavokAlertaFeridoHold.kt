/*
 * Drives a hold-to-confirm progress bar. start shows the bar and checks every 50 ms, filling it by
 * elapsed time over holdMs, and calls onComplete once the bar is full. The hold ends without
 * onComplete when isActive turns false, and cancel stops the checks, then hides and resets the
 * bar.
 */
package com.lorrerel.app

import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity

class HavokAlertaFeridoHold(
    private val activity: AppCompatActivity,
    private val handler: Handler,
    private val holdMs: Long = 3000L,
    private val isActive: () -> Boolean
) {
    private var holdRunnable: Runnable? = null
    private var holdStartMs = 0L

    fun start(onComplete: () -> Unit) {
        cancel()
        // If either view is missing from the layout, onComplete runs at once with no hold.
        val wrap = activity.findViewById<View>(R.id.havok_alerta_ferido_bar_wrap) ?: run {
            onComplete()
            return
        }
        val bar = activity.findViewById<ProgressBar>(R.id.havok_alerta_ferido_bar_fill) ?: run {
            onComplete()
            return
        }
        holdStartMs = SystemClock.uptimeMillis()
        wrap.visibility = View.VISIBLE
        bar.progress = 0
        holdRunnable = object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - holdStartMs
                // With holdMs 3000 and 1500 ms elapsed, p is 50. The check for 100 comes before
                // isActive, so the tick that fills the bar completes even if the hold has just
                // ended.
                val p = ((elapsed * 100) / holdMs).toInt().coerceIn(0, 100)
                bar.progress = p
                if (p >= 100) {
                    cancel()
                    onComplete()
                    return
                }
                if (!isActive()) {
                    cancel()
                    return
                }
                handler.postDelayed(this, 50L)
            }
        }
        handler.postDelayed(holdRunnable!!, 50L)
    }

    fun cancel() {
        holdRunnable?.let { handler.removeCallbacks(it) }
        holdRunnable = null
        activity.findViewById<View>(R.id.havok_alerta_ferido_bar_wrap)?.visibility = View.GONE
        activity.findViewById<ProgressBar>(R.id.havok_alerta_ferido_bar_fill)?.progress = 0
    }
}
