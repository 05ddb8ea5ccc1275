/*
 * Runs a two-level game-master screen. It first lists games with pending entry requests, then
 * shows one game's pending requests, each of which can be approved or rejected. Each network step
 * starts a new background thread that POSTs a JSON body with the saved token, parses the JSON
 * reply and applies results through runOnUiThread. idJogoAtual tells which level is shown and
 * steers the back button and reloads. listaExercitos and listaMercenarios are filled by the
 * request load and read by the approval dialog, so that load must finish first.
 */
package com.lorrerel.app

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.bufferedReader
import kotlin.io.readText
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * GM: solicitações de entrada nos jogos (pendentes). Aprovar associa ao exército/mercenário; rejeitar atualiza status.
 */
class GmSolicitacoesActivity : HavokBaseActivity() {

    /**
     * Id of the game whose requests are shown; 0 means the game list is shown instead, and
     * carregarSolicitacoes does nothing while it is 0 or less.
     */
    private var idJogoAtual = 0
    /**
     * Name of the open game, set with idJogoAtual and cleared with it when going back.
     */
    private var nomeJogoAtual = ""
    /**
     * Value and label pairs for the approval dialog; after a load, index 0 holds an empty-value
     * placeholder and each army uses its name as both value and label, so the name is what reaches
     * the server.
     */
    private var listaExercitos: List<Pair<String, String>> = emptyList()
    /**
     * Mercenary ids with labels prefixed "Mercenários - "; there is no placeholder here, and a
     * chosen id is sent as "mercenario:<id>".
     */
    private var listaMercenarios: List<Pair<Int, String>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_solicitacoes)
        // Back works in two steps: from a game's requests it returns to the game list and reloads
        // it, and only from the game list does it close the activity.
        findViewById<ImageButton>(R.id.solicitacoes_back).setOnClickListener {
            if (idJogoAtual > 0) {
                idJogoAtual = 0
                nomeJogoAtual = ""
                findViewById<LinearLayout>(R.id.solicitacoes_lista_jogos).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.solicitacoes_block_detalhe).visibility = View.GONE
                // Reloading here refreshes the pending counts, which may have changed after
                // approvals or rejections in the detail view.
                carregarJogos()
            } else {
                finish()
            }
        }
        carregarJogos()
    }

    /**
     * Fetches the games that have pending requests and builds one row per game, each with a button
     * that opens that game's requests.
     */
    private fun carregarJogos() {
        // Without a saved token the method returns before touching the UI, so the screen stays as
        // it was.
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.solicitacoes_msg).text = getString(R.string.gm_common_loading)
        // Clearing first keeps repeated loads, such as the one from the back button, from stacking
        // duplicate rows.
        findViewById<LinearLayout>(R.id.solicitacoes_lista_jogos).removeAllViews()
        Thread {
            try {
                val body = JSONObject().put("token", token)
                val conn = URL(ApiConfig.getBaseUrl(this) + "/api/solicitacoes_jogo/jogos_com_pendentes_app.php").openConnection() as HttpURLConnection
                val str = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    // Success codes read the body and other codes read the error stream; if that
                    // stream is null the text falls back to "{}", which has no "ok" key, so the UI
                    // shows the "Erro ao carregar." fallback.
                    val code = conn.responseCode
                    (if (code in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8) else conn.errorStream?.bufferedReader(Charsets.UTF_8))?.use { it.readText() } ?: "{}"
                } finally {
                    // disconnect sits in finally so the connection is released even when writing
                    // or reading throws; the exception still reaches the outer catch.
                    conn.disconnect()
                }
                // A reply that is not a JSON object throws here and ends in the catch, which shows
                // the connection-error message.
                val json = JSONObject(str.trim())
                val jogos = json.optJSONArray("jogos") ?: JSONArray()
                val listaJogos = (0 until jogos.length()).map { jogos.getJSONObject(it) }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.GONE
                    val container = findViewById<LinearLayout>(R.id.solicitacoes_lista_jogos)
                    val msg = findViewById<TextView>(R.id.solicitacoes_msg)
                    // The "ok" flag is checked before the list, so a failure reply shows its
                    // "erro" text even if it also carried games.
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("erro", "Erro ao carregar.")
                        return@runOnUiThread
                    }
                    if (listaJogos.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = getString(R.string.gm_solicit_none_pending_games)
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    for (obj in listaJogos) {
                        val idJogo = obj.getInt("id")
                        val nomeJogo = obj.optString("nome", "Jogo")
                        val total = obj.optInt("total_solicitacoes", 0)
                        val row = LayoutInflater.from(this).inflate(R.layout.item_solicitacao_jogo, container, false)
                        row.findViewById<TextView>(R.id.item_solic_jogo_nome).text = nomeJogo
                        row.findViewById<TextView>(R.id.item_solic_jogo_total).text = "$total solicitações pendentes"
                        row.findViewById<Button>(R.id.item_solic_jogo_ver).setOnClickListener {
                            // idJogo and nomeJogo are captured per row, so each button opens its
                            // own game.
                            abrirSolicitacoesDoJogo(idJogo, nomeJogo)
                        }
                        container.addView(row)
                    }
                }
            } catch (_: Exception) {
                // Network, stream and JSON failures on the background thread all end here with one
                // generic connection message.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.solicitacoes_msg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.solicitacoes_msg).text = getString(R.string.gm_common_connection_error)
                }
            }
        }.start()
    }

    /**
     * Stores the chosen game so carregarSolicitacoes and the back button know which game is open,
     * then swaps the list block for the detail block.
     */
    private fun abrirSolicitacoesDoJogo(idJogo: Int, nomeJogo: String) {
        idJogoAtual = idJogo
        nomeJogoAtual = nomeJogo
        findViewById<LinearLayout>(R.id.solicitacoes_lista_jogos).visibility = View.GONE
        findViewById<LinearLayout>(R.id.solicitacoes_block_detalhe).visibility = View.VISIBLE
        findViewById<TextView>(R.id.solicitacoes_jogo_nome).text = nomeJogo
        carregarSolicitacoes()
    }

    private fun carregarSolicitacoes() {
        // This guard also stops the reload that follows a successful approve or reject once the
        // user has gone back to the game list.
        if (idJogoAtual <= 0) return
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.solicitacoes_lista_solic).removeAllViews()
        Thread {
            try {
                // idJogoAtual is read when the background thread builds the body, not when the
                // method is called.
                val body = JSONObject().put("token", token).put("id_jogo", idJogoAtual)
                val conn = URL(ApiConfig.getBaseUrl(this) + "/api/solicitacoes_jogo/listar_app.php").openConnection() as HttpURLConnection
                val str = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    val code = conn.responseCode
                    (if (code in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8) else conn.errorStream?.bufferedReader(Charsets.UTF_8))?.use { it.readText() } ?: "{}"
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(str.trim())
                val arr = json.optJSONArray("solicitacoes") ?: JSONArray()
                val exercitos = json.optJSONArray("exercitos") ?: JSONArray()
                val mercenarios = json.optJSONArray("mercenarios") ?: JSONArray()
                // Puts an empty-value placeholder first, matching the offset used in
                // mostrarDialogAprovar; armies A and B give ["" to placeholder, "A" to "A", "B" to
                // "B"].
                val novosExercitos = mutableListOf<Pair<String, String>>().apply {
                    add("" to "— Escolha exército ou mercenário —")
                    for (i in 0 until exercitos.length()) {
                        val o = exercitos.getJSONObject(i)
                        add((o.optString("nome", "")) to (o.optString("nome", "")))
                    }
                }
                val novosMercenarios = mutableListOf<Pair<Int, String>>().apply {
                    for (i in 0 until mercenarios.length()) {
                        val o = mercenarios.getJSONObject(i)
                        // getInt throws if a mercenary lacks an integer "id", which sends the
                        // whole load to the catch.
                        add(o.getInt("id") to "Mercenários - ${o.optString("nome", "")}")
                    }
                }
                runOnUiThread {
                    // Both lists are replaced whole on the UI thread, where the approval dialog
                    // also reads them.
                    listaExercitos = novosExercitos
                    listaMercenarios = novosMercenarios
                    findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.GONE
                    val container = findViewById<LinearLayout>(R.id.solicitacoes_lista_solic)
                    // Only entries whose "status" is exactly "pendente" are shown; a missing
                    // status reads as "" and is dropped.
                    val pendentes = (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optString("status", "") == "pendente" }
                    if (pendentes.isEmpty()) {
                        container.addView(
                            TextView(this).apply {
                                text = getString(R.string.gm_nenhuma_solicitacao_pendente)
                                setTextColor(this.resources.getColor(R.color.havok_text_muted, null))
                                // setPadding takes raw pixels, not dp.
                                setPadding(0, 16, 0, 16)
                            },
                        )
                        return@runOnUiThread
                    }
                    for (obj in pendentes) {
                        val id = obj.getInt("id")
                        val operador = obj.optString("operador", "")
                        val criadoEm = obj.optString("criado_em", "")
                        val row = LayoutInflater.from(this).inflate(R.layout.item_solicitacao_entrada, container, false)
                        row.findViewById<TextView>(R.id.item_solic_operador).text = operador
                        row.findViewById<TextView>(R.id.item_solic_data).text = criadoEm
                        // Approve opens the target dialog and reject opens a confirmation dialog;
                        // both end in atualizarSolicitacao.
                        row.findViewById<Button>(R.id.item_solic_aprovar).setOnClickListener { mostrarDialogAprovar(id) }
                        row.findViewById<Button>(R.id.item_solic_rejeitar).setOnClickListener { rejeitar(id) }
                        container.addView(row)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.GONE
                    // The old rows were already cleared before the request, so after a failure the
                    // list stays empty and only the toast explains why.
                    Toast.makeText(this, getString(R.string.gm_erro_ao_carregar_solicitacoes), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Asks which army or mercenary group the approved player joins, building the spinner from the
     * lists that carregarSolicitacoes loaded.
     */
    private fun mostrarDialogAprovar(idSolicitacao: Int) {
        // drop(1) removes the stored placeholder so the dialog can put its own "— Escolha —" at
        // position 0.
        val labelsExercitos = listaExercitos.drop(1).map { it.second }
        val labels = labelsExercitos + listaMercenarios.map { it.second }
        // With no armies and no mercenaries there is nothing to choose, so approval is sent at
        // once with no target.
        if (labels.isEmpty()) {
            aprovar(idSolicitacao, null)
            return
        }
        val adapter = ArrayAdapter(this, R.layout.spinner_item_havok, listOf("— Escolha —") + labels)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        val spinner = Spinner(this).apply { this.adapter = adapter }
        val d = AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_aprovar_solicitacao))
            .setMessage(getString(R.string.gm_vincular_a_qual_exercito_ou_mercenario))
            .setView(spinner)
            .setPositiveButton(getString(R.string.gm_aprovar)) { _, _ ->
                val idx = spinner.selectedItemPosition
                // With armies A and B and one mercenary with id 7, positions are 0 placeholder, 1
                // A, 2 B and 3 the mercenary; position 1 sends "A", position 3 gives j = 3 - 1 - 2
                // = 0 and sends "mercenario:7", and position 0 sends nothing.
                val value: String? = when {
                    // Leaving the placeholder selected still approves, only without a target.
                    idx <= 0 -> null
                    // listaExercitos keeps its own placeholder at index 0, so the spinner position
                    // maps straight onto it with no shift.
                    idx <= labelsExercitos.size -> listaExercitos[idx].first
                    else -> {
                        // Position 0 is the placeholder; mercenaries follow the armies
                        val j = idx - 1 - labelsExercitos.size
                        // The range check yields null instead of throwing when the position falls
                        // outside the mercenary list.
                        if (j in listaMercenarios.indices) "mercenario:" + listaMercenarios[j].first.toString() else null
                    }
                }
                aprovar(idSolicitacao, value)
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .create()
        d.show()
    }

    /**
     * Approval is a status update to "aprovado" that carries the optional target.
     */
    private fun aprovar(idSolicitacao: Int, exercito: String?) {
        atualizarSolicitacao(idSolicitacao, "aprovado", exercito)
    }

    /**
     * Rejection asks for confirmation first and never sends a target.
     */
    private fun rejeitar(idSolicitacao: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_rejeitar))
            .setMessage(getString(R.string.gm_deseja_rejeitar_esta_solicitacao))
            .setPositiveButton(getString(R.string.gm_rejeitar)) { _, _ -> atualizarSolicitacao(idSolicitacao, "rejeitado", null) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Sends the new status for one request. On an "ok" reply it shows a toast and reloads the list
     * so the handled request drops out; otherwise it shows the server's "erro" text.
     */
    private fun atualizarSolicitacao(id: Int, status: String, exercito: String?) {
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id", id).put("status", status)
                // When there is no target the key is left out of the body, not sent as null.
                if (exercito != null) body.put("exercito", exercito)
                val conn = URL(ApiConfig.getBaseUrl(this) + "/api/solicitacoes_jogo/atualizar_app.php").openConnection() as HttpURLConnection
                val str = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    val code = conn.responseCode
                    (if (code in 200..299) conn.inputStream.bufferedReader(Charsets.UTF_8) else conn.errorStream?.bufferedReader(Charsets.UTF_8))?.use { it.readText() } ?: "{}"
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(str.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        // The toast text follows the status that was sent, not anything in the
                        // reply.
                        Toast.makeText(this, if (status == "aprovado") "Solicitação aprovada." else "Solicitação rejeitada.", Toast.LENGTH_SHORT).show()
                        carregarSolicitacoes()
                    } else {
                        Toast.makeText(this, json.optString("erro", "Erro."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.solicitacoes_loading).visibility = View.GONE
                    // A connection failure only hides the spinner and shows a toast; the list is
                    // not reloaded.
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
