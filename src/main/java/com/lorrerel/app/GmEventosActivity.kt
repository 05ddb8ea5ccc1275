/*
 * Lets a game master pick one of their games, see the events already set on it, delete them, and
 * create new ones through four POST calls to the server base URL. Each call sends the stored
 * "token" as JSON from a background thread and hands the parsed reply back through runOnUiThread.
 * The games list fills the game spinner, and each selection stores idJogoSelecionado and reloads
 * the event list. A delete or a successful create reloads the list again. The three fixed lists
 * pair a label shown in a spinner with a code sent to the server, so a spinner position is also
 * the index into its list.
 */
package com.lorrerel.app

import android.content.Context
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

class GmEventosActivity : HavokBaseActivity() {

    /**
     * Id of the chosen game; 0 means no game is chosen (the placeholder row). aplicarEvento
     * refuses to submit while it is 0 or below, and carregarEventos does nothing.
     */
    private var idJogoSelecionado: Int = 0
    /**
     * Rows of the game spinner as (id, name), with the placeholder (0, "Escolha um jogo...") at
     * index 0, so a spinner position is a direct index into this list.
     */
    private var listaJogos: List<Pair<Int, String>> = emptyList()

    /**
     * Order matters: atualizarVisibilidadeBlocos and aplicarEvento turn the spinner position into
     * the code by indexing this list, so reordering changes both the blocks shown and what is
     * sent.
     */
    private val tiposEvento = listOf(
        Pair("Clima", "clima"),
        Pair("Campo Minado", "campo_minado"),
        Pair("Ataque Aéreo", "ataque_aereo"),
        Pair("Área Contaminada", "area_contaminada"),
        Pair("Perímetro Isolado", "perimetro_isolado"),
        Pair("Zona de Exclusão", "zona_exclusao")
    )

    /**
     * Only read when the event type is "clima"; for any other type an empty tipo_clima is sent.
     */
    private val tiposClima = listOf(
        Pair("Sol", "sol"),
        Pair("Noite", "noite"),
        Pair("Chuva", "chuva"),
        Pair("Tempestade", "tempestade"),
        Pair("Neblina", "neblina"),
        Pair("Ventania", "ventania"),
        Pair("Calor Extremo", "calor_extremo"),
        Pair("Frio Extremo", "frio_extremo"),
        Pair("Radiação", "radiacao"),
        Pair("Blackout", "blackout")
    )

    /**
     * The chosen intensity code is sent for every event type, even when its block is hidden.
     */
    private val intensidades = listOf(
        Pair("Leve", "leve"),
        Pair("Moderado", "moderado"),
        Pair("Extremo", "extremo")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_eventos)
        findViewById<ImageButton>(R.id.eventos_back).setOnClickListener { finish() }

        // Inicializa spinners estáticos
        val spinnerTipo = findViewById<Spinner>(R.id.eventos_tipo_evento)
        // Each adapter shows only the labels (first); the codes (second) are looked up later by
        // position.
        spinnerTipo.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tiposEvento.map { it.first })
            .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        val spinnerClima = findViewById<Spinner>(R.id.eventos_tipo_clima)
        spinnerClima.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, tiposClima.map { it.first })
            .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        val spinnerInt = findViewById<Spinner>(R.id.eventos_intensidade)
        spinnerInt.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, intensidades.map { it.first })
            .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }

        // Alterna blocos visíveis com base no tipo de evento
        spinnerTipo.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                atualizarVisibilidadeBlocos(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        findViewById<Button>(R.id.eventos_btn_aplicar).setOnClickListener { aplicarEvento() }

        carregarJogos()
        // Sets up the blocks for position 0 (Clima) at once, without relying on a selection
        // callback from the type spinner.
        atualizarVisibilidadeBlocos(0)
    }

    /**
     * Shows or hides the form blocks for the chosen event type. For example, position 2 gives
     * "ataque_aereo": the weather and intensity blocks are hidden and the start label reads
     * "(obrigatório)". A position outside the list falls back to "clima".
     */
    private fun atualizarVisibilidadeBlocos(tipoEventoPos: Int) {
        val tipo = tiposEvento.getOrNull(tipoEventoPos)?.second ?: "clima"
        findViewById<LinearLayout>(R.id.eventos_bloco_clima).visibility =
            if (tipo == "clima") View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.eventos_bloco_intensidade).visibility =
            if (tipo == "clima" || tipo == "campo_minado" || tipo == "area_contaminada" ||
                tipo == "perimetro_isolado" || tipo == "zona_exclusao") View.VISIBLE else View.GONE

        // Atualiza label do campo de início para refletir se é obrigatório
        val labelInicio = findViewById<LinearLayout>(R.id.eventos_bloco_inicio)
        val obrigatorio = (tipo == "ataque_aereo")
        // The start block stays visible for every type; only its label text changes.
        labelInicio.visibility = View.VISIBLE
        (labelInicio.getChildAt(0) as? TextView)?.text =
            if (obrigatorio) "Início do Evento (obrigatório)" else "Início do Evento (opcional)"
    }

    /**
     * Without a stored token it returns before showing the progress bar, so the game spinner stays
     * empty and nothing is reported.
     */
    private fun carregarJogos() {
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.VISIBLE
        // Network work runs on a plain thread because Android forbids network calls on the main
        // thread. Every view change goes back through runOnUiThread.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/jogo/listar_gm_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                // Reads the error stream for non-2xx replies, so a server error body is still
                // parsed. An empty body makes JSONObject throw, which ends in the catch toast.
                val body = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText() ?: ""
                conn.disconnect()
                val root = JSONObject(body.trim())
                val arr = root.optJSONArray("jogos") ?: JSONArray()
                val list = mutableListOf<Pair<Int, String>>()
                // The placeholder keeps index 0 free so position 0 can mean "no game".
                list.add(Pair(0, "Escolha um jogo..."))
                for (i in 0 until arr.length()) {
                    val j = arr.getJSONObject(i)
                    // getInt throws when a game has no numeric "id", so one bad entry fails the
                    // whole load. A missing name becomes an empty row.
                    list.add(Pair(j.getInt("id"), j.optString("nome", "")))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    listaJogos = list
                    val spinner = findViewById<Spinner>(R.id.eventos_jogo)
                    spinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, list.map { it.second })
                        .also { it.setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
                    spinner.setSelection(0)
                    // The listener is attached after setSelection(0). Choosing the placeholder
                    // clears the event list and shows the prompt instead of calling the server.
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            // A position above 0 maps to the game id in listaJogos, for example
                            // position 1 gives the first game returned by the server.
                            idJogoSelecionado = if (position == 0) 0 else listaJogos[position].first
                            if (idJogoSelecionado > 0) carregarEventos()
                            else {
                                findViewById<TextView>(R.id.eventos_msg_lista).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.eventos_msg_lista).text = "Selecione um jogo para listar os eventos."
                                findViewById<LinearLayout>(R.id.eventos_lista_container).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.eventos_lista_container).removeAllViews()
                            }
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Rebuilds the event list for the chosen game. It is called on game selection, after a delete
     * and after a successful create.
     */
    private fun carregarEventos() {
        if (idJogoSelecionado <= 0) return
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        val msgLista = findViewById<TextView>(R.id.eventos_msg_lista)
        val container = findViewById<LinearLayout>(R.id.eventos_lista_container)
        findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.VISIBLE
        // Captured on the UI thread so the background request and the stale-reply check at the end
        // compare the same value.
        val idJogo = idJogoSelecionado

        Thread {
            try {
                val json = JSONObject().apply {
                    put("token", token)
                    // The game selected when this load started. The reply is dropped if the
                    // selection has changed since.
                    put("id_jogo", idJogo)
                }
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/clima/listar_eventos_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                val body = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()

                val data = JSONObject(body.trim())
                val eventos = data.optJSONArray("eventos") ?: JSONArray()
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until eventos.length()) {
                    lista.add(eventos.getJSONObject(i))
                }

                runOnUiThread {
                    // The progress bar is hidden before the stale check so it cannot stay on when
                    // the reply is dropped.
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    if (idJogo != idJogoSelecionado) return@runOnUiThread
                    // Old rows are removed before new ones are added, so reloads never duplicate
                    // entries.
                    container.removeAllViews()
                    if (lista.isEmpty()) {
                        msgLista.visibility = View.VISIBLE
                        msgLista.text = "Nenhum evento cadastrado para este jogo."
                        container.visibility = View.GONE
                    } else {
                        msgLista.visibility = View.GONE
                        container.visibility = View.VISIBLE
                        for (ev in lista) {
                            val item = LayoutInflater.from(this)
                                .inflate(R.layout.item_evento_lista, container, false)
                            val tipoStr = ev.optString("tipo_evento", "clima")
                            // Two codes get accented labels. The rest are upper-cased with
                            // underscores turned into spaces, for example "campo_minado" becomes
                            // "CAMPO MINADO" and "area_contaminada" becomes "AREA CONTAMINADA".
                            val tipoLabel = when(tipoStr) {
                                "perimetro_isolado" -> "PERÍMETRO ISOLADO"
                                "zona_exclusao" -> "ZONA DE EXCLUSÃO"
                                else -> tipoStr.uppercase().replace("_", " ")
                            }
                            item.findViewById<TextView>(R.id.item_evento_tipo).text = tipoLabel
                            val statusTv = item.findViewById<TextView>(R.id.item_evento_status)
                            val status = ev.optString("status", "")
                            statusTv.text = status.uppercase()
                            val lat = ev.optString("latitude", "")
                            val lng = ev.optString("longitude", "")
                            // opt().toString() accepts the radius as a number or a string; a
                            // missing key gives an empty string, so the row ends in just "m".
                            val raio = ev.opt("raio_metros")?.toString() ?: ""
                            item.findViewById<TextView>(R.id.item_evento_area).text =
                                "Área: $lat, $lng — ${raio}m"
                            // isNull is true for both an absent key and a JSON null, so dur is
                            // null in both cases.
                            val dur = if (ev.isNull("duracao_minutos")) null else ev.opt("duracao_minutos")?.toString()
                            // "Indefinido" is shown only when the key is absent or null.
                            val durStr = if (dur != null) "$dur min" else "Indefinido"
                            item.findViewById<TextView>(R.id.item_evento_duracao).text = "Duração: $durStr"
                            // The event id is read from the JSON when the button is tapped, not
                            // when the row is built.
                            item.findViewById<Button>(R.id.item_evento_excluir).setOnClickListener {
                                confirmarExcluir(ev.getInt("id"))
                            }
                            container.addView(item)
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    if (idJogo != idJogoSelecionado) return@runOnUiThread
                    // On failure the message is shown, but rows from an earlier load are left in
                    // the container.
                    msgLista.visibility = View.VISIBLE
                    msgLista.text = "Erro ao carregar eventos."
                }
            }
        }.start()
    }

    /**
     * The delete runs only from the positive button; the negative button has no listener and only
     * dismisses the dialog.
     */
    private fun confirmarExcluir(eventoId: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_excluir_evento))
            .setMessage(getString(R.string.gm_common_delete_event_confirm))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirEvento(eventoId) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Sends the event id together with the game id held when the thread runs. Only an "ok": true
     * reply counts as success; a non-JSON body throws and shows the connection message.
     */
    private fun excluirEvento(eventoId: Int) {
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.VISIBLE
        Thread {
            try {
                val json = JSONObject().apply {
                    put("token", token)
                    put("id_jogo", idJogoSelecionado)
                    put("id", eventoId)
                }
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/clima/excluir_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                val body = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val ok = JSONObject(body.trim()).optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    if (ok) {
                        Toast.makeText(this, getString(R.string.gm_evento_excluido), Toast.LENGTH_SHORT).show()
                        // Reloads the list so the deleted row disappears. The reload uses whatever
                        // game is selected at that moment.
                        carregarEventos()
                    } else {
                        Toast.makeText(this, getString(R.string.gm_falha_ao_excluir), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // On a network failure the spinner is hidden and a connection message is shown.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Checks the form in a fixed order: a game must be chosen, then latitude, longitude and radius
     * must be non-empty, then, for "ataque_aereo" only, both start and duration are required. The
     * first failing check shows its toast and stops.
     */
    private fun aplicarEvento() {
        if (idJogoSelecionado <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        val lat = findViewById<EditText>(R.id.eventos_latitude).text.toString().trim()
        val lng = findViewById<EditText>(R.id.eventos_longitude).text.toString().trim()
        val raio = findViewById<EditText>(R.id.eventos_raio).text.toString().trim()

        // Only emptiness is checked; the values are sent as trimmed strings without numeric
        // parsing.
        if (lat.isEmpty() || lng.isEmpty() || raio.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_latitude_longitude_e_raio_sao_obrigatori), Toast.LENGTH_SHORT).show()
            return
        }

        val tipoEventoPos = findViewById<Spinner>(R.id.eventos_tipo_evento).selectedItemPosition
        val tipoEvento = tiposEvento[tipoEventoPos].second
        val inicioField = findViewById<EditText>(R.id.eventos_inicio_datetime)
        val duracaoField = findViewById<EditText>(R.id.eventos_duracao)

        if (tipoEvento == "ataque_aereo") {
            val inicio = inicioField.text.toString().trim()
            val duracao = duracaoField.text.toString().trim()
            if (inicio.isEmpty()) {
                Toast.makeText(this, getString(R.string.gm_ataque_aereo_exige_data_e_hora_de_inicio), Toast.LENGTH_SHORT).show()
                return
            }
            if (duracao.isEmpty()) {
                Toast.makeText(this, getString(R.string.gm_ataque_aereo_exige_duracao_minutos), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // A missing token ends the method silently, after all the form checks have passed.
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return
        val climaPos = findViewById<Spinner>(R.id.eventos_tipo_clima).selectedItemPosition
        // For example, with type "clima" and weather position 2 this gives "chuva"; any other type
        // sends "".
        val tipoClima = if (tipoEvento == "clima") tiposClima[climaPos].second else ""
        val intPos = findViewById<Spinner>(R.id.eventos_intensidade).selectedItemPosition
        val intensidade = intensidades[intPos].second
        val duracao = duracaoField.text.toString().trim()
        var inicioDt = inicioField.text.toString().trim()
        // Converte espaço para T se necessário
        if (inicioDt.isNotEmpty() && !inicioDt.contains("T")) {
            inicioDt = inicioDt.replace(" ", "T")
        }

        val json = JSONObject().apply {
            put("token", token)
            put("id_jogo", idJogoSelecionado)
            put("tipo_evento", tipoEvento)
            put("latitude_clima", lat)
            put("longitude_clima", lng)
            put("raio_metros", raio)
            put("tipo_clima", tipoClima)
            put("intensidade", intensidade)
            // Duration and start are sent for every type, as empty strings when left blank.
            put("duracao_minutos", duracao)
            put("inicio_datetime", inicioDt)
        }

        findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.VISIBLE
        // The button stays disabled while the request is in flight so repeated taps cannot send
        // duplicate events. Both the reply path and the failure path turn it back on.
        findViewById<Button>(R.id.eventos_btn_aplicar).isEnabled = false

        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/clima/aplicar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
                val body = (if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val data = JSONObject(body.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    findViewById<Button>(R.id.eventos_btn_aplicar).isEnabled = true
                    if (data.optBoolean("ok", false)) {
                        // The server "msg" is shown on success, falling back to a fixed text when
                        // absent.
                        Toast.makeText(this, data.optString("msg", "Evento aplicado com sucesso."), Toast.LENGTH_SHORT).show()
                        // Only the text fields are cleared; the spinners keep their choices for
                        // the next event.
                        findViewById<EditText>(R.id.eventos_latitude).text.clear()
                        findViewById<EditText>(R.id.eventos_longitude).text.clear()
                        findViewById<EditText>(R.id.eventos_raio).text.clear()
                        findViewById<EditText>(R.id.eventos_duracao).text.clear()
                        findViewById<EditText>(R.id.eventos_inicio_datetime).text.clear()
                        carregarEventos()
                    } else {
                        // On failure the server "erro" text is shown, or a default; the form keeps
                        // its values so it can be corrected and sent again.
                        Toast.makeText(this, data.optString("erro", "Erro ao aplicar evento."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.eventos_loading).visibility = View.GONE
                    findViewById<Button>(R.id.eventos_btn_aplicar).isEnabled = true
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
