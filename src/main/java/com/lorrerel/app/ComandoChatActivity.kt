/*
 * A screen that loads a game context for the saved session token and then offers Telegram link
 * buttons, one-tap status reports and a press-and-hold SOS alert with a looping alarm tone.
 * carregar posts the token to a context endpoint on a background thread. On success it fills the
 * labels, stores idJogo, wires the report and hold buttons, and starts a status poll every 3
 * seconds on the main looper. Every request runs on a new Thread and returns to the UI with
 * runOnUiThread before touching views or fields. The alarm loop starts after a successful
 * activation or when a poll sees a new activation time. It stops on deactivation, when a poll
 * reports the alert inactive, or in onDestroy.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

/**
 * Permite enviar comandos a operadores via Telegram com um clique.
 */
class ComandoChatActivity : HavokBaseActivity() {

    /**
     * Comes from the context response and is sent with every report, activate and deactivate
     * request. pollAlertaStatus does nothing while it is zero or less, so no status request is
     * made until a load returns a positive id.
     */
    private var idJogo: Int = 0
    /**
     * The one running hold countdown, shared by both hold buttons. startHold cancels any earlier
     * one before creating a new one, and cancelHold and onDestroy cancel it, so releasing early
     * never triggers the action.
     */
    private var holdTimer: CountDownTimer? = null
    private var holdTarget: String? = null  // "sos" = ligar, "apagar" = desligar
    /**
     * Null until a context load succeeds. onDestroy removes pollRunnable through it, which does
     * nothing if the load never succeeded.
     */
    private var statusPollHandler: Handler? = null
    /**
     * The activation time last acted on, which lets a poll tell a new activation from one already
     * sounding. For example, if it holds "A" and a poll returns ativo with ativado_em "A", nothing
     * restarts; "B" updates it and starts the loop. Deactivation and an inactive poll set it to
     * null.
     */
    private var lastAtivadoEm: String? = null
    /**
     * Created on the first run of the alarm loop and released and nulled by pararSomAlertaSos, so
     * the next loop builds a fresh generator.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Non-null only while the alarm loop should run. Each run checks it, so it also serves as the
     * stop flag.
     */
    private var somAlertaLoopRunnable: Runnable? = null
    /**
     * Used only for the alarm loop, so stopping the sound never disturbs the status poll on
     * statusPollHandler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Checks the status and then reschedules itself 3000 ms later. Each check starts its own
     * thread with 8-second timeouts, so a slow response can overlap the next check. It runs until
     * onDestroy removes it.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollAlertaStatus()
            statusPollHandler?.postDelayed(this, 3000)
        }
    }

    /**
     * The load starts as soon as the layout is set, and the back button simply finishes the
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comando_chat)

        findViewById<ImageButton>(R.id.comando_chat_back).setOnClickListener { finish() }
        carregar()
    }

    /**
     * Stops the hold timer, the poll and the alarm loop before the base teardown, so none of them
     * is rescheduled after the screen closes.
     */
    override fun onDestroy() {
        holdTimer?.cancel()
        statusPollHandler?.removeCallbacks(pollRunnable)
        pararSomAlertaSos()
        super.onDestroy()
    }

    /**
     * With a missing or empty token, shows the invalid-session message and returns, so nothing is
     * wired and no poll starts.
     */
    private fun carregar() {
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        if (token.isNullOrEmpty()) {
            findViewById<TextView>(R.id.comando_chat_msg).apply {
                text = getString(R.string.comando_session_invalid)
                visibility = View.VISIBLE
            }
            return
        }

        findViewById<ProgressBar>(R.id.comando_chat_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.comando_chat_msg).visibility = View.GONE
        findViewById<ScrollView>(R.id.comando_chat_scroll).visibility = View.GONE

        // The saved jogo_id is added to the JSON body only when it is greater than zero. The
        // connection is disconnected in finally even if writing or reading throws.
        Thread {
            // Taken once so the strings used later inside runOnUiThread come from the application
            // context.
            val appCtx = applicationContext
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val p = getSharedPreferences("havok", Context.MODE_PRIVATE)
                val jogoId = p.getInt("jogo_id", 0)
                val url = URL("$base/api/comando/chat_contexto_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 8000
                    readTimeout = 8000
                    HavokHttp.prepareJsonApiRequest(this)
                }
                val json = JSONObject().put("token", token)
                if (jogoId > 0) json.put("id_jogo", jogoId)
                val body = try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                        it.write(json.toString())
                    }
                    // A blank reply becomes "{}", which has no ok field and therefore shows the
                    // default load-failure text.
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                // A body that is not a JSON object throws here and falls into the catch below,
                // which shows the connection-error message.
                val r = JSONObject(body.trim())

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.comando_chat_loading).visibility = View.GONE
                    // When ok is false, shows the server's erro text or a default and returns
                    // early, so the buttons stay unwired and no polling starts.
                    if (!r.optBoolean("ok", false)) {
                        findViewById<TextView>(R.id.comando_chat_msg).apply {
                            text = r.optString("erro", appCtx.getString(R.string.comando_chat_load_fail))
                            visibility = View.VISIBLE
                        }
                        return@runOnUiThread
                    }

                    // Defaults to 0 when absent, which keeps the poll idle and sends id_jogo=0
                    // with later requests.
                    idJogo = r.optInt("id_jogo", 0)
                    findViewById<ScrollView>(R.id.comando_chat_scroll).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.comando_chat_jogo).text =
                        appCtx.getString(R.string.comando_chat_label_jogo, r.optString("nome_jogo", ""))
                    val nomeExercito = r.optString("nome_exercito", "")
                    findViewById<TextView>(R.id.comando_chat_exercito).text =
                        appCtx.getString(R.string.comando_chat_label_exercito, nomeExercito)
                    findViewById<TextView>(R.id.comando_chat_label_operadores).text =
                        appCtx.getString(R.string.comando_chat_label_operadores, nomeExercito)

                    // Each link is trimmed. An empty link hides its button and shows the matching
                    // "not available" text instead.
                    val linkOp = r.optString("link_operadores", "").trim()
                    val linkEmerg = r.optString("link_emergencia", "").trim()

                    if (linkOp.isNotEmpty()) {
                        findViewById<View>(R.id.comando_chat_btn_operadores).apply {
                            visibility = View.VISIBLE
                            setOnClickListener { abrirUrl(linkOp) }
                        }
                        findViewById<TextView>(R.id.comando_chat_operadores_nao).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.comando_chat_btn_operadores).visibility = View.GONE
                        findViewById<TextView>(R.id.comando_chat_operadores_nao).visibility = View.VISIBLE
                    }

                    if (linkEmerg.isNotEmpty()) {
                        findViewById<View>(R.id.comando_chat_btn_emergencia).apply {
                            visibility = View.VISIBLE
                            setOnClickListener { abrirUrl(linkEmerg) }
                        }
                        findViewById<TextView>(R.id.comando_chat_emergencia_nao).visibility = View.GONE
                    } else {
                        findViewById<View>(R.id.comando_chat_btn_emergencia).visibility = View.GONE
                        findViewById<TextView>(R.id.comando_chat_emergencia_nao).visibility = View.VISIBLE
                    }

                    // Wired only after a successful load. post runs the first status check at
                    // once, and later checks follow every 3 s.
                    configurarRespostasRapidas(token)
                    configurarSosApagar()
                    statusPollHandler = Handler(Looper.getMainLooper())
                    statusPollHandler?.post(pollRunnable)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.comando_chat_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.comando_chat_msg).apply {
                        text = appCtx.getString(R.string.comando_connection_error)
                        visibility = View.VISIBLE
                    }
                }
            }
        }.start()
    }

    /**
     * Opens the link with ACTION_VIEW. If no app can handle it, or anything else throws, the tap
     * does nothing and shows no message.
     */
    private fun abrirUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }

    /**
     * Shows the text in red for errors or muted otherwise, but only if the view exists. Each call
     * schedules its own clear 4000 ms later, which looks the view up again by id.
     */
    private fun setStatusMsg(msg: String, isError: Boolean) {
        val tv = findViewById<TextView>(R.id.comando_chat_status_msg)
        if (tv != null) {
            tv.text = msg
            tv.setTextColor(ContextCompat.getColor(this, if (isError) android.R.color.holo_red_dark else R.color.havok_text_muted))
        }
        val h = android.os.Handler(android.os.Looper.getMainLooper())
        h.postDelayed({ findViewById<TextView>(R.id.comando_chat_status_msg)?.text = "" }, 4000)
    }

    /**
     * Maps each quick-report button id to the tipo value sent to the server. Buttons missing from
     * the layout are skipped through the nullable lookup.
     */
    private fun configurarRespostasRapidas(token: String) {
        val botoes = mapOf(
            R.id.comando_chat_btn_localizacao to "localizacao",
            R.id.comando_chat_btn_em_posicao to "em_posicao",
            R.id.comando_chat_btn_em_deslocamento to "em_deslocamento",
            R.id.comando_chat_btn_contato_inimigo to "contato_inimigo",
            R.id.comando_chat_btn_ferido to "ferido",
            R.id.comando_chat_btn_missao_comprometida to "missao_comprometida"
        )
        botoes.forEach { (btnId, tipo) ->
            findViewById<Button?>(btnId)?.setOnClickListener { btn ->
                if (tipo == "localizacao") {
                    // Only the location report looks up coordinates first. Every other tipo is
                    // sent right away with null coordinates.
                    enviarComLocalizacao(token, btn as Button)
                } else {
                    enviarTelegram(token, tipo, null, null)
                }
            }
        }
    }

    /**
     * Disables the button during the lookup so repeated taps cannot queue several lookups. It
     * re-enables the button as soon as enviarTelegram is called, not when the send finishes.
     */
    private fun enviarComLocalizacao(token: String, btn: Button) {
        setStatusMsg(getString(R.string.comando_chat_obtendo_localizacao), false)
        btn.isEnabled = false
        Thread {
            var lat: Double? = null
            var lng: Double? = null
            try {
                val lm = getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
                // Needs fine-location permission already granted, because none is requested here.
                // It reads the last known GPS fix and falls back to the network provider, so no
                // new fix is waited for.
                if (lm != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    val loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                        ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                    if (loc != null) { lat = loc.latitude; lng = loc.longitude }
                }
            } catch (_: Exception) {}
            runOnUiThread {
                // Without coordinates the report is still sent, just without lat and lng.
                if (lat == null || lng == null) {
                    setStatusMsg(applicationContext.getString(R.string.comando_chat_localizacao_indisponivel), true)
                }
                enviarTelegram(token, "localizacao", lat, lng)
                btn.isEnabled = true
            }
        }.start()
    }

    /**
     * Sends a form-encoded POST to the Telegram endpoint. The server's mensagem is shown on ok,
     * its erro otherwise, and any exception shows the connection-error text.
     */
    private fun enviarTelegram(
        token: String,
        tipo: String,
        lat: Double?,
        lng: Double?
    ) {
        setStatusMsg(getString(R.string.comando_chat_enviando), false)
        Thread {
            val appCtx = applicationContext
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                // The token and tipo are URL-encoded, while idJogo is an Int and needs none. For
                // example, token abc and tipo ferido with idJogo 7 give
                // token=abc&id_jogo=7&tipo=ferido.
                var body = "token=${URLEncoder.encode(token, "UTF-8")}" +
                    "&id_jogo=$idJogo" +
                    "&tipo=${URLEncoder.encode(tipo, "UTF-8")}"
                // Coordinates are added only when both exist, in Kotlin's Double text form. For
                // example, -23.5 and -46.6 append &lat=-23.5&lng=-46.6.
                if (lat != null && lng != null) body += "&lat=$lat&lng=$lng"

                val url = URL("$base/api/operador/comunicar_telegram.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    doOutput = true
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val resp = try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val r = JSONObject(resp.trim())

                runOnUiThread {
                    if (r.optBoolean("ok", false)) {
                        setStatusMsg(r.optString("mensagem", appCtx.getString(R.string.comando_chat_enviado_grupo)), false)
                    } else {
                        setStatusMsg(r.optString("erro", appCtx.getString(R.string.comando_chat_enviar_erro)), true)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread { setStatusMsg(appCtx.getString(R.string.comando_connection_error), true) }
            }
        }.start()
    }

    /**
     * Returns without wiring anything if any of the four views is missing. Both buttons share one
     * progress bar and one timer, so pressing one cancels the other's hold.
     */
    private fun configurarSosApagar() {
        val progressBar = findViewById<ProgressBar>(R.id.comando_chat_hold_progress) ?: return
        val btnSos = findViewById<Button>(R.id.comando_chat_btn_sos) ?: return
        val btnApagar = findViewById<Button>(R.id.comando_chat_btn_apagar_alerta) ?: return
        val banner = findViewById<TextView>(R.id.comando_chat_alerta_banner) ?: return
        // A button must stay held for this long, in milliseconds, before its action fires.
        val holdMs = 3000L
        fun startHold(target: String) {
            holdTarget = target
            progressBar.visibility = View.VISIBLE
            progressBar.progress = 0
            holdTimer?.cancel()
            // Ticks every 50 ms to advance the bar.
            holdTimer = object : CountDownTimer(holdMs, 50) {
                override fun onTick(millisUntilFinished: Long) {
                    // Converts elapsed time to a percentage. For example, with 1200 ms left, (3000
                    // - 1200) * 100 / 3000 = 60. coerceIn keeps the value within 0 to 100.
                    val prog = (((holdMs - millisUntilFinished) * 100) / holdMs).toInt().coerceIn(0, 100)
                    progressBar.progress = prog
                }
                // Resets the bar and hold state before acting, so a new press can start cleanly
                // while the request runs.
                override fun onFinish() {
                    progressBar.visibility = View.GONE
                    progressBar.progress = 0
                    holdTimer = null
                    holdTarget = null
                    when (target) {
                        "sos" -> ativarAlerta(banner)
                        "apagar" -> desativarAlerta(banner)
                    }
                }
            }.start()
        }
        // Called when the finger lifts or the gesture is cancelled before 3 s, so onFinish never
        // runs and no request is sent.
        fun cancelHold() {
            holdTimer?.cancel()
            holdTimer = null
            holdTarget = null
            progressBar.visibility = View.GONE
            progressBar.progress = 0
        }
        // Returning true consumes every touch event, so this listener receives the later
        // ACTION_UP. ACTION_CANCEL covers a parent, such as the scroll view, taking over the
        // gesture.
        btnSos.setOnTouchListener { _, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> startHold("sos")
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> cancelHold()
            }
            true
        }
        btnApagar.setOnTouchListener { _, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> startHold("apagar")
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> cancelHold()
            }
            true
        }
    }

    /**
     * Reads the token again from preferences, and an empty one only shows a toast. Coordinates are
     * gathered the same way as for the location report and are sent only when both exist.
     */
    private fun ativarAlerta(banner: TextView) {
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.comando_chat_login_novamente), Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            val appCtx = applicationContext
            var lat: Double? = null
            var lng: Double? = null
            try {
                val lm = getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
                if (lm != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    val loc = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                        ?: lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)
                    if (loc != null) { lat = loc.latitude; lng = loc.longitude }
                }
            } catch (_: Exception) {}
            val base = ApiConfig.getBaseUrl(this).trimEnd('/')
            var body = "token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$idJogo"
            if (lat != null && lng != null) body += "&lat=$lat&lng=$lng"
            try {
                val url = URL("$base/api/alerta_ferido/ativar.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val resp = try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                // Parsed separately so a malformed reply shows its own invalid-response toast.
                // return@Thread then ends the thread.
                val r = try {
                    JSONObject(resp.trim())
                } catch (e: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, appCtx.getString(R.string.comando_chat_alerta_resposta_invalida), Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                runOnUiThread {
                    // On ok, stores the server's activation time so a poll that sees the same
                    // value does not restart anything. The banner and alarm start at once, without
                    // waiting for a poll.
                    if (r.optBoolean("ok", false)) {
                        lastAtivadoEm = r.optString("ativado_em", null)
                        banner.visibility = View.VISIBLE
                        iniciarSomAlertaSosLoop()
                        Toast.makeText(this, appCtx.getString(R.string.comando_chat_alerta_ativado), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(
                            this,
                            r.optString("erro", appCtx.getString(R.string.comando_chat_alerta_ativar_erro)),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        appCtx.getString(
                            R.string.comando_chat_alerta_erro,
                            e.message ?: appCtx.getString(R.string.comando_connection_short)
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Sends the same token and game body as activation, without coordinates. Unlike activation, a
     * malformed reply falls into the general catch and shows the deactivation error with the parse
     * message.
     */
    private fun desativarAlerta(banner: TextView) {
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.comando_chat_login_novamente), Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            val appCtx = applicationContext
            val base = ApiConfig.getBaseUrl(this).trimEnd('/')
            val body = "token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$idJogo"
            try {
                val url = URL("$base/api/alerta_ferido/desativar.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val resp = try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val r = JSONObject(resp.trim())
                runOnUiThread {
                    // On ok, clearing lastAtivadoEm means a later activation with any time counts
                    // as new.
                    if (r.optBoolean("ok", false)) {
                        lastAtivadoEm = null
                        banner.visibility = View.GONE
                        pararSomAlertaSos()
                        Toast.makeText(this, appCtx.getString(R.string.comando_chat_alerta_desativado), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(
                            this,
                            r.optString("erro", appCtx.getString(R.string.comando_chat_desativar_erro)),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        appCtx.getString(
                            R.string.comando_chat_desativar_erro_fmt,
                            e.message ?: appCtx.getString(R.string.comando_connection_short)
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Returns at once if a loop already exists, so repeated activations and polls never stack
     * loops. Each run plays a 2000 ms tone and reschedules itself 2500 ms later, which leaves
     * about 500 ms of silence between tones.
     */
    private fun iniciarSomAlertaSosLoop() {
        if (somAlertaLoopRunnable != null) return
        somAlertaLoopRunnable = object : Runnable {
            override fun run() {
                // If the loop was stopped, this run ends without playing or rescheduling.
                if (somAlertaLoopRunnable == null) return
                try {
                    // The generator is built once. The alarm volume is raised to maximum first,
                    // then a full-volume generator is made on the alarm stream. If that throws,
                    // the music stream is maxed and used instead. If both throw, the outer catch
                    // leaves the generator null, and the next run tries again.
                    if (toneGenerator == null) {
                        colocarVolumeAlertaNoMaximo()
                        toneGenerator = try {
                            ToneGenerator(AudioManager.STREAM_ALARM, 100)
                        } catch (e: Exception) {
                            (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
                                try {
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
                                } catch (_: Exception) {}
                            }
                            ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                        }
                    }
                    toneGenerator?.startTone(93, 2000)
                } catch (_: Exception) {}
                // Reschedules even after a playback error, so the loop continues until
                // pararSomAlertaSos stops it.
                mainHandler.postDelayed(this, 2500)
            }
        }
        mainHandler.post(somAlertaLoopRunnable!!)
    }

    /**
     * Sets the device alarm volume to its maximum with no UI flags and ignores any failure.
     * Nothing here restores the earlier level.
     */
    private fun colocarVolumeAlertaNoMaximo() {
        try {
            (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
                am.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                    0
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Removes the pending run, clears the flag and releases the generator. When nothing is
     * playing, it has no effect.
     */
    private fun pararSomAlertaSos() {
        somAlertaLoopRunnable?.let { mainHandler.removeCallbacks(it) }
        somAlertaLoopRunnable = null
        try { toneGenerator?.release() } catch (_: Exception) {}
        toneGenerator = null
    }

    /**
     * Skips when idJogo is not positive or the token is empty. Otherwise it sends a GET with the
     * encoded token in the query. Any failure is ignored, and the next scheduled check tries
     * again.
     */
    private fun pollAlertaStatus() {
        if (idJogo <= 0) return
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) return
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/alerta_ferido/status.php?id_jogo=$idJogo&token=${URLEncoder.encode(token, "UTF-8")}")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val body = try {
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(body.trim())
                val ativo = json.optBoolean("ativo", false)
                // A missing field becomes an empty string. If lastAtivadoEm is null, an active
                // reply with no time still counts as new and starts the loop.
                val ativadoEm = json.optString("ativado_em", "")
                runOnUiThread {
                    val banner = findViewById<TextView>(R.id.comando_chat_alerta_banner)
                    if (ativo) {
                        if (ativadoEm != lastAtivadoEm) {
                            lastAtivadoEm = ativadoEm
                            banner?.visibility = View.VISIBLE
                            iniciarSomAlertaSosLoop()
                        }
                    } else {
                        lastAtivadoEm = null
                        banner?.visibility = View.GONE
                        pararSomAlertaSos()
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }
}
