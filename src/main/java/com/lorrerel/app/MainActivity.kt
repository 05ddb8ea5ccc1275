/*
 * Runs the tactical map screen on osmdroid. onCreate builds the map, overlays, menus and voice
 * host; onResume sets mapUiActive and starts the location listeners, the position stream, the
 * polling loops and the layer fetches, and onPause and onDestroy stop them again. Each layer
 * follows one path: draw its cached JSON list, fetch fresh data on the single-thread
 * mapNetExecutor, save it, and redraw through runOnUiThreadWhenMapReadyForMarkers. Marker maps
 * share their keys with markerRotuloMeta, which holds each marker's label and base icon for
 * refreshLayerVisibility. Outgoing messages that fail are queued per game and resent by
 * flushPendingTelegramActionsAsync.
 */
package com.lorrerel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.isDigitsOnly
import com.caverock.androidsvg.SVG
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.lorrerel.app.guidance.MissionNavigationActivity
import com.lorrerel.app.lora.HavokLoraApiClient
import com.lorrerel.app.lora.HavokLoraForegroundHelper
import com.lorrerel.app.lora.HavokLoraMeshCache
import com.lorrerel.app.voice.HavokVoiceCommandId
import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceHomeBinding
import com.lorrerel.app.voice.HavokVoiceHost
import com.lorrerel.app.voice.HavokVoiceMapEntityMatcher
import com.lorrerel.app.voice.HavokVoiceMapTaticoBinding
import com.lorrerel.app.voice.HavokVoiceMissionFacet
import com.lorrerel.app.voice.HavokVoiceMissionNarrator
import com.lorrerel.app.voice.HavokVoiceOperatorContextParser
import com.lorrerel.app.voice.HavokVoiceOperatorNarrator
import com.lorrerel.app.voice.HavokVoiceProfile
import com.lorrerel.app.voice.HavokVoiceQuadrantHelper
import com.lorrerel.app.voice.HavokVoiceScreen
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.infowindow.InfoWindow

class MainActivity : AppCompatActivity() {

    // ─── MAPA ─────────────────────────────────────────────────────────────────
    // ---- Mapa (osmdroid) ----
    internal lateinit var mapView: MapView
    /**
     * Set once from the extra_gm_map extra. It switches the screen to the GM variant: the GM
     * location overlay and pulsing game point, no guidance callbacks in balloons, operator framing
     * on the locate button, and no offline queue for outgoing messages.
     */
    private var isGmMap = false
    /**
     * Set once from extra_staff_map. The staff variant hides the messaging, status, print and
     * drone buttons, turns the locate button into a jump to the device position, and skips squad,
     * VIP, LoRa and order polling.
     */
    private var isStaffMap = false
    /** Só habilita callbacks de localização quando a tela do mapa está ativa. */
    /** Enquanto false, não disparar carregamentos nem toques no mapa. */
    /** Evita repostar markers de checkpoints/missões quando a tela de mapa está inativa. */
    /**
     * true enquanto MainActivity está visível (onResume → onPause).
     * Runnables e callbacks verificam esta flag antes de interagir com a UI.
     */
    /**
     * Bipes, polling e sincronização da fila pendente só rodam enquanto este flag estiver ativo.
     */
    /** Indica se a UI do mapa está ativa; checada antes de tocar no mapa. */
    // Enquanto falso, nenhum comando de voz do mapa fica habilitado.
    @Volatile internal var mapUiActive = false
    /**
     * Main-looper handler shared by every delayed task in this class. onPause and onDestroy cancel
     * tasks by the exact Runnable they posted, which is why each repeating loop keeps its Runnable
     * in a field.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Current grid geometry. Null means no grid is drawn; name lookups then fail, and
     * getQuadranteAt falls back to a fixed 4x4 grid around the game marker.
     */
    internal var quadrantConfig: QuadrantConfig? = null
    /**
     * Either "viewport" or "fixo". The scroll and zoom listeners rebuild the grid only in viewport
     * mode, and the value starts as viewport so the rebuild is armed from the first time the grid
     * checkbox is ticked.
     */
    private var gridModeQuadrantes: String = "viewport"
    // Variáveis do Quadrantes
    private var quadrantMoveRunnable: Runnable? = null
    /**
     * Created in onCreate for both map variants, fed by both location listeners, and set to null
     * in onDestroy; setTrajetoAtivoNoApp treats a null tracker as a failed activation.
     */
    internal var operatorTrajectoryTracker: OperatorTrajectoryTracker? = null
    /**
     * True only while setTrajetoAtivoNoApp writes the trajectory checkbox, so the checkbox
     * listener does not call back into the tracker for a change the code itself made.
     */
    private var syncingTrajetoUi = false
    /**
     * Drives the press-and-hold injured alert. It is built in setupAlertaFeridoHold3s, started by
     * the button or by voice, and cancelled on release, on pause and on destroy.
     */
    private var alertaFeridoHold: HavokAlertaFeridoHold? = null

    /**
     * Builds the screen in a fixed order: the osmdroid configuration before the layout, the map
     * and controller before any overlay, the tap overlays before the location overlay so they sit
     * lower in the list, then the menus, the voice host, the wait-overlay timeout and the
     * permission request. Most loading waits for onResume, the only place where mapUiActive
     * becomes true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid reads its user agent and cache folders from its Configuration, so it is loaded
        // before the layout creates the MapView.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)
        // Both flags must be known before initLayersPanel, which hides buttons per variant, and
        // before the choice of location overlay a few lines below.
        isGmMap = intent.getBooleanExtra("extra_gm_map", false)
        isStaffMap = intent.getBooleanExtra("extra_staff_map", false)
        // onResume compares against this start time and skips its layer reload during the first
        // two seconds, because centring on the game already schedules the same fetches through
        // aplicarCentroEJogo.
        mapActivityStartedAtElapsed = SystemClock.elapsedRealtime()
        // Pairs each submenu wrapper with the main bar button that opens it. mostrarSubmenu reads
        // the button position through this map to line the submenu up with it, and a wrapper
        // missing here is never shown.
        submenuParaBotao = mapOf(
            R.id.havok_subwrap_estilo to R.id.havok_menu_btn_estilo,
            R.id.havok_subwrap_vista to R.id.havok_menu_btn_centrar,
            R.id.havok_subwrap_comunicar to R.id.havok_menu_btn_comunicar,
            R.id.havok_subwrap_status to R.id.havok_menu_btn_status,
            R.id.havok_subwrap_localizar to R.id.havok_menu_btn_localizar,
            R.id.havok_subwrap_quadrantes to R.id.havok_menu_btn_quadrantes,
        )
        mapView = findViewById(R.id.map)
        // Street tiles are the starting style; the style submenu swaps the source later through
        // the tile actions.
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)
        mapController = mapView.controller
        // Zoom 17 is the level this class returns to whenever it centres on the game, a person or
        // a mission.
        mapController.setZoom(17.0)
        // Bottom overlays: a tap that hits no marker closes the open balloons, except in support
        // mode, where the tap above it sends the quadrant of that point.
        mapView.overlays.add(CloseInfoWindowOnTapOverlay(mapView))
        mapView.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                // Returning false lets the tap fall through to the lower overlay, which closes
                // open balloons. A tap outside the grid also returns false and leaves the support
                // mode armed for another try.
                if (!pedirApoioQuadranteAtivo || !mapUiActive) return false
                val quadrante = getQuadranteAt(p.latitude, p.longitude) ?: return false
                // The mode is one-shot. It is cleared before the request is sent, so a second tap
                // while the first request is in flight only closes balloons.
                pedirApoioQuadranteAtivo = false
                // With the grid on, the requested cell is highlighted with its name.
                highlightQuadrantAt(p.latitude, p.longitude)
                enviarPedidoApoioQuadrante(quadrante)
                return true
            }

            // Long presses are not consumed and reach any other overlay.
            override fun longPressHelper(p: GeoPoint): Boolean = false
        }))
        // The GM map shows the GM's own dot; the other maps show the operator with heading.
        if (isGmMap) {
            // Only one of the two location overlays exists per screen. Code that reads
            // operadorLocationOverlay on the GM map therefore sees null and falls back, for
            // example to the map centre in alertaFeridoAtivar.
            gmLocationOverlay = GmLocationOverlay().also { mapView.overlays.add(it) }
        } else {
            operadorLocationOverlay = OperadorLocationOverlay().also { mapView.overlays.add(it) }
        }
        // The tracker draws on this map view and stays inactive until the trajectory checkbox or
        // setTrajetoAtivoNoApp turns it on.
        operatorTrajectoryTracker = OperatorTrajectoryTracker(mapView)
        initLayersPanel()
        setupHavokVoiceCommand()
        // Hides the wait overlay after 3.5 s even if centring never finishes, so the map is not
        // left covered.
        agendarEsconderAguardeFallback()
        // If permission is missing it is requested here. The answer continues in
        // onRequestPermissionsResult, which starts the GPS service and the listeners.
        solicitarPermissoes()
        // Centring needs mapUiActive, which onResume sets, so it runs on the next looper pass.
        handler.post { if (mapUiActive) centrarNoJogoSelecionado() }
    }

    /**
     * Wires every control of the map bar. Main buttons open submenus or act at once, each layer
     * checkbox reruns refreshLayerVisibility, controls that do not apply to the staff or GM
     * variant are hidden, and a scroll and zoom listener clears the cell highlight and rebuilds a
     * viewport grid. It runs once from onCreate, before onResume, so the click handlers check
     * mapUiActive themselves.
     */
    private fun initLayersPanel() {
        findViewById<ImageButton>(R.id.havok_btn_voltar)?.setOnClickListener { voltarParaHome() }

        val menuHamburger = findViewById<ImageButton>(R.id.havok_btn_menu_hamburger)
        val mapBar = findViewById<View>(R.id.havok_map_bar)
        val layersPanel = findViewById<View>(R.id.havok_layers_panel)
        // Closing the bar also closes the layers panel and any open submenu. Both are positioned
        // against the bar and would otherwise float alone.
        menuHamburger?.setOnClickListener {
            mapBar?.visibility = if (mapBar?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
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
            // Same guard as the other actions: a click delivered while the activity is pausing or
            // finishing starts nothing.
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
            // One button, three meanings. The staff map jumps to the device position, the GM map
            // frames every operator marker, and the operator map opens the locate submenu wired in
            // initSubmenuLocalizarMapa.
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

        // Installed before the checkboxes so the hold helper exists when the alert button receives
        // its first touch.
        setupAlertaFeridoHold3s()

        // The listener ignores the new state. refreshLayerVisibility rereads every checkbox on
        // each call, so all layers end up consistent whichever box changed.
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
        findViewById<CheckBox>(R.id.havok_layer_vip)?.setOnCheckedChangeListener { _, _ -> refreshLayerVisibility() }
        // Ticking the grid with no grid computed builds one from the current view first.
        // applyQuadrantesViewport sets this checkbox to true itself, and because the box is
        // already checked that write raises no second callback.
        findViewById<CheckBox>(R.id.havok_layer_grid)?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && quadrantConfig == null) {
                applyQuadrantesViewport()
            }
            refreshLayerVisibility()
        }
        // Calls made from setTrajetoAtivoNoApp are skipped. User clicks pass refletirCheckbox
        // false, so the listener never rewrites the box it is reacting to.
        findViewById<CheckBox>(R.id.havok_layer_trajeto)?.setOnCheckedChangeListener { _, isChecked ->
            if (syncingTrajetoUi) return@setOnCheckedChangeListener
            setTrajetoAtivoNoApp(isChecked, false)
        }
        initSubmenuBotoes()
        initSubmenuLocalizarMapa()
        // Staff users get only map viewing and their own position, so messaging, status, print,
        // drone and the support-by-quadrant button are removed and the locate button is
        // relabelled.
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
        // On these variants the locate button never opens its submenu, so the wrapper is hidden
        // for good.
        if (isGmMap || isStaffMap) {
            findViewById<View>(R.id.havok_subwrap_localizar)?.visibility = View.GONE
        }

        // Zoom ou deslocamento: limpa o destaque e, no modo viewport com grid ativo, reaplica os quadrantes após 400 ms.
        try {
            mapView.addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    clearQuadrantHighlight()
                    if (gridModeQuadrantes != "viewport") return false
                    val gridCb = findViewById<CheckBox?>(R.id.havok_layer_grid)
                    if (gridCb?.isChecked == true) {
                        // Debounce: every scroll or zoom event cancels the pending rebuild and
                        // schedules a new one. A fling of many events therefore rebuilds the grid
                        // once, 400 ms after the last event.
                        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }
                        quadrantMoveRunnable = Runnable {
                            // The 400 ms may span onPause. The runnable re-checks state and clears
                            // its own field, so onPause and onDestroy find nothing left to cancel.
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

        // Tapping the injured banner asks the server to turn the alert off. The banner is hidden
        // by that request's success or by a later poll that reports the alert inactive.
        findViewById<View?>(R.id.havok_alerta_ferido_banner)?.setOnClickListener { alertaFeridoDesativar() }

        // Alert polling is tied to a selected game; the id comes from the intent or from the saved
        // jogo_id.
        val jid = getJogoIdAtual()
        if (jid > 0) {
            startAlertaFeridoPolling()
        }
    }

    /**
     * Asks the tracker to switch on or off and returns what it reports; with no tracker the result
     * is false. When refletirCheckbox is true, the checkbox is set to the real outcome, for
     * example unticked again if the tracker refused to start, with syncingTrajetoUi raised so its
     * listener ignores the write.
     */
    private fun setTrajetoAtivoNoApp(ativo: Boolean, refletirCheckbox: Boolean = true): Boolean {
        val ok = operatorTrajectoryTracker?.setAtivo(ativo) == true
        if (refletirCheckbox) {
            val cb = findViewById<CheckBox?>(R.id.havok_layer_trajeto)
            if (cb != null && cb.isChecked != ok) {
                syncingTrajetoUi = true
                cb.isChecked = ok
                syncingTrajetoUi = false
            }
        }
        return ok
    }

    /**
     * Chooses the home screen by variant first, then by the saved user type, so a GM or staff map
     * returns to its own screen even if the stored tipo says comando.
     */
    private fun voltarParaHome() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val tipo = prefs.getString("tipo", "") ?: ""
        val intent = when {
            isGmMap -> Intent(this, GmOperacaoActivity::class.java)
            isStaffMap -> Intent(this, StaffHomeActivity::class.java)
            tipo == "comando" -> Intent(this, ComandoHomeActivity::class.java)
            else -> Intent(this, OperatorHomeActivity::class.java)
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the home activity in this
        // task and drops what is above it, instead of stacking a new copy; finish then removes the
        // map itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Botão alerta de ferido: manter pressionado ativa o alerta; soltar ou cancelar interrompe.
     */
    private fun setupAlertaFeridoHold3s() {
        // The lambda lets the hold helper ask at any moment whether the screen is still usable. It
        // reads the live activity state rather than a snapshot.
        alertaFeridoHold = HavokAlertaFeridoHold(this, handler) {
            mapUiActive && !isFinishing && !isDestroyed
        }
        val btn = findViewById<ImageButton>(R.id.havok_btn_alerta_ferido) ?: return
        // Returning true on ACTION_DOWN claims the gesture, which the button needs in order to
        // receive the matching UP or CANCEL that stops the hold.
        btn.setOnTouchListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    // A new action object is created on every press, so each hold carries its own
                    // reference to this activity.
                    alertaFeridoHold?.start(MainAlertaFeridoHoldAction(this))
                    true
                }
                // Release and cancel share one path: lifting the finger early and sliding off the
                // view both stop the hold.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    alertaFeridoHold?.cancel()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Voice path for the same hold action, started without a finger on the button. It returns
     * false when no game is selected, so the voice host can treat the command as failed. onPause
     * still cancels the hold.
     */
    private fun alertaFeridoRealAtivarPorVoz(): Boolean {
        if (getJogoIdAtual() <= 0) return false
        alertaFeridoHold?.start(MainAlertaFeridoHoldAction(this))
        return true
    }

    /**
     * Set in onCreate from mapView.controller; every centre and zoom call in this class goes
     * through it.
     */
    internal lateinit var mapController: IMapController

    /**
     * The active game's marker. Besides showing the game point, it is required by the
     * support-by-quadrant mode and supplies the centre of the fallback 4x4 grid in getQuadranteAt.
     */
    private var jogoMarker: Marker? = null

    /** Submenus: apenas um visível; botão principal e submenu alinhados (mesma topMargin). */
    private lateinit var submenuParaBotao: Map<Int, Int>

    /** Polling Alerta Ferido (ativo jogo selecionado). Só quando o mapa está visível. */
    // Polling do alerta de ferido
    private var alertaPollRunnable: Runnable? = null
    /** Último valor conhecido de "ativado em" do alerta ferido (limpo ao desativar). */
    private var alertaFeridoLastAtivadoEm: String? = null

    /** Quadrantes: quando true, o próximo toque no mapa pede apoio no quadrante desse ponto. */
    private var pedirApoioQuadranteAtivo: Boolean = false

    /**
     * Polls the injured-alert status every ALERTA_POLL_INTERVAL_MS (3 s) while the map is visible.
     * Each tick runs the GET on a new thread, applies the result on the UI thread, and only then
     * posts the next tick, so polls never overlap; a failed request posts the next tick from the
     * worker thread. A tick that finds no game returns without reposting, which ends the loop.
     */
    private fun startAlertaFeridoPolling() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Any earlier loop is cancelled first, so calling this twice leaves one loop running.
        val prev = alertaPollRunnable
        if (prev != null) handler.removeCallbacks(prev)
        alertaPollRunnable = object : Runnable {
            override fun run() {
                if (!mapUiActive || isFinishing || isDestroyed) return
                if (getJogoIdAtual() <= 0) return
                Thread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@Thread
                    try {
                        // A missing saved token ends this tick without reposting, so the loop
                        // stops until the next call.
                        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return@Thread
                        val jogoId = getJogoIdAtual()
                        val base = ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/')
                        // The token is URL-encoded because it travels in the query string.
                        val url = URL("$base/api/alerta_ferido/status.php?token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId")
                        val conn = (url.openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            connectTimeout = 5000
                            readTimeout = 5000
                        }
                        // An empty body becomes {} and an unparsable one an empty object. Both
                        // read as ativo false, which hides the banner and stops the siren.
                        val body = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                        conn.disconnect()
                        val obj = try { JSONObject(body.trim()) } catch (_: Exception) { JSONObject() }
                        val ativo = obj.optBoolean("ativo", false)
                        val ativadoEm = obj.optString("ativado_em", "").let { if (it.isEmpty()) null else it }
                        // Missing coordinates stay NaN. The banner and sound still start, but the
                        // map is not moved and no distance is shown.
                        val lat = if (obj.has("lat")) obj.optDouble("lat", Double.NaN) else Double.NaN
                        val lng = if (obj.has("lng")) obj.optDouble("lng", Double.NaN) else Double.NaN
                        runOnUiThread {
                            if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                            if (ativo) {
                                findViewById<View>(R.id.havok_alerta_ferido_banner)?.visibility = View.VISIBLE
                                iniciarSomAlertaFeridoLoop()
                                if (!lat.isNaN() && !lng.isNaN()) {
                                    // The map is moved only when ativado_em differs from the last
                                    // seen value. One activation therefore recentres once and
                                    // later polls leave the user free to pan; a new activation
                                    // with a new timestamp recentres again.
                                    if (ativadoEm != null && ativadoEm != alertaFeridoLastAtivadoEm) {
                                        alertaFeridoLastAtivadoEm = ativadoEm
                                        mapController.setCenter(GeoPoint(lat, lng))
                                        mapController.setZoom(17.0)
                                    }
                                    // The distance line is refreshed on every active poll, so it
                                    // follows the device as it moves toward the injured person.
                                    atualizarDistanciaDirecaoAlertaFerido(lat, lng)
                                }
                            } else {
                                // Forgetting the last activation means the next activation
                                // recentres the map again, even if the server sends the same
                                // timestamp.
                                alertaFeridoLastAtivadoEm = null
                                pararSomAlertaFerido()
                                findViewById<View>(R.id.havok_alerta_ferido_banner)?.visibility = View.GONE
                                findViewById<TextView>(R.id.havok_alerta_ferido_distancia)?.apply {
                                    visibility = View.GONE
                                    text = ""
                                }
                            }
                            // Rescheduling from inside the UI block ties the next poll to the end
                            // of this one. onPause clears alertaPollRunnable through pararPolling,
                            // so the let then sees null and the loop ends.
                            if (mapUiActive && !isFinishing && !isDestroyed) {
                                alertaPollRunnable?.let { handler.postDelayed(it, ALERTA_POLL_INTERVAL_MS) }
                            }
                        }
                    } catch (_: Exception) {
                        if (mapUiActive && !isFinishing && !isDestroyed) {
                            // Inside the object expression `this` is the Runnable, so the failed
                            // tick reposts itself with the same interval.
                            handler.postDelayed(this, ALERTA_POLL_INTERVAL_MS)
                        }
                    }
                }.start()
            }
        }
        // The first status check happens one interval after start, not immediately.
        if (mapUiActive && !isFinishing && !isDestroyed) {
            alertaPollRunnable?.let { handler.postDelayed(it, ALERTA_POLL_INTERVAL_MS) }
        }
    }

    /**
     * Tapping the button of an open submenu closes it; tapping any other button opens its submenu
     * and closes the rest.
     */
    private fun toggleSubmenu(visivelId: Int) {
        val v = findViewById<View>(visivelId)
        if (v != null && v.visibility == View.VISIBLE) {
            esconderSubmenus()
        } else {
            if (mapUiActive && !isFinishing && !isDestroyed) mostrarSubmenu(visivelId)
        }
    }

    /** Esconde todos os submenus e mostra o indicado, com topMargin alinhando ao botão principal. */
    private fun mostrarSubmenu(visivelId: Int) {
        // The guard runs first, then all six wrappers are hidden, so at most one submenu is
        // visible even when a lookup below fails.
        if (!mapUiActive || isFinishing || isDestroyed) return
        listOf(
            R.id.havok_subwrap_estilo,
            R.id.havok_subwrap_vista,
            R.id.havok_subwrap_comunicar,
            R.id.havok_subwrap_status,
            R.id.havok_subwrap_localizar,
            R.id.havok_subwrap_quadrantes
        ).forEach { id -> findViewById<View>(id)?.visibility = View.GONE }

        val subwrap = findViewById<View>(visivelId) ?: return
        val mainBtnId = submenuParaBotao[visivelId] ?: return
        val mainBtn = findViewById<View>(mainBtnId) ?: return
        val parent = subwrap.parent as? View ?: return

        // Positions are read in a post on the parent so that they reflect the latest layout pass;
        // values read synchronously right after a click can be stale.
        parent.post {
            if (!mapUiActive || isFinishing || isDestroyed) return@post
            val parentLoc = IntArray(2)
            val btnLoc = IntArray(2)
            parent.getLocationOnScreen(parentLoc)
            mainBtn.getLocationOnScreen(btnLoc)
            // Offset of the main button inside the submenu's parent, in screen pixels. For
            // example, a button at y=540 with the parent at y=120 gives a top margin of 420, which
            // puts the submenu on the button's row.
            val topMargin = btnLoc[1] - parentLoc[1]

            // Only ConstraintLayout params are adjusted; with other params the submenu appears at
            // its layout position.
            val lp = subwrap.layoutParams as? ConstraintLayout.LayoutParams
            if (lp != null) {
                lp.topMargin = topMargin
                subwrap.layoutParams = lp
            }
            // Visibility is set after the margin, so the submenu never flashes at its previous
            // position.
            subwrap.visibility = View.VISIBLE
        }
    }

    /**
     * Called after almost every submenu action and when the bar closes. Unlike mostrarSubmenu it
     * needs no active-map check, because hiding views is harmless at any time.
     */
    internal fun esconderSubmenus() {
        listOf(
            R.id.havok_subwrap_estilo,
            R.id.havok_subwrap_vista,
            R.id.havok_subwrap_comunicar,
            R.id.havok_subwrap_status,
            R.id.havok_subwrap_localizar,
            R.id.havok_subwrap_quadrantes
        ).forEach { id -> findViewById<View>(id)?.visibility = View.GONE }
    }

    /** Tiles CartoDB Dark (ruas escuras). */
    internal fun tileSourceRuasEscuras(): ITileSource = XYTileSource(
        "CartoDB Dark",
        2,
        19,
        256,
        ".png",
        arrayOf(
            "https://a.basemaps.cartocdn.com/dark_all/",
            "https://b.basemaps.cartocdn.com/dark_all/",
            "https://c.basemaps.cartocdn.com/dark_all/"
        )
    )

    /**
     * Wires the buttons inside the submenus. Style changes go through the map-ready queue because
     * they touch the map view. Messaging buttons call enviarComunicarTelegram, which queues the
     * message when sending fails. Quadrant buttons build or remove the grid, and the support
     * button arms the one-shot tap handled by the MapEventsOverlay from onCreate.
     */
    private fun initSubmenuBotoes() {
        findViewById<ImageButton>(R.id.havok_estilo_satelite)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers(SatelliteTileAction(this))
        }
        findViewById<ImageButton>(R.id.havok_estilo_osm)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers(OsmTileAction(this))
        }
        findViewById<ImageButton>(R.id.havok_estilo_ruas)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers(RuasEscurasTileAction(this))
        }
        // MGRS is only announced; no grid is drawn for it.
        findViewById<ImageButton>(R.id.havok_estilo_mgrs)?.setOnClickListener {
            Toast.makeText(this, "Grid MGRS em desenvolvimento.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        // Refetches the game's coordinates from the API even if the map is already centred, which
        // also reloads the layers through aplicarCentroEJogo.
        findViewById<ImageButton>(R.id.havok_vista_centrar)?.setOnClickListener {
            val jogoId = getJogoIdAtual()
            if (jogoId > 0) buscarJogoECentrar(jogoId)
            else Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        // Orientation 0 puts north at the top and undoes any rotation of the map.
        findViewById<ImageButton>(R.id.havok_vista_norte)?.setOnClickListener {
            mapView.setMapOrientation(0f)
            mapView.invalidate()
            Toast.makeText(this, "Norte para cima.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_vista_3d)?.setOnClickListener {
            Toast.makeText(this, "Vista 3D não disponível no app.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_comunicar_localizacao)?.setOnClickListener {
            esconderSubmenus()
            // The position callback may run on a worker thread, so the send is moved to the UI
            // thread. With no fix, nulls are passed and the request goes out without coordinates.
            obterPosicaoOperador { lat, lng -> runOnUiThread { enviarComunicarTelegram("localizacao", lat, lng) } }
        }
        findViewById<ImageButton>(R.id.havok_comunicar_em_posicao)?.setOnClickListener {
            enviarComunicarTelegram("em_posicao", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_comunicar_ferido)?.setOnClickListener {
            enviarComunicarTelegram("ferido", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_comunicar_contato)?.setOnClickListener {
            enviarComunicarTelegram("contato_inimigo", null, null)
            esconderSubmenus()
        }
        // The Vivo status sends the same em_posicao type as the em-posição button above.
        findViewById<ImageButton>(R.id.havok_status_vivo)?.setOnClickListener {
            enviarComunicarTelegram("em_posicao", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_status_ferido)?.setOnClickListener {
            enviarComunicarTelegram("ferido", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_status_suporte)?.setOnClickListener {
            enviarComunicarTelegram("suporte", null, null)
            esconderSubmenus()
        }
        // Builds the grid over whatever the user is looking at and turns on the grid layer.
        findViewById<ImageButton>(R.id.havok_quadrantes_viewport)?.setOnClickListener {
            applyQuadrantesViewport()
            esconderSubmenus()
            Toast.makeText(this, "Quadrantes ativados (preencher tela).", Toast.LENGTH_SHORT).show()
        }
        // Removes the grid entirely rather than switching to a fixed grid, whatever the button id
        // suggests.
        findViewById<ImageButton>(R.id.havok_quadrantes_fixo)?.setOnClickListener {
            desativarQuadrantes()
            esconderSubmenus()
            Toast.makeText(this, "Quadrantes desativados.", Toast.LENGTH_SHORT).show()
        }
        // Support mode needs the game marker. The toggle lets a second press cancel the mode
        // before any tap is made.
        findViewById<ImageButton>(R.id.havok_quadrantes_apoio)?.setOnClickListener {
            esconderSubmenus()
            if (jogoMarker == null) {
                Toast.makeText(this, "Selecione o jogo primeiro (centralize no jogo).", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            pedirApoioQuadranteAtivo = !pedirApoioQuadranteAtivo
            if (pedirApoioQuadranteAtivo) {
                Toast.makeText(this, "Toque no mapa no quadrante para pedir apoio (envia ao Telegram).", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Modo pedir apoio desativado.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Position markers of operators, staff and mercenaries, keyed as stream_id, for example
     * operador_12, staff_3 or mercenario_8. The same keys index markerRotuloMeta and the offline
     * position cache.
     */
    private val markers = mutableMapOf<String, Marker>() // "{tipo}_{id}"

    /**
     * Zoom used whenever the view centres on a single grid cell.
     */
    private val QUADRANT_ZOOM_LEVEL: Double = 19.3

    /** Evita repetir a busca de radar do exército enquanto a anterior está ativa. */
    @Volatile
    private var radarBuscaAtiva = false

    /**
     * Set by whichever finishes first, the 9 s timeout or the snapshot callback. The later one
     * sees it true and does nothing, so each scan gives one toast and at most one framing.
     */
    private var radarBuscaConcluida = false
    /**
     * Held so the callback can cancel the timeout and pararRadarScanOverlay can drop it on pause.
     */
    private var radarScanTimeoutRunnable: Runnable? = null

    /**
     * Draws the current map view into a bitmap, writes it as a PNG under cacheDir with a
     * timestamped name, and offers it through a share chooser. The file is exposed through the
     * FileProvider authority packageName.fileprovider with a read grant, so the receiving app can
     * open it without storage permission. Any failure, including a map with zero size, ends in a
     * toast.
     */
    private fun imprimirMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        try {
            val width = mapView.width
            val height = mapView.height
            // Width and height are the on-screen size, so the image shows what the user sees,
            // overlays included.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            mapView.draw(canvas)
            val file = File(cacheDir, "mapa_havok_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            }
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "Compartilhar mapa"))
        } catch (e: Exception) {
            Toast.makeText(this, "Não foi possível gerar imagem do mapa.", Toast.LENGTH_SHORT).show()
        }
    }

    /** Abre diálogo "Buscar localização" e faz a busca (coordenadas ou quadrante no mapa). */
    private fun abrirDialogBuscarLocalizacao() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Inflated without a parent because AlertDialog supplies its own container.
        val dialogView = layoutInflater.inflate(R.layout.dialog_buscar_localizacao, null)
        val input = dialogView.findViewById<EditText>(R.id.dialog_buscar_input)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("Buscar no mapa") { _, _ ->
                val query = input.text?.toString()?.trim() ?: ""
                // Closing the submenus goes through the map-ready queue like the drawing below,
                // which keeps both in order.
                runOnUiThreadWhenMapReadyForMarkers {
                    esconderSubmenus()
                }
                // Coordinates win over a quadrant name. A query such as -23.55, -46.63 is treated
                // as a point even while a grid is active.
                val (lat, lng) = parseLatLngFromText(query)
                // The regex accepts up to three integer digits, so latitudes such as 123.4 are
                // rejected here by the range check.
                if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
                    runOnUiThreadWhenMapReadyForMarkers {
                        // The previous search pin and highlight go before the new pin is placed.
                        ClearBuscarLocalizacaoMarker(this)()
                        ShowLocalizacaoBusca(this, lat, lng)()
                        if (!isGmMap) {
                            mostrarGuidance(lat, lng)
                        }
                    }
                } else {
                    // Quadrant names need an active grid, since both lookups return null while
                    // quadrantConfig is null.
                    val center = getQuadrantCenterFromName(query)
                    val qBounds = getQuadrantBoundsFromName(query)
                    if (center != null && qBounds != null) {
                        val (latQ, lngQ) = center
                        mapController.setCenter(GeoPoint(latQ, lngQ))
                        mapController.setZoom(QUADRANT_ZOOM_LEVEL)
                        // Posted so that the highlight, the guidance line and the toast run after
                        // the centre and zoom calls above have been applied.
                        handler.post {
                            if (!mapUiActive || isFinishing || isDestroyed) return@post
                            highlightQuadrantFromBounds(qBounds)
                            if (!isGmMap) {
                                mostrarGuidance(latQ, lngQ)
                            }
                            Toast.makeText(this, "Quadrante $query", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // One message covers both causes: unreadable coordinates and an unknown or
                        // out-of-grid cell name.
                        Toast.makeText(this, "Coordenadas ou quadrante (ex.: F-04) não encontrados. Ative os quadrantes para buscar por quadrante.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Styling is applied on show because the dialog's buttons and window exist only then.
        dialog.setOnShowListener {
            HavokDialogStyle.applyMapPopupLook(dialog)
        }
        dialog.show()
    }

    /**
     * Finds the first pair of decimal numbers separated by a comma or semicolon anywhere in the
     * text, and both must have a fractional part. For example "pos -23.5505; -46.6333" gives
     * (-23.5505, -46.6333), while "-23,-46" has no decimal point and gives (null, null). Range
     * checks are left to the caller.
     */
    private fun parseLatLngFromText(text: String): Pair<Double?, Double?> {
        val regex = Regex("""(-?\d{1,3}\.\d+)\s*[,;]\s*(-?\d{1,3}\.\d+)""")
        val match = regex.find(text) ?: return null to null
        return match.groupValues[1].toDoubleOrNull() to match.groupValues[2].toDoubleOrNull()
    }

    /**
     * Frames every position marker in one view. The bounds start inverted (min at 90/180, max at
     * -90/-180), so the first marker sets them. With no markers the map centres on the device
     * instead; otherwise the device position, when known, widens the box. Example: markers at
     * (-23.50, -46.60) and (-23.52, -46.62) plus the device at (-23.51, -46.59) give south -23.52,
     * north -23.50, west -46.62 and east -46.59.
     */
    private fun localizarOperadores() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        var minLat = 90.0
        var maxLat = -90.0
        var minLon = 180.0
        var maxLon = -180.0
        // Only the markers map is scanned, so missions, squads, checkpoints and other layers do
        // not affect the frame.
        for (marker in markers.values) {
            val p = marker.position
            minLat = minOf(minLat, p.latitude)
            maxLat = maxOf(maxLat, p.latitude)
            minLon = minOf(minLon, p.longitude)
            maxLon = maxOf(maxLon, p.longitude)
        }
        if (markers.isEmpty()) {
            obterPosicaoOperador { lat, lon ->
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    if (lat != null && lon != null) {
                        mapController.setCenter(GeoPoint(lat, lon))
                        mapController.setZoom(17.0)
                        Toast.makeText(this, "Sua localização.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Nenhum operador no mapa.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return
        }
        // The bounds are computed before the position lookup and captured by the lambda, so
        // markers that change during the lookup are not reconsidered.
        obterPosicaoOperador { myLat, myLon ->
            runOnUiThread {
                if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                var south = minLat
                var north = maxLat
                var west = minLon
                var east = maxLon
                if (myLat != null && myLon != null) {
                    south = minOf(south, myLat)
                    north = maxOf(north, myLat)
                    west = minOf(west, myLon)
                    east = maxOf(east, myLon)
                }
                ajustarVistaOperadores(this, south, north, west, east)
            }
        }
    }

    /**
     * Pads the box by 0.002 degrees on each side, about 220 m of latitude, so a single point still
     * gives a 0.004-degree box instead of an empty one. The zoom is animated and keeps a 100 px
     * border.
     */
    private fun ajustarVistaOperadores(
        activity: MainActivity,
        south: Double,
        north: Double,
        west: Double,
        east: Double
    ) {
        val pad = 0.002
        val box = BoundingBox(north + pad, east + pad, south - pad, west - pad)
        activity.mapView.zoomToBoundingBox(box, true, 100)
        Toast.makeText(activity, "Vista nos operadores.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Ticking the checkbox already triggers refreshLayerVisibility through its listener; the
     * explicit call keeps the layer visible even if no listener is attached.
     */
    private fun garantirCamadaOperadoresVisivel() {
        val cb = findViewById<CheckBox>(R.id.havok_layer_operadores) ?: return
        if (!cb.isChecked) {
            cb.isChecked = true
            refreshLayerVisibility()
        }
    }

    /**
     * Shows the full-screen radar frame and spins the sweep image; pararRadarScanOverlay undoes
     * both.
     */
    private fun iniciarRadarScanOverlay() {
        val frame = findViewById<View>(R.id.havok_radar_scan_overlay) ?: return
        val spin = findViewById<ImageView>(R.id.havok_radar_sweep_spin) ?: return
        frame.visibility = View.VISIBLE
        spin.startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.havok_radar_rotate)
        )
    }

    /**
     * Also cancels the pending timeout and resets radarBuscaAtiva, which is what allows the next
     * scan to start.
     */
    private fun pararRadarScanOverlay() {
        radarScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        radarScanTimeoutRunnable = null
        findViewById<ImageView>(R.id.havok_radar_sweep_spin)?.clearAnimation()
        findViewById<View>(R.id.havok_radar_scan_overlay)?.visibility = View.GONE
        radarBuscaAtiva = false
    }

    /** Busca operadores do exército e centra o mapa neles. */
    private fun operadorRadarExercitoBuscar() {
        // Runs a radar-style search for operator positions, on the operator map only and one scan
        // at a time. A forced full snapshot from buscarOperadores races a 9 s timeout, and
        // radarBuscaConcluida decides the winner. When the result has entries, the view frames the
        // operators 350 ms later, once the markers have been added through the map-ready queue.
        if (!mapUiActive || isFinishing || isDestroyed) return
        if (radarBuscaAtiva) return
        if (isGmMap || isStaffMap) return
        radarBuscaAtiva = true
        radarBuscaConcluida = false
        esconderSubmenus()
        // Results would be invisible with the operators layer off, so the layer is forced on
        // before the scan.
        garantirCamadaOperadoresVisivel()
        iniciarRadarScanOverlay()

        // Timeout path: it stops the animation, still frames whatever markers are present, and
        // tells the user nothing recent was found.
        val queryTimeout = Runnable {
            if (radarBuscaConcluida) return@Runnable
            radarBuscaConcluida = true
            pararRadarScanOverlay()
            localizarOperadores()
            Toast.makeText(
                this,
                "Busca concluída. Nenhum operador do exército com posição recente no mapa.",
                Toast.LENGTH_LONG
            ).show()
        }
        radarScanTimeoutRunnable = queryTimeout
        handler.postDelayed(queryTimeout, 9000L)

        // The snapshot ignores the delta cursor, so every current position is returned. armyCount
        // is the number of entries in the returned list, and errored is true on any failure.
        buscarOperadores(forcarSnapshotCompleto = true) { armyCount, errored ->
            if (radarBuscaConcluida) return@buscarOperadores
            radarBuscaConcluida = true
            radarScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
            radarScanTimeoutRunnable = null
            pararRadarScanOverlay()
            if (errored) {
                Toast.makeText(
                    this,
                    "Não foi possível buscar operadores. Tente novamente.",
                    Toast.LENGTH_LONG
                ).show()
            } else if (armyCount == 0) {
                Toast.makeText(
                    this,
                    "Nenhum operador do exército no mapa no momento.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // The delay gives aplicarListaLocalizacoes, which also goes through the map-ready
                // queue, time to add the new markers before the bounds are measured.
                handler.postDelayed({ localizarOperadores() }, 350L)
            }
        }
    }

    /**
     * Operator-map locate submenu with four buttons: radar scan, own position, QR code entry and a
     * props layer toggle. Actions that touch the map run through the map-ready queue.
     */
    private fun initSubmenuLocalizarMapa() {
        findViewById<ImageButton>(R.id.havok_localizar_radar_exercito)?.setOnClickListener {
            operadorRadarExercitoBuscar()
        }
        findViewById<ImageButton>(R.id.havok_localizar_minha_posicao)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers(CentralizarMinhaLocalizacaoAction(this))
        }
        findViewById<ImageButton>(R.id.havok_localizar_qrcold)?.setOnClickListener {
            abrirDialogoQrcoldMapa()
        }
        findViewById<ImageButton>(R.id.havok_localizar_props)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers(AlternarCamadaLocalizarAction(this))
        }
    }

    /**
     * Marker that follows the GM's own position; its visibility follows the operators layer.
     */
    internal var gmInfoMarker: Marker? = null
    /** Markers de missões no mapa, por key. */
    internal val missionMarkers = mutableMapOf<String, Marker>()
    /**
     * Mercenary markers and their mission markers, filled by the mercenary block in
     * buscarMercenariosEMissoesMapa. All three follow the mercenaries layer.
     */
    internal val mercMarkers = mutableMapOf<String, Marker>()
    internal val mercAliancaMarkers = mutableMapOf<String, Marker>()
    internal val mercMissionMarkers = mutableMapOf<String, Marker>()
    /**
     * Zone polygons in drawing order. renderZonasMapa inserts them just after the first overlay,
     * so the fills stay beneath markers and lines.
     */
    private val zoneOverlays = mutableListOf<Polygon>()
    /** Rótulos no centro das zonas. */
    private val zoneRotuloMarkers = mutableListOf<Marker>()
    /** Rótulos no centro das áreas de clima. */
    internal val climaRotuloMarkers = mutableListOf<Marker>()
    /** Checkpoints do jogo. */
    internal val checkpointMarkers = mutableMapOf<String, Marker>()
    /**
     * Each layer owns its overlays in one collection. Render methods remove the old overlays from
     * the map before clearing their collection, and refreshLayerVisibility toggles each layer
     * through its collection.
     */
    private val propMarkers = mutableMapOf<String, Marker>()
    private val squadMarkers = mutableMapOf<String, Marker>()
    private val linhasOverlays = mutableListOf<Polyline>()
    private val climaOverlays = mutableListOf<Polygon>()
    private val vipMarkers = mutableMapOf<String, Marker>()
    /**
     * Grid lines, rebuilt as a whole by setQuadrantes and removed by desativarQuadrantes.
     */
    private val quadrantGridOverlays = mutableListOf<Polyline>()
    /**
     * Device position overlay on the operator and staff maps; null on the GM map. Its latitude and
     * longitude are NaN until the first fix, which several methods test before drawing guidance.
     */
    internal var operadorLocationOverlay: OperadorLocationOverlay? = null

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. A cancelled scan returns null or empty contents and sends
     * nothing.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents
        if (raw != null && raw.isNotEmpty()) {
            executarQrcoldEnvio(raw)
        }
    }

    /**
     * Foca o mapa na posição do GPS do app.
     */
    internal fun centralizarNaMinhaLocalizacaoNoMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // The live overlay fix is preferred because the location listener keeps it current. The
        // last-known lookup below is the fallback when the overlay has no position yet.
        val op = operadorLocationOverlay
        if (op != null && !op.latitude.isNaN() && !op.longitude.isNaN()) {
            mapController.setCenter(GeoPoint(op.latitude, op.longitude))
            mapController.setZoom(17.0)
            mapView.invalidate()
            Toast.makeText(this, "Sua localização.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
            return
        }
        // Fallback path: the newer of the last GPS and network fixes, which may be old. A null
        // result means neither provider had a fix.
        obterPosicaoOperador { lat, lng ->
            runOnUiThread {
                if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                if (lat != null && lng != null) {
                    mapController.setCenter(GeoPoint(lat, lng))
                    mapController.setZoom(17.0)
                    mapView.invalidate()
                    Toast.makeText(this, "Sua localização.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "GPS indisponível. Ative a localização.", Toast.LENGTH_LONG).show()
                }
                esconderSubmenus()
            }
        }
    }

    /** Liga/desliga só a camada Props. */
    internal fun alternarCamadaPropsSubmenuLocalizar() {
        // Flipping the checkbox also runs its listener; the toast reads the new state.
        val cb = findViewById<CheckBox>(R.id.havok_layer_props) ?: return
        cb.isChecked = !cb.isChecked
        refreshLayerVisibility()
        Toast.makeText(
            this,
            if (cb.isChecked) "Camada Props ativada." else "Camada Props desativada.",
            Toast.LENGTH_SHORT
        ).show()
        esconderSubmenus()
    }

    /**
     * QR entry for a mission code. The dialog takes a typed code or opens the camera scanner, and
     * both paths end in executarQrcoldEnvio.
     */
    private fun abrirDialogoQrcoldMapa() {
        esconderSubmenus()
        // Checked before the dialog is built, so users without a game never see it.
        if (getJogoIdAtual() <= 0) {
            Toast.makeText(this, "QRCOLD indisponível: entre em um jogo ativo.", Toast.LENGTH_LONG).show()
            return
        }
        // The EditText is created in code, so it has no id; the positive button reads its text
        // through the captured reference.
        val edit = EditText(this).apply { hint = "Código manual" }
        val dlg = AlertDialog.Builder(this)
            .setTitle("QRCOLD — Missão / código")
            .setView(edit)
            .setPositiveButton("Confirmar") { _, _ ->
                val manual = edit.text?.toString()?.trim().orEmpty()
                if (manual.isEmpty()) {
                    Toast.makeText(this, "Digite ou leia o código.", Toast.LENGTH_SHORT).show()
                } else {
                    executarQrcoldEnvio(manual)
                }
            }
            .setNeutralButton("Escanear QR") { _, _ -> iniciarLeituraQrCamera() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dlg.setOnShowListener { HavokDialogStyle.applyMapPopupLook(dlg) }
        dlg.show()
    }

    /**
     * Without camera permission the request is made and this returns. onRequestPermissionsResult
     * restarts the scan, or defers it to onResume through qrScanPendente when the map is not
     * active.
     */
    private fun iniciarLeituraQrCamera() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST_CODE)
            return
        }
        // The scanner is limited to QR codes.
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Aponte para o QR da missão")
        }
        qrScanLauncher.launch(opts)
    }

    /**
     * Sends a mission code with the device position. The token and game are checked on the UI
     * thread, and the position lookup then decides whether anything is sent. The request itself
     * runs on its own thread through QrcoldMapHelper, and mensagemUsuario turns its reply into the
     * toast text.
     */
    private fun executarQrcoldEnvio(codigo: String) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // A blank or missing token is treated as an expired session.
        val token = prefs.getString("token", null)?.trim().orEmpty()
        if (token.isEmpty()) {
            Toast.makeText(this, "Sessão inválida. Entre novamente.", Toast.LENGTH_LONG).show()
            return
        }
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) {
            Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        // The callback may run on a worker thread, so every toast inside it is wrapped in
        // runOnUiThread.
        obterPosicaoOperador { lat, lng ->
            if (!mapUiActive || isFinishing || isDestroyed) return@obterPosicaoOperador
            // Both coordinates are required; with no fix the code is not sent at all.
            if (lat == null || lng == null) {
                runOnUiThread {
                    if (mapUiActive && !isFinishing && !isDestroyed) {
                        Toast.makeText(this, "GPS indisponível. Ative a localização.", Toast.LENGTH_LONG).show()
                    }
                }
                return@obterPosicaoOperador
            }
            Thread {
                try {
                    val body = QrcoldMapHelper.postLerQr(this, token, jogoId, codigo, lat, lng)
                    runOnUiThread {
                        if (mapUiActive && !isFinishing && !isDestroyed) {
                            Toast.makeText(
                                this,
                                QrcoldMapHelper.mensagemUsuario(body),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (_: Exception) {
                    runOnUiThread {
                        if (mapUiActive && !isFinishing && !isDestroyed) {
                            Toast.makeText(this, "Erro de rede.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }.start()
        }
    }

    /**
     * Applies every layer checkbox to its overlays. A missing checkbox counts as ticked for the
     * content layers (`!= false`) but as unticked for the grid and trajectory (`== true`), so
     * those two stay off unless asked for. Zone labels need both the labels and zones boxes, while
     * weather labels follow only the weather box. It ends by rebuilding all marker label icons, so
     * the labels box takes effect on every keyed marker.
     */
    internal fun refreshLayerVisibility() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val showZonas = findViewById<CheckBox>(R.id.havok_layer_zonas)?.isChecked != false
        val showZonasFill = showZonas
        val showClima = findViewById<CheckBox>(R.id.havok_layer_clima)?.isChecked != false
        val showClimaFill = showClima
        val showLabels = findViewById<CheckBox>(R.id.havok_layer_rotulos)?.isChecked != false
        val showRotuloZona = showLabels && showZonas
        val showOperacoes = findViewById<CheckBox>(R.id.havok_layer_operacoes)?.isChecked != false
        val showMissoes = findViewById<CheckBox>(R.id.havok_layer_missoes)?.isChecked != false
        val showMercs = findViewById<CheckBox>(R.id.havok_layer_mercenarios)?.isChecked != false
        val showOperadores = findViewById<CheckBox>(R.id.havok_layer_operadores)?.isChecked != false
        val showCheckpoints = findViewById<CheckBox>(R.id.havok_layer_checkpoints)?.isChecked != false
        val showLinhas = findViewById<CheckBox>(R.id.havok_layer_linhas)?.isChecked != false
        val showSquads = findViewById<CheckBox>(R.id.havok_layer_squads)?.isChecked != false
        val showProps = findViewById<CheckBox>(R.id.havok_layer_props)?.isChecked != false
        val showGrid = findViewById<CheckBox>(R.id.havok_layer_grid)?.isChecked == true
        val showTrajeto = findViewById<CheckBox>(R.id.havok_layer_trajeto)?.isChecked == true
        val showVip = findViewById<CheckBox>(R.id.havok_layer_vip)?.isChecked != false

        zoneOverlays.forEach { it.isEnabled = showZonasFill }
        climaOverlays.forEach { it.isEnabled = showClimaFill }
        missionMarkers.values.forEach { it.isEnabled = showMissoes }
        vipMarkers.values.forEach { it.isEnabled = showVip }
        mercMarkers.values.forEach { it.isEnabled = showMercs }
        mercAliancaMarkers.values.forEach { it.isEnabled = showMercs }
        mercMissionMarkers.values.forEach { it.isEnabled = showMercs }
        markers.values.forEach { it.isEnabled = showOperadores }
        // The GM's own marker is grouped with the operators layer.
        gmInfoMarker?.isEnabled = showOperadores
        // O marcador do jogo fica sempre visível.
        jogoMarker?.isEnabled = true
        checkpointMarkers.values.forEach { it.isEnabled = showCheckpoints }
        propMarkers.values.forEach { it.isEnabled = showProps }
        squadMarkers.values.forEach { it.isEnabled = showSquads }
        // The checkbox is already the source here, so it is not written back.
        setTrajetoAtivoNoApp(showTrajeto, refletirCheckbox = false)
        linhasOverlays.forEach { it.isEnabled = showLinhas }
        zoneRotuloMarkers.forEach { it.isEnabled = showRotuloZona }
        climaRotuloMarkers.forEach { it.isEnabled = showClima }
        quadrantGridOverlays.forEach { it.isEnabled = showGrid }
        // Label icons are recomposed on every call because the state returned by rotulosMapaAtivos
        // may have changed.
        refreshAllMarkerRotulos()
        mapView.invalidate()
    }

    /**
     * Plain average of the vertices, not the area centroid; it only places a zone label. For the
     * square (0,0), (0,2), (2,2), (2,0) it gives (1,1). A closing vertex repeated at the end
     * counts twice, and an empty list gives (0,0).
     */
    private fun polygonCentroid(pontos: List<GeoPoint>): GeoPoint {
        if (pontos.isEmpty()) return GeoPoint(0.0, 0.0)
        var lat = 0.0
        var lng = 0.0
        for (p in pontos) {
            lat += p.latitude
            lng += p.longitude
        }
        val n = pontos.size.toDouble()
        return GeoPoint(lat / n, lng / n)
    }

    /**
     * Label text falls back from nome to tipo to the word Zona, each trimmed.
     */
    private fun textoRotuloZona(z: JSONObject): String {
        val nome = z.optString("nome", "").trim()
        if (nome.isNotEmpty()) return nome
        val tip = z.optString("tipo", "").trim()
        if (tip.isNotEmpty()) return tip
        return "Zona"
    }

    /**
     * Weather labels use tipo_clima, then tipo_evento, then Clima.
     */
    private fun textoRotuloClima(item: JSONObject): String {
        val a = item.optString("tipo_clima", "").trim()
        if (a.isNotEmpty()) return a
        val b = item.optString("tipo_evento", "").trim()
        if (b.isNotEmpty()) return b
        return "Clima"
    }

    /** Etiqueta recortada ao texto: texto verde-claro, fundo escuro, borda na cor da linha e cantos arredondados. */
    private fun linhaRotuloDrawable(text: String, lineColor: Int): Drawable {
        // All sizes are in dp scaled by density. At density 2 the corner radius is 12 px, the
        // padding 12 px by 6 px and the text size 22 px.
        val density = resources.displayMetrics.density
        val r = 6f * density
        val padH = (6f * density).toInt()
        val padV = (3f * density).toInt()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C8E08A")
            textSize = 11f * density
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lineColor
            style = Paint.Style.STROKE
            strokeWidth = 1.2f * density
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(215, 13, 21, 17)
            style = Paint.Style.FILL
        }
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Bounds are clamped to 1 px so an empty text still yields a valid bitmap. At density 2, a
        // text measuring 80 by 16 px gives a tag of 104 by 28 px.
        val tw = bounds.width().coerceAtLeast(1)
        val th = bounds.height().coerceAtLeast(1)
        val w = tw + padH * 2
        val h = th + padV * 2
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        // The fill is drawn first and the border second, on the same rectangle, so the border
        // stays visible over the fill.
        canvas.drawRoundRect(rect, r, r, fillPaint)
        canvas.drawRoundRect(rect, r, r, borderPaint)
        // bounds.top is negative (above the baseline), so subtracting it puts the top of the
        // glyphs exactly at the vertical padding.
        canvas.drawText(text, padH.toFloat(), padV.toFloat() - bounds.top, textPaint)
        return BitmapDrawable(resources, bmp)
    }

    /**
     * A missing labels checkbox counts as ticked, as in refreshLayerVisibility.
     */
    private fun rotulosMapaAtivos(): Boolean =
        findViewById<CheckBox>(R.id.havok_layer_rotulos)?.isChecked != false

    /**
     * Only values starting with # are parsed. A bare hex such as A4C26A, an empty field or an
     * unparsable value all give the default colour.
     */
    internal fun parseMercCorHex(m: JSONObject): Int {
        val raw = m.optString("cor_hex", "#A4C26A").trim()
        return try {
            if (raw.startsWith("#")) Color.parseColor(raw) else Color.parseColor("#A4C26A")
        } catch (_: Exception) {
            Color.parseColor("#A4C26A")
        }
    }

    private var lastSyncSuccessEpoch: Long = 0L
    /** Metadados de rótulo por chave do marcador. */
    internal val markerRotuloMeta = mutableMapOf<String, MapMarkerRotuloMeta>()

    /**
     * Builds "name — state". The name is cut to 10 characters and the whole text to 18. Example:
     * "Raposa Vermelha" with estado aliado becomes "Raposa Ve… — Aliado" (19 characters), which is
     * cut again to "Raposa Ve… — Alia…". States containing spaces are matched after the spaces
     * become underscores, and unknown states read Neutro.
     */
    internal fun textoRotuloMercenarioMapa(m: JSONObject): String {
        val nome = encurtarRotulo(m.optString("nome", "Merc").trim().ifBlank { "Merc" }, 10)
        val estado = m.optString("estado", "neutro").lowercase().replace(" ", "_")
        val txt = mapOf(
            "neutro" to "Neutro",
            "aliado" to "Aliado",
            "contrato_temporario" to "Contrato",
            "independente_hostil" to "Hostil"
        )[estado] ?: "Neutro"
        return encurtarRotulo("$nome — $txt", 18)
    }

    /**
     * Same limits as the mercenary label: 10 characters of name and 18 overall.
     */
    internal fun textoRotuloAliancaMercMapa(m: JSONObject): String {
        val nome = encurtarRotulo(m.optString("nome", "Merc").trim().ifBlank { "Merc" }, 10)
        return encurtarRotulo("Aliança — $nome", 18)
    }

    /**
     * Texts up to maxLen are kept as they are. Longer ones keep maxLen - 1 characters plus an
     * ellipsis, so the result is exactly maxLen long; for example "Checkpoint Norte" (16) with 15
     * becomes "Checkpoint Nor…".
     */
    private fun encurtarRotulo(texto: String, maxLen: Int): String {
        val t = texto.trim()
        if (t.isEmpty()) return t
        return if (t.length <= maxLen) t else t.substring(0, maxLen - 1) + "…"
    }

    /**
     * Tries nome_exibicao, apelido and nome in that order. It skips blanks and the text "null",
     * which optString returns for a JSON null, and uses the fallback when all three are empty.
     */
    private fun jsonNomeExibicao(u: JSONObject, fallback: String): String {
        val ne = u.optString("nome_exibicao", "").trim()
        if (ne.isNotEmpty() && !ne.equals("null", ignoreCase = true)) return ne
        val ap = u.optString("apelido", "").trim()
        if (ap.isNotEmpty() && !ap.equals("null", ignoreCase = true)) return ap
        val n = u.optString("nome", "").trim()
        if (n.isNotEmpty() && !n.equals("null", ignoreCase = true)) return n
        return fallback
    }

    /** Número da missão (rotulo_mapa entre 1 e 20) ou nome/título encurtado. */
    private fun textoRotuloMissaoMapa(m: JSONObject): String? {
        // rotulo_mapa wins when it is a number, or numeric text, from 1 to 20. Fractions are
        // truncated, so 3.7 reads "Missão 3", while 0 or 21 fall through to the name.
        if (m.has("rotulo_mapa") && !m.isNull("rotulo_mapa")) {
            val n = when (val o = m.opt("rotulo_mapa")) {
                is Number -> o.toDouble()
                is String -> o.trim().toDoubleOrNull()
                else -> null
            }
            if (n != null && n >= 1 && n <= 20) return "Missão ${n.toInt()}"
        }
        // nome is preferred over titulo. With neither, the label is null, and
        // registrarRotuloMarker then removes the marker's label.
        val t = m.optString("nome", m.optString("titulo", "")).trim()
        if (t.isEmpty()) return null
        return encurtarRotulo(t, 15)
    }

    /**
     * Mercenary missions use the same 1..20 rule but prefer titulo over nome.
     */
    internal fun textoRotuloMissaoMerc(ms: JSONObject): String? {
        if (ms.has("rotulo_mapa") && !ms.isNull("rotulo_mapa")) {
            val n = when (val o = ms.opt("rotulo_mapa")) {
                is Number -> o.toDouble()
                is String -> o.trim().toDoubleOrNull()
                else -> null
            }
            if (n != null && n >= 1 && n <= 20) return "Missão ${n.toInt()}"
        }
        val t = ms.optString("titulo", ms.optString("nome", "")).trim()
        if (t.isEmpty()) return null
        return encurtarRotulo(t, 15)
    }

    /**
     * Classifies a position entry as staff, mercenario or operador by its tipo text or by a
     * positive staff_id or mercenario_id. Staff is tested first, so an entry with both ids counts
     * as staff.
     */
    private fun tipoPosicaoStreamMapa(u: JSONObject): String {
        val t = u.optString("tipo", "").trim().lowercase()
        if (t == "staff" || u.optInt("staff_id", 0) > 0) return "staff"
        if (t == "mercenario" || u.optInt("mercenario_id", 0) > 0) return "mercenario"
        return "operador"
    }

    /**
     * Label under a position marker: none for the logged-in user, the role word for comando and
     * subcomando, and a shortened name for everyone else.
     */
    private fun textoRotuloPosicao(u: JSONObject, isStaff: Boolean, isMercenario: Boolean, isSelf: Boolean): String? {
        if (isSelf) return null
        if (isStaff) return encurtarRotulo(jsonNomeExibicao(u, "Staff"), 15)
        if (isMercenario) {
            val nomeM = jsonNomeExibicao(u, "")
            if (nomeM.isEmpty()) return "Merc"
            val curto = encurtarRotulo(nomeM, 10)
            return encurtarRotulo("Merc: $curto", 15)
        }
        val papel = u.optString("papel", "").lowercase()
        return when {
            papel == "comando" -> "Comando"
            papel == "subcomando" -> "Subcomando"
            else -> encurtarRotulo(jsonNomeExibicao(u, "Operador"), 12)
        }
    }

    /**
     * Records or removes the label for a marker key. A blank label removes the entry, so the
     * marker gets its plain icon. A new entry starts with no base icon, which
     * setMarkerIconBaseWithRotulo must supply before the label is drawn, and re-registering drops
     * any stored base icon.
     */
    internal fun registrarRotuloMarker(key: String, rotulo: String?, lineColor: Int = android.graphics.Color.parseColor("#A4C26A")) {
        if (rotulo.isNullOrBlank()) {
            markerRotuloMeta.remove(key)
        } else {
            markerRotuloMeta[key] = MapMarkerRotuloMeta(
                rotulo = rotulo,
                lineColor = lineColor,
                baseIcon = null
            )
        }
    }

    /**
     * Stacks the icon above the label tag, both centred horizontally, and returns the combined
     * drawable with its anchor at the icon's centre. Example: a 72 by 72 px icon, a 104 by 28 px
     * tag and a 4 px gap give a 104 by 104 px bitmap and anchor (0.5, 36/104 ≈ 0.35), so the map
     * point stays on the icon rather than on the middle of the whole image.
     */
    private fun comporIconeComRotulo(icon: Drawable, rotulo: String, lineColor: Int): Triple<Drawable, Float, Float> {
        // Mutated so that changing its bounds does not affect other drawables sharing the same
        // state.
        val iconeBase = icon.mutate()
        val ibw = iconeBase.intrinsicWidth.coerceAtLeast(1)
        val ibh = iconeBase.intrinsicHeight.coerceAtLeast(1)
        iconeBase.setBounds(0, 0, ibw, ibh)
        val lineD = linhaRotuloDrawable(rotulo, lineColor)
        val lw = lineD.intrinsicWidth.coerceAtLeast(1)
        val lh = lineD.intrinsicHeight.coerceAtLeast(1)
        // The gap is 2 dp, at least one pixel.
        val gap = (2f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val tw = maxOf(ibw, lw)
        val topIcon = 0
        val topLabel = topIcon + ibh + gap
        val th = topLabel + lh
        val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val ix = (tw - ibw) / 2
        iconeBase.setBounds(ix, 0, ix + ibw, ibh)
        iconeBase.draw(canvas)
        val lx = (tw - lw) / 2
        lineD.setBounds(lx, topLabel, lx + lw, topLabel + lh)
        lineD.draw(canvas)
        val combo = BitmapDrawable(resources, bmp)
        combo.setBounds(0, 0, tw, th)
        val anchorX = 0.5f
        val anchorY = (ibh / 2f) / th
        return Triple(combo, anchorX, anchorY)
    }

    /**
     * Without a base icon nothing is drawn yet; the marker keeps its current icon until
     * setMarkerIconBaseWithRotulo stores one.
     */
    private fun aplicarRotuloAoMarker(mk: Marker, meta: MapMarkerRotuloMeta) {
        val base = meta.baseIcon ?: return
        val rot = meta.rotulo
        // With labels off or a blank text, the bare icon is used, anchored at its centre.
        if (rot.isNotBlank() && rotulosMapaAtivos()) {
            val (combo, ax, ay) = comporIconeComRotulo(base, rot, meta.lineColor)
            mk.icon = combo
            mk.setAnchor(ax, ay)
        } else {
            mk.icon = base
            mk.setAnchor(0.5f, 0.5f)
        }
    }

    /**
     * Entry point for giving a marker its icon. With label metadata, the icon is stored as the
     * base so later label changes or refreshLayerVisibility can recompose it without reloading;
     * without metadata the icon is set directly.
     */
    internal fun setMarkerIconBaseWithRotulo(mk: Marker, key: String, baseIcon: Drawable) {
        val meta = markerRotuloMeta[key]
        if (meta != null) {
            val b = baseIcon.mutate()
            b.setBounds(0, 0, b.intrinsicWidth.coerceAtLeast(1), b.intrinsicHeight.coerceAtLeast(1))
            meta.baseIcon = b
            aplicarRotuloAoMarker(mk, meta)
        } else {
            mk.icon = baseIcon
            mk.setAnchor(0.5f, 0.5f)
        }
    }

    /**
     * Recomposes every keyed marker that has label metadata. Zone and weather label markers are
     * not keyed and stay as drawn.
     */
    private fun refreshAllMarkerRotulos() {
        fun refreshMap(map: Map<String, Marker>) {
            for ((key, mk) in map) {
                val meta = markerRotuloMeta[key] ?: continue
                aplicarRotuloAoMarker(mk, meta)
            }
        }
        refreshMap(missionMarkers)
        refreshMap(mercMissionMarkers)
        refreshMap(mercMarkers)
        refreshMap(mercAliancaMarkers)
        refreshMap(markers)
        refreshMap(checkpointMarkers)
        refreshMap(squadMarkers)
        refreshMap(propMarkers)
        refreshMap(vipMarkers)
    }

    /**
     * Handles the action buttons of a mission balloon. The telegram action sends the mission's
     * coordinates as a localizacao message, and the status action opens a three-choice dialog.
     */
    private fun onMissionPopupAction(action: String?, data: JSONObject?) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        when (action) {
            "telegram" -> {
                // lat is read as a number or as text, falling back to latitude. A null data object
                // gives NaN, which leads to the toast below.
                val lat = optDoubleOrNull(data ?: JSONObject(), "lat") ?: data?.optDouble("latitude", Double.NaN) ?: Double.NaN
                val lng = optDoubleOrNull(data ?: JSONObject(), "lng") ?: data?.optDouble("longitude", Double.NaN) ?: Double.NaN
                if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) {
                    Toast.makeText(this, "Coordenadas da missão indisponíveis.", Toast.LENGTH_SHORT).show()
                } else {
                    enviarComunicarTelegram("localizacao", lat, lng)
                }
            }
            "status" -> {
                // Choices map by index to em_posicao, ferido and suporte; any other index also
                // sends em_posicao.
                AlertDialog.Builder(this)
                    .setTitle("Meu status")
                    .setItems(arrayOf("Vivo", "Ferido", "Suporte")) { _, which ->
                        val cmd = when (which) {
                            0 -> "em_posicao"
                            1 -> "ferido"
                            2 -> "suporte"
                            else -> "em_posicao"
                        }
                        enviarComunicarTelegram(cmd, null, null)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .showWithHavokMapStyle()
            }
        }
    }

    /**
     * The server's erro text comes first, followed by a note that the item was queued. A null json
     * means the reply could not be read.
     */
    private fun toastTextoFalhaComunicarTelegram(json: JSONObject?, pedidoApoio: Boolean): String {
        val raw = json?.optString("erro", "")?.trim().orEmpty()
        val sufixo = if (pedidoApoio) {
            "Pedido guardado na fila para novo envio."
        } else {
            "Ação guardada na fila para novo envio."
        }
        if (raw.isNotEmpty()) return "$raw $sufixo"
        return if (json == null) {
            "Resposta inválida do servidor. $sufixo"
        } else {
            "Não foi possível enviar. $sufixo"
        }
    }

    internal fun enviarComunicarTelegram(tipo: String, lat: Double?, lng: Double?) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val t = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) {
            Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val json = postComunicarTelegram(t, idJogo, tipo, lat, lng, null)
                val ok = json?.optBoolean("ok", false) == true
                if (!ok) enqueuePendingTelegramAction(idJogo, tipo, lat, lng, null)
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    if (ok) {
                        lastSyncSuccessEpoch = System.currentTimeMillis()
                        Toast.makeText(
                            this,
                            json?.optString("mensagem", "Enviado ao grupo do exército."),
                            Toast.LENGTH_SHORT
                        ).show()
                        updateConnectivityBanner(forcedOnline = true, forceRefresh = true)
                        flushPendingTelegramActionsAsync()
                    } else {
                        // A refused or unreadable reply was queued above for resending, just like
                        // a connection failure.
                        updateConnectivityBanner(forceRefresh = true)
                        Toast.makeText(this, toastTextoFalhaComunicarTelegram(json, false), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (_: Exception) {
                enqueuePendingTelegramAction(idJogo, tipo, lat, lng, null)
                updateConnectivityBanner(forceRefresh = true)
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(
                        this,
                        "Falha de ligação ao servidor. Ação guardada na fila para sincronizar.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun enviarPedidoApoioQuadrante(quadrante: String) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val t = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) {
            Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val json = postComunicarTelegram(t, idJogo, "pedido_apoio_quadrante", null, null, quadrante)
                val ok = json?.optBoolean("ok", false) == true
                runOnUiThread {
                    if (ok && mapUiActive && !isFinishing && !isDestroyed) {
                        val lat = json?.let { optDoubleOrNull(it, "lat") }
                        val lng = json?.let { optDoubleOrNull(it, "lng") }
                        val qLabel = json?.optString("quadrante", quadrante) ?: quadrante
                        if (lat != null && lng != null) {
                            addPlacedMarker(
                                lat,
                                lng,
                                getString(R.string.legend_pedido_apoio_map),
                                "Pedido de apoio no grupo. Quadrante $qLabel.",
                                "pedido_apoio",
                                idJogo
                            )
                        }
                    }
                    // Toast, banner and queue (flush on success, enqueue on failure) are shared
                    // with the result handler.
                    enviarPedidoApoioQuadranteResult(this, ok, json, idJogo, quadrante)
                }
            } catch (_: Exception) {
                enqueuePendingTelegramAction(idJogo, "pedido_apoio_quadrante", null, null, quadrante)
                updateConnectivityBanner(forceRefresh = true)
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(
                        this,
                        "Falha de ligação ao servidor. Pedido guardado na fila para sincronizar.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /** Marca no mapa o ponto de uma ação enviada (ex.: pedido de apoio), com título e texto. */
    private fun addPlacedMarker(lat: Double, lng: Double, title: String, snippet: String, tipo: String, idJogo: Int) {
        runOnUiThreadWhenMapReadyForMarkers {
            val marker = Marker(mapView).apply {
                id = "${tipo}_$idJogo"
                position = GeoPoint(lat, lng)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                this.title = title
                this.snippet = snippet
                icon = havokMarkerIcon(R.drawable.apoio_quadrante)
                infoWindow = havokInfoWindow()
            }
            mapView.overlays.add(marker)
            mapView.invalidate()
        }
    }

    internal var buscarLocalMarker: Marker? = null
    private var quadrantHighlightPolygon: Polygon? = null
    private var quadrantHighlightMarker: Marker? = null
    private var voiceLastQuadrantName: String? = null
    private var quadrantHighlightRunnable: Runnable? = null

    private fun enviarPedidoApoioQuadranteResult(
        activity: MainActivity,
        ok: Boolean,
        json: JSONObject?,
        idJogo: Int,
        quadrante: String,
    ) {
        // On failure the request is queued with its quadrant so it can be sent later, even when
        // the screen has gone by now.
        if (!ok) activity.enqueuePendingTelegramAction(idJogo, "pedido_apoio_quadrante", null, null, quadrante)
        // This result can arrive after the screen has gone, so it does nothing else once the map
        // UI is inactive or the activity is finishing or destroyed.
        if (!activity.mapUiActive || activity.isFinishing || activity.isDestroyed) return
        if (ok) {
            activity.lastSyncSuccessEpoch = System.currentTimeMillis()
            Toast.makeText(
                activity,
                json?.optString("mensagem", "Pedido de apoio enviado ao grupo."),
                Toast.LENGTH_SHORT,
            ).show()
            activity.updateConnectivityBanner(forcedOnline = true, forceRefresh = true)
            activity.flushPendingTelegramActionsAsync()
        } else {
            activity.updateConnectivityBanner(forceRefresh = true)
            Toast.makeText(activity, activity.toastTextoFalhaComunicarTelegram(json, true), Toast.LENGTH_LONG).show()
        }
    }

    private fun setQuadrantes(lat0: Double, lng0: Double, cellSizeMetersX: Double, cols: Int, rows: Int, cellSizeMetersY: Double? = null) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val cellSizeY = cellSizeMetersY ?: cellSizeMetersX
        val metersPerDegLat = 111_320.0
        val metersPerDegLng = 111_320.0 * cos(Math.toRadians(lat0))
        val dLng = cols * cellSizeMetersX / 2.0 / metersPerDegLng
        val dLat = rows * cellSizeY / 2.0 / metersPerDegLat
        quadrantConfig = QuadrantConfig(lat0, lng0, dLat, dLng, cols, rows)
        quadrantGridOverlays.forEach { mapView.overlays.remove(it) }
        quadrantGridOverlays.clear()
        val gridColor = Color.argb(230, 255, 255, 255) // branco um pouco transparente
        for (i in 0..cols) {
            val lng = lng0 - dLng + (i.toDouble() / cols) * (2 * dLng)
            val line = Polyline().apply {
                setPoints(listOf(GeoPoint(lat0 - dLat, lng), GeoPoint(lat0 + dLat, lng)))
                outlinePaint.color = gridColor
                outlinePaint.strokeWidth = 1.5f
            }
            quadrantGridOverlays.add(line)
            mapView.overlays.add(line)
        }
        for (j in 0..rows) {
            val lat = lat0 - dLat + (j.toDouble() / rows) * (2 * dLat)
            val line = Polyline().apply {
                setPoints(listOf(GeoPoint(lat, lng0 - dLng), GeoPoint(lat, lng0 + dLng)))
                outlinePaint.color = gridColor
                outlinePaint.strokeWidth = 1.5f
            }
            quadrantGridOverlays.add(line)
            mapView.overlays.add(line)
        }
        val showGrid = findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked == true
        quadrantGridOverlays.forEach { it.isEnabled = showGrid }
        mapView.invalidate()
    }

    private fun applyQuadrantesFixo() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val center = jogoMarker?.position ?: run {
            Toast.makeText(this, "Selecione o jogo primeiro (centralize no jogo).", Toast.LENGTH_SHORT).show()
            return
        }
        gridModeQuadrantes = "fixo"
        setQuadrantes(center.latitude, center.longitude, 30.0, 50, 50)
        findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = true
        refreshLayerVisibility()
    }

    internal fun applyQuadrantesViewport() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val box = mapView.boundingBox ?: run {
            Toast.makeText(this, "Aguarde o mapa carregar.", Toast.LENGTH_SHORT).show()
            return
        }
        val lat0 = (box.latNorth + box.latSouth) / 2.0
        val lng0 = (box.lonEast + box.lonWest) / 2.0
        val metersPerDegLng = 111_320.0 * cos(Math.toRadians(lat0))
        val widthM = (box.lonEast - box.lonWest) * metersPerDegLng
        val heightM = (box.latNorth - box.latSouth) * 111_320.0
        val windowM = 30.0
        val cols = (widthM / windowM).toInt().coerceIn(1, 50)
        val rows = (heightM / windowM).toInt().coerceIn(1, 50)
        gridModeQuadrantes = "viewport"
        setQuadrantes(lat0, lng0, widthM / cols, cols, rows, heightM / rows)
        mapController.setZoom(QUADRANT_ZOOM_LEVEL)
        mapView.setMultiTouchControls(false)
        findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = true
        refreshLayerVisibility()
    }

    private fun desativarQuadrantes() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        clearQuadrantHighlight()
        quadrantConfig = null
        quadrantGridOverlays.forEach { mapView.overlays.remove(it) }
        quadrantGridOverlays.clear()
        mapView.setMultiTouchControls(true)
        findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = false
        refreshLayerVisibility()
        mapView.invalidate()
    }

    private fun getQuadrantCenterFromName(code: String): Pair<Double, Double>? {
        val config = quadrantConfig ?: return null
        val q = code.trim().uppercase(Locale.ROOT).replace("-", "")
        if (q.length < 2) return null
        val c0 = q[0]
        if (!c0.isLetter()) return null
        // A letra indica a linha, o número a coluna
        val row = c0 - 'A'
        if (row !in 0 until config.rows) return null
        val colNum = q.substring(1).toIntOrNull() ?: return null
        val col = colNum - 1
        if (col !in 0 until config.cols) return null
        val lat = config.lat0 - config.dLat + (row + 0.5) * (config.dLat * 2 / config.rows)
        val lng = config.lng0 - config.dLng + (col + 0.5) * (2 * config.dLng / config.cols)
        return Pair(lat, lng)
    }

    private fun getQuadrantBoundsFromName(code: String): QuadrantBounds? {
        val config = quadrantConfig ?: return null
        val q = code.trim().uppercase(Locale.ROOT).replace("-", "")
        if (q.length < 2) return null
        val c0 = q[0]
        if (!c0.isLetter()) return null
        val row = c0 - 'A'
        if (row !in 0 until config.rows) return null
        val colNum = q.substring(1).toIntOrNull() ?: return null
        val col = colNum - 1
        if (col !in 0 until config.cols) return null
        val letter = if (row < 26) "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[row].toString() else "R${row + 1}"
        val formattedName = "$letter-${if (colNum < 10) "0$colNum" else colNum.toString()}"
        val latMin = config.lat0 - config.dLat + (row.toDouble() / config.rows) * (2 * config.dLat)
        val latMax = config.lat0 - config.dLat + ((row + 1).toDouble() / config.rows) * (2 * config.dLat)
        val lngMin = config.lng0 - config.dLng + (col.toDouble() / config.cols) * (2 * config.dLng)
        val lngMax = config.lng0 - config.dLng + ((col + 1).toDouble() / config.cols) * (2 * config.dLng)
        return QuadrantBounds(formattedName, latMin, latMax, lngMin, lngMax)
    }

    private fun getQuadranteBoundsAt(lat: Double, lng: Double): QuadrantBounds? {
        val config = quadrantConfig ?: return null
        val lngRel = (lng - (config.lng0 - config.dLng)) / (2 * config.dLng)
        val latRel = (lat - (config.lat0 - config.dLat)) / (2 * config.dLat)
        val col = kotlin.math.floor(lngRel * config.cols).toInt()
        val row = kotlin.math.floor(latRel * config.rows).toInt()
        if (col !in 0 until config.cols || row !in 0 until config.rows) return null
        val letter = if (row < 26) "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[row].toString() else "R${row + 1}"
        val colNum = col + 1
        val name = "$letter-${if (colNum < 10) "0$colNum" else colNum.toString()}"
        val latMin = config.lat0 - config.dLat + (row.toDouble() / config.rows) * (2 * config.dLat)
        val latMax = config.lat0 - config.dLat + ((row + 1).toDouble() / config.rows) * (2 * config.dLat)
        val lngMin = config.lng0 - config.dLng + (col.toDouble() / config.cols) * (2 * config.dLng)
        val lngMax = config.lng0 - config.dLng + ((col + 1).toDouble() / config.cols) * (2 * config.dLng)
        return QuadrantBounds(name, latMin, latMax, lngMin, lngMax)
    }

    internal fun clearQuadrantHighlight() {
        if (isFinishing || isDestroyed) return
        quadrantHighlightRunnable?.let { handler.removeCallbacks(it) }
        quadrantHighlightRunnable = null
        quadrantHighlightPolygon?.let { mapView.overlays.remove(it) }
        quadrantHighlightPolygon = null
        quadrantHighlightMarker?.let { mapView.overlays.remove(it) }
        quadrantHighlightMarker = null
        mapView.invalidate()
    }

    private fun highlightQuadrantAt(lat: Double, lng: Double) {
        val bounds = getQuadranteBoundsAt(lat, lng) ?: return
        highlightQuadrantFromBounds(bounds)
    }

    private fun highlightQuadrantFromBounds(bounds: QuadrantBounds) {
        runOnUiThreadWhenMapReadyForMarkers {
            clearQuadrantHighlight()
            buscarLocalMarker?.let { mapView.overlays.remove(it) }
            buscarLocalMarker = null
            InfoWindow.closeAllInfoWindowsOn(mapView)
            mapView.invalidate()
            val fillColor = Color.argb(128, 0xC4, 0x2D, 0x2C)
            val strokeColor = Color.argb(230, 0xC4, 0x2D, 0x2C)
            val polygon = Polygon().apply {
                setPoints(
                    listOf(
                        GeoPoint(bounds.latMin, bounds.lngMin),
                        GeoPoint(bounds.latMin, bounds.lngMax),
                        GeoPoint(bounds.latMax, bounds.lngMax),
                        GeoPoint(bounds.latMax, bounds.lngMin),
                    ),
                )
                this.fillColor = fillColor
                this.strokeColor = strokeColor
                strokeWidth = 2f
            }
            mapView.overlays.add(polygon)
            quadrantHighlightPolygon = polygon
            val centerLat = (bounds.latMin + bounds.latMax) / 2
            val centerLng = (bounds.lngMin + bounds.lngMax) / 2
            val marker = Marker(mapView).apply {
                position = GeoPoint(centerLat, centerLng)
                setAnchor(0.5f, 0.5f)
                title = bounds.name
                snippet = ""
                icon = havokMarkerIcon(R.drawable.marker_transparent)
                infoWindow = havokInfoWindow(
                    onCloseCallback = { clearQuadrantHighlight() },
                    androidAutoBottomLiftPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, resources.displayMetrics).toInt(),
                )
            }
            marker.showInfoWindow()
            mapView.overlays.add(marker)
            quadrantHighlightMarker = marker
            voiceLastQuadrantName = bounds.name
            mapView.invalidate()
        }
    }

    private var locationManager: LocationManager? = null

    /** Retorna sigla do quadrante (ex.: A-01) para lat/lng, ou null se fora. */
    private fun getQuadranteAt(lat: Double, lng: Double): String? {
        quadrantConfig?.let { qc ->
            val minLng = qc.lng0 - qc.dLng
            val minLat = qc.lat0 - qc.dLat
            val u = (lng - minLng) / (2.0 * qc.dLng)
            val v = (lat - minLat) / (2.0 * qc.dLat)
            val col = Math.floor(u * qc.cols).toInt()
            val row = Math.floor(v * qc.rows).toInt()
            if (col < 0 || col >= qc.cols || row < 0 || row >= qc.rows) return null
            val letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
            val letra = if (row < letras.length) letras[row].toString() else "${row + 1}"
            val cod = if (col + 1 < 10) "0${col + 1}" else "${col + 1}"
            return "$letra-$cod"
        }
        // Sem configuração: grade fixa de 4x4 quadrantes de 30 m centrada no marker do jogo
        val gc = jogoMarker?.position ?: return null
        val centerLat = gc.latitude
        val centerLng = gc.longitude
        val zoneSizeM = 120.0
        val metersPerQuadrant = 30.0
        val quadrantsPerZone = (zoneSizeM / metersPerQuadrant).toInt()
        val halfZone = zoneSizeM / 2.0
        val mPerDegLat = 111_320.0
        val mPerDegLng = mPerDegLat * cos(Math.toRadians(centerLat))
        val halfDLat = halfZone / mPerDegLat
        val halfDLng = halfZone / mPerDegLng
        var minLng = centerLng - halfDLng
        var minLat = centerLat - halfDLat
        val u = (lng - minLng) / (2.0 * halfDLng)
        val v = (lat - minLat) / (2.0 * halfDLat)
        val col = Math.floor(u * quadrantsPerZone).toInt()
        val row = Math.floor(v * quadrantsPerZone).toInt()
        if (col < 0 || col >= quadrantsPerZone || row < 0 || row >= quadrantsPerZone) return null
        val letras = "ABCD"
        val letra = letras[row]
        val cod = "${col + 1}"
        return "$letra-$cod"
    }

    /** Obtém última posição conhecida do operador (a mais recente entre GPS e rede). Chama callback com lat, lng ou null se indisponível. */
    private fun obterPosicaoOperador(callback: (Double?, Double?) -> Unit) {
        if (!mapUiActive || isFinishing || isDestroyed) {
            callback(null, null)
            return
        }
        if (!temPermissaoLocalizacao()) {
            runOnUiThread {
                if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                Toast.makeText(this, "Permita acesso à localização para enviar sua posição.", Toast.LENGTH_LONG).show()
            }
            callback(null, null)
            return
        }
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) {
                callback(null, null)
                return@Thread
            }
            try {
                val lm = locationManager ?: getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                val loc = if (net != null && (gps == null || net.time > gps.time)) net else gps
                if (loc != null) {
                    callback(loc.latitude, loc.longitude)
                } else {
                    callback(null, null)
                }
            } catch (_: Exception) {
                callback(null, null)
            }
        }.start()
    }

    /** Atualiza a view de distância e direção entre a posição atual do aparelho e o ponto (latOp, lngOp). */
    private fun atualizarDistanciaDirecaoAlertaFerido(latOp: Double, lngOp: Double) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val distView = findViewById<TextView>(R.id.havok_alerta_ferido_distancia) ?: return
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val lm = locationManager ?: getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                val loc = (if (net != null && (gps == null || net.time > gps.time)) net else gps) ?: run {
                    runOnUiThread {
                        if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                        distView.text = "Ative a localização para ver distância e direção."
                        distView.visibility = View.VISIBLE
                    }
                    return@Thread
                }
                val lat = loc.latitude
                val lng = loc.longitude
                val results = FloatArray(1)
                Location.distanceBetween(lat, lng, latOp, lngOp, results)
                val meters = results[0].toDouble()
                val distanceStr = when {
                    meters >= 1000 -> "%.1f km".format(meters / 1000)
                    else -> "${meters.toInt()} m"
                }
                // Rumo inicial (bearing) do aparelho até o ponto, em graus 0..360
                val dLng = Math.toRadians(lngOp - lng)
                val lat1 = Math.toRadians(lat)
                val lat2 = Math.toRadians(latOp)
                val y = sin(dLng) * cos(lat2)
                val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
                var bearing = Math.toDegrees(atan2(y, x))
                if (bearing < 0) bearing += 360
                val directions = listOf("N", "NE", "L", "SE", "S", "SO", "O", "NO")
                val direction = directions[((bearing + 22.5) / 45.0).toInt() % 8]
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    distView.text = "Distância: $distanceStr  |  Direção: " + bearing.toInt() + "° (" + direction + ")"
                    distView.visibility = View.VISIBLE
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    distView.text = "Ative a localização para ver distância e direção."
                    distView.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun abrirPainelAlertaFerido() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) {
            Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val baseUrl = ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/')
                val url = URL("$baseUrl/api/alerta_ferido/status.php?token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val text = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                var ativo: Boolean
                var ativadoEm: String?
                try {
                    val o = JSONObject(text.trim())
                    ativo = o.optBoolean("ativo", false)
                    ativadoEm = o.optString("ativado_em", "").takeIf { it.isNotEmpty() }
                } catch (_: Exception) {
                    ativo = false
                    ativadoEm = null
                }
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    val msg = if (ativo) {
                        "Alerta ferido: ATIVO" + (ativadoEm?.takeIf { it.isNotEmpty() }?.let { " (desde $it)" } ?: "")
                    } else {
                        "Alerta ferido: inativo"
                    }
                    val dialog = AlertDialog.Builder(this@MainActivity)
                        .setTitle("Alerta ferido")
                        .setMessage(msg)
                        .setPositiveButton("Ativar") { _, _ -> alertaFeridoAtivar() }
                        .setNeutralButton("Desativar") { _, _ -> alertaFeridoDesativar() }
                        .setNegativeButton("Enviar ferido ao Telegram") { _, _ ->
                            obterPosicaoOperador(EnviarFeridoTelegramCallback(this@MainActivity))
                        }
                    dialog.showWithHavokMapStyle()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this@MainActivity, "Erro ao obter status do alerta.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    internal fun alertaFeridoAtivar() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) return
        // Usa a posição do operador se válida; senão o centro do mapa
        val loc = operadorLocationOverlay
        val lat = if (loc != null && !loc.latitude.isInfinite() && !loc.latitude.isNaN()) loc.latitude else mapView.mapCenter.latitude
        val lng = if (loc != null && !loc.longitude.isInfinite() && !loc.longitude.isNaN()) loc.longitude else mapView.mapCenter.longitude
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val baseUrl = ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/')
                val url = URL("$baseUrl/api/alerta_ferido/ativar.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val body = "token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId&lat=$lat&lng=$lng"
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
                val text = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                val o = try { JSONObject(text.trim()) } catch (_: Exception) { JSONObject() }
                val ok = o.optBoolean("ok", false)
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    if (ok) {
                        findViewById<View?>(R.id.havok_alerta_ferido_banner)?.visibility = View.VISIBLE
                        iniciarSomAlertaFeridoLoop()
                        Toast.makeText(this@MainActivity, "Alerta ferido ativado.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@MainActivity, o.optString("erro", "Erro ao ativar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(this@MainActivity, "Erro de conexão.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    // This file is an excerpt of MainActivity: it holds the map-alert sound loop, the
    // alert dismissal request, the centring of the map on the active game, and the
    // marker and icon helpers. The members used here that live in other parts are:
    //   internal fun refreshLayerVisibility()
    //   private fun buscarJogoECentrar(jogoId: Int)
    //   fun havokInfoWindow(...): HavokInfoWindow (all parameters have defaults)
    //   private fun buscarMissoesMapa()
    //   private fun buscarSquadsMapa()
    //   private fun buscarZonasMapa()
    //   private fun buscarCheckpointsMapa()
    //   private fun buscarPropsMapa()
    //   private fun buscarLinhasMapa()
    //   private fun buscarClimaMapa()
    //   internal fun runOnUiThreadWhenMapReadyForMarkers(action: () -> Unit)
    //   private fun buscarMercenariosEMissoesMapa()
    //   private fun buscarVipMapa()
    //   companion object (declared elsewhere in this class)

    private var mapCentered = false

    private var jogoPulseOverlay: JogoPulseOverlay? = null
    private var pendingFocusMissaoId: Int = 0
    private var aguardeFallbackRunnable: Runnable? = null

    /** Loop do som de alerta ferido no mapa: bipe de ambulância a cada 2,5 s até desativar. */
    private var alertaToneGenerator: ToneGenerator? = null
    // Loop do som de alerta do ferido
    private var alertaSomLoopRunnable: Runnable? = null

    private fun iniciarSomAlertaFeridoLoop() {
        if (alertaSomLoopRunnable != null) return
        if (!mapUiActive || isFinishing || isDestroyed) return
        alertaSomLoopRunnable = object : Runnable {
            override fun run() {
                if (alertaSomLoopRunnable == null) return
                if (!mapUiActive || isFinishing || isDestroyed) {
                    pararSomAlertaFerido()
                    return
                }
                try {
                    if (alertaToneGenerator == null) {
                        try {
                            val am = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
                            val maxAlarm = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                            am.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarm, 0)
                            alertaToneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 100)
                        } catch (_: Exception) {
                            val am = getSystemService(AUDIO_SERVICE) as? AudioManager
                            if (am != null) {
                                try {
                                    val maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0)
                                } catch (_: Exception) { }
                            }
                            alertaToneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                        }
                    }
                    alertaToneGenerator?.startTone(93, 2000)
                } catch (_: Exception) { }
                if (mapUiActive && !isFinishing && !isDestroyed) {
                    handler.postDelayed(this, 2500L) // ~2,5 s entre bipes (como ambulância)
                } else {
                    pararSomAlertaFerido()
                }
            }
        }
        handler.post(alertaSomLoopRunnable!!)
    }

    private fun pararSomAlertaFerido() {
        alertaSomLoopRunnable?.let { handler.removeCallbacks(it) }
        alertaSomLoopRunnable = null
        try {
            alertaToneGenerator?.release()
        } catch (_: Exception) { }
        alertaToneGenerator = null
    }

    private fun alertaFeridoDesativar() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) return
        val activity = this
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val base = ApiConfig.getBaseUrl(activity).trimEnd('/')
                val url = URL("$base/api/alerta_ferido/desativar.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                    doOutput = true
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                val body = "token=${java.net.URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId"
                java.io.OutputStreamWriter(conn.outputStream).use { it.write(body) }
                val response = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                val json = try { JSONObject(response.trim()) } catch (_: Exception) { JSONObject() }
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    if (activity.mapUiActive && !activity.isFinishing && !activity.isDestroyed) {
                        if (ok) {
                            activity.alertaFeridoLastAtivadoEm = null
                            activity.pararSomAlertaFerido()
                            activity.findViewById<View>(R.id.havok_alerta_ferido_banner)?.visibility = View.GONE
                            activity.findViewById<TextView>(R.id.havok_alerta_ferido_distancia)?.let { it.visibility = View.GONE; it.text = "" }
                            Toast.makeText(activity, "Alerta ferido desativado.", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(activity, json.optString("erro", "Erro ao desativar."), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                return@Thread
            } catch (_: Exception) { }
            runOnUiThread {
                if (activity.mapUiActive && !activity.isFinishing && !activity.isDestroyed) {
                    Toast.makeText(activity, "Erro de conexão.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /** Retorna o jogo em foco: [Intent] primeiro; se ausente, último jogo salvo em SharedPreferences. */
    private fun getJogoIdAtual(): Int {
        val fromIntent = intent.getIntExtra("extra_jogo_id", 0)
        if (fromIntent > 0) return fromIntent
        return getSharedPreferences("havok", MODE_PRIVATE).getInt("jogo_id", 0)
    }

    /** Centraliza no jogo selecionado (usa extras, cache local ou busca nome/lat/lng pela API). */
    private fun centrarNoJogoSelecionado() {
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) {
            esconderAguardeMapa()
            return
        }
        if (intent.getIntExtra("extra_jogo_id", 0) > 0) {
            getSharedPreferences("havok", MODE_PRIVATE).edit().putInt("jogo_id", jogoId).apply()
        }
        var lat: Double? = if (intent.hasExtra("extra_jogo_lat")) intent.getDoubleExtra("extra_jogo_lat", 0.0) else null
        var lng: Double? = if (intent.hasExtra("extra_jogo_lng")) intent.getDoubleExtra("extra_jogo_lng", 0.0) else null
        pendingFocusMissaoId = intent.getIntExtra("extra_focus_missao_id", 0)
        if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
            val name = intent.getStringExtra("extra_jogo_nome") ?: "Jogo"
            aplicarCentroEJogo(lat, lng, name)
            return
        }
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val cached = lerCentroJogoCache(prefs, jogoId)
        if (cached != null) {
            centralizarMapaImediato(cached.first, cached.second)
            aplicarCentroEJogo(cached.first, cached.second, cached.third)
        }
        buscarJogoECentrar(jogoId)
    }

    private fun centralizarMapaImediato(lat: Double, lng: Double) {
        if (!::mapView.isInitialized) return
        mapView.post {
            if (!mapUiActive || isFinishing || isDestroyed) return@post
            try {
                mapController.setZoom(17.0)
                mapController.setCenter(GeoPoint(lat, lng))
                mapView.invalidate()
                esconderAguardeMapa()
            } catch (_: Exception) { }
        }
    }

    private fun agendarEsconderAguardeFallback() {
        aguardeFallbackRunnable?.let { handler.removeCallbacks(it) }
        val r = Runnable {
            if (mapUiActive && !isFinishing && !isDestroyed) esconderAguardeMapa()
        }
        aguardeFallbackRunnable = r
        handler.postDelayed(r, 3500)
    }

    internal fun esconderAguardeMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        aguardeFallbackRunnable?.let { handler.removeCallbacks(it) }
        aguardeFallbackRunnable = null
        findViewById<View>(R.id.havok_mapa_aguarde)?.visibility = View.GONE
    }

    /** Agenda o carregamento das camadas do mapa (missões, zonas, squads, checkpoints, etc.). */
    internal fun agendarCarregamentoCamadasMapa() {
        val act = this
        handler.post {
            if (!act.mapUiActive || act.isFinishing || act.isDestroyed) return@post
            act.buscarMissoesMapa()
            act.buscarZonasMapa()
            act.buscarSquadsMapa()
            act.buscarCheckpointsMapa()
            act.buscarLinhasMapa()
            act.buscarPropsMapa()
            act.buscarClimaMapa()
            act.buscarMercenariosEMissoesMapa()
            act.buscarVipMapa()
        }
    }

    /** Centraliza no jogo, grava o centro em cache, recoloca o marcador do jogo e agenda as camadas do mapa. */
    private fun aplicarCentroEJogo(lat: Double, lng: Double, nome: String) {
        val jid = getJogoIdAtual()
        if (jid > 0) {
            val p = getSharedPreferences("havok", MODE_PRIVATE)
            gravarCentroJogoCache(p, jid, lat, lng, nome)
        }
        runOnUiThreadWhenMapReadyForMarkers {
            mapController.setZoom(17.0)
            mapController.setCenter(GeoPoint(lat, lng))
            jogoMarker?.let { mapView.overlays.remove(it) }
            jogoPulseOverlay?.let { mapView.overlays.remove(it) }
            jogoPulseOverlay = null
            val marker = Marker(mapView).apply {
                position = GeoPoint(lat, lng)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                title = nome
                snippet = "Lat: $lat\nLng: $lng\nJogo Ativo"
                icon = havokMarkerIcon(R.drawable.marker_jogo, sizeDp = 18)
                infoWindow = havokInfoWindow()
            }
            // On the GM map the game point also pulses under its marker, redrawn by
            // iniciarPulseRefresh.
            if (isGmMap) {
                jogoPulseOverlay = JogoPulseOverlay().also {
                    it.setPosition(lat, lng)
                    mapView.overlays.add(it)
                }
                iniciarPulseRefresh()
            }
            jogoMarker = marker
            mapView.overlays.add(marker)
            mapCentered = true
            refreshLayerVisibility()
            mapView.invalidate()
            esconderAguardeMapa()
            agendarCarregamentoCamadasMapa()
        }
    }

    // ─── HELPERS MARKERS ──────────────────────────────────────────────────────
    internal fun havokMarkerIcon(resId: Int, sizeDp: Int = 36): Drawable {
        val drawable = ContextCompat.getDrawable(this, resId)
            ?: ContextCompat.getDrawable(this, R.drawable.marker_operador)!!
        val sizePx = (sizeDp * resources.displayMetrics.density).toInt()
        drawable.setBounds(0, 0, sizePx, sizePx)
        return drawable
    }

    /** Bolinha colorida com contorno escuro, sem cauda de alfinete. */
    private fun operadorMarkerIcon(corHex: String?): Drawable {
        val color = try {
            val s = corHex?.trim().orEmpty().ifBlank { "#2ECC71" }
            Color.parseColor(if (s.startsWith("#")) s else "#$s")
        } catch (_: Exception) {
            Color.parseColor("#2ECC71")
        }
        val density = resources.displayMetrics.density
        val sizePx = (24 * density).toInt().coerceAtLeast(1)
        val strokePx = 2f * density
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        val radius = cx - strokePx
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.parseColor("#0F160D")
            style = Paint.Style.STROKE
            this.strokeWidth = strokePx
        }
        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawCircle(cx, cy, radius, strokePaint)
        return BitmapDrawable(resources, bitmap).apply {
            setBounds(0, 0, sizePx, sizePx)
        }
    }

    private fun havokMarkerIconRaster(resId: Int, sizeDp: Int): Drawable {
        val d = resources.displayMetrics.density
        val sizePx = (sizeDp * d).toInt().coerceAtLeast(1)
        val raw = ContextCompat.getDrawable(this, resId)
            ?: ContextCompat.getDrawable(this, R.drawable.marker_checkpoint)!!
        val drawable = raw.mutate()
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, sizePx, sizePx)
        drawable.draw(canvas)
        return BitmapDrawable(resources, bitmap).apply {
            setBounds(0, 0, sizePx, sizePx)
        }
    }

    private fun squadMarkerIcon(corHex: String): Drawable {
        val fillColor = try {
            android.graphics.Color.parseColor(
                if (corHex.startsWith("#") && corHex.length >= 4) corHex else "#4285F4"
            )
        } catch (_: Exception) { 0xFF4285F4.toInt() }
        val sizePx = (SquadMarkerStyle.MARKER_SIZE_DP * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val drawable = SquadMapMarkerDrawable(fillColor)
        drawable.setBounds(0, 0, sizePx, sizePx)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        return BitmapDrawable(resources, bitmap).apply { setBounds(0, 0, sizePx, sizePx) }
    }

    private fun missionOfflineFallbackIcon(sizePx: Int): Drawable {
        return (ContextCompat.getDrawable(this, R.drawable.marker_jogo)
            ?: ContextCompat.getDrawable(this, R.drawable.marker_checkpoint)!!).mutate()
            .also { it.setBounds(0, 0, sizePx, sizePx) }
    }

    private fun normalizarCorSlug(corSlug: String): String {
        val slug = corSlug.trim().lowercase(Locale.ROOT)
        if (slug.isBlank()) return "verde"
        val aliases = setOf("vermelho", "azul", "verde", "amarelo", "laranja", "roxo", "rosa")
        return if (slug in aliases) slug else "verde"
    }

    fun havokMissionIconPlaceholder(): Drawable = missionOfflineFallbackIcon(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics).toInt()
    )

    private fun missionIconUrl(base: String, tipo: String, categoria: String, corSlug: String): String {
        val corSegura = normalizarCorSlug(corSlug)
        val tipoNorm = tipo.lowercase(Locale.ROOT).replace(" ", "_")
        if (categoria == "avancada") {
            val (pasta, prefixo) = when (tipoNorm) {
                "neutralizacao" -> "neutralizacao" to "neutralizacao_"
                "tomada_objetivo" -> "tomada_objetivo" to "tomada_objetivo_"
                "recon_profundo" -> "recon_profundo" to "recon_profundo_"
                "sabotagem" -> "sabotagem" to "sabotagem_"
                "extracao_hvt" -> "extracao_hvt" to "extracao_hvt_"
                "resgate_hostil" -> "resgate_hostil" to "resgate_hostil_"
                "cadeada" -> "cadeada" to "cadeada_"
                "defesa_estrategica" -> "defesa_estrategica" to "defesa_estrategica_"
                else -> "cadeada" to "cadeada_"
            }
            return "$base/assets/img/mapa/missoes/avancadas/$pasta/${prefixo}$corSegura.svg"
        }

        val (pasta, prefixo) = when (tipoNorm) {
            "especial" -> "especial" to "missao_controle_"
            "extracao" -> "especial" to "missao_controle_"
            "reconhecimento" -> "reconhecimento" to "reconhecimento_"
            "escolta" -> "escolta" to "missao_escolta_"
            "ataque" -> "ataque" to "missao_ataque_"
            "defesa" -> "defesa" to "missao_defesa_"
            "recon" -> "reconhecimento" to "reconhecimento_"
            "explosivo" -> "explosivos" to "missao_recursos_"
            "dominacao", "dominação" -> "dominacao" to "missao_dominacao_"
            "resgate" -> "resgate" to "missao_infiltracao_"
            "generico" -> "especial" to "missao_controle_"
            else -> "especial" to "missao_controle_"
        }
        return "$base/assets/img/mapa/missoes/$pasta/${prefixo}$corSegura.png"
    }

    private fun missionFallbackIconUrl(base: String): String = "$base/assets/img/mapa/icons/jogo_base.png"

    private fun missionIconCacheFile(url: String): File {
        val dir = File(cacheDir, "mission_icons")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "${Integer.toHexString(url.hashCode())}.png")
    }

    private fun saveMissionIconCache(url: String, bmp: Bitmap) {
        try {
            FileOutputStream(missionIconCacheFile(url)).use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
        } catch (_: Exception) { }
    }

    private fun loadMissionIconFromCache(url: String, size: Int): Drawable? {
        val file = missionIconCacheFile(url)
        if (!file.exists() || file.length() <= 0L) return null
        return try {
            val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: return null
            val scaled = if (bmp.width == size && bmp.height == size) {
                bmp
            } else {
                Bitmap.createScaledBitmap(bmp, size, size, true).also { bmp.recycle() }
            }
            BitmapDrawable(resources, scaled).apply { setBounds(0, 0, size, size) }
        } catch (_: Exception) { null }
    }

    private fun checkpointIconUrl(base: String, icone: String?): String {
        val iconId = (icone ?: "").trim()
        if (!Regex("^icon_(0[1-9]|1[0-2])$").matches(iconId)) return ""
        return "$base/assets/icons/checkpoints/$iconId.png"
    }

    private fun checkpointColorForIcon(iconId: String?): Int {
        val id = (iconId ?: "").trim()
        if (!Regex("^icon_(0[1-9]|1[0-2])$").matches(id)) return 0
        val map = mapOf(
            "icon_01" to 0xFF475A69.toInt(),
            "icon_02" to 0xFF0D948B.toInt(),
            "icon_03" to 0xFFD97706.toInt(),
            "icon_04" to 0xFF6D28D9.toInt(),
            "icon_05" to 0xFF575A5E.toInt(),
            "icon_06" to 0xFF06B6D4.toInt(),
            "icon_07" to 0xFFEA580C.toInt(),
            "icon_08" to 0xFF4F46E5.toInt(),
            "icon_09" to 0xFF6B7280.toInt(),
            "icon_10" to 0xFFE11D48.toInt(),
            "icon_11" to 0xFF717881.toInt(),
            "icon_12" to 0xFF05966F.toInt()
        )
        return map[id] ?: 0
    }

    private fun loadCheckpointIconAndSet(mk: Marker, iconUrl: String, key: String, iconId: String = "") {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics).toInt()
        val fallback = checkpointFallbackIcon(iconId, size)
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            var ok = false
            try {
                val conn = URL(iconUrl).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val code = conn.responseCode
                if (code in 200..299) {
                    conn.inputStream.use { stream ->
                        // An undecodable response ends the load without applying the fallback.
                        val bmp = BitmapFactory.decodeStream(stream) ?: return@Thread
                        val scale = min(size.toFloat() / bmp.width.toFloat(), size.toFloat() / bmp.height.toFloat())
                        val dstW = (bmp.width * scale).toInt().coerceAtLeast(1)
                        val dstH = (bmp.height * scale).toInt().coerceAtLeast(1)
                        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(out)
                        val left = (size - dstW) / 2f
                        val top = (size - dstH) / 2f
                        canvas.translate(left, top)
                        canvas.scale(scale, scale)
                        val paint = Paint().apply { isFilterBitmap = true }
                        canvas.drawBitmap(bmp, 0f, 0f, paint)
                        bmp.recycle()
                        val drawable = BitmapDrawable(resources, out).apply { setBounds(0, 0, size, size) }
                        runOnUiThreadWhenMapReadyForMarkers(CheckpointIconApplyAction(this, key, mk, drawable))
                        ok = true
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {
            }
            if (!ok) {
                runOnUiThreadWhenMapReadyForMarkers(CheckpointFallbackIconAction(this, key, mk, fallback))
            }
        }.start()
    }

    private fun checkpointFallbackIcon(iconId: String?, size: Int): Drawable {
        val colorInt = checkpointColorForIcon(iconId)
        val base = ContextCompat.getDrawable(this, R.drawable.marker_checkpoint)
            ?.mutate()
            ?: return havokMarkerIcon(R.drawable.marker_checkpoint, 18)
        if (colorInt != 0) {
            DrawableCompat.setTint(base, colorInt)
        }
        return base.also { it.setBounds(0, 0, size, size) }
    }

    private fun loadMissionIconAndSet(mk: Marker, iconUrl: String, key: String) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics).toInt()
        val fallbackIcon = missionOfflineFallbackIcon(size)
        fun setLoadedIcon(drawable: Drawable) {
            setMarkerIconBaseWithRotulo(mk, key, drawable)
            mapView.invalidate()
        }

        val cachedPrimary = loadMissionIconFromCache(iconUrl, size)
        if (cachedPrimary != null && missionMarkers.containsKey(key)) {
            setLoadedIcon(cachedPrimary)
            return
        }

        val onPrimaryFailure = {
            val fallbackUrl = missionFallbackIconUrl(baseUrl)
            val cachedFallback = loadMissionIconFromCache(fallbackUrl, size)
            if (cachedFallback != null && missionMarkers.containsKey(key)) {
                setLoadedIcon(cachedFallback)
            } else {
                loadMissionIconAndSetTryLoad(this, size, key, fallbackUrl, { d ->
                    if (mapUiActive && missionMarkers.containsKey(key)) {
                        mk.setIcon(d)
                        mapView.invalidate()
                    }
                }, MissionOfflineFallbackAction(this, key, mk, fallbackIcon))
            }
        }

        loadMissionIconAndSetTryLoad(this, size, key, iconUrl, MissionIconAction(this, mk, key), onPrimaryFailure)
    }

    private fun loadMissionIconAndSetTryLoad(activity: MainActivity, size: Int, key: String, url: String, onSuccess: (Drawable) -> Unit, onFail: (() -> Unit)? = null) {
        Thread {
            if (!activity.mapUiActive || activity.isFinishing || activity.isDestroyed) return@Thread
            var ok = false
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val code = conn.responseCode
                if (code in 200..299) {
                    conn.inputStream.use { stream ->
                        val bmp = BitmapFactory.decodeStream(stream) ?: return@use
                        val scale = min(size.toFloat() / bmp.width.toFloat(), size.toFloat() / bmp.height.toFloat())
                        val dstW = (bmp.width * scale).toInt().coerceAtLeast(1)
                        val dstH = (bmp.height * scale).toInt().coerceAtLeast(1)
                        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(out)
                        val left = (size - dstW) / 2f
                        val top = (size - dstH) / 2f
                        canvas.translate(left, top)
                        canvas.scale(scale, scale)
                        val paint = Paint().apply { isFilterBitmap = true }
                        canvas.drawBitmap(bmp, 0f, 0f, paint)
                        bmp.recycle()
                        val drawable = BitmapDrawable(activity.resources, out).apply { setBounds(0, 0, size, size) }
                        saveMissionIconCache(url, out)
                        activity.runOnUiThreadWhenMapReadyForMarkers(MissionIconApplyAction(activity, key, onSuccess, drawable))
                        ok = true
                    }
                }
            } catch (_: Exception) {
            } finally {
                try { conn?.disconnect() } catch (_: Exception) { }
            }
            if (!ok) onFail?.let { activity.runOnUiThreadWhenMapReadyForMarkers(it) }
        }.start()
    }

    private val loraMapHandler = Handler(Looper.getMainLooper())
    private var loraMapRunnable: Runnable? = null
    /** Executor partilhado para requests HTTP do mapa nativo. */
    /**
     * Single thread, so map requests run one at a time in submit order.
     */
    // Executor das chamadas de rede do mapa
    /** Executor das buscas de rede do mapa. */
    internal val mapNetExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "HavokMapNet").apply { isDaemon = true }
        }
    internal var voiceFabController: HavokVoiceFabController? = null
    /** Mercenários no mapa por id, com o último ícone de missão aplicado ao marcador. */
    private val mercenaryMarkers = mutableMapOf<String, MercenaryMarker>()

    private var gpsServiceStarted = false
    private var loraServiceStarted = false
    private val PERMISSION_REQUEST_STAFF_LOCATION = 1001
    private val CAMERA_PERMISSION_REQUEST_CODE = 1003
    private var qrScanPendente = false

    // ── Mercenary mission type icons (/assets/icons/mercenarios/ on the API host) ──

    fun mercMissionIconUrl(baseUrl: String, tipo: String): String {
        val key = tipo.trim().lowercase().replace(" ", "_")
        val file = when (key) {
            "recon", "reconhecimento" -> "reconhecimento"
            "traicao"                 -> "traicao"
            "subtrair"                -> "subtrair_artefato"
            "resgatar"                -> "resgatar_alvo"
            "entrega"                 -> "entrega"
            "sabotagem"               -> "sabotagem"
            "defender"                -> "defender_area"
            "eliminar"                -> "eliminar_alvo"
            "atacar"                  -> "atacar_area"
            "caca"                    -> "caca"
            "bloqueio"                -> "bloqueio"
            "extracao"                -> "extracao"
            "escolta"                 -> "escolta"
            else                      -> key.ifBlank { "reconhecimento" }
        }
        return "$baseUrl/assets/icons/mercenarios/$file.svg"
    }

    fun loadMercMissionIconAndSet(mk: Marker, iconUrl: String, key: String) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics
        ).toInt()
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val conn = (URL(iconUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                if (conn.responseCode in 200..299) {
                    conn.inputStream.use { stream ->
                        val bmp: Bitmap? = if (iconUrl.endsWith(".svg", ignoreCase = true)) {
                            try {
                                val svg = SVG.getFromInputStream(stream)
                                val svgW = svg.documentWidth
                                val svgH = svg.documentHeight
                                if (svgW > 0f && svgH > 0f) {
                                    val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
                                    val canvas = Canvas(out)
                                    val scaleX = px.toFloat() / svgW
                                    val scaleY = px.toFloat() / svgH
                                    canvas.scale(scaleX, scaleY)
                                    svg.renderToCanvas(canvas)
                                    out
                                } else null
                            } catch (_: Exception) { null }
                        } else {
                            BitmapFactory.decodeStream(stream)
                        }
                        if (bmp == null) return@Thread
                        val scaled = Bitmap.createScaledBitmap(bmp, px, px, true) ?: return@Thread
                        val drawable = BitmapDrawable(resources, scaled)
                        drawable.setBounds(0, 0, px, px)
                        runOnUiThreadWhenMapReadyForMarkers {
                            if (isFinishing || isDestroyed) return@runOnUiThreadWhenMapReadyForMarkers
                            if (key.startsWith("merc:")) {
                                val m = mercenaryMarkers[key.removePrefix("merc:")]
                                if (m != null && m.mk === mk) m.lastMissionIconDrawable = drawable
                            }
                            mk.setIcon(drawable)
                            mapView.invalidate()
                        }
                    }
                }
                conn.disconnect()
            } catch (_: Exception) { /* marker stays without icon */ }
        }.start()
    }

    /** Fetches the game's coordinates from the API and centers the map on it. */
    private fun buscarJogoECentrar(jogoId: Int) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        mapNetExecutor.submit {
            if (!mapUiActive || isFinishing || isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(this@MainActivity)
                val url = URL("$base/api/mapa/jogo_get.php?id=$jogoId")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                val code = conn.responseCode
                val raw: String? = if (code in 200..299) HavokHttp.readResponseBodyUtf8(conn) else null
                conn.disconnect()
                if (raw == null) {
                    // Every failure path still hides the wait overlay and loads the layers through
                    // runOnUiThreadWhenMapReadyForMarkers, just as the success path does through
                    // aplicarCentroEJogo.
                    runOnUiThreadWhenMapReadyForMarkers(RefreshMapAfterBuscaJogo(this@MainActivity))
                    return@submit
                }
                val trimmed = raw.trim()
                if (trimmed == "null" || trimmed.isEmpty()) {
                    runOnUiThreadWhenMapReadyForMarkers(RefreshMapAfterBuscaJogo(this@MainActivity))
                    return@submit
                }
                val obj = try {
                    JSONObject(trimmed)
                } catch (_: Exception) {
                    runOnUiThreadWhenMapReadyForMarkers(RefreshMapAfterBuscaJogo(this@MainActivity))
                    return@submit
                }
                val lat = obj.optDouble("latitude", Double.NaN)
                val lng = obj.optDouble("longitude", Double.NaN)
                val nome = obj.optString("nome", "Jogo")
                // Validate coordinates before using them
                if (!lat.isNaN() && !lng.isNaN() && lat in -90.0..90.0 && lng in -180.0..180.0) {
                    aplicarCentroEJogo(lat, lng, nome)
                } else {
                    runOnUiThreadWhenMapReadyForMarkers(RefreshMapAfterBuscaJogo(this@MainActivity))
                }
            } catch (_: Exception) {
                runOnUiThreadWhenMapReadyForMarkers(RefreshMapAfterBuscaJogo(this@MainActivity))
            }
        }
    }

    private fun solicitarPermissoes() {
        if (!temPermissaoLocalizacao()) {
            val perms = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            ActivityCompat.requestPermissions(
                this,
                perms,
                PERMISSION_REQUEST_STAFF_LOCATION
            )
        }
    }

    private fun temPermissaoLocalizacao(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarse = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        return fine == PackageManager.PERMISSION_GRANTED ||
                coarse == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        voiceFabController?.onRequestPermissionsResult(requestCode, grantResults)

        if (requestCode == PERMISSION_REQUEST_STAFF_LOCATION && temPermissaoLocalizacao()) {
            iniciarServicoGps()
            if (isGmMap) {
                iniciarLocalizacaoGm()
            } else {
                iniciarLocalizacaoOperador()
            }
            // Start location SSE when a game is selected
            if (getJogoIdAtual() > 0) {
                iniciarSseLocalizacao()
            }
        }

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mapUiActive) iniciarLeituraQrCamera() else qrScanPendente = true
            }
        }
    }

    private fun iniciarServicoGps() {
        if (gpsServiceStarted || isFinishing || isDestroyed) return
        HavokGpsForegroundHelper.startIfAllowed(this)
        gpsServiceStarted = true
    }

    private fun iniciarServicoLora() {
        if (loraServiceStarted || isFinishing || isDestroyed) return
        HavokLoraForegroundHelper.startIfAllowed(this)
        loraServiceStarted = true
    }

    private fun agendarAtualizacaoLoraMapa() {
        loraMapRunnable?.let { loraMapHandler.removeCallbacks(it) }
        if (getJogoIdAtual() <= 0 || isGmMap || isStaffMap) return
        val r = Runnable {
            atualizarCamadaLoraMapa()
            loraMapRunnable?.let { loraMapHandler.postDelayed(it, 30_000L) }
        }
        loraMapRunnable = r
        loraMapHandler.post(r)
    }

    private var lastConnectivityOnline: Boolean? = null

    private var sseFallbackRunnable: Runnable? = null
    
    // GM Mode location tracking
    internal var gmLocationOverlay: GmLocationOverlay? = null
    private var gmLocationListener: android.location.LocationListener? = null
    private var operadorLocationListener: android.location.LocationListener? = null
    private var pulseRefresh: Runnable? = null
    private var mapActivityStartedAtElapsed: Long = 0L

    private var lastBannerPendingCount: Int = -1

    private fun atualizarCamadaLoraMapa() {
        val jid = getJogoIdAtual()
        if (jid <= 0 || isGmMap || isStaffMap) return
        val act = this
        Thread {
            val prefs = act.getSharedPreferences("havok", MODE_PRIVATE)
            val token = prefs.getString("token", null) ?: return@Thread
            val raw = HavokLoraApiClient.listarDispositivos(act, token, act.getJogoIdAtual())
            if (raw == null || !raw.optBoolean("ok", false)) return@Thread
            val meuUid = prefs.getInt("usuario_id", 0)
            HavokLoraMeshCache.updateFromApi(raw.optJSONArray("dispositivos"), meuUid)
            val locs = HavokLoraMeshCache.toLocalizacoesJsonArray()
            if (locs.length() > 0) {
                act.runOnUiThread { aplicarListaLocalizacoes(locs, mergeDelta = true) }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing || isDestroyed) return
        mapUiActive = true
        mapView.onResume()
        if (qrScanPendente) {
            qrScanPendente = false
            iniciarLeituraQrCamera()
        }
        updateConnectivityBanner()
        if (temPermissaoLocalizacao()) {
            iniciarServicoGps()
            iniciarServicoLora()
            if (isGmMap) iniciarLocalizacaoGm() else iniciarLocalizacaoOperador()
        }
        if (getJogoIdAtual() > 0) {
            iniciarSseLocalizacao()
            buscarOperadores()
            agendarAtualizacaoLoraMapa()
            // Só recarrega os dados do mapa se passaram pelo menos 2s desde o início da Activity.
            val deveRecarregar = mapActivityStartedAtElapsed <= 0L ||
                (SystemClock.elapsedRealtime() - mapActivityStartedAtElapsed) >= 2_000L
            if (deveRecarregar) {
                buscarMissoesMapa()
                buscarZonasMapa()
                buscarSquadsMapa()
                buscarCheckpointsMapa()
                buscarLinhasMapa()
                buscarPropsMapa()
                buscarClimaMapa()
                buscarMercenariosEMissoesMapa()
                buscarVipMapa()
            }
            if (temPermissaoLocalizacao()) startAlertaFeridoPolling()
        }
        // The GM map's game pulse stops in onPause and animates again here.
        if (isGmMap && jogoPulseOverlay != null) iniciarPulseRefresh()
        if (getJogoIdAtual() > 0 && !isGmMap && !isStaffMap) startOrdensMapaPolling()
        if (getJogoIdAtual() > 0 && !isStaffMap) startSquadMapPolling()
        if (getJogoIdAtual() > 0 && !isStaffMap) startVipPolling()
        flushPendingTelegramActionsAsync()
    }

    private fun isNetworkOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun countPendingTelegram(idJogo: Int): Int {
        if (idJogo <= 0) return 0
        val key = offlineKeyPendingTelegram(idJogo)
        val arr = try {
            JSONArray(offlineCachePrefs().getString(key, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        return arr.length()
    }

    private fun updateConnectivityBanner(forcedOnline: Boolean? = null, forceRefresh: Boolean = false) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val online = forcedOnline ?: isNetworkOnline()
        val idJogo = getJogoIdAtual()
        val pending = if (idJogo > 0) countPendingTelegram(idJogo) else 0

        // Evita renderização de UI em excesso: só atualiza quando o estado muda de fato.
        if (!forceRefresh &&
            forcedOnline == null &&
            lastConnectivityOnline == online &&
            lastBannerPendingCount == pending
        ) {
            return
        }
        lastConnectivityOnline = online
        lastBannerPendingCount = pending

        runOnUiThread {
            // Guarda adicional: a Activity pode ter sido pausada ou fechada antes deste bloco rodar.
            if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
            val banner = findViewById<TextView>(R.id.havok_offline_banner) ?: return@runOnUiThread
            val lastSyncLabel = if (lastSyncSuccessEpoch > 0L) {
                val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                " | ultimo sync ${fmt.format(Date(lastSyncSuccessEpoch))}"
            } else {
                ""
            }
            when {
                !online -> {
                    banner.text = "OFFLINE - sincroniza quando voltar conexao$lastSyncLabel" +
                        if (pending > 0) " | fila: $pending" else ""
                    banner.visibility = View.VISIBLE
                }
                pending > 0 -> {
                    banner.text = "Fila de envio: $pending pendente(s)$lastSyncLabel"
                    banner.visibility = View.VISIBLE
                }
                else -> {
                    banner.visibility = View.GONE
                }
            }
        }
    }

    override fun onPause() {
        loraMapRunnable?.let { loraMapHandler.removeCallbacks(it) }
        loraMapRunnable = null
        super.onPause()
        mapUiActive = false
        mapView.onPause()
        if (isGmMap) {
            pararLocalizacaoGm()
            pararPulseRefresh()
        } else {
            pararLocalizacaoOperador()
        }
        pararSse()
        pararPolling()
        pararSquadMapPolling()
        pararVipPolling()
        pararSomAlertaFerido()
        alertaFeridoHold?.cancel()
        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }; quadrantMoveRunnable = null
        sseFallbackRunnable?.let { handler.removeCallbacks(it) }; sseFallbackRunnable = null
        aguardeFallbackRunnable?.let { handler.removeCallbacks(it) }; aguardeFallbackRunnable = null
        quadrantHighlightRunnable?.let { handler.removeCallbacks(it) }; quadrantHighlightRunnable = null
        if (radarBuscaAtiva) pararRadarScanOverlay()
    }

    override fun onDestroy() {
        mapUiActive = false
        pararSse()
        pararPolling()
        pararSquadMapPolling()
        pararVipPolling()
        pararSomAlertaFerido()
        pararPulseRefresh()
        pararLocalizacaoGm()
        pararLocalizacaoOperador()
        operatorTrajectoryTracker = null
        alertaFeridoHold?.cancel()
        alertaPollRunnable?.let { handler.removeCallbacks(it) }
        sseFallbackRunnable?.let { handler.removeCallbacks(it) }
        aguardeFallbackRunnable?.let { handler.removeCallbacks(it) }
        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }
        quadrantHighlightRunnable?.let { handler.removeCallbacks(it) }
        alertaSomLoopRunnable?.let { handler.removeCallbacks(it) }
        mapNetExecutor.shutdownNow()
        voiceFabController?.detach()
        voiceFabController = null
        super.onDestroy()
    }

    private fun iniciarPulseRefresh() {
        if (pulseRefresh != null) return
        val host = this
        pulseRefresh = Runnable {
            if (!host.mapUiActive || host.isFinishing || host.isDestroyed) return@Runnable
            mapView.invalidate()
            pulseRefresh?.let { handler.postDelayed(it, 250L) }
        }
        handler.post(pulseRefresh!!)
    }

    private fun pararPulseRefresh() {
        pulseRefresh?.let { handler.removeCallbacks(it) }
        pulseRefresh = null
    }

    private fun iniciarLocalizacaoGm() {
        if (!mapUiActive || isFinishing || isDestroyed || locationManager != null) return
        if (!temPermissaoLocalizacao()) return
        try {
            locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            gmLocationListener = android.location.LocationListener { location ->
                runOnUiThreadWhenMapReadyForMarkers {
                    gmLocationOverlay?.updateLocation(location.latitude, location.longitude)
                    operatorTrajectoryTracker?.registrarPonto(
                        location.latitude,
                        location.longitude,
                        location.accuracy,
                        location.time
                    )
                    gmInfoMarker?.position = GeoPoint(location.latitude, location.longitude)
                    mapView.invalidate()
                }
            }
            // GPS every 500 ms with no minimum distance, plus network every 1000 ms or 1 m. Both
            // feed the same listener. A provider the device lacks is skipped (requesting it throws).
            val providers = locationManager?.allProviders.orEmpty()
            if (android.location.LocationManager.GPS_PROVIDER in providers) locationManager?.requestLocationUpdates(
                android.location.LocationManager.GPS_PROVIDER,
                500L,
                0f,
                gmLocationListener!!
            )
            if (android.location.LocationManager.NETWORK_PROVIDER in providers) locationManager?.requestLocationUpdates(
                android.location.LocationManager.NETWORK_PROVIDER,
                1000L,
                1f,
                gmLocationListener!!
            )
            locationManager?.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)?.let { location ->
                runOnUiThreadWhenMapReadyForMarkers(GmLocationUpdateAction(this, location))
            }
        } catch (_: SecurityException) {
            // no-op
        }
    }

    private fun pararLocalizacaoGm() {
        gmLocationListener?.let { listener ->
            try {
                locationManager?.removeUpdates(listener)
            } catch (_: SecurityException) {
                // no-op
            }
        }
        gmLocationListener = null
        locationManager = null
    }

    private fun iniciarLocalizacaoOperador() {
        if (!mapUiActive || isFinishing || isDestroyed || operadorLocationListener != null) return
        if (!temPermissaoLocalizacao()) return
        try {
            val lm = locationManager ?: (getSystemService(LOCATION_SERVICE) as LocationManager)
            if (locationManager == null) locationManager = lm
            operadorLocationListener = android.location.LocationListener { location ->
                // A fix without a bearing keeps the previous heading, and an active guidance line
                // follows the new position.
                runOnUiThreadWhenMapReadyForMarkers(OperadorLocationUpdateAction(location, this))
            }
            // GPS every 1000 ms or 2 m, and network every 2000 ms or 5 m. Both feed the same
            // listener. A provider the device lacks is skipped (requesting it throws).
            val providers = lm.allProviders
            if (android.location.LocationManager.GPS_PROVIDER in providers) lm.requestLocationUpdates(
                android.location.LocationManager.GPS_PROVIDER,
                1000L,
                2f,
                operadorLocationListener!!
            )
            if (android.location.LocationManager.NETWORK_PROVIDER in providers) lm.requestLocationUpdates(
                android.location.LocationManager.NETWORK_PROVIDER,
                2000L,
                5f,
                operadorLocationListener!!
            )
            lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)?.let { location ->
                runOnUiThreadWhenMapReadyForMarkers(OperadorLocationRefreshAction(location, this))
            }
            lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER)?.let { location ->
                runOnUiThreadWhenMapReadyForMarkers {
                    if (operadorLocationOverlay?.latitude?.isNaN() == true) {
                        val b = if (location.hasBearing()) location.bearing else (operadorLocationOverlay?.bearing ?: Float.NaN)
                        operadorLocationOverlay?.updateLocation(location.latitude, location.longitude, b)
                        operatorTrajectoryTracker?.registrarPonto(
                            location.latitude,
                            location.longitude,
                            location.accuracy,
                            location.time
                        )
                        mapView.invalidate()
                    }
                }
            }
            iniciarBussola()
        } catch (_: SecurityException) {
            // no-op
        }
    }

    private var poller: Runnable? = null

    /** missao_<id> no snippet do marker. */
    private val missionData = mutableMapOf<String, JSONObject>()
    /** merc_missao_<id> no snippet do marker. */
    internal val mercMissionPopupData = mutableMapOf<String, JSONObject>()
    private var orientationSensorListener: SensorEventListener? = null
    private var sensorManager: SensorManager? = null
    private var guidancePolyline: Polyline? = null
    private var vipPollRunnable: Runnable? = null
    private var squadMapPollRunnable: Runnable? = null
    private var ordensMapaPollRunnable: Runnable? = null

    internal var guidanceTargetLat: Double? = null
    internal var guidanceTargetLng: Double? = null

    private fun iniciarBussola() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        if (orientationSensorListener != null) return
        val sm = getSystemService(SENSOR_SERVICE) as? android.hardware.SensorManager ?: return
        sensorManager = sm
        // Sem sensor de orientação, recorre ao TYPE_ROTATION_VECTOR (11).
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)
            ?: sm.getDefaultSensor(11)
        if (sensor == null) return

        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)

        // The heading is wrapped into 0..360 and applied to the overlay through the map-ready queue.
        val listener = CompassSensorListener(rotationMatrix, orientation, this)
        orientationSensorListener = listener
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    private fun pararBussola() {
        val listener = orientationSensorListener
        val sm = sensorManager
        if (listener != null && sm != null) {
            sm.unregisterListener(listener)
        }
        orientationSensorListener = null
        sensorManager = null
    }

    private fun pararLocalizacaoOperador() {
        pararBussola()
        operadorLocationListener?.let { l ->
            try {
                locationManager?.removeUpdates(l)
            } catch (_: SecurityException) {
                // Ignore
            }
        }
        operadorLocationListener = null
        if (!isGmMap) {
            locationManager = null
        }
        limparGuidance()
    }

    /** Cor (vermelha) da linha até ao destino. */
    private fun getGuidanceColor(): Int {
        return Color.parseColor("#ff3b3b")
    }

    internal fun mostrarGuidance(destLat: Double, destLng: Double) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        guidanceTargetLat = destLat
        guidanceTargetLng = destLng
        val op = operadorLocationOverlay ?: return
        val oLat = op.latitude
        val oLng = op.longitude
        if (oLat.isNaN() || oLng.isNaN()) return

        val pts = listOf(
            GeoPoint(oLat, oLng),
            GeoPoint(destLat, destLng),
        )
        if (guidancePolyline == null) {
            guidancePolyline = Polyline()
            guidancePolyline!!.setPoints(pts)
            val p = guidancePolyline!!.getPaint()
            p.pathEffect = DashPathEffect(floatArrayOf(6f, 6f), 0f)
            p.strokeWidth = 4f
            p.color = getGuidanceColor()
            p.style = Paint.Style.STROKE
            mapView.overlays.add(guidancePolyline!!)
        } else {
            guidancePolyline!!.setPoints(pts)
        }
        mapView.invalidate()
    }

    internal fun limparGuidance() {
        guidanceTargetLat = null
        guidanceTargetLng = null
        guidancePolyline?.let {
            mapView.overlays.remove(it)
            guidancePolyline = null
        }
        mapView.invalidate()
    }

    private fun distanciaMetros(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val R = 6371000.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLambda = Math.toRadians(lng2 - lng1)
        val a = sin(dPhi / 2) * sin(dPhi / 2) +
                cos(phi1) * cos(phi2) *
                sin(dLambda / 2) * sin(dLambda / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return R * c
    }

    private fun calcularAzimute(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val lambda1 = Math.toRadians(lng1)
        val lambda2 = Math.toRadians(lng2)
        val y = sin(lambda2 - lambda1) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(lambda2 - lambda1)
        val theta = Math.toDegrees(atan2(y, x))
        return (theta + 360.0) % 360.0
    }

    internal fun guidanceTextForMarker(marker: Marker): String? {
        val op = operadorLocationOverlay ?: return null
        val oLat = op.latitude
        val oLng = op.longitude
        if (oLat.isNaN() || oLng.isNaN()) return null
        val tLat = marker.position.latitude
        val tLng = marker.position.longitude
        val dist = distanciaMetros(oLat, oLng, tLat, tLng)
        val azim = calcularAzimute(oLat, oLng, tLat, tLng)
        return "Azimute: ${azim.toInt()}° | Distância: ${dist.toInt()}m"
    }

    internal fun havokInfoWindow(
        missionDataMap: Map<String, JSONObject>? = null,
        mercDataMap: Map<String, JSONObject>? = null,
        onCloseCallback: (() -> Unit)? = null,
        androidAutoBottomLiftPx: Int = 0,
    ): HavokInfoWindow = HavokInfoWindow(
        mapView,
        missionDataMap,
        mercDataMap,
        if (isGmMap) null else GuidanceTextRef(this),
        if (isGmMap) null else ({ m: Marker -> mostrarGuidance(m.position.latitude, m.position.longitude) }),
        if (isGmMap) null else ClearGuidanceRef(this),
        if (!isGmMap) AbrirNavegacaoMissaoRef(this) else null,
        onCloseCallback,
        androidAutoBottomLiftPx,
        if (!isGmMap && !isStaffMap) ::onMissionPopupAction else null,
    )

    /** Abre a navegação até ao marker numa Activity dedicada. */
    internal fun abrirNavegacaoMissao(marker: Marker) {
        if (isFinishing || isDestroyed) return
        val snippet = marker.snippet ?: ""
        val title: String = when {
            snippet.startsWith("missao_") -> {
                val d = missionData[snippet]
                d?.let { it.optString("nome", it.optString("titulo", marker.title ?: "Missão")) }
                    ?: marker.title?.takeIf { it.isNotBlank() }
                    ?: "Missão"
            }
            snippet.startsWith("merc_missao_") -> {
                val d = mercMissionPopupData[snippet]
                d?.optString("titulo", marker.title ?: "Missão")
                    ?: marker.title?.takeIf { it.isNotBlank() }
                    ?: "Missão"
            }
            else -> {
                marker.title?.trim()?.takeIf { it.isNotEmpty() }
                    ?: snippet.lineSequence().firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "Destino"
            }
        }
        MissionNavigationActivity.start(this, title, marker.position.latitude, marker.position.longitude)
    }

    private fun iniciarPolling() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        if (poller != null) return

        poller = Runnable {
            if (!mapUiActive || isFinishing || isDestroyed) return@Runnable
            buscarOperadores()
            buscarMissoesMapa()
            buscarSquadsMapa()
            buscarMercenariosEMissoesMapa()
            poller?.let { handler.postDelayed(it, 10000) }
        }

        handler.post(poller!!)
    }

    private fun pararPolling() {
        poller?.let { handler.removeCallbacks(it) }
        poller = null
        alertaPollRunnable?.let { handler.removeCallbacks(it) }
        alertaPollRunnable = null
        ordensMapaPollRunnable?.let { handler.removeCallbacks(it) }
        ordensMapaPollRunnable = null
    }

    // Squads no mapa: só fora do mapa staff.
    private fun startSquadMapPolling() {
        if (!mapUiActive || isFinishing || isDestroyed || isStaffMap) return
        squadMapPollRunnable?.let { handler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                if (!mapUiActive || isFinishing || isDestroyed || isStaffMap) return
                if (getJogoIdAtual() > 0) {
                    buscarSquadsMapa()
                    handler.postDelayed(this, 30000L)
                }
            }
        }
        squadMapPollRunnable = runnable
        handler.postDelayed(runnable, 30000L)
    }

    private fun pararSquadMapPolling() {
        squadMapPollRunnable?.let { handler.removeCallbacks(it) }
        squadMapPollRunnable = null
    }

    // VIP no mapa: só fora do mapa staff.
    private fun startVipPolling() {
        if (!mapUiActive || isFinishing || isDestroyed || isStaffMap) return
        vipPollRunnable?.let { handler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                if (!mapUiActive || isFinishing || isDestroyed || isStaffMap) return
                if (getJogoIdAtual() > 0) {
                    buscarVipMapa()
                    handler.postDelayed(this, 30000L)
                }
            }
        }
        vipPollRunnable = runnable
        handler.postDelayed(runnable, 30000L)
    }

    private fun pararVipPolling() {
        vipPollRunnable?.let { handler.removeCallbacks(it) }
        vipPollRunnable = null
    }

    /** Checa a cada 8s se há novas ordens táticas para o mapa. */
    private fun startOrdensMapaPolling() {
        if (!mapUiActive || isFinishing || isDestroyed || isGmMap || isStaffMap) return
        ordensMapaPollRunnable?.let { handler.removeCallbacks(it) }
        val runnable = object : Runnable {
            override fun run() {
                if (!mapUiActive || isFinishing || isDestroyed || isGmMap || isStaffMap) return
                if (getJogoIdAtual() > 0) {
                    pollOrdensMapaTaticaOnce()
                    handler.postDelayed(this, 8_000L)
                }
            }
        }
        ordensMapaPollRunnable = runnable
        handler.post(runnable)
    }

    private fun pollOrdensMapaTaticaOnce() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val prefs = getSharedPreferences("havok", MODE_PRIVATE)
                val token = prefs.getString("token", null) ?: return@Thread
                val idJogo = getJogoIdAtual()
                if (idJogo <= 0) return@Thread
                val sinceKey = "havok_mapa_ordens_since_$idJogo"
                val sinceId = prefs.getInt(sinceKey, 0)
                val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
                var data = requestOrdensMapaAlertas(token, idJogo, baseUrl, sinceId)
                if (data == null || !data.optBoolean("ok", false)) return@Thread
                val maxEnv = data.optInt("max_ordem_id_enviada", -1)
                if (maxEnv >= 0 && sinceId > maxEnv) {
                    // O servidor recomeçou a numeração: volta a pedir desde o início.
                    prefs.edit().remove(sinceKey).apply()
                    data = requestOrdensMapaAlertas(token, idJogo, baseUrl, 0)
                    if (data == null || !data.optBoolean("ok", false)) return@Thread
                }
                val newSince = data.optInt("since_id", sinceId)
                prefs.edit().putInt(sinceKey, newSince).apply()
                val ordens = data.optJSONArray("ordens") ?: JSONArray()
                val meuSquad = if (data.has("meu_squad") && !data.isNull("meu_squad")) {
                    data.optJSONObject("meu_squad")
                } else null
                if (ordens.length() > 0) {
                    val ultima = ordens.getJSONObject(ordens.length() - 1)
                    runOnUiThread {
                        if (mapUiActive && !isFinishing && !isDestroyed) {
                            playBipOrdemDuplo()
                            OrdemTaticaMapaDialog.show(this, ultima, meuSquad)
                        }
                    }
                }
            } catch (_: Exception) {
                // Polling silencioso
            }
        }.start()
    }

    // Dois bipes curtos em sequência; o ToneGenerator é liberado ao final.
    private fun playBipOrdemDuplo() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            val h = handler
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
            h.postDelayed({
                if (!mapUiActive || isFinishing || isDestroyed) {
                    try { tone.release() } catch (_: Exception) { }
                    return@postDelayed
                }
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
                h.postDelayed({
                    try { tone.release() } catch (_: Exception) { }
                }, 180)
            }, 120)
        } catch (_: Exception) { }
    }

    private fun fallbackToPolling() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        handler.post {
            if (!mapUiActive || isFinishing || isDestroyed) return@post
            if (poller == null) iniciarPolling()
        }
    }

    private fun offlineKeyPendingTelegram(idJogo: Int): String = "pending_telegram_jogo_$idJogo"

    private val pendingTelegramLock = Any()
    private var pendingTelegramFlushAtivo = false

    private fun enqueuePendingTelegramAction(
        idJogo: Int,
        tipo: String,
        lat: Double? = null,
        lng: Double? = null,
        quadrante: String? = null
    ) {
        if (isGmMap) return
        val prefs = offlineCachePrefs()
        val key = offlineKeyPendingTelegram(idJogo)
        synchronized(pendingTelegramLock) {
            val lista = try { JSONArray(prefs.getString(key, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
            val item = JSONObject()
                .put("request_id", UUID.randomUUID().toString())
                .put("tipo", tipo)
                .put("criado_em_epoch", System.currentTimeMillis())
            if (lat != null && lng != null) {
                item.put("lat", lat)
                item.put("lng", lng)
            }
            if (!quadrante.isNullOrBlank()) item.put("quadrante", quadrante)
            lista.put(item)
            prefs.edit().putString(key, lista.toString()).apply()
        }
    }

    @Throws(IOException::class)
    private fun postComunicarTelegram(
        token: String,
        jogoId: Int,
        tipo: String,
        lat: Double?,
        lng: Double?,
        quadrante: String?,
        requestId: String? = null
    ): JSONObject? {
        val base = ApiConfig.getBaseUrl(this).trimEnd('/')
        val conn = (URL("$base/api/operador/comunicar_telegram.php").openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        val form = StringBuilder("token=").append(java.net.URLEncoder.encode(token, "UTF-8"))
            .append("&id_jogo=").append(jogoId)
            .append("&tipo=").append(java.net.URLEncoder.encode(tipo, "UTF-8"))
        if (lat != null && lng != null) form.append("&lat=").append(lat).append("&lng=").append(lng)
        if (!quadrante.isNullOrBlank()) form.append("&quadrante=").append(java.net.URLEncoder.encode(quadrante, "UTF-8"))
        if (!requestId.isNullOrBlank()) form.append("&request_id=").append(java.net.URLEncoder.encode(requestId, "UTF-8"))
        OutputStreamWriter(conn.outputStream).use { it.write(form.toString()) }
        val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
        conn.disconnect()
        return try { JSONObject(raw.trim()) } catch (_: Exception) { null }
    }

    private fun flushPendingTelegramActionsAsync() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        if (isGmMap) {
            Thread {
                val p = offlineCachePrefs()
                val k = offlineKeyPendingTelegram(idJogo)
                val restantes = try { JSONArray(p.getString(k, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
                if (restantes.length() > 0) {
                    p.edit().putString(k, "[]").apply()
                    updateConnectivityBanner(forceRefresh = true)
                }
            }.start()
            return
        }
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            synchronized(pendingTelegramLock) {
                if (pendingTelegramFlushAtivo) return@Thread
                pendingTelegramFlushAtivo = true
            }
            try {
            val p = offlineCachePrefs()
            val k = offlineKeyPendingTelegram(idJogo)
            val fila = try { JSONArray(p.getString(k, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
            if (fila.length() <= 0) return@Thread
            val restantes = JSONArray()
            for (i in 0 until fila.length()) {
                val item = fila.optJSONObject(i) ?: continue
                val tipo = item.optString("tipo", "")
                if (tipo.isBlank()) continue
                val lat = if (item.has("lat")) item.optDouble("lat", Double.NaN) else Double.NaN
                val lng = if (item.has("lng")) item.optDouble("lng", Double.NaN) else Double.NaN
                val q = if (item.has("quadrante")) item.optString("quadrante", "") else ""
                val obj = try {
                    postComunicarTelegram(
                        token = token,
                        jogoId = idJogo,
                        tipo = tipo,
                        lat = lat.takeIf { !it.isInfinite() && !it.isNaN() },
                        lng = lng.takeIf { !it.isInfinite() && !it.isNaN() },
                        quadrante = q.ifBlank { null },
                        requestId = item.optString("request_id", "").ifBlank { null }
                    )
                } catch (_: Exception) { null }
                val okSync = obj?.optBoolean("ok", false) == true
                if (!okSync) restantes.put(item)
            }
            // This replaces the stored queue with the items that were not confirmed, followed by
            // any item queued while they were being sent. Each item keeps its original request_id,
            // so a later retry sends the same id again.
            synchronized(pendingTelegramLock) {
                val lidos = HashSet<String>()
                for (i in 0 until fila.length()) fila.optJSONObject(i)?.optString("request_id", "")?.let { lidos.add(it) }
                val atual = try { JSONArray(p.getString(k, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
                for (i in 0 until atual.length()) {
                    val novo = atual.optJSONObject(i) ?: continue
                    if (novo.optString("request_id", "") !in lidos) restantes.put(novo)
                }
                p.edit().putString(k, restantes.toString()).apply()
            }
            if (restantes.length() == 0) lastSyncSuccessEpoch = System.currentTimeMillis()
            updateConnectivityBanner(forceRefresh = true)
            } finally {
                synchronized(pendingTelegramLock) { pendingTelegramFlushAtivo = false }
            }
        }.start()
    }

    // --- Offline cache simples ---
    private fun offlineCachePrefs(): SharedPreferences =
        getSharedPreferences("havok_offline_cache", MODE_PRIVATE)

    private fun offlineKeyLista(tipo: String, idJogo: Int): String = "${tipo}_lista_jogo_$idJogo"
    private fun offlineKeyListaTs(tipo: String, idJogo: Int): String = "${tipo}_ts_jogo_$idJogo"

    private fun salvarCacheLista(tipo: String, idJogo: Int, lista: JSONArray) {
        val ts = System.currentTimeMillis()
        offlineCachePrefs().edit()
            .putString(offlineKeyLista(tipo, idJogo), lista.toString())
            .putLong(offlineKeyListaTs(tipo, idJogo), ts)
            .apply()
    }

    private fun aplicarCacheListaSeExistir(idJogo: Int, tipo: String, apply: (JSONArray) -> Unit) {
        val prefs = offlineCachePrefs()
        val raw = prefs.getString(offlineKeyLista(tipo, idJogo), null) ?: return
        val arr = try { JSONArray(raw) } catch (_: Exception) { return }
        if (arr.length() > 0) apply(arr)
    }

    /** Chave do cursor (unix) das localizações do jogo. */
    private fun offlineKeyLocCursor(idJogo: Int): String = "loc_cursor_unix_$idJogo"
    private fun offlineKeyLocLastFullEpoch(idJogo: Int): String = "loc_last_full_epoch_$idJogo"

    /**
     * Chave (stream, id) de uma entrada de localização.
     */
    private fun locEntryKeyFromJson(u: JSONObject): String {
        val stream = tipoPosicaoStreamMapa(u)
        val idNum = if (stream == "staff") u.optInt("staff_id", 0) else u.optInt("usuario_id", 0)
        return "${stream}_$idNum"
    }

    private fun parseAtualizadoEmToUnix(s: String): Long {
        if (s.isBlank()) return 0L
        return try {
            if (s.contains("T")) {
                Instant.parse(s).epochSecond
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                sdf.timeZone = TimeZone.getDefault()
                (sdf.parse(s)?.time ?: 0L) / 1000L
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun maxCursorFromLista(lista: JSONArray): Long {
        var mx = 0L
        for (i in 0 until lista.length()) {
            lista.optJSONObject(i)?.let { o ->
                val t = parseAtualizadoEmToUnix(o.optString("atualizado_em", ""))
                if (t > mx) mx = t
            }
        }
        return mx
    }

    private fun persistLocCursorFromLista(jogoId: Int, lista: JSONArray) {
        val mx = maxCursorFromLista(lista)
        if (mx <= 0L) return
        val prefs = offlineCachePrefs()
        val k = offlineKeyLocCursor(jogoId)
        val prev = prefs.getLong(k, 0L)
        prefs.edit().putLong(k, maxOf(prev, mx)).apply()
    }

    /**
     * @param merge true = incremental (sem full refresh): combina com cache atual por chave.
     */
    private fun salvarCacheOperadores(idJogo: Int, lista: JSONArray, merge: Boolean = false) {
        if (!merge) {
            salvarCacheLista("operadores", idJogo, lista)
            return
        }
        val prefs = offlineCachePrefs()
        val raw = prefs.getString(offlineKeyLista("operadores", idJogo), null)
        val map = LinkedHashMap<String, JSONObject>()
        if (!raw.isNullOrBlank()) {
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { map[locEntryKeyFromJson(it)] = it }
                }
            } catch (_: Exception) { }
        }
        for (i in 0 until lista.length()) {
            lista.optJSONObject(i)?.let { map[locEntryKeyFromJson(it)] = it }
        }
        val out = JSONArray()
        for (v in map.values) out.put(v)
        salvarCacheLista("operadores", idJogo, out)
    }

    private fun aplicarCacheOperadoresSeExistir(idJogo: Int) {
        aplicarCacheListaSeExistir(idJogo, "operadores") { aplicarListaLocalizacoes(it) }
    }

    /** SSE: conexão e fallback para polling */
    private var sseConnection: java.net.HttpURLConnection? = null
    @Volatile private var sseStoppedByUs = false
    @Volatile private var sseReceivedData = false
    @Volatile private var sseGeracao = 0
    
    /** Inicia conexão SSE (Server-Sent Events) para atualizações de localização instantâneas */
    private fun iniciarSseLocalizacao() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        pararSse()
        sseStoppedByUs = false
        val geracao = ++sseGeracao
        val tipo = prefs.getString("tipo", "") ?: ""
        val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
        val modoParam = if (tipo == "mercenario") "&modo=mercenario" else ""
        val url = "$baseUrl/api/mapa/localizacao_stream.php?id_jogo=$jogoId&token=${java.net.URLEncoder.encode(token, "UTF-8")}$modoParam"
        val self = this@MainActivity
        sseReceivedData = false
        sseFallbackRunnable?.let { handler.removeCallbacks(it) }
        sseFallbackRunnable = Runnable {
            if (!mapUiActive || isFinishing || isDestroyed || sseReceivedData) return@Runnable
            fallbackToPolling()
        }
        handler.postDelayed(sseFallbackRunnable!!, 15000)
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            var conn: java.net.HttpURLConnection? = null
            try {
                conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                conn.readTimeout = 0
                conn.setRequestProperty("Accept", "text/event-stream")
                sseConnection = conn
                val code = conn.responseCode
                if (code !in 200..299) {
                    fallbackToPolling()
                    return@Thread
                }
                java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { reader ->
                    var eventType: String? = null
                    val dataBuffer = StringBuilder()
                    while (true) {
                        val rawLine = reader.readLine() ?: break
                        if (sseStoppedByUs || geracao != sseGeracao) break
                        val line = rawLine.trim()
                        when {
                            line.startsWith("event:") -> {
                                eventType = line.removePrefix("event:").trim()
                                dataBuffer.clear()
                            }
                            line.startsWith("data:") -> {
                                dataBuffer.append(if (dataBuffer.isEmpty()) "" else "\n").append(line.removePrefix("data:").trim())
                            }
                            line.isEmpty() -> {
                                if (eventType == "localizacao" && dataBuffer.isNotEmpty()) {
                                    try {
                                        val jsonStr = dataBuffer.toString()
                                        val arr = if (jsonStr.trimStart().startsWith("[")) {
                                            org.json.JSONArray(dataBuffer.toString())
                                        } else {
                                            val obj = org.json.JSONObject(dataBuffer.toString())
                                            obj.optJSONArray("lista") ?: org.json.JSONArray()
                                        }
                                        sseReceivedData = true
                                        salvarCacheOperadores(jogoId, arr, false)
                                        persistLocCursorFromLista(jogoId, arr)
                                        self.aplicarListaLocalizacoes(arr, false)
                                    } catch (e: Exception) {
                                        // Ignora JSON inválido
                                    }
                                }
                                dataBuffer.clear()
                                eventType = null
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (!sseStoppedByUs && geracao == sseGeracao) fallbackToPolling()
            } finally {
                if (sseConnection === conn) sseConnection = null
                try { conn?.disconnect() } catch (_: Exception) {}
                if (!sseStoppedByUs && geracao == sseGeracao && mapUiActive && !isFinishing && !isDestroyed) {
                    handler.postDelayed({ iniciarSseLocalizacao() }, 3000)
                }
            }
        }.start()
    }

    /** Para conexão SSE e cancela fallback */
    private fun pararSse() {
        sseStoppedByUs = true
        sseFallbackRunnable?.let { handler.removeCallbacks(it) }
        sseFallbackRunnable = null
        try {
            sseConnection?.disconnect()
        } catch (_: Exception) {}
        sseConnection = null
    }

    /**
     * Atualiza marcadores a partir da lista recebida.
     * Não remove marcadores por ausência de campo "live"; antigos são removidos porque não foram atualizados/listados.
     * @param mergeDelta Com true: resposta parcial — só atualiza/adiciona marcadores listados; não apaga os demais.
     */
    private fun aplicarListaLocalizacoes(lista: JSONArray, mergeDelta: Boolean = false) {
        runOnUiThreadWhenMapReadyForMarkers {
            val usuarioLogadoId = getSharedPreferences("havok", MODE_PRIVATE).getInt("usuario_id", 0)
            val recebidosKeys = mutableSetOf<String>()
            for (i in 0 until lista.length()) {
                val u = lista.getJSONObject(i)
                val tipoPos = tipoPosicaoStreamMapa(u)
                val isStaff = tipoPos == "staff"
                val isMercenario = tipoPos == "mercenario"
                val id = when {
                    isStaff -> u.optInt("staff_id", 0)
                    isMercenario -> u.optInt("usuario_id", 0)
                    else -> u.optInt("usuario_id", 0)
                }
                if (id <= 0) continue
                val isUsuarioLogado = !isStaff && !isMercenario && usuarioLogadoId == id
                val lat = u.optDouble("lat", Double.NaN)
                val lng = u.optDouble("lng", Double.NaN)
                if (lat.isNaN() || lng.isNaN()) continue
                var nome = when {
                    isUsuarioLogado -> "Você"
                    isStaff -> jsonNomeExibicao(u, "Staff")
                    isMercenario -> jsonNomeExibicao(u, "Mercenário")
                    else -> jsonNomeExibicao(u, "Operador")
                }
                if (!isStaff && !isMercenario && !isUsuarioLogado) {
                    val papel = u.optString("papel", "").lowercase()
                    when (papel) {
                        "comando" -> nome = "$nome (Comando)"
                        "subcomando" -> nome = "$nome (Subcomando)"
                    }
                }
                val key = "${tipoPos}_$id"
                recebidosKeys.add(key)
                val rotuloRaw = textoRotuloPosicao(u, isStaff, isMercenario, isUsuarioLogado)
                val rotuloTextoMarker = rotuloRaw ?: ""
                registrarRotuloMarker(key, rotuloRaw)
                val marker = markers[key]
                val iconeBase = when {
                    isStaff -> havokMarkerIcon(R.drawable.marker_staff)
                    isMercenario -> havokMarkerIcon(R.drawable.marker_merc)
                    else -> operadorMarkerIcon(u.optString("cor_marcador", null))
                }
                if (marker == null) {
                    val novo = Marker(mapView)
                    novo.position = GeoPoint(lat, lng)
                    novo.title = nome
                    novo.snippet = ""
                    setMarkerIconBaseWithRotulo(novo, key, iconeBase)
                    novo.infoWindow = havokInfoWindow()
                    mapView.overlays.add(novo)
                    markers[key] = novo
                    if (!mapCentered && getJogoIdAtual() <= 0) {
                        mapController.setZoom(17.0)
                        mapController.setCenter(GeoPoint(lat, lng))
                        mapCentered = true
                    }
                } else {
                    // Usuário pode mover o mapa, mas os pins devem seguir sempre a posição atual.
                    marker.position = GeoPoint(lat, lng)
                    marker.title = nome
                    markerRotuloMeta[key]?.let { meta ->
                        meta.rotulo = rotuloTextoMarker
                        if (meta.baseIcon != null) {
                            aplicarRotuloAoMarker(marker, meta)
                        } else {
                            setMarkerIconBaseWithRotulo(marker, key, iconeBase)
                        }
                    } ?: setMarkerIconBaseWithRotulo(marker, key, iconeBase)
                }
            }
            // Remover marcadores que não foram atualizados na lista recebida.
            // Na atualização delta (parcial) não apagamos quem não veio no pacote.
            if (!mergeDelta && lista.length() > 0) {
                val it = markers.entries.iterator()
                while (it.hasNext()) {
                    val (key, marker) = it.next()
                    if (key !in recebidosKeys) {
                        mapView.overlays.remove(marker)
                        markerRotuloMeta.remove(key)
                        it.remove()
                    }
                }
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    // This file shows part of the MainActivity class. This part renders the mission and squad
    // markers on the map, applies and saves their cached lists, and loads them from the network.
    // Members used here, declared in other parts:
    //   fun refreshLayerVisibility()
    //   private fun encurtarRotulo(text: String, maxLen: Int): String
    //   private fun textoRotuloMissaoMapa(m: JSONObject): String
    //   fun registrarRotuloMarker(s: String, s1: String, i: Int = 0)
    //   fun setMarkerIconBaseWithRotulo(mk: Marker, key: String, baseIcon: Drawable)
    //   private fun getJogoIdAtual(): Int
    //   private fun squadMarkerIcon(corHex: String): Drawable
    //   fun havokMissionIconPlaceholder(): Drawable
    //   private fun normalizarCorSlug(corSlug: String): String
    //   private fun missionIconUrl(baseUrl: String, tipo: String, categoria: String, corSlug: String): String
    //   private fun loadMissionIconAndSet(mk: Marker, iconUrl: String, key: String)
    //   fun havokInfoWindow(map: Map<String, JSONObject>? = null, map1: Map<String, JSONObject>? = null, function: (() -> Unit)? = null, i: Int = 0): HavokInfoWindow
    //   private fun salvarCacheLista(tipo: String, idJogo: Int, lista: JSONArray)
    //   private fun aplicarCacheListaSeExistir(idJogo: Int, tipo: String, apply: (JSONArray) -> Unit)
    //   fun runOnUiThreadWhenMapReadyForMarkers(action: () -> Unit)
    //   private class MapMarkerRotuloMeta

    /** Limpa os marcadores de missões e desenha a lista na UI thread, quando o mapa estiver pronto. */
    private fun renderMissoesMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            missionMarkers.values.forEach { mapView.overlays.remove(it) }
            missionMarkers.clear()
            missionData.clear()
            markerRotuloMeta.keys.removeAll(MissaoKeyFilter)
            val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
            for (m in lista) {
                val lat = (m.opt("lat") ?: m.opt("latitude")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                val lng = (m.opt("lng") ?: m.opt("longitude")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                if (lat.isNaN() || lng.isNaN() || lat < -90 || lat > 90 || lng < -180 || lng > 180) continue
                val tipo = m.optString("tipo", "")
                val categoria = m.optString("categoria", "normal")
                val missaoKey = "missao_${m.optInt("id", 0)}"
                missionData[missaoKey] = m
                val corSlug = m.optString("cor_slug", m.optString("exercito_cor_slug", "verde"))
                val corNorm = normalizarCorSlug(corSlug)
                registrarRotuloMarker(missaoKey, textoRotuloMissaoMapa(m))
                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lng)
                    title = ""
                    snippet = missaoKey
                    infoWindow = havokInfoWindow(missionData)
                    setMarkerIconBaseWithRotulo(this, missaoKey, havokMissionIconPlaceholder())
                }
                mapView.overlays.add(marker)
                missionMarkers[missaoKey] = marker
                val iconUrl = missionIconUrl(baseUrl, tipo, categoria, corNorm)
                loadMissionIconAndSet(marker, iconUrl, missaoKey)
            }
            refreshLayerVisibility()
            mapView.invalidate()
            if (pendingFocusMissaoId > 0 && focarMissaoNoMapa(pendingFocusMissaoId)) {
                pendingFocusMissaoId = 0
            }
        }
    }

    private fun focarMissaoNoMapa(idMissao: Int): Boolean {
        if (idMissao <= 0) return false
        val key = "missao_$idMissao"
        val marker = missionMarkers[key] ?: return false
        mapController.setZoom(17.0)
        mapController.setCenter(marker.position)
        marker.showInfoWindow()
        return true
    }

    /** Tenta usar cache de missões para este jogo e desenhar no mapa. */
    private fun aplicarCacheMissoesSeExistir(jogoId: Int) {
        aplicarCacheListaSeExistir(jogoId, "missoes") { arr ->
            val lista = (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx) }
            renderMissoesMapa(lista)
        }
    }

    /** Busca na rede (background), salva cache e desenha. Se falhar, usa cache se existir. Só quando a activity não está finalizando/destruída. */
    private fun buscarMissoesMapa() {
        if (!mapUiActive) return
        if (isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) {
            return
        }
        aplicarCacheMissoesSeExistir(jogoId)
        mapNetExecutor.submit {
            if (!mapUiActive) return@submit
            if (isFinishing || isDestroyed) return@submit
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val url = URL("$baseUrl/api/mapa/missoes_listar_app.php")
                val body = JSONObject().put("token", token).put("id_jogo", jogoId).toString()
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
                val raw = HavokHttp.readResponseBodyUtf8(conn)
                conn.disconnect()
                val json = try { JSONObject(raw.trim()) } catch (_: Exception) {
                    aplicarCacheMissoesSeExistir(jogoId)
                    return@submit
                }
                if (json.optBoolean("ok", false)) {
                    val arr = json.optJSONArray("missoes") ?: JSONArray()
                    val lista = (0 until arr.length()).mapNotNull { arr.getJSONObject(it) }
                    salvarCacheLista("missoes", jogoId, arr)
                    renderMissoesMapa(lista)
                } else {
                    aplicarCacheMissoesSeExistir(jogoId)
                }
            } catch (_: Exception) {
                aplicarCacheMissoesSeExistir(jogoId)
            }
        }
    }

    /** Snippet: nome da equipe, posição, operadores e missões. */
    private fun montarSnippetSquad(s: JSONObject, lat: Double, lng: Double): String {
        val sb = StringBuilder()
        val nomeEquipe = s.optString("nome_equipe", "").trim()
        if (nomeEquipe.isNotEmpty()) sb.append("Nome da equipe: $nomeEquipe\n")
        sb.append(String.format(Locale.US, "Posição: %.6f, %.6f\n", lat, lng))
        val operadores = s.optJSONArray("operadores")
        if (operadores != null && operadores.length() > 0) {
            sb.append("\nOperadores:\n")
            for (i in 0 until operadores.length()) {
                val op = operadores.optJSONObject(i) ?: continue
                val nome = op.optString("nome", "").trim().ifEmpty { "—" }
                val spec = op.optString("especialidade", "").trim().ifEmpty { "—" }
                val equipe = op.optString("equipe", "").trim().ifEmpty { "—" }
                sb.append("• $nome — $spec / $equipe\n")
            }
        }
        val missoes = s.optJSONArray("missoes")
        if (missoes != null && missoes.length() > 0) {
            sb.append("\nMissões:\n")
            for (i in 0 until missoes.length()) {
                val m = missoes.optJSONObject(i) ?: continue
                val titulo = m.optString("titulo", "").trim().ifEmpty { "—" }
                val tipo = m.optString("tipo", "").trim()
                sb.append("• $titulo")
                if (tipo.isNotEmpty()) sb.append(" ($tipo)")
                sb.append("\n")
            }
        }
        return sb.toString().trimEnd()
    }

    /** Desenha marcadores das squads no mapa. Filtra squads sem localização válida. */
    private fun renderSquadsMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            squadMarkers.values.forEach { mapView.overlays.remove(it) }
            squadMarkers.clear()
            markerRotuloMeta.keys.removeAll(SquadKeyFilter)
            for (s in lista) {
                val lat = (s.opt("latitude") ?: s.opt("lat")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                val lng = (s.opt("longitude") ?: s.opt("lng")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                if (lat.isNaN() || lng.isNaN() || lat < -90 || lat > 90 || lng < -180 || lng > 180) continue
                val id = s.optInt("id", 0)
                val key = "squad_$id"
                val nome = s.optString("nome", "").trim().ifEmpty { if (id > 0) "SQD-$id" else "Squad" }
                val cor = s.optString("cor_hex", "#4285F4")
                val rotulo = encurtarRotulo(nome, 12)
                registrarRotuloMarker(key, rotulo)
                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lng)
                    title = nome
                    snippet = montarSnippetSquad(s, lat, lng)
                    infoWindow = havokInfoWindow()
                    setMarkerIconBaseWithRotulo(this, key, squadMarkerIcon(cor))
                }
                mapView.overlays.add(marker)
                squadMarkers[key] = marker
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarSquadsMapa() {
        if (isStaffMap) return
        if (!mapUiActive || isFinishing || isDestroyed) return
        val p = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = p.getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return
        aplicarCacheListaSeExistir(idJogo, "squads") { cached ->
            val squads = ArrayList<JSONObject>()
            for (i in 0 until cached.length()) {
                val s = cached.optJSONObject(i) ?: continue
                squads.add(s)
            }
            renderSquadsMapa(squads)
        }
        val act = this
        mapNetExecutor.submit {
            if (!act.mapUiActive || act.isFinishing || act.isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(act).trimEnd('/')
                val url = URL("$base/api/comando/squads_listar.php")
                val payload = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)

                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 5000
                    readTimeout = 5000
                }

                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                val body = HavokHttp.readResponseBodyUtf8(conn)
                conn.disconnect()
                val json = JSONObject(body.trim())
                if (!json.optBoolean("ok", false)) return@submit

                val arr = json.optJSONArray("squads") ?: JSONArray()
                val lista = ArrayList<JSONObject>()
                for (i in 0 until arr.length()) {
                    lista.add(arr.getJSONObject(i))
                }
                act.salvarCacheLista("squads", idJogo, arr)
                act.renderSquadsMapa(lista)
            } catch (e: Exception) {
                // Falhas de rede são ignoradas
            }
        }
    }

    // ==========================
    // Zonas (áreas) do jogo
    // ==========================

    private fun renderZonasMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            // limpar overlays antigos
            zoneOverlays.forEach { mapView.overlays.remove(it) }
            zoneOverlays.clear()
            zoneRotuloMarkers.forEach { mapView.overlays.remove(it) }
            zoneRotuloMarkers.clear()

            // Guarda rótulos para desenhar depois dos polígonos
            val labels = mutableListOf<Triple<GeoPoint, String, Int>>()

            for (z in lista) {
                val formato = z.optString("formato", "circulo")
                val corCfg = z.optString("cor", "#3388ff")
                val marcadorColor = parseZonaColor(corCfg)
                val fillColor = Color.argb(48, Color.red(marcadorColor), Color.green(marcadorColor), Color.blue(marcadorColor))
                val strokeWidth = 4f

                if (formato == "poligono") {
                    // Aceita coordenadas como JSONArray ou JSONObject (também vindos como texto)
                    val coordsRaw = z.opt("coordenadas")
                    val coordsObj: Any? = when (coordsRaw) {
                        is String -> {
                            if (coordsRaw.isBlank()) null else {
                                try {
                                    val s = coordsRaw.trimStart()
                                    if (s.startsWith("[")) JSONArray(coordsRaw) else JSONObject(coordsRaw)
                                } catch (_: Exception) { null }
                            }
                        }
                        else -> coordsRaw
                    }

                    val pontos = ArrayList<GeoPoint>()
                    when (coordsObj) {
                        is JSONArray -> {
                            // Formato: [ {lat:..., lng:...}, ... ] ou [ [lat,lng], ... ]
                            for (i in 0 until coordsObj.length()) {
                                val o = coordsObj.optJSONObject(i)
                                if (o != null) {
                                    val lat = o.optDoubleOrNull("lat") ?: o.optDouble("latitude", Double.NaN)
                                    val lng = o.optDoubleOrNull("lng") ?: o.optDouble("longitude", Double.NaN)
                                    if (!lat.isNaN() && !lng.isNaN()) pontos.add(GeoPoint(lat, lng))
                                } else {
                                    val a = coordsObj.optJSONArray(i)
                                    if (a != null && a.length() >= 2) {
                                        val lat = a.optDouble(0, Double.NaN)
                                        val lng = a.optDouble(1, Double.NaN)
                                        if (!lat.isNaN() && !lng.isNaN()) pontos.add(GeoPoint(lat, lng))
                                    }
                                }
                            }
                        }
                        is JSONObject -> {
                            // Formato: {"pontos": [[lat,lng], ...]}
                            val arr = coordsObj.optJSONArray("pontos")
                            if (arr != null) {
                                for (i in 0 until arr.length()) {
                                    val a = arr.optJSONArray(i) ?: continue
                                    if (a.length() < 2) continue
                                    val lat = a.optDouble(0, Double.NaN)
                                    val lng = a.optDouble(1, Double.NaN)
                                    if (!lat.isNaN() && !lng.isNaN()) pontos.add(GeoPoint(lat, lng))
                                }
                            }
                        }
                    }

                    if (pontos.size >= 3) {
                        val poly = Polygon().apply {
                            points = ArrayList(pontos)
                            setFillColor(fillColor)
                            setStrokeColor(marcadorColor)
                            setStrokeWidth(strokeWidth)
                        }
                        // insere logo após o primeiro overlay, na ordem das zonas
                        mapView.overlays.add(1 + zoneOverlays.size, poly)
                        zoneOverlays.add(poly)
                        val centro = polygonCentroid(pontos)
                        labels.add(Triple(centro, textoRotuloZona(z), marcadorColor))
                    }
                } else {
                    // círculo
                    val coordsObj = z.optJSONObject("coordenadas")
                    val coordsJson = when {
                        coordsObj != null -> coordsObj
                        z.opt("coordenadas") is String -> {
                            val s = z.optString("coordenadas")
                            try { JSONObject(s) } catch (_: Exception) { null }
                        }
                        else -> null
                    } ?: z

                    val lat = coordsJson.optDoubleOrNull("lat") ?: coordsJson.optDouble("latitude", Double.NaN)
                    val lng = coordsJson.optDoubleOrNull("lng") ?: coordsJson.optDouble("longitude", Double.NaN)

                    val raio = z.optDouble("raio", 0.0)

                    if (!lat.isNaN() && !lng.isNaN() && raio > 0.0) {
                        // Polygon.pointsAsCircle recebe metros
                        val circulo = Polygon.pointsAsCircle(GeoPoint(lat, lng), raio)
                        val poly = Polygon().apply {
                            points = circulo
                            setFillColor(fillColor)
                            setStrokeColor(marcadorColor)
                            setStrokeWidth(strokeWidth)
                        }
                        mapView.overlays.add(1 + zoneOverlays.size, poly)
                        zoneOverlays.add(poly)
                        labels.add(Triple(GeoPoint(lat, lng), textoRotuloZona(z), marcadorColor))
                    }
                }
            }

            for ((centro, text, tint) in labels) {
                val m = Marker(mapView).apply {
                    position = centro
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = linhaRotuloDrawable(text, tint)
                    title = text
                    snippet = "Zona"
                    infoWindow = havokInfoWindow()
                }
                mapView.overlays.add(m)
                zoneRotuloMarkers.add(m)
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarZonasMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val p = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = p.getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return
        aplicarCacheListaSeExistir(idJogo, "zonas") { cached ->
            val zonas = ArrayList<JSONObject>()
            for (i in 0 until cached.length()) {
                val z = cached.optJSONObject(i) ?: continue
                zonas.add(z)
            }
            renderZonasMapa(zonas)
        }
        val act = this
        mapNetExecutor.submit {
            if (!act.mapUiActive || act.isFinishing || act.isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(act)
                val url = URL("$base/api/mapa/listar_zonas_app.php")
                val payload = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)

                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 5000
                    readTimeout = 5000
                }

                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                val body = HavokHttp.readResponseBodyUtf8(conn)
                conn.disconnect()
                val json = JSONObject(body.trim())
                if (!json.optBoolean("ok", false)) return@submit

                val arr = json.optJSONArray("zonas") ?: JSONArray()
                val lista = ArrayList<JSONObject>()
                for (i in 0 until arr.length()) lista.add(arr.getJSONObject(i))
                act.salvarCacheLista("zonas", idJogo, arr)
                act.renderZonasMapa(lista)
            } catch (_: Exception) {
            }
        }
    }

    private fun parseZonaColor(cor: String): Int {
        val c = cor.trim()
        // Se vier como hex
        if (c.startsWith("#")) {
            return try { Color.parseColor(if (c.length == 7) c else "#" + c.takeLast(6)) } catch (_: Exception) { Color.parseColor("#3388ff") }
        }
        val low = c.lowercase(Locale.ROOT)
        return when (low) {
            "red" -> Color.RED
            "blue" -> Color.BLUE
            "green" -> Color.GREEN
            "yellow" -> Color.YELLOW
            "orange" -> Color.parseColor("#FF9800")
            else -> try { Color.parseColor("#$c") } catch (_: Exception) { Color.parseColor("#3388ff") }
        }
    }

    private fun renderCheckpointsMapa(lista: List<JSONObject>, baseUrlIcons: String) {
        runOnUiThreadWhenMapReadyForMarkers {
            checkpointMarkers.values.forEach { mapView.overlays.remove(it) }
            checkpointMarkers.clear()
            // Rótulos de checkpoint usam o id numérico como chave.
            markerRotuloMeta.keys.removeAll { it.isDigitsOnly() }

            for (obj in lista) {
                val lat = obj.optDoubleOrNull("latitude") ?: continue
                val lon = obj.optDoubleOrNull("longitude") ?: continue
                if (!lat.isFinite() || !lon.isFinite()) continue

                val id = obj.optInt("id", 0)
                val nome = obj.optString("nome", "Checkpoint")
                val icone = obj.optString("icone", "").trim()
                val idKey = id.toString()
                registrarRotuloMarker(idKey, encurtarRotulo(nome, 15))

                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lon)
                    title = nome
                    this.snippet = "Checkpoint"
                    infoWindow = havokInfoWindow()
                    // Ícone padrão; o ícone do servidor, se houver, é aplicado depois.
                    val baseIcon = havokMarkerIcon(R.drawable.marker_checkpoint, 18)
                    setMarkerIconBaseWithRotulo(this, idKey, baseIcon)
                }
                mapView.overlays.add(marker)
                checkpointMarkers[idKey] = marker

                val iconUrl = checkpointIconUrl(baseUrlIcons, icone)
                if (iconUrl.isNotEmpty()) {
                    loadCheckpointIconAndSet(marker, iconUrl, idKey, icone)
                } else if (icone.isNotEmpty()) {
                    // Sem URL montável: ícone de fallback a partir do campo.
                    val sizePx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics
                    ).toInt()
                    if (checkpointMarkers.containsKey(idKey)) {
                        setMarkerIconBaseWithRotulo(marker, idKey, checkpointFallbackIcon(icone, sizePx))
                    }
                    mapView.invalidate()
                }
            }

            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarCheckpointsMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val sp = getSharedPreferences("havok", 0)
        val token = sp.getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId > 0) {
            aplicarCacheListaSeExistir(jogoId, "checkpoints") { arr ->
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    lista.add(o)
                }
                renderCheckpointsMapa(lista, ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/'))
            }
            mapNetExecutor.submit {
                if (!mapUiActive || isFinishing || isDestroyed) return@submit
                try {
                    val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                    val url = URL("$base/api/mapa/checkpoints_listar.php")
                    val body = JSONObject().apply {
                        put("token", token)
                        put("id_jogo", jogoId)
                    }.toString()

                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Authorization", "Bearer $token")
                        doOutput = true
                        connectTimeout = 5000
                        readTimeout = 5000
                    }
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    val response = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                    conn.disconnect()

                    val json = JSONObject(response.trim())
                    if (!json.optBoolean("ok", false)) return@submit

                    val arr = json.optJSONArray("checkpoints") ?: JSONArray()
                    val lista = mutableListOf<JSONObject>()
                    for (i in 0 until arr.length()) {
                        lista.add(arr.getJSONObject(i))
                    }

                    val baseUrlIcons = base.trimEnd('/')
                    salvarCacheLista("checkpoints", jogoId, arr)
                    renderCheckpointsMapa(lista, baseUrlIcons)
                } catch (_: Exception) {
                    // silêncio
                }
            }
        }
    }

    private fun renderPropsMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            propMarkers.values.forEach { mapView.overlays.remove(it) }
            propMarkers.clear()
            markerRotuloMeta.keys.removeAll(PropKeyFilter)

            for (obj in lista) {
                val lat = obj.optDoubleOrNull("latitude") ?: continue
                val lon = obj.optDoubleOrNull("longitude") ?: continue
                if (!lat.isFinite() || !lon.isFinite()) continue

                val idProp = obj.optInt("id", 0)
                val nome = obj.optString("nome", "").trim()
                val titulo = nome.ifEmpty { obj.optString("identificador", "Prop").ifEmpty { "Prop" } }
                val tipo = obj.optString("tipo", "").trim().ifEmpty { "checkpoint" }
                val ident2 = obj.optString("identificador", "").trim()
                val key = "prop_$idProp"
                val snippet = buildString {
                    if (tipo.isNotEmpty()) append(tipo)
                    if (ident2.isNotEmpty()) {
                        if (isNotEmpty()) append(" · ")
                        append(ident2)
                    }
                }.ifBlank { "" }

                registrarRotuloMarker(key, encurtarRotulo(titulo, 15))

                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lon)
                    title = titulo
                    this.snippet = snippet
                    infoWindow = havokInfoWindow()
                    val vec = havokMarkerIconRaster(R.drawable.ic_mapa_props, 26)
                    setMarkerIconBaseWithRotulo(this, key, vec)
                }
                mapView.overlays.add(marker)
                propMarkers[key] = marker
            }

            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarPropsMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val sp = getSharedPreferences("havok", 0)
        val token = sp.getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId > 0) {
            aplicarCacheListaSeExistir(jogoId, "props") { arr ->
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    lista.add(o)
                }
                renderPropsMapa(lista)
            }
            mapNetExecutor.submit {
                if (!mapUiActive || isFinishing || isDestroyed) return@submit
                try {
                    val base = ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/')
                    val url = URL("$base/api/props/listar_por_jogo.php")
                    val body = JSONObject().apply {
                        put("token", token)
                        put("id_jogo", jogoId)
                    }.toString()

                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Authorization", "Bearer $token")
                        doOutput = true
                        connectTimeout = 5000
                        readTimeout = 5000
                    }
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    val response = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                    conn.disconnect()

                    val j = JSONObject(response.trim())
                    if (!j.optBoolean("ok", false)) return@submit

                    val arr = j.optJSONArray("props") ?: JSONArray()
                    salvarCacheLista("props", jogoId, arr)
                    val lista = mutableListOf<JSONObject>()
                    for (i in 0 until arr.length()) {
                        lista.add(arr.getJSONObject(i))
                    }
                    renderPropsMapa(lista)
                } catch (_: Exception) {
                    // silêncio
                }
            }
        }
    }

    /*
     * This part of MainActivity draws the route lines and the weather zones on the map, keeps their overlays in step,
     * and loads the icons for the weather markers.
     */

    private fun renderLinhasMapa(arr: JSONArray) {
        runOnUiThreadWhenMapReadyForMarkers {
            linhasOverlays.forEach { mapView.overlays.remove(it) }
            linhasOverlays.clear()

            for (i in 0 until arr.length()) {
                val it = arr.optJSONObject(i) ?: continue

                // `pontos` traz objetos {lat, lng} ou pares [lat, lng].
                val pontosRaw = it.opt("pontos")
                val arrPontos: JSONArray = when (pontosRaw) {
                    is JSONArray -> pontosRaw
                    else -> continue
                }

                val pts = ArrayList<GeoPoint>()
                for (j in 0 until arrPontos.length()) {
                    val pObj = arrPontos.optJSONObject(j)
                    val pArr = arrPontos.optJSONArray(j)
                    if (pObj != null) {
                        val lat = optDoubleOrNull(pObj, "lat") ?: pObj.optDouble("latitude", Double.NaN)
                        val lng = optDoubleOrNull(pObj, "lng") ?: pObj.optDouble("longitude", Double.NaN)
                        if (!lat.isInfinite() && !lat.isNaN() && !lng.isInfinite() && !lng.isNaN()) {
                            pts.add(GeoPoint(lat, lng))
                        }
                        continue
                    }
                    if (pArr != null && pArr.length() >= 2) {
                        val lat = pArr.optDouble(0, Double.NaN)
                        val lng = pArr.optDouble(1, Double.NaN)
                        if (!lat.isInfinite() && !lat.isNaN() && !lng.isInfinite() && !lng.isNaN()) {
                            pts.add(GeoPoint(lat, lng))
                        }
                    }
                }
                if (pts.size < 2) continue

                val corRaw = it.optString("cor", "").trim()
                val corHex = try {
                    if (corRaw.startsWith("#")) {
                        val ok = if (corRaw.length < 7) "#" + corRaw.takeLast(6) else corRaw
                        Color.parseColor(ok)
                    } else Color.parseColor("#3388ff")
                } catch (_: Exception) {
                    Color.parseColor("#3388ff")
                }

                val line = Polyline()
                line.setPoints(ArrayList(pts))
                line.color = corHex
                line.width = 4f
                line.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(16f, 12f), 0f)
                mapView.overlays.add(line)
                linhasOverlays.add(line)
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarLinhasMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val sharedPref = getSharedPreferences("havok", MODE_PRIVATE)
        val token = sharedPref.getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return

        aplicarCacheListaSeExistir(idJogo, "linhas") { arr ->
            renderLinhasMapa(arr)
        }
        val activity = this
        mapNetExecutor.submit(Runnable {
            if (!activity.mapUiActive || activity.isFinishing || activity.isDestroyed) return@Runnable
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/mapa/linhas_listar.php")
                val body = JSONObject().put("token", token).put("id_jogo", idJogo).toString()
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                OutputStreamWriter(connection.outputStream).use { it.write(body) }
                val text = HavokHttp.readResponseBodyUtf8(connection).ifBlank { "{}" }
                connection.disconnect()
                val json = JSONObject(text.trim())
                if (!json.optBoolean("ok", false)) return@Runnable
                val arr = json.optJSONArray("linhas") ?: JSONArray()
                activity.salvarCacheLista("linhas", idJogo, arr)
                activity.renderLinhasMapa(arr)
            } catch (_: Exception) {
                // Mantém as linhas do cache caso a requisição falhe.
            }
        })
    }

    private fun eventoMapLibreTitulo(tipoEvento: String): String = when (tipoEvento) {
        "campo_minado", "area_contaminada", "area_restrita", "perimetro_isolado", "area_emp", "ataque_aereo", "zona_exclusao" ->
            when (tipoEvento) {
                "campo_minado"      -> "CAMPO MINADO"
                "area_contaminada"  -> "ÁREA CONTAMINADA"
                "area_restrita"     -> "ÁREA RESTRITA"
                "perimetro_isolado" -> "PERÍMETRO ISOLADO"
                "area_emp"          -> "ÁREA EMP"
                "ataque_aereo"      -> "ATAQUE AÉREO"
                "zona_exclusao"     -> "ZONA DE EXCLUSÃO"
                else                -> "CLIMA"
            }
        else -> "CLIMA"
    }

    private fun formatClimaPopupSnippet(item: JSONObject): String {
        var inicio = item.optString("inicio_clima", "").trim()
        inicio = if (inicio.isEmpty()) "Imediato" else inicio.replace('T', ' ').take(16).trim()
        val duracao = item.optInt("duracao_minutos", 0)
        var texto = "Início: $inicio\n"
        if (duracao > 0) texto += "${duracao} min\n"
        texto += "Raio: ${item.optInt("raio_metros", item.optDouble("raio_metros", 0.0).toInt())} m\n"
        texto += "Status: ${item.optString("status_calculado", item.optString("status_banco", item.optString("status", "desconhecido")))}"
        return texto
    }

    private fun eventoMapLibreIconFile(tipoEvento: String): String = when (tipoEvento) {
        "campo_minado", "area_emp", "perimetro_isolado" -> "campo_minado.png"
        "area_contaminada", "area_restrita", "zona_exclusao" -> "area_contaminada.png"
        "ataque_aereo" -> "ataque_aereo.png"
        else -> "clima.png"
    }

    private fun renderClimaMapa(itemsToDraw: List<org.json.JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            // Remove overlays antigos
            climaOverlays.forEach { mapView.overlays.remove(it) }
            climaOverlays.clear()
            climaRotuloMarkers.forEach { mapView.overlays.remove(it) }
            climaRotuloMarkers.clear()
            markerRotuloMeta.keys.removeAll(ClimaKeyFilter)

            val baseTrim = ApiConfig.getBaseUrl(this).trimEnd('/')
            val fill   = Color.argb(60,   100, 149, 237) // azul claro 24%
            val stroke = Color.argb(180,   70, 130, 180) // azul 70%

            itemsToDraw.forEach { item ->
                val lat   = optDoubleOrNull(item, "latitude_clima")   ?: item.optDouble("latitude",  Double.NaN)
                val lng   = optDoubleOrNull(item, "longitude_clima")  ?: item.optDouble("longitude", Double.NaN)
                val raio  = item.optDouble("raio_metros", 0.0)
                if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN() || raio <= 0.0) return@forEach

                val center = GeoPoint(lat, lng)
                val circle = Polygon.pointsAsCircle(center, raio)
                val polygon = Polygon().apply {
                    points      = circle
                    fillColor   = fill
                    strokeColor = stroke
                    strokeWidth = 3f
                }
                mapView.overlays.add(polygon)
                climaOverlays.add(polygon)

                // Marcador com ícone PNG do tipo de evento
                val tipo    = item.optString("tipo_evento", "").trim().lowercase().replace(" ", "_").ifBlank { "clima" }
                val iconUrl = "$baseTrim/assets/icons/eventos/${eventoMapLibreIconFile(tipo)}"
                val title   = eventoMapLibreTitulo(tipo)
                val snippet = formatClimaPopupSnippet(item)

                val marker = Marker(mapView).apply {
                    position  = center
                    setTitle(title)
                    setSnippet(snippet)
                    infoWindow = havokInfoWindow()
                    setAnchor(0.5f, 0.5f)
                    icon = havokMissionIconPlaceholder()
                }
                loadClimaEventIconAndSet(marker, iconUrl)
                mapView.overlays.add(marker)
                climaRotuloMarkers.add(marker)
            }

            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun loadClimaEventIconAndSet(mk: Marker, iconUrl: String) {
        if (!mapUiActive) return
        if (isFinishing || isDestroyed) return
        val size = android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP,
            26f,
            resources.displayMetrics
        ).toInt()
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            var drawable: Drawable? = null
            try {
                val url = URL(iconUrl)
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                val code = conn.responseCode
                if (code in 200..299) {
                    conn.inputStream.use { input ->
                        val bmp = BitmapFactory.decodeStream(input) ?: return@use
                        val bw = bmp.width.toFloat()
                        val bh = bmp.height.toFloat()
                        val scale = minOf(size / bw, size / bh)
                        val outW = (bw * scale).toInt().coerceAtLeast(1)
                        val outH = (bh * scale).toInt().coerceAtLeast(1)
                        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(out)
                        val dstLeft = (size - outW) / 2f
                        val dstTop = (size - outH) / 2f
                        canvas.translate(dstLeft, dstTop)
                        canvas.scale(scale, scale)
                        val paint = android.graphics.Paint().apply {
                            isFilterBitmap = true
                        }
                        canvas.drawBitmap(bmp, 0f, 0f, paint)
                        bmp.recycle()
                        val dr = BitmapDrawable(resources, out)
                        dr.setBounds(0, 0, size, size)
                        drawable = dr
                    }
                }
                conn.disconnect()
            } catch (_: Exception) { }

            drawable?.let { d ->
                runOnUiThreadWhenMapReadyForMarkers {
                    mk.icon = d
                    mapView.invalidate()
                }
            }
        }.start()
    }

    // This file holds one section of the MainActivity class: the map fetches for weather,
    // mercenaries and missions, the operator location sync, and the map marker helpers.
    // Members used here but declared in other sections:
    //   private fun getJogoIdAtual(): Int
    //   private fun updateConnectivityBanner(forcedOnline: Boolean?, forceRefresh: Boolean)
    //   private fun offlineCachePrefs(): SharedPreferences
    //   private fun salvarCacheLista(tipo: String, idJogo: Int, lista: JSONArray)
    //   private fun aplicarCacheListaSeExistir(idJogo: Int, tipo: String, apply: (JSONArray) -> Unit)
    //   private fun offlineKeyLocCursor(idJogo: Int): String
    //   private fun offlineKeyLocLastFullEpoch(idJogo: Int): String
    //   private fun maxCursorFromLista(lista: JSONArray): Long
    //   private fun salvarCacheOperadores(idJogo: Int, lista: JSONArray, merge: Boolean)
    //   private fun aplicarCacheOperadoresSeExistir(idJogo: Int)
    //   private fun aplicarListaLocalizacoes(lista: JSONArray, mergeDelta: Boolean)
    //   private fun renderClimaMapa(itemsToDraw: List<JSONObject>)

    /**
     * Executa [action] na thread principal quando o mapa já tem tamanho;
     * caso contrário, adia a execução com `post` no mapa.
     */
    internal fun runOnUiThreadWhenMapReadyForMarkers(action: () -> Unit) {
        // Executa a ação só se o mapa ainda estiver ativo; exceções são ignoradas.
        fun runSafe() {
            if (!mapUiActive || !::mapView.isInitialized || isFinishing || isDestroyed) return
            try { action() } catch (_: Exception) { }
        }

        runOnUiThread {
            if (!mapUiActive || !::mapView.isInitialized || isFinishing || isDestroyed) return@runOnUiThread
            if (mapView.width != 0 && mapView.height != 0) {
                runSafe()
            } else {
                mapView.post {
                    runSafe()
                }
            }
        }
    }

    private fun buscarMercenariosEMissoesMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return

        mapNetExecutor.submit {
            if (!mapUiActive || isFinishing || isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')

                var jsonOk = JSONObject().put("ok", false)
                var merc = JSONArray()
                var miss = JSONArray()

                run {
                    val url = URL("$base/api/mercenarios/mapa_info_app.php")
                    val bodyStr = JSONObject()
                        .put("token", token)
                        .put("id_jogo", idJogo)
                        .toString()
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    conn.doOutput = true
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    OutputStreamWriter(conn.outputStream).use { it.write(bodyStr) }
                    val text = HavokHttp.readResponseBodyUtf8(conn).trim()
                    conn.disconnect()
                    jsonOk = try {
                        JSONObject(if (text.isEmpty()) "{}" else text)
                    } catch (_: Exception) {
                        JSONObject()
                    }
                    merc = jsonOk.optJSONArray("mercenarios") ?: JSONArray()
                    miss = jsonOk.optJSONArray("missoes") ?: JSONArray()
                }

                // Índice dos mercenários pelo ID
                val mercenariosPorId = mutableMapOf<Int, JSONObject>()
                for (i in 0 until merc.length()) {
                    val m = merc.optJSONObject(i)
                    if (m != null) mercenariosPorId[m.optInt("id", 0)] = m
                }

                runOnUiThreadWhenMapReadyForMarkers { ClearMercenariosEMissoesMarkers(this)() }
                if (jsonOk.optBoolean("ok", false)) {
                    runOnUiThreadWhenMapReadyForMarkers {
                        BuscarMercenariosMapaBlock(
                            merc,
                            activity = this,
                            base,
                            // Passa as missões e o índice por ID
                            missoesList = miss,
                            byId = mercenariosPorId
                        )()
                    }
                }
            } catch (_: Exception) {
                // Silencioso
            }
        }
    }

    private fun buscarOperadores(
        forcarSnapshotCompleto: Boolean = false,
        onComplete: ((Int, Boolean) -> Unit)? = null
    ) {
        if (!mapUiActive || isFinishing || isDestroyed) {
            onComplete?.let { runOnUiThread { it(0, true) } }
            return
        }

        mapNetExecutor.submit {
            if (!mapUiActive || isFinishing || isDestroyed) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }
            try {
            val prefs = getSharedPreferences("havok", MODE_PRIVATE)
            val idJogo = getJogoIdAtual()
            val token = prefs.getString("token", null)
            val tipo = prefs.getString("tipo", "") ?: ""

            if (idJogo <= 0) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }

            if (!forcarSnapshotCompleto) {
                aplicarCacheOperadoresSeExistir(idJogo)
            }

            val cache = offlineCachePrefs()
            val keyCursor = offlineKeyLocCursor(idJogo)
            val keyLastFull = offlineKeyLocLastFullEpoch(idJogo)
            val lastFullEpoch = cache.getLong(keyLastFull, 0L)
            val nowMs = System.currentTimeMillis()
            val idadeCacheMs = nowMs - lastFullEpoch

            // Cursor salvo a partir dos dados do servidor, não do relógio local.
            val sinceUnix = cache.getLong(keyCursor, 0L)
            val usarDelta =
                !forcarSnapshotCompleto &&
                    sinceUnix != 0L &&
                    idadeCacheMs <= 120_000L &&
                    sinceUnix > 0L
            val sinceParam = if (usarDelta) "&since_unix=$sinceUnix" else ""
            val tokenParam = if (!token.isNullOrEmpty()) {
                "&token=${URLEncoder.encode(token, "UTF-8")}"
            } else {
                ""
            }
            val modoParam = if (tipo == "mercenario") "&modo=mercenario" else ""

            val server = ApiConfig.getBaseUrl(this)
            val url = URL(
                "$server/api/mapa/localizacao_stream.php" +
                    "?id_jogo=$idJogo&modo=snapshot$tokenParam$modoParam$sinceParam"
            )
            val conexao = url.openConnection() as HttpURLConnection
            conexao.requestMethod = "GET"
            conexao.connectTimeout = 5000
            conexao.readTimeout = 5000
            val resposta = HavokHttp.readResponseBodyUtf8(conexao)
            conexao.disconnect()

            if (resposta.isEmpty()) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }
            val trimmed = resposta.trim()
            val jsonResposta = try {
                JSONObject(trimmed)
            } catch (_: Exception) {
                val dataLine = trimmed.lines().firstOrNull { it.trim().startsWith("data:") }
                val payload = dataLine?.removePrefix("data:")?.trim() ?: trimmed
                when {
                    payload.startsWith("[") ->
                        JSONObject().put("ok", true).put("lista", JSONArray(payload))
                    payload.startsWith("{") -> JSONObject(payload)
                    else -> {
                        onComplete?.let { runOnUiThread { it(0, true) } }
                        return@submit
                    }
                }
            }

            val lista = jsonResposta.optJSONArray("lista")
            if (lista == null) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }

            val wasDelta = usarDelta
            val cursorJson = jsonResposta.optLong("cursor_unix", 0L)
            val maxFromLista = maxCursorFromLista(lista)

            if (!wasDelta) {
                cache.edit().putLong(keyLastFull, nowMs).apply()
                if (lista.length() == 0) {
                    // Lista vazia: zera o cursor para que a próxima busca seja um snapshot completo.
                    cache.edit().putLong(keyCursor, 0L).apply()
                } else {
                    val cursorAposSnapshot = when {
                        cursorJson > 0L -> cursorJson
                        maxFromLista > 0L -> maxFromLista
                        else -> 0L
                    }
                    if (cursorAposSnapshot > 0L) {
                        cache.edit().putLong(keyCursor, cursorAposSnapshot).apply()
                    }
                }
            } else {
                val high = when {
                    cursorJson > 0L -> maxOf(sinceUnix, cursorJson)
                    maxFromLista > 0L -> maxOf(sinceUnix, maxFromLista)
                    else -> sinceUnix
                }
                if (high > 0L) {
                    cache.edit().putLong(keyCursor, high).apply()
                }
            }

            if (wasDelta) {
                salvarCacheOperadores(idJogo, lista, merge = true)
                aplicarListaLocalizacoes(lista, mergeDelta = true)
            } else {
                salvarCacheOperadores(idJogo, lista, merge = false)
                aplicarListaLocalizacoes(lista, mergeDelta = false)
            }

            lastSyncSuccessEpoch = System.currentTimeMillis()
            updateConnectivityBanner(true, forceRefresh = true)
            val n = lista.length()
            onComplete?.let { runOnUiThread { it(n, false) } }
        } catch (_: Exception) {
            onComplete?.let { runOnUiThread { it(0, true) } }
        }
        }
    }

    private fun buscarClimaMapa() {
        if (!mapUiActive) return
        if (isFinishing || isDestroyed) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return

        aplicarCacheListaSeExistir(idJogo, "clima_eventos") { arr ->
            val list = mutableListOf<JSONObject>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
            renderClimaMapa(list)
        }

        mapNetExecutor.submit {
            if (!mapUiActive || isFinishing || isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/clima/verificar_mapa.php?token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$idJogo")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val text = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()

                val json = JSONObject(text.trim())
                val clima = json.optJSONObject("clima")
                val eventos = json.optJSONArray("eventos") ?: JSONArray()
                
                val itemsToRender = mutableListOf<JSONObject>()
                clima?.let { itemsToRender.add(it) }
                for (i in 0 until eventos.length()) eventos.optJSONObject(i)?.let { itemsToRender.add(it) }

                val toSave = JSONArray()
                itemsToRender.forEach { toSave.put(it) }
                salvarCacheLista("clima_eventos", idJogo, toSave)
                renderClimaMapa(itemsToRender)
            } catch (_: Exception) {}
        }
    }

    /** Lê [key] como Double, aceitando número ou texto; null se ausente ou inválido. */
    internal fun optDoubleOrNull(obj: JSONObject, key: String): Double? {
        if (!obj.has(key)) return null
        val v = obj.opt(key) ?: return null
        return when (v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull()
            else -> null
        }
    }
    private fun JSONObject.optDoubleOrNull(key: String): Double? = this@MainActivity.optDoubleOrNull(this, key)

    /** Texto pendente a ser falado pelo controlador de voz. */
    internal var pendingVoiceMissionNarration: String? = null

    private fun renderVipMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            vipMarkers.values.forEach { mapView.overlays.remove(it) }
            vipMarkers.clear()
            markerRotuloMeta.keys.removeAll(VipKeyFilter)
            lista.forEach { v ->
                val lat = optDoubleOrNull(v, "latitude") ?: return@forEach
                val lng = optDoubleOrNull(v, "longitude") ?: return@forEach
                if (lat.isNaN() || lat.isInfinite() || lng.isNaN() || lng.isInfinite()) return@forEach
                val id = v.optInt("id", 0)
                val nome = v.optString("nome", "VIP")
                val inicio = v.optString("hora_inicio", "").trimEnd('0').trimEnd()
                val fim = v.optString("hora_fim", "").trimEnd('0').trimEnd()
                val linhas = mutableListOf("Alvo VIP")
                if (inicio.isNotBlank()) linhas.add("Início: ${inicio.take(16).replace('T', ' ')}")
                if (fim.isNotBlank()) linhas.add(fim.take(16).replace('T', ' '))
                val vipKey = "vip_$id"
                registrarRotuloMarker(vipKey, encurtarRotulo("VIP: $nome", 15))
                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lng)
                    title = "VIP: $nome"
                    snippet = linhas.joinToString(" | ")
                    infoWindow = havokInfoWindow()
                    setMarkerIconBaseWithRotulo(
                        this,
                        vipKey,
                        havokMarkerIcon(R.drawable.marker_vip, 28)
                    )
                }
                mapView.overlays.add(marker)
                vipMarkers[vipKey] = marker
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarVipMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return
        mapNetExecutor.submit {
            if (!mapUiActive || isFinishing || isDestroyed) return@submit
            try {
                val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$baseUrl/api/vip/listar.php")
                val body = JSONObject().put("token", token).put("id_jogo", idJogo).toString()
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
                val responseStr = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                val json = JSONObject(responseStr.trim())
                if (!json.optBoolean("ok", false)) return@submit
                val arr = json.optJSONArray("vips") ?: return@submit
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { lista.add(it) }
                }
                renderVipMapa(lista)
            } catch (_: Exception) { /* ignore */ }
        }
    }

    private fun voiceEnsureQuadrantsActive(): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        if (quadrantConfig != null) return true
        runQuadrantActivateWithRetry()
        return true
    }

    private fun voiceActivateQuadrants(): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        runQuadrantActivateWithRetry()
        return true
    }

    private fun runQuadrantActivateWithRetry() {
        runOnUiThreadWhenMapReadyForMarkers {
            HavokVoiceQuadrantHelper.activateWithRetry(
                handler = handler,
                isActive = MapUiActiveCheck(this),
                apply = ApplyQuadrantesViewportAction(this),
                isApplied = QuadrantConfigPresentCheck(this),
                onComplete = QuadrantActivateFailureNarration(this),
            )
        }
    }

    private fun voiceCloseQuadrants(): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        desativarQuadrantes()
        return true
    }

    private fun voiceCloseMissionPopup(): Boolean {
        runOnUiThreadWhenMapReadyForMarkers {
            InfoWindow.closeAllInfoWindowsOn(mapView)
            limparGuidance()
            mapView.invalidate()
        }
        pendingVoiceMissionNarration = getString(R.string.voice_feedback_mission_closed)
        return true
    }

    private fun voiceQuadrantSpeakName(): Boolean {
        val titleFromMarker = quadrantHighlightMarker?.title?.trim()?.takeIf { it.isNotEmpty() }
        val name = titleFromMarker
            ?: voiceLastQuadrantName?.trim()?.takeIf { it.isNotEmpty() }
        pendingVoiceMissionNarration = if (name.isNullOrEmpty()) {
            getString(R.string.voice_feedback_quadrant_unknown)
        } else {
            getString(R.string.voice_feedback_quadrant_name, name)
        }
        return true
    }

    private var voiceFocusedOperatorKey: String? = null
    private var voiceFocusedOperatorAtMs = 0L

    private fun setVoiceOperatorContext(key: String) {
        voiceFocusedOperatorKey = key
        voiceFocusedOperatorAtMs = SystemClock.uptimeMillis()
    }

    private fun activeVoiceOperatorKey(): String? {
        val key = voiceFocusedOperatorKey ?: return null
        if (SystemClock.uptimeMillis() - voiceFocusedOperatorAtMs > voiceMissionContextTtlMs) {
            voiceFocusedOperatorKey = null
            return null
        }
        return key
    }

    private fun operatorGuidanceForKey(key: String): HavokVoiceOperatorNarrator.GuidanceInfo? {
        val marker = markers[key] ?: return null
        val overlay = operadorLocationOverlay ?: return null
        return HavokVoiceOperatorNarrator.guidanceFromCoords(
            overlay.latitude, overlay.longitude,
            marker.position.latitude, marker.position.longitude,
        )
    }

    private fun voiceAnswerActiveOperator(facet: HavokVoiceOperatorNarrator.Facet): Boolean {
        pendingVoiceMissionNarration = null
        val key = activeVoiceOperatorKey()
        if (key == null) {
            pendingVoiceMissionNarration = getString(R.string.voice_feedback_operator_context_needed)
            return true
        }
        val marker = markers[key] ?: return false
        val name = marker.title?.trim()?.takeIf { it.isNotEmpty() } ?: "Operador"
        val guidance = operatorGuidanceForKey(key)
        if (facet != HavokVoiceOperatorNarrator.Facet.NAME && guidance != null && !isGmMap) {
            mostrarGuidance(marker.position.latitude, marker.position.longitude)
        }
        pendingVoiceMissionNarration = HavokVoiceOperatorNarrator.answer(facet, name, guidance)
        return true
    }

    private fun missionDisplayName(json: JSONObject): String =
        json.optString("nome", json.optString("titulo", "")).trim()

    private fun findMissionMarkerKeyByName(query: String): String? {
        val candidates = mutableListOf<Pair<String, String>>()
        missionData.forEach { (key, json) ->
            val name = missionDisplayName(json)
            if (name.isNotEmpty()) candidates += name to key
        }
        mercMissionPopupData.forEach { (key, json) ->
            val name = json.optString("titulo", json.optString("nome", "")).trim()
            if (name.isNotEmpty()) candidates += name to key
        }
        return HavokVoiceMapEntityMatcher.bestMatch(query, candidates)
    }

    private fun missionJsonByKey(key: String): JSONObject? =
        missionData[key] ?: mercMissionPopupData[key]

    private fun ensureMissionLayerVisible() {
        findViewById<CheckBox?>(R.id.havok_layer_missoes)?.let { cb ->
            if (!cb.isChecked) {
                cb.isChecked = true
                refreshLayerVisibility()
            }
        }
    }

    private fun prepareMissionNarration(key: String) {
        val map = missionJsonByKey(key) ?: return
        pendingVoiceMissionNarration = HavokVoiceMissionNarrator.narrate(
            map,
            mercenary = key.startsWith("merc_missao_"),
        )
    }

    private fun focusMissionMarker(key: String, startGuidance: Boolean): Boolean {
        val marker = missionMarkers[key] ?: mercMissionMarkers[key] ?: return false
        setVoiceMissionContext(key)
        runOnUiThreadWhenMapReadyForMarkers {
            ensureMissionLayerVisible()
            mapController.setZoom(17.0)
            mapController.setCenter(marker.position)
            marker.showInfoWindow()
            if (startGuidance && !isGmMap) {
                mostrarGuidance(marker.position.latitude, marker.position.longitude)
            }
            mapView.invalidate()
        }
        return true
    }

    private val voiceMissionContextTtlMs = 120_000L

    private var voiceMissionSpeechDeferred = false

    private var voiceFocusedMissionKey: String? = null
    private var voiceFocusedMissionAtMs: Long = 0L

    private fun voiceOpenMissionNavigation(missionRaw: String): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        if (isGmMap) return false
        val key = findMissionMarkerKeyByName(missionRaw)
        val marker =
            key?.let { missionMarkers[it] ?: mercMissionMarkers[it] }
        if (marker != null) {
            abrirNavegacaoMissao(marker)
            return true
        }
        buscarMissoesMapa()
        Toast.makeText(this, "A carregar missões…", Toast.LENGTH_SHORT).show()
        handler.postDelayed({
            if (!mapUiActive || isFinishing) return@postDelayed
            val k2 = findMissionMarkerKeyByName(missionRaw)
            val m2 = k2?.let { missionMarkers[it] ?: mercMissionMarkers[it] }
            if (m2 == null) {
                Toast.makeText(this, "Missão não encontrada: $missionRaw", Toast.LENGTH_LONG).show()
                return@postDelayed
            }
            abrirNavegacaoMissao(m2)
        }, 2000)
        return true
    }

    private fun voiceFocusMissionByName(
        missionRaw: String,
        withGuidance: Boolean,
        forTtsRead: Boolean = false,
    ): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        pendingVoiceMissionNarration = null
        voiceMissionSpeechDeferred = false
        val key = findMissionMarkerKeyByName(missionRaw) ?: run {
            buscarMissoesMapa()
            Toast.makeText(this, "A carregar missões…", Toast.LENGTH_SHORT).show()
            if (forTtsRead) voiceMissionSpeechDeferred = true
            handler.postDelayed({
                if (!mapUiActive || isFinishing || isDestroyed) return@postDelayed
                val k2 = findMissionMarkerKeyByName(missionRaw)
                if (k2 == null) {
                    voiceMissionSpeechDeferred = false
                    Toast.makeText(this, "Missão não encontrada: $missionRaw", Toast.LENGTH_LONG).show()
                    return@postDelayed
                }
                if (forTtsRead) {
                    prepareMissionNarration(k2)
                    focusMissionMarker(k2, withGuidance)
                    voiceMissionSpeechDeferred = false
                    pendingVoiceMissionNarration?.let { voiceFabController?.speakCustom(it) }
                    pendingVoiceMissionNarration = null
                } else {
                    focusMissionMarker(k2, withGuidance)
                }
            }, 2000)
            return true
        }
        if (forTtsRead) prepareMissionNarration(key)
        return focusMissionMarker(key, withGuidance)
    }

    private fun setVoiceMissionContext(key: String) {
        voiceFocusedMissionKey = key
        voiceFocusedMissionAtMs = SystemClock.uptimeMillis()
    }

    private fun activeVoiceMissionKey(): String? {
        val k = voiceFocusedMissionKey ?: return null
        val age = SystemClock.uptimeMillis() - voiceFocusedMissionAtMs
        if (age > voiceMissionContextTtlMs) {
            voiceFocusedMissionKey = null
            return null
        }
        return k
    }

    private fun guidanceInfoForMissionKey(
        key: String,
    ): HavokVoiceMissionNarrator.GuidanceInfo? {
        val marker = missionMarkers[key] ?: mercMissionMarkers[key] ?: return null
        val ov = operadorLocationOverlay ?: return null
        return HavokVoiceMissionNarrator.guidanceFromCoords(
            ov.latitude,
            ov.longitude,
            marker.position.latitude,
            marker.position.longitude,
        )
    }

    private fun voiceAnswerActiveMission(facet: HavokVoiceMissionFacet): Boolean {
        pendingVoiceMissionNarration = null
        if (facet == HavokVoiceMissionFacet.CLOSE) {
            voiceCloseMissionPopup()
            voiceFocusedMissionKey = null
            return true
        }
        val key = activeVoiceMissionKey() ?: run {
            pendingVoiceMissionNarration = getString(R.string.voice_feedback_mission_context_needed)
            return true
        }
        val mission = missionJsonByKey(key) ?: return false
        val isMerc = key.startsWith("merc_missao_")
        val guidance = guidanceInfoForMissionKey(key)
        if (facet == HavokVoiceMissionFacet.NAVIGATE) {
            val marker = missionMarkers[key] ?: mercMissionMarkers[key] ?: return false
            abrirNavegacaoMissao(marker)
            pendingVoiceMissionNarration = HavokVoiceMissionNarrator.answer(
                facet, mission, isMerc, guidance,
            )
            return true
        }
        if (facet == HavokVoiceMissionFacet.DISTANCE ||
            facet == HavokVoiceMissionFacet.DIRECTION ||
            facet == HavokVoiceMissionFacet.DISTANCE_AND_DIRECTION
        ) {
            focusMissionMarker(key, startGuidance = true)
        }
        pendingVoiceMissionNarration = HavokVoiceMissionNarrator.answer(
            facet, mission, isMerc, guidance,
        )
        return true
    }

    private fun operatorVoiceSearchCandidates(): List<Pair<String, String>> =
        markers.mapNotNull { (key, marker) ->
            val inPool = when {
                isStaffMap -> key.startsWith("operador_") || key.startsWith("staff_")
                isGmMap -> key.startsWith("operador_") || key.startsWith("staff_")
                else -> key.startsWith("operador_")
            }
            if (!inPool) return@mapNotNull null
            val title = marker.title?.toString().orEmpty()
            if (title.isEmpty() || title == "Você") return@mapNotNull null
            title to key
        }

    private fun voiceSearchOperatorByName(operatorRaw: String): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        if (isStaffMap) return false
        val candidates = operatorVoiceSearchCandidates()
        HavokVoiceMapEntityMatcher.bestMatch(operatorRaw, candidates)?.let { key ->
            val marker = markers[key] ?: return false
            setVoiceOperatorContext(key)
            var guidance = operatorGuidanceForKey(key)
            val displayName = marker.title?.toString()?.trim().orEmpty()
                .ifEmpty { "Operador" }
            pendingVoiceMissionNarration = HavokVoiceOperatorNarrator.locatedSpeech(displayName, guidance)
            runOnUiThreadWhenMapReadyForMarkers {
                mapController.setZoom(17.0)
                mapController.setCenter(marker.position)
                marker.showInfoWindow()
                if (!isGmMap) {
                    mostrarGuidance(marker.position.latitude, marker.position.longitude)
                }
                mapView.invalidate()
                Toast.makeText(this, marker.title ?: "Operador", Toast.LENGTH_SHORT).show()
            }
            return true
        }

        // No match locally, so a full operator snapshot is fetched and matched again. The result
        // is applied on the UI thread, and its speech is spoken there.
        pendingVoiceMissionNarration = null
        buscarOperadores(forcarSnapshotCompleto = true) { total, erro ->
            runOnUiThread {
                if (!mapUiActive || isFinishing) return@runOnUiThread
                if (erro || total == 0) {
                    Toast.makeText(this, "Operador não encontrado: $operatorRaw", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val fuzzy = HavokVoiceMapEntityMatcher.bestMatch(operatorRaw, operatorVoiceSearchCandidates())
                val marker = fuzzy?.let { markers[it] }
                if (marker == null) {
                    Toast.makeText(this, "Operador não encontrado: $operatorRaw", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                setVoiceOperatorContext(fuzzy!!)
                var guidance = operatorGuidanceForKey(fuzzy)
                val displayName = marker.title?.toString()?.trim().orEmpty().ifEmpty { "Operador" }
                voiceFabController?.speakCustom(HavokVoiceOperatorNarrator.locatedSpeech(displayName, guidance))
                mapController.setZoom(17.0)
                mapController.setCenter(marker.position)
                marker.showInfoWindow()
                if (!isGmMap) {
                    mostrarGuidance(marker.position.latitude, marker.position.longitude)
                }
                mapView.invalidate()
            }
        }
        Toast.makeText(this, "A buscar operadores…", Toast.LENGTH_SHORT).show()
        return true
    }

    /** Procura e destaca no mapa o quadrante com o código falado. */
    private fun buscarQuadrantePorCodigoVoz(codigoQuadrante: String): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        // The cell name is spoken later, once it is found, so no earlier narration is left to speak.
        pendingVoiceMissionNarration = null
        val configOk = quadrantConfig
        if (configOk == null) {
            runOnUiThreadWhenMapReadyForMarkers {
                HavokVoiceQuadrantHelper.activateWithRetry(
                    handler,
                    MapUiActiveCheck(this),
                    QuadrantViewportApplyAction(this),
                    QuadrantConfigLoadedCheck(this),
                    onComplete = VoiceQuadrantResult(this, codigoQuadrante),
                )
            }
            return true
        }

        return executeQuadrantVoiceSearch(codigoQuadrante)
    }

    internal fun executeQuadrantVoiceSearch(codigoQuadrante: String): Boolean {
        runOnUiThreadWhenMapReadyForMarkers {
            clearQuadrantHighlight()
            buscarLocalMarker?.let { mapView.overlays.remove(it) }
            buscarLocalMarker = null
            InfoWindow.closeAllInfoWindowsOn(mapView)
            mapView.invalidate()
        }
            val center = getQuadrantCenterFromName(codigoQuadrante)
            val bounds = getQuadrantBoundsFromName(codigoQuadrante)
            if (center != null && bounds != null) {
                val (lat, lng) = center
                val quadrantBounds = bounds
                mapController.setCenter(GeoPoint(lat, lng))
                mapController.setZoom(QUADRANT_ZOOM_LEVEL)
                handler.post {
                    if (!mapUiActive || isFinishing || isDestroyed) return@post
                    highlightQuadrantFromBounds(quadrantBounds)
                    if (!isGmMap) {
                        mostrarGuidance(lat, lng)
                    }
                    voiceFabController?.speakCustom(getString(R.string.voice_feedback_quadrant_name, quadrantBounds.name))
        Toast.makeText(this, "Quadrante $codigoQuadrante", Toast.LENGTH_SHORT).show()
                }
        return true
            }
        Toast.makeText(this, "Quadrante não encontrado. Ative os quadrantes no mapa.", Toast.LENGTH_LONG).show()
        return false
}

    private fun setupHavokVoiceCommand() {
        val host = object : HavokVoiceHost {
            override fun voiceScreen(): HavokVoiceScreen = havokVoiceScreenContext()

            override fun voiceFocusedMissionKey(): String? =
                activeVoiceMissionKey()

            override fun voiceProfile(): HavokVoiceProfile =
                HavokVoiceHomeBinding.profileFromPrefs(this@MainActivity)

            override fun isVoiceCommandEnabled(command: HavokVoiceCommandId): Boolean {
                if (!mapUiActive) return false
                return when (command) {
                    HavokVoiceCommandId.GO_BACK -> true
                    HavokVoiceCommandId.CLOSE_MAP -> true

                    HavokVoiceCommandId.SEARCH_QUADRANT -> true
                    HavokVoiceCommandId.ACTIVATE_QUADRANTS,
                    HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT,
                    HavokVoiceCommandId.QUADRANT_DISABLE_GRID -> true
                    HavokVoiceCommandId.LOCATE_OPERATORS_RADAR -> !isGmMap && !isStaffMap
                    HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME -> !isStaffMap

                    HavokVoiceCommandId.CLOSE_MISSION_POPUP -> true
                    HavokVoiceCommandId.QUADRANT_SPEAK_NAME -> true
                    in HavokVoiceOperatorContextParser.contextCommands ->
                        !isStaffMap
                    HavokVoiceCommandId.OPEN_MISSION_BY_NAME,
                    HavokVoiceCommandId.READ_MISSION_BY_NAME,
                    HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME ->
                        getJogoIdAtual() > 0

                    HavokVoiceCommandId.OPEN_INJURED_ALERT ->
                        getJogoIdAtual() > 0

                    HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL,
                    HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL ->
                        getJogoIdAtual() > 0 && !isStaffMap

                    HavokVoiceCommandId.LOCATE_OPERATORS -> isGmMap || !isStaffMap

                    in HavokVoiceMissionFacet.contextCommands ->
                        getJogoIdAtual() > 0

                    else -> HavokVoiceMapTaticoBinding.isCommandEnabled(
                        this@MainActivity, command, isGmMap, isStaffMap
                    )
                }
            }

            override fun executeVoiceCommand(command: HavokVoiceCommandId, parameter: String?): Boolean =
                when (command) {
                    HavokVoiceCommandId.GO_BACK -> { voltarParaHome(); true }
                    HavokVoiceCommandId.CLOSE_MAP -> { voltarParaHome(); true }
                    HavokVoiceCommandId.CLOSE_MISSION_POPUP -> voiceCloseMissionPopup()
                    HavokVoiceCommandId.QUADRANT_SPEAK_NAME -> voiceQuadrantSpeakName()
                    HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.DISTANCE)
                    HavokVoiceCommandId.OPERATOR_CONTEXT_DIRECTION ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.DIRECTION)
                    HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE_DIRECTION ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.DISTANCE_AND_DIRECTION)
                    HavokVoiceCommandId.OPERATOR_CONTEXT_NAME ->
                        voiceAnswerActiveOperator(HavokVoiceOperatorNarrator.Facet.NAME)
                    HavokVoiceCommandId.SEARCH_QUADRANT ->
                        if (!parameter.isNullOrBlank()) {
                            buscarQuadrantePorCodigoVoz(parameter)
                        } else {
                            false
                        }
                    HavokVoiceCommandId.ACTIVATE_QUADRANTS -> voiceActivateQuadrants()
                    HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT -> voiceActivateQuadrants()
                    HavokVoiceCommandId.QUADRANT_DISABLE_GRID -> voiceCloseQuadrants()
                    HavokVoiceCommandId.LOCATE_OPERATORS_RADAR -> {
                        if (!isGmMap && !isStaffMap) { operadorRadarExercitoBuscar(); true } else false
                    }
                    HavokVoiceCommandId.LOCATE_OPERATORS ->
                        if (isGmMap) {
                            localizarOperadores()
                            true
                        } else if (!isStaffMap) {
                            operadorRadarExercitoBuscar()
                            true
                        } else {
                            HavokVoiceMapTaticoBinding.execute(
                                this@MainActivity, command, isGmMap, isStaffMap,
                            )
                        }
                    HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceSearchOperatorByName(parameter)
                    HavokVoiceCommandId.OPEN_MISSION_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceFocusMissionByName(parameter, withGuidance = false)
                    HavokVoiceCommandId.READ_MISSION_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceFocusMissionByName(parameter, withGuidance = false, forTtsRead = true)
                    HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME ->
                        !parameter.isNullOrBlank() && voiceOpenMissionNavigation(parameter)
                    HavokVoiceCommandId.OPEN_INJURED_ALERT -> {
                        abrirPainelAlertaFerido(); true
                    }
                    HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL ->
                        alertaFeridoRealAtivarPorVoz()
                    HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL -> {
                        alertaFeridoDesativar(); true
                    }
                    else -> {
                        val facet = HavokVoiceMissionFacet.fromCommandId(command)
                        if (facet != null) {
                            voiceAnswerActiveMission(facet)
                        } else {
                            HavokVoiceMapTaticoBinding.execute(
                                this@MainActivity, command, isGmMap, isStaffMap,
                            )
                        }
                    }
                }

            override fun voiceFocusedOperatorKey(): String? = activeVoiceOperatorKey()

            override fun voiceSpeakAfterExecute(command: HavokVoiceCommandId, parameter: String?): String? =
                when {
                    command in HavokVoiceOperatorContextParser.contextCommands ->
                        pendingVoiceMissionNarration
                    // Comandos identificados apenas pela posição no enum.
                    command.ordinal == 29 || command.ordinal == 128 || command.ordinal == 134 ->
                        pendingVoiceMissionNarration
                    command.ordinal == 129 -> getString(R.string.voice_feedback_map_closed)
                    command.ordinal == 124 -> pendingVoiceMissionNarration
                    HavokVoiceMissionFacet.fromCommandId(command) != null ->
                        pendingVoiceMissionNarration
                    command == HavokVoiceCommandId.READ_MISSION_BY_NAME ->
                        if (voiceMissionSpeechDeferred) {
                            null
                        } else {
                            pendingVoiceMissionNarration
                        }
                    command == HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME -> getString(R.string.voice_feedback_mission_nav)
                    command == HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL ->
                        getString(R.string.voice_feedback_injured_real_countdown)
                    command == HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL ->
                        getString(R.string.voice_feedback_injured_real_off)
                    else -> null
                }
        }
        voiceFabController = HavokVoiceFabController(this, host).also { it.attach(120) }
    }

    private fun havokVoiceScreenContext(): HavokVoiceScreen = when {
        isStaffMap -> HavokVoiceScreen.MAP_TATICO_STAFF
        isGmMap -> HavokVoiceScreen.MAP_TATICO_GM
        else -> {
            val tipo = getSharedPreferences("havok", MODE_PRIVATE).getString("tipo", "")
            if (tipo == "comando") HavokVoiceScreen.MAP_TATICO_COMANDO
            else HavokVoiceScreen.MAP_TATICO_OPERATOR
        }
    }

    internal data class MapMarkerRotuloMeta(
        var rotulo: String,
        var lineColor: Int,
        var baseIcon: Drawable?
    )

    private class MercenaryMarker(val mk: Marker, var lastMissionIconDrawable: Drawable? = null)

    companion object {
        private const val ALERTA_POLL_INTERVAL_MS = 3000L

        private fun requestOrdensMapaAlertas(
            token: String,
            idJogo: Int,
            baseUrl: String,
            sinceId: Int
        ): JSONObject? {
            val body = JSONObject()
                .put("token", token)
                .put("since_id", sinceId)
                .put("id_jogo", idJogo)

            val endpoint = "$baseUrl/api/ordens/mapa_alertas.php"
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.doOutput = true
            conn.connectTimeout = 15000
            conn.readTimeout = 15000

            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(body.toString())
            }

            val text = HavokHttp.readResponseBodyUtf8(conn)
            val safe = if (text.isBlank()) "{}" else text
            conn.disconnect()
            return try { JSONObject(safe.trim()) } catch (_: Exception) { null }
        }

        /**
         * Lê o cache do centro de um jogo.
         *
         * Retorna null se o cache pertencer a outro jogo ou se as coordenadas
         * gravadas forem inválidas.
         */
        fun lerCentroJogoCache(prefs: SharedPreferences, jogoId: Int): Triple<Double, Double, String>? {
            if (jogoId <= 0) return null

            val idCache = prefs.getInt("jogo_centro_id", 0)

            if (idCache != jogoId) return null

            val lat = prefs.getFloat("jogo_centro_lat", Float.NaN).toDouble()
            val lng = prefs.getFloat("jogo_centro_lng", Float.NaN).toDouble()

            if (lat.isNaN() || lng.isNaN()) return null
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null

            val nome = prefs.getString("jogo_centro_nome", "")?.trim().orEmpty()
                .ifEmpty { "Jogo" }

            return Triple(lat, lng, nome)
        }

        /**
         * Grava o cache do centro do jogo.
         *
         * Ele carrega:
         *
         * - id do jogo;
         * - lat/lng do centro;
         * - nome exibido.
         */
        fun gravarCentroJogoCache(
            prefs: SharedPreferences,
            jogoId: Int,
            lat: Double,
            lng: Double,
            nome: String
        ) {
            if (jogoId <= 0) return
            if (lat.isNaN() || lng.isNaN()) return

            prefs.edit()
                .putInt("jogo_centro_id", jogoId)
                .putFloat("jogo_centro_lat", lat.toFloat())
                .putFloat("jogo_centro_lng", lng.toFloat())
                .putString("jogo_centro_nome", nome.ifEmpty { "Jogo" })
                .apply()
        }

        /**
         * Coloca no Intent os extras do centro do jogo a partir do cache.
         *
         * Se não houver cache válido, nenhum extra é adicionado.
         */
        fun putCentroJogoExtrasSeCache(intent: Intent, prefs: SharedPreferences, jogoId: Int) {
            val centro = lerCentroJogoCache(prefs, jogoId) ?: return

            intent.putExtra("extra_jogo_lat", centro.first)
            intent.putExtra("extra_jogo_lng", centro.second)
            intent.putExtra("extra_jogo_nome", centro.third)
        }
    }

}
