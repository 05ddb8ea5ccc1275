/*
 * Callback for a location lookup that may fail. With both coordinates present it forwards them to
 * enviarComunicarTelegram with the "localizacao" kind. Otherwise the user is told to enable GPS.
 */
package com.lorrerel.app

import android.widget.Toast

internal class EnviarLocalizacaoTelegramAction(
    private val activity: MainActivity
) : (Double?, Double?) -> Unit {
    override fun invoke(latitude: Double?, longitude: Double?) {
        // If either value is null, the lookup counts as failed.
        if (latitude != null && longitude != null) {
            activity.enviarComunicarTelegram("localizacao", latitude, longitude)
        } else {
            // The toast is posted to the UI thread. It is shown only while the map UI is active
            // and the activity is neither finishing nor destroyed.
            activity.runOnUiThread {
                if (activity.mapUiActive && !activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(
                        activity,
                        "Não foi possível obter a localização. Ative o GPS e tente novamente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
