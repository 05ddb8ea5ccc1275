package com.lorrerel.app

/**
 * Delegates to [MainActivity.enviarComunicarTelegram] with type "ferido".
 */
internal class EnviarFeridoTelegramCallback(
    private val activity: MainActivity,
) : (Double?, Double?) -> Unit {
    override fun invoke(lat: Double?, lng: Double?) {
        // Null coordinates are passed on unchanged; no check happens here.
        activity.enviarComunicarTelegram("ferido", lat, lng)
    }
}
