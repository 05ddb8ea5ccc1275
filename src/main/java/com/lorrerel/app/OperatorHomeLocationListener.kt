/*
 * Acts as a one-shot location listener: the first fix stops further updates and the pending
 * timeout, then loads events for that latitude and longitude. The BooleanRef is a mutable flag
 * shared with whoever else holds it.
 */
package com.lorrerel.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Trata só a primeira localização recebida: remove o listener, cancela o timeout e carrega os eventos. */
class OperatorHomeLocationListener(
    private val callbackDone: Ref.BooleanRef,
    private val locMgr: LocationManager,
    private val handler: Handler,
    private val timeoutRunnable: Runnable,
    private val activity: OperatorHomeActivity,
    private val statusText: TextView,
    private val listContainer: LinearLayout,
    private val spinnerTipo: Spinner,
    private val spinnerStatus: Spinner,
    private val raioSeek: SeekBar,
) : LocationListener {

    override fun onLocationChanged(loc: Location) {
        // Checking and setting the flag first turns any fix delivered before removeUpdates takes
        // effect into a no-op.
        if (callbackDone.element) return
        callbackDone.element = true
        try {
            // A failure to unregister is ignored, so the events still load.
            locMgr.removeUpdates(this)
        } catch (e: Exception) {
        }
        // Cancelling the runnable keeps the timeout from also firing after a fix.
        handler.removeCallbacks(timeoutRunnable)
        fetchEventosComCoordenadas(
            activity,
            statusText,
            listContainer,
            spinnerTipo,
            spinnerStatus,
            raioSeek,
            loc.latitude,
            loc.longitude,
        )
    }

    /**
     * Provider and status changes are ignored; only the first fix matters.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
