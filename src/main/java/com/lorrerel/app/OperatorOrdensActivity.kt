/*
 * Shows the operator's orders from command in a list, lets the operator mark each one as read or
 * confirmed, and watches for new orders in the background. Each network call runs on its own
 * thread as a JSON POST carrying the token stored under "token" in the "havok" preferences, then
 * switches back to the UI thread to update views. A successful read or confirm reloads the whole
 * list, and so does any poll that reports new orders. Polling follows the visible lifecycle:
 * onResume starts it and onPause stops it. The since cursor lives in a field and, when a game id
 * is stored, also in preferences.
 */
package com.lorrerel.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Lista de ordens do comando. Recebidas automaticamente com poll de 12s. */
class OperatorOrdensActivity : HavokBaseActivity() {

    /**
     * Main-thread handler for the poll loop; only pollOrdensRunnable is ever posted to it, so
     * removeCallbacks with that runnable clears the whole loop.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * In-memory since cursor for the alert poll. It is used alone when no jogo_id is stored,
     * otherwise only as the fallback when preferences hold no value, and it starts at 0 on each
     * new activity instance.
     */
    private var ordensSinceId = 0
    /**
     * Self-rescheduling tick; the same object also serves as the lock in pollOrdensAlertas.
     */
    private val pollOrdensRunnable = object : Runnable {
        override fun run() {
            pollOrdensAlertas()
            // Rescheduled right after the poll thread is launched, not after it finishes, so ticks
            // stay 12 s apart and a slow request can overlap the next tick, which the synchronized
            // block in pollOrdensAlertas serializes.
            mainHandler.postDelayed(this, 12_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_ordens)
        findViewById<ImageButton>(R.id.operator_ordens_back).setOnClickListener { finish() }
        // First load; on a fresh start onResume follows right away and loads again.
        carregarOrdens()
    }

    override fun onResume() {
        super.onResume()
        carregarOrdens()
        // The first poll fires 12 s after resuming, not immediately; the list load above covers
        // the gap.
        iniciarPollingOrdens()
    }

    override fun onPause() {
        super.onPause()
        // Stops future ticks only; a poll thread already started still finishes and may post a
        // toast.
        pararPollingOrdens()
    }

    /**
     * Fetches the operator's full order list and rebuilds one row per order, wiring each row's
     * buttons to marcarLida and marcarConfirmada.
     */
    private fun carregarOrdens() {
        val prefs = getSharedPreferences("havok", 0)
        // Without a stored token nothing is cleared or requested.
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.operator_ordens_loading)
        val msg = findViewById<TextView>(R.id.operator_ordens_msg)
        val lista = findViewById<LinearLayout>(R.id.operator_ordens_lista)
        loading.visibility = View.VISIBLE
        msg.text = "Carregando..."
        msg.visibility = View.VISIBLE
        // Rows are cleared before the request, so only the loading message shows until the answer
        // arrives.
        lista.removeAllViews()
        Thread {
            try {
                val body = JSONObject().put("token", token)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/ordens/listar_operador_app.php")
                val conn = url.openConnection() as HttpURLConnection
                val resText = try {
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                // A blank body is parsed as "{}", which has no "ok" and so lands in the error
                // branch with the default message instead of throwing.
                val json = JSONObject(resText.ifBlank { "{}" }.trim())
                val arr = json.optJSONArray("ordens") ?: JSONArray()
                val ordens = (0 until arr.length()).map { arr.getJSONObject(it) }
                runOnUiThread {
                    loading.visibility = View.GONE
                    // The ok flag is checked before the list, so a reply without ok: true shows
                    // its erro text even if it carries orders.
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("erro", "Erro ao carregar.")
                        return@runOnUiThread
                    }
                    if (ordens.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("mensagem", "Nenhuma ordem no momento.")
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    // onCreate and onResume both load: the later answer replaces the rows.
                    lista.removeAllViews()
                    ordens.forEach { ord ->
                        val idOrd = ord.getInt("id")
                        val texto = ord.optString("texto", "")
                        val remNome = ord.optString("remetente_nome", "Comando")
                        val criadaEm = ord.optString("criada_em", "")
                        val lidaEm = ord.optString("lida_em", "")
                        val confirmadaEm = ord.optString("confirmada_em", "")
                        val row = LayoutInflater.from(this).inflate(R.layout.item_operator_ordem, lista, false)
                        row.findViewById<TextView>(R.id.item_op_ordem_remetente).text = remNome
                        row.findViewById<TextView>(R.id.item_op_ordem_data).text = criadaEm
                        val detalhes = mutableListOf<String>()
                        val tipo = ord.optString("tipo_ordem_rapida", "")
                        val prioridade = ord.optString("prioridade", "")
                        val quadrante = ord.optString("quadrante", "")
                        val idMissao = ord.optInt("id_missao", 0)
                        // Both coordinates must be present and non-null; an explicit JSON null or
                        // a non-numeric value yields NaN, and the point line is skipped.
                        val lat = if (ord.has("lat") && !ord.isNull("lat")) ord.optDouble("lat", Double.NaN) else Double.NaN
                        val lng = if (ord.has("lng") && !ord.isNull("lng")) ord.optDouble("lng", Double.NaN) else Double.NaN
                        if (tipo.isNotBlank()) detalhes.add("Tipo: $tipo")
                        if (prioridade.isNotBlank()) detalhes.add("Prioridade: $prioridade")
                        if (idMissao > 0) detalhes.add("Missão: #$idMissao")
                        if (quadrante.isNotBlank()) detalhes.add("Quadrante: $quadrante")
                        if (!lat.isNaN() && !lng.isNaN()) {
                            // Locale.US forces a dot separator with five decimals, e.g. lat
                            // -23.5505199 and lng -46.6333 become "Ponto: -23.55052, -46.63330".
                            detalhes.add("Ponto: ${"%.5f".format(Locale.US, lat)}, ${"%.5f".format(Locale.US, lng)}")
                        }
                        // Details go on a second line joined by " · ", e.g. "Tipo: x · Prioridade:
                        // alta"; with no details only the text is shown.
                        row.findViewById<TextView>(R.id.item_op_ordem_texto).text =
                            if (detalhes.isEmpty()) texto else "$texto\n${detalhes.joinToString(" · ")}"
                        val btnLida = row.findViewById<Button>(R.id.item_op_ordem_lida)
                        val btnConfirmar = row.findViewById<Button>(R.id.item_op_ordem_confirmar)
                        // An empty value or the literal string "null" (what optString returns for
                        // a JSON null) counts as not yet read, so the button stays visible and
                        // clickable.
                        if (lidaEm.isNotEmpty() && lidaEm != "null") {
                            btnLida.visibility = View.GONE
                            btnLida.isEnabled = false
                        } else {
                            btnLida.visibility = View.VISIBLE
                            btnLida.setOnClickListener { marcarLida(idOrd) }
                        }
                        // Same rule for confirmation; the two buttons are independent, so an order
                        // can be confirmed without first being marked read.
                        if (confirmadaEm.isNotEmpty() && confirmadaEm != "null") {
                            btnConfirmar.visibility = View.GONE
                            btnConfirmar.isEnabled = false
                        } else {
                            btnConfirmar.visibility = View.VISIBLE
                            btnConfirmar.setOnClickListener { marcarConfirmada(idOrd) }
                        }
                        lista.addView(row)
                    }
                }
            } catch (_: Exception) {
                // Only network failures and top-level parse failures reach here; the message view
                // keeps the visibility it was given before the request.
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.text = "Erro de conexão. Tente novamente."
                }
            }
        }.start()
    }

    /**
     * Posts one order id to the read endpoint. On ok the list is reloaded, so the row's button
     * disappears once the server reports lida_em; on failure the rows stay as they were.
     */
    private fun marcarLida(idOrd: Int) {
        val prefs = getSharedPreferences("havok", 0)
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.operator_ordens_loading)
        loading.visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_ordem", idOrd)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/ordens/marcar_lida_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val resText = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                // A blank reply becomes "{}" and is therefore shown as the "Erro." toast.
                val json = JSONObject(resText.ifBlank { "{}" }.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("mensagem", "Marcado como lida."), Toast.LENGTH_SHORT).show()
                        carregarOrdens()
                    } else {
                        Toast.makeText(this, json.optString("erro", "Erro."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, "Erro de conexão.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Mirrors marcarLida against the confirm endpoint; success reloads the list, so the confirm
     * button hides once confirmada_em is set.
     */
    private fun marcarConfirmada(idOrd: Int) {
        val prefs = getSharedPreferences("havok", 0)
        val token = prefs.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.operator_ordens_loading)
        loading.visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_ordem", idOrd)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/ordens/marcar_confirmada_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val resText = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resText.ifBlank { "{}" }.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("mensagem", "Ordem confirmada."), Toast.LENGTH_SHORT).show()
                        carregarOrdens()
                    } else {
                        Toast.makeText(this, json.optString("erro", "Erro."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, "Erro de conexão.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun iniciarPollingOrdens() {
        // Removing first keeps a repeated onResume from stacking a second loop.
        mainHandler.removeCallbacks(pollOrdensRunnable)
        mainHandler.postDelayed(pollOrdensRunnable, 12_000L)
    }

    private fun pararPollingOrdens() {
        mainHandler.removeCallbacks(pollOrdensRunnable)
    }

    /** Mesmo poll e since do mapa: novas ordens recebem toast e recarregam a lista. */
    private fun pollOrdensAlertas() {
        val prefs = getSharedPreferences("havok", 0)
        val token = prefs.getString("token", null) ?: return
        val jogoId = prefs.getInt("jogo_id", 0)
        // The key is per game, so each jogo_id keeps its own cursor; without a game id only the
        // field is used and nothing is persisted.
        val ordensSinceKey = if (jogoId > 0) "havok_mapa_ordens_since_$jogoId" else null
        Thread {
            try {
                // Serializes overlapping poll threads, so each one reads, sends and stores the
                // cursor in turn.
                synchronized(pollOrdensRunnable) {
                var sinceId = when {
                    // A stored value wins over the field; the field is only the default when the
                    // key is absent.
                    ordensSinceKey != null -> prefs.getInt(ordensSinceKey, ordensSinceId)
                    else -> ordensSinceId
                }
                ordensSinceId = sinceId
                fun doPost(): JSONObject {
                    val body = JSONObject().put("token", token).put("since_id", sinceId)
                    if (jogoId > 0) body.put("id_jogo", jogoId)
                    // The timestamp parameter gives every request a distinct URL.
                    val url = URL("${ApiConfig.getBaseUrl(this)}/api/ordens/mapa_alertas.php?cb=${System.currentTimeMillis()}")
                    val conn = url.openConnection() as HttpURLConnection
                    val resRaw = try {
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        conn.doOutput = true
                        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                        HavokHttp.readResponseBodyUtf8(conn)
                    } finally {
                        conn.disconnect()
                    }
                    return JSONObject(resRaw.ifBlank { "{}" }.trim())
                }
                var json = doPost()
                // A failed or non-ok reply leaves both cursors unchanged and shows nothing, so the
                // next tick retries with the same since_id.
                if (!json.optBoolean("ok", false)) return@Thread
                val maxOrdemEnviada = json.optInt("max_ordem_id_enviada", -1)
                // A cursor ahead of the highest id the server reports is treated as stale: e.g. a
                // stored since of 40 with max_ordem_id_enviada 25 clears the key and repeats the
                // request from 0. A missing max (-1) or the absence of a game key skips this.
                if (maxOrdemEnviada >= 0 && sinceId > maxOrdemEnviada && ordensSinceKey != null) {
                    prefs.edit().remove(ordensSinceKey).apply()
                    sinceId = 0
                    json = doPost()
                    if (!json.optBoolean("ok", false)) return@Thread
                }
                // The server's since_id becomes the new cursor; if it is absent, the value sent is
                // kept and the cursor does not move.
                val sinceIdResposta = json.optInt("since_id", sinceId)
                ordensSinceId = sinceIdResposta
                if (ordensSinceKey != null) prefs.edit().putInt(ordensSinceKey, ordensSinceId).apply()
                val ordensNovas = json.optJSONArray("ordens") ?: JSONArray()
                if (ordensNovas.length() > 0) {
                    // Only the last entry of the array is announced, whatever the count, e.g. tipo
                    // "a_b" in quadrante "C2" gives "Nova ordem tática: a b - C2".
                    val o = ordensNovas.getJSONObject(ordensNovas.length() - 1)
                    val tipoTxt = o.optString("tipo_ordem_rapida", "ordem").replace("_", " ")
                    val qTxt = o.optString("quadrante", "")
                    val alertaMsg = if (qTxt.isNotBlank()) "Nova ordem tática: $tipoTxt - $qTxt" else "Nova ordem tática: $tipoTxt"
                    runOnUiThread {
                        Toast.makeText(this, alertaMsg, Toast.LENGTH_SHORT).show()
                        // The full list reload picks up the new orders and replaces the rows.
                        carregarOrdens()
                    }
                }
                }
            } catch (_: Exception) {}
        }.start()
    }
}
