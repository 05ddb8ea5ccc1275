/*
 * Shows the GM's own profile. The access line is built synchronously from flags stored in the
 * "havok" preferences. Name, e-mail and phone are fetched from the server on a background thread.
 * onCreate fills the fixed texts, then calls textoAcesso, then starts carregar, whose worker hands
 * the JSON back through runOnUiThread before touching views. With no stored token no request is
 * made and the fields keep their layout defaults.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The GM's own profile, opened from GmHomeActivity.
 */
class GmPerfilActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_perfil)
        findViewById<TextView>(R.id.gm_perfil_title).text = getString(R.string.operador_menu_perfil)
        findViewById<TextView>(R.id.gm_perfil_subtitle).text = getString(R.string.gm_perfil_subtitle)
        findViewById<ImageButton>(R.id.gm_perfil_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.gm_perfil_acesso).text = textoAcesso()
        carregar()
    }

    /** Estado de acesso gravado por GamemasterRegraHelper no login. */
    private fun textoAcesso(): String {
        val p = getSharedPreferences("havok", MODE_PRIVATE)
        // The first true flag wins, in this order: pending payment, co-GM access, active plan,
        // trial, ended trial. For example, a pending payment together with an active plan shows
        // only the pending-payment text. With no flag set, the line shows the dash.
        val estado = when {
            p.getBoolean(GamemasterRegraHelper.PREFS_GM_PAGAMENTO_PENDENTE, false) -> getString(R.string.gm_perfil_pagamento_pendente)
            p.getBoolean(GamemasterRegraHelper.PREFS_GM_ACESSO_VIA_CO_GM, false) -> getString(R.string.gm_perfil_co_gm)
            p.getBoolean(GamemasterRegraHelper.PREFS_GM_ACESSO_PLATAFORMA, false) -> getString(R.string.gm_perfil_plano_ativo)
            p.getBoolean(GamemasterRegraHelper.PREFS_GM_DENTRO_TRIAL, false) -> getString(R.string.gm_perfil_trial)
            p.getBoolean(GamemasterRegraHelper.PREFS_GM_TRIAL_ENCERRADO, false) -> getString(R.string.gm_perfil_trial_encerrado)
            else -> getString(R.string.gm_common_dash)
        }
        // Appended with a leading space only when the can-operate flag is false. For example, an
        // active plan without the right to operate gives the plan text followed by " " and
        // gm_perfil_sem_operar.
        val operar = if (p.getBoolean(GamemasterRegraHelper.PREFS_GM_PODE_OPERAR_JOGOS, false)) "" else " " + getString(R.string.gm_perfil_sem_operar)
        return getString(R.string.gm_perfil_acesso, estado) + operar
    }

    /** Perfil da conta via api/perfil/obter_app.php. */
    private fun carregar() {
        // Without a token nothing is requested and the loading bar is never shown.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.gm_perfil_loading)
        val msg = findViewById<TextView>(R.id.gm_perfil_msg)
        // Shown before the thread starts; both the success path and the catch hide it again.
        loading.visibility = View.VISIBLE
        Thread {
            try {
                // trimEnd('/') keeps a base URL that ends in a slash from producing "//api" in the
                // request path.
                val conn = (URL("${ApiConfig.getBaseUrl(this).trimEnd('/')}/api/perfil/obter_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                val json = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                    // Reading responseCode waits for the status before the body is read. The body
                    // is read whatever that status is.
                    conn.responseCode
                    // A blank body becomes "{}", which parses to an object without ok and so shows
                    // the load error. A body that is not JSON throws into the catch below.
                    JSONObject(HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }.trim())
                } finally {
                    // disconnect is in finally, so the connection is released even when writing or
                    // reading throws.
                    conn.disconnect()
                }
                runOnUiThread {
                    loading.visibility = View.GONE
                    // When ok is missing or false, the server's "erro" text is shown, or the
                    // generic load error if there is none, and the profile fields keep their
                    // previous content.
                    if (!json.optBoolean("ok", false)) {
                        msg.text = json.optString("erro", getString(R.string.operador_perfil_load_error))
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    findViewById<TextView>(R.id.gm_perfil_nome).text = json.optString("nome", "")
                    findViewById<TextView>(R.id.gm_perfil_email).text = json.optString("email", "")
                    // An empty phone shows the dash, while name and e-mail are shown even when
                    // empty.
                    findViewById<TextView>(R.id.gm_perfil_telefone).text = json.optString("telefone", "").ifEmpty { getString(R.string.gm_common_dash) }
                }
            } catch (_: Exception) {
                // Any failure ends here: connection error, a 15 s connect or read timeout, or
                // invalid JSON. Only the generic message is shown.
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.text = getString(R.string.operador_perfil_load_error)
                }
            }
        }.start()
    }
}
