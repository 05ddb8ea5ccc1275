package com.lorrerel.app

import android.content.Context

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * QRCOLD read from the map: sends the mission code (typed or scanned) with the reader's position.
 */
object QrcoldMapHelper {

    /** Blocking; call off the UI thread. A blank or non-JSON body becomes an empty object. */
    fun postLerQr(ctx: Context, token: String, jogoId: Int, codigo: String, lat: Double, lng: Double): JSONObject {
        val body = JSONObject()
            .put("token", token)
            .put("id_jogo", jogoId)
            .put("codigo", codigo)
            .put("lat", lat)
            .put("lng", lng)
        val url = URL("${ApiConfig.getBaseUrl(ctx).trimEnd('/')}/api/qrcold/ler_qr_app.php")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            readTimeout = 15000
            HavokHttp.prepareJsonApiRequest(this)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doOutput = true
        }
        val raw = try {
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            HavokHttp.readResponseBodyUtf8(conn)
        } finally {
            conn.disconnect()
        }
        return parseJSONObjectLenient(raw) ?: JSONObject()
    }

    /** Text for the toast: the server's mensagem, else a default by the ok flag, else its erro. */
    fun mensagemUsuario(result: JSONObject): String {
        val mensagem = result.optString("mensagem", "").trim()
        if (result.optBooleanLenient("ok", false)) {
            return mensagem.ifEmpty { "QR registrado." }
        }
        if (mensagem.isNotEmpty()) return mensagem
        return result.optString("erro", "").trim().ifEmpty { "Não foi possível registrar o QR." }
    }
}
