/*
 * Shows the gamemaster's games as cards with per-game totals and action buttons. onCreate sets the
 * title and subtitle from the intent extra, then carregar posts the stored token on a background
 * thread. It parses the reply there and switches to the UI thread to replace the list container's
 * contents. Each card shows name, id, status, optional coordinates and a counters line, followed
 * by three buttons that open other game screens for that game id. Any exception in the request or
 * the parsing ends in the same network-failure message.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/** Resumo de jogos do gamemaster: totais por jogo + atalhos (QR, editar, painel do jogo). */
class GmPainelResumoJogosActivity : HavokBaseActivity() {

    /**
     * Intent extra key read in onCreate for the screen title; callers that omit it or send only
     * whitespace get "Resumo".
     */
    companion object {
        const val EXTRA_TITLE = "titulo_extra"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_painel_resumo)

        // The title is trimmed and a blank value falls back to "Resumo"; it is shown uppercased,
        // so " Relatórios " displays as "RELATÓRIOS".
        val title = intent.getStringExtra(EXTRA_TITLE)?.trim()?.takeIf { it.isNotEmpty() } ?: "Resumo"
        findViewById<TextView>(R.id.resumo_title).text = title.uppercase()
        // The comparison ignores case, so "relatórios" also picks the report subtitle; any other
        // title gets the monitor panel subtitle.
        val sub = when {
            title.equals("Relatórios", ignoreCase = true) ->
                "Visão geral dos seus jogos — relatório e ações na app (impressão nativa)"
            else ->
                "Painel do monitor — jogos e totais"
        }
        findViewById<TextView>(R.id.resumo_subtitle).text = sub
        findViewById<ImageButton>(R.id.resumo_back).setOnClickListener { finish() }

        // Loading starts once per creation; nothing else in this class calls carregar.
        carregar()
    }

    /**
     * Converts dp to pixels by multiplying by screen density and truncating, e.g. dp(10) at
     * density 2.75 is 27.5, giving 27 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * The four known statuses are matched case-insensitively and shown in capitals, so "Ativo"
     * becomes "ATIVO"; unknown values are uppercased as they are, and an empty status shows "—".
     */
    private fun statusLegivel(st: String): String =
        when (st.lowercase()) {
            "planejado" -> "PLANEJADO"
            "ativo" -> "ATIVO"
            "finalizado" -> "FINALIZADO"
            "cancelado" -> "CANCELADO"
            else -> st.ifEmpty { "—" }.uppercase()
        }

    /**
     * Builds one line of nine counters joined by " · "; a missing totals object yields "—" and
     * each missing key counts as 0, so an empty object gives "Missões 0 · Avançadas 0 · …".
     */
    private fun montarLinhaTotais(t: JSONObject?): String {
        if (t == null) return "—"
        return buildString {
            append("Missões ").append(t.optInt("missoes", 0)).append(" · ")
            append("Avançadas ").append(t.optInt("missoes_avancadas", 0)).append(" · ")
            append("Tempo real ").append(t.optInt("tempo_real", 0)).append(" · ")
            append("Zonas ").append(t.optInt("zonas", 0)).append(" · ")
            append("Eventos ").append(t.optInt("eventos_clima", 0)).append(" · ")
            append("Ops ").append(t.optInt("operacoes", 0)).append(" · ")
            append("Mercenários ").append(t.optInt("mercenarios", 0)).append(" · ")
            append("Exércitos ").append(t.optInt("exercitos", 0)).append(" · ")
            append("Operadores ").append(t.optInt("operadores", 0))
        }
    }

    /**
     * Appends a full-width button with 8 dp below it, styled as primary or secondary; buttons
     * stack in the order this is called.
     */
    private fun addBotaoAcao(parent: LinearLayout, texto: String, primario: Boolean, aoClicar: () -> Unit) {
        val b = Button(this).apply {
            text = texto
            isAllCaps = false
            if (primario) HavokUiButtons.applyPrimary(this) else HavokUiButtons.applySecondary(this)
            setOnClickListener { aoClicar() }
        }
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.bottomMargin = dp(8)
        parent.addView(b, lp)
    }

    /**
     * Needs a token in the "havok" preferences; without one it returns before showing the spinner
     * or clearing the list.
     */
    private fun carregar() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return

        findViewById<ProgressBar>(R.id.resumo_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.resumo_msg).text = getString(R.string.gm_common_loading)
        // Clearing here removes old cards while the request runs, before any reply arrives.
        findViewById<LinearLayout>(R.id.resumo_lista_container).removeAllViews()

        val act = this
        // Network I/O runs on a plain background thread, and the list is built inside
        // runOnUiThread because views may only be changed on the main thread.
        Thread {
            try {
                // Trimming trailing slashes keeps a base URL that ends in "/" from producing a
                // double slash before "/api".
                val url = URL(ApiConfig.getBaseUrl(act).trimEnd('/') + "/api/gm/painel_resumo_jogos_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    // Both timeouts are 20 s; a timeout throws and lands in the catch below.
                    connectTimeout = 20000
                    readTimeout = 20000
                }
                val body = JSONObject().apply { put("token", token) }
                // The body is a JSON object holding only the token; use closes the writer so the
                // body is fully written before responseCode is read.
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                // A blank body is replaced by "{}", which parses to an object without "ok", so the
                // screen shows "Erro." instead of throwing.
                val json = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()

                // When the trial helper returns true for this status code and body, the thread
                // stops here without parsing; the lambda it receives hides the spinner.
                if (GamemasterRegraHelper.handleTrial403FromBackground(act, code, json) {
                        findViewById<ProgressBar>(R.id.resumo_loading).visibility = View.GONE
                    }
                ) return@Thread

                // Parsing happens before switching threads, so malformed JSON throws here and
                // reaches the catch, which shows the network-failure text.
                val root = JSONObject(json.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.resumo_loading).visibility = View.GONE
                    // A reply without "ok" set to true shows the server's "erro" text, or "Erro."
                    // when absent, and builds no cards.
                    if (!root.optBoolean("ok")) {
                        findViewById<TextView>(R.id.resumo_msg).text = root.optString("erro", "Erro.")
                        return@runOnUiThread
                    }
                    // A missing "jogos" array is treated as empty, giving the "Nenhum jogo"
                    // message and an empty list.
                    val jogos = root.optJSONArray("jogos") ?: JSONArray()
                    findViewById<TextView>(R.id.resumo_msg).text =
                        if (jogos.length() == 0) "Nenhum jogo. Crie um jogo em Gerenciar jogos."
                        else "${jogos.length()} jogo(s). Use os botões para relatório nativo e impressão."

                    val container = findViewById<LinearLayout>(R.id.resumo_lista_container)
                    container.removeAllViews()
                    val gap = dp(10)
                    for (i in 0 until jogos.length()) {
                        // Entries that are not objects are skipped without a card.
                        val o = jogos.optJSONObject(i) ?: continue
                        val nome = o.optString("nome", "Jogo")
                        val id = o.optInt("id", 0)
                        val st = o.optString("status", "")
                        // Coordinates are read as raw values, so both numbers and strings print
                        // through toString.
                        val lat = o.opt("latitude")
                        val lon = o.opt("longitude")
                        val totais = optJSONObjectFlexible(o, "totais")

                        val ctx: Context = act
                        val card = LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.havok_panel_bg)
                            setPadding(dp(14), dp(14), dp(14), dp(14))
                        }
                        card.addView(TextView(ctx).apply {
                            text = "$nome (#$id)"
                            setTextColor(ContextCompat.getColor(ctx, R.color.havok_text))
                            textSize = 15f
                        })
                        card.addView(TextView(ctx).apply {
                            text = "Estado: ${statusLegivel(st)}"
                            setTextColor(ContextCompat.getColor(ctx, R.color.havok_text_muted))
                            textSize = 11f
                        })
                        // Coordinates appear only when both keys exist, neither is JSON null, and
                        // both render as non-empty text.
                        if (lat != null && lon != null && lat != JSONObject.NULL && lon != JSONObject.NULL &&
                            lat.toString().isNotEmpty() && lon.toString().isNotEmpty()) {
                            card.addView(TextView(ctx).apply {
                                text = "Coords: $lat , $lon"
                                setTextColor(ContextCompat.getColor(ctx, R.color.havok_text_muted))
                                textSize = 11f
                            })
                        }
                        card.addView(TextView(ctx).apply {
                            text = montarLinhaTotais(totais)
                            setTextColor(ContextCompat.getColor(ctx, R.color.havok_text_muted))
                            textSize = 10.5f
                        })

                        val btnWrap = LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply { topMargin = dp(12) }
                        }
                        // Each click lambda captures this iteration's id and nome, so every card
                        // opens its own game; the QR screen receives both "id_jogo" and
                        // "nome_jogo".
                        addBotaoAcao(btnWrap, "QRCOLD (códigos)", true) {
                            startActivity(
                                Intent(act, GmMissoesQrActivity::class.java)
                                    .putExtra("id_jogo", id)
                                    .putExtra("nome_jogo", nome)
                            )
                        }
                        // The edit screen receives only "id_jogo".
                        addBotaoAcao(btnWrap, "Editar jogo", false) {
                            startActivity(
                                Intent(act, GmEditarJogoActivity::class.java)
                                    .putExtra("id_jogo", id)
                            )
                        }
                        addBotaoAcao(btnWrap, "Painel do jogo — cancelar, link web…", false) {
                            startActivity(
                                Intent(act, GmGerenciarJogoActivity::class.java)
                                    .putExtra("id_jogo", id)
                                    .putExtra("nome_jogo", nome)
                            )
                        }
                        card.addView(btnWrap)

                        val clp = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        // Only cards before the last get the 10 dp gap, so with three games the
                        // first two have a bottom margin and the last sits flush.
                        if (i < jogos.length() - 1) clp.bottomMargin = gap
                        container.addView(card, clp)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.resumo_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.resumo_msg).text = getString(R.string.gm_resumo_network_fail)
                    Toast.makeText(act, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
