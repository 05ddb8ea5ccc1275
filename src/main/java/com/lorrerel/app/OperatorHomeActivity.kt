/*
 * Operator home screen. It has a menu of entries that open game and account screens, a summary of
 * the operator's profile and access state, a biometric-unlock checkbox, and a list of nearby games
 * that accept join requests. Access comes from flags stored in the "havok" preferences through
 * OperadorRegraHelper. aplicarRegra paints them, liberado checks them before a game entry opens,
 * and onResume refreshes them from the server. The nearby list runs carregarMarketplace (one
 * position fix, falling back after 10 s), then fetchEventosComCoordenadas (POST with radius and
 * filters), then linhaEvento rows whose button calls participar. The worker threads update views
 * through runOnUiThread.
 */
package com.lorrerel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceHomeBinding

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen for an operator session (HavokPostLogin, CompleteCadastroActivity,
 * EmergencyAccessActivity and the map's back button open it).
 */
class OperatorHomeActivity : HavokBaseActivity() {

    private var voiceFab: HavokVoiceFabController? = null
    /**
     * A getter, so every use reads the preferences afresh and sees values written since the last
     * access.
     */
    private val prefs get() = getSharedPreferences("havok", Context.MODE_PRIVATE)
    /**
     * Handed, together with raioDebounceHandler, to the radius listener. onDestroy removes
     * whatever Runnable this holds from that handler, so a queued reload cannot run after
     * destruction.
     */
    private val raioDebounceRunnable = Ref.ObjectRef<Runnable?>()
    private val raioDebounceHandler = Handler(Looper.getMainLooper())
    /**
     * These views are assigned in onCreate before the first carregarEventos. The top-level
     * functions receive them as arguments instead of reading fields.
     */
    private lateinit var statusText: TextView
    private lateinit var listContainer: LinearLayout
    private lateinit var spinnerTipo: Spinner
    private lateinit var spinnerStatus: Spinner
    private lateinit var raioSeek: SeekBar

    /** The profile edit and the photo change both answer RESULT_OK; the summary is then reloaded. */
    private val perfilResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) carregarPerfil()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_home)
        LogoLoader.load(this, findViewById(R.id.operator_logo))

        val menuPanel = findViewById<View>(R.id.operator_menu_panel)
        findViewById<ImageButton>(R.id.operator_menu_toggle).setOnClickListener {
            menuPanel.visibility = if (menuPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // Each entry closes the menu first, so it is hidden when the user comes back.
        fun entrada(id: Int, acao: () -> Unit) = findViewById<View>(id).setOnClickListener {
            menuPanel.visibility = View.GONE
            acao()
        }
        fun abrir(cls: Class<*>) = startActivity(Intent(this, cls))
        // Início only closes the menu.
        entrada(R.id.operator_btn_inicio) { }
        // The map and marker entries need platform access and also the GM's authorisation; the
        // toast names whichever is missing.
        entrada(R.id.operator_btn_mapa) { if (liberado(R.string.operador_home_map_after_auth)) abrirMapa() }
        entrada(R.id.operator_btn_marcadores) {
            if (liberado(R.string.operador_home_map_after_auth)) abrir(MapaPlanoOperadorActivity::class.java)
        }
        entrada(R.id.operator_btn_missoes) {
            if (liberado(R.string.operador_home_missions_after_auth)) abrir(OperatorMissoesActivity::class.java)
        }
        // These entries need platform access only.
        entrada(R.id.operator_btn_chat) { if (liberado()) abrir(OperatorChatActivity::class.java) }
        entrada(R.id.operator_btn_ordens) { if (liberado()) abrir(OperatorOrdensActivity::class.java) }
        entrada(R.id.operator_btn_drones) { if (liberado()) abrir(OperatorDronesActivity::class.java) }
        entrada(R.id.operator_btn_props) { if (liberado()) abrir(OperatorPropsActivity::class.java) }
        entrada(R.id.operator_btn_lora) { if (liberado()) abrir(LoraVincularActivity::class.java) }
        // From here on the entries open without any access check.
        entrada(R.id.operator_btn_convocacao) { abrir(OperatorConvocoesActivity::class.java) }
        entrada(R.id.operator_btn_notificacoes) { abrir(OperatorNotificacoesActivity::class.java) }
        entrada(R.id.operator_btn_solicitacoes) { abrir(OperatorSolicitacoesActivity::class.java) }
        entrada(R.id.operator_btn_entrar_jogo) { abrir(OperatorSolicitarEntradaActivity::class.java) }
        entrada(R.id.operator_btn_status) { abrir(OperatorStatusActivity::class.java) }
        entrada(R.id.operator_btn_assinatura) { abrir(OperatorAssinaturaActivity::class.java) }
        entrada(R.id.operator_btn_ajuste_campo) { abrir(OperatorAjusteCampoActivity::class.java) }
        entrada(R.id.operator_btn_suporte) { abrir(OperatorSuporteActivity::class.java) }
        entrada(R.id.operator_btn_setores) {
            startActivity(
                Intent(this, OperatorSimpleActivity::class.java)
                    .putExtra(OperatorSimpleActivity.EXTRA_TITLE, getString(R.string.operador_menu_sectors))
            )
        }
        // Launched through perfilResult, so a saved profile reloads the summary.
        entrada(R.id.operator_btn_perfil) { perfilResult.launch(Intent(this, OperatorEditarPerfilActivity::class.java)) }
        // The photo button sits outside the menu and is wired directly, not through entrada.
        findViewById<View>(R.id.operator_home_btn_foto).setOnClickListener {
            perfilResult.launch(Intent(this, OperatorEditarFotoActivity::class.java))
        }
        entrada(R.id.operator_btn_voltar_jogo) { voltarAoJogo() }
        entrada(R.id.operator_btn_sair_jogo) { confirmarSairDoJogo() }
        findViewById<View>(R.id.operator_btn_sair).setOnClickListener { performLogout() }

        val bioCheck = findViewById<CheckBox>(R.id.operator_home_bio_check)
        // The stored state is restored before the listener is attached, so it does not trigger
        // enabling or disabling.
        applyBioCheckedFromPrefs(this, bioCheck)
        setupBioListener(bioCheck, this)
        // A key invalidated since (new fingerprint): this password sign-in seals the session again, once.
        if (HavokBiometricSession.needsReEncryption(this)) {
            HavokBiometricSession.markReEncryptAttempted()
            HavokBiometricSession.enableBiometricUnlock(this, OperatorHomeBioCallback(this, bioCheck))
        }

        statusText = findViewById(R.id.operator_home_eventos_status)
        listContainer = findViewById(R.id.operator_home_eventos_lista)
        spinnerTipo = findViewById(R.id.operator_home_spinner_tipo)
        spinnerStatus = findViewById(R.id.operator_home_spinner_status)
        raioSeek = findViewById(R.id.operator_home_raio)
        // Spinner positions index TIPOS and STATUS in the companion object, so these label arrays
        // and those value arrays must stay in the same order and length.
        for ((sp, labels) in listOf(spinnerTipo to R.array.operador_home_tipo_labels, spinnerStatus to R.array.operador_home_status_labels)) {
            sp.adapter = ArrayAdapter(this, R.layout.spinner_item_havok, resources.getStringArray(labels)).apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
            }
        }
        // The listener gets every view carregarMarketplace needs, plus the debounce handler and
        // the Runnable slot that onDestroy cancels.
        raioSeek.setOnSeekBarChangeListener(
            OperatorHomeRadiusSeekListener(
                findViewById(R.id.operator_home_raio_valor), this, raioDebounceRunnable, raioDebounceHandler,
                statusText, listContainer, spinnerTipo, spinnerStatus, raioSeek,
            )
        )
        findViewById<View>(R.id.operator_home_btn_eventos).setOnClickListener { carregarEventos() }

        carregarPerfil()
        // Without a location permission this only shows the GPS-denied text. A fine-location grant
        // from the request below loads the events later.
        carregarEventos()
        HavokAppUpdateHelper.verificarEMostrarSeNecessario(this)

        requestHavokEssentialPermissions()
        voiceFab = HavokVoiceHomeBinding.attachFab(
            this,
            HavokVoiceHomeBinding.operatorHomeHost(this)
        )
    }

    /**
     * Shows the stored access state at once, then asks the server again (the state may have
     * changed while away, e.g. after the checkout) and shows the answer.
     */
    override fun onResume() {
        super.onResume()
        // The stored state is painted at once, so the banner reflects the last rule while the
        // network answers.
        aplicarRegra()
        Thread {
            // fetchSync blocks, hence the worker thread. A null result keeps the stored flags, and
            // the repaint then shows them unchanged.
            val regra = OperadorRegraHelper.fetchSync(this)
            if (regra != null) OperadorRegraHelper.saveRegraToPrefs(this, regra)
            // Skipped when the activity is finishing or destroyed, because the thread can outlive
            // it.
            runOnUiThread { if (!isFinishing && !isDestroyed) aplicarRegra() }
        }.start()
    }

    override fun onDestroy() {
        // Cancels a radius reload still queued by the seek listener.
        raioDebounceRunnable.element?.let { raioDebounceHandler.removeCallbacks(it) }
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
        voiceFab?.onRequestPermissionsResult(requestCode, grantResults)
        // The events wait for the position: a location grant loads them.
        val local = permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Only a fine-location grant in this request reloads the events. A grant of coarse
        // location alone does not, although carregarMarketplace accepts coarse.
        if (local >= 0 && grantResults.getOrNull(local) == PackageManager.PERMISSION_GRANTED) carregarEventos()
    }

    private fun carregarEventos() =
        carregarMarketplace(this, statusText, listContainer, spinnerTipo, spinnerStatus, raioSeek)

    private fun abrirMapa() {
        // A jogo_id of 0 means no game, and MainActivity then opens without extra_jogo_id.
        val jogoId = prefs.getInt("jogo_id", 0)
        startActivity(Intent(this, MainActivity::class.java).apply {
            if (jogoId > 0) putExtra("extra_jogo_id", jogoId)
        })
    }

    /** Platform access: an active plan, a running trial or a promotional bonus (OperadorRegraHelper). */
    private fun acessoPlataforma(): Boolean =
        prefs.getBoolean(OperadorRegraHelper.PREFS_OP_ACESSO_PLATAFORMA, false) ||
            prefs.getBoolean(OperadorRegraHelper.PREFS_OP_BONUS_ATIVO, false)

    /**
     * Gate of the game entries. Without platform access it says why and offers the subscription;
     * [semAutorizacao] (map, missions) also needs the GM's authorisation in a game.
     */
    private fun liberado(semAutorizacao: Int = 0): Boolean {
        // The reason shown follows a priority: pending payment first, then ended trial, otherwise
        // subscription required.
        if (!acessoPlataforma()) {
            val motivo = when {
                prefs.getBoolean(OperadorRegraHelper.PREFS_OP_PAGAMENTO_PENDENTE, false) -> R.string.operador_home_payment_pending_menu
                prefs.getBoolean(OperadorRegraHelper.PREFS_OP_TRIAL_ENCERRADO, false) -> R.string.operador_home_trial_ended_toast
                else -> R.string.operador_home_sub_required
            }
            Toast.makeText(this, getString(motivo), Toast.LENGTH_LONG).show()
            // The dialog follows the toast in all three cases.
            OperadorRegraHelper.showTrialEncerradoDialog(this)
            return false
        }
        // The default 0 means no authorisation is needed. For example, chat passes 0 and opens
        // with platform access alone, while the map passes its message id and also needs
        // PREFS_OP_AUTORIZADO.
        if (semAutorizacao != 0 && !prefs.getBoolean(OperadorRegraHelper.PREFS_OP_AUTORIZADO, false)) {
            Toast.makeText(this, getString(semAutorizacao), Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /** Banner (payment, bonus, trial) and the game access line from the stored rule. */
    private fun aplicarRegra() {
        val banner = findViewById<TextView>(R.id.operator_home_banner)
        // The first matching case wins: pending payment, bonus (with remaining days), trial, plain
        // platform access (no banner), ended trial, otherwise subscription required. For example,
        // an active bonus with 5 days left shows the bonus banner even with a plan. A plan with no
        // bonus and no trial hides the banner.
        val texto = when {
            prefs.getBoolean(OperadorRegraHelper.PREFS_OP_PAGAMENTO_PENDENTE, false) ->
                getString(R.string.operador_home_payment_pending_banner)
            prefs.getBoolean(OperadorRegraHelper.PREFS_OP_BONUS_ATIVO, false) ->
                getString(R.string.operador_home_bonus_banner, prefs.getInt(OperadorRegraHelper.PREFS_OP_BONUS_DIAS_RESTANTES, 0))
            prefs.getBoolean(OperadorRegraHelper.PREFS_OP_DENTRO_TRIAL, false) -> getString(R.string.operador_home_trial_banner_long)
            acessoPlataforma() -> null
            prefs.getBoolean(OperadorRegraHelper.PREFS_OP_TRIAL_ENCERRADO, false) -> getString(R.string.operador_home_trial_menu_inactive)
            else -> getString(R.string.operador_home_sub_required)
        }
        banner.text = texto
        banner.visibility = if (texto == null) View.GONE else View.VISIBLE
        // The game line uses the game of the last stored rule, not jogo_id. A value of 0 or less
        // means no game context. Otherwise it shows "#id" with the active or waiting line,
        // depending on PREFS_OP_AUTORIZADO.
        val idJogo = prefs.getInt(OperadorRegraHelper.PREFS_OP_ID_JOGO_REGRA, 0)
        findViewById<TextView>(R.id.acesso_jogo_msg).text = when {
            idJogo <= 0 -> getString(R.string.operador_home_no_game_context)
            prefs.getBoolean(OperadorRegraHelper.PREFS_OP_AUTORIZADO, false) ->
                "${getString(R.string.operador_menu_game_context)}: #$idJogo\n${getString(R.string.operador_home_status_active_line)}"
            else -> "${getString(R.string.operador_menu_game_context)}: #$idJogo\n${getString(R.string.operador_home_status_waiting_line)}"
        }
    }

    /** Name, nickname, team, role and photo from perfil/obter_app. */
    private fun carregarPerfil() {
        // Without a token the summary is not loaded.
        val token = prefs.getString("token", null) ?: return
        val base = ApiConfig.getBaseUrl(this)
        Thread {
            try {
                val conn = URL("$base/api/perfil/obter_app.php").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                // A blank body becomes "{}" and fails the ok check below, leaving the summary
                // unchanged.
                val json = JSONObject(HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }.trim())
                conn.disconnect()
                if (!json.optBoolean("ok", false)) return@Thread
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    // nome_operador is preferred; when it is blank, nome is used.
                    findViewById<TextView>(R.id.operator_home_nome).text =
                        json.optString("nome_operador").ifBlank { json.optString("nome") }
                    // Only non-blank fields appear, joined by " · ". For example, apelido "K9" and
                    // equipe "Alpha" with no role give "<nickname label>: K9 · <team label>:
                    // Alpha".
                    findViewById<TextView>(R.id.operator_home_info).text = listOf(
                        R.string.operador_home_nickname to "apelido",
                        R.string.operador_home_team to "equipe",
                        R.string.operador_home_role_line to "funcao_cargo",
                    ).filter { json.optString(it.second).isNotBlank() }
                        .joinToString(" · ") { "${getString(it.first)}: ${json.optString(it.second)}" }
                    val foto = json.optString("foto_perfil").trim()
                    // foto_perfil is a file name under uploads/perfis on the same base URL. An
                    // empty value keeps the current image.
                    if (foto.isNotEmpty()) LogoLoader.loadUrl("$base/uploads/perfis/$foto", findViewById(R.id.operator_home_foto))
                }
            } catch (_: Exception) {
                // The summary keeps its placeholder; the menu works without it.
            }
        }.start()
    }

    /**
     * Returns to the game the rule authorised: asked again with that game as context, it becomes
     * jogo_id (the game of the map and the game screens).
     */
    private fun voltarAoJogo() {
        // Reads the game of the last stored rule, not jogo_id, which confirmarSairDoJogo may have
        // zeroed.
        val idJogo = prefs.getInt(OperadorRegraHelper.PREFS_OP_ID_JOGO_REGRA, 0)
        if (idJogo <= 0) {
            Toast.makeText(this, getString(R.string.operador_voltar_no_games), Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            // Asks for the rule with this game as context. A non-null answer replaces the stored
            // flags before aplicarRegra reads them.
            val regra = OperadorRegraHelper.fetchSync(this, idJogo)
            if (regra != null) OperadorRegraHelper.saveRegraToPrefs(this, regra)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                aplicarRegra()
                // Only an authorised rule with a positive game id sets jogo_id. A null answer or a
                // refusal shows the failure toast and leaves jogo_id as it was.
                if (regra != null && regra.autorizado && regra.idJogo > 0) {
                    prefs.edit().putInt("jogo_id", regra.idJogo).apply()
                    Toast.makeText(this, getString(R.string.operador_voltar_enter_confirmed_short), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, getString(R.string.operador_voltar_enter_fail), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /** Leaves the game in context (jogo_id) after a confirmation; "Voltar ao jogo" enters it again. */
    private fun confirmarSairDoJogo() {
        // With jogo_id at 0 or unset there is nothing to leave.
        if (prefs.getInt("jogo_id", 0) <= 0) {
            Toast.makeText(this, getString(R.string.operador_home_no_game_context), Toast.LENGTH_SHORT).show()
            return
        }
        // Confirming clears only jogo_id. PREFS_OP_ID_JOGO_REGRA stays, and voltarAoJogo reads it
        // to enter the game again.
        AlertDialog.Builder(this)
            .setTitle(R.string.operador_menu_leave_game_title)
            .setMessage(R.string.operador_menu_leave_game_confirm)
            .setPositiveButton(R.string.operador_menu_sair_jogo) { _, _ ->
                prefs.edit().putInt("jogo_id", 0).apply()
                Toast.makeText(this, getString(R.string.operador_home_left_game), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .showWithHavokMapStyle()
    }

    /**
     * Position 0 ("") sends no filter. For example, the type spinner at position 2 sends
     * "paintball". A position beyond the array also sends "", through getOrElse in
     * fetchEventosComCoordenadas.
     */
    companion object {
        /** Filter values sent for the spinner positions (operador_home_tipo_labels / _status_labels). */
        val TIPOS = arrayOf("", "airsoft", "paintball")
        val STATUS = arrayOf("", "planejado", "em_andamento", "ativo")
    }
}

/** Sets the box from the stored pref without firing its listener (setupBioListener re-attaches it). */
fun applyBioCheckedFromPrefs(activity: OperatorHomeActivity, bioCheck: CheckBox) {
    // The listener is removed first so setting isChecked does not call enable or disable.
    // setupBioListener must run afterwards to attach it again.
    bioCheck.setOnCheckedChangeListener(null)
    bioCheck.isChecked = activity.getSharedPreferences("havok", Context.MODE_PRIVATE)
        .getBoolean(HavokBiometricSession.PREF_BIOMETRIC_UNLOCK_ENABLED, false)
}

/** Checking asks for the fingerprint and stores the protected session; unchecking clears it. */
fun setupBioListener(bioCheck: CheckBox, activity: OperatorHomeActivity) {
    // Fires on every change of isChecked while attached, including changes made from code.
    bioCheck.setOnCheckedChangeListener { _, isChecked ->
        if (isChecked) {
            HavokBiometricSession.enableBiometricUnlock(activity, OperatorHomeBioCallback(activity, bioCheck))
        } else {
            HavokBiometricSession.disableBiometricUnlock(activity)
        }
    }
}

/**
 * One-shot position fix (10 s timeout), then the games open to requests around it
 * (fetchEventosComCoordenadas).
 */
fun carregarMarketplace(
    activity: OperatorHomeActivity,
    statusText: TextView,
    listContainer: LinearLayout,
    spinnerTipo: Spinner,
    spinnerStatus: Spinner,
    raioSeek: SeekBar,
) {
    val locMgr = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    // Either fine or coarse permission is enough to try. With no location service, or with neither
    // permission, the GPS-denied text is shown and nothing is requested.
    val permitido = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (locMgr == null || !permitido) {
        statusText.text = activity.getString(R.string.operador_home_gps_denied)
        return
    }
    statusText.text = activity.getString(R.string.operador_home_gps_loading)
    // The timeout checks this flag first and sets it, so it acts at most once. The listener
    // receives the same flag, handler and timeout.
    val callbackDone = Ref.BooleanRef()
    val handler = Handler(Looper.getMainLooper())
    // lateinit because the timeout refers to the listener, which is built after it and takes the
    // timeout as an argument.
    lateinit var listener: OperatorHomeLocationListener
    val timeoutRunnable = Runnable {
        if (callbackDone.element) return@Runnable
        callbackDone.element = true
        try {
            // Stops updates so that a fix arriving after the timeout is not delivered to this
            // listener.
            locMgr.removeUpdates(listener)
        } catch (_: Exception) {
        }
        // No fresh fix in time: the last known position is used when there is one.
        val last = try {
            // The GPS last fix is tried first, then network. A SecurityException from either
            // counts as no fix.
            locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (_: SecurityException) {
            null
        } ?: try {
            locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (_: SecurityException) {
            null
        }
        if (last != null) {
            fetchEventosComCoordenadas(
                activity, statusText, listContainer, spinnerTipo, spinnerStatus, raioSeek,
                last.latitude, last.longitude,
            )
        } else {
            statusText.text = activity.getString(R.string.operador_home_location_prompt)
        }
    }
    listener = OperatorHomeLocationListener(
        callbackDone, locMgr, handler, timeoutRunnable, activity,
        statusText, listContainer, spinnerTipo, spinnerStatus, raioSeek,
    )
    try {
        // GPS is used only with fine permission and the GPS provider enabled; otherwise network.
        // For example, coarse-only permission always uses network.
        val provider = if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED && locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        // Zero minimum time and distance ask for fixes as fast as the provider gives them.
        // Callbacks run on the main looper, where views may be touched.
        locMgr.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
    } catch (_: Exception) {
        // Without updates the timeout still falls back to the last known position.
    }
    // Posted on every call, even when requestLocationUpdates threw. 10_000 ms is the 10 s limit
    // before falling back.
    handler.postDelayed(timeoutRunnable, 10_000L)
}

/**
 * Lists the games open to join requests near (lat, lng), sending the radius (progress + 1 km)
 * and the type/status filters.
 */
fun fetchEventosComCoordenadas(
    activity: OperatorHomeActivity,
    statusText: TextView,
    listContainer: LinearLayout,
    spinnerTipo: Spinner,
    spinnerStatus: Spinner,
    raioSeek: SeekBar,
    lat: Double,
    lng: Double,
) {
    val token = activity.getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
    // Without a token a login prompt replaces the request.
    if (token == null) {
        statusText.text = activity.getString(R.string.operador_home_login_prompt)
        return
    }
    statusText.text = activity.getString(R.string.operador_home_loading_events)
    // Built on the calling thread, before the worker, so the views are read there. raio_km is
    // progress + 1: the SeekBar at 0 sends 1 km and at 49 sends 50 km.
    val body = JSONObject()
        .put("token", token)
        .put("lat", lat)
        .put("lng", lng)
        .put("raio_km", raioSeek.progress + 1)
        .put("tipo", OperatorHomeActivity.TIPOS.getOrElse(spinnerTipo.selectedItemPosition) { "" })
        .put("status", OperatorHomeActivity.STATUS.getOrElse(spinnerStatus.selectedItemPosition) { "" })
    Thread {
        try {
            val conn = URL(ApiConfig.getBaseUrl(activity) + "/api/jogo/listar_para_solicitar_app.php")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            HavokHttp.prepareJsonApiRequest(conn)
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            // The status is read before the body so the 403 check has it; the body is read even
            // for error statuses.
            val code = conn.responseCode
            val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
            conn.disconnect()
            // Trial ended / no plan: the subscription dialog instead of an error line.
            if (OperadorRegraHelper.handleTrial403FromBackground(activity, code, raw) { statusText.text = "" }) return@Thread
            // A body that is not JSON throws here and ends in the network-error branch.
            val json = JSONObject(raw.trim())
            // A missing jogos array counts as an empty list.
            val arr = json.optJSONArray("jogos") ?: JSONArray()
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                // Old rows are removed before the ok check, so an error answer also leaves the
                // list empty.
                listContainer.removeAllViews()
                if (!json.optBoolean("ok", false)) {
                    statusText.text = json.optString("erro", activity.getString(R.string.operador_home_generic_error))
                    return@runOnUiThread
                }
                if (arr.length() == 0) {
                    statusText.text = activity.getString(R.string.operador_home_no_events)
                    return@runOnUiThread
                }
                statusText.text = activity.getString(R.string.operador_home_events_title)
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped.
                    val jogo = arr.optJSONObject(i) ?: continue
                    listContainer.addView(linhaEvento(activity, jogo, listContainer))
                }
            }
        } catch (_: Exception) {
            // Any failure (connection, invalid JSON) shows the network error, and the list keeps
            // its previous rows.
            activity.runOnUiThread {
                statusText.text = activity.getString(R.string.operador_home_network_error)
            }
        }
    }.start()
}

/** One game of the list: modality, status, schedule and place, with the join request button. */
private fun linhaEvento(activity: OperatorHomeActivity, jogo: JSONObject, parent: LinearLayout): View {
    val item = LayoutInflater.from(activity).inflate(R.layout.item_jogo_solicitar, parent, false)
    item.findViewById<TextView>(R.id.item_solicitar_jogo_nome).text =
        jogo.optString("nome", activity.getString(R.string.operador_home_game_default))
    // Any tipo_jogo other than paintball, including a missing one, shows as airsoft.
    val modalidade = activity.getString(
        if (jogo.optString("tipo_jogo") == "paintball") R.string.operador_home_mod_paintball else R.string.operador_home_mod_airsoft
    )
    // Known statuses are translated and any other is shown raw. "—" appears only when the key is
    // absent.
    val status = when (jogo.optString("status")) {
        "planejado" -> activity.getString(R.string.operador_home_status_planned)
        "em_andamento" -> activity.getString(R.string.operador_home_status_in_progress)
        "ativo" -> activity.getString(R.string.operador_home_status_active)
        else -> jogo.optString("status", "—")
    }
    // Date, then the start–end hours, with blanks dropped at each level. For example, date D with
    // hours 19:00 and 23:00 gives "D 19:00–23:00". Only hora_inicio gives "D 19:00", and all blank
    // gives "—".
    val horario = listOf(jogo.optString("data_inicio"), listOf(jogo.optString("hora_inicio"), jogo.optString("hora_fim"))
        .filter { it.isNotBlank() }.joinToString("–")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "—" }
    // local_nome is used first, then endereco, then the to-be-defined text.
    val local = jogo.optString("local_nome").ifBlank { jogo.optString("endereco") }
        .ifBlank { activity.getString(R.string.operador_home_location_tbd) }
    item.findViewById<TextView>(R.id.item_solicitar_jogo_tipo).text =
        "${activity.getString(R.string.operador_home_modality)}: $modalidade · Status: $status\n" +
            "${activity.getString(R.string.operador_home_schedule)}: $horario\n" +
            "${activity.getString(R.string.operador_home_local)}: $local"
    val btn = item.findViewById<Button>(R.id.item_solicitar_btn)
    // A missing id is passed as 0, and participar rejects it with a toast.
    btn.setOnClickListener { participar(activity, jogo.optInt("id", 0), btn) }
    return item
}

/** Join request for a listed game (solicitacoes_jogo/criar_app); the GM approves it on the panel. */
private fun participar(activity: OperatorHomeActivity, idJogo: Int, btn: Button) {
    val token = activity.getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
    // Returns before touching the button when there is no token or the game id is not positive.
    if (token == null || idJogo <= 0) {
        Toast.makeText(activity, activity.getString(R.string.operador_home_select_valid_game), Toast.LENGTH_SHORT).show()
        return
    }
    // Disabled while sending, so repeated taps do not send the same request again.
    btn.isEnabled = false
    btn.text = activity.getString(R.string.operador_home_sending)
    // Back to the participate state, so the request can be sent again.
    val reativar = {
        btn.isEnabled = true
        btn.text = activity.getString(R.string.operador_home_participate)
    }
    Thread {
        try {
            val conn = URL(ApiConfig.getBaseUrl(activity) + "/api/solicitacoes_jogo/criar_app.php")
                .openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            HavokHttp.prepareJsonApiRequest(conn)
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).put("id_jogo", idJogo).toString()) }
            val code = conn.responseCode
            val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
            conn.disconnect()
            // On a trial or plan 403 the helper takes over, receiving reativar to restore the
            // button, and the rest is skipped.
            if (OperadorRegraHelper.handleTrial403FromBackground(activity, code, raw, reativar)) return@Thread
            val json = JSONObject(raw.trim())
            activity.runOnUiThread {
                // On success the button stays disabled and shows that the request was sent. The
                // server's mensagem is shown if present.
                if (json.optBoolean("ok", false)) {
                    btn.text = activity.getString(R.string.operador_home_request_sent)
                    Toast.makeText(
                        activity,
                        json.optString("mensagem", activity.getString(R.string.operador_home_request_sent)),
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    // A refused request restores the button so it can be sent again.
                    reativar()
                    Toast.makeText(
                        activity,
                        json.optString("erro", activity.getString(R.string.operador_home_send_error)),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        } catch (_: Exception) {
            activity.runOnUiThread {
                reativar()
                Toast.makeText(activity, activity.getString(R.string.operador_home_network_retry), Toast.LENGTH_SHORT).show()
            }
        }
    }.start()
}
