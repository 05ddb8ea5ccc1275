/*
 * Sends JSON POST requests to the backend's LoRa endpoints to list a game's devices, link a device
 * to a game, and report a position. Each method trims its inputs and returns early, without any
 * network call, on a blank token, a blank id or a non-positive game id. Otherwise it builds the
 * URL from the configured base, writes a UTF-8 JSON body, reads the reply and disconnects in a
 * finally. Any exception along the way becomes null or false, so callers cannot tell a timeout
 * from a malformed reply.
 */
package com.lorrerel.app.lora

import android.content.Context
import com.lorrerel.app.ApiConfig
import com.lorrerel.app.HavokHttp
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Chamadas à API LoRa do backend.
 */
object HavokLoraApiClient {

    /**
     * Returns the parsed reply object for the game's device list, or null on a blank token, on
     * idJogo of zero or less, or on any exception.
     */
    fun listarDispositivos(context: Context, token: String, idJogo: Int): JSONObject? {
        val t = token.trim()
        if (t.isEmpty() || idJogo <= 0) return null
        return try {
            val base = ApiConfig.getBaseUrl(context).trimEnd('/')
            val url = URL("$base/api/lora/dispositivos_listar_app.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(this)
                // doOutput must be true before conn.outputStream is requested to write the body.
                doOutput = true
                // 15 s to connect and 15 s per read, and a timeout throws, which the outer catch
                // turns into null.
                connectTimeout = 15000
                readTimeout = 15000
            }
            val body = JSONObject().apply {
                put("token", t)
                put("id_jogo", idJogo)
            }
            val response = try {
                // use closes the writer, which flushes the JSON before the response is read, and
                // the finally disconnects even when writing or reading throws.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            // A body that is not a JSON object throws JSONException, which is caught below and
            // returned as null.
            JSONObject(response)
        } catch (_: Exception) { null }
    }

    /**
     * Has the same request shape as listarDispositivos, plus a trimmed dev_id, and a blank devId
     * is rejected before connecting. The reply is returned without interpretation.
     */
    fun vincularDispositivo(context: Context, token: String, idJogo: Int, devId: String): JSONObject? {
        val t = token.trim()
        val d = devId.trim()
        if (t.isEmpty() || idJogo <= 0 || d.isEmpty()) return null
        return try {
            val base = ApiConfig.getBaseUrl(context).trimEnd('/')
            val url = URL("$base/api/lora/dispositivo_vincular_app.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(this)
                doOutput = true
                connectTimeout = 15000
                readTimeout = 15000
            }
            val body = JSONObject().apply {
                put("token", t)
                put("id_jogo", idJogo)
                put("dev_id", d)
            }
            val response = try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            JSONObject(response)
        } catch (_: Exception) { null }
    }

    /**
     * Envia posição para o backend.
     * @param bateria percentual 0–100 (opcional).
     * @return true se HTTP 2xx e a resposta JSON confirmar sucesso; false em falha de rede ou caso contrário.
     */
    fun enviarPosicao(
        context: Context,
        token: String,
        devId: String,
        lat: Double,
        lng: Double,
        bateria: Int? = null
    ): Boolean {
        val t = token.trim()
        val d = devId.trim()
        if (t.isEmpty() || d.isEmpty()) return false
        return try {
            val base = ApiConfig.getBaseUrl(context).trimEnd('/')
            // This endpoint is under /api/v1/lora, while the other two are under /api/lora.
            val url = URL("$base/api/v1/lora/posicao_enviar.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(this)
                doOutput = true
                connectTimeout = 15000
                readTimeout = 15000
            }
            val body = JSONObject().apply {
                put("token", t)
                put("dev_id", d)
                put("lat", lat)
                put("lng", lng)
                put("origem", "app")
                if (bateria != null) {
                    // The value is clamped, so 130 is sent as 100 and -5 as 0, and a null bateria
                    // omits the key.
                    put("bateria", bateria.coerceIn(0, 100))
                }
            }
            val (code, response) = try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
                // The status code is captured together with the body inside the try, before the
                // finally disconnects.
                conn.responseCode to HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            // Any non-2xx status, such as 500, gives false without parsing the body.
            if (code !in 200..299) return false
            try {
                // Success requires "sucesso" to be true, so a missing key or an unparsable body
                // gives false.
                JSONObject(response).optBoolean("sucesso", false)
            } catch (_: Exception) {
                false
            }
        } catch (_: Exception) { false }
    }
}
