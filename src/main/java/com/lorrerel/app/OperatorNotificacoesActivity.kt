/*
 * Shows an operator's notification screen with two lists loaded from the server: admin alerts and
 * tactical notifications, each drawn as an inflated card. Every API call runs on a plain
 * background thread, writes a JSON body that carries the session token, reads the UTF-8 reply
 * through HavokHttp and returns to the UI with runOnUiThread. The "havok" shared preferences hold
 * the shared state: "token" and "jogo_id" are read here, and a successful command sync also writes
 * "tipo" and "id_jogo_comando". Command invite cards can be accepted, declined or entered, and the
 * accept and enter paths end in abrirSessaoComando, which syncs context and replaces the task with
 * ComandoHomeActivity. Declining reloads the whole screen through carregar.
 */
package com.lorrerel.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class OperatorNotificacoesActivity : HavokBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_notificacoes)

        findViewById<ImageButton>(R.id.notif_back).setOnClickListener { finish() }

        // Without a stored token nothing is requested. The session-missing text replaces the
        // spinner, and onCreate returns before carregar runs.
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        if (token.isNullOrEmpty()) {
            findViewById<TextView>(R.id.notif_erro).apply {
                text = getString(R.string.operador_notif_session_missing)
                visibility = View.VISIBLE
            }
            findViewById<ProgressBar>(R.id.notif_loading).visibility = View.GONE
            return
        }
        carregar(token)
    }

    /**
     * Resets the spinner and error views, then fetches both lists in one POST. It runs from
     * onCreate and again after every decline reply, so each run rebuilds the cards from scratch.
     */
    private fun carregar(token: String) {
        findViewById<ProgressBar>(R.id.notif_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.notif_erro).visibility = View.GONE

        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                // A stored "jogo_id" of 0 means no current game, and then the request body leaves
                // out "id_jogo" (see the check below).
                val idComando = getSharedPreferences("havok", MODE_PRIVATE).getInt("jogo_id", 0)
                val url = URL("$base/api/notificacoes/listar.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The token is sent twice, once as a Bearer header and once as the "token" field
                // of the body.
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val bodyJson =
                    JSONObject()
                        .put("token", token)
                if (idComando > 0) bodyJson.put("id_jogo", idComando)
                val body =
                    bodyJson.toString()
                // The status code is read but not checked. Success is decided only by the "ok"
                // field of the parsed reply.
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    // The disconnect in finally also runs when the write or read throws. That
                    // exception then reaches the outer catch and is shown as a connection failure.
                    conn.disconnect()
                }
                // A blank reply becomes "{}", so "ok" is false and no "erro" key exists. A reply
                // that is not JSON throws here and is shown through the catch branch instead.
                val json = JSONObject(raw.ifBlank { "{}" }.trim())
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.notif_loading).visibility = View.GONE
                    if (ok) {
                        // Adds the key as an empty array when the server leaves it out. preencher
                        // also treats a missing array as empty.
                        if (!json.has("notificacoes_taticas")) {
                            json.put("notificacoes_taticas", JSONArray())
                        }
                        preencher(json)
                    } else {
                        val erro = json.optString("erro", "")
                        findViewById<TextView>(R.id.notif_erro).apply {
                            text =
                                when (erro) {
                                    "TOKEN_INVALIDO", "TOKEN_NAO_ENCONTRADO" ->
                                        getString(R.string.operador_notif_session_expired)
                                    else -> json.optString("erro", getString(R.string.operador_notif_load_error))
                                }
                            visibility = View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached by network errors, timeouts and JSON parse errors alike. The exception
                // message is formatted into the failure text, or the try-again string is used when
                // the message is null.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.notif_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.notif_erro).apply {
                        text = getString(
                            R.string.operador_notif_connection_fail,
                            e.message ?: getString(R.string.operador_notif_try_again),
                        )
                        visibility = View.VISIBLE
                    }
                }
            }
        }.start()
    }

    /**
     * Fills both sections from the listar reply. The reply's own "id_jogo", not the stored
     * preference, decides which empty message the tactical section shows.
     */
    private fun preencher(json: JSONObject) {
        val idComando = json.optInt("id_jogo", 0)
        val base = ApiConfig.getBaseUrl(this)
        val containerAlertas = findViewById<LinearLayout>(R.id.notif_alertas_container)
        val emptyAlertas = findViewById<TextView>(R.id.notif_alertas_vazio)
        val containerTaticas = findViewById<LinearLayout>(R.id.notif_taticas_container)
        val emptyTaticas = findViewById<TextView>(R.id.notif_taticas_vazio)
        val alertas = json.optJSONArray("alertas")
        // A missing or empty "alertas" array shows the empty text and hides the alerts container.
        if (alertas == null || alertas.length() == 0) {
            emptyAlertas.text = getString(R.string.operador_notif_admin_empty)
            emptyAlertas.visibility = View.VISIBLE
            containerAlertas.visibility = View.GONE
        } else {
            emptyAlertas.visibility = View.GONE
            containerAlertas.visibility = View.VISIBLE
            // Clearing first means a reload replaces the old cards instead of adding duplicates.
            containerAlertas.removeAllViews()
            for (i in 0 until alertas.length()) {
                val item = alertas.getJSONObject(i)
                // Inflating with attachToRoot false takes layout params from the container. The
                // card is attached later with addView.
                val card = LayoutInflater.from(this).inflate(R.layout.item_notificacao_operador, containerAlertas, false)
                card.findViewById<TextView>(R.id.item_notif_titulo).text =
                    item.optString("titulo", getString(R.string.operador_notif_default_alert))
                card.findViewById<TextView>(R.id.item_notif_data).text =
                    formatData(item.optString("criado_em", ""))
                card.findViewById<TextView>(R.id.item_notif_mensagem).text = item.optString("mensagem", "")
                // Adds image thumbnails when the alert's "payload" JSON lists any.
                preencherImagensPayloadAlerta(card, item.optString("payload", ""), base)
                val tipoAlerta = item.optString("tipo", "")
                card.findViewById<TextView>(R.id.item_notif_extra).text =
                    buildString {
                        // The check ignores case, so a type such as "CRM_aviso" also gets the CRM
                        // prefix.
                        if (tipoAlerta.startsWith("crm_", ignoreCase = true)) {
                            append(getString(R.string.operador_notif_crm_prefix))
                        }
                        append(
                            getString(
                                R.string.operador_notif_status_fmt,
                                getString(
                                    if (item.isNull("lido_em")) {
                                        R.string.operador_notif_unread
                                    } else {
                                        R.string.operador_notif_read
                                    },
                                ),
                            ),
                        )
                    }
                val badge = card.findViewById<TextView>(R.id.item_notif_badge)
                if (item.isNull("lido_em")) {
                    badge.visibility = View.VISIBLE
                    badge.text = getString(R.string.operador_notif_unread)
                    badge.setBackgroundResource(R.drawable.havok_notif_badge_bg)
                    badge.setTextColor(ContextCompat.getColor(this, R.color.havok_text_muted))
                } else {
                    badge.visibility = View.GONE
                }
                containerAlertas.addView(card)
            }
        }

        val taticas = json.optJSONArray("notificacoes_taticas")
        // The token is read again from preferences, and a missing one becomes "". That value is
        // captured by every invite button handler built in this loop.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null).orEmpty()
        if (taticas == null || taticas.length() == 0) {
            // The container is cleared here but its visibility is left as it was.
            containerTaticas.removeAllViews()
            emptyTaticas.visibility = View.VISIBLE
            emptyTaticas.text =
                if (idComando <= 0) {
                    getString(R.string.operador_notif_no_active_game)
                } else {
                    getString(R.string.operador_notif_tactical_empty)
                }
        } else {
            emptyTaticas.visibility = View.GONE
            containerTaticas.visibility = View.VISIBLE
            containerTaticas.removeAllViews()
            for (i in 0 until taticas.length()) {
                val item = taticas.getJSONObject(i)
                val tipoPush = item.optString("tipo", "")
                // Both invite types use their own card layout. The "_aceito" type is an invite
                // that was already accepted and only offers to enter the command.
                if (tipoPush == "convite_comando" || tipoPush == "convite_comando_aceito") {
                    val cardC = LayoutInflater.from(this).inflate(R.layout.item_notificacao_convite_comando, containerTaticas, false)
                    val aceito = tipoPush == "convite_comando_aceito"
                    cardC.findViewById<TextView>(R.id.convite_titulo).text =
                        item.optString(
                            "titulo",
                            getString(
                                if (aceito) {
                                    R.string.operador_notif_command_activated
                                } else {
                                    R.string.operador_notif_command_invite
                                },
                            ),
                        )
                    // The date fields are tried in order: "enviada_em", then "enviado_em", then
                    // "criado_em". has() picks a key even when its value is empty, and formatData
                    // then shows the dash.
                    val dataC =
                        when {
                            item.has("enviada_em") -> item.optString("enviada_em", "")
                            item.has("enviado_em") -> item.optString("enviado_em", "")
                            else -> item.optString("criado_em", "")
                        }
                    cardC.findViewById<TextView>(R.id.convite_data).text = formatData(dataC)
                    // "mensagem" is expected to hold a JSON object with the invite data. If it
                    // does not parse, the raw text is shown as it is and both ids stay 0.
                    var corpo = item.optString("mensagem", "{}")
                    var idConvite = 0
                    var idJogoConvite = 0
                    try {
                        val mj = JSONObject(corpo)
                        idConvite = mj.optInt("convite_id", 0)
                        idJogoConvite = mj.optInt("id_jogo", 0)
                        val nomeCmd = mj.optString("jogo_nome", getString(R.string.operador_home_game_default))
                        val gmNome = mj.optString("gm_nome", "GM")
                        val papel = mj.optString("papel", "comando")
                        // Only the exact value "subcomando" gets the sub-command label. Any other
                        // role, or a missing one, is shown as "comando".
                        val papelLabel =
                            if (papel == "subcomando") {
                                getString(R.string.operador_notif_invite_subcomando)
                            } else {
                                getString(R.string.operador_notif_invite_comando)
                            }
                        corpo =
                            if (aceito) {
                                getString(R.string.operador_notif_invite_accepted_body, nomeCmd, papelLabel)
                            } else {
                                getString(R.string.operador_notif_invite_body, nomeCmd, gmNome, papelLabel)
                            }
                    } catch (_: Exception) {
                        // ignore
                    }
                    cardC.findViewById<TextView>(R.id.convite_mensagem).text = corpo
                    // The invite id is kept on the card view as its tag.
                    cardC.tag = idConvite
                    val statusTxt = cardC.findViewById<TextView>(R.id.convite_status)
                    val btnAceitar = cardC.findViewById<Button>(R.id.convite_aceitar)
                    val btnRecusar = cardC.findViewById<Button>(R.id.convite_recusar)
                    if (aceito) {
                        btnAceitar.text = getString(R.string.operador_notif_enter_command)
                        btnRecusar.visibility = View.GONE
                        btnAceitar.setOnClickListener {
                            // The invite payload's game id takes priority. The stored "jogo_id"
                            // preference is the fallback, and if that is also 0 the server is
                            // asked for the game.
                            val idAbrir =
                                when {
                                    idJogoConvite > 0 -> idJogoConvite
                                    else ->
                                        getSharedPreferences("havok", MODE_PRIVATE)
                                            .getInt("jogo_id", 0)
                                }
                            // With a known game id the session opens at once. Otherwise the
                            // server's command game list is searched, and the button stays
                            // disabled until that lookup calls back.
                            if (idAbrir > 0) {
                                abrirSessaoComando(idAbrir, statusTxt, btnAceitar)
                            } else {
                                statusTxt.visibility = View.VISIBLE
                                statusTxt.text = getString(R.string.operador_notif_finding_command_game)
                                btnAceitar.isEnabled = false
                                entrarComandoPorConviteJaAceito(token, statusTxt, btnAceitar)
                            }
                        }
                    } else {
                        btnAceitar.setOnClickListener {
                            // With no parsed invite id, the click does nothing. This happens, for
                            // example, when "mensagem" was not valid JSON.
                            if (idConvite <= 0) return@setOnClickListener
                            btnAceitar.isEnabled = false
                            statusTxt.visibility = View.VISIBLE
                            statusTxt.text = getString(R.string.operador_notif_processing)
                            aceitarConviteComando(token, idConvite, cardC, statusTxt, btnAceitar)
                        }
                        btnRecusar.setOnClickListener {
                            if (idConvite <= 0) return@setOnClickListener
                            btnRecusar.isEnabled = false
                            statusTxt.visibility = View.VISIBLE
                            statusTxt.text = getString(R.string.operador_notif_processing)
                            recusarConviteComando(token, idConvite, statusTxt, btnRecusar)
                        }
                    }
                    containerTaticas.addView(cardC)
                    // Skips the generic card below, so each invite produces exactly one card.
                    continue
                }
                val card = LayoutInflater.from(this).inflate(R.layout.item_notificacao_operador, containerTaticas, false)
                val nivel = item.optString("nivel", "")
                // "lida" of 0, or a missing value, counts as unread. Any other number counts as
                // read.
                val lida = item.optInt("lida", 0)
                val isCritico = nivel.equals("critico", ignoreCase = true)
                // The tint only applies when the inflated root really is a CardView.
                if (card is CardView) {
                    card.setCardBackgroundColor(
                        if (isCritico) {
                            val c = ContextCompat.getColor(this, R.color.gm_critico)
                            // An alpha of 38 out of 255 gives about a 15% tint of the critical
                            // colour. Non-critical cards get the opaque dark grey 0xFF252525.
                            Color.argb(
                                38,
                                Color.red(c),
                                Color.green(c),
                                Color.blue(c),
                            )
                        } else {
                            0xFF252525.toInt()
                        },
                    )
                }
                card.findViewById<TextView>(R.id.item_notif_titulo).text =
                    item.optString("titulo", getString(R.string.operador_notif_default_notification))
                val dataTat = when {
                    item.has("enviada_em") -> item.optString("enviada_em", "")
                    item.has("enviado_em") -> item.optString("enviado_em", "")
                    else -> item.optString("criado_em", "")
                }
                card.findViewById<TextView>(R.id.item_notif_data).text =
                    formatData(dataTat)
                card.findViewById<TextView>(R.id.item_notif_mensagem).text = item.optString("mensagem", "")
                // Builds text such as "<tipo> · " followed by the current-operator label and the
                // read status. The type part is left out when "tipo" is empty.
                val extraPrefix = buildString {
                    val ts = item.optString("tipo", "")
                    if (ts.isNotEmpty()) append(ts).append(" · ")
                    append(getString(R.string.operador_notif_operator_current))
                    append(
                        getString(
                            R.string.operador_notif_status_fmt,
                            getString(if (lida == 0) R.string.operador_notif_unread else R.string.operador_notif_read),
                        ),
                    )
                }
                card.findViewById<TextView>(R.id.item_notif_extra).text = extraPrefix
                val badge = card.findViewById<TextView>(R.id.item_notif_badge)
                // "critico" takes priority over "alerta", and both comparisons ignore case. Every
                // other level hides the badge.
                if (isCritico) {
                    badge.visibility = View.VISIBLE
                    badge.text = getString(R.string.operador_notif_critical)
                    badge.setBackgroundResource(R.drawable.havok_notif_badge_critico_bg)
                    badge.setTextColor(ContextCompat.getColor(this, R.color.gm_critico))
                } else if (nivel.equals("alerta", ignoreCase = true)) {
                    badge.visibility = View.VISIBLE
                    badge.text = getString(R.string.operador_notif_attention)
                    badge.setBackgroundResource(R.drawable.havok_notif_badge_bg)
                    badge.setTextColor(ContextCompat.getColor(this, R.color.gm_warn))
                } else {
                    badge.visibility = View.GONE
                }
                containerTaticas.addView(card)
            }
        }
    }

    /**
     * On success the server's "id_jogo_comando" is passed to abrirSessaoComando, which ignores ids
     * of 0 or below. An error saying the invite was already answered switches to the
     * already-accepted lookup.
     */
    private fun aceitarConviteComando(token: String, idConvite: Int, card: View, statusTxt: TextView, btn: Button) {
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val conn = URL("$base/api/operador/convite_comando_aceitar.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val body = JSONObject().put("token", token).put("id_convite", idConvite).toString()
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(raw.ifBlank { "{}" }.trim())
                runOnUiThread {
                    if (json.optBoolean("ok", false)) {
                        val idJogoCmd = json.optInt("id_jogo_comando", 0)
                        abrirSessaoComando(idJogoCmd, statusTxt, btn)
                    } else {
                        val msg = json.optString("erro", getString(R.string.operador_notif_accept_error))
                        // The match is on the server's error text, compared without case. Any
                        // other message is shown and the button is enabled again.
                        if (msg.contains("já foi respondido", ignoreCase = true)) {
                            entrarComandoPorConviteJaAceito(token, statusTxt, btn)
                        } else {
                            statusTxt.text = msg
                            btn.isEnabled = true
                        }
                    }
                }
            } catch (e: Exception) {
                // Network or parse failures show the short connection message and enable the
                // button again for a retry.
                runOnUiThread {
                    statusTxt.text = getString(R.string.operador_notif_connection_fail_short)
                    btn.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * Looks up the command game for an invite that was already accepted. It posts only the token
     * in the body (no Authorization header) and opens the first game the server lists.
     */
    private fun entrarComandoPorConviteJaAceito(token: String, statusTxt: TextView, btn: Button) {
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val conn = URL("$base/api/comando/jogos_contexto_listar_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(raw.ifBlank { "{}" }.trim())
                val lista = json.optJSONArray("lista")
                // Only the first list entry is used. A missing or empty "lista", or an entry with
                // no "id", yields 0.
                val id =
                    if (lista != null && lista.length() > 0) {
                        lista.getJSONObject(0).optInt("id", 0)
                    } else {
                        0
                    }
                runOnUiThread {
                    // A found id hands off to abrirSessaoComando. Otherwise a no-command-game
                    // message is shown and the button is enabled again.
                    if (id > 0) {
                        abrirSessaoComando(id, statusTxt, btn)
                    } else {
                        statusTxt.text = getString(R.string.operador_notif_no_command_game)
                        btn.isEnabled = true
                    }
                }
            } catch (_: Exception) {
                // Any failure, including a reply that is not JSON, tells the user to refresh their
                // login instead of showing an error detail.
                runOnUiThread {
                    statusTxt.text = getString(R.string.operador_notif_accepted_refresh_login)
                    btn.isEnabled = true
                }
            }
        }.start()
    }

    /**
     * Declines an invite. Whatever the server answers, the button is enabled again and the screen
     * reloads, so the card list reflects the server's new state.
     */
    private fun recusarConviteComando(token: String, idConvite: Int, statusTxt: TextView, btn: Button) {
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val conn = URL("$base/api/operador/convite_comando_recusar.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val body = JSONObject().put("token", token).put("id_convite", idConvite).toString()
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(raw.ifBlank { "{}" }.trim())
                runOnUiThread {
                    statusTxt.text =
                        if (json.optBoolean("ok", false)) {
                            getString(R.string.operador_notif_declined)
                        } else {
                            json.optString("erro", getString(R.string.operador_map_generic_error))
                        }
                    btn.isEnabled = true
                    // Reloading rebuilds every card, which replaces the status text just set on
                    // this one.
                    carregar(token)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    statusTxt.text = getString(R.string.operador_notif_connection_fail_short)
                    btn.isEnabled = true
                }
            }
        }.start()
    }

    private fun urlAbsolutaNotif(base: String, path: String): String {
        val p = path.trim()
        if (p.startsWith("http://", true) || p.startsWith("https://", true)) return p
        return base.trimEnd('/') + if (p.startsWith("/")) p else "/$p"
    }

    /** Miniaturas de alertas do GM (payload.imagens) no cartão. */
    private fun preencherImagensPayloadAlerta(card: View, payloadJson: String, baseUrl: String) {
        // A card layout without the image host simply gets no thumbnails.
        val host = card.findViewById<LinearLayout>(R.id.item_notif_imagens) ?: return
        // Clearing and hiding first means a card whose payload lists no images ends with an empty,
        // hidden host.
        host.removeAllViews()
        host.visibility = View.GONE
        // Any parse error in the payload is swallowed by the outer catch, leaving the host hidden.
        if (payloadJson.isBlank()) return
        try {
            val pj = JSONObject(payloadJson)
            val arr = pj.optJSONArray("imagens") ?: return
            if (arr.length() == 0) return
            // The host becomes visible as soon as the array is non-empty, even if every entry
            // turns out to be blank.
            host.visibility = View.VISIBLE
            for (j in 0 until arr.length()) {
                val rel = arr.optString(j, "")
                if (rel.isBlank()) continue
                val absUrl = urlAbsolutaNotif(baseUrl, rel)
                val iv = ImageView(this)
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                lp.setMargins(0, 0, 0, 8)
                iv.layoutParams = lp
                iv.adjustViewBounds = true
                iv.scaleType = ImageView.ScaleType.FIT_CENTER
                // Each image downloads on its own thread with a 12-second timeout, and nothing is
                // cached. The bitmap is set on the UI thread only when decoding succeeds, so a
                // failed image leaves an empty ImageView in place.
                Thread {
                    try {
                        val conn = URL(absUrl).openConnection() as HttpURLConnection
                        conn.connectTimeout = 12000
                        conn.readTimeout = 12000
                        conn.doInput = true
                        conn.connect()
                        conn.inputStream.use { input ->
                            val bmp = android.graphics.BitmapFactory.decodeStream(input)
                            runOnUiThread { if (bmp != null) iv.setImageBitmap(bmp) }
                        }
                    } catch (_: Exception) {
                        // ignore
                    }
                }.start()
                // The view is added at once and filled later when its download finishes.
                host.addView(iv)
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Expects server times in the pattern "yyyy-MM-dd HH:mm:ss" and shows them as "dd/MM/yyyy
     * HH:mm" in the device locale. Blank or unparseable input shows the dash string.
     */
    private fun formatData(s: String): String {
        if (s.isBlank()) return getString(R.string.operador_home_dash)
        return try {
            val input = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val date = input.parse(s) ?: return getString(R.string.operador_home_dash)
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date)
        } catch (_: Exception) {
            getString(R.string.operador_home_dash)
        }
    }

    /**
     * Sync step shared by every path that enters a command. Ids of 0 or below are ignored without
     * any feedback. A missing token only shows a toast.
     */
    private fun abrirSessaoComando(idJogoComando: Int, statusTxt: TextView? = null, btn: Button? = null) {
        if (idJogoComando <= 0) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.operador_notif_invalid_session), Toast.LENGTH_LONG).show()
            return
        }
        statusTxt?.visibility = View.VISIBLE
        statusTxt?.text = getString(R.string.operador_notif_syncing_command)
        btn?.isEnabled = false
        // The button stays disabled until the sync callback runs. The callback enables it again
        // whatever the outcome.
        ComandoContextoAppSync.postEmBackground(this, token, idJogoComando) { ok, erro ->
            btn?.isEnabled = true
            if (ok) {
                // On success the user's role switches to command. Both "id_jogo_comando" and
                // "jogo_id" are set to the synced game.
                getSharedPreferences("havok", MODE_PRIVATE)
                    .edit()
                    .putString("tipo", "comando")
                    .putInt("id_jogo_comando", idJogoComando)
                    .putInt("jogo_id", idJogoComando)
                    .apply()
                startActivity(
                    Intent(this, ComandoHomeActivity::class.java).apply {
                        // Clearing the task means Back from the command home cannot return to this
                        // screen.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    },
                )
                finish()
            } else {
                // The "rede" code gets the network-failure text. Other codes are shown with
                // underscores turned to spaces, so "JOGO_NAO_ENCONTRADO" becomes "JOGO NAO
                // ENCONTRADO".
                val msg =
                    if (erro == "rede") {
                        getString(R.string.operador_notif_sync_network_fail)
                    } else {
                        erro.replace("_", " ")
                    }
                // Errors go on the card's status line when one was passed in, and to a toast
                // otherwise.
                if (statusTxt != null) {
                    statusTxt.text = msg
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
