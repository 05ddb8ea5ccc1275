/*
 * Lists the games the stored token may open as Game Master, then hands the chosen one to
 * MainActivity. onCreate wires the back button and calls carregarJogos. carregarJogos posts the
 * token to the server on a background thread and parses the JSON reply. It then switches to the UI
 * thread to hide the spinner, report errors and call preencherJogos. preencherJogos builds one
 * clickable row per game, and each row's click runs abrirMapaComJogo, which saves the game id in
 * the "havok" preferences, starts MainActivity with map extras and closes this screen.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tela para o GM selecionar um jogo ativo e abrir o mapa em modo Gamemaster.
 */
class MapaSelecionarActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mapa_selecionar)

        findViewById<ImageButton>(R.id.mapa_selecionar_back).setOnClickListener { finish() }

        carregarJogos()
    }

    private fun carregarJogos() {
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        // With no stored token, nothing is requested, and the spinner and empty-state view stay as
        // the layout left them.
        val token = prefs.getString("token", null) ?: return

        findViewById<ProgressBar>(R.id.mapa_selecionar_loading).visibility = android.view.View.VISIBLE

        // Network work runs off the main thread, and every later view change goes back through
        // runOnUiThread.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/jogo/listar_gm_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connectTimeout = 10_000
                    readTimeout = 10_000
                }
                val body = JSONObject().put("token", token).toString()
                // The finally disconnects even when writing the body or reading the reply throws;
                // such an exception reaches the outer catch and shows the connection error.
                val (code, responseBody) = try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    conn.responseCode to HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                // If the helper reports it handled this code and body, the thread ends here and
                // none of the UI steps below run.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, responseBody, {})) return@Thread

                // A body that is not valid JSON becomes an empty object, so ok is false and the
                // list is empty, which leads to the toast path below.
                val json = try { JSONObject(responseBody) } catch (_: Exception) { JSONObject() }
                val ok = json.optBoolean("ok", false)
                val jogosArr = json.optJSONArray("jogos") ?: JSONArray()
                // getJSONObject throws if any element is not an object; that lands in the outer
                // catch and shows the connection error.
                val jogos = (0 until jogosArr.length()).map { jogosArr.getJSONObject(it) }

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mapa_selecionar_loading).visibility = android.view.View.GONE
                    // The toast appears only when the server did not say ok and sent no games, so
                    // a reply with ok false but with games still lists them. For example, erro
                    // "ERRO_SESSAO" shows the session message, an unknown non-empty erro is shown
                    // as is, and an empty erro gives the no-games message.
                    if (!ok && jogos.isEmpty()) {
                        val erro = json.optString("erro", "")
                        val msg = when (erro) {
                            "TOKEN_INVALIDO" -> "Faça login como Game Master no app."
                            "ERRO_SESSAO" -> "Sessão inválida. Faça login novamente."
                            "ACESSO_NEGADO" -> "Faça login como Game Master no app."
                            else -> if (erro.isNotEmpty()) erro else "Nenhum jogo disponível."
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                    // This is called on both success and error, so the list area always reflects
                    // the latest reply.
                    preencherJogos(jogos)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.mapa_selecionar_loading).visibility = android.view.View.GONE
                    Toast.makeText(this, "Erro ao carregar jogos. Verifique a conexão.", Toast.LENGTH_LONG).show()
                    preencherJogos(emptyList())
                }
            }
        }.start()
    }

    private fun preencherJogos(jogos: List<JSONObject>) {
        val container = findViewById<LinearLayout>(R.id.mapa_selecionar_container)
        val vazioView = findViewById<TextView>(R.id.mapa_selecionar_vazio)
        // Clearing first means a repeated call replaces the rows instead of appending to them.
        container.removeAllViews()

        if (jogos.isEmpty()) {
            vazioView.visibility = android.view.View.VISIBLE
            return
        }
        vazioView.visibility = android.view.View.GONE

        // Sizes below are dp values multiplied by the screen density; at density 2.0, 14 dp of
        // padding becomes 28 px.
        val d = resources.displayMetrics.density
        jogos.forEach { jogo ->
            val id = jogo.optInt("id", 0)
            // A missing or empty name falls back to the id, for example "Jogo 7"; an absent id
            // gives "Jogo 0".
            val nome = jogo.optString("nome", "").ifEmpty { "Jogo $id" }
            // "—" marks a missing status, whether the key is absent or empty, and the check below
            // then skips the status line.
            val status = jogo.optString("status", "—").ifEmpty { "—" }

            val btn = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding((14 * d).toInt(), (12 * d).toInt(), (14 * d).toInt(), (12 * d).toInt())
                setBackgroundResource(R.drawable.havok_panel_bg)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (8 * d).toInt() }
                isClickable = true
                isFocusable = true
            }

            val icon = ImageView(this).apply {
                setImageResource(R.drawable.ic_menu_map)
                layoutParams = LinearLayout.LayoutParams((24 * d).toInt(), (24 * d).toInt()).apply { marginEnd = (12 * d).toInt() }
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            btn.addView(icon)

            val textCol = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 makes the text column fill the space left between the
                // icon and the arrow.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT).apply { weight = 1f }
            }
            val tvNome = TextView(this).apply {
                text = nome
                setTextColor(getColor(R.color.havok_text))
                textSize = 14f
                setTypeface(null, android.graphics.Typeface.BOLD)
                maxLines = 2
            }
            textCol.addView(tvNome)
            if (status != "—") {
                val tvStatus = TextView(this).apply {
                    text = status.uppercase()
                    setTextColor(getColor(R.color.havok_text_muted))
                    textSize = 11f
                    setPadding(0, (2 * d).toInt(), 0, 0)
                }
                textCol.addView(tvStatus)
            }
            btn.addView(textCol)

            val arrow = TextView(this).apply {
                text = "→"
                setTextColor(getColor(R.color.havok_accent))
                textSize = 18f
                setPadding((8 * d).toInt(), 0, 0, 0)
            }
            btn.addView(arrow)

            // Each row captures its own JSONObject, so the click opens exactly that game.
            btn.setOnClickListener { abrirMapaComJogo(jogo) }
            container.addView(btn)
        }
    }

    private fun abrirMapaComJogo(jogo: JSONObject) {
        val jogoId = jogo.optInt("id", 0)
        // Ids of zero or below are refused before anything is saved or started, including a
        // missing id read as 0.
        if (jogoId <= 0) {
            Toast.makeText(this, "Jogo inválido.", Toast.LENGTH_SHORT).show()
            return
        }
        // NaN marks missing or non-numeric coordinates. The extras are added only when both are
        // numbers, so MainActivity never receives just one of them.
        val lat = jogo.optDouble("latitude", Double.NaN)
        val lng = jogo.optDouble("longitude", Double.NaN)

        getSharedPreferences("havok", Context.MODE_PRIVATE)
            .edit()
            .putInt("jogo_id", jogoId)
            .apply()

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra("extra_gm_map", true)
            putExtra("extra_jogo_id", jogoId)
            if (!lat.isNaN() && !lng.isNaN()) {
                putExtra("extra_jogo_lat", lat)
                putExtra("extra_jogo_lng", lng)
            }
            putExtra("extra_jogo_nome", jogo.optString("nome", ""))
        }
        startActivity(intent)
        // finish removes this screen, so going back from the map does not return here.
        finish()
    }
}
