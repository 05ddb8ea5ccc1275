/*
 * Lets a gamemaster choose a game, list its operators grouped by army, and give each one a field
 * specialist role for QRCOLD reading, then save those roles. onCreate loads the game list into a
 * spinner, and if a game id came in through the intent extra, that load goes on to call
 * carregarDados by itself. carregarDados posts the token and game id, then passes the response to
 * montarUi, which builds one card per group and one spinner per operator and records each spinner
 * in spinnerPorOperador. salvar turns those spinners into an operator-id-to-role map, posts it,
 * and reloads when the save succeeds. Each request runs on a plain Thread, returns to the UI
 * through runOnUiThread, and first offers a 403 trial response to GamemasterRegraHelper.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gamemaster: função do operador só para campo QRCOLD (especialista_campo).
 */
class GmOperadoresEspecialistaQrcoldActivity : HavokBaseActivity() {

    /**
     * Game id used for loading and saving, where 0 means none. It starts from the intent extra and
     * is replaced in carregarDados by a valid spinner choice. salvar reads this field, not the
     * spinner, so picking another game without pressing load still saves to the last loaded game.
     */
    private var idJogoSelecionado = 0
    /**
     * Matches the game spinner entry for entry: index 0 is the placeholder with id 0, so a spinner
     * position is also an index into this list.
     */
    private var listaJogos: List<Pair<Int, String>> = emptyList()
    /**
     * Role options shared by every operator spinner. Index 0 is always the "no role" placeholder,
     * and montarUi replaces the whole list on each load.
     */
    private var opcoesEspecialista: List<String> = listOf("— Sem função —")
    /**
     * Maps operator id to its role spinner. It is cleared before each load and filled by montarUi,
     * and salvar sends only the operators found here. If an id appears twice, the later spinner
     * overwrites the earlier one.
     */
    private val spinnerPorOperador = mutableMapOf<Int, Spinner>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_operadores_especialista_qrcold)

        findViewById<ImageButton>(R.id.gm_esp_qrcold_back).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.gm_esp_qrcold_carregar).setOnClickListener { carregarDados() }
        findViewById<AppCompatButton>(R.id.gm_esp_qrcold_salvar).setOnClickListener { salvar() }

        // An extra of 0 or less leaves no game preselected.
        val idX = intent.getIntExtra(EXTRA_ID_JOGO, 0)
        if (idX > 0) {
            idJogoSelecionado = idX
        }
        carregarJogosSpinner()
    }

    /**
     * A null token makes the caller stop. carregarJogosSpinner stops silently, while carregarDados
     * and salvar show a session toast.
     */
    private fun prefsToken(): String? =
        getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)

    /**
     * Tries the boolean, integer and string forms of "ok" in turn, and any match counts as
     * success. For example, {"ok":1} fails optBoolean but passes optInt, while a missing key fails
     * all three.
     */
    private fun jsonOk(json: JSONObject): Boolean {
        if (json.optBoolean("ok", false)) return true
        if (json.optInt("ok", 0) == 1) return true
        val s = json.optString("ok", "")
        return s.equals("true", ignoreCase = true) || s == "1"
    }

    private fun carregarJogosSpinner() {
        // With no token there is no spinner, no progress bar and no message.
        val token = prefsToken() ?: return
        findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/jogo/listar_gm_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 20000
                    HavokHttp.prepareJsonApiRequest(this)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                OutputStreamWriter(conn.outputStream).use { w ->
                    w.write(JSONObject().put("token", token).toString())
                }
                val code = conn.responseCode
                // A blank body becomes "{}", which parses without "ok", so the spinner ends up
                // holding only the placeholder.
                val body = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // When the helper reports the response as handled, only the lambda runs (it hides
                // the progress bar) and the thread ends there.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, body) {
                        findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    }
                ) {
                    return@Thread
                }
                val json = JSONObject(body.trim())
                // The placeholder at index 0 with id 0 is what lets idJogoDoSpinner treat position
                // 0 as no selection. Games with an id of 0 or less are dropped.
                val items = mutableListOf<Pair<Int, String>>(0 to "Selecione um jogo...")
                if (jsonOk(json)) {
                    val arr = json.optJSONArray("jogos") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val j = arr.getJSONObject(i)
                        val id = j.optInt("id", 0)
                        if (id > 0) items.add(id to j.optString("nome", ""))
                    }
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    // Assigned on the UI thread together with the adapter, so list indexes and
                    // spinner positions stay in step.
                    listaJogos = items
                    val sp = findViewById<Spinner>(R.id.gm_esp_qrcold_jogo)
                    val names = items.map { it.second }
                    val adapter = ArrayAdapter(this, R.layout.spinner_item_havok, names)
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    sp.adapter = adapter
                    // If the preselected id is not in the list, the spinner stays on the
                    // placeholder, but carregarDados falls back to idJogoSelecionado and still
                    // loads it.
                    if (idJogoSelecionado > 0) {
                        val idx = items.indexOfFirst { it.first == idJogoSelecionado }
                        if (idx >= 0) sp.setSelection(idx)
                        carregarDados()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_ao_carregar_jogos), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Example: with listaJogos [(0,placeholder),(7,"A"),(9,"B")], position 2 returns 9 and
     * position 0 returns 0. A position of -1, seen before any adapter is set, also returns 0.
     */
    private fun idJogoDoSpinner(): Int {
        val pos = findViewById<Spinner>(R.id.gm_esp_qrcold_jogo).selectedItemPosition
        if (pos <= 0 || pos >= listaJogos.size) return 0
        return listaJogos[pos].first
    }

    private fun carregarDados() {
        // A valid spinner choice wins; otherwise the previous id is kept, so the first load can
        // run from the intent extra alone.
        val jid = idJogoDoSpinner().takeIf { it > 0 } ?: idJogoSelecionado
        idJogoSelecionado = jid
        if (jid <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        val token = prefsToken() ?: run {
            Toast.makeText(this, getString(R.string.gm_common_session_invalid), Toast.LENGTH_LONG).show()
            return
        }
        // While a load is in progress the map is empty, so a save made during that time sends an
        // empty role map.
        spinnerPorOperador.clear()
        findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.gm_esp_qrcold_block).visibility = View.GONE

        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", jid)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/gm/operadores_especialista_qrcold_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 20000
                    HavokHttp.prepareJsonApiRequest(this)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { w -> w.write(body.toString()) }
                val code = conn.responseCode
                val resp = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, resp) {
                        findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    }
                ) {
                    return@Thread
                }
                // Parsed on the background thread, so bad JSON reaches the catch below instead of
                // the UI block.
                val json = JSONObject(resp.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    if (!jsonOk(json)) {
                        Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    montarUi(json)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conex_o), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Rebuilds the operator list from scratch each time; old views and spinner entries are removed
     * before the new ones are added.
     */
    private fun montarUi(json: JSONObject) {
        val aviso = findViewById<TextView>(R.id.gm_esp_qrcold_aviso)
        val block = findViewById<LinearLayout>(R.id.gm_esp_qrcold_block)
        val grupos = findViewById<LinearLayout>(R.id.gm_esp_qrcold_grupos)
        grupos.removeAllViews()
        spinnerPorOperador.clear()

        val nomeJogo = json.optString("jogo_nome", "")
        findViewById<TextView>(R.id.gm_esp_qrcold_subtitulo).text =
            "Jogo: $nomeJogo — função para leitura QRCOLD"

        // Without the specialist column the migration notice is shown and no spinners are built,
        // so a later save would send an empty map.
        if (!json.optBoolean("tem_coluna_especialista", false)) {
            aviso.visibility = View.VISIBLE
            aviso.text = getString(R.string.gm_execute_database_migration_jogo_operadores_espec)
            block.visibility = View.GONE
            return
        }
        aviso.visibility = View.GONE

        // The placeholder goes first so position 0 means no role. Blank names are skipped, and
        // duplicate names from the server are kept.
        val esp = mutableListOf("— Sem função —")
        val listEsp = json.optJSONArray("lista_especialistas") ?: JSONArray()
        for (i in 0 until listEsp.length()) {
            val v = listEsp.optString(i, "").trim()
            if (v.isNotEmpty()) esp.add(v)
        }
        opcoesEspecialista = esp

        findViewById<TextView>(R.id.gm_esp_qrcold_modalidade).text =
            "Modalidade: ${json.optString("modalidade_rotulo", "Airsoft")}"

        val arrGrupos = json.optJSONArray("grupos") ?: JSONArray()
        // No groups: shows a muted notice and hides the editing block.
        if (arrGrupos.length() == 0) {
            aviso.visibility = View.VISIBLE
            aviso.text = getString(R.string.gm_nenhum_operador_ativo_ou_aprovado_neste_jogo)
            aviso.setTextColor(ContextCompat.getColor(this, R.color.havok_text_muted))
            block.visibility = View.GONE
            return
        }

        for (gi in 0 until arrGrupos.length()) {
            val g = arrGrupos.getJSONObject(gi)
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.havok_panel_bg)
                // Converts 12dp to pixels; at a density of 2.0 this gives 24 px of padding and
                // margin.
                val p = (12 * resources.displayMetrics.density).toInt()
                setPadding(p, p, p, p)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                lp.bottomMargin = (12 * resources.displayMetrics.density).toInt()
                layoutParams = lp
            }
            val tit = TextView(this).apply {
                text = g.optString("exercito_nome", "—")
                setTextColor(ContextCompat.getColor(this@GmOperadoresEspecialistaQrcoldActivity, R.color.havok_accent))
                textSize = 12f
            }
            card.addView(tit)

            val ops = g.optJSONArray("operadores") ?: JSONArray()
            for (oi in 0 until ops.length()) {
                val o = ops.getJSONObject(oi)
                val oid = o.optInt("operador_id", 0)
                // Operators with no positive id get no row and no spinner, so salvar never sends
                // them.
                if (oid <= 0) continue
                // Inflated with card as the parent so the card's layout params apply, but not
                // attached here; addView below attaches it.
                val row = LayoutInflater.from(this).inflate(R.layout.item_operador_especialista_qrcold, card, false)
                row.findViewById<TextView>(R.id.item_esp_qrcold_nome).text = o.optString("nome", "—")
                val eq = o.optString("equipe", "").trim()
                row.findViewById<TextView>(R.id.item_esp_qrcold_equipe).text =
                    if (eq.isNotEmpty()) "Equipe: $eq" else ""
                val sp = row.findViewById<Spinner>(R.id.item_esp_qrcold_spinner)
                // Every operator spinner is backed by the same opcoesEspecialista list, so a
                // spinner position can be turned back into a role in salvar.
                val ad = ArrayAdapter(this, R.layout.spinner_item_havok, opcoesEspecialista)
                ad.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                sp.adapter = ad
                val cur = o.optString("especialista_campo", "").trim()
                // Matches the current role ignoring case. An empty or unknown role finds no match,
                // so the spinner stays at position 0, the placeholder.
                val idx = opcoesEspecialista.indexOfFirst { it.equals(cur, ignoreCase = true) }
                if (idx >= 0) sp.setSelection(idx)
                spinnerPorOperador[oid] = sp
                card.addView(row)
            }
            grupos.addView(card)
        }
        block.visibility = View.VISIBLE
    }

    private fun salvar() {
        // Uses the game last loaded, not the one the spinner currently shows.
        val jid = idJogoSelecionado
        if (jid <= 0) {
            Toast.makeText(this, getString(R.string.gm_carregue_um_jogo_primeiro), Toast.LENGTH_SHORT).show()
            return
        }
        val token = prefsToken() ?: run {
            Toast.makeText(this, getString(R.string.gm_common_session_invalid), Toast.LENGTH_LONG).show()
            return
        }
        val mapEl = JSONObject()
        for ((oid, sp) in spinnerPorOperador) {
            val pos = sp.selectedItemPosition
            // Example: with options ["— Sem função —","Medic"], position 1 gives "Medic", and
            // position 0 or an out-of-range position gives "". Every listed operator is sent, and
            // "" stands for no role.
            val val0 = if (pos in 1 until opcoesEspecialista.size) opcoesEspecialista[pos] else ""
            // The placeholder text can only appear here if the server list also contained it; it
            // is sent as "".
            if (val0 == "— Sem função —") {
                mapEl.put(oid.toString(), "")
            } else {
                mapEl.put(oid.toString(), val0)
            }
        }
        findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", jid)
                    .put("especialista_campo", mapEl)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/gm/operadores_especialista_salvar.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 20000
                    HavokHttp.prepareJsonApiRequest(this)
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { w -> w.write(body.toString()) }
                val code = conn.responseCode
                val resp = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, resp) {
                        findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    }
                ) {
                    return@Thread
                }
                val json = JSONObject(resp.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    if (jsonOk(json)) {
                        Toast.makeText(this, getString(R.string.gm_especialistas_salvos), Toast.LENGTH_LONG).show()
                        // Reloading shows the roles as the server stored them and rebuilds every
                        // spinner.
                        carregarDados()
                    } else {
                        Toast.makeText(
                            this,
                            json.optString("erro", json.optString("mensagem", "Erro ao salvar.")),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_esp_qrcold_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conex_o), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    companion object {
        /**
         * Intent extra key for the game id to preselect; a value of 0 or less leaves the user to
         * choose a game.
         */
        const val EXTRA_ID_JOGO = "id_jogo"
    }
}
