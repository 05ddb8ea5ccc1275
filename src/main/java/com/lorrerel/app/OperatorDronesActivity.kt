/*
 * Shows the signed-in player's drones for the active game and lets them copy a live-stream
 * address. onCreate wires the buttons and list taps, then calls carregarDrones, which reads the
 * token and game id from shared preferences and posts them from a background thread. Back on the
 * UI thread it stores the parsed drones in listaDrones and hands the same list to DronesAdapter. A
 * tap on a drone with a positive id_sessao opens mostrarOpcoesTransmissao, whose first option
 * calls obterUrlIngestao to fetch the address, copy it to the clipboard and show it in a dialog.
 */
package com.lorrerel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lista os drones do usuário no jogo. Drones com transmissão ao vivo permitem copiar o endereço para enviar o vídeo.
 */
class OperatorDronesActivity : AppCompatActivity() {

    private var listView: ListView? = null
    private var msgView: TextView? = null
    /**
     * Must hold the same list the adapter shows so a tapped position maps to its row; it starts
     * empty, so a tap before loading finishes finds nothing.
     */
    private var listaDrones: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_drones)
        listView = findViewById(R.id.drones_lista)
        msgView = findViewById(R.id.drones_msg)

        findViewById<View>(R.id.drones_btn_voltar).setOnClickListener { finish() }
        findViewById<View>(R.id.drones_btn_ver_streams).setOnClickListener {
            startActivity(Intent(this, OperatorDroneStreamActivity::class.java))
        }

        listView?.setOnItemClickListener { _, _, position, _ ->
            val dr = listaDrones.getOrNull(position) ?: return@setOnItemClickListener
            // A missing id_sessao reads as 0, so that drone counts as not streaming, matching the
            // status text built in DronesAdapter.
            val idSessao = dr.optInt("id_sessao", 0)
            val nome = dr.optString("nome", "Drone")
            if (idSessao > 0) {
                mostrarOpcoesTransmissao(idSessao, nome)
            } else {
                Toast.makeText(this, "Peça ao Game Master para iniciar a transmissão no painel.", Toast.LENGTH_LONG).show()
            }
        }

        carregarDrones()
    }

    private fun carregarDrones() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // A missing token becomes "", so the single isEmpty check below covers both absent and
        // blank tokens.
        val token = prefs.getString("token", null) ?: ""
        // The default 0 means no game is stored, and it fails the jogoId <= 0 check.
        val jogoId = prefs.getInt("jogo_id", 0)
        if (token.isEmpty() || jogoId <= 0) {
            msgView?.visibility = View.VISIBLE
            msgView?.text = "Você precisa estar em um jogo ativo para ver seus drones."
            return
        }
        // Hides any earlier message before the new request starts.
        msgView?.visibility = View.GONE
        // The request runs on a plain thread because Android rejects network calls on the main
        // thread; every view change goes back through runOnUiThread.
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val url = URL("$baseUrl/api/drone/meus_drones_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val resp = try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Both timeouts are in milliseconds, so connecting and reading each get 10
                    // seconds.
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    val body = JSONObject().put("token", token).put("id_jogo", jogoId)
                    // use closes the writer, which flushes the JSON body before the response is
                    // read.
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    val code = conn.responseCode
                    // A blank body becomes "{}", which has no "ok", so the user sees the load error
                    // rather than the empty-list message.
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    // Disconnects even when writing or reading throws; the exception then reaches
                    // the outer catch.
                    conn.disconnect()
                }
                // A body that is not a JSON object makes JSONObject throw, which ends in the
                // connection-error message.
                val json = JSONObject(resp.trim())
                val ok = json.optBoolean("ok", false)
                // A response without a drones array counts as an empty list.
                val arr = json.optJSONArray("drones") ?: JSONArray()
                val list = mutableListOf<JSONObject>()
                // getJSONObject throws if any element is not an object, so one bad entry fails the
                // whole load.
                for (i in 0 until arr.length()) list.add(arr.getJSONObject(i))
                runOnUiThread {
                    // When ok is false, listaDrones and the adapter are left as they were, and
                    // only the server's erro text or a default message is shown.
                    if (!ok) {
                        msgView?.visibility = View.VISIBLE
                        msgView?.text = json.optString("erro", "Erro ao carregar drones.")
                        return@runOnUiThread
                    }
                    // Set together with the adapter so tap positions and rows stay aligned.
                    listaDrones = list
                    listView?.adapter = DronesAdapter(list)
                    if (list.isEmpty()) {
                        msgView?.visibility = View.VISIBLE
                        msgView?.text = "Nenhum drone seu neste jogo. O GM cadastra drones no painel web."
                    } else {
                        msgView?.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    msgView?.visibility = View.VISIBLE
                    msgView?.text = "Erro ao carregar drones. Verifique a conexão."
                    // The toast adds the exception's own message to the general text shown above.
                    Toast.makeText(this, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun mostrarOpcoesTransmissao(idSessao: Int, nomeDrone: String) {
        // Index 0 starts the copy; Cancelar at index 1 falls to the else branch and does nothing
        // but close the list.
        val opcoes = arrayOf<CharSequence>(
            "Copiar endereço para enviar o vídeo",
            "Cancelar"
        )
        AlertDialog.Builder(this)
            .setTitle(nomeDrone)
            .setItems(opcoes) { _, which ->
                when (which) {
                    0 -> obterUrlIngestao(idSessao, nomeDrone)
                    else -> { }
                }
            }
            .setNegativeButton("Fechar", null)
            .showWithHavokMapStyle()
    }

    private fun obterUrlIngestao(idSessao: Int, nomeDrone: String) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // With no stored token this returns silently, unlike carregarDrones, which shows a
        // message.
        val token = prefs.getString("token", null) ?: return
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val url = URL("$baseUrl/api/drone/ingestao_obter_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // Sends only the session id; the address comes back from the server and is not
                // built here.
                val body = JSONObject().put("token", token).put("id_sessao", idSessao)
                val resp = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                val ok = json.optBoolean("ok", false)
                // Defaults to "", so a reply with ok true but no address still takes the error
                // branch.
                val urlIngestao = json.optString("url_ingestao", "")
                runOnUiThread {
                    // Skips all UI work if the user left the screen while the request was running.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // If the clipboard service is not a ClipboardManager, the safe cast skips the
                    // copy, but the toast and dialog still show the address.
                    if (ok && urlIngestao.isNotEmpty()) {
                        (getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager)
                            ?.setPrimaryClip(ClipData.newPlainText("url_ingestao", urlIngestao))
                        Toast.makeText(this@OperatorDronesActivity, "Endereço copiado para a área de transferência.", Toast.LENGTH_LONG).show()
                        AlertDialog.Builder(this@OperatorDronesActivity)
                            .setTitle("Endereço para enviar o vídeo")
                            .setMessage("Cole este endereço na app da sua câmara para enviar o vídeo:\n\n$urlIngestao\n\nPara ver transmissões ao vivo (regras do servidor), use «Transmissões ao vivo» neste ecrã ou no menu Drone do mapa. Para posição GPS do drone, use o mapa.")
                            .setPositiveButton("OK", null)
                            .showWithHavokMapStyle()
                    } else {
                        // Shows the server's erro text when present, otherwise a generic message.
                        Toast.makeText(this@OperatorDronesActivity, json.optString("erro", "Erro ao obter o endereço."), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@OperatorDronesActivity, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Each row's item id is just its position, and getItem returns the raw JSONObject.
     */
    private inner class DronesAdapter(private val list: List<JSONObject>) : BaseAdapter() {
        override fun getCount(): Int = list.size
        override fun getItem(position: Int): Any = list[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when one is given; both text fields are set on every call, so
            // reused rows never keep an earlier drone's text.
            val view = convertView ?: LayoutInflater.from(this@OperatorDronesActivity).inflate(R.layout.item_drone, parent, false)
            val dr = list[position]
            view.findViewById<TextView>(R.id.item_drone_nome).text = dr.optString("nome", "Drone")
            val idSessao = dr.optInt("id_sessao", 0)
            // Uses the same id_sessao > 0 test as the tap handler, so only rows marked as
            // streaming open the copy dialog.
            view.findViewById<TextView>(R.id.item_drone_status).text = if (idSessao > 0) "Transmissão ao vivo — toque para copiar o endereço" else "Sem transmissão ao vivo"
            return view
        }
    }
}
