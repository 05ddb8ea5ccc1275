package com.lorrerel.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

class MainActivity : AppCompatActivity() {

    lateinit var mapView: MapView
    private var isGmMap = false
    private var isStaffMap = false
    @Volatile var mapUiActive = false
    private val handler = Handler(Looper.getMainLooper())
    var quadrantConfig: QuadrantConfig? = null
    private var gridModeQuadrantes: String = "viewport"
    private var quadrantMoveRunnable: Runnable? = null
    var operatorTrajectoryTracker: OperatorTrajectoryTracker? = null
    private var syncingTrajetoUi = false
    private var alertaFeridoHold: HavokAlertaFeridoHold? = null

    private fun initLayersPanel() {
        findViewById<ImageButton>(R.id.havok_btn_voltar)?.setOnClickListener { voltarParaHome() }

        val menuHamburger = findViewById<ImageButton>(R.id.havok_btn_menu_hamburger)
        val mapBar = findViewById<View>(R.id.havok_map_bar)
        val layersPanel = findViewById<View>(R.id.havok_layers_panel)
        menuHamburger?.setOnClickListener {
            mapBar?.visibility = if (mapBar?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            // Hiding the bar also closes the layers panel and every submenu, so none stays open
            // without its bar.
            if (mapBar?.visibility == View.GONE) {
                layersPanel?.visibility = View.GONE
                esconderSubmenus()
            }
        }

        findViewById<ImageButton>(R.id.havok_menu_btn_estilo)?.setOnClickListener {
            toggleSubmenu(R.id.havok_subwrap_estilo)
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_centrar)?.setOnClickListener {
            toggleSubmenu(R.id.havok_subwrap_vista)
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_imprimir)?.setOnClickListener {
            imprimirMapa()
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_drone)?.setOnClickListener {
            if (!mapUiActive || isFinishing || isDestroyed) return@setOnClickListener
            startActivity(Intent(this, OperatorDroneStreamActivity::class.java))
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_comunicar)?.setOnClickListener {
            toggleSubmenu(R.id.havok_subwrap_comunicar)
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_status)?.setOnClickListener {
            toggleSubmenu(R.id.havok_subwrap_status)
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_buscar)?.setOnClickListener {
            abrirDialogBuscarLocalizacao()
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_localizar)?.setOnClickListener {
            // On staff and GM maps the button acts at once, and only other maps open the submenu.
            when {
                isStaffMap -> centralizarNaMinhaLocalizacaoNoMapa()
                isGmMap -> localizarOperadores()
                else -> toggleSubmenu(R.id.havok_subwrap_localizar)
            }
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_quadrantes)?.setOnClickListener {
            toggleSubmenu(R.id.havok_subwrap_quadrantes)
        }
        findViewById<ImageButton>(R.id.havok_menu_btn_camadas)?.setOnClickListener {
            layersPanel?.let { panel -> panel.visibility = if (panel.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }

        setupAlertaFeridoHold3s()

        findViewById<CheckBox>(R.id.havok_layer_zonas)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_rotulos)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_clima)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_operacoes)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_missoes)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_mercenarios)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_operadores)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_checkpoints)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_linhas)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_squads)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_props)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        findViewById<CheckBox>(R.id.havok_layer_grid)?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && quadrantConfig == null) {
                applyQuadrantesViewport()
            }
            refreshLayerVisibility()
        }
        findViewById<CheckBox>(R.id.havok_layer_trajeto)?.setOnCheckedChangeListener { _, isChecked ->
            if (syncingTrajetoUi) return@setOnCheckedChangeListener
            // Passes false because the user has already changed the box, so it is not written back
            // from here.
            setTrajetoAtivoNoApp(isChecked, false)
        }
        initSubmenuBotoes()
        initSubmenuLocalizarMapa()
        // The staff map hides the communication, status, print and drone controls, and the locate
        // button becomes "my location".
        if (isStaffMap) {
            findViewById<View>(R.id.havok_menu_btn_comunicar)?.visibility = View.GONE
            findViewById<View>(R.id.havok_menu_btn_status)?.visibility = View.GONE
            findViewById<View>(R.id.havok_menu_btn_imprimir)?.visibility = View.GONE
            findViewById<View>(R.id.havok_menu_btn_drone)?.visibility = View.GONE
            findViewById<View>(R.id.havok_subwrap_comunicar)?.visibility = View.GONE
            findViewById<View>(R.id.havok_subwrap_status)?.visibility = View.GONE
            findViewById<View>(R.id.havok_quadrantes_apoio)?.visibility = View.GONE
            findViewById<ImageButton>(R.id.havok_menu_btn_localizar)?.apply {
                setImageResource(R.drawable.minha_localizacao)
                contentDescription = "Minha localização"
            }
        }
        // GM and staff maps never use this submenu because the button acts directly.
        if (isGmMap || isStaffMap) {
            findViewById<View>(R.id.havok_subwrap_localizar)?.visibility = View.GONE
        }

        // Zoom ou deslocamento: limpa o destaque e, no modo viewport com grid ativo, reaplica os quadrantes após 400 ms.
        try {
            // If registering the listener throws, setup goes on and the quadrants are simply not
            // reapplied on movement.
            mapView.addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    clearQuadrantHighlight()
                    if (gridModeQuadrantes != "viewport") return false
                    val gridCb = findViewById<CheckBox?>(R.id.havok_layer_grid)
                    if (gridCb?.isChecked == true) {
                        // Each scroll or zoom cancels the pending run and schedules a new one, so
                        // quadrants are rebuilt only after 400 ms with no movement.
                        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }
                        quadrantMoveRunnable = Runnable {
                            // The run may fire after the screen has stopped or is finishing, so it
                            // checks the state again before rebuilding.
                            if (!mapUiActive || isFinishing || isDestroyed) {
                                quadrantMoveRunnable = null
                                return@Runnable
                            }
                            applyQuadrantesViewport()
                            quadrantMoveRunnable = null
                        }
                        quadrantMoveRunnable?.let { handler.postDelayed(it, 400) }
                    }
                    return false
                }
                override fun onZoom(event: ZoomEvent?): Boolean {
                    clearQuadrantHighlight()
                    if (gridModeQuadrantes != "viewport") return false
                    val gridCb = findViewById<CheckBox?>(R.id.havok_layer_grid)
                    if (gridCb?.isChecked == true) {
                        // Same 400 ms debounce as for scrolling, sharing one pending runnable so
                        // zoom and scroll cancel each other.
                        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }
                        quadrantMoveRunnable = Runnable {
                            if (!mapUiActive || isFinishing || isDestroyed) {
                                quadrantMoveRunnable = null
                                return@Runnable
                            }
                            applyQuadrantesViewport()
                            quadrantMoveRunnable = null
                        }
                        quadrantMoveRunnable?.let { handler.postDelayed(it, 400) }
                    }
                    return false
                }
            })
        } catch (_: Throwable) { }

        findViewById<View?>(R.id.havok_alerta_ferido_banner)?.setOnClickListener { alertaFeridoDesativar() }

        val jid = getJogoIdAtual()
        // Polling starts only when there is a positive game id.
        if (jid > 0) {
            startAlertaFeridoPolling()
        }
    }

    private fun setTrajetoAtivoNoApp(ativo: Boolean, refletirCheckbox: Boolean = true): Boolean {
        // ok is false when there is no tracker or setAtivo does not return true.
        val ok = operatorTrajectoryTracker?.setAtivo(ativo) == true
        if (refletirCheckbox) {
            val cb = findViewById<CheckBox?>(R.id.havok_layer_trajeto)
            // The box is changed only when it differs from the real result, and the flag is held
            // around the change so the listener ignores it.
            if (cb != null && cb.isChecked != ok) {
                syncingTrajetoUi = true
                cb.isChecked = ok
                syncingTrajetoUi = false
            }
        }
        return ok
    }

    private fun voltarParaHome() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val tipo = prefs.getString("tipo", "") ?: ""
        val intent = when {
            // GM and staff maps take priority over the stored type, and a missing type falls back
            // to the operator home.
            isGmMap -> Intent(this, GmOperacaoActivity::class.java)
            isStaffMap -> Intent(this, StaffHomeActivity::class.java)
            tipo == "comando" -> Intent(this, ComandoHomeActivity::class.java)
            else -> Intent(this, OperatorHomeActivity::class.java)
        }
        // CLEAR_TOP with SINGLE_TOP reuses a home screen already in the stack instead of stacking
        // a new one, and this screen then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Botão alerta de ferido: manter pressionado ativa o alerta; soltar ou cancelar interrompe.
     */
    private fun setupAlertaFeridoHold3s() {
        // The hold gets a check of whether the map screen is still active and not finishing.
        alertaFeridoHold = HavokAlertaFeridoHold(this, handler) {
            mapUiActive && !isFinishing && !isDestroyed
        }
        // The hold is created even without the button, so voice activation can still use it.
        val btn = findViewById<ImageButton>(R.id.havok_btn_alerta_ferido) ?: return
        btn.setOnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    alertaFeridoHold?.start { alertaFeridoAtivar() }
                    // Returning true on DOWN takes the gesture, so the later UP or CANCEL reaches
                    // this listener.
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    alertaFeridoHold?.cancel()
                    true
                }
                else -> false
            }
        }
    }

    private fun alertaFeridoRealAtivarPorVoz(): Boolean {
        // Without a positive game id nothing is started, and false tells the caller so.
        if (getJogoIdAtual() <= 0) return false
        alertaFeridoHold?.start { alertaFeridoAtivar() }
        return true
    }

}
