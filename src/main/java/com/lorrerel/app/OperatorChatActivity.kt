/*
 * Loads a game's chat context for the signed-in operator and shows its channel links. It then lets
 * the operator send quick status reports and raise or clear a shared alert by holding a button. On
 * success, carregarContexto sets idJogo and only then wires the quick-report and hold buttons and
 * starts a 3-second status poll. Every network call runs on a plain background thread and hands
 * its result back through runOnUiThread. Because of that, idJogo, lastAtivadoEm, the hold timer
 * and the tone-loop fields are only changed on the main thread. The alarm tone can be started both
 * by a local activation and by the poll, and the loop guard plus the lastAtivadoEm comparison keep
 * it to a single loop.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

class OperatorChatActivity : HavokBaseActivity() {
    /**
     * Stays 0 until the context response carries a positive id_jogo; the poll returns early while
     * it is 0 or less.
     */
    private var idJogo = 0
    /**
     * Created only after a successful context load, so if loading failed, onDestroy removes
     * callbacks from a null handler and nothing happens.
     */
    private var statusPollHandler: Handler? = null
    /**
     * Holds the activation timestamp of the alert currently sounding; null means no alert is known
     * to be active, and the poll compares against it to start the sound once per activation.
     */
    private var lastAtivadoEm: String? = null
    /**
     * The running press-and-hold countdown and its target ("sos" or "apagar"); both are cleared
     * when the hold finishes or is cancelled.
     */
    internal var holdTimer: CountDownTimer? = null
    internal var holdTarget: String? = null
    /**
     * Drives the tone loop; it is kept separate from statusPollHandler so stopping the sound does
     * not touch polling.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the tone loop is scheduled; it also acts as the stop flag checked at
     * the start of each run.
     */
    private var somAlertaLoopRunnable: Runnable? = null
    /**
     * Created lazily on the first loop tick and released by pararSomAlertaSos.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Each run starts a poll, which spawns its own thread, and then reschedules itself 3000 ms
     * later without waiting for the reply. With 8 s timeouts, slow requests can therefore overlap.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollAlertaStatus()
            statusPollHandler?.postDelayed(this, 3000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_chat)
        findViewById<ImageButton>(R.id.chat_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.chat_titulo).text = "CHAT TÁTICO"
        carregarContexto()
    }

    /**
     * The hold timer is cancelled first so a pending hold cannot reach onFinish and send an
     * activation after the screen is gone; then polling and the alarm stop.
     */
    override fun onDestroy() {
        holdTimer?.cancel()
        statusPollHandler?.removeCallbacks(pollRunnable)
        pararSomAlertaSos()
        super.onDestroy()
    }

    /**
     * A missing or empty token stops here with an error and no request. Otherwise the spinner is
     * shown, the message and content are hidden, and a JSON body of the form {"token": ...} is
     * posted in the background.
     */
    private fun carregarContexto() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            mostrarErro("Sessão inválida.")
            return
        }
        findViewById<ProgressBar>(R.id.chat_loading).visibility = View.VISIBLE
        findViewById<TextView>(R.id.chat_msg).visibility = View.GONE
        findViewById<ScrollView>(R.id.chat_scroll).visibility = View.GONE
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val conn = URL("$base/api/operador/chat_contexto_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                HavokHttp.prepareJsonApiRequest(conn)
                // Reading responseCode completes the request before the body is read. A blank body
                // becomes "{}", which has no "ok" and so shows the default load error.
                val response = try {
                    conn.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray(Charsets.UTF_8)) }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                // A body that is not valid JSON throws here and ends in the catch below as a
                // connection error.
                val json = JSONObject(response.trim())
                runOnUiThread {
                    val loading = findViewById<ProgressBar>(R.id.chat_loading)
                    loading.visibility = View.GONE
                    if (!json.optBoolean("ok", false)) {
                        mostrarErro(json.optString("erro", "Não foi possível carregar o chat."))
                        return@runOnUiThread
                    }
                    // A missing id_jogo reads as 0, so the screen shows the not-authorized message
                    // and the content stays hidden.
                    idJogo = json.optInt("id_jogo", 0)
                    if (idJogo <= 0) {
                        mostrarErro("Não autorizado em um jogo.")
                        return@runOnUiThread
                    }
                    findViewById<ScrollView>(R.id.chat_scroll).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.chat_jogo).text = "Jogo: ${json.optString("nome_jogo", "")}"
                    findViewById<TextView>(R.id.chat_exercito).text = "Exército: ${json.optString("nome_exercito", "")}"
                    // Links are trimmed, and a missing or blank link hides its button and shows
                    // the "not available" label instead.
                    val linkOp = json.optString("link_operadores", "").trim()
                    val linkEm = json.optString("link_emergencia", "").trim()
                    if (linkOp.isNotEmpty()) {
                        findViewById<Button>(R.id.chat_btn_telegram_operadores).apply {
                            visibility = View.VISIBLE
                            setOnClickListener { abrirUrl(linkOp) }
                        }
                        findViewById<TextView>(R.id.chat_canal_operadores_nao).visibility = View.GONE
                        findViewById<TextView>(R.id.chat_canal_operadores_label).text = "Operadores — ${json.optString("nome_exercito", "")}"
                    } else {
                        findViewById<Button>(R.id.chat_btn_telegram_operadores).visibility = View.GONE
                        findViewById<TextView>(R.id.chat_canal_operadores_nao).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.chat_canal_operadores_label).text = "Operadores"
                    }
                    if (linkEm.isNotEmpty()) {
                        findViewById<Button>(R.id.chat_btn_telegram_emergencia).apply {
                            visibility = View.VISIBLE
                            setOnClickListener { abrirUrl(linkEm) }
                        }
                        findViewById<TextView>(R.id.chat_canal_emergencia_nao).visibility = View.GONE
                    } else {
                        findViewById<Button>(R.id.chat_btn_telegram_emergencia).visibility = View.GONE
                        findViewById<TextView>(R.id.chat_canal_emergencia_nao).visibility = View.VISIBLE
                    }
                    // Listeners and polling are set up only at this point, so every request they
                    // send carries the positive idJogo just read.
                    configurarRespostasRapidas()
                    configurarSosApagar()
                    statusPollHandler = Handler(Looper.getMainLooper())
                    statusPollHandler?.post(pollRunnable)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.chat_loading).visibility = View.GONE
                    mostrarErro("Erro de conexão. Tente novamente.")
                }
            }
        }.start()
    }

    /**
     * Reuses the chat_msg view and does not hide the spinner itself; callers on the response path
     * hide it first.
     */
    private fun mostrarErro(msg: String) {
        findViewById<TextView>(R.id.chat_msg).apply { text = msg; visibility = View.VISIBLE }
    }

    /**
     * Any failure to open the link, such as no app handling the URI, is silently ignored.
     */
    private fun abrirUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }

    /**
     * Error text is red and other text is muted. Each call schedules its own clear 4 s later and
     * never cancels earlier ones. For example, "Enviando..." at 0 s and the result at 1 s means
     * the result is erased at 4 s.
     */
    private fun setStatusMsg(msg: String, isError: Boolean) {
        findViewById<TextView>(R.id.chat_status_msg).apply {
            text = msg
            setTextColor(ContextCompat.getColor(this@OperatorChatActivity, if (isError) android.R.color.holo_red_dark else R.color.havok_text_muted))
        }
        Handler(Looper.getMainLooper()).postDelayed({ findViewById<TextView>(R.id.chat_status_msg).text = "" }, 4000)
    }

    /**
     * A null token leaves all six buttons without listeners. Each button maps to a type code, and
     * only "localizacao" goes through the location lookup first.
     */
    private fun configurarRespostasRapidas() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val tipos = mapOf(
            R.id.chat_btn_localizacao to "localizacao",
            R.id.chat_btn_em_posicao to "em_posicao",
            R.id.chat_btn_em_deslocamento to "em_deslocamento",
            R.id.chat_btn_contato_inimigo to "contato_inimigo",
            R.id.chat_btn_ferido to "ferido",
            R.id.chat_btn_missao_comprometida to "missao_comprometida"
        )
        for ((id, tipo) in tipos) {
            findViewById<Button>(id).setOnClickListener { v ->
                if (tipo == "localizacao") {
                    enviarComLocalizacao(token, v as Button)
                } else {
                    enviarTelegram(token, tipo, null, null)
                }
            }
        }
    }

    /**
     * The button is disabled during the lookup and re-enabled once the send has been started, not
     * when the server answers.
     */
    private fun enviarComLocalizacao(token: String, btn: Button) {
        setStatusMsg("Obtendo localização...", false)
        btn.isEnabled = false
        Thread {
            var lat: Double? = null
            var lng: Double? = null
            try {
                val mgr = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                // Location is read only when fine-location permission is already granted; nothing
                // requests it here. The last known GPS fix is tried first, then the network fix,
                // and either may be null.
                if (mgr != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (loc != null) { lat = loc.latitude; lng = loc.longitude }
                }
            } catch (_: Exception) {}
            runOnUiThread {
                // Without a fix the report still goes out, just without coordinates.
                if (lat == null || lng == null) setStatusMsg("Localização não disponível. Enviando sem coordenadas.", true)
                enviarTelegram(token, "localizacao", lat, lng)
                btn.isEnabled = true
            }
        }.start()
    }

    /**
     * Builds a form body such as token=abc&id_jogo=7&tipo=ferido. lat and lng are appended only
     * when both are non-null, using Double's plain text form.
     */
    private fun enviarTelegram(token: String, tipo: String, lat: Double?, lng: Double?) {
        setStatusMsg("Enviando...", false)
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val body = buildString {
                    append("token=").append(URLEncoder.encode(token, "UTF-8"))
                    append("&id_jogo=").append(idJogo)
                    append("&tipo=").append(URLEncoder.encode(tipo, "UTF-8"))
                    if (lat != null && lng != null) append("&lat=").append(lat).append("&lng=").append(lng)
                }
                val conn = URL("$base/api/operador/comunicar_telegram.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val response = try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(response.trim())
                runOnUiThread {
                    // On success, the server's "mensagem" is shown if present; otherwise a default
                    // confirmation is shown.
                    if (json.optBoolean("ok", false)) {
                        setStatusMsg(json.optString("mensagem", "Enviado ao grupo do exército."), false)
                    } else {
                        setStatusMsg(json.optString("erro", "Não foi possível enviar."), true)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread { setStatusMsg("Erro de conexão. Tente novamente.", true) }
            }
        }.start()
    }

    /**
     * Both buttons share one progress bar and one timer, so starting a hold on one replaces any
     * hold running on the other.
     */
    private fun configurarSosApagar() {
        val progress = findViewById<ProgressBar>(R.id.chat_hold_progress)
        val btnSos = findViewById<Button>(R.id.chat_btn_sos)
        val btnApagar = findViewById<Button>(R.id.chat_btn_apagar_alerta)
        val banner = findViewById<TextView>(R.id.chat_alerta_banner)

        // Any previous timer is cancelled before a new one starts. Progress is the elapsed share
        // in percent: with 3000 ms total and 1500 ms left, it is (1500*100)/3000 = 50.
        fun startHold(durationMs: Long, target: String) {
            holdTarget = target
            progress.visibility = View.VISIBLE
            progress.progress = 0
            holdTimer?.cancel()
            holdTimer = object : CountDownTimer(durationMs, 50) {
                override fun onTick(millisUntilFinished: Long) {
                    val elapsed = durationMs - millisUntilFinished
                    progress.progress = ((elapsed * 100) / durationMs).toInt().coerceIn(0, 100)
                }
                override fun onFinish() {
                    progress.visibility = View.GONE
                    progress.progress = 0
                    holdTimer = null
                    holdTarget = null
                    // Uses the captured target rather than holdTarget, which has just been
                    // cleared; the request is sent only when the full duration elapses.
                    if (target == "sos") ativarAlerta(banner) else if (target == "apagar") desativarAlerta(banner)
                }
            }.start()
        }

        // Releasing early discards the progress and sends nothing.
        fun cancelHold() {
            holdTimer?.cancel()
            holdTimer = null
            holdTarget = null
            progress.visibility = View.GONE
            progress.progress = 0
        }

        // Returning true consumes every touch event, so only press, release and cancel drive the
        // hold, and the button's normal click handling never runs.
        btnSos.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startHold(3000, "sos")
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cancelHold()
            }
            true
        }
        btnApagar.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> startHold(3000, "apagar")
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cancelHold()
            }
            true
        }
    }

    /** Ativa o alerta do jogo, enviando a última localização conhecida quando disponível. */
    internal fun ativarAlerta(banner: TextView) {
        // The token is checked on the main thread so a missing session shows a login prompt
        // without starting a thread.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "Faça login novamente.", Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            var lat: Double? = null
            var lng: Double? = null
            try {
                val mgr = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                if (mgr != null && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    val loc = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    if (loc != null) { lat = loc.latitude; lng = loc.longitude }
                }
            } catch (_: Exception) {}
            // Coordinates are appended as raw Double text, and only when both were found.
            val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
            val body = "token=" + URLEncoder.encode(token, "UTF-8") +
                "&id_jogo=" + idJogo +
                (if (lat != null && lng != null) "&lat=$lat&lng=$lng" else "")
            try {
                val conn = URL("$baseUrl/api/alerta_ferido/ativar.php").openConnection() as HttpURLConnection
                val response = try {
                    conn.apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        connectTimeout = 8000
                        readTimeout = 8000
                        outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                // Unlike the other calls, a non-JSON reply here gets its own message pointing at
                // the API URL, and the thread then ends.
                val json = try {
                    JSONObject(response.trim())
                } catch (_: Exception) {
                    runOnUiThread {
                        Toast.makeText(this, "Alerta: resposta inválida do servidor. Verifique a URL da API.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                runOnUiThread {
                    if (json.optBoolean("ok", false)) {
                        // Storing ativado_em makes the next poll see the same timestamp and skip
                        // restarting; starting the sound here is harmless if the poll also tries,
                        // because of the loop guard.
                        lastAtivadoEm = json.optString("ativado_em", null)
                        banner.visibility = View.VISIBLE
                        iniciarSomAlertaSosLoop()
                        Toast.makeText(this, "Alerta ativado. Notificação enviada ao Telegram e ao mapa do GM.", Toast.LENGTH_LONG).show()
                    } else {
                        mostrarErroAutenticacao(json.optString("erro", "Não foi possível ativar."))
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    val msg = e.message ?: "Erro de conexão."
                    Toast.makeText(this, "Alerta: $msg", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Inicia loop de som de alarme em volume máximo; não inicia outro se já estiver tocando. */
    private fun iniciarSomAlertaSosLoop() {
        // Repeated calls while the loop is running do nothing.
        if (somAlertaLoopRunnable != null) return
        val runnable = object : Runnable {
            override fun run() {
                // Stops a run that still executes after pararSomAlertaSos has cleared the field.
                if (somAlertaLoopRunnable == null) return
                try {
                    // On the first tick, the alarm stream is raised to its maximum and a generator
                    // is created on it. If that constructor throws, the music stream is raised to
                    // its maximum and used instead.
                    if (toneGenerator == null) {
                        colocarVolumeAlertaNoMaximo()
                        toneGenerator = try {
                            ToneGenerator(AudioManager.STREAM_ALARM, 100)
                        } catch (_: Exception) {
                            (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
                                try {
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
                                } catch (_: Exception) {}
                            }
                            ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                        }
                    }
                    // Each tick plays a 2000 ms tone, and the next tick comes 2500 ms after the
                    // tick starts, leaving a 500 ms gap.
                    toneGenerator?.startTone(93, 2000)
                } catch (_: Exception) {}
                // Rescheduling sits outside the try, so a failure to create or play the tone does
                // not end the loop.
                mainHandler.postDelayed(this, 2500)
            }
        }
        somAlertaLoopRunnable = runnable
        mainHandler.post(runnable)
    }

    /**
     * Any failure to change the volume is ignored, and the tone is still tried at the current
     * level.
     */
    private fun colocarVolumeAlertaNoMaximo() {
        try {
            (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
            }
        } catch (_: Exception) {}
    }

    /** Para o loop do som de alerta e libera o gerador. */
    private fun pararSomAlertaSos() {
        // Pending ticks are removed, the flag is cleared and then the generator is released, so a
        // later start builds a fresh generator.
        somAlertaLoopRunnable?.let { mainHandler.removeCallbacks(it) }
        somAlertaLoopRunnable = null
        try {
            toneGenerator?.release()
        } catch (_: Exception) {}
        toneGenerator = null
    }

    /**
     * Any server error containing "autenticado" or "Sessão inválida", in any letter case, becomes
     * the login prompt. "Não autenticado" matches this way; all other errors are shown as sent.
     */
    private fun mostrarErroAutenticacao(erro: String) {
        val msg = when {
            erro.contains("autenticado", ignoreCase = true) || erro.contains("Sessão inválida", ignoreCase = true) ->
                "Faça login novamente."
            else -> erro
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Follows the same request shape as ativarAlerta but sends no location. A non-JSON reply here
     * falls into the general catch and is shown as "Desativar: " plus the exception message.
     */
    internal fun desativarAlerta(banner: TextView) {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "Faça login novamente.", Toast.LENGTH_LONG).show()
            return
        }
        Thread {
            val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
            val body = "token=" + URLEncoder.encode(token, "UTF-8") + "&id_jogo=" + idJogo
            try {
                val conn = URL("$baseUrl/api/alerta_ferido/desativar.php").openConnection() as HttpURLConnection
                val response = try {
                    conn.apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        connectTimeout = 8000
                        readTimeout = 8000
                        outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    }
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(response.trim())
                runOnUiThread {
                    if (json.optBoolean("ok", false)) {
                        // Clearing the timestamp means any later activation, whatever its
                        // ativado_em, starts the banner and sound again.
                        lastAtivadoEm = null
                        banner.visibility = View.GONE
                        pararSomAlertaSos()
                        Toast.makeText(this, "Alerta desativado.", Toast.LENGTH_SHORT).show()
                    } else {
                        mostrarErroAutenticacao(json.optString("erro", "Não foi possível desativar."))
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    val msg = e.message ?: "Erro de conexão."
                    Toast.makeText(this, "Desativar: $msg", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Consulta o status do alerta do jogo (ativo e ativado_em). */
    private fun pollAlertaStatus() {
        // Runs silently: without a game id or token it does nothing, and the next scheduled run
        // tries again.
        if (idJogo <= 0) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) return
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                // Sends a GET with the game id and the encoded token as query parameters, and
                // reads the body directly without checking responseCode first.
                val url = "$base/api/alerta_ferido/status.php?id_jogo=$idJogo&token=" + URLEncoder.encode(token, "UTF-8")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Accept", "application/json")
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val response = try {
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(response.trim())
                // A missing "ativo" counts as inactive and stops the banner and sound. A missing
                // ativado_em reads as "", which differs from null, so the first active poll starts
                // the sound and later ones with "" do not restart it.
                val ativo = json.optBoolean("ativo", false)
                val ativadoEm = json.optString("ativado_em", "")
                runOnUiThread {
                    val banner = findViewById<TextView>(R.id.chat_alerta_banner)
                    if (ativo) {
                        if (ativadoEm != lastAtivadoEm) {
                            lastAtivadoEm = ativadoEm
                            banner.visibility = View.VISIBLE
                            iniciarSomAlertaSosLoop()
                        }
                    } else {
                        lastAtivadoEm = null
                        banner.visibility = View.GONE
                        pararSomAlertaSos()
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }
}
