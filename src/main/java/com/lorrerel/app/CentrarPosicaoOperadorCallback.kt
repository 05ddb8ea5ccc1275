package com.lorrerel.app

import android.widget.Toast

import org.osmdroid.util.GeoPoint

internal class CentrarPosicaoOperadorCallback(
    private val controller: MapaPlanoOperadorMenuController,
) : (Double?, Double?) -> Unit {
    override fun invoke(lat: Double?, lon: Double?) {
        controller.activity.runOnUiThread {
            // The fix may arrive after the map UI closed; then nothing is shown.
            if (!controller.isUiActive()) return@runOnUiThread
            // Either coordinate missing means no fix; the map stays where it is.
            if (lat != null && lon != null) {
                controller.mapController.setCenter(GeoPoint(lat, lon))
                // Fixed zoom 17 on every recentre, the same level the alert jump uses.
                controller.mapController.setZoom(17.0)
                Toast.makeText(
                    controller.activity,
                    "Centrado na sua posição.",
                    Toast.LENGTH_SHORT,
                ).show()
            } else {
                Toast.makeText(
                    controller.activity,
                    "Ative o GPS ou use Buscar localização.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
