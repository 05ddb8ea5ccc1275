/*
 * Keeps the radius label in step with the seek bar and schedules a single marketplace reload for
 * changes the user makes. The pending reload is kept in a shared ObjectRef, so each new change can
 * cancel the one posted before it.
 */
package com.lorrerel.app

import android.os.Handler
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Debounce: recarrega o marketplace 450 ms após a última alteração do raio feita pelo utilizador. */
class OperatorHomeRadiusSeekListener(
    private val raioValor: TextView?,
    private val activity: OperatorHomeActivity,
    private val raioDebounceRunnable: Ref.ObjectRef<Runnable?>,
    private val raioDebounceHandler: Handler,
    private val statusText: TextView,
    private val listContainer: LinearLayout,
    private val spinnerTipo: Spinner,
    private val spinnerStatus: Spinner,
    private val raioSeek: SeekBar,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The bar starts at zero, so progress 0 shows 1 km and progress 9 shows 10 km; the label
        // also follows programmatic changes, which never trigger a reload.
        raioValor?.text = activity.getString(R.string.operador_home_radius_km, progress + 1)
        if (!fromUser) return
        // Moves at 0, 200 and 300 ms each cancel the earlier post, so only one reload runs, at 750
        // ms.
        raioDebounceRunnable.element?.let { raioDebounceHandler.removeCallbacks(it) }
        raioDebounceRunnable.element = Runnable {
            carregarMarketplace(
                activity,
                statusText,
                listContainer,
                spinnerTipo,
                spinnerStatus,
                raioSeek,
            )
        }
        raioDebounceHandler.postDelayed(raioDebounceRunnable.element!!, 450)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
