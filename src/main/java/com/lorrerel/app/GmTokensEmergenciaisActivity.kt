/*
 * Shows the signed-in user's active emergency tokens and lets them request a new one. The list
 * load and the generate action each read the saved session token and post a JSON body to the same
 * endpoint on a background thread. The two requests differ only in the acao field, "listar" or
 * "gerar". Each passes the status and body to a shared trial-403 helper, then parses the reply and
 * updates views through runOnUiThread. A successful generation shows the new token in a toast and
 * then calls the list load again, so the visible list is refetched from the server.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class GmTokensEmergenciaisActivity : HavokBaseActivity() {

    /**
     * Fills the shared simple-list layout with this screen's titles, makes the action button
     * visible and wires it to gerar, then starts the first list load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_simple_list)
        findViewById<TextView>(R.id.simple_title).text = getString(R.string.gm_gerar_token)
        findViewById<TextView>(R.id.simple_subtitle).text = getString(R.string.gm_acessos_emergenciais_24h)
        findViewById<ImageButton>(R.id.simple_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.simple_btn_action).apply {
            visibility = View.VISIBLE
            text = "GERAR NOVO TOKEN"
            setOnClickListener { gerar() }
        }
        carregarListar()
    }

    /**
     * Rebuilds the token list from the server's "listar" reply and shows either a count or the
     * server's error text in the message view.
     */
    private fun carregarListar() {
        val sp = getSharedPreferences("havok", MODE_PRIVATE)
        // Without a saved session token the method returns before the spinner is shown, so the
        // screen stays empty with no message.
        val token = sp.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.simple_loading)
        loading.visibility = View.VISIBLE
        findViewById<TextView>(R.id.simple_msg).text = getString(R.string.gm_carregando_tokens)
        // Clearing old rows first means a reload triggered after gerar replaces the list instead
        // of appending duplicates.
        findViewById<LinearLayout>(R.id.simple_lista_container).removeAllViews()
        Thread {
            try {
                // Trailing slashes are stripped so the "/api/..." path joins the base with exactly
                // one slash.
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val body = JSONObject().put("token", token).put("acao", "listar")
                val conn = (URL("$base/api/gm/emergencia_tokens_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 20000
                    readTimeout = 20000
                }
                // Closing the writer through use sends the whole body before responseCode is read.
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                // A blank body becomes "{}", which parses and then lands in the ok=false branch,
                // showing "Erro.".
                val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // When the helper returns true, the thread stops here without parsing, and the
                // lambda it receives hides the spinner.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, raw) {
                        findViewById<ProgressBar>(R.id.simple_loading).visibility = View.GONE
                    }) return@Thread
                // A body that is not a JSON object throws here, and the catch below reports the
                // exception message in a toast.
                val j = JSONObject(raw.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (!j.optBoolean("ok", false)) {
                        findViewById<TextView>(R.id.simple_msg).text = j.optString("erro", "Erro.")
                        return@runOnUiThread
                    }
                    val arr = j.optJSONArray("tokens") ?: JSONArray()
                    // The count is arr.length(), so a reply with three entries shows "3 token(s)
                    // ativo(s)." even if some entries are skipped below.
                    findViewById<TextView>(R.id.simple_msg).text = "${arr.length()} token(s) ativo(s)."
                    val cont = findViewById<LinearLayout>(R.id.simple_lista_container)
                    for (i in 0 until arr.length()) {
                        // Array entries that are not JSON objects are skipped without adding a
                        // row.
                        val o = arr.optJSONObject(i) ?: continue
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.havok_panel_bg)
                            setPadding(12, 12, 12, 12)
                        }
                        row.addView(TextView(this).apply {
                            text = o.optString("token", "")
                            setTextColor(ContextCompat.getColor(this@GmTokensEmergenciaisActivity, R.color.havok_accent))
                            textSize = 15f
                        })
                        row.addView(TextView(this).apply {
                            text = "Expira: " + o.optString("expira_em", "")
                            setTextColor(ContextCompat.getColor(this@GmTokensEmergenciaisActivity, R.color.havok_text_muted))
                            textSize = 11f
                        })
                        cont.addView(row)
                    }
                }
            } catch (e: Exception) {
                // Network errors, connection failures and parse errors all end here; the spinner
                // is hidden and the message view keeps its loading text.
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Asks the server for a new token with the same request pattern as the list load, but reports
     * both failure and success in toasts rather than in the message view.
     */
    private fun gerar() {
        val sp = getSharedPreferences("havok", MODE_PRIVATE)
        // No saved session token means the button does nothing and no spinner appears.
        val token = sp.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.simple_loading)
        loading.visibility = View.VISIBLE
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val body = JSONObject().put("token", token).put("acao", "gerar")
                val conn = (URL("$base/api/gm/emergencia_tokens_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // Same trial-403 hand-off as the list load; a true result ends the thread before
                // any toast.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, raw) {
                        findViewById<ProgressBar>(R.id.simple_loading).visibility = View.GONE
                    }) return@Thread
                val j = JSONObject(raw.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (!j.optBoolean("ok", false)) {
                        // The server's "erro" text is shown, or "Falha." when the reply lacks it.
                        Toast.makeText(this, j.optString("erro", "Falha."), Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    Toast.makeText(
                        this,
                        "Token: ${j.optString("token_gerado", "")} · expira ${j.optString("expira_em", "")}",
                        Toast.LENGTH_LONG
                    ).show()
                    // Reloading after success clears and refetches the list, so the new token
                    // appears with the server's expiry.
                    carregarListar()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
