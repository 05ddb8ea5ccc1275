/*
 * Shows a GM screen where the user picks a game from a spinner and then sees the operators in that
 * game. On create, carregarJogos posts the stored token on a background thread and fills
 * listaJogos with a placeholder at index 0 followed by (id, nome) pairs. It then binds the names
 * to the spinner. Pressing continue runs continuar, which maps the spinner position back through
 * listaJogos, stores the id in idJogoSelecionado and calls carregarOperadores. That method posts
 * the token and game id, then hands the parsed rows to preencherLista on the UI thread. Neither
 * request starts unless a token is stored under "token" in the "havok" preferences.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tela GM: listar operadores de um jogo selecionado (escolha + continuar).
 */
class GmOperadoresActivity : HavokBaseActivity() {

    /**
     * Id of the game confirmed by continuar. 0 means none, and carregarOperadores refuses to run
     * while it is 0 or less.
     */
    private var idJogoSelecionado: Int = 0
    /**
     * Runs parallel to the spinner: spinner position i maps to listaJogos[i], and index 0 is the
     * placeholder entry. Stays empty until the first successful game load.
     */
    private var listaJogos: List<Pair<Int, String>> = emptyList() // id, nome

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_operadores)

        findViewById<ImageButton>(R.id.operadores_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.operadores_continuar).setOnClickListener { continuar() }
        carregarJogos()
    }

    private fun carregarJogos() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // With no stored token this returns silently and the spinner stays empty, so continuar
        // later shows the "load games first" toast.
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.operadores_loading).visibility = View.VISIBLE

        // Network I/O runs on a plain thread. Every view change is posted back with runOnUiThread.
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val url = URL("$baseUrl/api/jogo/listar_gm_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    // The body is written and the writer closed inside apply, so the request is
                    // fully sent before responseCode is read.
                    OutputStreamWriter(outputStream).use { w ->
                        w.write(JSONObject().put("token", token).toString())
                    }
                }
                // Non-2xx responses are still read from the error stream so a JSON error body can
                // be parsed. A missing error stream becomes "{}", which yields only the
                // placeholder. disconnect runs in finally even if reading throws.
                val body = try {
                    val code = conn.responseCode
                    if (code in 200..299) {
                        conn.inputStream.bufferedReader().readText()
                    } else {
                        conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                    }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(body.trim())
                val arr = json.optJSONArray("jogos") ?: JSONArray()
                val lista = mutableListOf<Pair<Int, String>>()
                // The placeholder at index 0 keeps spinner positions aligned with the list. For
                // example, if the server returns ids 7 and 9, lista is [(0, placeholder), (7,
                // ...), (9, ...)], so spinner position 2 means id 9.
                lista.add(0 to "Selecione um jogo...")
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // getInt throws if an entry has no numeric "id", which sends the whole load to
                    // the catch block. A missing name becomes an empty string.
                    lista.add(o.getInt("id") to o.optString("nome", ""))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operadores_loading).visibility = View.GONE
                    // Assigned on the UI thread, the same thread on which continuar reads it.
                    listaJogos = lista
                    findViewById<Spinner>(R.id.operadores_jogo).apply {
                        adapter = ArrayAdapter(
                            this@GmOperadoresActivity,
                            R.layout.spinner_item_havok,
                            lista.map { it.second }
                        ).also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
                        setSelection(0)
                    }
                }
            } catch (e: Exception) {
                // Network errors and malformed JSON both end here. The progress bar is hidden and
                // listaJogos keeps its previous value.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operadores_loading).visibility = View.GONE
                    Toast.makeText(
                        this@GmOperadoresActivity,
                        getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.start()
    }

    private fun continuar() {
        // Empty only when no game load has ever succeeded.
        if (listaJogos.isEmpty()) {
            Toast.makeText(
                this,
                getString(R.string.gm_carregue_os_jogos_primeiro),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        val idx = findViewById<Spinner>(R.id.operadores_jogo).selectedItemPosition
        // selectedItemPosition is -1 when nothing is selected. The range check also guards the
        // index into listaJogos.
        if (idx < 0 || idx >= listaJogos.size) {
            Toast.makeText(
                this,
                getString(R.string.gm_selecione_um_jogo),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Position 0 is the placeholder and maps to 0, which the next check rejects with the same
        // toast as an invalid position.
        idJogoSelecionado = if (idx == 0) 0 else listaJogos[idx].first
        if (idJogoSelecionado <= 0) {
            Toast.makeText(
                this,
                getString(R.string.gm_selecione_um_jogo),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Reveals the content block before the load finishes, while the progress bar is shown.
        findViewById<LinearLayout>(R.id.operadores_block_conteudo).visibility = View.VISIBLE
        carregarOperadores()
    }

    private fun carregarOperadores() {
        if (idJogoSelecionado <= 0) return
        // Snapshot of the id, compared again on the UI thread once the response arrives.
        val idJogo = idJogoSelecionado
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.operadores_loading).visibility = View.VISIBLE

        Thread {
            try {
                // The game id is captured when the request starts. A later
                // selection does not change a request already in flight.
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)
                val baseUrl = ApiConfig.getBaseUrl(this)
                val url = URL("$baseUrl/api/gm/operadores_listar_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    OutputStreamWriter(outputStream).use { it.write(body.toString()) }
                }
                val raw = try {
                    val code = conn.responseCode
                    if (code in 200..299) {
                        conn.inputStream.bufferedReader().readText()
                    } else {
                        conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                    }
                } finally {
                    conn.disconnect()
                }

                // Error bodies are parsed too. Success is decided by the "ok" flag on the UI
                // thread, not by the HTTP status.
                val json = JSONObject(raw.trim())
                val operadores = mutableListOf<JSONObject>()
                val arr = json.optJSONArray("operadores") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    operadores.add(arr.getJSONObject(i))
                }
                // When the server omits "total", the parsed row count is used. For example, 3 rows
                // with no total show "3 operador(es)".
                val total = json.optInt("total", operadores.size)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operadores_loading).visibility = View.GONE
                    // Drops stale responses after hiding the progress bar. For example, a request
                    // for game 7 is in flight and the user continues with game 9. The response for
                    // 7 compares 7 != 9 and returns without touching the list.
                    if (idJogo != idJogoSelecionado) return@runOnUiThread
                    // A missing "ok" counts as failure. The server's "erro" text is shown and the
                    // current list is left unchanged.
                    if (!json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    preencherLista(operadores, total)
                }
            } catch (e: Exception) {
                // Unlike the success path, this does not check whether the game is still selected
                // before showing the toast.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operadores_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun preencherLista(operadores: List<JSONObject>, total: Int) {
        val container = findViewById<LinearLayout>(R.id.operadores_lista_container)
        val msg = findViewById<TextView>(R.id.operadores_msg_lista)
        val totalTv = findViewById<TextView>(R.id.operadores_total)
        // Clearing first keeps rows from a previously shown game from piling up.
        container.removeAllViews()

        // The total is shown even when the list below is empty.
        totalTv.text = "$total operador(es)"

        if (operadores.isEmpty()) {
            msg.visibility = View.VISIBLE
            msg.text = "Nenhum operador neste jogo."
            return
        }
        msg.visibility = View.GONE

        for (op in operadores) {
            // The container is passed as parent with attachToRoot false so the item layout's
            // params apply. The view is then added explicitly below.
            val v = LayoutInflater.from(this).inflate(R.layout.item_operador_jogo, container, false)
            v.findViewById<TextView>(R.id.item_operador_nome).text = op.optString("nome", "—")
            // An empty army name is displayed as a dash.
            val exercito = op.optString("exercito_nome", "")
            v.findViewById<TextView>(R.id.item_operador_exercito).text =
                "Exército: " + (if (exercito.isNullOrEmpty()) "—" else exercito)
            v.findViewById<TextView>(R.id.item_operador_status).text =
                "Status: " + op.optString("status", "—")
            v.findViewById<TextView>(R.id.item_operador_origem).text =
                "Entrada: " + op.optString("origem_entrada", "—")
            container.addView(v)
        }
    }
}
