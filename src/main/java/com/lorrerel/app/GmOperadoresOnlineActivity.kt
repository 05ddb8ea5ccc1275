/*
 * Shows a read-only list of online operators using the shared simple-list layout. onCreate sets
 * the titles, hides the action button and calls carregar. carregar clears the list and posts the
 * stored token on a background thread with 20-second connect and read timeouts. Before parsing,
 * the status code and body are first offered to GamemasterRegraHelper. Otherwise the "sucesso"
 * flag decides, on the UI thread, between showing an error text and building one row per operator.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.View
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

/**
 * Tela GM: operadores online (operadores_online.php).
 */
class GmOperadoresOnlineActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_simple_list)
        findViewById<TextView>(R.id.simple_title).text =
            getString(R.string.gm_operadores_online_title)
        findViewById<TextView>(R.id.simple_subtitle).text =
            getString(R.string.gm_operadores_online_subtitle)
        findViewById<ImageButton>(R.id.simple_back).setOnClickListener { finish() }
        // This screen has no action, so the layout's action button is hidden.
        findViewById<android.widget.TextView>(R.id.simple_btn_action).visibility = View.GONE

        carregar()
    }

    private fun carregar() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // With no stored token nothing loads and the progress bar is never shown.
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.simple_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.simple_msg).text = getString(R.string.gm_common_loading)
        // Clears rows from any earlier load before the new request starts.
        findViewById<LinearLayout>(R.id.simple_lista_container).removeAllViews()

        Thread {
            try {
                // trimEnd avoids a double slash when the configured base URL ends with "/".
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val conn = (URL("$base/api/gm/operadores_online.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 20000
                    readTimeout = 20000
                    OutputStreamWriter(outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                }
                val code = conn.responseCode
                // The body is read whatever the status code. A blank body becomes "{}" so parsing
                // still yields an object.
                val body = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // When the helper reports the code and body as handled, the thread returns without
                // parsing. The lambda given to it hides the progress bar.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, body) {
                        findViewById<ProgressBar>(R.id.simple_loading).visibility = View.GONE
                    }) return@Thread
                // Malformed JSON throws here and lands in the catch block.
                val json = JSONObject(body.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.simple_loading).visibility = View.GONE
                    // A missing "sucesso" counts as failure, and the server's "erro" text replaces
                    // the message.
                    if (!json.optBoolean("sucesso", false)) {
                        findViewById<TextView>(R.id.simple_msg).text = json.optString("erro", "Erro.")
                        return@runOnUiThread
                    }
                    val arr = json.optJSONArray("operadores") ?: JSONArray()
                    // Falls back to the array length when "total" is absent.
                    findViewById<TextView>(R.id.simple_msg).text =
                        "${json.optInt("total", arr.length())} operador(es)."
                    val container = findViewById<LinearLayout>(R.id.simple_lista_container)
                    for (i in 0 until arr.length()) {
                        // Non-object entries are skipped but still counted in the fallback total.
                        // For example, an array of 3 with one non-object shows "3 operador(es)."
                        // above two rows.
                        val o = arr.optJSONObject(i) ?: continue
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.havok_panel_bg)
                            // setPadding takes raw pixels, so the padding does not scale with
                            // screen density.
                            setPadding(12, 12, 12, 12)
                        }
                        row.addView(TextView(this).apply {
                            text = o.optString("nome", "—")
                            setTextColor(ContextCompat.getColor(context, R.color.havok_text))
                            textSize = 14f
                        })
                        row.addView(TextView(this).apply {
                            // City and team joined by a middle dot, each replaced by a dash when
                            // missing.
                            text = "${o.optString("cidade_exibicao", "—")} · ${o.optString("equipe_exibicao", "—")}"
                            setTextColor(ContextCompat.getColor(context, R.color.havok_text_muted))
                            textSize = 11f
                        })
                        container.addView(row)
                    }
                }
            } catch (e: Exception) {
                // Shows the generic connection message in the list area plus a toast carrying the
                // exception text.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.simple_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.simple_msg).text = getString(R.string.gm_common_connection_error)
                    Toast.makeText(this@GmOperadoresOnlineActivity, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
