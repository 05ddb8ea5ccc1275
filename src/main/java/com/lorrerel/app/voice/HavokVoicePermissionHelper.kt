/*
 * Checks and requests the RECORD_AUDIO runtime permission for an AppCompatActivity, and routes the
 * answer back through one request code. requestRecordAudio either returns early, shows a rationale
 * dialog whose positive button issues the system request, or issues that request at once. The
 * Activity must then pass its own onRequestPermissionsResult arguments to this object's
 * onRequestPermissionsResult, which runs exactly one of the two callbacks.
 */
package com.lorrerel.app.voice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lorrerel.app.R

/**
 * Helper mínimo para RECORD_AUDIO.
 * Mostra rationale antes do diálogo do sistema quando necessário.
 */
object HavokVoicePermissionHelper {

    /**
     * Both request paths send this code, and onRequestPermissionsResult ignores any other code, so
     * it must differ from other request codes the Activity uses.
     */
    const val REQ_RECORD_AUDIO: Int = 9200

    fun hasRecordAudio(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    fun requestRecordAudio(activity: AppCompatActivity) {
        // Nothing is requested on a finishing or destroyed Activity, since the dialog would have
        // no live window, and nothing is requested once the permission is already granted.
        if (activity.isFinishing || activity.isDestroyed) return
        if (hasRecordAudio(activity)) return

        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.RECORD_AUDIO,
            )
        ) {
            // Declining with the negative button or cancelling the dialog makes no system request,
            // so neither callback in onRequestPermissionsResult runs.
            AlertDialog.Builder(activity)
                .setTitle(R.string.voice_perm_title)
                .setMessage(R.string.voice_perm_message)
                .setCancelable(true)
                .setPositiveButton(R.string.voice_perm_continue) { _, _ ->
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        REQ_RECORD_AUDIO,
                    )
                }
                .setNegativeButton(R.string.voice_perm_not_now, null)
                .show()
            return
        }

        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQ_RECORD_AUDIO,
        )
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        grantResults: IntArray,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ): Boolean {
        if (requestCode != REQ_RECORD_AUDIO) return false
        // An empty result array counts as denied. Only index 0 is read, because exactly one
        // permission is requested.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (granted) onGranted() else onDenied()
        return true
    }
}
