/*
 * Opens a reports screen that reuses the operator missions layout and gives it a new title. It
 * reveals the print block, whose button opens ComandoRelatorioImpressaoActivity, and then loads
 * squad status for the stored game. carregar posts the token and game id to the status endpoint on
 * a background thread. Back on the UI thread it shows either an error message or a header with the
 * returned game id followed by a squad count.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ComandoRelatoriosActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_missoes)
        findViewById<TextView>(R.id.operator_missoes_titulo).text = getString(R.string.comando_relatorios_title)
        findViewById<ImageButton>(R.id.operator_missoes_back).setOnClickListener { finish() }
        findViewById<View>(R.id.comando_relatorio_impressao_block).visibility = View.VISIBLE
        findViewById<Button>(R.id.comando_relatorio_btn_impressao).setOnClickListener {
            startActivity(Intent(this, ComandoRelatorioImpressaoActivity::class.java))
        }
        carregar()
    }

    private fun carregar() {
        // With no stored token the method returns before the loading indicator appears, so the
        // list stays as the layout left it.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val jogoId = getSharedPreferences("havok", MODE_PRIVATE).getInt("jogo_id", 0)

        val loading = findViewById<View>(R.id.operator_missoes_loading)
        val msg = findViewById<TextView>(R.id.operator_missoes_msg)
        val lista = findViewById<LinearLayout>(R.id.operator_missoes_lista)
        // Reset before each load so a reload starts from an empty list with no stale message.
        loading.visibility = View.VISIBLE
        msg.visibility = View.GONE
        lista.removeAllViews()

        Thread {
            val ctx = applicationContext
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", jogoId)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/comando/status_squads_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val respText = try {
                    // The writer uses the platform default charset, which is UTF-8 on Android and
                    // so matches the declared content type.
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    // A blank body becomes "{}", which reads as ok=false and shows the default
                    // load error.
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val resp = JSONObject(respText.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (!resp.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = resp.optString("erro", ctx.getString(R.string.comando_load_error))
                        // Returns only from the posted lambda, which skips building the header and
                        // summary.
                        return@runOnUiThread
                    }
                    val squads = resp.optJSONArray("squads") ?: JSONArray()
                    val header = TextView(this)
                    // Shows the id_jogo echoed in the response (0 if absent), not the locally
                    // stored jogoId.
                    header.text = ctx.getString(R.string.comando_relatorios_jogo_contexto, resp.optInt("id_jogo", 0))
                    header.setTextColor(getColor(R.color.havok_text))
                    header.textSize = 13f
                    val resumo = TextView(this)
                    // Only the number of entries is shown; for example, a "squads" array of 3
                    // objects shows 3, and a missing array counts as 0.
                    resumo.text = ctx.getString(R.string.comando_relatorios_squads, squads.length())
                    resumo.setTextColor(getColor(R.color.havok_text_muted))
                    resumo.textSize = 12f
                    lista.addView(header)
                    lista.addView(resumo)
                }
            } catch (_: Exception) {
                // Any exception, including malformed JSON, hides the loader and shows the short
                // connection message in place of the list.
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.visibility = View.VISIBLE
                    msg.text = ctx.getString(R.string.comando_connection_short)
                }
            }
        }.start()
    }
}
