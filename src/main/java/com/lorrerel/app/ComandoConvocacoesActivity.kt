/*
 * Shows the status of operators for the game stored as jogo_id in preferences. Both onCreate and
 * onResume call carregar, so opening the screen starts two overlapping loads. Each load POSTs the
 * token and game id to operadores_status_app.php on a new thread and rebuilds the list on the UI
 * thread. The list is cleared again when each reply lands, so the last reply to arrive decides the
 * rows. Accept and refuse buttons are hidden, which makes the rows display-only.
 */
package com.lorrerel.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ComandoConvocacoesActivity : HavokBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_convocoes)
        findViewById<ImageButton>(R.id.operator_conv_back).setOnClickListener { finish() }
        carregar()
    }

    override fun onResume() {
        super.onResume()
        carregar()
    }

    private fun carregar() {
        // Without a saved token, the method returns before touching any view, and nothing is
        // loaded.
        val tk = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        // This defaults to 0 when unset, and 0 is sent to the server as is.
        val jogoId = getSharedPreferences("havok", Context.MODE_PRIVATE).getInt("jogo_id", 0)
        val loading = findViewById<ProgressBar>(R.id.operator_conv_loading)
        val msg = findViewById<TextView>(R.id.operator_conv_msg)
        val lista = findViewById<LinearLayout>(R.id.operator_conv_lista)
        loading.visibility = View.VISIBLE
        msg.text = getString(R.string.comando_loading)
        // Clearing here drops stale rows while the request runs.
        lista.removeAllViews()
        Thread {
            try {
                val body = JSONObject().put("token", tk).put("id_jogo", jogoId)
                val conn = URL(ApiConfig.getBaseUrl(this) + "/api/comando/operadores_status_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val resp = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                // A missing array counts as empty, so an ok reply without "operadores" shows the
                // no-operators message.
                val arr = json.optJSONArray("operadores") ?: JSONArray()
                runOnUiThread {
                    loading.visibility = View.GONE
                    // Carregamentos sobrepostos (onCreate + onResume) não devem duplicar linhas
                    lista.removeAllViews()
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        // The server's erro text is shown verbatim, and the string resource is
                        // used only when the field is absent.
                        msg.text = json.optString("erro", getString(R.string.comando_load_error))
                        return@runOnUiThread
                    }
                    if (arr.length() == 0) {
                        msg.visibility = View.VISIBLE
                        msg.text = getString(R.string.comando_conv_no_operadores)
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    val idsVistos = HashSet<Int>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val idJogo = o.optInt("id", 0)
                        // Duplicate ids are skipped only when positive, and entries with id 0 or
                        // no id are always added. For example, ids [5, 5, 0, 0] produce three
                        // rows.
                        if (idJogo > 0 && !idsVistos.add(idJogo)) continue
                        // Inflating with attachToRoot false takes layout params from lista, and
                        // the row is added explicitly below.
                        val row = LayoutInflater.from(this).inflate(R.layout.item_operator_convocacao, lista, false)
                        row.findViewById<TextView>(R.id.item_op_conv_jogo).text = o.optString("nome", "—")
                        row.findViewById<TextView>(R.id.item_op_conv_status).text =
                            getString(
                                R.string.comando_conv_status_line,
                                o.optString("status_jogador", "—"),
                                o.optString("ultima_atualizacao", "—"),
                            )
                        row.findViewById<Button>(R.id.item_op_conv_aceitar).visibility = View.GONE
                        row.findViewById<Button>(R.id.item_op_conv_recusar).visibility = View.GONE
                        lista.addView(row)
                    }
                }
            } catch (_: Exception) {
                // This catches network, HTTP and JSON parse failures from the background thread.
                // Exceptions thrown later inside the posted UI lambda above run outside this try.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operator_conv_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.operator_conv_msg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.operator_conv_msg).text = getString(R.string.comando_connection_error)
                }
            }
        }.start()
    }
}
