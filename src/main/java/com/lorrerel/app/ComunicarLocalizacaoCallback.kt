package com.lorrerel.app

import android.widget.Toast

internal class ComunicarLocalizacaoCallback(
    private val controller: MapaPlanoOperadorMenuController,
) : (Double?, Double?) -> Unit {
    override fun invoke(lat: Double?, lon: Double?) {
        if (lat != null && lon != null) {
            // The fix arrives on a worker thread; the send (and its toasts) starts on the UI thread.
            controller.activity.runOnUiThread { controller.enviarComunicarTelegram("localizacao", lat, lon) }
        } else {
            controller.activity.runOnUiThread {
                // Skip the toast if the map UI closed meanwhile.
                if (!controller.isUiActive()) return@runOnUiThread
                Toast.makeText(
                    controller.activity,
                    "Não foi possível obter a localização.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
