/*
 * Runs a game master screen that lists, creates, edits and deletes the operations of one chosen
 * game, with a separate form for each of three categories: characters, artefacts and vehicles.
 * onCreate fills the spinners and wires the buttons, then carregarJogos fetches the games, and an
 * OperacoesJogoSelectedListener that is handed this activity goes on the games spinner. Every
 * server call reads the token from the "havok" preferences, POSTs JSON on a plain background
 * Thread, and applies the result through runOnUiThread. Shared state is the six per-category
 * selection lists of armies and mercenaries, plus operacaoIdEdit and categoriaEdit, which decide
 * whether a save creates or updates.
 */
package com.lorrerel.app

import android.content.Context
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
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class GmOperacoesActivity : HavokBaseActivity() {

    /**
     * Id of the game whose data is shown. Values of 0 or less mean no game, and the loaders and
     * salvarOperacao then return early. It is internal, so the spinner listener class in the same
     * module can reach it.
     */
    internal var idJogoSelecionado: Int = 0
    /**
     * Id of the operation loaded into a form by abrirEditar. 0 means the next save creates a new
     * operation.
     */
    private var operacaoIdEdit: Int = 0
    /**
     * Game id and name pairs in spinner order. Index 0 is always the placeholder entry with id 0,
     * so a spinner position maps straight to a game.
     */
    internal var listaJogos: List<Pair<Int, String>> = emptyList()
    /**
     * Armies of the current game as id and name pairs. An empty list makes abrirDialogExércitos
     * refuse to open, and the labels can then show no names.
     */
    private var listaExercitos: List<Pair<Int, String>> = emptyList()
    private var listaMercenarios: List<Pair<Int, String>> = emptyList()
    
    // Estados das seleções para cada categoria
    private var exercitosPersonagens: MutableList<Int> = mutableListOf()
    private var mercenariosPersonagens: MutableList<Int> = mutableListOf()
    /**
     * Each of these lists holds ids picked for one category. The getters return these same
     * objects, so a dialog that clears and refills one changes the state that is saved.
     */
    private var exercitosArtefatos: MutableList<Int> = mutableListOf()
    private var mercenariosArtefatos: MutableList<Int> = mutableListOf()
    private var exercitosVeiculos: MutableList<Int> = mutableListOf()
    private var mercenariosVeiculos: MutableList<Int> = mutableListOf()
    
    /**
     * Category of the operation being edited, or empty when no edit is loaded. salvarOperacao
     * compares it with the form's category to choose between update and create.
     */
    private var categoriaEdit: String = ""

    /**
     * Holds the eight view ids of one category's form so salvarOperacao can destructure them in a
     * single step, whichever category it serves.
     */
    private data class Quad(val nomeId: Int, val briefingId: Int, val latId: Int, val lngId: Int, val tipoSpinnerId: Int, val estadoId: Int, val visId: Int, val btnId: Int)

    /**
     * A spinner position indexes these lists directly, and the chosen label text itself is sent as
     * the type. Reordering or renaming entries changes what is stored and how old operations match
     * when edited.
     */
    private val tiposPersonagens = listOf("Resgate de VIP", "Escolta de VIP", "Proteção de HVT", "Captura de Informante", "Transferência de Custódia", "Extração Humana sob Fogo")
    private val tiposArtefatos = listOf("Subtração de Carga", "Defesa de Infraestrutura", "Sabotagem de Instalação", "Recuperação de Artefato", "Transporte de Carga Crítica", "Proteção de Objeto Estratégico")
    private val tiposVeiculos = listOf("Operação Comboio", "Escolta Veicular", "Interceptação de Veículo", "Roubo de Veículo", "Extração Veicular", "Proteção de Retirada")
    /**
     * The first value of each pair is shown in the spinner and the second is sent to the server.
     * abrirEditar matches the second value to restore the selection, so the spinner order must
     * follow this list.
     */
    private val estados = listOf("Planejada" to "planejada", "Ativa" to "ativa", "Concluída" to "concluida", "Falhada" to "falhada", "Cancelada" to "cancelada")
    private val visibilidades = listOf("Global" to "global", "Por Exército" to "exercito", "Apenas Mercenários" to "mercenarios", "Apenas GM" to "gm")

    /**
     * Turns the server's category keys into display text for the list rows. A key missing from
     * this map is shown unchanged.
     */
    private val categoriaLabels = mapOf(
        "personagens" to "Personagens",
        "artefatos" to "Artefatos/Cargas",
        "veiculos" to "Veículos"
    )

    /**
     * Builds the three category forms. Each form has a type, state and visibility spinner, two
     * pickers for armies and mercenaries, and a save button bound to its category key.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Every view id used below must exist in this layout, or the findViewById calls return
         * null and the activity fails on start.
         */
        setContentView(R.layout.activity_gm_operacoes)

        /**
         * The back button simply closes this activity.
         */
        findViewById<ImageButton>(R.id.operacoes_back).setOnClickListener { finish() }

        // Preencher spinner de jogos
        findViewById<Spinner>(R.id.operacoes_jogo).adapter = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            mutableListOf("Escolha um jogo...")
        ).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        // Preencher spinners de tipos
        findViewById<Spinner>(R.id.op_personagens_tipo).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tiposPersonagens).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        /**
         * Each type spinner is filled from its own list, so a later selectedItemPosition can be
         * used as an index into that list.
         */
        findViewById<Spinner>(R.id.op_artefatos_tipo).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tiposArtefatos).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        findViewById<Spinner>(R.id.op_veiculos_tipo).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tiposVeiculos).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        // Preencher spinners de estado e visibilidade para todas as categorias
        listOf(R.id.op_personagens_estado, R.id.op_artefatos_estado, R.id.op_veiculos_estado).forEach { id ->
            findViewById<Spinner>(id).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, estados.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        }
        /**
         * All three visibility spinners share one set of labels, so the same index works for every
         * category.
         */
        listOf(R.id.op_personagens_visibilidade, R.id.op_artefatos_visibilidade, R.id.op_veiculos_visibilidade).forEach { id ->
            findViewById<Spinner>(id).adapter = ArrayAdapter(this, R.layout.spinner_item_havok, visibilidades.map { it.first }).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        }

        // Listeners para seleção de exércitos/mercenários
        findViewById<LinearLayout>(R.id.op_personagens_exercitos_select).setOnClickListener { abrirDialogExércitos("personagens") }
        /**
         * The category key passed here picks which selection list the dialog edits. A key other
         * than "personagens" or "artefatos" falls through to the vehicle lists.
         */
        findViewById<LinearLayout>(R.id.op_personagens_mercenarios_select).setOnClickListener { abrirDialogMercenários("personagens") }
        findViewById<LinearLayout>(R.id.op_artefatos_exercitos_select).setOnClickListener { abrirDialogExércitos("artefatos") }
        findViewById<LinearLayout>(R.id.op_artefatos_mercenarios_select).setOnClickListener { abrirDialogMercenários("artefatos") }
        findViewById<LinearLayout>(R.id.op_veiculos_exercitos_select).setOnClickListener { abrirDialogExércitos("veiculos") }
        findViewById<LinearLayout>(R.id.op_veiculos_mercenarios_select).setOnClickListener { abrirDialogMercenários("veiculos") }

        // Listeners para botões salvar
        findViewById<Button>(R.id.op_personagens_btn_salvar).setOnClickListener { salvarOperacao("personagens") }
        /**
         * Each save button passes its own category. That key picks the form views and the
         * selection lists, and decides edit against create.
         */
        findViewById<Button>(R.id.op_artefatos_btn_salvar).setOnClickListener { salvarOperacao("artefatos") }
        findViewById<Button>(R.id.op_veiculos_btn_salvar).setOnClickListener { salvarOperacao("veiculos") }

        /**
         * A missing "id_jogo" extra gives 0, and then no game is preselected and the placeholder
         * stays chosen.
         */
        carregarJogos(intent.getIntExtra("id_jogo", 0))
    }

    /**
     * Fetches the games this token can manage and rebuilds the games spinner with a placeholder
     * first. Without a stored token it returns before showing the progress bar, and the spinner
     * keeps only the placeholder set in onCreate.
     */
    private fun carregarJogos(idJogoPreselecionado: Int = 0) {
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.VISIBLE
        // The network call runs off the main thread because Android forbids network access on the
        // UI thread. All view changes go back through runOnUiThread.
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val conn = URL("$baseUrl/api/jogo/listar_gm_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                // The response is read inside try/finally so the connection is always
                // disconnected, even if reading throws. Any 2xx code reads the normal stream, and
                // other codes read the error body.
                val resp = try {
                    val code = conn.responseCode
                    (if (code in 200..299) conn.inputStream else conn.errorStream)?.let { s -> InputStreamReader(s, Charsets.UTF_8).buffered(8192).use { it.readText() } } ?: ""
                } finally {
                    conn.disconnect()
                }
                // An empty body from a missing stream makes JSONObject throw. That lands in the
                // catch, which hides the progress bar and shows the connection-failure toast.
                val json = JSONObject(resp.trim())
                // A reply without a "jogos" array gives an empty list, leaving only the
                // placeholder. An item without an integer "id" throws and ends the whole load.
                val arr = json.optJSONArray("jogos") ?: JSONArray()
                val jogos = mutableListOf<Pair<Int, String>>()
                val nomes = mutableListOf<String>()
                // The placeholder goes into both lists at index 0 so game positions and name
                // positions stay aligned.
                jogos.add(0 to "Escolha um jogo...")
                nomes.add("Escolha um jogo...")
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    jogos.add(j.getInt("id") to j.optString("nome", ""))
                    nomes.add(j.optString("nome", ""))
                }
                // Finds the spinner index of the preselected game. indexOfFirst returns -1 when
                // the id is absent, and that is raised to 0. For example, with pairs (0,
                // placeholder), (7, A) and (12, B), id 12 gives 2 and id 99 gives 0.
                val idx = if (idJogoPreselecionado > 0) jogos.indexOfFirst { it.first == idJogoPreselecionado }.coerceAtLeast(0) else 0

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE
                    listaJogos = jogos
                    findViewById<Spinner>(R.id.operacoes_jogo).apply {
                        adapter = ArrayAdapter(this@GmOperacoesActivity, R.layout.spinner_item_havok, nomes).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
                        // The jogos list always holds the placeholder, so size minus one is at
                        // least 0 and the range for coerceIn is never empty.
                        setSelection(idx.coerceIn(0, jogos.size - 1))
                        // Ao escolher um jogo, carrega exércitos, mercenários e operações dele
                        onItemSelectedListener = OperacoesJogoSelectedListener(this@GmOperacoesActivity)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE
                    Toast.makeText(this@GmOperacoesActivity, getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Loads armies and then mercenaries for the selected game in two requests run one after the
     * other on one thread. It publishes both lists together and refreshes every picker label. It
     * does nothing if no game is selected or no token is stored.
     */
    fun carregarExercitosMercenarios() {
        if (idJogoSelecionado <= 0) return
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                // One payload is built and sent to both endpoints, since both take the same token
                // and game id.
                val payload = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                
                // Carregar exércitos
                val connEx = URL("$baseUrl/api/exercitos/listar_app.php").openConnection() as HttpURLConnection
                connEx.requestMethod = "POST"
                connEx.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connEx.doOutput = true
                OutputStreamWriter(connEx.outputStream).use { it.write(payload.toString()) }
                val respEx = try {
                    (if (connEx.responseCode in 200..299) connEx.inputStream else connEx.errorStream)?.let { s -> InputStreamReader(s, Charsets.UTF_8).buffered(8192).readText() } ?: "{}"
                } finally {
                    connEx.disconnect()
                }
                // A missing "exercitos" array gives an empty list. An entry without an integer
                // "id" throws and sends control to the catch, which clears both lists.
                val arrEx = JSONObject(respEx.trim()).optJSONArray("exercitos") ?: JSONArray()
                val exercitos = mutableListOf<Pair<Int, String>>()
                for (i in 0 until arrEx.length()) {
                    val ex = arrEx.getJSONObject(i)
                    exercitos.add(ex.getInt("id") to ex.optString("nome", ""))
                }

                // Carregar mercenários
                val connMerc = URL("$baseUrl/api/mercenarios/listar_app.php").openConnection() as HttpURLConnection
                connMerc.requestMethod = "POST"
                connMerc.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connMerc.doOutput = true
                OutputStreamWriter(connMerc.outputStream).use { it.write(payload.toString()) }
                val respMerc = try {
                    (if (connMerc.responseCode in 200..299) connMerc.inputStream else connMerc.errorStream)?.let { s -> InputStreamReader(s, Charsets.UTF_8).buffered(8192).readText() } ?: "{}"
                } finally {
                    connMerc.disconnect()
                }
                // Same parsing as for armies, under the "mercenarios" key.
                val arrMerc = JSONObject(respMerc.trim()).optJSONArray("mercenarios") ?: JSONArray()
                val mercenarios = mutableListOf<Pair<Int, String>>()
                for (i in 0 until arrMerc.length()) {
                    val merc = arrMerc.getJSONObject(i)
                    mercenarios.add(merc.getInt("id") to merc.optString("nome", ""))
                }

                // Both lists are replaced before the labels are recomputed, so ids already
                // selected now show the names from the new game.
                runOnUiThread {
                    listaExercitos = exercitos
                    listaMercenarios = mercenarios
                    atualizarTodosLabelsExércitosMercenários()
                }
            } catch (e: Exception) {
                // On any failure both lists are emptied. Both pickers then refuse to open until a
                // later load succeeds, and the labels list no names.
                runOnUiThread {
                    listaExercitos = emptyList()
                    listaMercenarios = emptyList()
                    atualizarTodosLabelsExércitosMercenários()
                    Toast.makeText(this@GmOperacoesActivity, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Returns the live list for the category, not a copy. Any key other than "personagens" or
     * "artefatos" maps to the vehicle list.
     */
    private fun getExercitosSelecionados(categoria: String): MutableList<Int> = when (categoria) {
        "personagens" -> exercitosPersonagens
        "artefatos" -> exercitosArtefatos
        else -> exercitosVeiculos
    }

    /**
     * Same mapping as getExercitosSelecionados, over the mercenary lists.
     */
    private fun getMercenariosSelecionados(categoria: String): MutableList<Int> = when (categoria) {
        "personagens" -> mercenariosPersonagens
        "artefatos" -> mercenariosArtefatos
        else -> mercenariosVeiculos
    }

    /**
     * Writes the chosen names into all six picker labels. Names come from the current lists in
     * list order, and selected ids missing from a list are skipped. For example, a selection of 3
     * and 9 against armies (3, Norte) and (5, Sul) shows "Norte". If none of the ids match, the
     * label is an empty string rather than "Nenhum".
     */
    private fun atualizarTodosLabelsExércitosMercenários() {
        // Personagens
        findViewById<TextView>(R.id.op_personagens_exercitos_label).text = if (exercitosPersonagens.isEmpty()) "Nenhum" else {
            listaExercitos.filter { it.first in exercitosPersonagens }.map { it.second }.joinToString(", ")
        }
        findViewById<TextView>(R.id.op_personagens_mercenarios_label).text = if (mercenariosPersonagens.isEmpty()) "Nenhum" else {
            listaMercenarios.filter { it.first in mercenariosPersonagens }.map { it.second }.joinToString(", ")
        }

        // Artefatos
        findViewById<TextView>(R.id.op_artefatos_exercitos_label).text = if (exercitosArtefatos.isEmpty()) "Nenhum" else {
            listaExercitos.filter { it.first in exercitosArtefatos }.map { it.second }.joinToString(", ")
        }
        findViewById<TextView>(R.id.op_artefatos_mercenarios_label).text = if (mercenariosArtefatos.isEmpty()) "Nenhum" else {
            listaMercenarios.filter { it.first in mercenariosArtefatos }.map { it.second }.joinToString(", ")
        }

        // Veículos
        findViewById<TextView>(R.id.op_veiculos_exercitos_label).text = if (exercitosVeiculos.isEmpty()) "Nenhum" else {
            listaExercitos.filter { it.first in exercitosVeiculos }.map { it.second }.joinToString(", ")
        }
        findViewById<TextView>(R.id.op_veiculos_mercenarios_label).text = if (mercenariosVeiculos.isEmpty()) "Nenhum" else {
            listaMercenarios.filter { it.first in mercenariosVeiculos }.map { it.second }.joinToString(", ")
        }
    }

    /**
     * Shows one checkbox per army of the current game, checked if its id is already selected for
     * the section. On OK it replaces that section's selection in place.
     */
    private fun abrirDialogExércitos(secao: String) {
        if (listaExercitos.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_carregue_um_jogo_primeiro), Toast.LENGTH_SHORT).show()
            return
        }
        val selecionados = getExercitosSelecionados(secao)
        // Padding values are raw pixels, so the spacing varies with screen density.
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 24, 40, 24) }
        // The checkboxes are built in the same order as listaExercitos. filterIndexed below relies
        // on that so index i maps both to the checkbox and to the army.
        val checkBoxes = listaExercitos.map { (id, nome) ->
            CheckBox(this).apply {
                text = nome
                isChecked = id in selecionados
                setPadding(0, 12, 0, 12)
            }
        }
        checkBoxes.forEach { layout.addView(it) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_operacoes_armies_label))
            .setView(layout)
            .setPositiveButton(getString(R.string.gm_status_ok)) { _, _ ->
                selecionados.clear()
                // Clearing first and then adding means ids no longer in the current list are
                // dropped on OK. Cancel leaves the selection untouched.
                selecionados.addAll(listaExercitos.filterIndexed { i, _ -> checkBoxes[i].isChecked }.map { it.first })
                atualizarTodosLabelsExércitosMercenários()
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Mirrors abrirDialogExércitos over listaMercenarios and the mercenary selection of the
     * section, with its own empty-list toast.
     */
    private fun abrirDialogMercenários(secao: String) {
        if (listaMercenarios.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_nenhum_mercenario_neste_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        val selecionados = getMercenariosSelecionados(secao)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(40, 24, 40, 24) }
        val checkBoxes = listaMercenarios.map { (id, nome) ->
            CheckBox(this).apply {
                text = nome
                isChecked = id in selecionados
                setPadding(0, 12, 0, 12)
            }
        }
        checkBoxes.forEach { layout.addView(it) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_mercenarios_envolvidos))
            .setView(layout)
            .setPositiveButton(getString(R.string.gm_status_ok)) { _, _ ->
                selecionados.clear()
                // Rebuilt from the checkbox states in list order, so mercenary ids absent from the
                // current list are dropped.
                selecionados.addAll(listaMercenarios.filterIndexed { i, _ -> checkBoxes[i].isChecked }.map { it.first })
                atualizarTodosLabelsExércitosMercenários()
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Fetches the operations of the selected game and rebuilds the list container from scratch.
     * Each row gets an edit button bound to its own JSON object and a delete button bound to its
     * id. It is called again after each successful save or delete.
     */
    fun carregarOperacoes() {
        if (idJogoSelecionado <= 0) return
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        // Views are looked up on the calling thread and captured, so the worker thread only uses
        // them inside runOnUiThread.
        val msg = findViewById<TextView>(R.id.operacoes_msg_lista)
        val container = findViewById<LinearLayout>(R.id.operacoes_lista_container)
        findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.VISIBLE

        Thread {
            try {
                val payload = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                val conn = URL("${ApiConfig.getBaseUrl(this)}/api/operacoes/listar_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                val resp = try {
                    (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)?.let { s -> InputStreamReader(s, Charsets.UTF_8).buffered(8192).readText() } ?: "{}"
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                // A reply without an "operacoes" array is treated as an empty list and shows the
                // empty-state message.
                val operacoes = json.optJSONArray("operacoes") ?: JSONArray()
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until operacoes.length()) lista.add(operacoes.getJSONObject(i))

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE
                    // Old rows are removed before the new ones are added, so reloading never
                    // duplicates entries.
                    container.removeAllViews()
                    if (lista.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = "Nenhuma operação cadastrada para este jogo."
                        container.visibility = View.GONE
                    } else {
                        msg.visibility = View.GONE
                        container.visibility = View.VISIBLE
                        for (op in lista) {
                            // The row is inflated with the container as parent but not attached,
                            // so the layout params apply and addView attaches it once below.
                            val itemView = LayoutInflater.from(this).inflate(R.layout.item_operacao_lista, container, false)
                            itemView.findViewById<TextView>(R.id.item_operacao_nome).text = op.optString("nome", "")

                            val catRaw = op.optString("categoria", "")
                            val cat = categoriaLabels[catRaw] ?: catRaw
                            // A base score of 0 or less is left out of the summary line. For
                            // example, 50 adds " | Pontuação: 50 pts".
                            val pont = op.optInt("pontuacao_base", 0)
                            itemView.findViewById<TextView>(R.id.item_operacao_info).text =
                                "Categoria: $cat | Tipo: ${op.optString("tipo", "")} | Estado: ${op.optString("estado", "")} | Visibilidade: ${op.optString("visibilidade", "")}${if (pont > 0) " | Pontuação: $pont pts" else ""}"

                            // The click lambda captures this row's JSON object, so editing fills
                            // the form from the data of the last load and not from a new request.
                            itemView.findViewById<Button>(R.id.item_operacao_editar).setOnClickListener { abrirEditar(op) }
                            itemView.findViewById<Button>(R.id.item_operacao_excluir).setOnClickListener { confirmarExcluir(op.getInt("id")) }
                            container.addView(itemView)
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE
                    msg.visibility = View.VISIBLE
                    msg.text = "Erro ao carregar operações."
                }
            }
        }.start()
    }

    /**
     * Loads one operation into the form of its category and switches that form to update mode. It
     * sets operacaoIdEdit and categoriaEdit, and replaces that category's selection lists with new
     * lists built from the operation.
     */
    private fun abrirEditar(op: JSONObject) {
        operacaoIdEdit = op.getInt("id")
        val anterior = categoriaEdit
        categoriaEdit = op.optString("categoria", "personagens")
        // If an edit from another category was pending, only that form's button text goes back to
        // save. Its fields keep their values.
        if (anterior.isNotEmpty() && anterior != categoriaEdit) findViewById<Button>(when (anterior) { "personagens" -> R.id.op_personagens_btn_salvar; "artefatos" -> R.id.op_artefatos_btn_salvar; else -> R.id.op_veiculos_btn_salvar }).text = "SALVAR OPERAÇÃO"
        
        // A category other than "personagens" or "artefatos", including a missing one, which
        // defaults to "personagens", decides which form is filled. Any unknown value fills the
        // vehicle form.
        when (categoriaEdit) {
            "personagens" -> {
                findViewById<EditText>(R.id.op_personagens_nome).setText(op.optString("nome", ""))
                findViewById<EditText>(R.id.op_personagens_briefing).setText(op.optString("briefing", ""))
                // Coordinates are written with toString, so numbers and strings both show as text.
                // An absent key leaves the field empty.
                findViewById<EditText>(R.id.op_personagens_latitude).setText(op.opt("latitude")?.toString() ?: "")
                findViewById<EditText>(R.id.op_personagens_longitude).setText(op.opt("longitude")?.toString() ?: "")
                // indexOf gives -1 for a type not in the list, and that is raised to 0 so the
                // first type is selected.
                findViewById<Spinner>(R.id.op_personagens_tipo).setSelection(tiposPersonagens.indexOf(op.optString("tipo", "")).coerceAtLeast(0))
                val arrEx = op.optJSONArray("exercitos")
                // The selection becomes a new list here. The getters read the field, so the
                // dialogs and the save use this new list from now on.
                exercitosPersonagens = if (arrEx != null) (0 until arrEx.length()).map { arrEx.getInt(it) }.toMutableList() else mutableListOf()
                val arrMerc = op.optJSONArray("mercenarios")
                mercenariosPersonagens = if (arrMerc != null) (0 until arrMerc.length()).map { arrMerc.getInt(it) }.toMutableList() else mutableListOf()
                // Matches the server value against the second values of estados, defaulting to
                // "planejada". For example, "ativa" selects position 1, and an unknown value
                // selects position 0.
                findViewById<Spinner>(R.id.op_personagens_estado).setSelection(estados.indexOfFirst { it.second == op.optString("estado", "planejada") }.coerceAtLeast(0))
                findViewById<Spinner>(R.id.op_personagens_visibilidade).setSelection(visibilidades.indexOfFirst { it.second == op.optString("visibilidade", "global") }.coerceAtLeast(0))
                // A score of 0 or less leaves the field empty. salvarOperacao reads an empty field
                // back as 0.
                findViewById<EditText>(R.id.op_personagens_pontuacao).setText(if (op.optInt("pontuacao_base", 0) > 0) op.optInt("pontuacao_base", 0).toString() else "")
                findViewById<Button>(R.id.op_personagens_btn_salvar).text = "ATUALIZAR OPERAÇÃO"
            }
            "artefatos" -> {
                findViewById<EditText>(R.id.op_artefatos_nome).setText(op.optString("nome", ""))
                findViewById<EditText>(R.id.op_artefatos_briefing).setText(op.optString("briefing", ""))
                findViewById<EditText>(R.id.op_artefatos_latitude).setText(op.opt("latitude")?.toString() ?: "")
                findViewById<EditText>(R.id.op_artefatos_longitude).setText(op.opt("longitude")?.toString() ?: "")
                findViewById<Spinner>(R.id.op_artefatos_tipo).setSelection(tiposArtefatos.indexOf(op.optString("tipo", "")).coerceAtLeast(0))
                val arrEx = op.optJSONArray("exercitos")
                exercitosArtefatos = if (arrEx != null) (0 until arrEx.length()).map { arrEx.getInt(it) }.toMutableList() else mutableListOf()
                val arrMerc = op.optJSONArray("mercenarios")
                mercenariosArtefatos = if (arrMerc != null) (0 until arrMerc.length()).map { arrMerc.getInt(it) }.toMutableList() else mutableListOf()
                findViewById<Spinner>(R.id.op_artefatos_estado).setSelection(estados.indexOfFirst { it.second == op.optString("estado", "planejada") }.coerceAtLeast(0))
                findViewById<Spinner>(R.id.op_artefatos_visibilidade).setSelection(visibilidades.indexOfFirst { it.second == op.optString("visibilidade", "global") }.coerceAtLeast(0))
                findViewById<EditText>(R.id.op_artefatos_pontuacao).setText(if (op.optInt("pontuacao_base", 0) > 0) op.optInt("pontuacao_base", 0).toString() else "")
                findViewById<Button>(R.id.op_artefatos_btn_salvar).text = "ATUALIZAR OPERAÇÃO"
            }
            else -> {
                findViewById<EditText>(R.id.op_veiculos_nome).setText(op.optString("nome", ""))
                findViewById<EditText>(R.id.op_veiculos_briefing).setText(op.optString("briefing", ""))
                findViewById<EditText>(R.id.op_veiculos_latitude).setText(op.opt("latitude")?.toString() ?: "")
                findViewById<EditText>(R.id.op_veiculos_longitude).setText(op.opt("longitude")?.toString() ?: "")
                // Only the vehicle form has end coordinates, and they are filled here and nowhere
                // else.
                findViewById<EditText>(R.id.op_veiculos_latitude_fim).setText(op.opt("latitude_fim")?.toString() ?: "")
                findViewById<EditText>(R.id.op_veiculos_longitude_fim).setText(op.opt("longitude_fim")?.toString() ?: "")
                findViewById<Spinner>(R.id.op_veiculos_tipo).setSelection(tiposVeiculos.indexOf(op.optString("tipo", "")).coerceAtLeast(0))
                val arrEx = op.optJSONArray("exercitos")
                exercitosVeiculos = if (arrEx != null) (0 until arrEx.length()).map { arrEx.getInt(it) }.toMutableList() else mutableListOf()
                val arrMerc = op.optJSONArray("mercenarios")
                mercenariosVeiculos = if (arrMerc != null) (0 until arrMerc.length()).map { arrMerc.getInt(it) }.toMutableList() else mutableListOf()
                findViewById<Spinner>(R.id.op_veiculos_estado).setSelection(estados.indexOfFirst { it.second == op.optString("estado", "planejada") }.coerceAtLeast(0))
                findViewById<Spinner>(R.id.op_veiculos_visibilidade).setSelection(visibilidades.indexOfFirst { it.second == op.optString("visibilidade", "global") }.coerceAtLeast(0))
                findViewById<EditText>(R.id.op_veiculos_pontuacao).setText(if (op.optInt("pontuacao_base", 0) > 0) op.optInt("pontuacao_base", 0).toString() else "")
                findViewById<Button>(R.id.op_veiculos_btn_salvar).text = "ATUALIZAR OPERAÇÃO"
            }
        }
        
        // Labels are refreshed after the new lists are in place, so the pickers show the loaded
        // selections.
        atualizarTodosLabelsExércitosMercenários()
    }

    /**
     * Asks for confirmation before excluirOperacao. Cancel does nothing.
     */
    private fun confirmarExcluir(id: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_excluir_operacao))
            .setMessage(getString(R.string.gm_operacoes_confirm_delete))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirOperacao(id) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Deletes an operation by id within the selected game. It reloads the list only when the reply
     * has "ok" set to true. Any other reply, and any failure, just hide the progress bar with no
     * message.
     */
    private fun excluirOperacao(id: Int) {
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.VISIBLE
        Thread {
            try {
                val conn = URL("${ApiConfig.getBaseUrl(this)}/api/operacoes/excluir_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                // The game id goes along with the operation id in the request body.
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).put("id_jogo", idJogoSelecionado).put("operacao_id", id).toString()) }
                val resp = try {
                    (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)?.let { s -> InputStreamReader(s, Charsets.UTF_8).buffered(8192).readText() } ?: "{}"
                } finally {
                    conn.disconnect()
                }
                // A missing or non-boolean "ok" counts as false.
                val ok = JSONObject(resp.trim()).optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(this, getString(R.string.gm_operacao_excluida), Toast.LENGTH_SHORT).show()
                        carregarOperacoes()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE }
            }
        }.start()
    }

    /**
     * Checks the form of one category, builds the JSON payload and POSTs it to the save endpoint.
     * The checks stop at the first problem in this order: no game, empty name, then an empty
     * latitude or longitude.
     */
    private fun salvarOperacao(categoria: String) {
        if (idJogoSelecionado <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }

        // Destructuring picks the view ids of the category's form. Any key other than
        // "personagens" or "artefatos" uses the vehicle form.
        val (nomeId, briefingId, latId, lngId, tipoSpinnerId, estadoId, visId, btnId) = when (categoria) {
            "personagens" -> Quad(R.id.op_personagens_nome, R.id.op_personagens_briefing, R.id.op_personagens_latitude, R.id.op_personagens_longitude, R.id.op_personagens_tipo, R.id.op_personagens_estado, R.id.op_personagens_visibilidade, R.id.op_personagens_btn_salvar)
            "artefatos" -> Quad(R.id.op_artefatos_nome, R.id.op_artefatos_briefing, R.id.op_artefatos_latitude, R.id.op_artefatos_longitude, R.id.op_artefatos_tipo, R.id.op_artefatos_estado, R.id.op_artefatos_visibilidade, R.id.op_artefatos_btn_salvar)
            else -> Quad(R.id.op_veiculos_nome, R.id.op_veiculos_briefing, R.id.op_veiculos_latitude, R.id.op_veiculos_longitude, R.id.op_veiculos_tipo, R.id.op_veiculos_estado, R.id.op_veiculos_visibilidade, R.id.op_veiculos_btn_salvar)
        }

        val nome = findViewById<EditText>(nomeId).text.toString().trim()
        if (nome.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_nome_da_operacao_e_obrigatorio), Toast.LENGTH_SHORT).show()
            return
        }

        val lat = findViewById<EditText>(latId).text.toString().trim()
        val lng = findViewById<EditText>(lngId).text.toString().trim()
        // The coordinates are only checked for being empty. They are sent as the typed text
        // without parsing.
        if (lat.isEmpty() || lng.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_latitude_e_longitude_sao_obrigatorios), Toast.LENGTH_SHORT).show()
            return
        }

        val tipos = if (categoria == "personagens") tiposPersonagens else if (categoria == "artefatos") tiposArtefatos else tiposVeiculos
        // The spinner position indexes the matching type list, and the chosen label string is sent
        // as the type.
        val tipo = tipos[findViewById<Spinner>(tipoSpinnerId).selectedItemPosition]
        val briefing = findViewById<EditText>(briefingId).text.toString().trim()
        val estado = estados[findViewById<Spinner>(estadoId).selectedItemPosition].second
        val visibilidade = visibilidades[findViewById<Spinner>(visId).selectedItemPosition].second
        val exercitos = getExercitosSelecionados(categoria)
        val mercenarios = getMercenariosSelecionados(categoria)
        // A non-number becomes 0, and negatives are raised to 0. For example, "40" gives 40, "-5"
        // gives 0 and "abc" gives 0.
        val pontuacao = findViewById<EditText>(when (categoria) { "personagens" -> R.id.op_personagens_pontuacao; "artefatos" -> R.id.op_artefatos_pontuacao; else -> R.id.op_veiculos_pontuacao }).text.toString().trim().toIntOrNull()?.coerceAtLeast(0) ?: 0

        // End coordinates are read only for vehicles. The other categories send empty strings.
        val latFim = if (categoria == "veiculos") findViewById<EditText>(R.id.op_veiculos_latitude_fim).text.toString().trim() else ""
        val lngFim = if (categoria == "veiculos") findViewById<EditText>(R.id.op_veiculos_longitude_fim).text.toString().trim() else ""

        // The save updates only when the loaded edit belongs to this same form and has an id.
        // Saving another category's form while an edit is pending creates a new operation.
        val editando = categoriaEdit == categoria && operacaoIdEdit > 0
        val payload = JSONObject().apply {
            put("token", getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null))
            put("id_jogo", idJogoSelecionado)
            put("nome", nome)
            put("categoria", categoria)
            put("tipo", tipo)
            put("briefing", briefing)
            put("latitude", lat)
            put("longitude", lng)
            put("latitude_fim", latFim)
            put("longitude_fim", lngFim)
            put("estado", estado)
            put("visibilidade", visibilidade)
            put("pontuacao_base", pontuacao)
            // The JSONArray is built from the current selection, so dialog changes made while the
            // request runs do not alter what is sent.
            put("exercitos", JSONArray(exercitos))
            put("mercenarios", JSONArray(mercenarios))
            // operacao_id is left out when creating. Its presence is what sets an update apart
            // from a create in this payload.
            if (editando) put("operacao_id", operacaoIdEdit)
        }

        findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.VISIBLE
        // The button is disabled during the request so repeated taps cannot send duplicate saves.
        // It is enabled again on both success and failure.
        findViewById<Button>(btnId).isEnabled = false

        Thread {
            try {
                val conn = URL("${ApiConfig.getBaseUrl(this)}/api/operacoes/salvar_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                val resp = try {
                    (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)?.let { s -> InputStreamReader(s, Charsets.UTF_8).buffered(8192).readText() } ?: "{}"
                } finally {
                    conn.disconnect()
                }
                // A body that is not a JSON object throws here and reaches the catch, which shows
                // the connection-failure toast.
                val json = JSONObject(resp.trim())

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE
                    findViewById<Button>(btnId).isEnabled = true
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, if (editando) "Operação atualizada." else "Operação criada com sucesso.", Toast.LENGTH_SHORT).show()
                        // categoriaEdit is checked again because the user may have opened another
                        // edit while the request was running. Then that newer edit must not be
                        // cleared.
                        if (editando && categoriaEdit == categoria) {
                            operacaoIdEdit = 0
                            categoriaEdit = ""
                            findViewById<Button>(btnId).text = "SALVAR OPERAÇÃO"
                        }
                        // Edit mode is reset before the form is cleared, so the button text check
                        // inside limparFormulario sees an empty categoriaEdit. The list reload
                        // then shows the saved operation.
                        limparFormulario(categoria)
                        carregarOperacoes()
                    } else {
                        // Shows the server's "erro" message, or a generic one when it is absent.
                        // The form keeps its contents so the user can correct it.
                        Toast.makeText(this, json.optString("erro", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operacoes_loading).visibility = View.GONE
                    findViewById<Button>(btnId).isEnabled = true
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Empties the text fields and clears the selection lists of one category in place, then
     * refreshes every label. The type, state and visibility spinners keep their current positions.
     * An unknown category changes nothing but the labels.
     */
    private fun limparFormulario(categoria: String) {
        when (categoria) {
            "personagens" -> {
                findViewById<EditText>(R.id.op_personagens_nome).text.clear()
                findViewById<EditText>(R.id.op_personagens_briefing).text.clear()
                findViewById<EditText>(R.id.op_personagens_latitude).text.clear()
                findViewById<EditText>(R.id.op_personagens_longitude).text.clear()
                findViewById<EditText>(R.id.op_personagens_pontuacao).text.clear()
                exercitosPersonagens.clear()
                mercenariosPersonagens.clear()
                // The button text goes back only if this category is still marked as being edited.
                // After a successful save categoriaEdit is already empty, so this step is skipped.
                if (categoriaEdit == "personagens") findViewById<Button>(R.id.op_personagens_btn_salvar).text = "SALVAR OPERAÇÃO"
            }
            "artefatos" -> {
                findViewById<EditText>(R.id.op_artefatos_nome).text.clear()
                findViewById<EditText>(R.id.op_artefatos_briefing).text.clear()
                findViewById<EditText>(R.id.op_artefatos_latitude).text.clear()
                findViewById<EditText>(R.id.op_artefatos_longitude).text.clear()
                findViewById<EditText>(R.id.op_artefatos_pontuacao).text.clear()
                exercitosArtefatos.clear()
                mercenariosArtefatos.clear()
                if (categoriaEdit == "artefatos") findViewById<Button>(R.id.op_artefatos_btn_salvar).text = "SALVAR OPERAÇÃO"
            }
            "veiculos" -> {
                findViewById<EditText>(R.id.op_veiculos_nome).text.clear()
                findViewById<EditText>(R.id.op_veiculos_briefing).text.clear()
                findViewById<EditText>(R.id.op_veiculos_latitude).text.clear()
                findViewById<EditText>(R.id.op_veiculos_longitude).text.clear()
                findViewById<EditText>(R.id.op_veiculos_latitude_fim).text.clear()
                findViewById<EditText>(R.id.op_veiculos_longitude_fim).text.clear()
                findViewById<EditText>(R.id.op_veiculos_pontuacao).text.clear()
                exercitosVeiculos.clear()
                mercenariosVeiculos.clear()
                if (categoriaEdit == "veiculos") findViewById<Button>(R.id.op_veiculos_btn_salvar).text = "SALVAR OPERAÇÃO"
            }
        }
        // Labels are refreshed last so the cleared lists show "Nenhum".
        atualizarTodosLabelsExércitosMercenários()
    }
}
