/*
 * Loads the operator monitor from the server using the session token stored in the "havok"
 * preferences, then fills the life-support panel and four status cards. A load runs on creation
 * and on each resume. carregarMonitor posts the token as JSON on a background thread and parses
 * the reply, then moves to the UI thread. There, a reply with "ok" true and a monitor object goes
 * to preencherSuporteVida and preencherCards, and anything else puts a message in the error view.
 * estadoLabel turns server state codes into display text for both fillers, and the local colorFor
 * maps each card's "cor" string to one of three theme colors.
 */
package com.lorrerel.app

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/** Monitor do operador — API status/monitor_operador.php. */
class OperatorStatusActivity : HavokBaseActivity() {

    /**
     * Without a stored token no request is made, and the error view shows a prompt to log in
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_status)
        findViewById<ImageButton>(R.id.status_back).setOnClickListener { finish() }
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
        if (!token.isNullOrEmpty()) {
            carregarMonitor(token)
        } else {
            val err = findViewById<TextView>(R.id.status_erro)
            err.text = "Sessão não encontrada. Faça login novamente."
            err.visibility = View.VISIBLE
        }
    }

    /**
     * Reloads on each return to the screen; unlike onCreate, a missing or empty token is skipped
     * with no message.
     */
    override fun onResume() {
        super.onResume()
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
        if (!token.isNullOrEmpty()) carregarMonitor(token)
    }

    /**
     * Shows the spinner and hides any earlier error before the network work starts, so a retry
     * does not keep the old message on screen.
     */
    private fun carregarMonitor(token: String) {
        val loading = findViewById<ProgressBar>(R.id.status_loading)
        val erro = findViewById<TextView>(R.id.status_erro)
        loading.visibility = View.VISIBLE
        erro.visibility = View.GONE

        val ctx = this
        // Network I/O blocks, so it runs on a plain thread, and every view change is posted back
        // through runOnUiThread.
        Thread {
            // null means the request or the parsing failed
            val json = try {
                val base = ApiConfig.getBaseUrl(ctx)
                val url = URL("$base/api/status/monitor_operador.php")
                // Both timeouts are 15 seconds; a timeout throws, the catch turns it into null,
                // and the user sees the connection-failure message.
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    HavokHttp.prepareJsonApiRequest(this)
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                val r = try {
                    // The body is the single object {"token": ...}; use closes the writer, which
                    // flushes it before the response is read.
                    OutputStreamWriter(conn.outputStream).use { w ->
                        w.write(JSONObject().put("token", token).toString())
                    }
                    // Reading responseCode sends the request and waits for the status line, but
                    // the value is discarded, so only the body decides the outcome.
                    conn.responseCode
                    // A blank body becomes "{}", which parses but has no "ok" field, so it ends in
                    // the error branch with the default text "Erro ao carregar monitoramento".
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                // A body that is not a JSON object, such as an HTML page, throws here and becomes
                // null.
                JSONObject(r.trim())
            } catch (_: Exception) {
                null
            }
            runOnUiThread {
                loading.visibility = View.GONE
                when {
                    // Success needs both a parsed object and "ok" true; a missing or false "ok"
                    // counts as failure.
                    json != null && json.optBoolean("ok", false) -> {
                        val monitor = json.optJSONObjectFlexible("monitor")
                        // When "ok" is true but there is no monitor object, a format error is
                        // shown and no card is touched, so values from an earlier load stay on
                        // screen.
                        if (monitor == null) {
                            erro.text = "Formato de monitor inválido (resposta do servidor)."
                            erro.visibility = View.VISIBLE
                            return@runOnUiThread
                        }
                        preencherSuporteVida(monitor.optJSONObjectFlexible("suporte_vida"))
                        preencherCards(monitor)
                    }
                    else -> {
                        // optString never returns null, so the elvis fallback applies only when
                        // json itself is null, meaning a network or parse failure.
                        erro.text = json?.optString("erro", "Erro ao carregar monitoramento")
                            ?: "Falha de conexão. Tente novamente."
                        erro.visibility = View.VISIBLE
                    }
                }
            }
        }.start()
    }

    private fun preencherSuporteVida(suporte: JSONObject?) {
        // Without a suporte_vida object, every field shows a dash placeholder and the optional
        // event and climate rows are hidden, so values from an earlier load are not left visible.
        if (suporte == null) {
            findViewById<TextView>(R.id.status_suporte_idade).text = "—"
            findViewById<TextView>(R.id.status_suporte_jogo_local).text = "—"
            findViewById<TextView>(R.id.status_suporte_tempo).text = "— min"
            findViewById<TextView>(R.id.status_suporte_risco).text = "—"
            findViewById<TextView>(R.id.status_suporte_recomendacoes).text =
                "Carregue novamente para ver recomendações."
            // These rows are looked up as nullable and reached with safe calls, so a layout
            // without them does not crash.
            findViewById<View?>(R.id.status_suporte_evento_row)?.visibility = View.GONE
            findViewById<View?>(R.id.status_suporte_clima_row)?.visibility = View.GONE
            return
        }
        val idade = suporte.optInt("operador_idade", 0)
        // An age of 0 or below, including a missing field, is shown as unknown.
        findViewById<TextView>(R.id.status_suporte_idade).text =
            if (idade > 0) "$idade anos" else "—"

        val jogoNome = suporte.optString("jogo_nome", "").trim()
        val jogoLocal = suporte.optString("jogo_local", "").trim()
        // Example: name "Final" and place "Norte" give "Final — Norte"; when only one is present,
        // that one is shown alone.
        findViewById<TextView>(R.id.status_suporte_jogo_local).text = when {
            jogoNome.isNotEmpty() && jogoLocal.isNotEmpty() -> "$jogoNome — $jogoLocal"
            jogoNome.isNotEmpty() -> jogoNome
            jogoLocal.isNotEmpty() -> jogoLocal
            else -> "—"
        }

        val evento = suporte.optString("evento_status", "").trim()
        val eventoRow = findViewById<View?>(R.id.status_suporte_evento_row)
        if (evento.isNotEmpty()) {
            eventoRow?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.status_suporte_evento)?.text = evento
        } else {
            eventoRow?.visibility = View.GONE
        }

        val clima = suporte.optString("clima_label", "").trim()
        val climaRow = findViewById<View?>(R.id.status_suporte_clima_row)
        if (clima.isNotEmpty()) {
            climaRow?.visibility = View.VISIBLE
            findViewById<TextView?>(R.id.status_suporte_clima)?.text = clima
        } else {
            climaRow?.visibility = View.GONE
        }

        // A missing time shows "0 min", not a dash.
        findViewById<TextView>(R.id.status_suporte_tempo).text =
            "${suporte.optInt("tempo_em_jogo_min", 0)} min"

        val risco = suporte.optString("risco_ambiental", "").trim()
        findViewById<TextView>(R.id.status_suporte_risco).text =
            if (risco.isNotEmpty()) estadoLabel(risco) else "—"

        // Example: ["hidratar", " ", "pausa"] drops the blank entry and shows "• hidratar" and "•
        // pausa" on separate lines; an array holding only blanks yields just "• ".
        val arr = suporte.optJSONArray("recomendacoes")
        val recs = if (arr != null && arr.length() > 0) {
            (0 until arr.length()).map { arr.optString(it, "").trim() }.filter { it.isNotEmpty() }
                .joinToString("\n• ", prefix = "• ")
        } else {
            "—"
        }
        findViewById<TextView>(R.id.status_suporte_recomendacoes).text = recs
    }

    /**
     * Unknown codes pass through unchanged, and an empty code gives an empty label, so a card with
     * no "estado" reads only " (n%)".
     */
    private fun estadoLabel(estado: String): String = when (estado) {
        "OPERACIONAL" -> "Operacional"
        "LIMITE_OPERACIONAL" -> "Limite operacional"
        "RISCO_ELEVADO" -> "Risco elevado"
        "COMPROMETIDA" -> "Comprometida"
        "ALTA" -> "Alta"
        "MEDIA" -> "Média"
        "BAIXA" -> "Baixa"
        "CONFORTAVEL" -> "Confortável"
        "ATENCAO" -> "Atenção"
        "RISCO_IMEDIATO" -> "Risco imediato"
        "PLENA" -> "Plena"
        "REDUZIDA" -> "Reduzida"
        "DESGASTE_LEVE" -> "Desgaste leve"
        "DESGASTE_MODERADO" -> "Desgaste moderado"
        "DESGASTE_CRITICO" -> "Desgaste crítico"
        else -> estado
    }

    private fun preencherCards(monitor: JSONObject) {
        val ctx = this
        val green = ContextCompat.getColor(ctx, R.color.havok_accent)
        val yellow = ContextCompat.getColor(ctx, R.color.gm_warn)
        val red = ContextCompat.getColor(ctx, R.color.gm_critico)

        // Only "red" and "yellow" match exactly; any other value, including the "green" default,
        // uses the accent color.
        fun colorFor(cor: String): Int = when (cor) {
            "red" -> red
            "yellow" -> yellow
            else -> green
        }

        // Each card is optional; a missing cardN object leaves its views showing whatever the
        // previous load put there.
        monitor.optJSONObjectFlexible("card1")?.let { c1 ->
            val valor = c1.optInt("valor", 0)
            val cor = c1.optString("cor", "green")
            val bar = findViewById<ProgressBar>(R.id.status_desgaste_bar)
            // The bar is clamped to 0..100, but the label shows the raw value, so 130 gives a full
            // bar that reads "(130%)".
            bar.progress = valor.coerceIn(0, 100)
            bar.progressTintList = ColorStateList.valueOf(colorFor(cor))
            val label = findViewById<TextView>(R.id.status_desgaste_estado)
            label.text = "${estadoLabel(c1.optString("estado", ""))} ($valor%)"
            label.setTextColor(colorFor(cor))
        }

        monitor.optJSONObjectFlexible("card2")?.let { c2 ->
            val serie = c2.optJSONArray("serie")
            val chart = findViewById<FadigaChartView>(R.id.status_fadiga_chart)
            // An empty or absent series keeps the chart's previous values and color, while the
            // label below is still updated.
            if (serie != null && serie.length() > 0) {
                val n = serie.length()
                // Each point is the "v" of the i-th entry; an entry that is not an object, or has
                // no v, becomes 0.
                val vals = FloatArray(n) { i ->
                    val o = serie.optJSONObjectFlexible(i)
                    (o?.optDouble("v", 0.0) ?: 0.0).toFloat()
                }
                chart.values = vals
                chart.lineColor = colorFor(c2.optString("cor", "green"))
            }
            val cor = c2.optString("cor", "green")
            val label = findViewById<TextView>(R.id.status_fadiga_estado)
            val pct = c2.optInt("valor_atual", 0)
            label.text = "${estadoLabel(c2.optString("estado", ""))} ($pct%)"
            label.setTextColor(colorFor(cor))
        }

        monitor.optJSONObjectFlexible("card3")?.let { c3 ->
            val valor = c3.optInt("valor", 0)
            val cor = c3.optString("cor", "green")
            val bar = findViewById<ProgressBar>(R.id.status_risco_bar)
            bar.progress = valor.coerceIn(0, 100)
            bar.progressTintList = ColorStateList.valueOf(colorFor(cor))
            val label = findViewById<TextView>(R.id.status_risco_estado)
            label.text = "${estadoLabel(c3.optString("estado", ""))} ($valor%)"
            label.setTextColor(colorFor(cor))
        }

        monitor.optJSONObjectFlexible("card4")?.let { c4 ->
            val estado = c4.optString("estado", "")
            val cor = c4.optString("cor", "green")
            // This card carries no percentage, so the bar length comes from the state: PLENA gives
            // 100, REDUZIDA gives 55 and anything else gives 20.
            val pct = when (estado) {
                "PLENA" -> 100
                "REDUZIDA" -> 55
                else -> 20
            }
            val label = findViewById<TextView>(R.id.status_condicao_estado)
            label.text = estadoLabel(estado)
            label.setTextColor(colorFor(cor))
            // A missing "recomendacao" key shows a dash.
            findViewById<TextView>(R.id.status_condicao_recomendacao).text =
                c4.optString("recomendacao", "—")
            val bar = findViewById<ProgressBar>(R.id.status_condicao_bar)
            bar.progress = pct
            bar.progressTintList = ColorStateList.valueOf(colorFor(cor))
        }
    }
}
