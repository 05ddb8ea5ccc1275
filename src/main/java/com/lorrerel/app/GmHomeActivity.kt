/*
 * Builds the Game Master home screen. onCreate wires the slide-out menu, the module cards, a long
 * press on the logo that edits the stored API base URL, and the voice button, then starts one
 * background fetch of the home status. carregarCentroComando runs buscarHomeStatus off the main
 * thread and hands its JSONObject, or null, to aplicarStatus on the UI thread. aplicarStatus turns
 * that JSON into LED strips, colored badges, the latency ring, alert dots and a text list of
 * recent actions. On null it calls aplicarMock, which builds an all-OFFLINE object and feeds it
 * back into aplicarStatus.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceHomeBinding
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tela inicial do Game Master.
 *
 * - Logo HAVOK + botão menu (Perfil / Assinatura / Sair e demais telas)
 * - Card "Centro de Comando": Sistema, Conexão e Estabilidade (máx 5 LEDs, label "N/5")
 * - Latência: anel de status
 * - Módulos com badges e LEDs
 * - Alertas 24h e últimas ações
 *
 * Atualização: ao entrar na Activity (onCreate).
 */
class GmHomeActivity : HavokBaseActivity() {

    /**
     * Voice button controller created at the end of onCreate. It is nullable so onDestroy can
     * detach it and drop the reference, and permission results are forwarded to it only while it
     * is set.
     */
    private var voiceFab: HavokVoiceFabController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_home)

        LogoLoader.load(this, findViewById<ImageView>(R.id.gm_logo))
        // A long press on the logo opens mostrarConfigServidor, which changes the stored API base
        // URL.
        findViewById<ImageView>(R.id.gm_logo).setOnLongClickListener { mostrarConfigServidor(); true }

        val menuPanel = findViewById<View>(R.id.gm_menu_panel)
        val menuBtn = findViewById<ImageButton>(R.id.gm_menu_toggle)
        // The shadow tint properties exist only from API 29 (Q), so older devices keep the default
        // shadow color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            menuBtn.outlineAmbientShadowColor = ContextCompat.getColor(this, R.color.havok_accent)
            menuBtn.outlineSpotShadowColor = ContextCompat.getColor(this, R.color.havok_accent)
        }
        // Gives press feedback: elevation drops to 1 px on touch-down and returns to 4 dp on
        // release or cancel (4 × density, so 8 px at density 2.0). Returning false leaves the
        // event unconsumed, so the click listener below still fires.
        menuBtn.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> menuBtn.elevation = 1f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                    menuBtn.elevation = 4 * resources.displayMetrics.density
            }
            false
        }
        menuBtn.setOnClickListener {
            // Any state other than VISIBLE, including INVISIBLE, counts as closed and becomes
            // VISIBLE.
            menuPanel.visibility = if (menuPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // Each menu entry hides the panel before navigating, so the panel is closed when the user
        // comes back to this screen. The Início entry only closes it.
        findViewById<View>(R.id.gm_btn_inicio).setOnClickListener { menuPanel.visibility = View.GONE }
        findViewById<View>(R.id.gm_btn_perfil).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmPerfilActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_assinatura).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmAssinaturaActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_operacao).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmOperacaoActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_solicitacoes).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmSolicitacoesActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_convocacoes).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmConvocoesActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_jogos).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmJogosActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_relatorios).setOnClickListener {
            menuPanel.visibility = View.GONE
            // The reports entry opens the games summary screen and passes the localized menu title
            // in the titulo_extra extra.
            startActivity(Intent(this, GmPainelResumoJogosActivity::class.java).putExtra("titulo_extra", getString(R.string.gm_menu_relatorios)))
        }
        findViewById<View>(R.id.gm_btn_chat).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmTelegramCanaisActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_operadores).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmOperadoresActivity::class.java))
        }
        findViewById<View>(R.id.gm_btn_staff).setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, GmStaffsActivity::class.java))
        }
        // Unlike the other entries, Sair does not hide the panel first; it calls performLogout
        // directly.
        findViewById<View>(R.id.gm_btn_sair).setOnClickListener { performLogout() }

        // Every module card uses the same inner ids (gm_module_name, gm_module_icon), so each
        // lookup is scoped to its card. The ?. calls skip any card or child missing from the
        // layout.
        listOf(
            Triple(R.id.gm_mod_mapa, getString(R.string.gm_module_map), R.drawable.ic_menu_map),
            Triple(R.id.gm_mod_missoes, getString(R.string.gm_module_missions), R.drawable.ic_menu_target),
            Triple(R.id.gm_mod_operacoes, getString(R.string.gm_module_operations), R.drawable.ic_menu_chart),
            Triple(R.id.gm_mod_eventos, getString(R.string.gm_module_events), R.drawable.ic_menu_bell),
            Triple(R.id.gm_mod_chat, getString(R.string.gm_module_chat), R.drawable.ic_menu_headset),
            Triple(R.id.gm_mod_usuarios, getString(R.string.gm_module_users), R.drawable.ic_menu_id)
        ).forEach { (id, label, iconRes) ->
            findViewById<View>(id)?.let { card ->
                card.findViewById<TextView>(R.id.gm_module_name)?.text = label
                card.findViewById<ImageView>(R.id.gm_module_icon)?.setImageResource(iconRes)
            }
        }
        // Card Chat abre o mesmo fluxo de Chat do menu
        findViewById<View>(R.id.gm_mod_chat)?.setOnClickListener {
            startActivity(Intent(this, GmTelegramCanaisActivity::class.java))
        }
        // Card Mapa abre o seletor de mapas
        findViewById<View>(R.id.gm_mod_mapa)?.setOnClickListener {
            menuPanel.visibility = View.GONE
            startActivity(Intent(this, MapaSelecionarActivity::class.java))
        }
        // Cards de módulo abrem as telas do módulo (o comando de voz clica nestes ids)
        findViewById<View>(R.id.gm_mod_missoes)?.setOnClickListener { startActivity(Intent(this, GmMissoesActivity::class.java)) }
        findViewById<View>(R.id.gm_mod_operacoes)?.setOnClickListener { startActivity(Intent(this, GmOperacoesActivity::class.java)) }
        findViewById<View>(R.id.gm_mod_eventos)?.setOnClickListener { startActivity(Intent(this, GmEventosActivity::class.java)) }
        findViewById<View>(R.id.gm_mod_usuarios)?.setOnClickListener { startActivity(Intent(this, GmOperadoresActivity::class.java)) }

        // Runs after all listeners are set. The result arrives asynchronously, so until then the
        // views show what the layout defines.
        carregarCentroComando()

        // Sem plano que permita operar jogos (regra gravada no login), a voz da HOME fica bloqueada.
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        voiceFab = HavokVoiceHomeBinding.attachFab(
            this,
            HavokVoiceHomeBinding.gmHomeHost(this) {
                !prefs.getBoolean(GamemasterRegraHelper.PREFS_GM_PODE_OPERAR_JOGOS, false)
            }
        )
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy and clears the field, so later permission callbacks find
        // nothing to forward.
        voiceFab?.detach()
        voiceFab = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The base handling runs first, then the voice controller receives the request code and
        // results.
        voiceFab?.onRequestPermissionsResult(requestCode, grantResults)
    }

    /** Busca GET /api/gm/home_status.php em background e atualiza a tela. */
    private fun carregarCentroComando() {
        // The network call blocks this worker thread, not the UI thread. aplicarStatus touches
        // views, so it is posted back with runOnUiThread.
        Thread {
            val json = buscarHomeStatus()
            runOnUiThread { aplicarStatus(json) }
        }.start()
    }

    /** Chama a API home_status.php e retorna o JSON se "ok" for true, ou null caso contrário ou em erro. */
    private fun buscarHomeStatus(): JSONObject? {
        // Every failure path returns null: a malformed base URL, a connect or read timeout (8 s
        // each), an empty or non-JSON body, or an object whose ok flag is missing or false.
        return try {
            val base = ApiConfig.getBaseUrl(this)
            val url = URL("$base/api/gm/home_status.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000

            val text = try {
                val responseCode = conn.responseCode
                // Non-2xx bodies are still read from errorStream and parsed. A server error whose
                // body has ok set to false ends as null through the ok check. A missing error
                // stream gives an empty string, which makes JSONObject throw and also leads to
                // null.
                if (responseCode in 200..299) {
                    conn.inputStream.bufferedReader().readText()
                } else {
                    conn.errorStream?.bufferedReader()?.readText() ?: ""
                }
            } finally {
                // Disconnecting runs whether or not the body was read into text.
                conn.disconnect()
            }

            val obj = JSONObject(text)
            // Returns the whole object; aplicarStatus reads sistema, conexao, estabilidade and the
            // other sections from it.
            if (obj.optBoolean("ok", false)) obj else null
        } catch (e: Exception) {
            null
        }
    }

    /** Preenche a UI com o JSON da API ou com mock se json for null. */
    private fun aplicarStatus(json: JSONObject?) {
        // Any failure (timeout, bad JSON, "ok" false) renders the mock, so the screen shows every
        // status OFFLINE. Latency shows a dash and the ring is "warn".
        if (json == null) {
            aplicarMock()
            return
        }

        // Missing sections become empty objects, so each optX below falls back to its default
        // instead of throwing. For example, a response with no sistema object shows 5 LEDs, status
        // OPERACIONAL and class ok.
        val sistema = json.optJSONObject("sistema") ?: JSONObject()
        val conexao = json.optJSONObject("conexao") ?: JSONObject()
        val estabilidade = json.optJSONObject("estabilidade") ?: JSONObject()
        // -1 marks latency as unknown: the ring then uses warn and the value shows the dash
        // string.
        val latenciaMs = json.optInt("latencia_ms", -1)
        json.optDouble("latencia_bar", 0.6)  // lido mas não usado na UI
        val modulos = json.optJSONObject("modulos") ?: JSONObject()
        val alertas = json.optJSONObject("alertas") ?: JSONObject()
        val ultimasAcoes: JSONArray? = json.optJSONArray("ultimas_acoes")

        // Segments light when their index is below the count, so 7 lights all five and 0 or a
        // negative value lights none. The label receives the number exactly as sent.
        val ledSistema = sistema.optInt("led", 5)
        val ledConexao = conexao.optInt("led", 5)
        val ledEstabilidade = estabilidade.optInt("led", 5)

        // Five ids per strip in display order; a segment's position in the list decides whether it
        // lights.
        val segSistema = listOf(R.id.gm_led_sistema_1, R.id.gm_led_sistema_2, R.id.gm_led_sistema_3, R.id.gm_led_sistema_4, R.id.gm_led_sistema_5)
        val segConexao = listOf(R.id.gm_led_conexao_1, R.id.gm_led_conexao_2, R.id.gm_led_conexao_3, R.id.gm_led_conexao_4, R.id.gm_led_conexao_5)
        val segEstabilidade = listOf(R.id.gm_led_estabilidade_1, R.id.gm_led_estabilidade_2, R.id.gm_led_estabilidade_3, R.id.gm_led_estabilidade_4, R.id.gm_led_estabilidade_5)

        // The same classe value colors both the strip and its badge text, so the two always match.
        setLedStrip(segSistema, ledSistema, sistema.optString("classe", "ok"))
        findViewById<TextView>(R.id.gm_led_sistema_label)?.text = getString(R.string.gm_home_led_fraction, ledSistema)
        findViewById<TextView>(R.id.gm_badge_sistema)?.let { tv ->
            tv.text = badgeLabel(sistema.optString("status", "OPERACIONAL"))
            aplicarClasseBadge(tv, "", sistema.optString("classe", "ok"))
        }

        setLedStrip(segConexao, ledConexao, conexao.optString("classe", "ok"))
        findViewById<TextView>(R.id.gm_led_conexao_label)?.text = getString(R.string.gm_home_led_fraction, ledConexao)
        findViewById<TextView>(R.id.gm_badge_conexao)?.let { tv ->
            tv.text = badgeLabel(conexao.optString("status", "OK"))
            aplicarClasseBadge(tv, "", conexao.optString("classe", "ok"))
        }

        setLedStrip(segEstabilidade, ledEstabilidade, estabilidade.optString("classe", "ok"))
        findViewById<TextView>(R.id.gm_led_estabilidade_label)?.text = getString(R.string.gm_home_led_fraction, ledEstabilidade)
        findViewById<TextView>(R.id.gm_badge_estabilidade)?.let { tv ->
            tv.text = badgeLabel(estabilidade.optString("status", "ALTA"))
            aplicarClasseBadge(tv, "", estabilidade.optString("classe", "ok"))
        }

        // Thresholds in ms: negative is warn, 0–80 is ok, 81–180 is warn and above 180 is critico.
        // For example, 120 ms gives warn and 250 ms gives critico.
        val classeLat = when {
            latenciaMs < 0 -> "warn"
            latenciaMs <= 80 -> "ok"
            latenciaMs <= 180 -> "warn"
            else -> "critico"
        }
        setLatenciaRing(classeLat)
        findViewById<TextView>(R.id.gm_latencia_valor)?.text = if (latenciaMs >= 0) latenciaMs.toString() else getString(R.string.gm_common_dash)

        // The names are the JSON keys under modulos, accents included. They are zipped by position
        // with the card ids, so both lists, and the list in aplicarMock, must keep the same order.
        val nomesModulos = listOf("Mapa", "Missões", "Operações", "Eventos", "Chat", "Usuários")
        val idsModulos = listOf(R.id.gm_mod_mapa, R.id.gm_mod_missoes, R.id.gm_mod_operacoes, R.id.gm_mod_eventos, R.id.gm_mod_chat, R.id.gm_mod_usuarios)
        nomesModulos.zip(idsModulos).forEach { (nome, vid) ->
            val m = modulos.optJSONObject(nome) ?: JSONObject().apply {
                put("status", "OFFLINE"); put("classe", "critico"); put("led", 1)
            }
            val statusMod = m.optString("status", "OFFLINE")
            val classeMod = m.optString("classe", "critico")
            val ledMod = m.optInt("led", 1)
            findViewById<View>(vid)?.let { card ->
                card.findViewById<TextView>(R.id.gm_module_badge)?.let { tv ->
                    tv.text = statusMod
                    aplicarClasseBadge(tv, statusMod, classeMod)
                }
                // LED views are looked up inside each card because all cards share the same inner
                // ids. Missing views come back null and setLedStripViews skips them.
                val s1 = card.findViewById<View>(R.id.gm_module_led_1)
                val s2 = card.findViewById<View>(R.id.gm_module_led_2)
                val s3 = card.findViewById<View>(R.id.gm_module_led_3)
                val s4 = card.findViewById<View>(R.id.gm_module_led_4)
                val s5 = card.findViewById<View>(R.id.gm_module_led_5)
                setLedStripViews(listOf(s1, s2, s3, s4, s5), ledMod, classeMod)
                card.findViewById<TextView>(R.id.gm_module_led_label)?.text = getString(R.string.gm_home_led_fraction, ledMod)
            }
        }

        val total = alertas.optInt("total", 0)
        val falhaAuth = alertas.optInt("falha_auth", 0)
        // When the server omits classe, it is derived from total: any alert gives warn, none gives
        // ok.
        val classeAlertas = alertas.optString("classe", if (total > 0) "warn" else "ok")

        setAlertasDots(classeAlertas)

        findViewById<TextView>(R.id.gm_alertas_badge)?.text = if (total <= 0) getString(R.string.gm_home_no_alerts) else getString(R.string.gm_home_alerts_count, total)
        // Uses the same mapping as aplicarClasseBadge: any class other than ok or warn is colored
        // critico.
        findViewById<TextView>(R.id.gm_alertas_badge)?.setTextColor(
            ContextCompat.getColor(this, when (classeAlertas) {
                "ok" -> R.color.gm_ok
                "warn" -> R.color.gm_warn
                else -> R.color.gm_critico
            })
        )

        val detalhes = findViewById<View>(R.id.gm_alertas_detalhes)
        // The details block shows when either counter is positive. For example, total 0 with
        // falha_auth 3 shows 0 critical errors and 3 auth failures.
        if (total > 0 || falhaAuth > 0) {
            detalhes?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.gm_alertas_erros)?.text = getString(R.string.gm_home_errors_critical_24h, total)
            findViewById<TextView>(R.id.gm_alertas_falha_auth)?.text = falhaAuth.toString()
        } else {
            detalhes?.visibility = View.GONE
        }

        // Each action becomes one line: the message, two spaces, then the time or --:--.
        val sb = StringBuilder()
        if (ultimasAcoes != null && ultimasAcoes.length() > 0) {
            for (i in 0 until ultimasAcoes.length()) {
                val item = ultimasAcoes.optJSONObject(i)
                val msg = item?.optString("mensagem", "") ?: ""
                val criado = item?.optString("criado_em", "") ?: ""
                // Characters 11 to 15 of criado_em are taken as the hour and minute. Strings
                // shorter than 16 characters, and entries that are not objects, show --:--.
                val hora = if (criado.length >= 16) criado.substring(11, 16) else "--:--"
                sb.append("$msg  $hora\n")
            }
        }
        // trim drops the final newline. A missing or empty array leaves the builder empty, so the
        // no-recent text is shown instead.
        findViewById<TextView>(R.id.gm_ultimas_acoes)?.text = sb.toString().trim().ifEmpty { getString(R.string.gm_home_no_recent) }
    }

    /**
     * Maps known status words to localized strings, ignoring case and accepting the accented and
     * plain forms; unknown values are shown unchanged.
     */
    private fun badgeLabel(raw: String): String {
        return when (raw.uppercase()) {
            "OPERACIONAL" -> getString(R.string.gm_status_operational)
            "OK" -> getString(R.string.gm_status_ok)
            "ALTA" -> getString(R.string.gm_status_high)
            "MEDIA", "MÉDIA" -> getString(R.string.gm_status_medium)
            "BAIXA" -> getString(R.string.gm_status_low)
            "ATENCAO", "ATENÇÃO" -> getString(R.string.gm_status_attention)
            "OFFLINE" -> getString(R.string.gm_status_offline)
            else -> raw
        }
    }

    private fun aplicarClasseBadge(tv: TextView, status: String, classe: String) {
        // Only classe decides the color. Any value other than ok or warn, including an empty
        // string, is critico.
        val color = when (classe) {
            "ok" -> ContextCompat.getColor(this, R.color.gm_ok)
            "warn" -> ContextCompat.getColor(this, R.color.gm_warn)
            else -> ContextCompat.getColor(this, R.color.gm_critico)
        }
        tv.setTextColor(color)
    }

    /**
     * Lights the first n segments in the class color and turns the rest off. For example, n = 3
     * with warn gives three warn segments and two off. Ids missing from the layout are skipped.
     */
    private fun setLedStrip(ledIds: List<Int>, n: Int, classe: String) {
        val cor = when (classe) {
            "ok" -> R.drawable.gm_led_seg_on
            "warn" -> R.drawable.gm_led_seg_warn
            else -> R.drawable.gm_led_seg_critico
        }
        ledIds.forEachIndexed { i, id ->
            findViewById<View>(id)?.setBackgroundResource(
                if (i < n) cor else R.drawable.gm_led_seg_off
            )
        }
    }

    /**
     * Follows the same rule as setLedStrip, but takes views already found inside a module card,
     * since those ids repeat across cards.
     */
    private fun setLedStripViews(views: List<View?>, n: Int, classe: String) {
        val cor = when (classe) {
            "ok" -> R.drawable.gm_led_seg_on
            "warn" -> R.drawable.gm_led_seg_warn
            else -> R.drawable.gm_led_seg_critico
        }
        views.forEachIndexed { i, v ->
            v?.setBackgroundResource(if (i < n) cor else R.drawable.gm_led_seg_off)
        }
    }

    private fun setLatenciaRing(classe: String) {
        // Any class other than ok or warn falls to the critical ring.
        val res = when (classe) {
            "ok" -> R.drawable.gm_ring_ok
            "warn" -> R.drawable.gm_ring_warn
            else -> R.drawable.gm_ring_critico
        }
        findViewById<View>(R.id.gm_latencia_ring)?.setBackgroundResource(res)
    }

    /**
     * Exactly one dot lights for ok, warn or critico; any other class leaves all three off.
     */
    private fun setAlertasDots(classe: String) {
        val ok = classe == "ok"
        val warn = classe == "warn"
        val critico = classe == "critico"
        findViewById<ImageView>(R.id.gm_alertas_dot_ok)?.setImageResource(if (ok) R.drawable.gm_dot_ok else R.drawable.gm_dot_off)
        findViewById<ImageView>(R.id.gm_alertas_dot_warn)?.setImageResource(if (warn) R.drawable.gm_dot_warn else R.drawable.gm_dot_off)
        findViewById<ImageView>(R.id.gm_alertas_dot_critico)?.setImageResource(if (critico) R.drawable.gm_dot_critico else R.drawable.gm_dot_off)
    }

    private fun aplicarMock() {
        // Builds an object shaped like a real response: every status is OFFLINE and critico with
        // one LED, latency -1, and no alerts or actions. The object is non-null, so aplicarStatus
        // draws it without calling back here.
        val mock = JSONObject().apply {
            put("ok", true)
            put("sistema", JSONObject().apply { put("status", "OFFLINE"); put("classe", "critico"); put("led", 1) })
            put("conexao", JSONObject().apply { put("status", "OFFLINE"); put("classe", "critico"); put("led", 1) })
            put("estabilidade", JSONObject().apply { put("status", "OFFLINE"); put("classe", "critico"); put("led", 1) })
            put("latencia_ms", -1)
            put("latencia_bar", 0.6)
            put("modulos", JSONObject().apply {
                listOf("Mapa", "Missões", "Operações", "Eventos", "Chat", "Usuários").forEach { nome ->
                    put(nome, JSONObject().apply { put("status", "OFFLINE"); put("classe", "critico"); put("bar", 0.9); put("led", 1) })
                }
            })
            put("alertas", JSONObject().apply { put("total", 0); put("falha_auth", 0); put("classe", "ok") })
            put("ultimas_acoes", org.json.JSONArray())
        }
        aplicarStatus(mock)
    }

    private fun mostrarConfigServidor() {
        val ctx = this
        // The field is prefilled with the stored base URL, or a fixed address when the stored
        // value is blank.
        val atual = ApiConfig.getBaseUrl(ctx).ifBlank { "https://api.example" }
        val input = EditText(ctx).apply {
            setText(atual)
            hint = "https://api.example"
            // Padding is in raw pixels: 48 left and right, 32 top and bottom.
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.gm_url_da_api))
            .setMessage(getString(R.string.gm_url_base_da_api_ex_httpshavoksystemcom_n))
            .setView(input)
            .setPositiveButton(getString(R.string.gm_common_save)) { _, _ ->
                val url = input.text.toString().trim()
                // The text is trimmed and stored only when non-empty. Nothing is refetched here;
                // carregarCentroComando runs only from onCreate, so the status card keeps its
                // current data until the activity is created again.
                if (url.isNotEmpty()) {
                    ApiConfig.setBaseUrl(ctx, url)
                    Toast.makeText(ctx, getString(R.string.gm_api_url), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }
}
