/*
 * Lists the games an operator may ask to join, each with a button that sends an entry request for
 * that game. carregarJogos posts the stored token on a worker thread and fills the list on the UI
 * thread. solicitarEntrada posts the token plus the game id. On success it shows the server's
 * message and calls carregarJogos again. Both methods share the "havok" token and the progress
 * bar, and look it up by id each time.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

class OperatorSolicitarEntradaActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_solicitar_entrada)
        findViewById<ImageButton>(R.id.solicitar_back).setOnClickListener { finish() }
        // The game list is loaded once on creation and otherwise refreshed only after a successful
        // request.
        carregarJogos()
    }

    private fun carregarJogos() {
        // When no token is stored the method returns at once, leaving the views as the layout
        // defines them.
        val token = getSharedPreferences("havok", MODE_PRIVATE)
            .getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.solicitar_loading)
        val msg = findViewById<TextView>(R.id.solicitar_msg)
        val lista = findViewById<LinearLayout>(R.id.solicitar_lista)
        loading.visibility = View.VISIBLE
        // Only the message text changes here; its visibility is left as it was.
        msg.text = getString(R.string.operador_sol_loading)
        lista.removeAllViews()
        Thread {
            try {
                val body = JSONObject().put("token", token)
                // The base URL is joined as returned, without trimming a trailing slash.
                val conn = URL(ApiConfig.getBaseUrl(this) + "/api/jogo/listar_para_solicitar_app.php")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(conn)
                conn.doOutput = true
                // The finally block disconnects whether writing or reading succeeded; any
                // exception still reaches the outer catch.
                val text = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                // A body that is not a JSON object throws here and ends in the network-retry
                // message.
                val json = JSONObject(text.trim())
                val arr = json.optJSONArray("jogos") ?: JSONArray()
                val jogos = mutableListOf<JSONObject>()
                // Entries are copied on the worker thread, so a non-object element throws before
                // any UI change and shows the retry message.
                for (i in 0 until arr.length()) {
                    val jo = arr.getJSONObject(i)
                    jogos.add(jo)
                }
                runOnUiThread {
                    loading.visibility = View.GONE
                    // "ok" is checked first. A failed reply shows "erro" when present, or the
                    // local load-error text.
                    if (!json.optBoolean("ok", false)) {
                        msg.text = json.optString("erro", getString(R.string.operador_sol_load_error))
                        msg.visibility = View.VISIBLE
                        return@runOnUiThread
                    }
                    if (jogos.isEmpty()) {
                        msg.text = getString(R.string.operador_sol_request_no_games)
                        msg.visibility = View.VISIBLE
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    for (jogo in jogos) {
                        // Unlike the other fields, the id is read with getInt, which has no
                        // default value.
                        val idJogo = jogo.getInt("id")
                        val nome = jogo.optString("nome", getString(R.string.operador_home_game_default))
                        // Only the exact lowercase "paintball" gets the paintball label. Any other
                        // value, or a missing field, shows airsoft.
                        val tipo = jogo.optString("tipo_jogo", "airsoft").let {
                            if (it == "paintball") getString(R.string.operador_home_mod_paintball)
                            else getString(R.string.operador_home_mod_airsoft)
                        }
                        val item = LayoutInflater.from(this).inflate(R.layout.item_jogo_solicitar, lista, false)
                        item.findViewById<TextView>(R.id.item_solicitar_jogo_nome).text = nome
                        item.findViewById<TextView>(R.id.item_solicitar_jogo_tipo).text = tipo
                        // Each button's lambda captures its own idJogo, so pressing a card
                        // requests that game only.
                        item.findViewById<Button>(R.id.item_solicitar_btn).setOnClickListener {
                            solicitarEntrada(idJogo)
                        }
                        lista.addView(item)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.solicitar_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.solicitar_msg).text =
                        getString(R.string.operador_home_network_retry)
                    findViewById<TextView>(R.id.solicitar_msg).visibility = View.VISIBLE
                }
            }
        }.start()
    }

    /**
     * Sends the token and game id, then reports the outcome in a toast. The spinner is turned on
     * here and hidden in every outcome below.
     */
    private fun solicitarEntrada(idJogo: Int) {
        val token = getSharedPreferences("havok", MODE_PRIVATE)
            .getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.solicitar_loading)
        loading.visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogo)
                val conn = URL(ApiConfig.getBaseUrl(this) + "/api/solicitacoes_jogo/criar_app.php")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(conn)
                conn.doOutput = true
                // Same disconnect-in-finally pattern as the list request, so a failed write or
                // read still closes the connection.
                val text = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(text.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    val okApi = json.optBoolean("ok", false)
                    if (okApi) {
                        Toast.makeText(
                            this,
                            json.optString("mensagem", getString(R.string.operador_home_request_sent)),
                            Toast.LENGTH_LONG
                        ).show()
                        // After an accepted request the list is fetched again, so it shows the
                        // server's current state.
                        carregarJogos()
                    } else {
                        // A refused request shows the server's "erro" text when present, or the
                        // local send-failure text, without reloading.
                        val msg = json.optString("erro", getString(R.string.operador_sol_send_fail))
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                // Network failures and unparseable replies both end here with the same connection
                // toast.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.solicitar_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.operador_conv_connection), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
