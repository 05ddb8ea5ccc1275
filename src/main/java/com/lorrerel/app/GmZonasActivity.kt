/*
 * Lets a game master list, create, edit and delete map zones by sending JSON POST requests to the
 * server on background threads, then applying each result through runOnUiThread. onCreate fills
 * five fixed spinners from label/value pair lists and calls carregarJogos; picking a game in the
 * game spinner then runs carregarZonas, which rebuilds the zone rows. Editing a row copies its
 * fields into the single shared form and sets zonaIdEdit, so the next salvarZona sends id_zona.
 * geracaoZonas numbers list loads so that only the newest response touches the views. Every
 * request needs the token kept in the "havok" preferences, and the methods return quietly without
 * it.
 */
package com.lorrerel.app

import android.graphics.Color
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

/**
 * Criar/editar/excluir zonas.
 */
class GmZonasActivity : HavokBaseActivity() {

    /**
     * Id of the game chosen in the game spinner, where 0 means every game; it is sent as id_jogo
     * when listing zones and picks the empty-list message.
     */
    private var idJogoSelecionado = 0
    /**
     * Each carregarZonas call increments this counter and captures the new value, and a response
     * whose captured value no longer matches is dropped, so a slow older request cannot overwrite
     * a newer list.
     */
    private var geracaoZonas = 0
    private var listaJogos: List<Pair<Int, String>> = emptyList()
    /**
     * Id of the zone loaded into the form for editing, or 0 while the form creates a new zone;
     * salvarZona adds it as id_zona only when it is positive.
     */
    private var zonaIdEdit = 0

    /**
     * Each pair is (label shown in the spinner, value sent to the server), and spinner position
     * equals list index, which salvarZona and abrirEditar both rely on; the other option lists
     * below follow the same rule.
     */
    private val categorias = listOf(
        "Segurança" to "seguranca",
        "Controle" to "controle",
        "Restrição" to "restricao",
        "Risco" to "risco",
        "Narrativa" to "narrativa"
    )
    /**
     * Type values start with a category value, but in this code the tipo and categoria spinners
     * are independent, so the chosen type is not filtered by the chosen category.
     */
    private val tipos = listOf(
        "Respawn" to "seguranca_respawn",
        "Safety Zone" to "seguranca_safety",
        "Área Médica" to "seguranca_medica",
        "Área de Exclusão" to "seguranca_exclusao",
        "Zona de Captura" to "controle_captura",
        "Zona de Domínio" to "controle_dominio",
        "Zona de Extração" to "controle_extracao",
        "Zona de Evacuação" to "controle_evacuacao",
        "Checkpoint" to "controle_checkpoint",
        "Zona Proibida" to "restricao_proibida",
        "Zona Condicional" to "restricao_condicional",
        "Acesso Restrito" to "restricao_acesso",
        "Horário Limitado" to "restricao_horario",
        "Zona Contaminada" to "risco_contaminada",
        "Zona Minada" to "risco_minada",
        "Zona de Fogo" to "risco_fogo",
        "Zona de Alta Perda" to "risco_alta_perda",
        "Zona de Evento" to "narrativa_evento",
        "Zona de Emboscada" to "narrativa_emboscada",
        "Zona de Inteligência" to "narrativa_inteligencia",
        "Zona de História" to "narrativa_historia"
    )
    /**
     * The hex value is what gets stored; abrirEditar matches it case-insensitively, so "#FF4444"
     * still selects Vermelho.
     */
    private val cores = listOf(
        "Verde (#00ff91)" to "#00ff91",
        "Vermelho (#ff4444)" to "#ff4444",
        "Azul (#4488ff)" to "#4488ff",
        "Amarelo (#ffcc00)" to "#ffcc00",
        "Laranja (#ff8800)" to "#ff8800",
        "Roxo (#aa66ff)" to "#aa66ff",
        "Branco (#ffffff)" to "#ffffff"
    )
    /**
     * The chosen value is sent under the key visibilidade_modo.
     */
    private val visibilidades = listOf(
        "Global" to "global",
        "Por Exército" to "exercito",
        "Apenas Mercenários" to "mercenarios",
        "Apenas GM" to "gm"
    )
    private val statusList = listOf(
        "Ativa" to "ativa",
        "Inativa" to "inativa",
        "Condicional" to "condicional",
        "Concluída" to "concluida"
    )

    /**
     * The fixed spinners get their adapters here, before any click can reach salvarZona, so their
     * selectedItemPosition lookups index valid entries; the game spinner only gets an adapter once
     * the game request returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_zonas)
        findViewById<ImageButton>(R.id.zonas_back).setOnClickListener { finish() }

        findViewById<Spinner>(R.id.zonas_categoria).adapter =
            ArrayAdapter(this, R.layout.spinner_item_havok, categorias.map { it.first }).apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
            }
        findViewById<Spinner>(R.id.zonas_tipo).adapter =
            ArrayAdapter(this, R.layout.spinner_item_havok, tipos.map { it.first }).apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
            }
        findViewById<Spinner>(R.id.zonas_cor).adapter =
            ArrayAdapter(this, R.layout.spinner_item_havok, cores.map { it.first }).apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
            }
        findViewById<Spinner>(R.id.zonas_visibilidade).adapter =
            ArrayAdapter(this, R.layout.spinner_item_havok, visibilidades.map { it.first }).apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
            }
        findViewById<Spinner>(R.id.zonas_status).adapter =
            ArrayAdapter(this, R.layout.spinner_item_havok, statusList.map { it.first }).apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
            }

        findViewById<Button>(R.id.zonas_btn_salvar).setOnClickListener { salvarZona() }
        carregarJogos()
    }

    private fun carregarJogos() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/jogo/listar_gm_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                val code = conn.responseCode
                // A non-2xx code reads the error stream instead; with no error stream the body is
                // empty, JSONObject throws, and the catch block shows the failure toast.
                val body = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: ""
                conn.disconnect()
                val obj = JSONObject(body.trim())
                // A reply without a "jogos" array still yields a spinner holding only the
                // all-games entry.
                val arr = obj.optJSONArray("jogos") ?: JSONArray()
                val list = mutableListOf<Pair<Int, String>>()
                list.add(0 to "Todos os jogos")
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    list.add(j.getInt("id") to j.optString("nome", ""))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.GONE
                    listaJogos = list
                    val spinner = findViewById<Spinner>(R.id.zonas_jogo)
                    val adapter = ArrayAdapter(this, R.layout.spinner_item_havok, list.map { it.second }).apply {
                        setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    }
                    spinner.adapter = adapter
                    // The zone list is never loaded directly here; the selection listener below is
                    // the only path that starts carregarZonas after the games arrive.
                    spinner.setSelection(0)
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                            // Position 0 maps to id 0, and any other position reads the id at the
                            // same index, so position 2 yields the id of the second game the
                            // server returned.
                            idJogoSelecionado = if (pos == 0) 0 else listaJogos[pos].first
                            carregarZonas()
                        }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Posts the token and current game filter, then replaces every row in the container with one
     * inflated view per zone, or shows a message when the reply is not ok or holds no zones.
     */
    private fun carregarZonas() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val msg = findViewById<TextView>(R.id.zonas_msg_lista)
        val container = findViewById<LinearLayout>(R.id.zonas_lista_container)
        // Captured before the thread starts, so the checks on the UI thread can tell whether a
        // newer load has begun since.
        val geracao = ++geracaoZonas
        findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogoSelecionado)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/zonas/listar_zonas_gm_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                // A non-2xx reply with no error stream falls back to "{}", which parses to ok
                // false and shows the default error text.
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                val zonas = json.optJSONArray("zonas") ?: JSONArray()
                // The array is turned into a list of objects on the background thread, so the UI
                // block only builds views.
                val listaZonas = (0 until zonas.length()).map { zonas.getJSONObject(it) }
                runOnUiThread {
                    // Stale responses leave the progress bar and rows alone, because the newer
                    // load owns them.
                    if (geracao != geracaoZonas) return@runOnUiThread
                    findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.GONE
                    container.removeAllViews()
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("erro", "Erro ao carregar.")
                        container.visibility = View.GONE
                        return@runOnUiThread
                    }
                    if (listaZonas.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = if (idJogoSelecionado == 0) "Nenhuma zona cadastrada." else "Nenhuma zona para este jogo."
                        container.visibility = View.GONE
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    container.visibility = View.VISIBLE
                    for (z in listaZonas) {
                        val itemView = LayoutInflater.from(this).inflate(R.layout.item_zona_lista, container, false)
                        itemView.findViewById<TextView>(R.id.item_zona_nome).text = z.optString("nome", "")
                        // The radius is shown as the server sent it, so 150 gives "Raio: 150m" and
                        // a missing value gives "Raio: m".
                        itemView.findViewById<TextView>(R.id.item_zona_info).text = "Tipo: ${z.optString("tipo", "")} | Raio: ${z.opt("raio")?.toString() ?: ""}m"
                        var cor = z.optString("cor", "#00ff91")
                        // A value such as "ff8800" gains a leading "#" first; anything
                        // Color.parseColor still rejects falls back to the green swatch.
                        try {
                            if (!cor.startsWith("#")) cor = "#$cor"
                            itemView.findViewById<View>(R.id.item_zona_cor).setBackgroundColor(Color.parseColor(cor))
                        } catch (_: Exception) {
                            itemView.findViewById<View>(R.id.item_zona_cor).setBackgroundColor(Color.parseColor("#00ff91"))
                        }
                        // The click captures this row's JSONObject, so editing uses the data from
                        // this load, not a fresh fetch.
                        itemView.findViewById<Button>(R.id.item_zona_editar).setOnClickListener { abrirEditar(z) }
                        itemView.findViewById<Button>(R.id.item_zona_excluir).setOnClickListener { confirmarExcluir(z.getInt("id")) }
                        container.addView(itemView)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (geracao != geracaoZonas) return@runOnUiThread
                    findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.GONE
                    msg.visibility = View.VISIBLE
                    msg.text = "Erro ao carregar zonas."
                }
            }
        }.start()
    }

    /**
     * Fills the form from a row and switches the save button to update mode. Every spinner lookup
     * uses indexOfFirst, which gives -1 for an unknown value, raised to 0 by coerceAtLeast; a
     * categoria of "xyz" therefore selects Segurança.
     */
    private fun abrirEditar(z: JSONObject) {
        zonaIdEdit = z.getInt("id")
        findViewById<Button>(R.id.zonas_btn_salvar).text = "SALVAR ALTERAÇÕES"
        findViewById<EditText>(R.id.zonas_nome).setText(z.optString("nome", ""))
        findViewById<EditText>(R.id.zonas_latitude).setText(z.opt("latitude")?.toString() ?: "")
        findViewById<EditText>(R.id.zonas_longitude).setText(z.opt("longitude")?.toString() ?: "")
        findViewById<EditText>(R.id.zonas_raio).setText(z.opt("raio")?.toString() ?: "")
        val cat = z.optString("categoria", "seguranca")
        val iCat = categorias.indexOfFirst { it.second == cat }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.zonas_categoria).setSelection(iCat)
        val tipo = z.optString("tipo", "")
        val iTipo = tipos.indexOfFirst { it.second == tipo }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.zonas_tipo).setSelection(iTipo)
        val cor = z.optString("cor", "#00ff91")
        val iCor = cores.indexOfFirst { it.second.equals(cor, true) }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.zonas_cor).setSelection(iCor)
        // Reads visibilidade_modo first, then visibilidade, then defaults to "global".
        val vis = z.optString("visibilidade_modo", z.optString("visibilidade", "global"))
        val iVis = visibilidades.indexOfFirst { it.second == vis }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.zonas_visibilidade).setSelection(iVis)
        val status = z.optString("status", "ativa")
        val iStatus = statusList.indexOfFirst { it.second == status }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.zonas_status).setSelection(iStatus)
        val idJogo = z.optInt("id_jogo", 0)
        val iJogo = listaJogos.indexOfFirst { it.first == idJogo }.coerceAtLeast(0)
        findViewById<Spinner>(R.id.zonas_jogo).setSelection(iJogo)
    }

    /**
     * Deletion only runs from the positive button; the negative button has no listener and just
     * closes the dialog.
     */
    private fun confirmarExcluir(zonaId: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_excluir_zona))
            .setMessage(getString(R.string.gm_tem_certeza_que_deseja_excluir_esta_zona))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirZona(zonaId) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Posts the token and zone id, and on an ok reply reloads the list; any other reply shows a
     * failure toast and leaves the list unchanged.
     */
    private fun excluirZona(zonaId: Int) {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_zona", zonaId)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/zonas/excluir_zona_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, getString(R.string.gm_common_zone_excluded_alert), Toast.LENGTH_SHORT).show()
                        // When the deleted zone is the one loaded in the form, edit mode is reset
                        // so a later save creates a new zone instead of sending the deleted id.
                        if (zonaId == zonaIdEdit) {
                            zonaIdEdit = 0
                            findViewById<Button>(R.id.zonas_btn_salvar).text = "SALVAR ZONA"
                            limparFormulario()
                        }
                        carregarZonas()
                    } else Toast.makeText(this, getString(R.string.gm_falha_ao_excluir), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                // An exception here hides the progress bar and shows a connection failure message.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.zonas_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Validates the form in order (game, name, coordinates and radius, radius value), showing a
     * toast and returning at the first failure before any network work, then posts every field to
     * the save endpoint.
     */
    private fun salvarZona() {
        // The zone's game comes from the same spinner that filters the list, so the current filter
        // choice is also where the zone is saved.
        val spinnerJogo = findViewById<Spinner>(R.id.zonas_jogo)
        // Posição 0 é "Todos os jogos"; -1 quando a lista de jogos ainda não foi carregada
        val idJogo = if (spinnerJogo.selectedItemPosition <= 0) 0 else listaJogos[spinnerJogo.selectedItemPosition].first
        if (idJogo <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        val nome = findViewById<EditText>(R.id.zonas_nome).text.toString().trim()
        if (nome.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_nome_da_zona_e_obrigatorio), Toast.LENGTH_SHORT).show()
            return
        }
        // Latitude and longitude are only checked for emptiness and are sent as the trimmed
        // strings typed.
        val lat = findViewById<EditText>(R.id.zonas_latitude).text.toString().trim()
        val lng = findViewById<EditText>(R.id.zonas_longitude).text.toString().trim()
        val raioStr = findViewById<EditText>(R.id.zonas_raio).text.toString().trim()
        if (lat.isEmpty() || lng.isEmpty() || raioStr.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_latitude_longitude_e_raio_sao_obrigatori), Toast.LENGTH_SHORT).show()
            return
        }
        // A non-integer radius such as "12.5" becomes null and then 0 and is rejected below, and
        // so is "-3".
        val raio = raioStr.toIntOrNull() ?: 0
        if (raio <= 0) {
            Toast.makeText(this, getString(R.string.gm_raio_deve_ser_maior_que_zero), Toast.LENGTH_SHORT).show()
            return
        }
        // The token is read only after validation passes; without one the method returns with no
        // message.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        // Each position indexes its fixed option list directly, relying on the adapters set in
        // onCreate.
        val cat = categorias[findViewById<Spinner>(R.id.zonas_categoria).selectedItemPosition].second
        val tipo = tipos[findViewById<Spinner>(R.id.zonas_tipo).selectedItemPosition].second
        val cor = cores[findViewById<Spinner>(R.id.zonas_cor).selectedItemPosition].second
        val vis = visibilidades[findViewById<Spinner>(R.id.zonas_visibilidade).selectedItemPosition].second
        val status = statusList[findViewById<Spinner>(R.id.zonas_status).selectedItemPosition].second

        val body = JSONObject()
            .put("token", token)
            .put("id_jogo", idJogo)
            .put("nome", nome)
            .put("tipo", tipo)
            .put("categoria", cat)
            .put("latitude", lat)
            .put("longitude", lng)
            .put("raio", raio)
            .put("cor", cor)
            .put("visibilidade_modo", vis)
            .put("status", status)
        // id_zona is added only in edit mode, so a request for a new zone carries no id_zona key.
        if (zonaIdEdit > 0) body.put("id_zona", zonaIdEdit)

        val progress = findViewById<ProgressBar>(R.id.zonas_loading)
        val btn = findViewById<Button>(R.id.zonas_btn_salvar)
        progress.visibility = View.VISIBLE
        // The button stays disabled while the request runs, which blocks repeat submissions, and
        // both the reply branch and the catch branch turn it back on.
        btn.isEnabled = false
        Thread {
            try {
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/zonas/salvar_zona_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                runOnUiThread {
                    progress.visibility = View.GONE
                    btn.isEnabled = true
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("msg", "Salvo."), Toast.LENGTH_SHORT).show()
                        // A successful save always leaves edit mode, clears the text fields and
                        // reloads the list under the current filter.
                        zonaIdEdit = 0
                        btn.text = "SALVAR ZONA"
                        limparFormulario()
                        carregarZonas()
                    } else Toast.makeText(this, json.optString("erro", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    btn.isEnabled = true
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Clears only the four text fields; spinner selections and zonaIdEdit are left as they are, so
     * callers reset zonaIdEdit and the button text themselves.
     */
    private fun limparFormulario() {
        findViewById<EditText>(R.id.zonas_nome).text.clear()
        findViewById<EditText>(R.id.zonas_latitude).text.clear()
        findViewById<EditText>(R.id.zonas_longitude).text.clear()
        findViewById<EditText>(R.id.zonas_raio).text.clear()
    }
}
