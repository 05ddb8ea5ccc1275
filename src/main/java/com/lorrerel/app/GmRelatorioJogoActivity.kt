/*
 * Loads a full game report from the backend and shows it as plain text that can be printed.
 * onCreate reads the game id and name from the intent, wires the back and print buttons, sets the
 * title and then calls carregar. carregar posts the token and game id on a background thread, then
 * on the UI thread either shows an error and finishes or builds the text through
 * montarTextoRelatorio, secao, linhasObjetoOrdenado and listaObjetos. textoImpressao is the state
 * shared with the print button: it stays empty until a report has loaded.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relatório completo do jogo, em texto para leitura / impressão.
 */
class GmRelatorioJogoActivity : HavokBaseActivity() {

    /**
     * Stays 0 when the extra is absent; carregar treats any value of 0 or below as invalid and
     * closes the screen.
     */
    private var idJogo = 0
    /**
     * Set only after a successful load, so while it is empty the print button shows a "still
     * loading" toast instead of printing.
     */
    private var textoImpressao: String = ""

    companion object {
        const val EXTRA_ID_JOGO = "id_jogo"
        const val EXTRA_NOME_JOGO = "nome_jogo"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_relatorio_jogo)

        idJogo = intent.getIntExtra(EXTRA_ID_JOGO, 0)
        // Null when the extra is missing or only whitespace, which selects the generic title
        // below.
        val nome = intent.getStringExtra(EXTRA_NOME_JOGO)?.trim()?.takeIf { it.isNotEmpty() }

        findViewById<ImageButton>(R.id.gm_relatorio_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.gm_relatorio_print).setOnClickListener {
            if (textoImpressao.isEmpty()) {
                Toast.makeText(this, getString(R.string.gm_relat_rio_ainda_a_carregar), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            HavokNativePrint.printPlainText(this, "Havok jogo #$idJogo", textoImpressao)
        }

        val titleEt = findViewById<TextView>(R.id.gm_relatorio_title)
        val base = if (nome != null) {
            "RELATÓRIO · $nome"
        } else {
            "RELATÓRIO DO JOGO"
        }
        // Locale.ROOT keeps the uppercasing the same on every device locale.
        titleEt.text = base.uppercase(Locale.ROOT)

        carregar()
    }

    private fun carregar() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        // Without a token or a positive game id no request is made; the user sees a toast and the
        // activity finishes.
        if (token.isNullOrEmpty() || idJogo <= 0) {
            Toast.makeText(this, getString(R.string.gm_missoes_qr_invalid_data), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The spinner stays visible and the report area hidden until the background thread reports
        // back.
        findViewById<ProgressBar>(R.id.gm_relatorio_loading).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.gm_relatorio_scroll).visibility = View.GONE

        // Network work runs off the main thread, and every view change goes through runOnUiThread.
        Thread {
            var connRef: HttpURLConnection? = null
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/gm/relatorio_jogo_completo_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    HavokHttp.prepareJsonApiRequest(this)
                    doOutput = true
                    connectTimeout = 25000
                    readTimeout = 60_000
                }
                // Kept outside the apply block so the catch branch can still disconnect when a
                // failure happens after the connection was opened.
                connRef = conn
                val body = JSONObject().put("token", token).put("id_jogo", idJogo)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                // A blank body is replaced with "{}", so the parser gets an empty JSON object
                // rather than an empty string.
                val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()

                // When the helper reports that it handled this status and body, the thread stops
                // here; the lambda passed to it hides the spinner.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, raw) {
                        findViewById<ProgressBar>(R.id.gm_relatorio_loading).visibility = View.GONE
                    }) return@Thread

                // A null result means the body could not be read as a JSON object, so the raw body
                // is turned into a message and the screen closes.
                val root = parseJSONObjectLenient(raw)
                if (root == null) {
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.gm_relatorio_loading).visibility = View.GONE
                        Toast.makeText(this, humanReadableNonJsonBody(raw), Toast.LENGTH_LONG).show()
                        finish()
                    }
                    return@Thread
                }

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_relatorio_loading).visibility = View.GONE
                    // A missing or false "ok" counts as failure; the message comes from "erro", or
                    // "Erro." when that key is absent.
                    if (!root.optBoolean("ok", false)) {
                        Toast.makeText(this, root.optString("erro", "Erro."), Toast.LENGTH_LONG).show()
                        finish()
                        return@runOnUiThread
                    }
                    val txt = montarTextoRelatorio(root)
                    textoImpressao = txt
                    findViewById<TextView>(R.id.gm_relatorio_body).text = txt
                    findViewById<ScrollView>(R.id.gm_relatorio_scroll).visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // Any exception from connecting, writing or reading ends the same way: disconnect,
                // show the message or "Erro de rede.", and finish.
                connRef?.disconnect()
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.gm_relatorio_loading).visibility = View.GONE
                    Toast.makeText(this, e.message ?: "Erro de rede.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.start()
    }

    /**
     * Sections always appear in this fixed order. "jogo" and "clima_jogo" are read as single
     * objects and the rest as arrays, so a missing key shows "(vazio)".
     */
    private fun montarTextoRelatorio(root: JSONObject): String {
        val sb = StringBuilder()
        sb.appendLine("HAVOK — RELATÓRIO DO JOGO (app nativo)\n")
        sb.append(secao("JOGO", linhasObjetoOrdenado(optJSONObjectFlexible(root, "jogo"))))
        sb.append(secao("EXÉRCITOS", listaObjetos(root.optJSONArray("exercitos"))))
        sb.append(secao("OPERADORES", listaObjetos(root.optJSONArray("operadores"))))
        sb.append(secao("MISSÕES", listaObjetos(root.optJSONArray("missoes"))))
        sb.append(secao("MISSÕES AVANÇADAS", listaObjetos(root.optJSONArray("missoes_avancadas"))))
        sb.append(secao("ZONAS", listaObjetos(root.optJSONArray("zonas"))))
        sb.append(secao("OPERAÇÕES", listaObjetos(root.optJSONArray("operacoes"))))
        sb.append(secao("MERCENÁRIOS", listaObjetos(root.optJSONArray("mercenarios"))))
        sb.append(secao("MERC. ALIANÇAS", listaObjetos(root.optJSONArray("merc_aliancas"))))
        sb.append(secao("MERC. MISSÕES", listaObjetos(root.optJSONArray("merc_missoes"))))
        sb.append(secao("EVENTOS / PONTUAÇÃO", listaObjetos(root.optJSONArray("eventos_pontuacao"))))
        sb.append(secao("CLIMA — ZONAS", listaObjetos(root.optJSONArray("clima_zonas"))))
        val clj = optJSONObjectFlexible(root, "clima_jogo")
        sb.append(secao("CLIMA — JOGO", if (clj != null) linhasObjetoOrdenado(clj) else "(vazio)\n"))
        return sb.toString()
    }

    private fun secao(titulo: String, corpo: String): String {
        // For example, secao("ZONAS", "(vazio)\n") gives "\n═══ ZONAS ═══\n(vazio)\n\n".
        return "\n═══ $titulo ═══\n$corpo\n"
    }

    private fun linhasObjetoOrdenado(o: JSONObject?): String {
        if (o == null) return "(vazio)\n"
        val keys = o.keys()
        // Keys are sorted alphabetically, so {"nome":"A","id":3} becomes "id: 3\nnome: A\n".
        // Nested objects and arrays are printed as their JSON text.
        return keys.asSequence().sorted().joinToString("\n") { k -> "$k: ${o.opt(k)}" } + "\n"
    }

    private fun listaObjetos(arr: JSONArray?): String {
        // A null array and an empty array both print "(vazio)".
        if (arr == null || arr.length() == 0) return "(vazio)\n"
        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            // An element that is not read as an object is printed as its raw value via arr.opt(i).
            val o = optJSONObjectFlexible(arr, i)
            // Items are numbered from 1, so index 0 gets the header "— #1 —".
            sb.append("\n— #${i + 1} —\n")
            sb.append(if (o != null) linhasObjetoOrdenado(o) else "${arr.opt(i)}\n")
        }
        return sb.toString()
    }
}
