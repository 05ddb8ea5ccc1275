/*
 * Keeps the local "havok" preferences and the server-side game context of the app in step. The
 * preference method edits storage directly on the calling thread. The two network methods each
 * open a new thread and POST a JSON body with the token, and sometimes the game id, to an endpoint
 * under the base URL from ApiConfig. They read the "ok" and "erro" fields from the reply. They
 * then always hand the result to onUi on the UI thread as a success flag and an error code, and
 * any exception becomes "rede".
 */
package com.lorrerel.app

import android.app.Activity
import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Sincroniza [SharedPreferences] havok e o contexto de jogo da app com o servidor. */
object ComandoContextoAppSync {

    /**
     * Acerta as preferências havok: tipo operador e remove id_jogo_comando.
     * Com [idJogoContexto] > 0 fixa jogo_id na sessão; com <= 0 não altera jogo_id.
     */
    fun aplicarPrefsVoltarOperadorNaApp(context: Context, idJogoContexto: Int) {
        // This edits the same "havok" file the screens read token and jogo_id from, and apply()
        // writes it to disk asynchronously.
        val sp = context.getSharedPreferences("havok", Context.MODE_PRIVATE)
        sp.edit().apply {
            putString("tipo", "operador")
            // A non-positive id leaves any existing jogo_id untouched rather than clearing it.
            if (idJogoContexto > 0) {
                putInt("jogo_id", idJogoContexto)
            }
            remove("id_jogo_comando")
            apply()
        }
    }

    /**
     * Chama o API e devolve sucesso e código de erro.
     */
    fun postEmBackground(
        activity: Activity,
        token: String,
        idJogo: Int,
        onUi: (Boolean, String) -> Unit,
    ) {
        // Validation failures still go through runOnUiThread, so onUi always runs on the main
        // thread. The game id is checked first, so id 0 with a blank token reports
        // "jogo_invalido".
        if (idJogo <= 0 || token.isBlank()) {
            activity.runOnUiThread { onUi(false, if (idJogo <= 0) "jogo_invalido" else "token_invalido") }
            return
        }
        Thread {
            var ok = false
            // This stays as the code when the reply has no "erro" field. Any exception, such as a
            // timeout, a refused connection or a non-JSON body, replaces it with "rede".
            var codigo = "erro_servidor"
            try {
                val base = ApiConfig.getBaseUrl(activity)
                val conn = URL("$base/api/comando/contexto_jogo_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // The finally block disconnects even when the write or the read throws, and the
                // exception then reaches the outer catch.
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { w ->
                        w.write(JSONObject().put("token", token).put("id_jogo", idJogo).toString())
                    }
                    // An empty body becomes "{}", which parses to ok=false and "erro_servidor"
                    // instead of throwing.
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(raw.trim())
                ok = json.optBoolean("ok", false)
                // With ok=true and no "erro" field, the code is still "erro_servidor", so callers
                // must look at the boolean first.
                codigo = json.optString("erro", "erro_servidor")
            } catch (_: Exception) {
                codigo = "rede"
            }
            // These copy the final values into vals so the UI lambda captures fixed results.
            val o = ok
            val e = codigo
            activity.runOnUiThread { onUi(o, e) }
        }.start()
    }

    /**
     * Saída de modo operador: endpoint dedicado.
     */
    fun sairModoOperadorEmBackground(
        activity: Activity,
        token: String,
        idJogo: Int,
        onUi: (Boolean, String) -> Unit,
    ) {
        // Only the token is required here, and idJogo is optional.
        if (token.isBlank()) {
            activity.runOnUiThread { onUi(false, "token_invalido") }
            return
        }
        Thread {
            var ok = false
            var codigo = "erro_servidor"
            try {
                val base = ApiConfig.getBaseUrl(activity)
                val conn =
                    URL("$base/api/comando/sair_modo_operador_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val body = JSONObject().put("token", token)
                // With idJogo <= 0 the id_jogo key is omitted, and the body carries only the
                // token.
                if (idJogo > 0) body.put("id_jogo", idJogo)
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { w -> w.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(raw.trim())
                ok = json.optBoolean("ok", false)
                codigo = json.optString("erro", "erro_servidor")
            } catch (_: Exception) {
                codigo = "rede"
            }
            val o = ok
            val e = codigo
            activity.runOnUiThread { onUi(o, e) }
        }.start()
    }
}
