/*
 * Base screen for GM sections that first loads the user's games into a spinner and then, once a
 * game is chosen and continue is tapped, posts to a subclass-chosen endpoint and lets the subclass
 * fill one list container. onCreate sets the title, subtitle and buttons and starts carregarJogos.
 * continuar turns the spinner position into idJogoSelecionado and calls carregarApi. Both requests
 * run on plain background threads, read the token from the "havok" preferences, stop quietly when
 * it is missing, and update views through runOnUiThread, where geracaoApi keeps stale content
 * responses from drawing.
 */
package com.lorrerel.app

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Seção GM com seletor de jogo: container de lista único.
 */
abstract class GmSecaoComJogoActivity : HavokBaseActivity() {

    /**
     * Concatenated directly after the base URL, whose trailing slashes were trimmed, so it must
     * carry its own leading slash.
     */
    protected abstract fun apiPath(): String
    protected abstract fun tituloBar(): String
    protected abstract fun subtitulo(): String
    /**
     * Built on the background thread; the default sends only token and id_jogo, and overrides may
     * add fields.
     */
    protected open fun corpoJson(token: String, idJogo: Int): JSONObject =
        JSONObject().put("token", token).put("id_jogo", idJogo)
    /**
     * Called on the UI thread only after extrairOk passed and the list container was cleared, so
     * implementations append rows, typically via addRow.
     */
    protected abstract fun renderConteudo(json: JSONObject, idJogo: Int)

    /**
     * 0 means no game chosen; carregarApi does nothing while this is 0 or less.
     */
    private var idJogoSelecionado = 0
    /**
     * Index i matches spinner position i; element 0 is the placeholder with id 0. Stays empty
     * until a game load succeeds.
     */
    private var listaJogos: List<Pair<Int, String>> = emptyList()
    /**
     * Bumped by every carregarApi call; each response compares the value it captured against this.
     */
    private var geracaoApi = 0

    /**
     * A response without "ok" counts as a failure.
     */
    protected open fun extrairOk(json: JSONObject): Boolean = json.optBoolean("ok", false)

    /**
     * Must run on the UI thread, since it adds views. Each call appends one panel with a 14sp
     * title and an 11sp muted detail; the padding of 12 is in pixels.
     */
    protected fun addRow(titulo: String, detalhe: String) {
        val container = findViewById<LinearLayout>(R.id.gm_secao_lista_container)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.havok_panel_bg)
            setPadding(12, 12, 12, 12)
        }
        row.addView(TextView(this).apply {
            text = titulo
            setTextColor(ContextCompat.getColor(this@GmSecaoComJogoActivity, R.color.havok_text))
            textSize = 14f
        })
        row.addView(TextView(this).apply {
            text = detalhe
            setTextColor(ContextCompat.getColor(this@GmSecaoComJogoActivity, R.color.havok_text_muted))
            textSize = 11f
        })
        container.addView(row)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_secao_com_jogo)
        findViewById<TextView>(R.id.gm_secao_title).text = tituloBar()
        findViewById<TextView>(R.id.gm_secao_subtitle).text = subtitulo()
        findViewById<ImageButton>(R.id.gm_secao_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.gm_secao_continuar).setOnClickListener { continuar() }
        carregarJogos()
    }

    private fun carregarJogos() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // Without a token no loader or message is shown, the spinner stays empty, and continuar
        // later asks to load games first.
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.VISIBLE
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = java.net.URL("$baseUrl/api/jogo/listar_gm_app.php")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // The finally disconnects even if writing or reading throws. A blank body becomes
                // "{}" so parsing yields an empty object instead of failing.
                val (responseCode, body) = try {
                    java.io.OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                    Pair(conn.responseCode, HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" })
                } finally {
                    conn.disconnect()
                }
                // When the helper returns true the thread ends here without touching the spinner;
                // the lambda it receives hides the loader.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this@GmSecaoComJogoActivity, responseCode, body) {
                        findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.GONE
                    }) return@Thread
                // A non-JSON body throws and ends in the catch below with the load-failure toast.
                val json = JSONObject(body.trim())
                val jogos = json.optJSONArray("jogos") ?: org.json.JSONArray()
                // With two games from the server the list has three entries, and those games sit
                // at positions 1 and 2. A game without an integer "id" throws and fails the whole
                // load.
                val list = mutableListOf<Pair<Int, String>>().apply {
                    add(Pair(0, "Selecione um jogo..."))
                    for (i in 0 until jogos.length()) {
                        val obj = jogos.getJSONObject(i)
                        add(Pair(obj.getInt("id"), obj.optString("nome", "")))
                    }
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.GONE
                    listaJogos = list
                    val spinner = findViewById<Spinner>(R.id.gm_secao_spinner)
                    spinner.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, list.map { it.second }).apply {
                        setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    }
                    spinner.setSelection(0)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_ao_carregar_jogos), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun continuar() {
        // After any successful load the list holds at least the placeholder, so empty means the
        // load never completed.
        if (listaJogos.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_carregue_os_jogos_primeiro), Toast.LENGTH_SHORT).show()
            return
        }
        val pos = findViewById<Spinner>(R.id.gm_secao_spinner).selectedItemPosition
        if (pos < 0 || pos >= listaJogos.size) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        // Posição 0 é o item "Selecione um jogo..." e não corresponde a um jogo
        idJogoSelecionado = if (pos == 0) 0 else listaJogos[pos].first
        // Also rejects a listed game whose id is 0 or negative.
        if (idJogoSelecionado <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        findViewById<LinearLayout>(R.id.gm_secao_block_conteudo).visibility = android.view.View.VISIBLE
        carregarApi()
    }

    private fun carregarApi() {
        if (idJogoSelecionado <= 0) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.VISIBLE
        // The message view is hidden before each request.
        findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = android.view.View.GONE
        val idJogo = idJogoSelecionado
        // Two quick taps capture 1 and 2; if the first response arrives last, 1 differs from
        // geracaoApi (2) and it is dropped.
        val geracao = ++geracaoApi
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = java.net.URL(baseUrl + apiPath())
                val bodyJson = corpoJson(token, idJogo)
                val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 20000
                    readTimeout = 20000
                }
                val (responseCode, body) = try {
                    java.io.OutputStreamWriter(conn.outputStream).use { it.write(bodyJson.toString()) }
                    Pair(conn.responseCode, HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" })
                } finally {
                    conn.disconnect()
                }
                if (GamemasterRegraHelper.handleTrial403FromBackground(this@GmSecaoComJogoActivity, responseCode, body) {
                        findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.GONE
                    }) return@Thread
                // A parse failure here goes to the catch, which shows the exception message.
                val json = JSONObject(body.trim())
                runOnUiThread {
                    // A stale response returns before hiding the loader; the newer request's
                    // response hides it.
                    if (geracao != geracaoApi) return@runOnUiThread
                    findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.GONE
                    if (!extrairOk(json)) {
                        Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    // Old rows are cleared only on success, so after an error response the
                    // previous game's rows stay visible.
                    findViewById<LinearLayout>(R.id.gm_secao_lista_container).removeAllViews()
                    renderConteudo(json, idJogo)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_secao_loading).visibility = android.view.View.GONE
                    Toast.makeText(this, e.message ?: "Erro de rede", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
