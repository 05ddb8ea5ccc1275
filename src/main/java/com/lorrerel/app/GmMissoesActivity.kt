/*
 * Lets a game master pick one of their games, list its missions, and create, edit, delete or open
 * them on the map, using a simple form and an advanced form on one screen. Each server call runs
 * on a new background thread as a JSON POST carrying the stored token, parses the reply there, and
 * touches views only through runOnUiThread. carregarJogos fills the game spinner, and choosing a
 * game sets idJogoSelecionado, which carregarExercitos, carregarMissoes, salvarMissao and
 * abrirMapa read. abrirEditar loads a listed mission into the form and sets missaoIdEdit and
 * origemEdit, which salvarMissao uses to choose between update and create. A successful save, or
 * deleting the mission being edited, clears them again.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/** Tela Missões – cadastro de missões (simples + avançada). */
class GmMissoesActivity : HavokBaseActivity() {

    /**
     * Id of the chosen game, where 0 means none. carregarExercitos, carregarMissoes and abrirMapa
     * return early, and salvarMissao refuses to save, while it is 0 or less.
     */
    private var idJogoSelecionado = 0
    /**
     * Games as (id, name, tipo_jogo). After a load, index 0 is the placeholder with id 0, so game
     * spinner positions map straight to list indices.
     */
    private var listaJogos: List<Triple<Int, String, String>> = emptyList()
    /**
     * Armies as (id, name) backing the army spinner. Position 0 is the global entry with id 0,
     * which salvarMissao treats as no army.
     */
    private var listaExercitos: List<Pair<Int, String>> = listOf()
    /**
     * Id of the mission loaded by abrirEditar. 0 means the form creates a new mission instead of
     * updating one.
     */
    private var missaoIdEdit: Int = 0
    /**
     * Origin of the edited mission. salvarMissao updates only when this equals the origin implied
     * by the form spinner's position.
     */
    private var origemEdit: String = "" // "normal" | "avancada"
    /** The form whose tipo and prioridade adapters are built; the form spinner's late callback skips it. */
    private var tipoFormAtual = -1

    /**
     * Each pair maps a spinner label to a server code. The spinner position equals the list index,
     * so saving converts by index and editing converts back by matching the code.
     */
    private val tiposSimples = listOf("Ataque" to "ataque", "Defesa" to "defesa", "Reconhecimento" to "recon", "Resgate" to "resgate", "Escolta" to "escolta", "Dominação" to "dominacao", "Especial" to "especial")
    /**
     * Shown instead of tiposSimples while the advanced form is active. The same index-to-code rule
     * applies.
     */
    private val tiposAvancados = listOf("Extração de HVT" to "extracao_hvt", "Resgate Hostil" to "resgate_hostil", "Sabotagem" to "sabotagem", "Tomada de Objetivo" to "tomada_objetivo", "Defesa Estratégica" to "defesa_estrategica", "Reconhecimento Profundo" to "recon_profundo", "Neutralização" to "neutralizacao", "Missão Encadeada" to "cadeada")
    /**
     * Simple priorities go to the server as numbers. For example, a stored value of 3 is found at
     * index 2 when editing.
     */
    private val prioridadeSimples = listOf("1 — Máxima" to 1, "2 — Alta" to 2, "3 — Normal" to 3, "4 — Baixa" to 4, "5 — Muito baixa" to 5)
    /**
     * Advanced priorities are sent and matched as strings. abrirEditar falls back to media when
     * the field is absent.
     */
    private val prioridadeAvancada = listOf("Baixa" to "baixa", "Média" to "media", "Alta" to "alta")
    /**
     * Index 0 sends ativa 1 and index 1 sends ativa 0. abrirEditar selects index 0 when the stored
     * ativa is 1.
     */
    private val ativaList = listOf("Ativa (disponível para o jogo)" to 1, "Inativa (planejada / rascunho)" to 0)
    /**
     * Used for any game whose tipo_jogo is not paintball. The spinner shows these after a leading
     * Nenhum, so a spinner position is the list index plus one.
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
     * Chosen when tipo_jogo equals paintball, ignoring case. The same plus-one offset for the
     * leading Nenhum applies.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_missoes)
        findViewById<ImageButton>(R.id.missoes_back).setOnClickListener { finish() }
        // Position 0 is the simple form and position 1 the advanced form. salvarMissao reads this
        // position to choose the payload and the endpoint.
        val spinnerForm = findViewById<Spinner>(R.id.missoes_tipo_form)
        spinnerForm.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, listOf("Missão simples", "Missão avançada"))
        (spinnerForm.adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        // Skips a position whose adapters are already built. A setSelection followed by a direct
        // atualizarVisibilidadeFormulario call, as in abrirEditar, therefore does not rebuild the
        // tipo and prioridade adapters a second time and wipe the selections just made.
        spinnerForm.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                if (position != tipoFormAtual) atualizarVisibilidadeFormulario(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.missoes_ativa).apply {
            adapter = ArrayAdapter(this@GmMissoesActivity, R.layout.spinner_item_havok, ativaList.map { it.first })
            (adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        }
        // Starts with the airsoft list until the game listener sees a game whose tipo_jogo is
        // paintball.
        findViewById<Spinner>(R.id.missoes_especialista).apply {
            adapter = ArrayAdapter(this@GmMissoesActivity, R.layout.spinner_item_havok, listOf("Nenhum") + especialistasAirsoft)
            (adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        }
        findViewById<Button>(R.id.missoes_btn_salvar).setOnClickListener { salvarMissao() }
        // Here the scheduled-send block follows only the checkbox. atualizarVisibilidadeFormulario
        // also hides it whenever the simple form is shown.
        findViewById<CheckBox>(R.id.missoes_tempo_real).setOnCheckedChangeListener { _, checked ->
            findViewById<LinearLayout>(R.id.missoes_bloco_envio_programado).visibility = if (checked) View.VISIBLE else View.GONE
        }
        // Loads games on a background thread; the form setup below runs at once without waiting
        // for it.
        carregarJogos()
        // Builds the simple form first, which sets tipoFormAtual to 0. The form spinner's first
        // callback for position 0 then does nothing.
        atualizarVisibilidadeFormulario(0)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the game list each time the screen returns to the front. idJogoSelecionado is
        // kept, so the same game is selected again if it is still listed.
        carregarJogos()
    }

    /**
     * Switches between simple (0) and advanced (1) by showing or hiding each block. It also
     * replaces the tipo and prioridade adapters, which resets both spinners to their first item.
     */
    private fun atualizarVisibilidadeFormulario(tipoFormPos: Int) {
        // Recorded first, so the form spinner's later callback can tell this position is already
        // built.
        tipoFormAtual = tipoFormPos
        val isAvancada = tipoFormPos == 1
        findViewById<LinearLayout>(R.id.missoes_bloco_avancada).visibility = if (isAvancada) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.missoes_bloco_datetime).visibility = if (isAvancada) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.missoes_label_status).visibility = if (isAvancada) View.GONE else View.VISIBLE
        findViewById<Spinner>(R.id.missoes_ativa).visibility = if (isAvancada) View.GONE else View.VISIBLE
        // Shown only for the advanced form with the real-time box checked. For example, switching
        // to simple while the box is checked still hides the block.
        val chkTempoReal = findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked
        findViewById<LinearLayout>(R.id.missoes_bloco_envio_programado).visibility = if (isAvancada && chkTempoReal) View.VISIBLE else View.GONE
        val spinnerTipo = findViewById<Spinner>(R.id.missoes_tipo)
        spinnerTipo.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, if (isAvancada) tiposAvancados.map { it.first } else tiposSimples.map { it.first })
        (spinnerTipo.adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        val spinnerPrio = findViewById<Spinner>(R.id.missoes_prioridade)
        spinnerPrio.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, if (isAvancada) prioridadeAvancada.map { it.first } else prioridadeSimples.map { it.first })
        (spinnerPrio.adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        // Hidden in the advanced form, the inverse of the advanced block above.
        findViewById<LinearLayout>(R.id.missoes_bloco_recursos).visibility = if (isAvancada) View.GONE else View.VISIBLE
    }

    /**
     * Fetches the game master's games and rebuilds the game spinner. With no stored token it
     * returns before showing the progress bar.
     */
    private fun carregarJogos() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.VISIBLE
        val activity = this
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(activity)
                val url = URL("$base/api/jogo/listar_gm_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                val code = conn.responseCode
                // Error replies are still read and parsed. A body without jogos yields only the
                // placeholder, while an empty or non-JSON body makes JSONObject throw into the
                // catch.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val body = stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
                conn.disconnect()
                val json = JSONObject(body.trim())
                val arr = json.optJSONArray("jogos") ?: JSONArray()
                val list = ArrayList<Triple<Int, String, String>>()
                // The placeholder at index 0 keeps spinner positions aligned with list indices and
                // stands for no game.
                list.add(Triple(0, "Selecione o jogo", ""))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing id throws and aborts the whole load, whereas a missing nome or
                    // tipo_jogo becomes an empty string.
                    list.add(Triple(o.getInt("id"), o.optString("nome", ""), o.optString("tipo_jogo", "")))
                }
                activity.runOnUiThread {
                    findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.GONE
                    listaJogos = list
                    val spinner = findViewById<Spinner>(R.id.missoes_jogo)
                    spinner.adapter = ArrayAdapter(activity, R.layout.spinner_item_havok, list.map { it.second })
                    (spinner.adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    // Restores the previous choice after a reload. If that game is no longer
                    // listed, indexOfFirst gives -1 and the placeholder position is used.
                    val idx = listaJogos.indexOfFirst { it.first == idJogoSelecionado }
                    spinner.setSelection(if (idx >= 0) idx else 0)
                    // Installed after setSelection; this listener handles the user's later game
                    // choices.
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                            // Position 0 clears the game; any other position takes the id at the
                            // same index of listaJogos.
                            idJogoSelecionado = if (position == 0) 0 else listaJogos[position].first
                            val tipoJogoSelecionado = if (position == 0) "" else listaJogos[position].third
                            // The specialist adapter is rebuilt on every game choice, which also
                            // puts it back on Nenhum.
                            val listaEspecTipo = if (tipoJogoSelecionado.lowercase() == "paintball") especialistasPaintball else especialistasAirsoft
                            findViewById<Spinner>(R.id.missoes_especialista).apply {
                                adapter = ArrayAdapter(this@GmMissoesActivity, R.layout.spinner_item_havok, listOf("Nenhum") + listaEspecTipo)
                                (adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                            }
                            // Only a real game triggers the army and mission loads. Otherwise the
                            // card list is emptied and hidden, and a hint is shown instead.
                            if (idJogoSelecionado > 0) {
                                carregarExercitos()
                                carregarMissoes()
                            } else {
                                findViewById<TextView>(R.id.missoes_msg_lista).apply {
                                    visibility = View.VISIBLE
                                    text = "Selecione um jogo acima para ver as missões cadastradas."
                                }
                                findViewById<LinearLayout>(R.id.missoes_lista_container).apply {
                                    visibility = View.GONE
                                    removeAllViews()
                                }
                            }
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                    // Loads armies and missions directly for a game that was already chosen before
                    // this reload, for example when onResume fetches the list again.
                    if (activity.idJogoSelecionado > 0) {
                        carregarExercitos()
                        carregarMissoes()
                    }
                }
            } catch (_: Exception) {
                // On failure, the previous spinner contents and listaJogos stay as they were.
                activity.runOnUiThread {
                    findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.GONE
                    Toast.makeText(activity, activity.getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Failures here show no message. The army spinner and listaExercitos fall back to holding only
     * the global entry.
     */
    private fun carregarExercitos() {
        // Without a game nothing is requested, and the army spinner keeps its current adapter.
        if (idJogoSelecionado <= 0) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val activity = this
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                val url = ApiConfig.getBaseUrl(activity) + "/api/exercitos/listar_app.php"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                // Error replies are parsed as well. A missing stream becomes an empty object,
                // which gives a list holding only the global entry.
                val raw = if (conn.responseCode in 200..299) conn.inputStream?.bufferedReader(Charsets.UTF_8)?.readText() else conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                conn.disconnect()
                val json = JSONObject(raw?.trim() ?: "{}")
                val arr = json.optJSONArray("exercitos") ?: JSONArray()
                val list = ArrayList<Pair<Int, String>>()
                // The global entry at index 0 keeps positions aligned with listaExercitos, and
                // salvarMissao treats position 0 as no army.
                list.add(0 to "Nenhum (global)")
                for (i in 0 until arr.length()) { val o = arr.getJSONObject(i); list.add(o.getInt("id") to o.optString("nome", "")) }
                activity.runOnUiThread {
                    listaExercitos = list
                    findViewById<Spinner>(R.id.missoes_exercito).apply {
                        adapter = ArrayAdapter(activity, R.layout.spinner_item_havok, list.map { it.second })
                        (adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    }
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    listaExercitos = listOf(0 to "Nenhum (global)")
                    findViewById<Spinner>(R.id.missoes_exercito).apply {
                        adapter = ArrayAdapter(activity, R.layout.spinner_item_havok, listaExercitos.map { it.second })
                        (adapter as ArrayAdapter<*>).setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    }
                }
            }
        }.start()
    }

    /**
     * Lists the chosen game's missions as inflated cards in the list container, replacing any
     * cards already there on success.
     */
    private fun carregarMissoes() {
        if (idJogoSelecionado <= 0) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        // Views are looked up on the UI thread before the worker starts, and are only changed
        // inside runOnUiThread.
        val msgLista = findViewById<TextView>(R.id.missoes_msg_lista)
        val container = findViewById<LinearLayout>(R.id.missoes_lista_container)
        findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.VISIBLE
        val activity = this
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                val url = ApiConfig.getBaseUrl(activity) + "/api/missoes/listar_missoes_gm_app.php"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val raw = if (conn.responseCode in 200..299) conn.inputStream?.bufferedReader(Charsets.UTF_8)?.readText() else conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                conn.disconnect()
                val json = JSONObject(raw?.trim() ?: "{}")
                val arr = json.optJSONArray("missoes") ?: JSONArray()
                val missoes = ArrayList<JSONObject>()
                // Entries are parsed on the worker thread; an entry that is not an object throws
                // and lands in the catch.
                for (i in 0 until arr.length()) missoes.add(arr.getJSONObject(i))
                activity.runOnUiThread {
                    findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.GONE
                    container.removeAllViews()
                    // The reply must carry ok true. Otherwise its erro text, or a default,
                    // replaces the list even if missions came back.
                    if (!json.optBoolean("ok", false)) {
                        msgLista.visibility = View.VISIBLE
                        msgLista.text = json.optString("erro", "Erro ao carregar.")
                        container.visibility = View.GONE
                        return@runOnUiThread
                    }
                    // An ok reply with no missions shows a hint instead of an empty container.
                    if (missoes.isEmpty()) {
                        msgLista.visibility = View.VISIBLE
                        msgLista.text = "Nenhuma missão cadastrada para este jogo. Use Criar Missão ou Criar Missão Avançada acima."
                        container.visibility = View.GONE
                        return@runOnUiThread
                    }
                    msgLista.visibility = View.GONE
                    container.visibility = View.VISIBLE
                    for (m in missoes) {
                        val card = LayoutInflater.from(activity).inflate(R.layout.item_missao_lista, container, false)
                        card.findViewById<TextView>(R.id.item_missao_titulo).text = m.optString("titulo", "")
                        // origem defaults to normal. It picks the label here and is passed on to
                        // confirmarExcluir.
                        val origem = m.optString("origem", "normal")
                        card.findViewById<TextView>(R.id.item_missao_origem).text = if (origem == "avancada") " (Avançada)" else ""
                        // -1 marks a missing ativa field. In that case status ativa, pendente or
                        // criada counts as active; for example, status pendente with no ativa
                        // field shows ATIVA.
                        val ativaV = m.optInt("ativa", -1)
                        val ativa = if (ativaV >= 0) ativaV else if (m.optString("status", "") in listOf("ativa", "pendente", "criada")) 1 else 0
                        val badge = card.findViewById<TextView>(R.id.item_missao_badge)
                        badge.text = if (ativa == 1) "ATIVA" else "INATIVA"
                        badge.setTextColor(ContextCompat.getColor(activity, if (ativa == 1) R.color.havok_accent else R.color.havok_vermelho))
                        // opt returns null for a missing key, which is shown as a dash. An
                        // explicit JSON null prints as the text null.
                        val lat = m.opt("latitude")?.toString() ?: "—"
                        val lng = m.opt("longitude")?.toString() ?: "—"
                        card.findViewById<TextView>(R.id.item_missao_info).text = "Tipo: ${m.optString("tipo", "—")} | Prioridade: ${m.opt("prioridade") ?: "—"} | Lat: $lat, Long: $lng"
                        // Each card's buttons capture their own JSONObject and origem, so a later
                        // reload does not change what an existing button acts on.
                        card.findViewById<Button>(R.id.item_missao_editar).setOnClickListener { abrirEditar(m) }
                        // The id is read when the button is pressed, not while the card is built.
                        card.findViewById<Button>(R.id.item_missao_excluir).setOnClickListener { confirmarExcluir(m.getInt("id"), origem) }
                        card.findViewById<Button>(R.id.item_missao_ver_mapa).setOnClickListener { abrirMapa(m) }
                        container.addView(card)
                    }
                }
            } catch (_: Exception) {
                // The container is left untouched here, so any earlier cards stay as they were
                // beneath the error text.
                activity.runOnUiThread {
                    findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.GONE
                    msgLista.visibility = View.VISIBLE
                    msgLista.text = "Erro ao carregar missões."
                }
            }
        }.start()
    }

    /**
     * Copies a listed mission into the form and enters edit mode. The form type is set before the
     * type-specific fields because switching forms replaces the tipo and prioridade adapters.
     */
    private fun abrirEditar(m: JSONObject) {
        missaoIdEdit = m.getInt("id")
        origemEdit = m.optString("origem", "normal")
        findViewById<Button>(R.id.missoes_btn_salvar).text = "ATUALIZAR MISSÃO"
        findViewById<EditText>(R.id.missoes_titulo).setText(m.optString("titulo", ""))
        findViewById<EditText>(R.id.missoes_descricao).setText(m.optString("descricao", ""))
        findViewById<EditText>(R.id.missoes_latitude).setText(m.opt("latitude")?.toString().orEmpty())
        findViewById<EditText>(R.id.missoes_longitude).setText(m.opt("longitude")?.toString().orEmpty())
        findViewById<EditText>(R.id.missoes_veiculos).setText(m.optString("veiculos", ""))
        findViewById<EditText>(R.id.missoes_explosivos).setText(m.optString("explosivos", ""))
        findViewById<EditText>(R.id.missoes_zonas_especiais).setText(m.optString("zonas_especiais", ""))
        findViewById<EditText>(R.id.missoes_tempo_limite).setText(m.opt("tempo_limite")?.toString().orEmpty())
        findViewById<EditText>(R.id.missoes_pontuacao_base).setText(m.opt("pontuacao_base")?.toString().orEmpty())
        // The form spinner's listener runs later. The direct call below builds the adapters now,
        // so the selections that follow apply to the right lists, and tipoFormAtual turns that
        // later callback into a no-op.
        findViewById<Spinner>(R.id.missoes_tipo_form).setSelection(if (origemEdit == "avancada") 1 else 0)
        atualizarVisibilidadeFormulario(if (origemEdit == "avancada") 1 else 0)
        val tipo = m.optString("tipo", "")
        if (origemEdit == "avancada") {
            findViewById<EditText>(R.id.missoes_objetivo_primario).setText(m.optString("objetivo_primario", ""))
            findViewById<EditText>(R.id.missoes_objetivos_secundarios).setText(m.optString("objetivos_secundarios", ""))
            findViewById<EditText>(R.id.missoes_condicoes_sucesso).setText(m.optString("condicoes_sucesso", ""))
            findViewById<EditText>(R.id.missoes_condicoes_falha).setText(m.optString("condicoes_falha", ""))
            // An unknown code gives -1, which is clamped to the first item.
            findViewById<Spinner>(R.id.missoes_tipo).setSelection(tiposAvancados.indexOfFirst { it.second == tipo }.coerceAtLeast(0))
            findViewById<Spinner>(R.id.missoes_prioridade).setSelection(prioridadeAvancada.indexOfFirst { it.second == m.optString("prioridade", "media") }.coerceAtLeast(0))
            // A space between the date and the time becomes a T; salvarMissao applies the same
            // replacement when sending.
            findViewById<EditText>(R.id.missoes_inicio_missao).setText(m.optString("inicio_missao", "").replace(" ", "T"))
            findViewById<EditText>(R.id.missoes_fim_missao).setText(m.optString("fim_missao", "").replace(" ", "T"))
            findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked = m.optInt("missao_real", 0) == 1
            findViewById<EditText>(R.id.missoes_envio_programado).setText(m.optString("envio_programado", "").replace(" ", "T"))
            // Set directly because a checkbox's change listener fires only when its state actually
            // changes.
            findViewById<LinearLayout>(R.id.missoes_bloco_envio_programado).visibility = if (m.optInt("missao_real", 0) == 1) View.VISIBLE else View.GONE
        } else {
            findViewById<Spinner>(R.id.missoes_tipo).setSelection(tiposSimples.indexOfFirst { it.second == tipo }.coerceAtLeast(0))
            // Matches the numeric priority, defaulting to 3. For example, 3 selects index 2, the
            // Normal entry.
            findViewById<Spinner>(R.id.missoes_prioridade).setSelection(prioridadeSimples.indexOfFirst { it.second == m.optInt("prioridade", 3) }.coerceAtLeast(0))
            // A missing ativa field counts as active and selects index 0.
            findViewById<Spinner>(R.id.missoes_ativa).setSelection(if (m.optInt("ativa", 1) == 1) 0 else 1)
        }
        // Picks the specialist list from the current game's type, matching the list the game
        // listener put into the specialist spinner.
        val tipoJogoEdit = listaJogos.find { it.first == idJogoSelecionado }?.third ?: ""
        val listaEspecEdit = if (tipoJogoEdit.lowercase() == "paintball") especialistasPaintball else especialistasAirsoft
        // indexOf gives -1 for an unknown or empty name, so adding one lands on Nenhum. For
        // example, Sniper is at index 7 of the paintball list and selects position 8.
        findViewById<Spinner>(R.id.missoes_especialista).setSelection(listaEspecEdit.indexOf(m.optString("especialista", "")) + 1)
        val idEx = m.optInt("id_exercito", 0)
        // Relies on listaExercitos having been loaded for this game; an unknown id selects the
        // global entry.
        findViewById<Spinner>(R.id.missoes_exercito).setSelection(listaExercitos.indexOfFirst { it.first == idEx }.coerceAtLeast(0))
        val idJ = m.optInt("id_jogo", 0)
        // An unknown game id selects the placeholder position.
        findViewById<Spinner>(R.id.missoes_jogo).setSelection(listaJogos.indexOfFirst { it.first == idJ }.coerceAtLeast(0))
    }

    /**
     * Opens the main screen in game-master map mode for the chosen game. The mission's position
     * and title are added only when both coordinates are usable.
     */
    private fun abrirMapa(m: JSONObject) {
        if (idJogoSelecionado <= 0) return
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("extra_gm_map", true)
        intent.putExtra("extra_jogo_id", idJogoSelecionado)
        // optDouble gives NaN for a missing or non-numeric value. For example, latitude 95 passes
        // the NaN test but fails the range check, so no position is sent.
        val lat = m.optDouble("latitude", Double.NaN)
        val lng = m.optDouble("longitude", Double.NaN)
        if (!lat.isNaN() && !lng.isNaN() && lat in -90.0..90.0 && lng in -180.0..180.0) {
            intent.putExtra("extra_jogo_lat", lat)
            intent.putExtra("extra_jogo_lng", lng)
            intent.putExtra("extra_jogo_nome", m.optString("titulo", "Missão"))
        }
        startActivity(intent)
    }

    /**
     * Deletes only after the user confirms; Cancel just closes the dialog.
     */
    private fun confirmarExcluir(idMissao: Int, origem: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_excluir_missao))
            .setMessage(getString(R.string.gm_missao_confirm_delete))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirMissao(idMissao, origem) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Sends origem alongside the id, so the single delete endpoint is told which kind of mission
     * to remove.
     */
    private fun excluirMissao(idMissao: Int, origem: String) {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.VISIBLE
        val activity = this
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_missao", idMissao).put("origem", origem)
                val url = ApiConfig.getBaseUrl(activity) + "/api/missoes/excluir_missao_app.php"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val raw = if (conn.responseCode in 200..299) conn.inputStream?.bufferedReader(Charsets.UTF_8)?.readText() else conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                conn.disconnect()
                val text = raw ?: "{}"
                // Success needs ok true. A body that is not JSON throws into the catch, which only
                // hides the progress bar.
                val ok = JSONObject(text.trim()).optBoolean("ok", false)
                activity.runOnUiThread {
                    findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(activity, activity.getString(R.string.gm_missao_excluida), Toast.LENGTH_SHORT).show()
                        // Leaves edit mode when the deleted mission was the one loaded in the
                        // form, so a later save does not target the deleted id.
                        if (idMissao == missaoIdEdit) {
                            missaoIdEdit = 0
                            origemEdit = ""
                            findViewById<Button>(R.id.missoes_btn_salvar).text = "SALVAR MISSÃO"
                            limparFormulario()
                        }
                        carregarMissoes()
                    } else Toast.makeText(activity, activity.getString(R.string.gm_falha_ao_excluir), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    findViewById<ProgressBar>(R.id.missoes_loading).visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Validates the form, then builds one of three payloads: an update of the edited mission, a
     * new advanced mission or a new simple mission.
     */
    private fun salvarMissao() {
        // Checks run in order and stop at the first failure: game, then title, then coordinates
        // for simple or a description of at least five characters for advanced.
        if (idJogoSelecionado <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        val titulo = findViewById<EditText>(R.id.missoes_titulo).text.toString().trim()
        if (titulo.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_titulo_e_obrigatorio), Toast.LENGTH_SHORT).show()
            return
        }
        val descricao = findViewById<EditText>(R.id.missoes_descricao).text.toString().trim()
        val latText = findViewById<EditText>(R.id.missoes_latitude).text.toString().trim()
        val lngText = findViewById<EditText>(R.id.missoes_longitude).text.toString().trim()
        val isAvancada = findViewById<Spinner>(R.id.missoes_tipo_form).selectedItemPosition == 1
        // For example, a simple mission with only latitude filled is rejected, while an advanced
        // one accepts empty coordinates.
        if (!isAvancada && (latText.isEmpty() || lngText.isEmpty())) {
            Toast.makeText(this, getString(R.string.gm_coordenadas_obrigatorias_na_missao_simpl), Toast.LENGTH_SHORT).show()
            return
        }
        if (isAvancada && descricao.length < 5) {
            Toast.makeText(this, getString(R.string.gm_descricao_min_5_caracteres_na_missao_ava), Toast.LENGTH_SHORT).show()
            return
        }
        val pref = getSharedPreferences("havok", MODE_PRIVATE)
        // Without a stored token the save returns silently.
        val token = pref.getString("token", null) ?: return
        val idx = findViewById<Spinner>(R.id.missoes_exercito).selectedItemPosition
        // Position 0 (global) and a position beyond listaExercitos both give null.
        val idExercito: Int? = if (idx > 0) listaExercitos.getOrNull(idx)?.first else null
        val idxEsp = findViewById<Spinner>(R.id.missoes_especialista).selectedItemPosition
        val tipoJogo = listaJogos.find { it.first == idJogoSelecionado }?.third ?: ""
        val listaEspecTipo = if (tipoJogo.lowercase() == "paintball") especialistasPaintball else especialistasAirsoft
        // The position minus one indexes the list for the current game's type, and position 0
        // gives an empty string.
        val especialista = if (idxEsp > 0) listaEspecTipo.getOrNull(idxEsp - 1) ?: "" else ""
        // Blank or non-numeric input becomes 0; for example, 12a sends 0.
        val tempoLimite = findViewById<EditText>(R.id.missoes_tempo_limite).text.toString().trim().toIntOrNull() ?: 0
        val pontuacaoBase = findViewById<EditText>(R.id.missoes_pontuacao_base).text.toString().trim().toIntOrNull() ?: 0

        // Updates only when the form type matches the edited mission's origem. If an edited
        // mission is switched to the other form, control falls through to the create branches and
        // a new mission is sent.
        if (missaoIdEdit > 0 && origemEdit == (if (isAvancada) "avancada" else "normal")) {
            val body = JSONObject().apply {
                put("token", token)
                put("id_missao", missaoIdEdit)
                put("titulo", titulo)
                put("descricao", descricao)
                put("latitude", latText)
                put("longitude", lngText)
                // The update sends 0 for no army, while the create payloads put null, which
                // org.json's put treats as removing the key.
                put("id_exercito", idExercito ?: 0)
                put("especialista", especialista)
                put("tempo_limite", tempoLimite)
                put("pontuacao_base", pontuacaoBase)
                if (isAvancada) {
                    // The spinner position indexes the matching type list because the adapter was
                    // built from that list.
                    put("tipo", tiposAvancados[findViewById<Spinner>(R.id.missoes_tipo).selectedItemPosition].second)
                    put("prioridade", prioridadeAvancada[findViewById<Spinner>(R.id.missoes_prioridade).selectedItemPosition].second)
                    put("objetivo_primario", findViewById<EditText>(R.id.missoes_objetivo_primario).text.toString().trim())
                    put("objetivos_secundarios", findViewById<EditText>(R.id.missoes_objetivos_secundarios).text.toString().trim())
                    put("condicoes_sucesso", findViewById<EditText>(R.id.missoes_condicoes_sucesso).text.toString().trim())
                    put("condicoes_falha", findViewById<EditText>(R.id.missoes_condicoes_falha).text.toString().trim())
                    put("inicio_missao", findViewById<EditText>(R.id.missoes_inicio_missao).text.toString().trim().replace(" ", "T"))
                    put("fim_missao", findViewById<EditText>(R.id.missoes_fim_missao).text.toString().trim().replace(" ", "T"))
                    put("tempo_real", findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked)
                    put("envio_programado", findViewById<EditText>(R.id.missoes_envio_programado).text.toString().trim().replace(" ", "T"))
                } else {
                    put("tipo", tiposSimples[findViewById<Spinner>(R.id.missoes_tipo).selectedItemPosition].second)
                    put("prioridade", prioridadeSimples[findViewById<Spinner>(R.id.missoes_prioridade).selectedItemPosition].second)
                    put("ativa", ativaList[findViewById<Spinner>(R.id.missoes_ativa).selectedItemPosition].second)
                    put("veiculos", findViewById<EditText>(R.id.missoes_veiculos).text.toString().trim())
                    put("explosivos", findViewById<EditText>(R.id.missoes_explosivos).text.toString().trim())
                    put("zonas_especiais", findViewById<EditText>(R.id.missoes_zonas_especiais).text.toString().trim())
                }
            }
            // Advanced and simple updates go to different endpoints.
            enviarPayload(
                if (isAvancada) "${ApiConfig.getBaseUrl(this)}/api/missoes/salvar_missao_avancada_app.php"
                else "${ApiConfig.getBaseUrl(this)}/api/missao/salvar_missao_app.php",
                body
            )
            return
        }
        if (isAvancada) {
            val body = JSONObject().apply {
                put("token", token)
                put("id_jogo", idJogoSelecionado)
                put("titulo", titulo)
                put("descricao", descricao)
                put("latitude", latText)
                put("longitude", lngText)
                // A null idExercito leaves id_exercito out of the body.
                put("id_exercito", idExercito)
                put("especialista", especialista)
                put("tempo_limite", tempoLimite)
                put("pontuacao_base", pontuacaoBase)
                put("tipo", tiposAvancados[findViewById<Spinner>(R.id.missoes_tipo).selectedItemPosition].second)
                put("prioridade", prioridadeAvancada[findViewById<Spinner>(R.id.missoes_prioridade).selectedItemPosition].second)
                put("objetivo_primario", findViewById<EditText>(R.id.missoes_objetivo_primario).text.toString().trim())
                put("objetivos_secundarios", findViewById<EditText>(R.id.missoes_objetivos_secundarios).text.toString().trim())
                put("condicoes_sucesso", findViewById<EditText>(R.id.missoes_condicoes_sucesso).text.toString().trim())
                put("condicoes_falha", findViewById<EditText>(R.id.missoes_condicoes_falha).text.toString().trim())
                put("inicio_missao", findViewById<EditText>(R.id.missoes_inicio_missao).text.toString().trim().replace(" ", "T"))
                put("fim_missao", findViewById<EditText>(R.id.missoes_fim_missao).text.toString().trim().replace(" ", "T"))
                put("tempo_real", findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked)
                put("envio_programado", findViewById<EditText>(R.id.missoes_envio_programado).text.toString().trim().replace(" ", "T"))
            }
            enviarPayload("${ApiConfig.getBaseUrl(this)}/api/missoes/criar_missao_avancada_app.php", body)
            return
        }
        // Simple creation adds id_jogo along with the simple-only fields ativa, veiculos,
        // explosivos and zonas_especiais.
        val body = JSONObject().apply {
            put("token", token)
            put("id_jogo", idJogoSelecionado)
            put("titulo", titulo)
            put("descricao", descricao)
            put("latitude", latText)
            put("longitude", lngText)
            put("id_exercito", idExercito)
            put("especialista", especialista)
            put("tempo_limite", tempoLimite)
            put("pontuacao_base", pontuacaoBase)
            put("tipo", tiposSimples[findViewById<Spinner>(R.id.missoes_tipo).selectedItemPosition].second)
            put("prioridade", prioridadeSimples[findViewById<Spinner>(R.id.missoes_prioridade).selectedItemPosition].second)
            put("ativa", ativaList[findViewById<Spinner>(R.id.missoes_ativa).selectedItemPosition].second)
            put("veiculos", findViewById<EditText>(R.id.missoes_veiculos).text.toString().trim())
            put("explosivos", findViewById<EditText>(R.id.missoes_explosivos).text.toString().trim())
            put("zonas_especiais", findViewById<EditText>(R.id.missoes_zonas_especiais).text.toString().trim())
        }
        enviarPayload("${ApiConfig.getBaseUrl(this)}/api/missao/criar_missao_app.php", body)
    }

    /**
     * Posts a save payload. The save button stays disabled until the reply or the failure is
     * handled, which blocks a second submit in the meantime.
     */
    private fun enviarPayload(url: String, body: JSONObject) {
        val loading = findViewById<ProgressBar>(R.id.missoes_loading)
        val btn = findViewById<Button>(R.id.missoes_btn_salvar)
        loading.visibility = View.VISIBLE
        btn.isEnabled = false
        val activity = this
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val raw = if (conn.responseCode in 200..299) conn.inputStream?.bufferedReader(Charsets.UTF_8)?.readText() else conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                conn.disconnect()
                // A missing stream becomes an empty object whose ok is false, so the default error
                // text is shown.
                val json = JSONObject(raw?.trim() ?: "{}")
                activity.runOnUiThread {
                    loading.visibility = View.GONE
                    btn.isEnabled = true
                    // On success the server's msg is shown, edit mode ends, the form is cleared
                    // and the list reloads. On failure the form keeps its contents.
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(activity, json.optString("msg", "Salvo."), Toast.LENGTH_SHORT).show()
                        missaoIdEdit = 0
                        origemEdit = ""
                        btn.text = "SALVAR MISSÃO"
                        limparFormulario()
                        carregarMissoes()
                    } else Toast.makeText(activity, json.optString("erro", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                // A network or parse failure re-enables the button so the user can retry.
                activity.runOnUiThread {
                    loading.visibility = View.GONE
                    btn.isEnabled = true
                    Toast.makeText(activity, activity.getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Empties the text fields and unchecks real-time. Spinner selections and the visibility of the
     * scheduled-send block are left as they are.
     */
    private fun limparFormulario() {
        findViewById<EditText>(R.id.missoes_titulo).text.clear()
        findViewById<EditText>(R.id.missoes_descricao).text.clear()
        findViewById<EditText>(R.id.missoes_latitude).text.clear()
        findViewById<EditText>(R.id.missoes_longitude).text.clear()
        findViewById<EditText>(R.id.missoes_veiculos).text.clear()
        findViewById<EditText>(R.id.missoes_explosivos).text.clear()
        findViewById<EditText>(R.id.missoes_zonas_especiais).text.clear()
        findViewById<EditText>(R.id.missoes_tempo_limite).text.clear()
        findViewById<EditText>(R.id.missoes_pontuacao_base).text.clear()
        findViewById<EditText>(R.id.missoes_objetivo_primario).text.clear()
        findViewById<EditText>(R.id.missoes_objetivos_secundarios).text.clear()
        findViewById<EditText>(R.id.missoes_condicoes_sucesso).text.clear()
        findViewById<EditText>(R.id.missoes_condicoes_falha).text.clear()
        findViewById<EditText>(R.id.missoes_inicio_missao).text.clear()
        findViewById<EditText>(R.id.missoes_fim_missao).text.clear()
        findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked = false
        findViewById<EditText>(R.id.missoes_envio_programado).text.clear()
    }
}
