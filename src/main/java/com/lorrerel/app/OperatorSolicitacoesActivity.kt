/*
 * Shows the signed-in operator's past game-entry requests as a list of cards, and reloads them
 * every time the screen comes back to the foreground. carregarSolicitacoes reads the token from
 * the "havok" preferences and posts it on a worker thread. It parses the JSON reply, then posts
 * one UI callback that shows either a message or a card per request. The progress bar, message
 * view and list container are shared by the start, success and error paths. formatarData turns the
 * server's date strings into the two display formats.
 */
package com.lorrerel.app

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Histórico de solicitações do operador (POST api/solicitacoes_jogo/listar_minhas_app.php).
 */
class OperatorSolicitacoesActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_solicitacoes)
        findViewById<ImageButton>(R.id.solicitacoes_op_back).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate means the list is fetched again after returning
        // from any other screen.
        carregarSolicitacoes()
    }

    private fun carregarSolicitacoes() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        // With no stored token, no request is sent and only the login message is shown.
        if (token.isNullOrEmpty()) {
            findViewById<TextView>(R.id.solicitacoes_op_msg).apply {
                visibility = View.VISIBLE
                text = getString(R.string.operador_sol_login)
            }
            return
        }

        val loading = findViewById<ProgressBar>(R.id.solicitacoes_op_loading)
        val msg = findViewById<TextView>(R.id.solicitacoes_op_msg)
        val lista = findViewById<LinearLayout>(R.id.solicitacoes_op_lista)

        loading.visibility = View.VISIBLE
        msg.visibility = View.VISIBLE
        msg.text = getString(R.string.operador_sol_loading)
        // Clearing at the start hides stale cards while the new request runs.
        lista.removeAllViews()

        // The network call runs off the main thread. Every view change is posted back with
        // runOnUiThread, using the views looked up above.
        Thread {
            try {
                // Trimming a trailing '/' keeps a base ending in a slash from producing "//api" in
                // the joined path.
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val conn = URL(base + "/api/solicitacoes_jogo/listar_minhas_app.php")
                    .openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(conn)
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("token", token).toString())
                }
                // Reading responseCode sends the request and waits for the status before the body
                // is read.
                conn.responseCode
                // A blank body becomes "{}". That parses to an object without "ok", so the user
                // sees the generic load-error text.
                val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                val json = try {
                    JSONObject(raw.trim())
                } catch (_: Exception) {
                    runOnUiThread {
                        loading.visibility = View.GONE
                        msg.visibility = View.VISIBLE
                        msg.text = getString(R.string.operador_sol_invalid_response)
                    }
                    return@Thread
                }
                // A missing "solicitacoes" array is treated as empty, so an ok reply without it
                // shows the empty-list message.
                val arr = json.optJSONArray("solicitacoes") ?: JSONArray()
                runOnUiThread {
                    loading.visibility = View.GONE
                    // "ok" is checked before the array. A failed reply shows the server's "erro"
                    // text when that key is present, or the local fallback otherwise.
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("erro", getString(R.string.operador_sol_load_error))
                        return@runOnUiThread
                    }
                    if (arr.length() == 0) {
                        msg.visibility = View.VISIBLE
                        msg.text = getString(R.string.operador_sol_empty)
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    // Clearing again right before adding means that when two loads overlap, only
                    // the cards of the last callback to run remain.
                    lista.removeAllViews()
                    // Both formatters are local to this UI callback and shared across all cards in
                    // one batch: the first includes the time, the second shows only the day.
                    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                    val fmtDia = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    val dash = getString(R.string.operador_home_dash)

                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val card = LayoutInflater.from(this)
                            .inflate(R.layout.item_solicitacao_minha, lista, false)

                        // The game name falls back to a label built from id_jogo when jogo_nome is
                        // missing or empty. For example, id_jogo 12 with no name formats the
                        // game_hash string with 12, and a missing id gives 0.
                        card.findViewById<TextView>(R.id.item_sol_nome_jogo).text = run {
                            val jid = o.optInt("id_jogo", 0)
                            val jn = o.optString("jogo_nome", "")
                            if (jn.isNotEmpty()) jn else getString(R.string.operador_sol_game_hash, jid)
                        }

                        val st = o.optString("status", dash)
                        val tvSt = card.findViewById<TextView>(R.id.item_sol_status_badge)
                        tvSt.text = st
                        // Lowercasing with Locale.ROOT makes "NEGADO" and "negado" pick the same
                        // colours regardless of device language. Any unlisted status, including
                        // the dash default, gets the third colour pair.
                        val stLower = st.lowercase(Locale.ROOT)
                        val (bg, fg) = when (stLower) {
                            "aprovado", "aceito", "ativo" -> 0x33A4C26A to 0xFFFFFFFF.toInt()
                            "negado", "recusado" -> 0x33992222 to 0xFFFF9B9B.toInt()
                            else -> 0x33E4D96F to 0xFFE4D96F.toInt()
                        }
                        // The 6 dp corner radius is converted to pixels: at density 2.0 it becomes
                        // 12 px. The stroke width below is passed as a raw 1 px.
                        val rad = 6f * resources.displayMetrics.density
                        tvSt.background = GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE
                            cornerRadius = rad
                            setColor(bg)
                            setStroke(1, fg)
                        }
                        tvSt.setTextColor(fg)

                        val criado = o.optString("criado_em", "")
                        card.findViewById<TextView>(R.id.item_sol_criado_em).text =
                            if (criado.isNotEmpty())
                                // criado_em goes through the date-and-time format; a value holding
                                // only a day prints with 00:00.
                                getString(R.string.operador_sol_requested_at, formatarData(criado, fmt))
                            else dash

                        val origem = o.optString("origem", "").trim()
                        val tvOrigem = card.findViewById<TextView>(R.id.item_sol_origem)
                        // The origin line is removed from the layout when the value is blank after
                        // trimming, rather than showing a dash.
                        if (origem.isNotEmpty()) {
                            tvOrigem.visibility = View.VISIBLE
                            tvOrigem.text = getString(R.string.operador_sol_origin, origem)
                        } else {
                            tvOrigem.visibility = View.GONE
                        }

                        val di = o.optString("data_inicio", "").trim()
                        card.findViewById<TextView>(R.id.item_sol_data_evento).text =
                            if (di.isNotEmpty())
                                // A missing event date still shows the label, filled with the
                                // dash.
                                getString(R.string.operador_sol_event_date, formatarData(di, fmtDia))
                            else getString(R.string.operador_sol_event_date, dash)

                        val jst = o.optString("jogo_status", "").trim()
                        // Known game states map to translated labels. Any other value is shown as
                        // received, and an empty one as the dash.
                        card.findViewById<TextView>(R.id.item_sol_status_jogo).text = getString(
                            R.string.operador_sol_game_status,
                            when (jst.lowercase(Locale.ROOT)) {
                                "planejado" -> getString(R.string.operador_home_status_planned)
                                "em_andamento" -> getString(R.string.operador_home_status_in_progress)
                                "ativo" -> getString(R.string.operador_sol_game_status_active)
                                "encerrado" -> getString(R.string.operador_sol_game_status_ended)
                                else -> jst.ifEmpty { dash }
                            }
                        )

                        lista.addView(card)
                    }
                }
            } catch (e: Exception) {
                // Connection and I/O failures land here; the exception message is shown when
                // present, otherwise a generic connection text.
                val detail = e.message ?: getString(R.string.operador_sol_connection_error)
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.visibility = View.VISIBLE
                    msg.text = getString(R.string.operador_sol_connection_detail, detail)
                }
            }
        }.start()
    }

    /**
     * Tries "yyyy-MM-dd HH:mm:ss" first, then "yyyy-MM-dd", and formats whichever succeeds with
     * the caller's pattern. A value neither pattern accepts is returned unchanged, and an empty
     * one becomes the dash.
     */
    private fun formatarData(valor: String, fmt: SimpleDateFormat): String {
        if (valor.isEmpty()) return getString(R.string.operador_home_dash)
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            // A failure of the first parser is swallowed so the day-only parser gets a turn. If
            // that one also throws, the outer catch returns the raw text.
            val d = (try { parser.parse(valor) } catch (_: Exception) { null })
                ?: SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(valor)
            if (d != null) fmt.format(d) else valor
        } catch (_: Exception) {
            valor
        }
    }
}
