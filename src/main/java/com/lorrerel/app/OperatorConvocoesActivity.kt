/*
 * Shows the operator's convocações fetched from a PHP API and lets the operator accept or refuse
 * each pending one. Every network call runs on a plain background Thread. That thread reads the
 * "token" string from the "havok" SharedPreferences, POSTs it as JSON, parses the JSON reply and
 * touches views only inside runOnUiThread. The list loads in onCreate and again on every onResume.
 * A successful accept or refuse calls carregarConvocoes again, so each row's status and buttons
 * come from the server rather than being changed locally.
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
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Convocações para o operador (API PHP). */
class OperatorConvocoesActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_convocoes)
        findViewById<ImageButton>(R.id.operator_conv_back).setOnClickListener { finish() }
        carregarConvocoes()
    }

    /**
     * Runs right after onCreate on first start and again each time the activity comes back to the
     * foreground, so returning to the screen fetches the list again.
     */
    override fun onResume() {
        super.onResume()
        carregarConvocoes()
    }

    /**
     * Without a stored token this returns before touching any view, leaving whatever is already
     * shown. The views are looked up here on the main thread and captured by the worker's
     * closures, which use them only inside runOnUiThread.
     */
    private fun carregarConvocoes() {
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.operator_conv_loading)
        val msg = findViewById<TextView>(R.id.operator_conv_msg)
        val lista = findViewById<LinearLayout>(R.id.operator_conv_lista)
        loading.visibility = View.VISIBLE
        msg.text = getString(R.string.operador_conv_loading)
        // Clearing before the request means old rows vanish while loading and stay gone if the
        // request fails.
        lista.removeAllViews()

        Thread {
            try {
                val body = JSONObject().put("token", token)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/convocar/listar_operador_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                // The connection is disconnected in finally whether writing or reading throws; the
                // exception still reaches the outer catch, which shows the connection-error text.
                val resp = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    // A blank body becomes "{}", which parses but has no "ok", so it takes the
                    // load-error branch rather than the connection-error one.
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                // A reply that is not a JSON object throws here and ends in the catch below.
                val json = JSONObject(resp.trim())
                // A missing or non-array "convocacoes" counts as empty. The items are copied out
                // on the worker thread so the UI block only iterates.
                val arr = json.optJSONArray("convocacoes") ?: JSONArray()
                val items = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    items.add(arr.getJSONObject(i))
                }

                runOnUiThread {
                    loading.visibility = View.GONE
                    // The ok flag is checked before emptiness: a reply of {"ok":false,"erro":"x"}
                    // shows "x", while {"ok":true,"convocacoes":[]} shows the no-items text.
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("erro", getString(R.string.operador_conv_load_error))
                        return@runOnUiThread
                    }
                    if (items.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = getString(R.string.operador_conv_no_items)
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    // onCreate and onResume both load: the later answer replaces the rows.
                    lista.removeAllViews()
                    for (obj in items) {
                        // getInt requires an id on every item, while optString supplies defaults
                        // for a missing game name or status.
                        val id = obj.getInt("id")
                        val jogo = obj.optString("nome_jogo", getString(R.string.operador_home_game_default))
                        val status = obj.optString("status", "pendente")
                        val row = LayoutInflater.from(this@OperatorConvocoesActivity)
                            .inflate(R.layout.item_operator_convocacao, lista, false)
                        row.findViewById<TextView>(R.id.item_op_conv_jogo).text = jogo
                        row.findViewById<TextView>(R.id.item_op_conv_status).text =
                            getString(R.string.operador_conv_status, status)
                        val btnOk = row.findViewById<Button>(R.id.item_op_conv_aceitar)
                        val btnNo = row.findViewById<Button>(R.id.item_op_conv_recusar)
                        // Only the exact string "pendente", which is also the default when status
                        // is missing, shows the two buttons. Any other value, including a
                        // different letter case, hides them. Each listener captures its own row's
                        // id.
                        if (status == "pendente") {
                            btnOk.visibility = View.VISIBLE
                            btnNo.visibility = View.VISIBLE
                            btnOk.setOnClickListener { aceitarConvocacao(id) }
                            btnNo.setOnClickListener { recusarConvocacao(id) }
                        } else {
                            btnOk.visibility = View.GONE
                            btnNo.visibility = View.GONE
                        }
                        lista.addView(row)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.visibility = View.VISIBLE
                    msg.text = getString(R.string.operador_conv_connection_error)
                }
            }
        }.start()
    }

    /**
     * Sends the token and the convocação id to the accept endpoint. Only the progress bar changes
     * while the request runs; the rows stay as they are until the reload.
     */
    private fun aceitarConvocacao(convId: Int) {
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.operator_conv_loading)
        loading.visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id", convId)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/convocar/aceitar_app.php")
                val conn = url.openConnection() as HttpURLConnection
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
                runOnUiThread {
                    loading.visibility = View.GONE
                    // On success the "mensagem" text (or a fallback) is toasted and the whole list
                    // reloads, showing the progress bar and clearing the rows again. When ok is
                    // false, nothing reloads.
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(
                            this,
                            json.optString("mensagem", getString(R.string.operador_conv_accepted)),
                            Toast.LENGTH_SHORT
                        ).show()
                        carregarConvocoes()
                    } else {
                        Toast.makeText(
                            this,
                            json.optString("erro", getString(R.string.operador_conv_accept_fail)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // Any network, parse or other exception ends here with a generic connection toast,
                // and the list is left unchanged.
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.operador_conv_connection), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Same request and reply handling as aceitarConvocacao; the two differ only in the endpoint
     * path and the string resources used for messages.
     */
    private fun recusarConvocacao(convId: Int) {
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.operator_conv_loading)
        loading.visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id", convId)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/convocar/recusar_app.php")
                val conn = url.openConnection() as HttpURLConnection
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
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(
                            this,
                            json.optString("mensagem", getString(R.string.operador_conv_declined)),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Reloading after a refusal lets the server's new status hide that row's
                        // buttons.
                        carregarConvocoes()
                    } else {
                        Toast.makeText(
                            this,
                            json.optString("erro", getString(R.string.operador_conv_decline_fail)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.operador_conv_connection), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
