/*
 * Loads and shows the mission list for the signed-in player, using session values kept in the
 * "havok" preferences. onCreate sets the title by player kind and calls carregarMissoes. That
 * method first shows any saved snapshot. On a background thread it then either calls buscarMissoes
 * directly for mercenaries, or first asks the server which game the operator is authorized in and
 * stores that game id. buscarMissoes posts to the mission list endpoint, saves a non-empty result
 * under an offline key and renders it, falling back to the snapshot on failure. Every view change
 * from those threads goes through runOnUiThread.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class OperatorMissoesActivity : HavokBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_missoes)
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        // A missing or null "tipo" counts as "operador", so only the exact value "mercenario" gets
        // the mercenary title and request flow.
        val tipo = prefs.getString("tipo", "operador") ?: "operador"
        findViewById<TextView>(R.id.operator_missoes_titulo).text =
            if (tipo == "mercenario") "Missões (mercenários)" else "Missões (jogo autorizado)"
        findViewById<View>(R.id.operator_missoes_back).setOnClickListener { finish() }
        // Loading starts on every creation, including recreation, and no saved instance state is
        // reused.
        carregarMissoes()
    }

    /**
     * Needs a stored token, and without one shows an error and sends no request. For operators two
     * requests run one after the other, the authorization check on this thread and the list
     * request on the thread that buscarMissoes starts. For mercenaries only the list request runs.
     */
    private fun carregarMissoes() {
        val prefs: SharedPreferences = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val tipo = prefs.getString("tipo", "operador") ?: "operador"
        // Game id read before any request. It drives the early snapshot and the fallbacks, and 0
        // means none is stored.
        val jogoId0 = prefs.getInt("jogo_id", 0)
        if (token.isNullOrEmpty()) {
            findViewById<TextView>(R.id.operator_missoes_msg).apply {
                text = "Sessão inválida."
                visibility = View.VISIBLE
            }
            return
        }
        findViewById<ProgressBar>(R.id.operator_missoes_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.operator_missoes_msg).visibility = View.GONE
        // Clearing the list first keeps rows from an earlier load from staying on screen.
        findViewById<LinearLayout>(R.id.operator_missoes_lista).removeAllViews()

        // Show the saved snapshot while the request is running
        if (jogoId0 > 0) {
            // When a snapshot exists this hides the spinner and shows the offline notice. A later
            // successful render hides that notice again.
            aplicarCacheMissoesSeExistir(jogoId0, tipo)
        }

        // Captured reference used as the Toast context inside the thread.
        val activity = this
        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(activity)
                if (tipo == "mercenario") {
                    // Read again inside the thread, so it matches jogoId0 unless the preferences
                    // changed in between.
                    val jogoId = prefs.getInt("jogo_id", 0)
                    if (jogoId <= 0) {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.operator_missoes_loading).visibility = View.GONE
                            findViewById<TextView>(R.id.operator_missoes_msg).apply {
                                text = "Jogo não selecionado."
                                visibility = View.VISIBLE
                            }
                        }
                        return@Thread
                    }
                    // buscarMissoes starts its own thread, so this thread finishes right after the
                    // call.
                    buscarMissoes(baseUrl, token, jogoId, tipo)
                } else {
                    val conn = URL("$baseUrl/api/auth/operador_regra.php").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    val payload = JSONObject().put("token", token)
                    // The stored game id goes along as context when one exists. For example,
                    // jogo_id 7 gives {"token": ..., "id_jogo_contexto": 7}.
                    if (jogoId0 > 0) payload.put("id_jogo_contexto", jogoId0)
                    val resp = try {
                        OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                        // An empty body becomes "{}", which parses to an object with no fields, so
                        // the user lands in the not-authorized branch instead of hitting a parse
                        // error.
                        HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                    } finally {
                        // The connection is released in finally even when writing or reading
                        // throws, and the exception still reaches the outer catch.
                        conn.disconnect()
                    }
                    val json = JSONObject(resp.trim())
                    val autorizado = optBooleanLenient(json, "autorizado", false)
                    val jogoId = json.optInt("id_jogo", 0)
                    // The list is requested only when the response carries both the authorized
                    // flag and a positive game id. Anything else goes to the else branch.
                    if (autorizado && jogoId > 0) {
                        // The server's game id replaces the stored one, so the snapshot key, later
                        // loads and the map button all use it.
                        prefs.edit().putInt("jogo_id", jogoId).apply()
                        buscarMissoes(baseUrl, token, jogoId, tipo)
                    } else {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.operator_missoes_loading).visibility = View.GONE
                            // A snapshot is tried only for a game stored earlier. The message
                            // appears only when no usable snapshot exists.
                            if (jogoId0 <= 0 || !aplicarCacheMissoesSeExistir(jogoId0, tipo)) {
                                findViewById<TextView>(R.id.operator_missoes_msg).apply {
                                    text = "Você não está autorizado em um jogo. Aguarde a liberação do Game Master."
                                    visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operator_missoes_loading).visibility = View.GONE
                    val cached = if (jogoId0 > 0) aplicarCacheMissoesSeExistir(jogoId0, tipo) else false
                    if (!cached) {
                        findViewById<TextView>(R.id.operator_missoes_msg).apply {
                            text = "Erro de conexão. Tente novamente."
                            visibility = View.VISIBLE
                        }
                    }
                    Toast.makeText(
                        activity,
                        if (cached) "Sem rede: exibindo missões salvas." else "Erro ao carregar missões.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }.start()
    }

    /**
     * This preferences file is separate from the session values, so snapshots live under their own
     * keys.
     */
    private fun offlineCachePrefs() = getSharedPreferences("havok_offline_cache", Context.MODE_PRIVATE)

    /**
     * For example, tipo "missoes" and game 12 give the key "missoes_lista_jogo_12".
     */
    private fun offlineKeyLista(tipo: String, idJogo: Int) = "${tipo}_lista_jogo_$idJogo"

    /**
     * Overwrites the previous snapshot for that game with the latest list.
     */
    private fun salvarCacheMissoes(idJogo: Int, arr: JSONArray) {
        offlineCachePrefs().edit()
            .putString(offlineKeyLista("missoes", idJogo), arr.toString())
            .apply()
    }

    /**
     * The key always uses "missoes", and tipo only affects rendering, so both player kinds share
     * one snapshot per game. Returns false when there is no entry, the text is not a JSON array,
     * or the array is empty. Returns true after rendering and showing the offline notice. It
     * touches views, and every caller runs it on the UI thread.
     */
    private fun aplicarCacheMissoesSeExistir(idJogo: Int, tipo: String): Boolean {
        val raw = offlineCachePrefs().getString(offlineKeyLista("missoes", idJogo), null) ?: return false
        val arr = try { JSONArray(raw) } catch (_: Exception) { return false }
        if (arr.length() <= 0) return false
        renderMissoes(arr, tipo)
        findViewById<ProgressBar>(R.id.operator_missoes_loading).visibility = View.GONE
        findViewById<TextView>(R.id.operator_missoes_msg).apply {
            text = "Modo offline: exibindo último snapshot salvo de missões."
            visibility = View.VISIBLE
        }
        return true
    }

    /**
     * Runs on its own thread. Sends the token and game id, plus "modo": "mercenario" for
     * mercenaries.
     */
    private fun buscarMissoes(baseUrl: String, token: String, jogoId: Int, tipo: String) {
        Thread {
            try {
                val payload = JSONObject().put("token", token).put("id_jogo", jogoId)
                if (tipo == "mercenario") {
                    payload.put("modo", "mercenario")
                }
                val conn = URL("$baseUrl/api/mapa/missoes_listar_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                val resp = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp.trim())
                // A missing "missoes" field becomes an empty array, which the empty check below
                // handles.
                val arr = json.optJSONArray("missoes") ?: JSONArray()
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operator_missoes_loading).visibility = View.GONE
                    // A response without "ok" true counts as failure even if it has a list, and
                    // the snapshot is used instead.
                    if (!json.optBoolean("ok", false)) {
                        if (!aplicarCacheMissoesSeExistir(jogoId, tipo)) {
                            findViewById<TextView>(R.id.operator_missoes_msg).apply {
                                text = "Não foi possível carregar as missões."
                                visibility = View.VISIBLE
                            }
                        }
                        return@runOnUiThread
                    }
                    // A successful empty list clears any snapshot already on screen. It is not
                    // saved, so the older stored snapshot stays for later fallbacks.
                    if (arr.length() == 0) {
                        findViewById<LinearLayout>(R.id.operator_missoes_lista).removeAllViews()
                        findViewById<TextView>(R.id.operator_missoes_msg).apply {
                            text = if (tipo == "mercenario") "Nenhuma missão de mercenários no momento."
                            else "Nenhuma missão do seu exército ou global no momento."
                            visibility = View.VISIBLE
                        }
                        return@runOnUiThread
                    }
                    // Only successful, non-empty lists are saved, and this happens before
                    // rendering.
                    salvarCacheMissoes(jogoId, arr)
                    renderMissoes(arr, tipo)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.operator_missoes_loading).visibility = View.GONE
                    // The key here uses the jogoId passed in. For operators this is the id the
                    // server just returned, not necessarily jogoId0.
                    val cached = aplicarCacheMissoesSeExistir(jogoId, tipo)
                    if (!cached) {
                        findViewById<TextView>(R.id.operator_missoes_msg).apply {
                            text = "Erro ao carregar missões."
                            visibility = View.VISIBLE
                        }
                    }
                    Toast.makeText(this, if (cached) "Sem rede: exibindo missões salvas." else "Erro ao carregar missões.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Replaces all rows with one inflated item per JSON object and skips entries that are not
     * objects. An empty array ends with the empty-list message.
     */
    private fun renderMissoes(arr: JSONArray, tipo: String) {
        val list = findViewById<LinearLayout>(R.id.operator_missoes_lista)
        list.removeAllViews()
        findViewById<TextView>(R.id.operator_missoes_msg).visibility = View.GONE
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val view = LayoutInflater.from(this).inflate(R.layout.item_missao_operador, list, false)
            view.findViewById<TextView>(R.id.item_missao_nome).text = m.optString("nome", "—")
            val cat = m.optString("categoria", "")
            // Only "avancada" and "tempo_real" have their own labels. Any other value, or a
            // missing category, shows "Normal".
            val catLabel = when {
                cat == "avancada" -> "Avançada"
                cat == "tempo_real" -> "Tempo real"
                else -> "Normal"
            }
            view.findViewById<TextView>(R.id.item_missao_categoria).text = catLabel
            val desc = m.optString("descricao", "").trim()
            view.findViewById<TextView>(R.id.item_missao_desc).apply {
                text = if (desc.isNotEmpty()) desc else "—"
                visibility = View.VISIBLE
            }
            val tipoMissao = m.optString("tipo", "")
            val status = m.optString("status", "")
            val exercito = m.optString("exercito", "").trim()
            view.findViewById<TextView>(R.id.item_missao_info).text =
                "Tipo: $tipoMissao | Status: $status" +
                    if (exercito.isNotEmpty()) " | Exército: $exercito" else ""
            val prioridade = m.optString("prioridade", "")
            // opt keeps raw values, so numbers and strings print as given. For example, prioridade
            // "alta", pontuacao 50 and tempo_limite 30 give "Prioridade: alta | Pontuação: 50 |
            // Tempo: 30 min". With no parts the line is hidden.
            val pontuacao = m.opt("pontuacao")
            val tempoLimite = m.opt("tempo_limite")
            val extras = buildList {
                if (prioridade.isNotEmpty()) add("Prioridade: $prioridade")
                if (pontuacao != null && pontuacao.toString().isNotEmpty()) add("Pontuação: $pontuacao")
                if (tempoLimite != null && tempoLimite.toString().isNotEmpty()) add("Tempo: $tempoLimite min")
            }
            view.findViewById<TextView>(R.id.item_missao_extra).apply {
                text = extras.joinToString(" | ")
                visibility = if (extras.isNotEmpty()) View.VISIBLE else View.GONE
            }
            val criada = m.optString("criada_em", "").trim()
            view.findViewById<TextView>(R.id.item_missao_criada).apply {
                if (criada.isNotEmpty()) {
                    text = "Criada em: $criada"
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
            }
            // NaN stands for a missing coordinate, and the intent gets lat and lng only when both
            // are numbers.
            val jgLat = m.optDouble("lat", Double.NaN)
            val jgLng = m.optDouble("lng", Double.NaN)
            val missaoId = m.optInt("id", 0)
            view.findViewById<Button>(R.id.item_missao_btn_mapa).setOnClickListener {
                val mapIntent = Intent(this, MainActivity::class.java)
                // The game id is read at click time, so it reflects the latest stored id rather
                // than the one at render time.
                val ji = getSharedPreferences("havok", Context.MODE_PRIVATE).getInt("jogo_id", 0)
                if (ji > 0) mapIntent.putExtra("extra_jogo_id", ji)
                if (!jgLat.isNaN() && !jgLng.isNaN()) {
                    mapIntent.putExtra("extra_jogo_lat", jgLat)
                    mapIntent.putExtra("extra_jogo_lng", jgLng)
                }
                if (missaoId > 0) mapIntent.putExtra("extra_focus_missao_id", missaoId)
                startActivity(mapIntent)
            }
            list.addView(view)
        }
        // Checks the array length, not how many rows were added.
        if (arr.length() == 0) {
            findViewById<TextView>(R.id.operator_missoes_msg).apply {
                text = if (tipo == "mercenario") "Nenhuma missão de mercenários no momento."
                else "Nenhuma missão do seu exército ou global no momento."
                visibility = View.VISIBLE
            }
        }
    }
}
