/*
 * Lets a game master pick one of their games, list the armies registered for it, and create, edit
 * or delete those armies through JSON POST requests to the app's server. onResume fetches the game
 * list into the game spinner, and choosing a game stores its id in idJogoSelecionado and triggers
 * carregarExércitos, which redraws the army rows. Saving, editing and deleting all read
 * idJogoSelecionado or an army id, post on a plain background Thread, then switch to the UI thread
 * and, on success, reload the army list. Every request reads the session token from the "havok"
 * shared preferences and shares the single criar_exercito_loading progress bar.
 */
package com.lorrerel.app

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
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

import org.json.JSONArray
import org.json.JSONObject

class GmCriarExercitoActivity : HavokBaseActivity() {

    /**
     * Id of the chosen game; 0 means the placeholder is selected, and every method that needs a
     * game treats values of 0 or less as "none".
     */
    private var idJogoSelecionado = 0
    /**
     * Pairs of game id and name whose indices match the game spinner's positions, with the
     * placeholder at index 0, so a spinner position can be turned straight into an id.
     */
    private var listaJogos: List<Pair<Int, String>> = emptyList()

    /**
     * Role names shown as quantity rows when the Airsoft modality is picked; the visible name of
     * each row is what salvarExército sends as the specialist's "nome".
     */
    private val especialistasAirsoft = listOf(
        "Assalteiro (Assault / Rifleman)",
        "Sniper (Franco-Atirador)",
        "DMR (Atirador Designado)",
        "Suporte (Support Gunner / LMG)",
        "Médico de Combate (Medic)",
        "Batedor (Scout / Recon)",
        "Breacher (CQB / Invasão)",
        "Engenheiro (Engineer)",
        "Granadeiro (Grenadier)",
        "Comandante / Líder de Esquadrão",
        "RTO (Operador de Rádio / Com)"
    )

    /**
     * Role names shown as quantity rows when the Paintball Milsim modality is picked.
     */
    private val especialistasPaintball = listOf(
        "CMD Comando",
        "Subcomando",
        "SQL Líder de Esquadrão",
        "Engenheiro",
        "Médico",
        "Armeiro",
        "Oficial de Comunicação (OfCom)",
        "Sniper",
        "SAM / SAW",
        "Observador"
    )

    // Cores disponíveis para o exército
    private val coresSlug = arrayOf("vermelho", "azul", "verde", "amarelo", "roxo", "laranja")
    /**
     * ARGB colours keyed by slug; the literals do not fit in an Int, so toInt() keeps the same 32
     * bits and wraps them into a negative Int that setColor accepts. The "verde" value equals the
     * fallback colour used elsewhere for unknown slugs.
     */
    private val coresHex = mapOf(
        "vermelho" to 0xFFFF0019.toInt(),
        "azul"     to 0xFF0066FF.toInt(),
        "verde"    to 0xFF00FF91.toInt(),
        "amarelo"  to 0xFFFFEB3B.toInt(),
        "roxo"     to 0xFF9B27D8.toInt(),
        "laranja"  to 0xFFFF7200.toInt()
    )
    /**
     * Swatch view ids in the same order as coresSlug, so index idx pairs a swatch with its slug.
     */
    private val corDrawableIds = listOf(
        R.id.cor_vermelho, R.id.cor_azul, R.id.cor_verde,
        R.id.cor_amarelo, R.id.cor_roxo, R.id.cor_laranja
    )
    /**
     * Colour sent as cor_slug when a new army is saved; it starts as "verde" and only changes when
     * a swatch is tapped.
     */
    private var selectedCorSlug = "verde"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All later findViewById calls depend on this layout being set first.
        setContentView(R.layout.activity_gm_criar_exercito)

        findViewById<ImageButton>(R.id.criar_exercito_back).setOnClickListener { finish() }

        // ── Spinner jogo ──────────────────────────────────────────────────────
        val spinnerJogo = findViewById<Spinner>(R.id.criar_exercito_jogo)
        // Until carregarJogos succeeds the spinner holds only the placeholder, so no game can be
        // chosen and idJogoSelecionado stays 0.
        spinnerJogo.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, mutableListOf("Escolha um jogo..."))
            .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        // ── Cores ─────────────────────────────────────────────────────────────
        corDrawableIds.forEachIndexed { idx, resId ->
            findViewById<View>(resId).setOnClickListener {
                // The tapped swatch's slug is stored before the redraw so atualizarSelecaoCor
                // outlines the new choice.
                selectedCorSlug = coresSlug[idx]
                atualizarSelecaoCor()
            }
        }
        // Paints all swatches once at start-up so the default "verde" shows as selected before any
        // tap.
        atualizarSelecaoCor()

        // ── Modalidade / Especialistas ────────────────────────────────────────
        val spinnerModalidade = findViewById<Spinner>(R.id.criar_exercito_modalidade)
        // Positions 0, 1 and 2 here must stay in step with modalidadeValues in salvarExército,
        // which turns the position into "", "airsoft" or "paintball".
        spinnerModalidade.adapter = ArrayAdapter(
            this, R.layout.spinner_item_havok,
            arrayOf("Selecione...", "Airsoft", "Paintball Milsim")
        ).also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        spinnerModalidade.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Picking a modality rebuilds the specialist rows, so quantities typed under the
                // other modality are discarded.
                when (position) {
                    1 -> exibirEspecialistas("Especialistas — Airsoft", especialistasAirsoft)
                    2 -> exibirEspecialistas("Especialistas — Paintball Milsim", especialistasPaintball)
                    else -> {
                        // Placeholder or any other position hides the specialist section and drops
                        // its rows, so salvarExército then finds no rows and sends no "esp" array.
                        findViewById<View>(R.id.criar_exercito_esp_container).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.criar_exercito_esp_lista).removeAllViews()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // ── Spinner vestimenta ────────────────────────────────────────────────
        val spinnerVestimenta = findViewById<Spinner>(R.id.criar_exercito_vestimenta)
        // Positions 0 to 3 line up with vestimentaValues in salvarExército: "", "farda", "pmc",
        // "identificacao".
        spinnerVestimenta.adapter = ArrayAdapter(
            this, R.layout.spinner_item_havok,
            arrayOf("Selecione...", "Farda", "PMC", "Identificação")
        ).also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        // ── Botão salvar ──────────────────────────────────────────────────────
        findViewById<Button>(R.id.criar_exercito_btn_salvar).setOnClickListener { salvarExército() }
    }

    override fun onResume() {
        super.onResume()
        // Fetching in onResume refreshes the games every time the screen comes back, and the
        // earlier choice is restored from idJogoSelecionado once the new list arrives.
        carregarJogos()
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun atualizarSelecaoCor() {
        // Rebuilds a background for every swatch rather than only the changed ones, so exactly the
        // swatch matching selectedCorSlug carries an outline.
        corDrawableIds.forEachIndexed { idx, resId ->
            val view = findViewById<View>(resId)
            val slug = coresSlug[idx]
            // Falls back to the green value if a slug has no entry in coresHex.
            val hex = coresHex[slug] ?: 0xFF00FF91.toInt()
            val dot = android.graphics.drawable.GradientDrawable().apply {
                setColor(hex)
                cornerRadius = 24f
                if (slug == selectedCorSlug) {
                    // Outline width is 4 dp turned into pixels; at a density of 2.0 that gives 8
                    // px.
                    val dp = (4 * resources.displayMetrics.density).toInt()
                    setStroke(dp, resources.getColor(R.color.havok_accent, null))
                } else {
                    // A zero-width stroke removes the outline from a swatch that was selected
                    // before.
                    setStroke(0, 0)
                }
            }
            view.background = dot
        }
    }

    /**
     * Shows the specialist section with the given title and one row per name, replacing any rows
     * that were there before.
     */
    private fun exibirEspecialistas(titulo: String, lista: List<String>) {
        val container = findViewById<View>(R.id.criar_exercito_esp_container)
        val tvTitulo  = findViewById<TextView>(R.id.criar_exercito_esp_titulo)
        val listaView = findViewById<LinearLayout>(R.id.criar_exercito_esp_lista)

        tvTitulo.text = titulo
        listaView.removeAllViews()

        // Each row is inflated with attachToRoot false, so it takes its layout params from
        // listaView and is added exactly once by addView.
        lista.forEach { nome ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_especialista_row, listaView, false)
            row.findViewById<TextView>(R.id.item_esp_nome).text = nome
            listaView.addView(row)
        }

        container.visibility = View.VISIBLE
    }

    private fun carregarJogos() {
        // Without a stored token the method returns quietly, leaving the placeholder-only spinner
        // and no progress bar.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.VISIBLE

        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this@GmCriarExercitoActivity)
                // This request waits at most 15 seconds to connect and 15 seconds to read.
                val conn = (URL("$base/api/jogo/listar_gm_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                // Non-2xx replies are read from the error stream; if that stream is null the body
                // is empty, JSONObject then throws, and the catch block shows the failure toast.
                val body = if (conn.responseCode in 200..299)
                    conn.inputStream.bufferedReader().readText()
                else
                    conn.errorStream?.bufferedReader()?.readText().orEmpty()
                conn.disconnect()

                // trim() removes leading or trailing whitespace around the JSON before parsing.
                val json = JSONObject(body.trim())
                val ok   = json.optBoolean("ok", false)
                val arr  = json.optJSONArray("jogos") ?: JSONArray()

                val jogos = mutableListOf<Pair<Int, String>>()
                // The placeholder goes in at index 0 so that spinner position n maps to
                // listaJogos[n] for every n.
                jogos.add(0 to "Escolha um jogo...")
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // A game entry with no "id" makes getInt throw, which abandons the whole list
                    // and goes to the failure toast; a missing name becomes an empty string.
                    jogos.add(obj.getInt("id") to obj.optString("nome", ""))
                }

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    // When the server answers without "ok": true the old adapter and selection are
                    // kept unchanged.
                    if (!ok) return@runOnUiThread

                    // listaJogos is replaced on the UI thread before the adapter, so the listener
                    // below always indexes the same list the spinner displays.
                    listaJogos = jogos
                    val spinner = findViewById<Spinner>(R.id.criar_exercito_jogo)
                    spinner.adapter = ArrayAdapter(this@GmCriarExercitoActivity, R.layout.spinner_item_havok, jogos.map { it.second })
                        .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

                    // Restores the previously chosen game after a refresh; if that id is no longer
                    // returned, for example because the game was removed, the placeholder at 0 is
                    // selected.
                    val sel = listaJogos.indexOfFirst { it.first == idJogoSelecionado }
                    spinner.setSelection(if (sel >= 0) sel else 0)

                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // Position 0 resets the id to 0, which makes carregarExércitos show
                            // the "choose a game" prompt instead of making a request.
                            idJogoSelecionado = if (position == 0) 0 else listaJogos[position].first
                            carregarExércitos()
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) { }
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    Toast.makeText(this@GmCriarExercitoActivity, getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Shows the armies of idJogoSelecionado, either as a prompt, an empty-list message, an error
     * message or one row per army.
     */
    fun carregarExércitos() {
        val tvMsg     = findViewById<TextView>(R.id.criar_exercito_msg_lista)
        val container = findViewById<LinearLayout>(R.id.criar_exercito_lista_container)

        // No request is made without a chosen game; the list is cleared so rows from an earlier
        // game do not stay visible.
        if (idJogoSelecionado <= 0) {
            tvMsg.visibility = View.VISIBLE
            tvMsg.text = "Escolha um jogo acima para visualizar os exércitos cadastrados."
            container.visibility = View.GONE
            container.removeAllViews()
            return
        }

        // The list is cleared before the request, so an old game's rows disappear while the new
        // ones load.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        tvMsg.visibility = View.GONE
        container.visibility = View.VISIBLE
        container.removeAllViews()
        // The id is copied before the thread starts so the reply can be compared against whatever
        // game is selected by the time it arrives.
        val idJogo = idJogoSelecionado
        findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.VISIBLE

        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this@GmCriarExercitoActivity)
                val conn = (URL("$base/api/exercitos/listar_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                java.io.OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("token", token).put("id_jogo", idJogo).toString())
                }
                val body = if (conn.responseCode in 200..299)
                    conn.inputStream.bufferedReader().readText()
                else
                    conn.errorStream?.bufferedReader()?.readText().orEmpty()
                conn.disconnect()

                val json = JSONObject(body.trim())
                val ok   = json.optBoolean("ok", false)
                val arr  = json.optJSONArray("exercitos") ?: JSONArray()
                // Each army keeps only the fields the row and its edit button need.
                val lista = mutableListOf<ExercitoItem>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    lista.add(ExercitoItem(
                        id       = obj.getInt("id"),
                        nome     = obj.optString("nome", ""),
                        corSlug  = obj.optString("cor_slug", "verde"),
                        criadoEm = obj.optString("criado_em", "—")
                    ))
                }

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    // A reply for a game that is no longer selected is ignored.
                    if (idJogo != idJogoSelecionado) return@runOnUiThread
                    // A failed reply and an empty list both show the same "no armies yet" message.
                    if (!ok || lista.isEmpty()) {
                        tvMsg.visibility = View.VISIBLE
                        tvMsg.text = "Nenhum exército cadastrado para este jogo ainda."
                        container.visibility = View.GONE
                        container.removeAllViews()
                        return@runOnUiThread
                    }

                    tvMsg.visibility = View.GONE
                    container.visibility = View.VISIBLE
                    // Cleared again because another load for the same game may have filled the
                    // container in the meantime.
                    container.removeAllViews()
                    lista.forEach { ex ->
                        val item = LayoutInflater.from(this).inflate(R.layout.item_exercito_lista, container, false)
                        item.findViewById<TextView>(R.id.item_exercito_nome).text = ex.nome
                        item.findViewById<TextView>(R.id.item_exercito_criado_em).text = "Criado em: ${ex.criadoEm}"
                        item.findViewById<android.view.View>(R.id.item_exercito_cor).background =
                            android.graphics.drawable.GradientDrawable().apply {
                                // The colour strip uses the army's slug and falls back to green
                                // for a slug not in coresHex.
                                setColor(coresHex[ex.corSlug] ?: 0xFF00FF91.toInt())
                                cornerRadius = 10f
                            }
                        // Only the id, name and colour are passed on; the edit dialog's modality
                        // and clothing spinners start at their placeholders.
                        item.findViewById<Button>(R.id.item_exercito_gerenciar).setOnClickListener {
                            abrirEditar(ex.id, ex.nome, ex.corSlug)
                        }
                        item.findViewById<Button>(R.id.item_exercito_excluir).setOnClickListener {
                            confirmarExcluir(ex.id)
                        }
                        container.addView(item)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    // The same stale-reply check guards failures, so an error from an earlier game
                    // does not overwrite the list of the game now selected.
                    if (idJogo != idJogoSelecionado) return@runOnUiThread
                    tvMsg.visibility = View.VISIBLE
                    tvMsg.text = "Erro ao carregar exércitos."
                    container.removeAllViews()
                }
            }
        }.start()
    }

    /**
     * One army as parsed from the listing reply and used to draw its row.
     */
    private data class ExercitoItem(val id: Int, val nome: String, val corSlug: String, val criadoEm: String)

    /**
     * Checks run in order: game chosen, non-empty trimmed name, then token; the first failure
     * shows a toast and nothing is sent.
     */
    private fun salvarExército() {
        if (idJogoSelecionado <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        val nome = findViewById<EditText>(R.id.criar_exercito_nome).text.toString().trim()
        if (nome.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_nome_do_exercito_e_obrigatorio), Toast.LENGTH_SHORT).show()
            return
        }

        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.gm_common_session_invalid_login), Toast.LENGTH_SHORT).show()
            return
        }

        val spinnerMod  = findViewById<Spinner>(R.id.criar_exercito_modalidade)
        val spinnerVest = findViewById<Spinner>(R.id.criar_exercito_vestimenta)
        val modalidadeValues = arrayOf("", "airsoft", "paintball")
        val vestimentaValues = arrayOf("", "farda", "pmc", "identificacao")
        /**
         * getOrElse also covers an invalid spinner position such as -1, which maps to an empty
         * string just like the placeholder.
         */
        val modalidade = modalidadeValues.getOrElse(spinnerMod.selectedItemPosition) { "" }
        val vestimenta = vestimentaValues.getOrElse(spinnerVest.selectedItemPosition) { "" }

        // Especialistas do catálogo → esp: [{ativo, nome, qtd}, ...]
        val espCustomNome = findViewById<EditText>(R.id.criar_exercito_esp_custom_nome).text.toString().trim()
        /**
         * A quantity that is blank or not a whole number counts as 0, which keeps the custom
         * specialist out of the payload.
         */
        val espCustomQtd  = findViewById<EditText>(R.id.criar_exercito_esp_custom_qtd).text.toString().trim().toIntOrNull() ?: 0

        val espArr = JSONArray()
        val espLista = findViewById<LinearLayout>(R.id.criar_exercito_esp_lista)
        /**
         * Walks the rows built by exibirEspecialistas; a row typed as "3" becomes {ativo: 1, nome,
         * qtd: 3}, while a row left blank or set to "abc" or "0" is skipped.
         */
        for (i in 0 until espLista.childCount) {
            val row = espLista.getChildAt(i)
            val nomeEsp = row.findViewById<TextView>(R.id.item_esp_nome).text.toString().trim()
            val qtd = row.findViewById<EditText>(R.id.item_esp_qtd).text.toString().trim().toIntOrNull() ?: 0
            if (nomeEsp.isNotEmpty() && qtd > 0) {
                espArr.put(JSONObject().put("ativo", 1).put("nome", nomeEsp).put("qtd", qtd))
            }
        }

        val payload = JSONObject().apply {
            put("token", token)
            put("id_jogo", idJogoSelecionado)
            put("nome", nome)
            put("cor_slug", selectedCorSlug)
            put("vestimenta", vestimenta)
            put("modalidade", modalidade)
            // The "esp" key is left out entirely when no row has a positive quantity, rather than
            // being sent as an empty array.
            if (espArr.length() > 0) put("esp", espArr)
            // The free-text specialist is sent only when it has both a name and a positive
            // quantity.
            if (espCustomNome.isNotEmpty() && espCustomQtd > 0) {
                put("esp_custom", JSONObject().put("nome", espCustomNome).put("qtd", espCustomQtd))
            }
        }

        findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.VISIBLE
        /**
         * Disabling the button stops a second tap from posting a duplicate army while this request
         * is in flight.
         */
        findViewById<Button>(R.id.criar_exercito_btn_salvar).isEnabled = false

        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this@GmCriarExercitoActivity)
                val conn = (URL("$base/api/exercitos/salvar_exercito_app.php")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                java.io.OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                val body = if (conn.responseCode in 200..299)
                    conn.inputStream.bufferedReader().readText()
                else
                    conn.errorStream?.bufferedReader()?.readText().orEmpty()
                conn.disconnect()

                // The button and progress bar are restored before the body is parsed, so they come
                // back even if parsing fails; the catch block restores them too for the same
                // reason.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    findViewById<Button>(R.id.criar_exercito_btn_salvar).isEnabled = true
                }

                val json = JSONObject(body.trim())
                val ok   = json.optBoolean("ok", false)
                runOnUiThread {
                    if (ok) {
                        Toast.makeText(this@GmCriarExercitoActivity, getString(R.string.gm_exercito_ok), Toast.LENGTH_SHORT).show()
                        // Only the name field is cleared after a successful save; colour,
                        // modality, clothing and quantities keep their values for the next army.
                        findViewById<EditText>(R.id.criar_exercito_nome).text.clear()
                        carregarExércitos()
                    } else {
                        // The server's "erro" text is shown when present, otherwise a generic
                        // message.
                        Toast.makeText(this@GmCriarExercitoActivity, json.optString("erro", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    findViewById<Button>(R.id.criar_exercito_btn_salvar).isEnabled = true
                    Toast.makeText(this@GmCriarExercitoActivity, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Asks for confirmation and only calls excluirExército when the delete button is pressed;
     * cancel does nothing.
     */
    private fun confirmarExcluir(idExercito: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_excluir_exercito))
            .setMessage(getString(R.string.gm_deseja_realmente_excluir_este_exercito))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirExército(idExercito) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    private fun excluirExército(idExercito: Int) {
        // With no token the delete is dropped silently and no progress is shown.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.VISIBLE
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this@GmCriarExercitoActivity)
                val conn = (URL("$base/api/exercitos/excluir_exercito_app.php")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                java.io.OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("token", token).put("id_exercito", idExercito).toString())
                }
                val body = if (conn.responseCode in 200..299)
                    conn.inputStream.bufferedReader().readText()
                else
                    conn.errorStream?.bufferedReader()?.readText().orEmpty()
                conn.disconnect()
                val json = JSONObject(body.trim())
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(this@GmCriarExercitoActivity, getString(R.string.gm_exercito_excluido), Toast.LENGTH_SHORT).show()
                        // Reloading after a successful delete removes the row of the deleted army.
                        carregarExércitos()
                    } else {
                        Toast.makeText(this@GmCriarExercitoActivity, json.optString("erro", "Erro ao excluir."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    Toast.makeText(this@GmCriarExercitoActivity, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Builds an edit dialog prefilled with the army's name and colour, and on save passes the new
     * values to enviarEdicao.
     */
    private fun abrirEditar(idExercito: Int, nomeAtual: String, corSlugAtual: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_editar_exercito, null)
        dialogView.findViewById<EditText>(R.id.dialog_exercito_nome).setText(nomeAtual)

        // Renderiza bolinhas de cor dinamicamente
        val coresContainer = dialogView.findViewById<LinearLayout>(R.id.dialog_exercito_cores)
        // Dots are added in coresSlug order, so child j of the container shows coresSlug[j]; the
        // click handler relies on this when it redraws the other dots.
        coresSlug.forEachIndexed { i, slug ->
            val dp = (36 * resources.displayMetrics.density).toInt()
            val sz = (8 * resources.displayMetrics.density).toInt()
            val dot = View(this).apply {
                layoutParams = LinearLayout.LayoutParams(dp, dp).apply { marginEnd = sz }
                background = android.graphics.drawable.GradientDrawable().apply {
                    setColor(coresHex[slug] ?: 0xFF00FF91.toInt())
                    cornerRadius = 24f
                    // Only the dot matching the army's current colour starts with a 4 dp outline.
                    val strokePx = if (slug == corSlugAtual) (4 * resources.displayMetrics.density).toInt() else 0
                    setStroke(strokePx, if (slug == corSlugAtual) resources.getColor(R.color.havok_accent, null) else 0)
                }
                setOnClickListener {
                    // A cor escolhida fica guardada na tag do container
                    coresContainer.tag = slug
                    // Redesenha bordas: destaca a cor escolhida e limpa as demais
                    val cont = coresContainer
                    // The tapped dot gets a fresh outlined background, while the loop below gives
                    // every other dot a background with no stroke, so only one outline shows at a
                    // time.
                    cont.getChildAt(i)?.background = GradientDrawable().apply {
                        setColor(coresHex[slug] ?: 0xFF00FF91.toInt())
                        cornerRadius = 24f
                        setStroke((4 * resources.displayMetrics.density).toInt(), resources.getColor(R.color.havok_accent, null))
                    }
                    for (j in 0 until cont.childCount) {
                        if (j == i) continue
                        val s = coresSlug[j]
                        val v = cont.getChildAt(j) ?: continue
                        v.background = GradientDrawable().apply {
                            setColor(coresHex[s] ?: 0xFF00FF91.toInt())
                            cornerRadius = 24f
                        }
                    }
                }
            }
            coresContainer.addView(dot)
        }

        // Setting the tag after the dots exist makes the current colour the answer when the user
        // taps no dot.
        coresContainer.tag = corSlugAtual // salva cor atual

        // Spinner modalidade no dialog
        val spinnerMod = dialogView.findViewById<Spinner>(R.id.dialog_exercito_modalidade)
        // Both spinners start at position 0, so a field the user leaves untouched is sent as an
        // empty string.
        spinnerMod.adapter = ArrayAdapter(this, R.layout.spinner_item_havok,
            arrayOf("Selecione...", "Airsoft", "Paintball Milsim"))
            .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        // Spinner vestimenta no dialog
        val spinnerVest = dialogView.findViewById<Spinner>(R.id.dialog_exercito_vestimenta)
        spinnerVest.adapter = ArrayAdapter(this, R.layout.spinner_item_havok,
            arrayOf("Selecione...", "Farda", "PMC", "Identificação"))
            .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_editar_exercito))
            .setView(dialogView)
            .setPositiveButton(getString(R.string.gm_common_save)) { _, _ ->
                val novoNome = dialogView.findViewById<EditText>(R.id.dialog_exercito_nome)
                    .text.toString().trim()
                // The colour comes from the container tag written by the dot clicks, falling back
                // to the original colour if the tag is null.
                val novaCor = coresContainer.tag?.toString() ?: corSlugAtual
                // An empty trimmed name shows a toast and sends nothing.
                if (novoNome.isEmpty()) {
                    Toast.makeText(this, getString(R.string.gm_nome_e_obrigatorio), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Same position-to-value tables as in salvarExército, so both screens send the
                // same codes.
                val modVals  = arrayOf("", "airsoft", "paintball")
                val vestVals = arrayOf("", "farda", "pmc", "identificacao")
                val modalidade = modVals.getOrElse(spinnerMod.selectedItemPosition) { "" }
                val vestimenta = vestVals.getOrElse(spinnerVest.selectedItemPosition) { "" }
                enviarEdicao(idExercito, novoNome, novaCor, modalidade, vestimenta)
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Posts the edited fields for one army and reloads the list on success, showing the server's
     * "erro" text otherwise.
     */
    private fun enviarEdicao(idExercito: Int, nome: String, corSlug: String, modalidade: String, vestimenta: String) {
        // With no token the edit is dropped silently.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.VISIBLE
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this@GmCriarExercitoActivity)
                val conn = (URL("$base/api/exercitos/editar_exercito_app.php")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                java.io.OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().apply {
                        put("token", token)
                        put("id_exercito", idExercito)
                        put("nome", nome)
                        put("cor_slug", corSlug)
                        put("modalidade", modalidade)
                        put("vestimenta", vestimenta)
                    }.toString())
                }
                val body = if (conn.responseCode in 200..299)
                    conn.inputStream.bufferedReader().readText()
                else
                    conn.errorStream?.bufferedReader()?.readText().orEmpty()
                conn.disconnect()
                // An empty or non-JSON body makes JSONObject throw, which ends up in the
                // connection failure toast.
                val json = JSONObject(body.trim())
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(this@GmCriarExercitoActivity, getString(R.string.gm_exercito_atualizado), Toast.LENGTH_SHORT).show()
                        // The reload uses idJogoSelecionado, so the edited army is shown again
                        // only while its game is still selected.
                        carregarExércitos()
                    } else {
                        Toast.makeText(this@GmCriarExercitoActivity, json.optString("erro", "Erro ao atualizar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_exercito_loading).visibility = View.GONE
                    Toast.makeText(this@GmCriarExercitoActivity, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
