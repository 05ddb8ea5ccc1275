/*
 * Game-master screen for managing the mercenaries of one chosen game: it lists them, creates,
 * edits and deletes them, edits each one's alliance and missions, and moves operators between
 * mercenaries. Every server call follows the same path: read the token from the "havok"
 * preferences, post a JSON body from a background Thread to a URL built on ApiConfig.getBaseUrl,
 * parse the JSON reply, then update views inside runOnUiThread. The shared state is
 * idJogoSelecionado, listaMercenariosIds and listaExercitos, and spinner positions index into
 * these lists. The order of loading matters: carregarJogos fills the game spinner, and
 * carregarMercenários fills listaMercenariosIds before the alliance, mission and relocation
 * sections can resolve a selected mercenary.
 */
package com.lorrerel.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * One activity holds every section. Each section's network method reads its inputs from views on
 * the UI thread and writes results back only through runOnUiThread, so the list fields below are
 * only assigned on the UI thread.
 */
class GmMercenariosActivity : HavokBaseActivity() {
    /**
     * Id of the current game; 0 means none. carregarMercenários, carregarExercitos and
     * carregarOperadoresRealocar stop early when it is 0 or less, and every request body sends it
     * as id_jogo. carregarJogos uses it to restore the spinner position after a reload.
     */
    internal var idJogoSelecionado = 0
    /**
     * Game id and name pairs as last received. Index 0 is always the (0, "Escolha um jogo...")
     * placeholder, so list index and spinner position are the same number.
     */
    internal var listaJogos: List<Pair<Int, String>> = emptyList()
    /**
     * Mercenary id and name pairs for the current game. The mercenary spinners put a header at
     * position 0, so position p (with p at least 1) maps to index p - 1. Example: position 3 reads
     * listaMercenariosIds[2]. The list is replaced on each successful load and cleared when the
     * load returns none.
     */
    private var listaMercenariosIds: MutableList<Pair<Int, String>> = mutableListOf()
    /**
     * Army id and name pairs. Unlike the mercenary list, index 0 is the (0, "Nenhum") entry
     * itself, so spinner position and index match with no offset, and choosing "Nenhum" sends
     * exercito id 0.
     */
    private var listaExercitos: MutableList<Pair<Int, String>> = mutableListOf()
    /**
     * Label and server value pairs. The spinner shows the labels; saving reads the value at the
     * selected position, and loading finds a value's index, with unknown values falling back to
     * index 0 ("neutro").
     */
    private val estadosAlianca = listOf("Neutro" to "neutro", "Aliado a Exército" to "aliado", "Contrato Temporário" to "contrato_temporario", "Independente Hostil" to "independente_hostil")
    /**
     * Same label and value scheme as estadosAlianca. When a loaded tipo is missing or unknown, the
     * form falls back to index 0, "permanente".
     */
    private val tiposAlianca = listOf("Permanente" to "permanente", "Temporária" to "temporaria", "Condicional" to "condicional")
    /**
     * Contract duration choices for an alliance. Only "temporario" names minutes in its label, but
     * the minutes field is read and sent whatever option is chosen.
     */
    private val tempoContratoAlianca = listOf("Permanente" to "permanente", "Temporário (min)" to "temporario", "Até concluir missão" to "ate_concluir_missao", "Encerramento manual" to "manual")
    /**
     * Besides the spinner, this list turns a stored mission tipo back into its label in the
     * mission list. A value not found here is shown raw.
     */
    private val tiposMissao = listOf("Reconhecimento" to "reconhecimento", "Eliminar Alvo" to "eliminar", "Subtrair Artefato" to "subtrair", "Defender Área" to "defender", "Atacar Área" to "atacar", "Resgatar Alvo" to "resgatar", "Escolta" to "escolta", "Sabotagem" to "sabotagem", "Entrega" to "entrega", "Caça" to "caca", "Bloqueio" to "bloqueio", "Extração" to "extracao", "Traição" to "traicao")
    /**
     * Mission timing choices. Index 0, "imediato", is the fallback when an edited mission's
     * tempo_tipo is missing or unknown.
     */
    private val tempoTipoMissao = listOf("Imediato" to "imediato", "Agendado" to "agendado", "Condicional" to "condicional", "Janela de tempo" to "janela", "Até concluir" to "ate_concluir")
    /**
     * Same values as estadosAlianca, plus a leading "Nenhuma" entry with an empty value. That
     * empty value is what a mission sends for "no alliance change", and what an empty stored
     * mudar_alianca maps back to.
     */
    private val mudarAliancaOptions = listOf("Nenhuma" to "", "Neutro" to "neutro", "Aliado a Exército" to "aliado", "Contrato Temporário" to "contrato_temporario", "Independente Hostil" to "independente_hostil")

    /**
     * Builds each spinner with placeholder or fixed adapters, wires the selection listeners and
     * buttons, then starts the first game load. The adapters filled with server data replace the
     * placeholders later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_mercenarios)

        findViewById<ImageButton>(R.id.mercenarios_back).setOnClickListener { finish() }

        val jogoSpinner = findViewById<Spinner>(R.id.mercenarios_jogo)
        // A single placeholder entry until carregarJogos installs an adapter built from
        // listaJogos.
        val jogoAdapter = ArrayAdapter(this, R.layout.spinner_item_havok, mutableListOf("Escolha um jogo..."))
        jogoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        jogoSpinner.adapter = jogoAdapter

        val statusSpinner = findViewById<Spinner>(R.id.mercenarios_status)
        // Order matters here: salvarMercenário sends "inativo" only for position 1, and any other
        // position sends "ativo".
        val statusAdapter = ArrayAdapter(this, R.layout.spinner_item_havok, arrayOf("Ativo", "Inativo"))
        statusAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        statusSpinner.adapter = statusAdapter

        findViewById<Button>(R.id.mercenarios_btn_salvar).setOnClickListener { salvarMercenário() }

        val mercenarioSpinner = findViewById<Spinner>(R.id.aliancas_mercenario)
        val estadoSpinner = findViewById<Spinner>(R.id.aliancas_estado)
        val tipoSpinner = findViewById<Spinner>(R.id.aliancas_tipo)
        val exercitoSpinner = findViewById<Spinner>(R.id.aliancas_exercito)
        // Each adapter is built from the label halves, in list order, so a spinner's
        // selectedItemPosition indexes straight into the matching pair list when salvarAlianca
        // reads the server value.
        estadoSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, estadosAlianca.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        tipoSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tiposAlianca.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        val tempoTipoSpinner = findViewById<Spinner>(R.id.aliancas_tempo_tipo)
        tempoTipoSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tempoContratoAlianca.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        // Placeholder until carregarExercitos sets an adapter built from listaExercitos, whose
        // entry 0 is also "Nenhum".
        exercitoSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, mutableListOf("Nenhum")).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        // A mercenary chosen in the alliance section loads its alliance form and its linked
        // operators. The header or a stale position resets the operator section through
        // carregarOperadoresRealocar(0), and the alliance form keeps whatever it last showed.
        mercenarioSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, id: Long) {
                // The upper bound guards against a position left over from an older, longer
                // listaMercenariosIds.
                if (pos > 0 && pos <= listaMercenariosIds.size) {
                    val mercenarioId = listaMercenariosIds[pos - 1].first
                    carregarAlianca(mercenarioId)
                    carregarOperadoresRealocar(mercenarioId)
                } else {
                    carregarOperadoresRealocar(0)
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        findViewById<Button>(R.id.aliancas_btn_salvar).setOnClickListener { salvarAlianca() }
        findViewById<Button>(R.id.aliancas_btn_excluir).setOnClickListener { excluirAlianca() }

        val missoesMercenarioSpinner = findViewById<Spinner>(R.id.missoes_mercenario)
        val missoesTipoSpinner = findViewById<Spinner>(R.id.missoes_tipo)
        // Same label-list scheme as the alliance spinners. salvarMissao and abrirEditarMissao rely
        // on position i matching index i of tiposMissao.
        missoesTipoSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tiposMissao.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        findViewById<Spinner>(R.id.missoes_tempo_tipo).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tempoTipoMissao.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        findViewById<Spinner>(R.id.missoes_mudar_alianca).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, mudarAliancaOptions.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        findViewById<Spinner>(R.id.missoes_exercito).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, mutableListOf("Nenhum")).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        // The mission section's own mercenary selector. Choosing a mercenary loads that
        // mercenary's missions and refreshes the shared operator section.
        missoesMercenarioSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, id: Long) {
                if (pos > 0 && pos <= listaMercenariosIds.size) {
                    val mid = listaMercenariosIds[pos - 1].first
                    carregarMissoes(mid)
                    carregarOperadoresRealocar(mid)
                } else {
                    // Leaving the mercenary drops any edit in progress, so the next save creates a
                    // mission instead of updating one that belongs to another mercenary.
                    missaoIdEdit = 0
                    findViewById<Button>(R.id.missoes_btn_salvar).text = "SALVAR MISSÃO"
                    findViewById<TextView>(R.id.mercenarios_msg_missoes).apply { visibility = View.VISIBLE; text = "Selecione um mercenário para listar missões." }
                    // The list is emptied as well as hidden, so no edit or delete buttons remain
                    // that point at the previous mercenary's missions.
                    findViewById<LinearLayout>(R.id.mercenarios_missoes_lista).apply { visibility = View.GONE; removeAllViews() }
                    carregarOperadoresRealocar(0)
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
        findViewById<Button>(R.id.missoes_btn_salvar).setOnClickListener { salvarMissao() }

        // onResume calls carregarJogos again, so the game list is also refreshed whenever the
        // screen returns to the foreground.
        carregarJogos()
    }

    override fun onResume() {
        super.onResume()
        carregarJogos()
    }

    /**
     * Loads the games this user can manage and rebuilds the game spinner. Without a stored token
     * it returns before showing the progress bar, and the spinner keeps its placeholder.
     */
    private fun carregarJogos() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/jogo/listar_gm_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                // These 15000 ms connect and read limits are set only on this request; the other
                // requests in this class leave the timeouts at their defaults.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val body = JSONObject().put("token", token)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                // A non-2xx reply is read from the error stream; if there is none the text is
                // empty. JSONObject then throws on the empty input, and the catch shows the
                // connection toast.
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val ok = json.optBoolean("ok", false)
                val array = json.optJSONArray("jogos") ?: JSONArray()
                val lista = mutableListOf<Pair<Int, String>>()
                // The placeholder takes id 0, so indexOfFirst on idJogoSelecionado == 0 lands on
                // it.
                lista.add(0 to "Escolha um jogo...")
                for (i in 0 until array.length()) {
                    val j = array.getJSONObject(i)
                    // getInt throws when an entry has no numeric "id". That sends the whole load
                    // to the catch, while a missing name only becomes "".
                    lista.add(j.getInt("id") to j.optString("nome", ""))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    // When ok is false the progress bar hides, but listaJogos and the spinner stay
                    // as they were and no message is shown.
                    if (ok) {
                        listaJogos = lista
                        val spinner = findViewById<Spinner>(R.id.mercenarios_jogo)
                        val adapter = ArrayAdapter(this, R.layout.spinner_item_havok, lista.map { it.second })
                        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                        spinner.adapter = adapter
                        // Keeps the chosen game across reloads. Example: idJogoSelecionado = 7 and
                        // lista = [(0,…),(3,…),(7,…)] selects position 2; if game 7 is gone,
                        // indexOfFirst returns -1 and position 0 is used.
                        val selected = listaJogos.indexOfFirst { it.first == idJogoSelecionado }.takeIf { it >= 0 } ?: 0
                        spinner.setSelection(selected)
                        // The listener is a separate class that receives this activity. It is
                        // attached only after the new adapter and selection are in place.
                        spinner.onItemSelectedListener = GmMercenariosJogoSelectedListener(this)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Loads the mercenaries of the current game. It shows one inflated row per mercenary and
     * refreshes every section that depends on the mercenary list. Without a game it shows a prompt
     * and clears the rows without sending any request.
     */
    internal fun carregarMercenários() {
        val msgLista = findViewById<TextView>(R.id.mercenarios_msg_lista)
        val lista = findViewById<LinearLayout>(R.id.mercenarios_lista_container)
        if (idJogoSelecionado <= 0) {
            msgLista.visibility = View.VISIBLE
            msgLista.setText("Escolha um jogo acima para visualizar os mercenários cadastrados.")
            lista.visibility = View.GONE
            lista.removeAllViews()
            return
        }
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // A missing token returns silently, after the no-game branch but before any view is
        // changed.
        val token = prefs.getString("token", null) ?: return
        msgLista.visibility = View.GONE
        lista.visibility = View.VISIBLE
        lista.removeAllViews()
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/listar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val ok = json.optBoolean("ok", false)
                val array = json.optJSONArray("mercenarios") ?: JSONArray()
                val linhas = mutableListOf<JSONObject>()
                // Rows are only copied out of the JSON array on the worker thread; views are built
                // later on the UI thread.
                for (i in 0 until array.length()) linhas.add(array.getJSONObject(i))
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    // An ok reply with an empty array falls into the same branch as ok = false, so
                    // both show the "Nenhum mercenário" message.
                    if (ok && linhas.isNotEmpty()) {
                        // listaMercenariosIds must be replaced before the spinners are rebuilt,
                        // because their positions are resolved against this list.
                        listaMercenariosIds = linhas.map { it.getInt("id") to it.optString("nome", "") }.toMutableList()
                        atualizarSpinnersMercenarioAliancasMissões()
                        carregarExercitos()
                        // The rebuilt mercenary spinners start at their headers, so the operator
                        // section is reset to its prompt to match.
                        carregarOperadoresRealocar(0)
                        msgLista.visibility = View.GONE
                        lista.visibility = View.VISIBLE
                        lista.removeAllViews()
                        for (m in linhas) {
                            val id = m.getInt("id")
                            val nome = m.optString("nome", "")
                            // This default only applies when the key is missing. Whatever comes
                            // back is also passed unchanged to the edit dialog.
                            val corHex = m.optString("cor_hex", "#a4c26a")
                            val cap = m.optInt("capacidade_max", 0)
                            val status = m.optString("status", "ativo")
                            val item = LayoutInflater.from(this).inflate(R.layout.item_mercenario_lista, lista, false)
                            item.findViewById<TextView>(R.id.item_mercenario_nome).text = nome
                            item.findViewById<TextView>(R.id.item_mercenario_info).text = "Capacidade: $cap | Status: $status"
                            val corView = item.findViewById<View>(R.id.item_mercenario_cor)
                            try {
                                // Accepts the color with or without a leading '#'. Example:
                                // "a4c26a" becomes "#a4c26a". A value Color.parseColor can't read
                                // makes it throw, and the catch fills the swatch with a fixed
                                // color instead.
                                val cor = Color.parseColor(if (corHex.startsWith("#")) corHex else "#$corHex")
                                corView.background = GradientDrawable().apply { setColor(cor); cornerRadius = 10f }
                            } catch (_: Exception) {
                                // The same 10-pixel rounded swatch as the success path, so a bad
                                // color changes only the fill.
                                corView.background = GradientDrawable().apply { setColor(0xFFA4C26A.toInt()); cornerRadius = 10f }
                            }
                            val lat = m.optString("latitude", "")
                            val lng = m.optString("longitude", "")
                            // The lambda captures this row's values, so the dialog opens with the
                            // data from the last list load, not from a fresh request.
                            item.findViewById<Button>(R.id.item_mercenario_editar).setOnClickListener { abrirEditar(id, nome, corHex, lat, lng, cap, status) }
                            // Jumps to the relocation section with this mercenary chosen.
                            item.findViewById<Button>(R.id.item_mercenario_realocar).setOnClickListener { selecionarMercenarioERolarParaRealocar(id) }
                            item.findViewById<Button>(R.id.item_mercenario_excluir).setOnClickListener { confirmarExcluir(id) }
                            lista.addView(item)
                        }
                    } else {
                        // Clearing the ids before rebuilding leaves the mercenary spinners with
                        // only their headers.
                        listaMercenariosIds.clear()
                        atualizarSpinnersMercenarioAliancasMissões()
                        carregarExercitos()
                        carregarOperadoresRealocar(0)
                        msgLista.visibility = View.VISIBLE
                        msgLista.setText("Nenhum mercenário criado para este jogo.")
                        lista.visibility = View.GONE
                        lista.removeAllViews()
                    }
                }
            } catch (_: Exception) {
                // On a failed request or parse the message replaces the rows, but the mercenary
                // spinners and listaMercenariosIds keep their earlier contents.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    msgLista.visibility = View.VISIBLE
                    msgLista.setText("Erro ao carregar mercenários.")
                    lista.removeAllViews()
                }
            }
        }.start()
    }

    /**
     * Creates a mercenary from the form fields. It checks, in order, that a game is chosen, the
     * name is not blank and a token exists, then builds the JSON body on the UI thread before the
     * worker thread starts.
     */
    private fun salvarMercenário() {
        if (idJogoSelecionado <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        val nome = findViewById<EditText>(R.id.mercenarios_nome).text.toString().trim()
        if (nome.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_nome_do_mercenario_e_obrigatorio), Toast.LENGTH_SHORT).show()
            return
        }
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        // Unlike most methods here, which return silently without a token, this one tells the user
        // to log in again.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.gm_common_session_invalid_login), Toast.LENGTH_SHORT).show()
            return
        }
        // No color field is read: every new mercenary is sent with this fixed color, and
        // abrirEditar sends the same value.
        val corHex = "#000000"
        val lat = findViewById<EditText>(R.id.mercenarios_latitude).text.toString().trim()
        val lng = findViewById<EditText>(R.id.mercenarios_longitude).text.toString().trim()
        // Blank or non-numeric capacity gives null, which the body turns into 0.
        val cap = findViewById<EditText>(R.id.mercenarios_capacidade).text.toString().trim().toIntOrNull()
        val statusPos = findViewById<Spinner>(R.id.mercenarios_status).selectedItemPosition
        val status = if (statusPos == 1) "inativo" else "ativo"
        val body = JSONObject().apply {
            put("token", token)
            put("id_jogo", idJogoSelecionado)
            put("nome", nome)
            put("cor_hex", corHex)
            put("latitude", lat)
            put("longitude", lng)
            put("capacidade_max", cap ?: 0)
            put("status", status)
        }
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        // The button stays disabled while the request runs, so repeated taps can't post the same
        // mercenary twice. Both the normal path and the catch turn it back on.
        findViewById<Button>(R.id.mercenarios_btn_salvar).isEnabled = false
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/salvar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                // The progress bar and button are restored before the reply is parsed, so a parse
                // failure afterwards only adds the catch toast.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    findViewById<Button>(R.id.mercenarios_btn_salvar).isEnabled = true
                }
                val json = JSONObject(response.trim())
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    if (ok) {
                        Toast.makeText(this, getString(R.string.gm_merc_ok), Toast.LENGTH_SHORT).show()
                        // Only the name is cleared; latitude, longitude, capacity and status keep
                        // their values for the next entry.
                        findViewById<EditText>(R.id.mercenarios_nome).text.clear()
                        carregarMercenários()
                    } else {
                        // Shows the server's "erro" text when there is one, otherwise a generic
                        // message.
                        Toast.makeText(this, json.optString("erro", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    findViewById<Button>(R.id.mercenarios_btn_salvar).isEnabled = true
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Deletion always goes through this confirmation; cancel does nothing.
     */
    private fun confirmarExcluir(idMercenario: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_excluir_mercenario))
            .setMessage(getString(R.string.gm_deseja_realmente_excluir_este_mercenario))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirMercenário(idMercenario) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Deletes one mercenary of the current game and reloads the list on success. Like the other
     * deletes, it returns silently without a token.
     */
    private fun excluirMercenário(idMercenario: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/excluir_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val body = JSONObject().put("token", token).put("mercenario_id", idMercenario).put("id_jogo", idJogoSelecionado)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(this, getString(R.string.gm_mercenario_excluido), Toast.LENGTH_SHORT).show()
                        carregarMercenários()
                    } else {
                        Toast.makeText(this, json.optString("erro", "Erro ao excluir."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Builds the edit dialog in code, with fields filled from the list row. Only name, latitude,
     * longitude and capacity can be edited: the status is kept through statusEdicao, and the color
     * is always sent as "#000000".
     */
    private fun abrirEditar(idMercenario: Int, nome: String, corHex: String, latitude: String, longitude: String, capacidadeMax: Int, status: String) {
        val ctx = this
        // Padding values are raw pixels here, not dp as in the operator rows.
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(50, 40, 50, 40) }
        val inputNome = EditText(ctx).apply { setText(nome); hint = "Nome do Mercenário"; setPadding(24, 24, 24, 24); setBackgroundResource(R.drawable.havok_input_bg); setTextColor(resources.getColor(R.color.havok_text, null)) }
        // The signed and decimal flags let the keyboard offer a minus sign and a decimal point for
        // coordinates. The text is still sent as typed, not parsed.
        val inputLat = EditText(ctx).apply { setText(latitude); hint = "Latitude"; setPadding(24, 24, 24, 24); setBackgroundResource(R.drawable.havok_input_bg); setTextColor(resources.getColor(R.color.havok_text, null)); inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED }
        val inputLng = EditText(ctx).apply { setText(longitude); hint = "Longitude"; setPadding(24, 24, 24, 24); setBackgroundResource(R.drawable.havok_input_bg); setTextColor(resources.getColor(R.color.havok_text, null)); inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL or android.text.InputType.TYPE_NUMBER_FLAG_SIGNED }
        // A capacity of 0 or less shows an empty field, so the hint is visible; saving it empty
        // sends 0 again.
        val inputCap = EditText(ctx).apply { setText(if (capacidadeMax > 0) capacidadeMax.toString() else ""); hint = "Capacidade Máxima"; setPadding(24, 24, 24, 24); setBackgroundResource(R.drawable.havok_input_bg); setTextColor(resources.getColor(R.color.havok_text, null)); inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        box.addView(inputNome); box.addView(inputLat); box.addView(inputLng); box.addView(inputCap)
        AlertDialog.Builder(ctx).setTitle(getString(R.string.gm_editar_mercenario)).setView(box)
            .setPositiveButton(getString(R.string.gm_common_save)) { _, _ ->
                val newNome = inputNome.text.toString().trim()
                if (newNome.isEmpty()) {
                    Toast.makeText(ctx, getString(R.string.gm_nome_e_obrigatorio), Toast.LENGTH_SHORT).show()
                    // With a blank name nothing is sent.
                    return@setPositiveButton
                }
                // enviarEdicao reads this field when it starts, before its thread, so the status
                // is the one the row had when the dialog was built.
                statusEdicao = status
                // Capacity that is not a number becomes 0, the same rule salvarMercenário uses.
                enviarEdicao(idMercenario, newNome, "#000000", inputLat.text.toString().trim(), inputLng.text.toString().trim(), inputCap.text.toString().trim().toIntOrNull() ?: 0)
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null).show()
    }

    /**
     * Status of the mercenary being edited, kept as it was when the edit dialog opened.
     */
    private var statusEdicao = "ativo"

    /**
     * Sends the edited mercenary and reloads the list on success, so the row and its click
     * handlers pick up the new values.
     */
    private fun enviarEdicao(mercenarioId: Int, nome: String, corHex: String, lat: String, lng: String, capacidadeMax: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        // Copied into a local before the thread starts, so another dialog setting statusEdicao
        // cannot change what this request sends.
        val status = statusEdicao
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/atualizar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val body = JSONObject().apply {
                    put("token", token)
                    put("mercenario_id", mercenarioId)
                    put("id_jogo", idJogoSelecionado)
                    put("nome", nome)
                    put("cor_hex", corHex)
                    put("latitude", lat)
                    put("longitude", lng)
                    put("capacidade_max", capacidadeMax)
                    put("status", status)
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(this, getString(R.string.gm_mercenario_atualizado), Toast.LENGTH_SHORT).show()
                        carregarMercenários()
                    } else {
                        Toast.makeText(this, json.optString("erro", "Erro ao atualizar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Both mercenary spinners get the same names with a "Selecione..." header at position 0, which
     * is where the p - 1 offset comes from. Each gets its own adapter, and setting a new adapter
     * returns each spinner to position 0.
     */
    private fun atualizarSpinnersMercenarioAliancasMissões() {
        val nomes = listOf("Selecione...") + listaMercenariosIds.map { it.second }
        findViewById<Spinner>(R.id.aliancas_mercenario).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, nomes).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        findViewById<Spinner>(R.id.missoes_mercenario).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, nomes).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
    }

    /**
     * Loads the armies of the current game into both army spinners. It shows no progress bar, and
     * errors are silent.
     */
    internal fun carregarExercitos() {
        if (idJogoSelecionado <= 0) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/exercitos/listar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val array = json.optJSONArray("exercitos") ?: JSONArray()
                val lista = mutableListOf<Pair<Int, String>>()
                // Id 0 at index 0 means "no army"; saves send 0 when this entry is chosen.
                lista.add(0 to "Nenhum")
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    lista.add(o.getInt("id") to o.optString("nome", ""))
                }
                runOnUiThread {
                    // Assigned on the UI thread together with the adapter, so listaExercitos
                    // always matches what the spinners show.
                    listaExercitos = lista
                    val exAdapter = ArrayAdapter(this, R.layout.spinner_item_havok, listaExercitos.map { it.second })
                    exAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    findViewById<Spinner>(R.id.aliancas_exercito).adapter = exAdapter
                    // The same adapter instance backs both spinners; each spinner still keeps its
                    // own selected position.
                    findViewById<Spinner>(R.id.missoes_exercito).adapter = exAdapter
                }
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * Fills the alliance form for one mercenary from the first alliance the server returns. Every
     * missing field falls back to a default, so a mercenary without an alliance resets the form to
     * neutral, permanent, no army, blank numbers and not secret.
     */
    private fun carregarAlianca(mercenarioId: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/aliancas_listar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado).put("mercenario_id", mercenarioId)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val aliancas = json.optJSONArray("aliancas") ?: JSONArray()
                // Only element 0 is used; with an empty array a is null and every value below
                // takes its default.
                val a = if (aliancas.length() > 0) aliancas.getJSONObject(0) else null
                val estado = a?.optString("estado", "neutro") ?: "neutro"
                val tipo = a?.optString("tipo", "permanente") ?: "permanente"
                val exercitoId = a?.optInt("exercito_id", 0) ?: 0
                val tempoTipo = a?.optString("tempo_tipo", "permanente") ?: "permanente"
                // Zero or negative becomes null, which leaves the minutes field blank instead of
                // showing 0.
                val tempoMin = a?.optInt("tempo_minutos", 0)?.takeIf { it > 0 }
                val pontuacao = a?.optInt("pontuacao_base", 0)?.takeIf { it > 0 }
                val condicao = a?.optString("condicao_texto", "") ?: ""
                // opt returns the raw value, so a coordinate stored as a number or as a string
                // both end up as text in the field.
                val latA = a?.opt("latitude")?.toString()?.takeIf { it.isNotEmpty() } ?: ""
                val lngA = a?.opt("longitude")?.toString()?.takeIf { it.isNotEmpty() } ?: ""
                // Only the integer 1 checks the box; a missing key reads as 0.
                val secreto = a != null && a.optInt("secreto", 0) == 1
                runOnUiThread {
                    // Drops a late reply. Example: the user picks mercenary A, then B before A's
                    // answer arrives; A's data is ignored because the spinner now resolves to B's
                    // id.
                    if (mercenarioAliancaSelecionado() != mercenarioId) return@runOnUiThread
                    // indexOfFirst gives -1 for a value not in the list, and coerceAtLeast turns
                    // it into position 0.
                    val estadoIdx = estadosAlianca.indexOfFirst { it.second == estado }.coerceAtLeast(0)
                    val tipoIdx = tiposAlianca.indexOfFirst { it.second == tipo }.coerceAtLeast(0)
                    val tempoIdx = tempoContratoAlianca.indexOfFirst { it.second == tempoTipo }.coerceAtLeast(0)
                    findViewById<Spinner>(R.id.aliancas_estado).setSelection(estadoIdx)
                    findViewById<Spinner>(R.id.aliancas_tipo).setSelection(tipoIdx)
                    findViewById<Spinner>(R.id.aliancas_tempo_tipo).setSelection(tempoIdx)
                    findViewById<EditText>(R.id.aliancas_latitude).setText(latA)
                    findViewById<EditText>(R.id.aliancas_longitude).setText(lngA)
                    findViewById<EditText>(R.id.aliancas_tempo_minutos).setText(tempoMin?.toString() ?: "")
                    findViewById<EditText>(R.id.aliancas_pontuacao).setText(pontuacao?.toString() ?: "")
                    findViewById<EditText>(R.id.aliancas_condicao).setText(condicao)
                    findViewById<CheckBox>(R.id.aliancas_secreto).isChecked = secreto
                    // If armies haven't loaded yet or the id is not among them, position 0
                    // ("Nenhum") is shown, and a save from this state sends exercito id 0.
                    val exIdx = listaExercitos.indexOfFirst { it.first == exercitoId }.takeIf { it >= 0 } ?: 0
                    findViewById<Spinner>(R.id.aliancas_exercito).setSelection(exIdx)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    // Only reacts if the failing mercenary is still selected. The reset to the
                    // header then goes through the selection listener, which clears the operator
                    // section.
                    if (mercenarioAliancaSelecionado() == mercenarioId) {
                        findViewById<Spinner>(R.id.aliancas_mercenario).setSelection(0)
                        Toast.makeText(this, "Erro ao carregar aliança.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    /**
     * Turns the alliance spinner's position into a mercenary id, returning 0 for the header or a
     * stale position.
     */
    private fun mercenarioAliancaSelecionado(): Int {
        val pos = findViewById<Spinner>(R.id.aliancas_mercenario).selectedItemPosition
        return if (pos > 0 && pos <= listaMercenariosIds.size) listaMercenariosIds[pos - 1].first else 0
    }

    /**
     * Saves the alliance form for the selected mercenary. Spinner positions are turned back into
     * server values through the pair lists, and the army position is bounds-checked against
     * listaExercitos, falling back to id 0.
     */
    private fun salvarAlianca() {
        val pos = findViewById<Spinner>(R.id.aliancas_mercenario).selectedItemPosition
        if (pos <= 0 || pos > listaMercenariosIds.size) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_mercenario), Toast.LENGTH_SHORT).show()
            return
        }
        val mercenarioId = listaMercenariosIds[pos - 1].first
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val estado = estadosAlianca[findViewById<Spinner>(R.id.aliancas_estado).selectedItemPosition].second
        val tipo = tiposAlianca[findViewById<Spinner>(R.id.aliancas_tipo).selectedItemPosition].second
        val exPos = findViewById<Spinner>(R.id.aliancas_exercito).selectedItemPosition
        // Shares its index with the spinner because index 0 is the "Nenhum" entry.
        val exercitoId = if (exPos in 0 until listaExercitos.size) listaExercitos[exPos].first else 0
        val tempoTipo = tempoContratoAlianca[findViewById<Spinner>(R.id.aliancas_tempo_tipo).selectedItemPosition].second
        val tempoMin = findViewById<EditText>(R.id.aliancas_tempo_minutos).text.toString().trim().toIntOrNull()
        val pontuacao = findViewById<EditText>(R.id.aliancas_pontuacao).text.toString().trim().toIntOrNull()
        val condicao = findViewById<EditText>(R.id.aliancas_condicao).text.toString().trim()
        val lat = findViewById<EditText>(R.id.aliancas_latitude).text.toString().trim()
        val lng = findViewById<EditText>(R.id.aliancas_longitude).text.toString().trim()
        val secreto = findViewById<CheckBox>(R.id.aliancas_secreto).isChecked
        val body = JSONObject().apply {
            put("token", token)
            put("id_jogo", idJogoSelecionado)
            put("mercenario_id", mercenarioId)
            put("estado", estado)
            put("tipo", tipo)
            put("exercito_id", exercitoId)
            put("tempo_tipo", tempoTipo)
            // A blank or non-numeric field is sent as an empty string rather than a number. The
            // server gets the key either way.
            put("tempo_minutos", tempoMin ?: "")
            put("pontuacao_base", pontuacao ?: "")
            put("condicao_texto", condicao)
            put("latitude", lat)
            put("longitude", lng)
            // The checkbox is sent as a JSON boolean, while loading expects the integer 1.
            put("secreto", secreto)
        }
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/alianca_salvar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    // Saving does not reload the form; the fields already show what was sent.
                    if (json.optBoolean("ok", false)) Toast.makeText(this, getString(R.string.gm_alianca_salva), Toast.LENGTH_SHORT).show()
                    else Toast.makeText(this, json.optString("erro", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Deletes the selected mercenary's alliance after a confirmation. The spinner position is
     * checked first so the dialog is only offered with a mercenary chosen.
     */
    private fun excluirAlianca() {
        val pos = findViewById<Spinner>(R.id.aliancas_mercenario).selectedItemPosition
        if (pos <= 0 || pos > listaMercenariosIds.size) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_mercenario), Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this).setTitle(getString(R.string.gm_excluir_alianca)).setMessage(getString(R.string.gm_deseja_excluir_a_alianca_deste_mercenari))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ ->
                val mercenarioId = listaMercenariosIds[pos - 1].first
                val prefs = getSharedPreferences("havok", MODE_PRIVATE)
                // Without a token the dialog simply closes and nothing is sent.
                val token = prefs.getString("token", null) ?: return@setPositiveButton
                findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
                Thread {
                    try {
                        val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado).put("mercenario_id", mercenarioId)
                        val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/alianca_excluir_app.php")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        conn.doOutput = true
                        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                        val code = conn.responseCode
                        val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                        conn.disconnect()
                        val ok = JSONObject(response.trim()).optBoolean("ok", false)
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                            if (ok) {
                                Toast.makeText(this, getString(R.string.gm_alianca_excluida), Toast.LENGTH_SHORT).show()
                                // Reloading shows whatever the server still returns. With no
                                // alliance left, the form resets to its defaults.
                                carregarAlianca(mercenarioId)
                            }
                        }
                    } catch (_: Exception) { runOnUiThread { findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE } }
                }.start()
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null).show()
    }

    /**
     * Lists the operators linked to one mercenary, each with a destination spinner and a relocate
     * button. The server returns operators for the whole game, and this method keeps those whose
     * mercenario_id matches. An id of 0 or no game shows the prompt instead.
     */
    private fun carregarOperadoresRealocar(mercenarioId: Int) {
        val msg = findViewById<TextView>(R.id.mercenarios_msg_realocar)
        val lista = findViewById<LinearLayout>(R.id.mercenarios_realocar_lista)
        if (mercenarioId <= 0 || idJogoSelecionado <= 0) {
            msg.visibility = View.VISIBLE
            msg.setText("Selecione um mercenário nas Alianças ou Missões para listar operadores vinculados.")
            lista.visibility = View.GONE
            lista.removeAllViews()
            return
        }
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/mapa_info_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                // This fallback is "{}", not "", so a failed reply with no body parses to an empty
                // object and shows "Nenhum operador" instead of the error text.
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "{}")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val operadores = json.optJSONArray("operadores") ?: JSONArray()
                val meus = mutableListOf<JSONObject>()
                for (i in 0 until operadores.length()) {
                    val o = operadores.getJSONObject(i)
                    // Operators without a mercenario_id read as 0, and no real mercenary has that
                    // id, so they are never listed.
                    if (o.optInt("mercenario_id", 0) == mercenarioId) meus.add(o)
                }
                runOnUiThread {
                    // The list is always rebuilt from scratch, so rows from an earlier mercenary
                    // don't linger.
                    lista.removeAllViews()
                    if (meus.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.setText("Nenhum operador vinculado a este mercenário.")
                        lista.visibility = View.GONE
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    lista.visibility = View.VISIBLE
                    // Position 0 holds "→ Novo mercenário", but the click handler rejects it, so a
                    // destination must be an existing mercenary at positions 1..n. The list also
                    // includes the mercenary the operator already belongs to.
                    val nomes = listOf("→ Novo mercenário") + listaMercenariosIds.map { it.second }
                    for (op in meus) {
                        val operadorId = op.optInt("operador_id", 0)
                        // Falls back to a label built from the id. Example: operador_id 12 with no
                        // name shows "Operador #12".
                        val nome = op.optString("operador_nome", "Operador #$operadorId")
                        // Padding is converted from dp, so row spacing is the same on screens of
                        // different density.
                        val row = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dpToPx(12), 0, dpToPx(12)) }
                        val tvNome = TextView(this).apply {
                            text = nome
                            setTextColor(resources.getColor(R.color.havok_text, null))
                            textSize = 14f
                            setPadding(dpToPx(8), 0, dpToPx(8), dpToPx(4))
                        }
                        row.addView(tvNome)
                        val inner = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                        val spinner = Spinner(this)
                        spinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, nomes).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
                        // Width 0 with weight 1 makes the spinner take all the width the button
                        // leaves.
                        spinner.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                        val btnRealocar = Button(this).apply {
                            text = getString(R.string.gm_common_relocate_upper)
                            setBackgroundColor(resources.getColor(R.color.havok_accent, null))
                            setTextColor(resources.getColor(R.color.havok_bg, null))
                            setOnClickListener {
                                val pos = spinner.selectedItemPosition
                                if (pos <= 0 || pos > listaMercenariosIds.size) {
                                    Toast.makeText(this@GmMercenariosActivity, getString(R.string.gm_escolha_o_mercenario_de_destino), Toast.LENGTH_SHORT).show()
                                    return@setOnClickListener
                                }
                                val destinoId = listaMercenariosIds[pos - 1].first
                                // The current mercenary id is passed along so the source list can
                                // be reloaded after the move.
                                realocarOperador(operadorId, destinoId, mercenarioId)
                            }
                        }
                        inner.addView(spinner)
                        inner.addView(btnRealocar)
                        row.addView(inner)
                        lista.addView(row)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    msg.visibility = View.VISIBLE
                    msg.setText("Erro ao carregar operadores.")
                    lista.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Selects the given mercenary in the alliance spinner and scrolls to the relocation section.
     * The +1 skips the "Selecione..." header; example: an id at index 2 selects position 3. An
     * unknown id skips the selection and only scrolls.
     */
    private fun selecionarMercenarioERolarParaRealocar(mercenarioId: Int) {
        val idx = listaMercenariosIds.indexOfFirst { it.first == mercenarioId }
        if (idx >= 0) {
            findViewById<Spinner>(R.id.aliancas_mercenario).setSelection(idx + 1)
            carregarOperadoresRealocar(mercenarioId)
        }
        // post defers the scroll until after pending layout, so the title's top coordinate is
        // current when the scroll target is read.
        findViewById<ScrollView>(R.id.mercenarios_scroll).post {
            findViewById<ScrollView>(R.id.mercenarios_scroll).smoothScrollTo(0, findViewById<TextView>(R.id.mercenarios_realocar_titulo).top)
        }
    }

    /**
     * Converts dp to pixels by screen density and truncates. Example: 12 dp at density 2.75 gives
     * 33 px.
     */
    private fun dpToPx(dp: Int = 12): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Moves one operator to another mercenary, then reloads the source mercenary's operator list,
     * from which the moved operator disappears.
     */
    private fun realocarOperador(operadorId: Int, mercenarioDestinoId: Int, mercenarioAtualId: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                // mercenario_id here is the destination; the source id is not sent and is only
                // used for the reload.
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado).put("operador_id", operadorId).put("mercenario_id", mercenarioDestinoId)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/realocar_operador_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "{}")
                conn.disconnect()
                val json = JSONObject(response.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, getString(R.string.gm_operador_realocado), Toast.LENGTH_SHORT).show()
                        // The reload uses the mercenary the list was built for, not the
                        // destination.
                        carregarOperadoresRealocar(mercenarioAtualId)
                    } else {
                        Toast.makeText(this, json.optString("erro", "Erro ao realocar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 0 means the mission form creates a new mission; a positive value is the id of the mission
     * being edited. abrirEditarMissao sets it, and a mercenary change, a list load and a
     * successful save clear it. It decides the button label and whether missao_id goes into the
     * save body.
     */
    private var missaoIdEdit: Int = 0

    /**
     * Loads the missions of one mercenary into the list. Any edit in progress is cancelled first,
     * so a later save cannot update a mission shown for a different mercenary.
     */
    private fun carregarMissoes(mercenarioId: Int) {
        missaoIdEdit = 0
        findViewById<Button>(R.id.missoes_btn_salvar).text = "SALVAR MISSÃO"
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // This return comes after the edit state is reset, so even without a token the form goes
        // back to create mode.
        val token = prefs.getString("token", null) ?: return
        val msg = findViewById<TextView>(R.id.mercenarios_msg_missoes)
        val lista = findViewById<LinearLayout>(R.id.mercenarios_missoes_lista)
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado).put("mercenario_id", mercenarioId)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/missoes_listar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                val array = json.optJSONArray("missoes") ?: JSONArray()
                val linhas = mutableListOf<JSONObject>()
                for (i in 0 until array.length()) linhas.add(array.getJSONObject(i))
                runOnUiThread {
                    val pos = findViewById<Spinner>(R.id.missoes_mercenario).selectedItemPosition
                    // Ignores the reply if the missions spinner no longer points at this
                    // mercenary. At the header, pos - 1 is -1, getOrNull returns null and the
                    // check fails too.
                    if (listaMercenariosIds.getOrNull(pos - 1)?.first != mercenarioId) return@runOnUiThread
                    lista.removeAllViews()
                    if (linhas.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.setText("Nenhuma missão cadastrada para este mercenário.")
                        lista.visibility = View.GONE
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    lista.visibility = View.VISIBLE
                    for (m in linhas) {
                        val id = m.getInt("id")
                        val titulo = m.optString("titulo", "")
                        val tipoVal = m.optString("tipo", "")
                        // Shows the label for a known tipo and the raw server value otherwise.
                        val tipoLabel = tiposMissao.find { it.second == tipoVal }?.first ?: tipoVal
                        val item = LayoutInflater.from(this).inflate(R.layout.item_missao_mercenario, lista, false)
                        item.findViewById<TextView>(R.id.item_missao_titulo).text = titulo
                        item.findViewById<TextView>(R.id.item_missao_tipo).text = tipoLabel
                        // The whole JSON row is handed to the editor, which fills the form from it
                        // without another request.
                        item.findViewById<Button>(R.id.item_missao_editar).setOnClickListener { abrirEditarMissao(m) }
                        item.findViewById<Button>(R.id.item_missao_excluir).setOnClickListener { confirmarExcluirMissao(id) }
                        lista.addView(item)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    msg.visibility = View.VISIBLE
                    msg.setText("Erro ao carregar missões.")
                    lista.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Copies one mission into the form and switches the save button to update mode. Missing keys
     * fall back to the first option of each spinner, empty text or an unchecked box; spinner
     * values not in their lists also land on position 0.
     */
    private fun abrirEditarMissao(m: JSONObject) {
        missaoIdEdit = m.getInt("id")
        findViewById<Button>(R.id.missoes_btn_salvar).text = "ATUALIZAR MISSÃO"
        findViewById<EditText>(R.id.missoes_titulo).setText(m.optString("titulo", ""))
        findViewById<EditText>(R.id.missoes_descricao).setText(m.optString("descricao", ""))
        // An unknown or missing tipo selects index 0, "reconhecimento".
        val tipoIdx = tiposMissao.indexOfFirst { it.second == m.optString("tipo", "reconhecimento") }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.missoes_tipo).setSelection(tipoIdx)
        val tempoIdx = tempoTipoMissao.indexOfFirst { it.second == m.optString("tempo_tipo", "imediato") }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.missoes_tempo_tipo).setSelection(tempoIdx)
        findViewById<EditText>(R.id.missoes_tempo_minutos).setText(m.optInt("tempo_minutos", 0).takeIf { it > 0 }?.toString() ?: "")
        findViewById<EditText>(R.id.missoes_condicao).setText(m.optString("condicao_texto", ""))
        // An empty or missing mudar_alianca matches the "Nenhuma" entry, whose value is "".
        val mudarIdx = mudarAliancaOptions.indexOfFirst { it.second == (m.optString("mudar_alianca", "")) }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.missoes_mudar_alianca).setSelection(mudarIdx)
        val exId = m.optInt("mudar_alianca_exercito_id", 0)
        // An army id not in listaExercitos falls back to position 0, "Nenhum".
        val exPos = listaExercitos.indexOfFirst { it.first == exId }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.missoes_exercito).setSelection(exPos)
        // The mission uses the key "segredo" where alliances use "secreto", and only the integer 1
        // checks the box.
        findViewById<CheckBox>(R.id.missoes_secreto).isChecked = m.optInt("segredo", 0) == 1
        findViewById<EditText>(R.id.missoes_latitude).setText(m.opt("latitude")?.toString() ?: "")
        findViewById<EditText>(R.id.missoes_longitude).setText(m.opt("longitude")?.toString() ?: "")
        // Zero means no score and leaves the field blank, as tempo_minutos does above.
        findViewById<EditText>(R.id.missoes_pontuacao).setText(m.optInt("pontuacao_base", 0).takeIf { it > 0 }?.toString() ?: "")
    }

    /**
     * Mission deletion always goes through this confirmation.
     */
    private fun confirmarExcluirMissao(missaoId: Int) {
        AlertDialog.Builder(this).setTitle(getString(R.string.gm_excluir_missao)).setMessage(getString(R.string.gm_deseja_excluir_esta_missao))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirMissao(missaoId) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null).show()
    }

    /**
     * Deletes one mission, then reloads the list of the mercenary selected in the missions
     * spinner. Without a token or a selected mercenary it returns before sending anything.
     */
    private fun excluirMissao(missaoId: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val pos = findViewById<Spinner>(R.id.missoes_mercenario).selectedItemPosition
        if (pos <= 0 || pos > listaMercenariosIds.size) return
        // Resolved before the thread so the reload targets the mercenary whose list the user was
        // looking at.
        val mercenarioId = listaMercenariosIds[pos - 1].first
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado).put("missao_id", missaoId)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/missao_excluir_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val ok = JSONObject(response.trim()).optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(this, getString(R.string.gm_missao_excluida), Toast.LENGTH_SHORT).show()
                        // carregarMissoes also resets missaoIdEdit, so deleting the mission being
                        // edited leaves the form in create mode.
                        carregarMissoes(mercenarioId)
                    }
                }
            } catch (_: Exception) { runOnUiThread { findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE } }
        }.start()
    }

    /**
     * Creates or updates a mission for the mercenary chosen in the missions spinner, depending on
     * missaoIdEdit. The mercenary and a non-blank title are required before anything is read or
     * sent.
     */
    private fun salvarMissao() {
        val pos = findViewById<Spinner>(R.id.missoes_mercenario).selectedItemPosition
        if (pos <= 0 || pos > listaMercenariosIds.size) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_mercenario), Toast.LENGTH_SHORT).show()
            return
        }
        val titulo = findViewById<EditText>(R.id.missoes_titulo).text.toString().trim()
        if (titulo.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_titulo_da_missao_e_obrigatorio), Toast.LENGTH_SHORT).show()
            return
        }
        val mercenarioId = listaMercenariosIds[pos - 1].first
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        // Spinner positions index the pair lists directly, because the adapters were built from
        // these lists in the same order.
        val tipo = tiposMissao[findViewById<Spinner>(R.id.missoes_tipo).selectedItemPosition].second
        val descricao = findViewById<EditText>(R.id.missoes_descricao).text.toString().trim()
        val tempoTipo = tempoTipoMissao[findViewById<Spinner>(R.id.missoes_tempo_tipo).selectedItemPosition].second
        val tempoMin = findViewById<EditText>(R.id.missoes_tempo_minutos).text.toString().trim().toIntOrNull()
        val condicao = findViewById<EditText>(R.id.missoes_condicao).text.toString().trim()
        val mudarAlianca = mudarAliancaOptions[findViewById<Spinner>(R.id.missoes_mudar_alianca).selectedItemPosition].second
        val exPos = findViewById<Spinner>(R.id.missoes_exercito).selectedItemPosition
        // Same bounds-checked lookup as salvarAlianca; position 0 or no loaded armies gives id 0.
        val mudarExercitoId = if (exPos in 0 until listaExercitos.size) listaExercitos[exPos].first else 0
        val segredo = findViewById<CheckBox>(R.id.missoes_secreto).isChecked
        val lat = findViewById<EditText>(R.id.missoes_latitude).text.toString().trim()
        val lng = findViewById<EditText>(R.id.missoes_longitude).text.toString().trim()
        val pontuacao = findViewById<EditText>(R.id.missoes_pontuacao).text.toString().trim().toIntOrNull()
        val body = JSONObject().apply {
            put("token", token)
            put("id_jogo", idJogoSelecionado)
            put("mercenario_id", mercenarioId)
            put("titulo", titulo)
            put("tipo", tipo)
            put("descricao", descricao)
            put("tempo_tipo", tempoTipo)
            // Blank or non-numeric minutes and score are sent as empty strings, as in
            // salvarAlianca.
            put("tempo_minutos", tempoMin ?: "")
            put("pontuacao_base", pontuacao ?: "")
            put("condicao_texto", condicao)
            put("mudar_alianca", mudarAlianca)
            put("mudar_alianca_exercito_id", mudarExercitoId)
            put("segredo", segredo)
            put("latitude", lat)
            put("longitude", lng)
            // missao_id is present only in update mode; its absence tells the save endpoint to
            // create.
            if (missaoIdEdit > 0) put("missao_id", missaoIdEdit)
        }
        findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/mercenarios/missao_salvar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val response = if (code in 200..299) conn.inputStream.bufferedReader().readText() else (conn.errorStream?.bufferedReader()?.readText() ?: "")
                conn.disconnect()
                val json = JSONObject(response.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        // The message is chosen before missaoIdEdit is reset, so an update still
                        // reports "Missão atualizada."
                        Toast.makeText(this, if (missaoIdEdit > 0) "Missão atualizada." else "Missão salva.", Toast.LENGTH_SHORT).show()
                        missaoIdEdit = 0
                        findViewById<Button>(R.id.missoes_btn_salvar).text = "SALVAR MISSÃO"
                        // Only text fields and the checkbox are cleared; the spinners keep their
                        // last choices for the next mission.
                        findViewById<EditText>(R.id.missoes_titulo).text.clear()
                        findViewById<EditText>(R.id.missoes_descricao).text.clear()
                        findViewById<EditText>(R.id.missoes_tempo_minutos).text.clear()
                        findViewById<EditText>(R.id.missoes_pontuacao).text.clear()
                        findViewById<EditText>(R.id.missoes_condicao).text.clear()
                        findViewById<EditText>(R.id.missoes_latitude).text.clear()
                        findViewById<EditText>(R.id.missoes_longitude).text.clear()
                        findViewById<CheckBox>(R.id.missoes_secreto).isChecked = false
                        // Reloads the list of the mercenary captured when the save started, even
                        // if the spinner has changed since. carregarMissoes then discards the
                        // reply if the selection no longer matches.
                        carregarMissoes(mercenarioId)
                    } else {
                        Toast.makeText(this, json.optString("erro", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mercenarios_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
