/*
 * Lists the command orders of the signed-in player's army and lets the player create, resend and
 * delete them. Every request is a JSON POST that carries the token saved in the "havok"
 * preferences. carregarOrdens fetches the list and keeps the game and army ids from the reply,
 * then loads the missions for the form. Sending, resending and deleting depend on those stored
 * ids, and each success reloads the list. Requests run on plain threads and update views through
 * runOnUiThread. Spinners and text fields call atualizarPreview, which redraws a preview and
 * writes a suggested order text until the user writes their own.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class ComandoOrdensActivity : HavokBaseActivity() {

    /**
     * Both ids come from the last list reply and stay 0 until one arrives with them; they are sent
     * with every new order, and the resend and delete calls refuse to run while idJogo is 0.
     */
    private var idJogo: Int = 0
    private var idExercito: Int = 0
    /**
     * Id of the mission picked in the mission spinner, or 0 for none. enviarOrdem leaves id_missao
     * out of the request when it is 0.
     */
    private var selectedMissaoId: Int = 0
    /**
     * While false, atualizarPreview replaces the order text with the suggestion for the chosen
     * type. It becomes true when the user leaves the text field or types non-blank text, and false
     * again when the text is cleared or the form is reset.
     */
    private var userTypedTexto = false
    /**
     * Set only while atualizarPreview runs, so the text watchers ignore the text changes that the
     * preview writes itself.
     */
    private var isUpdatingPreview = false
    /**
     * Missions from the last mission load, in spinner order shifted by one: spinner position p
     * maps to missoesCache[p - 1], because position 0 is the "no mission" placeholder.
     */
    private val missoesCache = mutableListOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comando_ordens)
        findViewById<ImageButton>(R.id.comando_ordens_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.comando_ordens_btn_nova).setOnClickListener { enviarOrdemDoFormulario() }
        // These quick-order buttons send nothing. enviarOrdemRapida only fills the type and text
        // of the form, and the form's own send button then submits it.
        findViewById<Button>(R.id.comando_ordem_btn_avancar).setOnClickListener {
            enviarOrdemRapida("avancar")
        }
        findViewById<Button>(R.id.comando_ordem_btn_recuar).setOnClickListener {
            enviarOrdemRapida("recuar")
        }
        findViewById<Button>(R.id.comando_ordem_btn_manter).setOnClickListener {
            enviarOrdemRapida("manter_posicao")
        }
        findViewById<Button>(R.id.comando_ordem_btn_reforco).setOnClickListener {
            enviarOrdemRapida("reforco")
        }
        initFormulario()
        carregarOrdens()
    }

    /**
     * onResume reloads the list each time the screen comes back to the foreground, for example on
     * return from the map that the geoloc button opens.
     */
    override fun onResume() {
        super.onResume()
        carregarOrdens()
    }

    /**
     * The views are reset on the calling thread, then a background thread posts the token and
     * rebuilds one row per order on the UI thread. With no saved token the method returns before
     * touching any view.
     */
    private fun carregarOrdens() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.comando_ordens_loading)
        val msg = findViewById<TextView>(R.id.comando_ordens_msg)
        val lista = findViewById<LinearLayout>(R.id.comando_ordens_lista)
        // The message is set to the loading text and kept visible. The error paths below only
        // change its text, so it is still visible when they run.
        loading.visibility = View.VISIBLE
        msg.text = getString(R.string.comando_loading)
        msg.visibility = View.VISIBLE
        lista.removeAllViews()
        val ctx = applicationContext
        Thread {
            try {
                val body = JSONObject().put("token", token)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/ordens/listar_comando_app.php")
                val conn = url.openConnection() as HttpURLConnection
                // The connection is closed in finally, whether or not the write or the read
                // throws. Any exception then reaches the outer catch and shows the connection
                // error.
                val resp = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    // An empty body becomes "{}", which parses without an "ok" key and is
                    // therefore handled as a failure rather than a parse error. A body that is not
                    // JSON makes the JSONObject constructor throw instead.
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                val ordensArr = json.optJSONArray("ordens") ?: JSONArray()
                // The ids are stored from any reply, whether or not "ok" is true; missing keys
                // give 0. They are written on this background thread and read later by the form
                // and the other requests.
                idJogo = json.optInt("id_jogo", 0)
                idExercito = json.optInt("id_exercito", 0)
                // The mission list is fetched only when both ids are known, on a separate thread,
                // so it can finish before or after the rows below are drawn.
                if (idJogo > 0 && idExercito > 0) {
                    carregarMissoesFormulario(token)
                }
                val ordens = ArrayList<JSONObject>()
                for (i in 0 until ordensArr.length()) {
                    ordens.add(ordensArr.getJSONObject(i))
                }
                runOnUiThread {
                    loading.visibility = View.GONE
                    // The checks run in this order: a failed reply, then a player without a
                    // command (either id is 0), then an empty list. Each one shows its own message
                    // and stops; only when all three pass is the message hidden and the rows
                    // drawn.
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("erro", ctx.getString(R.string.comando_load_error))
                        return@runOnUiThread
                    }
                    if (idJogo <= 0 || idExercito <= 0) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("mensagem", ctx.getString(R.string.comando_ordens_nao_comando))
                        return@runOnUiThread
                    }
                    if (ordens.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = ctx.getString(R.string.comando_ordens_nenhuma)
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    lista.removeAllViews()
                    for (o in ordens) {
                        val row = LayoutInflater.from(this).inflate(R.layout.item_comando_ordem, lista, false)
                        // A blank or missing status is shown as "—". Because "—" is never
                        // "enviada", such rows get no resend button.
                        val status = o.optString("status", "").trim().ifBlank { "—" }
                        row.findViewById<TextView>(R.id.item_comando_ordem_data).text =
                            "${o.optString("criada_em", "")} · ${status.uppercase()}"
                        val meta = mutableListOf<String>()
                        val tipoRapida = o.optString("tipo_ordem_rapida", "")
                        val prioridade = o.optString("prioridade", "")
                        val quadrante = o.optString("quadrante", "")
                        val missaoId = o.optInt("id_missao", 0)
                        // A missing key or a JSON null gives NaN, and so does optDouble on a value
                        // it cannot read as a number. The point line is added only when both
                        // coordinates are numbers.
                        val lat = if (!o.has("lat") || o.isNull("lat")) Double.NaN else o.optDouble("lat", Double.NaN)
                        val lng = if (!o.has("lng") || o.isNull("lng")) Double.NaN else o.optDouble("lng", Double.NaN)
                        if (tipoRapida.isNotBlank()) meta.add(ctx.getString(R.string.comando_ordens_meta_tipo, tipoRapida))
                        if (prioridade.isNotBlank()) meta.add(ctx.getString(R.string.comando_ordens_meta_prioridade, prioridade))
                        if (missaoId > 0) meta.add(ctx.getString(R.string.comando_ordens_meta_missao_id, missaoId))
                        if (quadrante.isNotBlank()) meta.add(ctx.getString(R.string.comando_ordens_meta_quadrante, quadrante))
                        if (!lat.isNaN() && !lng.isNaN()) {
                            // Locale.US keeps the decimal point whatever the device locale is; for
                            // example lat -23.5 and lng -46.6 give "-23.50000, -46.60000".
                            meta.add(ctx.getString(R.string.comando_ordens_meta_ponto, "${"%.5f".format(Locale.US, lat)}, ${"%.5f".format(Locale.US, lng)}"))
                        }
                        val corpo = o.optString("texto", "")
                        row.findViewById<TextView>(R.id.item_comando_ordem_texto).text =
                            if (meta.isNotEmpty()) "$corpo\n${meta.joinToString(" · ")}" else corpo
                        val ordemId = o.optInt("id", 0)
                        val btnReenviar = row.findViewById<Button>(R.id.item_comando_ordem_reenviar)
                        val btnApagar = row.findViewById<Button>(R.id.item_comando_ordem_apagar)
                        // The status is compared in lower case, so "ENVIADA" and "Enviada" also
                        // show the resend button, while the date line shows the status in upper
                        // case.
                        val mostraReenviar = status.lowercase() == "enviada"
                        btnReenviar.visibility = if (mostraReenviar) View.VISIBLE else View.GONE
                        btnReenviar.setOnClickListener {
                            // Rows whose order has no positive id show the buttons, but a tap does
                            // nothing and no dialog opens.
                            if (ordemId <= 0) return@setOnClickListener
                            showWithHavokMapStyle(
                                AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.comando_ordens_reenviar_title))
                                    .setMessage(getString(R.string.comando_ordens_reenviar_msg))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(getString(R.string.comando_ordens_reenviar)) { _, _ ->
                                        reenviarOrdemComando(ordemId)
                                    }
                            )
                        }
                        btnApagar.setOnClickListener {
                            if (ordemId <= 0) return@setOnClickListener
                            showWithHavokMapStyle(
                                AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.comando_ordens_excluir_title))
                                    .setMessage(getString(R.string.comando_ordens_excluir_msg))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(getString(R.string.comando_ordens_excluir)) { _, _ ->
                                        apagarOrdemComando(ordemId)
                                    }
                            )
                        }
                        lista.addView(row)
                    }
                }
            } catch (_: Exception) {
                // A failure at any step, network or JSON, ends here. The rows already cleared at
                // the start stay empty.
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.text = ctx.getString(R.string.comando_connection_error)
                }
            }
        }.start()
    }

    /**
     * Asks the server to resend one order of the current game, then reloads the list on success.
     * On failure it shows the server's "erro" text, or a default message when the reply has none.
     */
    private fun reenviarOrdemComando(idOrdem: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        // idJogo is known only after a list reply has carried it. Until then a toast is shown and
        // nothing is sent.
        if (idJogo <= 0) {
            Toast.makeText(this, getString(R.string.comando_ordens_jogo_nao_carregado), Toast.LENGTH_SHORT).show()
            return
        }
        val loading = findViewById<ProgressBar>(R.id.comando_ordens_loading)
        loading.visibility = View.VISIBLE
        val ctx = applicationContext
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_ordem", idOrdem)
                    .put("id_jogo", idJogo)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/ordens/reenviar_comando_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val resp = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(
                            this,
                            json.optString("mensagem", ctx.getString(R.string.comando_ordens_reenviada)),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The reload redraws the rows, so the status and the resend button reflect
                        // the new state of the order.
                        carregarOrdens()
                    } else {
                        Toast.makeText(
                            this,
                            json.optString("erro", ctx.getString(R.string.comando_ordens_reenviar_erro)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, ctx.getString(R.string.comando_connection_short), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Same flow as reenviarOrdemComando, against the delete endpoint. On success the list is
     * reloaded, so the deleted row disappears.
     */
    private fun apagarOrdemComando(idOrdem: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        if (idJogo <= 0) {
            Toast.makeText(this, getString(R.string.comando_ordens_jogo_nao_carregado), Toast.LENGTH_SHORT).show()
            return
        }
        val loading = findViewById<ProgressBar>(R.id.comando_ordens_loading)
        loading.visibility = View.VISIBLE
        val ctx = applicationContext
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_ordem", idOrdem)
                    .put("id_jogo", idJogo)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/ordens/apagar_comando_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val resp = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(
                            this,
                            json.optString("mensagem", ctx.getString(R.string.comando_ordens_excluida)),
                            Toast.LENGTH_SHORT
                        ).show()
                        carregarOrdens()
                    } else {
                        Toast.makeText(
                            this,
                            json.optString("erro", ctx.getString(R.string.comando_ordens_excluir_erro)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, ctx.getString(R.string.comando_connection_short), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Only fills the form: it selects the matching type, writes that type's default text and
     * redraws the preview. Nothing is sent from here.
     */
    private fun enviarOrdemRapida(tipo: String) {
        // Each of the four quick types has its own text, so the generic tactical text applies only
        // to a type textoPadraoPorTipo does not know.
        val texto = textoPadraoPorTipo(tipo).ifBlank { getString(R.string.comando_ordens_texto_tatica) }
        // The positions match the order of the type adapter built in initFormulario and the
        // mapping in tipoValueFromSpinner; "recuar", for example, is position 2 in both.
        findViewById<Spinner>(R.id.comando_ordens_tipo).setSelection(
            when (tipo) {
                "avancar" -> 1
                "recuar" -> 2
                "manter_posicao" -> 3
                "reforco" -> 4
                else -> 0
            }
        )
        findViewById<EditText>(R.id.comando_ordens_texto).setText(texto)
        // The flag is reset after setText, because the text watcher sets it to true on the
        // non-blank text just written; without this, later type changes would stop refreshing the
        // suggestion.
        userTypedTexto = false
        atualizarPreview()
    }

    /**
     * Validates the form and passes its values to enviarOrdem. Each failed check shows a toast and
     * returns before any request is made.
     */
    private fun enviarOrdemDoFormulario() {
        val texto = findViewById<EditText>(R.id.comando_ordens_texto).text.toString().trim()
        val tipo = tipoValueFromSpinner()
        val prioridade = prioridadeValueFromSpinner()
        val quadrante = findViewById<EditText>(R.id.comando_ordens_quadrante).text.toString().trim()
        val latRaw = findViewById<EditText>(R.id.comando_ordens_lat).text.toString().trim()
        val lngRaw = findViewById<EditText>(R.id.comando_ordens_lng).text.toString().trim()
        val lat = parseCoordinate(latRaw)
        val lng = parseCoordinate(lngRaw)
        // A blank field only means "no coordinate". A field with text that does not parse is
        // rejected, for example "12a".
        if (latRaw.isNotBlank() && lat == null) {
            Toast.makeText(this, getString(R.string.comando_ordens_lat_invalida), Toast.LENGTH_SHORT).show()
            return
        }
        if (lngRaw.isNotBlank() && lng == null) {
            Toast.makeText(this, getString(R.string.comando_ordens_lng_invalida), Toast.LENGTH_SHORT).show()
            return
        }
        // Exactly one coordinate is rejected. For example lat "10" with lng blank gives lat 10.0
        // and lng null, which fails here.
        if ((lat == null) != (lng == null)) {
            Toast.makeText(this, getString(R.string.comando_ordens_lat_lng_juntas), Toast.LENGTH_SHORT).show()
            return
        }
        // An empty text falls back to the chosen type's default, so a type alone is enough. With
        // neither a text nor a type the order is refused.
        val textoFinal = texto.ifBlank { textoPadraoPorTipo(tipo) }
        if (textoFinal.isBlank()) {
            Toast.makeText(this, getString(R.string.comando_ordens_digite_texto), Toast.LENGTH_SHORT).show()
            return
        }
        enviarOrdem(
            texto = textoFinal,
            tipo = tipo,
            prioridade = prioridade,
            quadrante = quadrante,
            idMissao = selectedMissaoId,
            lat = lat,
            lng = lng
        )
    }

    /**
     * Posts a new order for the stored game and army. Optional fields are left out of the request
     * body when they are blank, 0 or null.
     */
    private fun enviarOrdem(
        texto: String,
        tipo: String = "",
        prioridade: String = "",
        quadrante: String = "",
        idMissao: Int = 0,
        lat: Double? = null,
        lng: Double? = null
    ) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.comando_ordens_loading)
        loading.visibility = View.VISIBLE
        val ctx = applicationContext
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)
                    .put("id_exercito", idExercito)
                    .put("texto", texto)
                if (tipo.isNotBlank()) body.put("tipo_ordem_rapida", tipo)
                // From the form the priority is never blank, because prioridadeValueFromSpinner
                // returns "media" by default, so that path always sends it.
                if (prioridade.isNotBlank()) body.put("prioridade", prioridade)
                if (quadrante.isNotBlank()) body.put("quadrante", quadrante)
                if (idMissao > 0) body.put("id_missao", idMissao)
                if (lat != null) body.put("lat", lat)
                if (lng != null) body.put("lng", lng)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/ordens/criar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val resp = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(
                            this,
                            json.optString("mensagem", ctx.getString(R.string.comando_ordens_enviada)),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The form is cleared before the list is reloaded, and only on success;
                        // after a failed send the entered values stay in place for another try.
                        limparFormulario()
                        carregarOrdens()
                    } else {
                        Toast.makeText(
                            this,
                            json.optString("erro", ctx.getString(R.string.comando_ordens_enviar_erro)),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, ctx.getString(R.string.comando_connection_short), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Sets up the three spinners, the geoloc button and the watchers. Every change to a spinner or
     * to one of the text fields then redraws the preview through atualizarPreview.
     */
    private fun initFormulario() {
        val tipoSpinner = findViewById<Spinner>(R.id.comando_ordens_tipo)
        val prioridadeSpinner = findViewById<Spinner>(R.id.comando_ordens_prioridade)
        val missaoSpinner = findViewById<Spinner>(R.id.comando_ordens_missao)
        // The order of these entries defines the positions that tipoValueFromSpinner and
        // enviarOrdemRapida rely on. Position 0 is "no type".
        val tipoAdapter = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            listOf(
                getString(R.string.comando_ordens_tipo_opcional),
                getString(R.string.comando_ordens_tipo_avancar),
                getString(R.string.comando_ordens_tipo_recuar),
                getString(R.string.comando_ordens_tipo_manter),
                getString(R.string.comando_ordens_tipo_reforco),
                getString(R.string.comando_ordens_tipo_evacuar),
                getString(R.string.comando_ordens_tipo_cobrir)
            )
        )
        tipoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        tipoSpinner.adapter = tipoAdapter
        // The default entry, "media", is first, so position 0 maps to "media" in
        // prioridadeValueFromSpinner.
        val prioridadeAdapter = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            listOf(
                getString(R.string.comando_ordens_prio_media),
                getString(R.string.comando_ordens_prio_baixa),
                getString(R.string.comando_ordens_prio_alta),
                getString(R.string.comando_ordens_prio_critica)
            )
        )
        prioridadeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        prioridadeSpinner.adapter = prioridadeAdapter
        // Starts with the placeholder only; carregarMissoesFormulario later replaces this adapter
        // with one that lists the missions.
        val missaoAdapter = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            listOf(getString(R.string.comando_ordens_missao_opcional))
        )
        missaoAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        missaoSpinner.adapter = missaoAdapter
        // Leaving the field counts as the user's own text, even with no typing, so from then on
        // suggestions no longer overwrite it.
        findViewById<EditText>(R.id.comando_ordens_texto).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) userTypedTexto = true
        }
        // Opens the main map screen and shows a hint with a toast; this screen reads no
        // coordinates back from that screen.
        findViewById<Button>(R.id.comando_ordens_btn_geoloc).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            Toast.makeText(this, getString(R.string.comando_ordens_mapa_coords), Toast.LENGTH_LONG).show()
        }
        // One listener is shared by the type and priority spinners, since both only need the
        // preview redrawn.
        val watcher = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                atualizarPreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        tipoSpinner.onItemSelectedListener = watcher
        prioridadeSpinner.onItemSelectedListener = watcher
        missaoSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the placeholder. The index check also covers a cache that is
                // shorter than the spinner's list, in which case the mission is cleared.
                if (position <= 0 || position - 1 >= missoesCache.size) {
                    selectedMissaoId = 0
                    atualizarPreview()
                    return
                }
                val missao = missoesCache[position - 1]
                // A mission with no "id" sets selectedMissaoId to 0, so no mission id is sent with
                // the order.
                selectedMissaoId = missao.optInt("id", 0)
                // Numbers and numeric strings both parse; "lat" falls back to "latitude" as on the
                // map. A missing key or a JSON null gives null here, and the field is then left untouched.
                val lat = (missao.opt("lat") ?: missao.opt("latitude"))?.toString()?.toDoubleOrNull()
                val lng = (missao.opt("lng") ?: missao.opt("longitude"))?.toString()?.toDoubleOrNull()
                val latEdit = findViewById<EditText>(R.id.comando_ordens_lat)
                val lngEdit = findViewById<EditText>(R.id.comando_ordens_lng)
                // Only empty fields are filled, so coordinates the user typed are kept.
                // String.format uses the default locale and may write a decimal comma, for example
                // "-23,550000", which parseCoordinate turns back into a point.
                if (lat != null && latEdit.text.toString().trim().isEmpty()) {
                    latEdit.setText(String.format("%.6f", lat))
                }
                if (lng != null && lngEdit.text.toString().trim().isEmpty()) {
                    lngEdit.setText(String.format("%.6f", lng))
                }
                atualizarPreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // The same watcher is attached to the quadrant, the two coordinate fields and the order
        // text; each captures its own view id to tell the text field apart.
        listOf(R.id.comando_ordens_quadrante, R.id.comando_ordens_lat, R.id.comando_ordens_lng, R.id.comando_ordens_texto).forEach { id ->
            findViewById<EditText>(id).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Changes written by atualizarPreview itself are ignored, so a suggestion it
                    // writes neither marks the text as the user's nor starts a second redraw.
                    if (isUpdatingPreview) return
                    if (id == R.id.comando_ordens_texto) {
                        // Clearing the text gives false, so suggestions resume. Any non-blank
                        // text, typed or pasted, gives true.
                        userTypedTexto = !s.isNullOrBlank()
                    }
                    atualizarPreview()
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
    }

    /**
     * Loads the missions of the current game for the mission spinner. Any failure, including a
     * reply without "ok", is ignored and the previous list stays.
     */
    private fun carregarMissoesFormulario(token: String) {
        val ctx = applicationContext
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/comando/missoes_listar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val resp = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                if (!json.optBoolean("ok", false)) return@Thread
                val arr = json.optJSONArray("missoes") ?: JSONArray()
                // labels[0] is the placeholder, so labels[i + 1] and itens[i] describe the same
                // mission, which is the offset the mission listener uses. A mission without "nome"
                // gets the default label.
                val labels = mutableListOf(ctx.getString(R.string.comando_ordens_missao_opcional))
                val itens = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    labels.add(item.optString("nome", ctx.getString(R.string.comando_ordens_missao_default)))
                    itens.add(item)
                }
                runOnUiThread {
                    // The cache and the adapter are replaced together on the UI thread, so that
                    // positions and cache entries stay aligned.
                    missoesCache.clear()
                    missoesCache.addAll(itens)
                    val spinner = findViewById<Spinner>(R.id.comando_ordens_missao)
                    val adapter = ArrayAdapter(this, R.layout.spinner_item_havok, labels)
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    spinner.adapter = adapter
                    // Each list reload, including the one in onResume, rebuilds this adapter and
                    // selects the placeholder again.
                    spinner.setSelection(0)
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Default order text for each type value. An empty or unknown type gives "", which callers
     * read as "no suggestion".
     */
    private fun textoPadraoPorTipo(tipo: String): String = when (tipo) {
        "avancar" -> getString(R.string.comando_ordens_texto_avancar)
        "recuar" -> getString(R.string.comando_ordens_texto_recuar)
        "manter_posicao" -> getString(R.string.comando_ordens_texto_manter)
        "reforco" -> getString(R.string.comando_ordens_texto_reforco)
        "evacuar" -> getString(R.string.comando_ordens_texto_evacuar)
        "cobrir_setor" -> getString(R.string.comando_ordens_texto_cobrir)
        else -> ""
    }

    /**
     * Position 0 ("no type"), or no selection at all, gives "", which enviarOrdem then leaves out
     * of the request.
     */
    private fun tipoValueFromSpinner(): String {
        return when (findViewById<Spinner>(R.id.comando_ordens_tipo).selectedItemPosition) {
            1 -> "avancar"
            2 -> "recuar"
            3 -> "manter_posicao"
            4 -> "reforco"
            5 -> "evacuar"
            6 -> "cobrir_setor"
            else -> ""
        }
    }

    /**
     * Any position other than 1 to 3, including 0, gives "media", so this never returns a blank
     * string.
     */
    private fun prioridadeValueFromSpinner(): String {
        return when (findViewById<Spinner>(R.id.comando_ordens_prioridade).selectedItemPosition) {
            1 -> "baixa"
            2 -> "alta"
            3 -> "critica"
            else -> "media"
        }
    }

    /**
     * Redraws the preview from the current form and, while userTypedTexto is false, replaces the
     * order text with the type's suggestion. The coordinates are shown as typed, without parsing.
     */
    private fun atualizarPreview() {
        // setText below fires the text watcher, which calls back into this method. The flag makes
        // that nested call return at once.
        if (isUpdatingPreview) return
        isUpdatingPreview = true
        try {
            val tipo = tipoValueFromSpinner()
            val prioridade = prioridadeValueFromSpinner()
            val quadrante = findViewById<EditText>(R.id.comando_ordens_quadrante).text.toString().trim()
            val lat = findViewById<EditText>(R.id.comando_ordens_lat).text.toString().trim()
            val lng = findViewById<EditText>(R.id.comando_ordens_lng).text.toString().trim()
            val missaoSpinner = findViewById<Spinner>(R.id.comando_ordens_missao)
            val missaoNome = if (missaoSpinner.selectedItemPosition <= 0) "" else (missaoSpinner.selectedItem?.toString() ?: "")
            // With no type chosen the suggestion is blank, so the current text is kept rather than
            // cleared.
            if (!userTypedTexto) {
                val sugestao = textoPadraoPorTipo(tipo)
                if (sugestao.isNotBlank()) {
                    val texto = findViewById<EditText>(R.id.comando_ordens_texto)
                    if (texto.text.toString() != sugestao) {
                        texto.setText(sugestao)
                        // The cursor is moved to the end so that typing continues after the
                        // suggestion.
                        texto.setSelection(texto.text.length)
                    }
                }
            }
            val meta = mutableListOf<String>()
            // Underscores are shown as spaces, for example "manter_posicao" is shown as "manter
            // posicao".
            if (tipo.isNotBlank()) meta.add(getString(R.string.comando_ordens_meta_tipo, tipo.replace("_", " ")))
            if (prioridade.isNotBlank()) meta.add(getString(R.string.comando_ordens_meta_prioridade, prioridade))
            if (missaoNome.isNotBlank()) meta.add(getString(R.string.comando_ordens_meta_missao_nome, missaoNome))
            if (quadrante.isNotBlank()) meta.add(getString(R.string.comando_ordens_meta_quadrante, quadrante))
            // The point is shown only when both fields hold text. The values are not checked here;
            // enviarOrdemDoFormulario validates them on send.
            if (lat.isNotBlank() && lng.isNotBlank()) meta.add(getString(R.string.comando_ordens_meta_ponto, "$lat, $lng"))
            val preview = findViewById<TextView>(R.id.comando_ordens_preview)
            preview.text = if (meta.isEmpty()) {
                getString(R.string.comando_ordens_preview_empty)
            } else {
                getString(R.string.comando_ordens_preview_prefix, meta.joinToString(" · "))
            }
        } finally {
            isUpdatingPreview = false
        }
    }

    /**
     * Resets every field after a successful send. The spinner listeners may fire after this runs
     * and redraw the preview again with the same empty values.
     */
    private fun limparFormulario() {
        findViewById<Spinner>(R.id.comando_ordens_tipo).setSelection(0)
        // Cleared after the tipo, or the watcher would refill the text with the old tipo's suggestion.
        findViewById<EditText>(R.id.comando_ordens_texto).setText("")
        findViewById<Spinner>(R.id.comando_ordens_prioridade).setSelection(0)
        findViewById<Spinner>(R.id.comando_ordens_missao).setSelection(0)
        findViewById<EditText>(R.id.comando_ordens_quadrante).setText("")
        findViewById<EditText>(R.id.comando_ordens_lat).setText("")
        findViewById<EditText>(R.id.comando_ordens_lng).setText("")
        // Reset directly as well, since the mission listener runs only when the selection event
        // arrives and the next send must not carry the old mission.
        selectedMissaoId = 0
        userTypedTexto = false
        atualizarPreview()
    }

    /**
     * Blank gives null, which callers read as "not given". A comma is taken as the decimal
     * separator, so "-23,55" gives -23.55; any other text that does not parse also gives null.
     */
    private fun parseCoordinate(value: String): Double? {
        if (value.isBlank()) return null
        return value.replace(',', '.').toDoubleOrNull()
    }
}
