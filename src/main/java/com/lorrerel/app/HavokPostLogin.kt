/*
 * Routes the user to a home screen after login, according to the account type stored in the
 * "havok" shared preferences, and runs any network work off the main thread first. Game masters
 * get their rule fetched and cached. Command users have their game context posted when a game id
 * is stored. Everyone else has their profile status checked against the server. Each path ends in
 * abrirPainel, which starts the target activity and finishes the current one; without a stored
 * token nothing happens.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object HavokPostLogin {

    fun start(activity: AppCompatActivity) {
        val prefs = activity.getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        // A missing type counts as "operador"; any type other than gamemaster, comando and staff
        // ends on OperatorHomeActivity.
        val tipo = prefs.getString("tipo", "operador") ?: "operador"

        if (tipo == "gamemaster") {
            Thread {
                // The fetch is synchronous, so it runs on a new thread. A null result leaves the
                // cached prefs untouched, and the panel opens on the UI thread either way.
                val regra = GamemasterRegraHelper.fetchSync(activity)
                if (regra != null) GamemasterRegraHelper.saveRegraToPrefs(activity, regra)
                activity.runOnUiThread { abrirPainel(activity, GmHomeActivity::class.java) }
            }.start()
            return
        }

        if (tipo == "comando") {
            val jogoIdPref = prefs.getInt("jogo_id", 0)
            // Without a positive game id, or with an empty token, the sync is skipped and the
            // panel opens at once.
            if (jogoIdPref > 0 && token.isNotEmpty()) {
                ComandoContextoAppSync.postEmBackground(activity, token, jogoIdPref) { ok, erro ->
                    if (!ok) {
                        // The "rede" code maps to a string resource; any other code is shown with
                        // underscores turned into spaces, so "jogo_inativo" becomes "jogo
                        // inativo". The panel opens whether or not the sync succeeded.
                        val msg = if (erro == "rede") {
                            activity.getString(R.string.auth_shell_network_misaligned)
                        } else {
                            erro.replace("_", " ")
                        }
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                    }
                    abrirPainel(activity, ComandoHomeActivity::class.java)
                }
            } else {
                abrirPainel(activity, ComandoHomeActivity::class.java)
            }
            return
        }

        val tipoFinal = tipo
        Thread {
            val status = verificarCadastro(activity, token)
            // The operator rule is fetched only for a complete profile of type operador or staff.
            if (!status.incompleto && (tipoFinal == "operador" || tipoFinal == "staff")) {
                val regra = OperadorRegraHelper.fetchSync(activity)
                if (regra != null) OperadorRegraHelper.saveRegraToPrefs(activity, regra)
            }
            activity.runOnUiThread {
                // The activity may have finished while the request was running.
                if (activity.isFinishing) return@runOnUiThread
                if (status.incompleto) {
                    abrirPainel(activity, CompleteCadastroActivity::class.java)
                    return@runOnUiThread
                }
                when (tipoFinal) {
                    "staff" -> abrirPainel(activity, StaffHomeActivity::class.java)
                    else -> abrirPainel(activity, OperatorHomeActivity::class.java)
                }
            }
        }.start()
    }

    private fun abrirPainel(activity: AppCompatActivity, cls: Class<*>) {
        // Guards against a finishing or destroyed activity, because callers reach this from
        // background work. CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in
        // the task. The zero transition suppresses the animation, and finish removes the calling
        // screen.
        if (activity.isFinishing || activity.isDestroyed) return
        activity.startActivity(Intent(activity, cls).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0, 0)
        activity.finish()
    }

    private fun verificarCadastro(context: Context, token: String): PerfilStatus {
        return try {
            val base = ApiConfig.getBaseUrl(context)
            val url = URL("$base/api/auth/perfil_status_app.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            val body = JSONObject().apply { put("token", token) }
            val raw = try {
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                // Reading responseCode makes the request complete before the body is read;
                // disconnect runs even when reading fails.
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(raw)
            // A response with ok false, unparsable text or any exception gives
            // PerfilStatus(false), the same value the server's own incompleto of false would
            // produce.
            if (!json.optBoolean("ok", false)) PerfilStatus(false)
            else PerfilStatus(json.optBoolean("incompleto", false))
        } catch (_: Exception) {
            PerfilStatus(false)
        }
    }
}
