/*
 * Starts the GPS foreground service only when fine or coarse location permission is granted and a
 * session is stored: a non-empty token and a positive game id in the "havok" preferences. Any
 * exception from starting the service is caught and dropped, so callers get no signal either way.
 */
package com.lorrerel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object HavokGpsForegroundHelper {

    fun startIfAllowed(context: Context) {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val prefs = context.getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val jogoId = prefs.getInt("jogo_id", 0)
        if (token.isNullOrEmpty() || jogoId <= 0) return
        try {
            ContextCompat.startForegroundService(context, Intent(context, GpsForegroundService::class.java))
        } catch (_: Exception) {
        }
    }
}
