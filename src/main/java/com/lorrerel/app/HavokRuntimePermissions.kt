/*
 * Checks and requests the runtime permissions treated as essential: fine and coarse location, plus
 * notification posting on API 33 and later. missingEssential builds the list of ungranted
 * permissions, which requestEssentialIfNeeded passes to the system request. On the first call
 * only, an explanatory dialog comes before that request. A flag in the "havok" preferences records
 * that the dialog has already been shown.
 */
package com.lorrerel.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Permissões em runtime: localização (mapa) e notificações (API 33+).
 */
object HavokRuntimePermissions {
    /**
     * Request code passed with every request made here, so result handlers can tell these results
     * apart from others.
     */
    const val REQ_ESSENTIAL = 9100
    private const val PREFS_KEY_PROMPTED = "havok_essential_perms_prompted_v1"

    /** Permissões que o utilizador ainda não concedeu (pode ser vazio). */
    fun missingEssential(activity: Activity): Array<String> {
        // LinkedHashSet keeps the order fine location, coarse location, notifications; an empty
        // array means everything is granted.
        val out = LinkedHashSet<String>()
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            out.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            out.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // list it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                out.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        return out.toTypedArray()
    }

    fun hasLocation(activity: Activity): Boolean {
        val fine =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val coarse =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Either location grant is enough, so a coarse-only approval counts as having location.
        return fine || coarse
    }

    /**
     * Na primeira vez mostra uma explicação; depois pede com um [ActivityCompat.requestPermissions]
     * todas as permissões em falta.
     */
    fun requestEssentialIfNeeded(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val missing = missingEssential(activity)
        // Nothing missing means no dialog and no request.
        if (missing.isEmpty()) return
        val prefs = activity.getSharedPreferences("havok", Context.MODE_PRIVATE)
        if (prefs.getBoolean(PREFS_KEY_PROMPTED, false)) {
            ActivityCompat.requestPermissions(activity, missing, REQ_ESSENTIAL)
            return
        }
        // The flag is written before the dialog appears, so declining with "Agora não" or
        // cancelling still counts as prompted. The next call then goes straight to the system
        // request.
        prefs.edit().putBoolean(PREFS_KEY_PROMPTED, true).apply()

        val builder = AlertDialog.Builder(activity)
            .setTitle("Permissões do Havok")
            .setMessage(
                "Para mapa, eventos próximos e alertas operacionais, o Havok precisa de:\n\n" +
                    "• Localização — posição no mapa e filtro por distância\n" +
                    "• Notificações — avisos de convocações e mensagens"
            )
            .setCancelable(true)
            .setPositiveButton("Continuar") { _, _ ->
                ActivityCompat.requestPermissions(activity, missing, REQ_ESSENTIAL)
            }
            .setNegativeButton("Agora não", null)
        showWithHavokMapStyle(builder)
    }
}
