/*
 * Starts LoraForegroundService only when location permission is granted, a stored token and a
 * positive jogo_id exist, and HavokLoraPrefs marks that game as linked. If any check fails, it
 * returns silently.
 */
package com.lorrerel.app.lora

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lorrerel.app.LoraForegroundService

object HavokLoraForegroundHelper {
    fun startIfAllowed(context: Context) {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough, and it returns only when both are missing.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return
        val prefs = context.getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val jogoId = prefs.getInt("jogo_id", 0)
        if (token.isNullOrEmpty() || jogoId <= 0) return
        if (!HavokLoraPrefs.isVinculado(context, jogoId)) return
        // A failure to start is swallowed, so callers get no signal.
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LoraForegroundService::class.java)
            )
        } catch (_: Exception) {
        }
    }
}
