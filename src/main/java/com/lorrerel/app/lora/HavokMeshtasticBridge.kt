package com.lorrerel.app.lora

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONException

/**
 * Ponte com o app Meshtastic: posições recebidas do mesh atualizam [HavokLoraMeshCache].
 */
object HavokMeshtasticBridge {

    private const val MESHTASTIC_PACKAGE = "com.geeksville.mesh"

    fun isMeshtasticAppInstalled(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(MESHTASTIC_PACKAGE, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Aplica posição recebida do mesh ao cache lido pelo mapa ([HavokLoraMeshCache]).
     */
    @Throws(JSONException::class)
    fun onPosicaoRecebida(operadorId: Int, lat: Double, lng: Double, bateria: Int?) {
        if (operadorId <= 0 || lat.isNaN() || lng.isNaN()) return
        HavokLoraMeshCache.aplicarPosicaoMesh(operadorId, lat, lng, bateria)
    }
}
