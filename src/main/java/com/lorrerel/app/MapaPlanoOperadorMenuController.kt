/*
 * Runs the operator's plain map screen on an osmdroid MapView. It wires the menu bar, submenus and
 * layer checkboxes, and keeps a live operator position and compass from the Android location and
 * sensor services. It can also draw a lettered quadrant grid. The hosting activity supplies the
 * map, its controller, a liveness check and the current game id, and forwards onCreate, onResume,
 * onPause, onDestroy and permission results. Network actions run on plain background threads and
 * return through runOnUiThread, re-checking isUiActive before touching views. Quadrant state in
 * quadrantConfig and quadrantGridOverlays is shared by the grid builder, name and tap lookups and
 * highlight drawing.
 */
package com.lorrerel.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.lorrerel.app.voice.HavokVoiceQuadrantHelper
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.infowindow.InfoWindow

/**
 * Views are looked up by id on the activity when needed, and the lookups are null-safe, so a
 * control whose id is absent from the layout is simply not wired. geoPontosMarcadores supplies the
 * platform marker positions that the radar button frames together with the operator.
 */
class MapaPlanoOperadorMenuController(
    internal val activity: AppCompatActivity,
    internal val mapView: MapView,
    internal val mapController: IMapController,
    internal val isUiActive: () -> Boolean,
    internal val jogoIdOperacional: () -> Int,
    private val geoPontosMarcadores: () -> List<GeoPoint>,
) {
    /**
     * Handler on the main looper. Debounced grid rebuilds, polling loops and the alert tone loop
     * all run through it on the UI thread, which is why their Runnables can touch views directly.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private var operadorLocationListener: LocationListener? = null
    /**
     * Cached by iniciarLocalizacaoOperadorSePermitido and kept after pause, so later removeUpdates
     * calls and last-known lookups reuse the same service.
     */
    private var locationManager: LocationManager? = null
    /**
     * Drawn operator position. Its latitude and longitude are checked for NaN or infinity before
     * use, and such values are treated as having no fix yet.
     */
    internal var operadorLocationOverlay: OperadorLocationOverlay? = null
    private var orientationSensorListener: SensorEventListener? = null
    private var sensorManager: SensorManager? = null
    private var alertaPollRunnable: Runnable? = null
    private var ordensMapaPollRunnable: Runnable? = null
    /**
     * Created lazily on the first run of the alert tone loop and released by pararSomAlertaFerido.
     */
    private var alertaToneGenerator: ToneGenerator? = null
    /**
     * Non-null while the wounded-alert tone loop is scheduled. The loop reads it as its stop flag,
     * so nulling it ends the loop even if a run is already queued.
     */
    private var alertaSomLoopRunnable: Runnable? = null
    /**
     * The highlighted cell is drawn as this polygon plus a centre marker that carries its info
     * window; clearQuadrantHighlight removes the two together.
     */
    private var quadrantHighlightPolygon: Polygon? = null
    private var quadrantHighlightMarker: Marker? = null
    private var quadrantHighlightRunnable: Runnable? = null
    /**
     * Null means no grid is active. Otherwise it holds the grid centre, the half-extents in
     * degrees and the column and row counts from which the name, centre and tap lookups derive
     * cells.
     */
    private var quadrantConfig: QuadrantConfig? = null
    /**
     * Grid polylines this controller added to mapView.overlays. They must be removed from the
     * overlays before this list is cleared, or the old lines stay drawn with no reference left to
     * remove them.
     */
    private val quadrantGridOverlays = mutableListOf<Polyline>()
    /**
     * The map listener rebuilds the grid on scroll and zoom only while this equals "viewport".
     */
    private var gridModeQuadrantes = "viewport"
    /**
     * Armed by the support-request submenu button. The next map tap inside a quadrant consumes it
     * in tryConsumePedirApoioTap.
     */
    private var pedirApoioQuadranteAtivo = false
    /**
     * Assigned in onCreate; launching a scan before that throws, because the property is lateinit.
     */
    private lateinit var qrScanLauncher: ActivityResultLauncher<ScanOptions>
    private var trajectoryTracker: OperatorTrajectoryTracker? = null
    /**
     * True while the trajectory checkbox is written from code, so the checkbox listener does not
     * feed that write back into setTrajetoAtivoNoApp.
     */
    private var syncingTrajetoUi = false

    /**
     * Maps each submenu wrapper to the menu button that opens it. mostrarSubmenu measures the
     * button to align the wrapper, and the key set is used to hide every submenu.
     */
    private val submenuParaBotao =
        mapOf(
            R.id.havok_subwrap_estilo to R.id.havok_menu_btn_estilo,
            R.id.havok_subwrap_vista to R.id.havok_menu_btn_centrar,
            R.id.havok_subwrap_comunicar to R.id.havok_menu_btn_comunicar,
            R.id.havok_subwrap_status to R.id.havok_menu_btn_status,
            R.id.havok_subwrap_localizar to R.id.havok_menu_btn_localizar,
            R.id.havok_subwrap_quadrantes to R.id.havok_menu_btn_quadrantes,
        )

    /**
     * Must be called from the activity's onCreate, because the Activity Result API requires
     * registerForActivityResult before the activity reaches STARTED. The location overlay is added
     * here first. Overlays added later, such as grid lines, highlights and the search marker,
     * therefore come after it in the overlay list.
     */
    fun onCreate() {
        qrScanLauncher =
            activity.registerForActivityResult(ScanContract()) { result ->
                val conteudo = result.contents?.trim().orEmpty()
                // A cancelled scan has null contents and ends up empty, so it is ignored, just
                // like a blank code.
                if (conteudo.isEmpty()) return@registerForActivityResult
                if (!isUiActive()) return@registerForActivityResult
                executarQrcoldPlano(conteudo)
            }
        // The loading and offline indicators and the version label are cleared up front on this
        // screen.
        activity.findViewById<View>(R.id.havok_mapa_aguarde)?.visibility = View.GONE
        activity.findViewById<View>(R.id.havok_offline_banner)?.visibility = View.GONE
        activity.findViewById<TextView>(R.id.havok_app_version)?.text = ""
        activity.findViewById<ImageButton>(R.id.havok_btn_voltar)?.setOnClickListener {
            activity.finish()
        }

        val locOverlay = OperadorLocationOverlay()
        operadorLocationOverlay = locOverlay
        mapView.overlays.add(locOverlay)
        trajectoryTracker = OperatorTrajectoryTracker(mapView)

        // Permission is requested before location start. If it is not granted yet, the start
        // returns early and onRequestPermissionsResult retries it after the grant.
        initLayersPanel()
        solicitarPermissoes()
        iniciarLocalizacaoOperadorSePermitido()
        centrarNoJogoOuOperador()
    }

    /** Como o mapa tático: abre no ponto do jogo (cache, depois jogo_get), senão na posição do operador. */
    private fun centrarNoJogoOuOperador() {
        val jogoId = jogoIdOperacional()
        // Cached game centre as a (latitude, longitude) pair. Without it the map starts on the
        // operator fix or, lacking that, on the current map centre.
        val cache = MainActivity.lerCentroJogoCache(activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE), jogoId)
        mapController.setCenter(cache?.let { GeoPoint(it.first, it.second) } ?: centroQuadranteFallback())
        // With no game selected the initial centre is final and nothing is fetched.
        if (jogoId <= 0) return
        // Network I/O runs off the UI thread. Any failure, such as no connection, missing latitude
        // or longitude fields or a non-JSON body, is swallowed and the initial centre stays.
        Thread {
            try {
                val conn = URL("${ApiConfig.getBaseUrl(activity)}/api/mapa/jogo_get.php?id=$jogoId").openConnection() as HttpURLConnection
                val o = try {
                    JSONObject(HavokHttp.readResponseBodyUtf8(conn))
                } finally {
                    conn.disconnect()
                }
                val centro = GeoPoint(o.getDouble("latitude"), o.getDouble("longitude"))
                // The server's centre replaces the cached one and also sets zoom 17, provided the
                // screen is still live.
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    mapController.setZoom(17.0)
                    mapController.setCenter(centro)
                }
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * Location start returns while a listener exists, so calling it on every resume after onCreate
     * does not register twice. Polling restarts only with a game selected, and both start methods
     * stop any earlier loop first.
     */
    fun onResume() {
        if (temPermissaoLocalizacao()) {
            iniciarLocalizacaoOperadorSePermitido()
        }
        if (jogoIdOperacional() > 0) {
            startAlertaFeridoPolling()
            startOrdensMapaPolling()
        }
    }

    /**
     * Stops everything that keeps running between frames: both polls, the tone loop, a pending
     * hold, the debounced grid rebuild, the highlight timer, GPS updates and the compass. The grid
     * overlays and quadrantConfig stay in place, so the grid is still there after resume.
     */
    fun onPause() {
        pararAlertaFeridoPolling()
        pararOrdensMapaPolling()
        pararSomAlertaFerido()
        alertaFeridoHold?.cancel()
        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }
        quadrantMoveRunnable = null
        quadrantHighlightRunnable?.let { handler.removeCallbacks(it) }
        quadrantHighlightRunnable = null
        pararLocalizacaoOperador()
    }

    fun onDestroy() {
        // Reuses the pause cleanup. Each of its steps checks for null before acting, so running it
        // after an earlier onPause repeats nothing.
        onPause()
        trajectoryTracker = null
    }

    /** Se modo pedir apoio estiver ativo, consome o toque e envia o pedido. Retorna true se consumiu. */
    fun tryConsumePedirApoioTap(lat: Double, lng: Double): Boolean {
        if (!pedirApoioQuadranteAtivo) return false
        // Without a grid, the tap is matched against the 4x4 fallback grid in getQuadranteAt. A
        // tap outside any cell returns false and leaves the mode armed for another try.
        val code = getQuadranteAt(lat, lng) ?: return false
        enviarPedidoApoioQuadrante(code)
        // The mode is one-shot: it is disarmed after a single send, whatever the server later
        // answers.
        pedirApoioQuadranteAtivo = false
        if (isUiActive()) {
            Toast.makeText(activity, "Pedido de apoio enviado: $code", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Searching by quadrant name, by voice or in the dialog, needs a built grid; this reports
     * whether one exists.
     */
    fun isQuadrantSearchAvailable(): Boolean = quadrantConfig != null

    /**
     * Returns true as soon as activation is requested. Whether the grid actually appears is
     * reported later by the retry helper's completion toast.
     */
    fun voiceEnsureQuadrantsActive(): Boolean {
        if (!isUiActive()) return false
        if (quadrantConfig != null) return true
        runQuadrantActivateWithRetry()
        return true
    }

    /**
     * Unlike voiceEnsureQuadrantsActive, this rebuilds the grid from the current viewport even
     * when a grid already exists.
     */
    fun voiceActivateQuadrants(): Boolean {
        if (!isUiActive()) return false
        runQuadrantActivateWithRetry()
        return true
    }

    private fun runQuadrantActivateWithRetry(onComplete: ((Boolean) -> Unit)? = null) {
        // Passes HavokVoiceQuadrantHelper an action that builds the viewport grid and a test that
        // quadrantConfig is set. The completion shows a failure toast while the UI is live, then
        // hands the result to the optional onComplete.
        HavokVoiceQuadrantHelper.activateWithRetry(
            handler,
            isUiActive,
            { applyQuadrantesViewport() },
            { quadrantConfig != null },
        ) { ok ->
            if (!ok && isUiActive()) {
                Toast.makeText(
                    activity,
                    "Não foi possível activar quadrantes. Aguarde o mapa carregar.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            onComplete?.invoke(ok)
        }
    }

    fun voiceCloseQuadrants(): Boolean {
        if (!isUiActive()) return false
        desativarQuadrantes()
        return true
    }

    fun buscarQuadrantePorCodigoVoz(text: String): Boolean {
        if (!isUiActive()) return false
        // With a grid, the search result is returned directly. Otherwise this returns true at once
        // and runs the search only if activation succeeds, so the caller does not learn whether
        // the code was found.
        if (quadrantConfig != null) {
            return executeQuadrantVoiceSearch(text)
        }
        runQuadrantActivateWithRetry { ok ->
            if (ok) executeQuadrantVoiceSearch(text)
        }
        return true
    }

    private fun executeQuadrantVoiceSearch(text: String): Boolean {
        if (!isUiActive()) return false
        // The previous highlight, search marker and open info windows are cleared first, so only
        // the new result is shown.
        clearQuadrantHighlight()
        buscarLocalMarker?.let { mapView.overlays.remove(it) }
        buscarLocalMarker = null
        InfoWindow.closeAllInfoWindowsOn(mapView)
        mapView.invalidate()
        // Both lookups parse the same code, so they succeed or fail together for an unknown code
        // or when there is no grid.
        val center = getQuadrantCenterFromName(text)
        val bounds = getQuadrantBoundsFromName(text)
        if (center != null && bounds != null) {
            mapController.setCenter(GeoPoint(center.first, center.second))
            mapController.setZoom(QUADRANT_ZOOM_LEVEL)
            // The highlight is posted so it is added after the centring and zoom above; the map
            // listener clears highlights on scroll and zoom.
            handler.post {
                if (!isUiActive()) return@post
                highlightQuadrantFromBounds(bounds)
                Toast.makeText(activity, "Quadrante $text", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        Toast.makeText(
            activity,
            "Quadrante não encontrado. Ative os quadrantes no mapa.",
            Toast.LENGTH_LONG,
        ).show()
        return false
    }

    private fun initLayersPanel() {
        val btnHamburger = activity.findViewById<ImageButton?>(R.id.havok_btn_menu_hamburger)
        val mapBar = activity.findViewById<View?>(R.id.havok_map_bar)
        val layersPanel = activity.findViewById<View?>(R.id.havok_layers_panel)
        // The hamburger toggles the bar. Hiding the bar also closes the layers panel and any open
        // submenu, so nothing is left showing without its bar.
        btnHamburger?.setOnClickListener {
            mapBar?.visibility = if (mapBar?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (mapBar?.visibility == View.GONE) {
                layersPanel?.visibility = View.GONE
                esconderSubmenus()
            }
        }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_estilo)?.setOnClickListener { toggleSubmenu(R.id.havok_subwrap_estilo) }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_centrar)?.setOnClickListener { toggleSubmenu(R.id.havok_subwrap_vista) }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_imprimir)?.setOnClickListener { imprimirMapa() }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_drone)?.setOnClickListener {
            if (!isUiActive()) return@setOnClickListener
            activity.startActivity(Intent(activity, OperatorDroneStreamActivity::class.java))
        }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_comunicar)?.setOnClickListener { toggleSubmenu(R.id.havok_subwrap_comunicar) }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_status)?.setOnClickListener { toggleSubmenu(R.id.havok_subwrap_status) }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_buscar)?.setOnClickListener { abrirDialogBuscarLocalizacao() }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_localizar)?.setOnClickListener { toggleSubmenu(R.id.havok_subwrap_localizar) }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_quadrantes)?.setOnClickListener { toggleSubmenu(R.id.havok_subwrap_quadrantes) }
        activity.findViewById<ImageButton?>(R.id.havok_menu_btn_camadas)?.setOnClickListener {
            layersPanel?.visibility = if (layersPanel?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // The wounded-alert button works by press and hold, while a tap on the visible alert
        // banner turns the alert off.
        setupAlertaFeridoHold3s()
        activity.findViewById<View?>(R.id.havok_alerta_ferido_banner)?.setOnClickListener { alertaFeridoDesativar() }
        // Ticking the grid box builds a viewport grid if none exists. applyQuadrantesViewport
        // ticks the box itself, but by then quadrantConfig is already set, so this branch does not
        // run again.
        activity.findViewById<CheckBox?>(R.id.havok_layer_grid)?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && quadrantConfig == null) applyQuadrantesViewport()
            refreshLayerVisibility()
        }
        // These layers have no content on this screen. Toggling one only warns when no game is
        // selected, then refreshes the grid and trajectory state.
        val camadasSemTáticaNoPlano =
            listOf(
                R.id.havok_layer_zonas,
                R.id.havok_layer_rotulos,
                R.id.havok_layer_clima,
                R.id.havok_layer_operacoes,
                R.id.havok_layer_missoes,
                R.id.havok_layer_mercenarios,
                R.id.havok_layer_operadores,
                R.id.havok_layer_checkpoints,
                R.id.havok_layer_linhas,
                R.id.havok_layer_squads,
                R.id.havok_layer_props,
                R.id.havok_layer_vip,
            )
        for (id in camadasSemTáticaNoPlano) {
            activity.findViewById<CheckBox?>(id)?.setOnCheckedChangeListener { _, _ ->
                avisoCamadaSeApenasPlano()
                refreshLayerVisibility()
            }
        }
        // Writes made from code are skipped through syncingTrajetoUi. User toggles go straight to
        // the tracker without re-syncing the box.
        activity.findViewById<CheckBox?>(R.id.havok_layer_trajeto)?.setOnCheckedChangeListener { _, isChecked ->
            if (syncingTrajetoUi) return@setOnCheckedChangeListener
            setTrajetoAtivoNoApp(isChecked, refletirCheckbox = false)
        }
        initSubmenuBotoes()
        initSubmenuLocalizarPlano()
        try {
            // Registration is wrapped in try, so a failure here is dropped and the controls wired
            // above still work.
            mapView.addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    // Any pan clears the highlighted cell. In viewport mode with the grid box
                    // ticked, the rebuild is debounced: each event cancels the pending Runnable
                    // and schedules a new one 400 ms out, so a continuous drag rebuilds once after
                    // it stops.
                    clearQuadrantHighlight()
                    if (gridModeQuadrantes != "viewport") return false
                    val gridCb = activity.findViewById<CheckBox?>(R.id.havok_layer_grid)
                    if (gridCb?.isChecked == true) {
                        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }
                        quadrantMoveRunnable = Runnable {
                            if (!isUiActive()) {
                                quadrantMoveRunnable = null
                                return@Runnable
                            }
                            applyQuadrantesViewport()
                            quadrantMoveRunnable = null
                        }
                        handler.postDelayed(quadrantMoveRunnable!!, 400)
                    }
                    return false
                }
                override fun onZoom(event: ZoomEvent?): Boolean {
                    // Same highlight clear and 400 ms debounce as onScroll, so a zoom change
                    // regrids the new viewport once it settles.
                    clearQuadrantHighlight()
                    if (gridModeQuadrantes != "viewport") return false
                    val gridCb = activity.findViewById<CheckBox?>(R.id.havok_layer_grid)
                    if (gridCb?.isChecked == true) {
                        quadrantMoveRunnable?.let { handler.removeCallbacks(it) }
                        quadrantMoveRunnable = Runnable {
                            if (!isUiActive()) {
                                quadrantMoveRunnable = null
                                return@Runnable
                            }
                            applyQuadrantesViewport()
                            quadrantMoveRunnable = null
                        }
                        handler.postDelayed(quadrantMoveRunnable!!, 400)
                    }
                    return false
                }
            })
        } catch (_: Throwable) { }
    }

    /**
     * Liga ou desliga o trajeto; se refletirCheckbox, alinha a checkbox ao estado efetivo.
     */
    private fun setTrajetoAtivoNoApp(ativo: Boolean, refletirCheckbox: Boolean = true): Boolean {
        // The tracker's answer decides the effective state; with no tracker, as after onDestroy,
        // it is false.
        val gravado = trajectoryTracker?.setAtivo(ativo) == true
        if (refletirCheckbox) {
            val cb = activity.findViewById<CheckBox?>(R.id.havok_layer_trajeto) ?: return gravado
            // The checkbox is written only when it disagrees, and inside the sync flag, so its
            // listener ignores the write.
            if (cb.isChecked != gravado) {
                syncingTrajetoUi = true
                cb.isChecked = gravado
                syncingTrajetoUi = false
            }
        }
        return gravado
    }

    private fun avisoCamadaSeApenasPlano() {
        // Warns only when no game is selected and the UI is live.
        if (jogoIdOperacional() > 0) return
        if (!isUiActive()) return
        val msg =
            "Missões, zonas e operadores no mapa tático com jogo ativo. Aqui: marcadores de plataforma e quadrantes."
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Re-applies checkbox state to the map. Grid lines are enabled or disabled rather than
     * removed, and the trajectory tracker is set to the box's state on every refresh.
     */
    private fun refreshLayerVisibility() {
        if (!isUiActive()) return
        val gridChecked = activity.findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked == true
        val trajetoChecked = activity.findViewById<CheckBox?>(R.id.havok_layer_trajeto)?.isChecked == true
        for (line in quadrantGridOverlays) line.isEnabled = gridChecked
        setTrajetoAtivoNoApp(trajetoChecked, refletirCheckbox = false)
        mapView.invalidate()
    }

    /**
     * Tapping the button of the open submenu closes it. Any other button opens its own submenu and
     * closes the rest.
     */
    private fun toggleSubmenu(visivelId: Int) {
        val el = activity.findViewById<View?>(visivelId)
        if (el?.visibility == View.VISIBLE) {
            esconderSubmenus()
        } else {
            if (!isUiActive()) return
            mostrarSubmenu(visivelId)
        }
    }

    /**
     * Aligns the submenu with its button. After layout, through post, topMargin becomes the
     * button's vertical offset inside the bar. Example: with the bar top at 200 px on screen and
     * the button at 350 px, topMargin is 150 px. The wrapper is made visible only after its margin
     * is set.
     */
    private fun mostrarSubmenu(visivelId: Int) {
        if (!isUiActive()) return
        // Hiding all of them first keeps at most one submenu visible.
        for (id in submenuParaBotao.keys) activity.findViewById<View?>(id)?.visibility = View.GONE
        val wrap = activity.findViewById<View?>(visivelId) ?: return
        val btnId = submenuParaBotao[visivelId] ?: return
        val btn = activity.findViewById<View?>(btnId) ?: return
        // The wrapper's parent is the view the offset is measured against. A wrapper without a
        // View parent stays hidden.
        val mapBar = wrap.parent as? View ?: return
        mapBar.post {
            if (!isUiActive()) return@post
            val barLocation = IntArray(2)
            val btnLocation = IntArray(2)
            mapBar.getLocationOnScreen(barLocation)
            btn.getLocationOnScreen(btnLocation)
            val topMargin = btnLocation[1] - barLocation[1]
            val params = wrap.layoutParams as? ConstraintLayout.LayoutParams
            if (params != null) {
                params.topMargin = topMargin
                wrap.layoutParams = params
            }
            wrap.visibility = View.VISIBLE
        }
    }

    private fun esconderSubmenus() {
        for (id in submenuParaBotao.keys) activity.findViewById<View?>(id)?.visibility = View.GONE
    }

    /**
     * Dark street tiles, zoom 2 to 19, in 256 px PNG tiles served from three mirror hosts.
     */
    private fun tileSourceRuasEscuras(): ITileSource =
        XYTileSource(
            "CartoDB Dark",
            2,
            19,
            256,
            ".png",
            arrayOf(
                "https://a.basemaps.cartocdn.com/dark_all/",
                "https://b.basemaps.cartocdn.com/dark_all/",
                "https://c.basemaps.cartocdn.com/dark_all/",
            ),
        )

    /**
     * Falls back to marker_operador when the resource cannot be loaded. Bounds are square in
     * pixels: for example, 24 dp at density 2.0 gives 48 x 48 px.
     */
    private fun havokMarkerIcon(drawableRes: Int, sizeDp: Int): Drawable {
        val d =
            ContextCompat.getDrawable(activity, drawableRes)
                ?: ContextCompat.getDrawable(activity, R.drawable.marker_operador)!!
        val px = (sizeDp * activity.resources.displayMetrics.density).toInt()
        d.setBounds(0, 0, px, px)
        return d
    }

    /**
     * The single coordinate-search marker. A new search or quadrant highlight removes it first.
     */
    private var buscarLocalMarker: Marker? = null

    private fun initSubmenuBotoes() {
        // Satellite tiles. If creating or applying the source throws, the standard OSM Mapnik
        // source is set instead and a toast says so.
        activity.findViewById<ImageButton?>(R.id.havok_estilo_satelite)?.setOnClickListener {
            try {
                mapView.setTileSource(GoogleSatelliteTileSource())
                mapView.invalidate()
                Toast.makeText(activity, "Satélite.", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                mapView.setTileSource(TileSourceFactory.MAPNIK)
                mapView.invalidate()
                Toast.makeText(activity, "Satélite indisponível; usando OSM.", Toast.LENGTH_SHORT).show()
            }
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_estilo_osm)?.setOnClickListener {
            mapView.setTileSource(TileSourceFactory.MAPNIK)
            mapView.invalidate()
            Toast.makeText(activity, "OpenStreetMap.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        // Same fallback to Mapnik for dark streets, but without a toast.
        activity.findViewById<ImageButton?>(R.id.havok_estilo_ruas)?.setOnClickListener {
            try {
                mapView.setTileSource(tileSourceRuasEscuras())
                mapView.invalidate()
                Toast.makeText(activity, "Ruas escuras.", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {
                mapView.setTileSource(TileSourceFactory.MAPNIK)
                mapView.invalidate()
            }
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_estilo_mgrs)?.setOnClickListener {
            Toast.makeText(activity, "Grid MGRS em desenvolvimento.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_vista_centrar)?.setOnClickListener {
            // With a game selected this only shows a hint. Without one,
            // CentrarPosicaoOperadorCallback receives the last known fix.
            if (jogoIdOperacional() > 0) {
                Toast.makeText(activity, "Centro do jogo: use o mapa tático ou selecione coordenadas em Buscar.", Toast.LENGTH_LONG).show()
            } else {
                obterPosicaoOperador(CentrarPosicaoOperadorCallback(this))
            }
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_vista_norte)?.setOnClickListener {
            // Resets map rotation so north points up.
            mapView.setMapOrientation(0f)
            mapView.invalidate()
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_vista_3d)?.setOnClickListener {
            Toast.makeText(activity, "Vista 3D não disponível no app.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_comunicar_localizacao)?.setOnClickListener {
            esconderSubmenus()
            // The share-location action first fetches the last known fix, which
            // obterPosicaoOperador delivers to ComunicarLocalizacaoCallback.
            obterPosicaoOperador(ComunicarLocalizacaoCallback(this))
        }
        activity.findViewById<ImageButton?>(R.id.havok_comunicar_em_posicao)?.setOnClickListener {
            enviarComunicarTelegram("em_posicao", null, null)
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_comunicar_ferido)?.setOnClickListener {
            enviarComunicarTelegram("ferido", null, null)
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_comunicar_contato)?.setOnClickListener {
            enviarComunicarTelegram("contato_inimigo", null, null)
            esconderSubmenus()
        }
        // The status buttons reuse the team message endpoint. "vivo" sends the same tipo as the
        // "em posição" button, and the status "ferido" matches the Comunicar ferido button.
        activity.findViewById<ImageButton?>(R.id.havok_status_vivo)?.setOnClickListener {
            enviarComunicarTelegram("em_posicao", null, null)
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_status_ferido)?.setOnClickListener {
            enviarComunicarTelegram("ferido", null, null)
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_status_suporte)?.setOnClickListener {
            enviarComunicarTelegram("suporte", null, null)
            esconderSubmenus()
        }
        activity.findViewById<ImageButton?>(R.id.havok_quadrantes_viewport)?.setOnClickListener {
            // "Viewport" builds a grid that fills the screen, while the "fixo" button below turns
            // the grid off.
            applyQuadrantesViewport()
            esconderSubmenus()
            Toast.makeText(activity, "Quadrantes ativados (preencher tela).", Toast.LENGTH_SHORT).show()
        }
        activity.findViewById<ImageButton?>(R.id.havok_quadrantes_fixo)?.setOnClickListener {
            desativarQuadrantes()
            esconderSubmenus()
            Toast.makeText(activity, "Quadrantes desativados.", Toast.LENGTH_SHORT).show()
        }
        activity.findViewById<ImageButton?>(R.id.havok_quadrantes_apoio)?.setOnClickListener {
            esconderSubmenus()
            // Requires a game because the support request is posted with the game id. Pressing the
            // button again disarms the mode.
            if (jogoIdOperacional() <= 0) {
                Toast.makeText(activity, "Selecione um jogo ativo para enviar apoio ao Telegram do exército.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            pedirApoioQuadranteAtivo = !pedirApoioQuadranteAtivo
            if (pedirApoioQuadranteAtivo) {
                Toast.makeText(activity, "Toque no mapa no quadrante para pedir apoio.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, "Modo pedir apoio desativado.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Draws the map view into an ARGB bitmap of its current size, writes it as PNG to the cache
     * directory and offers it through a share chooser. A view with zero width or height makes
     * createBitmap throw, which lands in the catch and shows a toast. The quality argument has no
     * effect because PNG is lossless.
     */
    private fun imprimirMapa() {
        if (!isUiActive()) return
        try {
            val bitmap = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            mapView.draw(canvas)
            val file = File(activity.cacheDir, "mapa_plano_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            }
            // The FileProvider authority is the package name plus ".fileprovider" and has to match
            // the provider declared in the manifest. The read-grant flag lets the receiving app
            // open the content URI.
            val uri =
                FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    file,
                )
            val share =
                Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            activity.startActivity(Intent.createChooser(share, "Compartilhar mapa"))
        } catch (_: Exception) {
            Toast.makeText(activity, "Não foi possível gerar imagem do mapa.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun abrirDialogBuscarLocalizacao() {
        if (!isUiActive()) return
        val view = activity.layoutInflater.inflate(R.layout.dialog_buscar_localizacao, null)
        val input = view.findViewById<EditText>(R.id.dialog_buscar_input)
        val dialog =
            AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton("Buscar no mapa") { _, _ ->
                val text = input?.text?.toString()?.trim().orEmpty()
                clearQuadrantHighlight()
                buscarLocalMarker?.let { mapView.overlays.remove(it) }
                buscarLocalMarker = null
                InfoWindow.closeAllInfoWindowsOn(mapView)
                mapView.invalidate()

                // Input is tried first as coordinates. Example: "-23.55, -46.63" places a marker
                // there at zoom 17, while "C-05" fails the regex and falls through to the quadrant
                // lookup.
                val (lat, lng) = parseLatLngFromText(text)
                // Out-of-range pairs such as "123.4, 10.0", with latitude above 90, are rejected
                // here and tried as a quadrant code instead.
                if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
                    val marker = Marker(mapView).apply {
                        position = GeoPoint(lat, lng)
                        setAnchor(0.5f, 0.5f)
                        title = "Busca"
                        snippet = "Lat: $lat\nLng: $lng"
                        icon = havokMarkerIcon(R.drawable.marker_operador, 24)
                        infoWindow = HavokInfoWindow(mapView, null, null, null, null, null, null, null, 0)
                    }
                    buscarLocalMarker = marker
                    mapView.overlays.add(marker)
                    mapController.setCenter(GeoPoint(lat, lng))
                    mapController.setZoom(17.0)
                    mapView.invalidate()
                    Toast.makeText(activity, "Centrado em $lat, $lng", Toast.LENGTH_SHORT).show()
                } else {
                    // Quadrant lookup works only while a grid exists, which the failure toast
                    // points out.
                    val center = getQuadrantCenterFromName(text)
                    val bounds = getQuadrantBoundsFromName(text)
                    if (center != null && bounds != null) {
                        mapController.setCenter(GeoPoint(center.first, center.second))
                        mapController.setZoom(QUADRANT_ZOOM_LEVEL)
                        handler.post {
                            if (!isUiActive()) return@post
                            highlightQuadrantFromBounds(bounds)
                            Toast.makeText(activity, "Quadrante $text", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(activity, "Coordenadas ou quadrante não encontrados. Ative os quadrantes para buscar por quadrante.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Styling is applied in the show listener, once the dialog's views exist.
        dialog.setOnShowListener { HavokDialogStyle.applyMapPopupLook(dialog) }
        dialog.show()
    }

    /**
     * Finds the first "lat, lng" or "lat; lng" pair anywhere in the text. Each number needs a
     * decimal point and one to three integer digits. So "-23.5505;-46.6333" matches, but integers
     * like "23, 46" or comma decimals do not. No match gives (null, null), and range checking is
     * left to the caller.
     */
    private fun parseLatLngFromText(text: String): Pair<Double?, Double?> {
        val regex = Regex("""(-?\d{1,3}\.\d+)\s*[,;]\s*(-?\d{1,3}\.\d+)""")
        val m = regex.find(text) ?: return Pair(null, null)
        return Pair(
            m.groupValues[1].toDoubleOrNull(),
            m.groupValues[2].toDoubleOrNull(),
        )
    }

    private fun initSubmenuLocalizarPlano() {
        // Frames the platform markers and the operator together; see localizarPontos.
        activity.findViewById<ImageButton?>(R.id.havok_localizar_radar_exercito)?.setOnClickListener {
            esconderSubmenus()
            localizarPontos()
        }
        activity.findViewById<ImageButton?>(R.id.havok_localizar_minha_posicao)?.setOnClickListener {
            centralizarMinhaPosicaoPlano()
        }
        activity.findViewById<ImageButton?>(R.id.havok_localizar_qrcold)?.setOnClickListener {
            abrirDialogoQrcoldPlano()
        }
        activity.findViewById<ImageButton?>(R.id.havok_localizar_props)?.setOnClickListener {
            alternarCamadaPropsSubmenuPlano()
        }
    }

    /**
     * Uses the overlay's live fix when it has one. Otherwise it asks for the last known fix, which
     * may arrive on a background thread and is therefore re-posted to the UI thread.
     */
    private fun centralizarMinhaPosicaoPlano() {
        if (!isUiActive()) return
        val loc = operadorLocationOverlay
        if (loc != null && !loc.latitude.isNaN() && !loc.longitude.isNaN()) {
            mapController.setCenter(GeoPoint(loc.latitude, loc.longitude))
            mapController.setZoom(17.0)
            mapView.invalidate()
            Toast.makeText(activity, "Sua localização.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
            return
        }
        obterPosicaoOperador { lat, lng ->
            activity.runOnUiThread {
                if (!isUiActive()) return@runOnUiThread
                if (lat != null && lng != null) {
                    mapController.setCenter(GeoPoint(lat, lng))
                    mapController.setZoom(17.0)
                    mapView.invalidate()
                    Toast.makeText(activity, "Sua localização.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, "GPS indisponível. Ative a localização.", Toast.LENGTH_LONG).show()
                }
                esconderSubmenus()
            }
        }
    }

    /**
     * Flipping the Props box from code also fires its listener. That listener refreshes the layers
     * and may show the no-game warning before the toast here.
     */
    private fun alternarCamadaPropsSubmenuPlano() {
        if (!isUiActive()) return
        val cb = activity.findViewById<CheckBox?>(R.id.havok_layer_props) ?: return
        cb.isChecked = !cb.isChecked
        refreshLayerVisibility()
        val msg = if (cb.isChecked) "Camada Props ativada." else "Camada Props desativada."
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        esconderSubmenus()
    }

    /**
     * Requires a game. The code can be typed, where empty input only shows a toast and the dialog
     * closes, or scanned with the camera. Both paths end in executarQrcoldPlano.
     */
    private fun abrirDialogoQrcoldPlano() {
        esconderSubmenus()
        if (jogoIdOperacional() <= 0) {
            Toast.makeText(activity, "QRCOLD indisponível: entre em um jogo ativo.", Toast.LENGTH_LONG).show()
            return
        }
        val input = EditText(activity).apply { hint = "Código manual" }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("QRCOLD — Missão / código")
            .setView(input)
            .setPositiveButton("Confirmar") { _, _ ->
                val code = input.text?.toString()?.trim().orEmpty()
                if (code.isEmpty()) {
                    Toast.makeText(activity, "Digite ou leia o código.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                executarQrcoldPlano(code)
            }
            .setNeutralButton("Escanear QR") { _, _ ->
                iniciarLeituraQrCameraPlano()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener { HavokDialogStyle.applyMapPopupLook(dialog) }
        dialog.show()
    }

    /**
     * Without camera permission it requests it under REQUEST_CAMERA_QR and stops;
     * onRequestPermissionsResult restarts the scan on grant. The scanner is limited to QR codes,
     * and its result arrives in the launcher registered in onCreate.
     */
    private fun iniciarLeituraQrCameraPlano() {
        if (!isUiActive()) return
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
        ) {
            androidx.core.app.ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                REQUEST_CAMERA_QR,
            )
            return
        }
        val options =
            ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("Aponte para o QR da missão")
            }
        qrScanLauncher.launch(options)
    }

    /**
     * Checks the session token and game on the calling thread, gets the operator's last known
     * position, then posts code and position through QrcoldMapHelper on a new thread. The reply is
     * turned into user text by QrcoldMapHelper.mensagemUsuario, and a thrown error shows a network
     * error.
     */
    private fun executarQrcoldPlano(codigo: String) {
        if (!isUiActive()) return
        val prefs = activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)?.trim().orEmpty()
        if (token.isEmpty()) {
            Toast.makeText(activity, "Sessão inválida. Entre novamente.", Toast.LENGTH_LONG).show()
            return
        }
        val jogoId = jogoIdOperacional()
        if (jogoId <= 0) {
            Toast.makeText(activity, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        // The callback may run on a background thread, so UI work inside it is posted with
        // runOnUiThread. A missing fix stops before any request.
        obterPosicaoOperador { lat, lng ->
            if (!isUiActive()) return@obterPosicaoOperador
            if (lat == null || lng == null) {
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    Toast.makeText(activity, "GPS indisponível. Ative a localização.", Toast.LENGTH_LONG).show()
                }
                return@obterPosicaoOperador
            }
            Thread {
                try {
                    val resp = QrcoldMapHelper.postLerQr(activity, token, jogoId, codigo, lat, lng)
                    activity.runOnUiThread {
                        if (!isUiActive()) return@runOnUiThread
                        Toast.makeText(activity, QrcoldMapHelper.mensagemUsuario(resp), Toast.LENGTH_LONG).show()
                    }
                } catch (_: Exception) {
                    activity.runOnUiThread {
                        if (!isUiActive()) return@runOnUiThread
                        Toast.makeText(activity, "Erro de rede.", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
    }

    private fun localizarPontos() {
        if (!isUiActive()) return
        val pontos = geoPontosMarcadores()
        // With no markers it only centres on the operator, or reports that neither markers nor GPS
        // are available.
        if (pontos.isEmpty()) {
            obterPosicaoOperador { lat, lng ->
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    if (lat != null && lng != null) {
                        mapController.setCenter(GeoPoint(lat, lng))
                        mapController.setZoom(17.0)
                        Toast.makeText(activity, "Sua localização.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, "Sem marcadores e sem GPS.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return
        }
        // The box starts inverted, with minimum 90/180 and maximum -90/-180, so the first point
        // sets both ends. The operator fix widens it later if one is known.
        var minLat = 90.0
        var maxLat = -90.0
        var minLng = 180.0
        var maxLng = -180.0
        for (p in pontos) {
            minLat = min(minLat, p.latitude)
            maxLat = max(maxLat, p.latitude)
            minLng = min(minLng, p.longitude)
            maxLng = max(maxLng, p.longitude)
        }
        obterPosicaoOperador { lat, lng ->
            activity.runOnUiThread {
                if (!isUiActive()) return@runOnUiThread
                if (lat != null && lng != null) {
                    minLat = min(minLat, lat)
                    maxLat = max(maxLat, lat)
                    minLng = min(minLng, lng)
                    maxLng = max(maxLng, lng)
                }
                // Pads each side by 0.002 degrees, about 220 m of latitude, so edge markers are
                // not on the border. BoundingBox takes north, east, south, west in that order.
                // Example: markers between latitudes 10.000 and 10.010 give north 10.012 and south
                // 9.998.
                val bbox = BoundingBox(maxLat + 0.002, maxLng + 0.002, minLat - 0.002, minLng - 0.002)
                // Animated zoom to fit the box, leaving a 100 px border.
                mapView.zoomToBoundingBox(bbox, true, 100)
                Toast.makeText(activity, "Vista nos marcadores.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setQuadrantes(
        lat0: Double,
        lng0: Double,
        cellSizeMetersX: Double,
        cols: Int,
        rows: Int,
        cellSizeMetersY: Double? = null,
    ) {
        if (!isUiActive()) return
        // Cells are square unless a separate north-south size is given.
        val sy = cellSizeMetersY ?: cellSizeMetersX
        // Uses 111320 m per degree of latitude, scaled by cos(latitude) for longitude. Example at
        // latitude 60, where cos is 0.5: 10 columns of 30 m give dLng = 150 / 55660 ≈ 0.00270, and
        // 10 rows give dLat = 150 / 111320 ≈ 0.00135.
        val metersPerDegLat = 111320.0
        val metersPerDegLng = metersPerDegLat * cos(Math.toRadians(lat0))
        val dLng = (cellSizeMetersX * cols / 2.0) / metersPerDegLng
        val dLat = (sy * rows / 2.0) / metersPerDegLat

        // The config is stored before drawing, so the name and tap lookups already see the new
        // grid.
        quadrantConfig = QuadrantConfig(lat0, lng0, dLat, dLng, cols, rows)

        // Old lines are removed from the map before the list is reset; see quadrantGridOverlays.
        for (line in quadrantGridOverlays) mapView.overlays.remove(line)
        quadrantGridOverlays.clear()
        val color = Color.argb(230, 255, 255, 255)
        // Line i sits at fraction i/cols across the 2·dLng width, so i = 0 and i = cols are the
        // west and east edges. That makes cols+1 meridian lines and, below, rows+1 parallel lines:
        // 22 lines for a 10x10 grid.
        for (i in 0..cols) {
            val lng = (lng0 - dLng) + (i / cols.toDouble()) * 2 * dLng
            val line = Polyline().apply {
                setPoints(listOf(GeoPoint(lat0 - dLat, lng), GeoPoint(lat0 + dLat, lng)))
                outlinePaint.color = color
                outlinePaint.strokeWidth = 1.5f
            }
            quadrantGridOverlays.add(line)
            mapView.overlays.add(line)
        }
        for (j in 0..rows) {
            val lat = (lat0 - dLat) + (j / rows.toDouble()) * 2 * dLat
            val line = Polyline().apply {
                setPoints(listOf(GeoPoint(lat, lng0 - dLng), GeoPoint(lat, lng0 + dLng)))
                outlinePaint.color = color
                outlinePaint.strokeWidth = 1.5f
            }
            quadrantGridOverlays.add(line)
            mapView.overlays.add(line)
        }
        // Lines are added enabled; the refresh disables them when the grid box is unticked.
        refreshLayerVisibility()
        mapView.invalidate()
    }

    /**
     * Fits a grid of about 30 m cells to the visible map. The viewport size divided by 30 m,
     * truncated and kept within 1..50, gives the column and row counts, and the cells are then
     * stretched to fill the view exactly. Example: a 400 m x 700 m view gives 13 columns of 30.77
     * m and 23 rows of 30.43 m. A 2000 m wide view is capped at 50 columns of 40 m.
     */
    private fun applyQuadrantesViewport() {
        if (!isUiActive()) return
        // A null bounding box, as before the map is laid out, aborts with a wait toast.
        val bbox = mapView.boundingBox ?: run {
            Toast.makeText(activity, "Aguarde o mapa carregar.", Toast.LENGTH_SHORT).show()
            return
        }
        val centerLat = (bbox.latNorth + bbox.latSouth) / 2
        val centerLng = (bbox.lonEast + bbox.lonWest) / 2
        val metersPerDegLat = 111320.0
        val metersPerDegLng = metersPerDegLat * cos(Math.toRadians(centerLat))
        val widthM = (bbox.lonEast - bbox.lonWest) * metersPerDegLng
        val heightM = (bbox.latNorth - bbox.latSouth) * metersPerDegLat
        val cols = (widthM / CELL_SIZE_M).toInt().coerceIn(1, QUADRANT_MAX_COLS)
        val rows = (heightM / CELL_SIZE_M).toInt().coerceIn(1, QUADRANT_MAX_ROWS)
        val cellSizeMetersX = widthM / cols
        val cellSizeMetersY = heightM / rows
        gridModeQuadrantes = "viewport"
        setQuadrantes(centerLat, centerLng, cellSizeMetersX, cols, rows, cellSizeMetersY)
        // After building, zoom jumps to the quadrant level and multitouch is turned off until
        // desativarQuadrantes restores it.
        mapController.setZoom(QUADRANT_ZOOM_LEVEL)
        mapView.setMultiTouchControls(false)
        // Ticking the box runs its listener, which only refreshes because quadrantConfig is
        // already set.
        activity.findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = true
        refreshLayerVisibility()
    }

    /**
     * Removes the grid and any highlight and clears quadrantConfig, so tap lookups fall back to
     * the 4x4 grid and name lookups fail. Multitouch is re-enabled, and unticking the grid box
     * also runs its listener.
     */
    private fun desativarQuadrantes() {
        if (!isUiActive()) return
        clearQuadrantHighlight()
        quadrantConfig = null
        for (line in quadrantGridOverlays) mapView.overlays.remove(line)
        quadrantGridOverlays.clear()
        mapView.setMultiTouchControls(true)
        activity.findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = false
        refreshLayerVisibility()
        mapView.invalidate()
    }

    /**
     * Parses codes such as "B-03" or "b3". Hyphens are dropped; the first character must be a
     * letter giving the row counted from "A" at the grid's southern edge, and the rest is a
     * 1-based column. Example: "B-03" on a 10x10 grid is row 1, column index 2, centred 1.5 cell
     * heights and 2.5 cell widths from the south-west corner. Unknown letters, non-numeric columns
     * and out-of-range cells give null.
     */
    private fun getQuadrantCenterFromName(name: String): Pair<Double, Double>? {
        val cfg = quadrantConfig ?: return null
        val norm = name.trim().uppercase().replace("-", "")
        if (norm.length < 2) return null
        val letter = norm[0]
        if (!letter.isLetter()) return null
        val rowIndex = letter.code - 'A'.code
        if (rowIndex !in 0 until cfg.rows) return null
        val colStr = norm.substring(1)
        val colNum = colStr.toIntOrNull() ?: return null
        val colIndex = colNum - 1
        if (colIndex !in 0 until cfg.cols) return null
        val lat = (cfg.lat0 - cfg.dLat) + (rowIndex + 0.5) * (2 * cfg.dLat / cfg.rows)
        val lng = (cfg.lng0 - cfg.dLng) + (colIndex + 0.5) * (2 * cfg.dLng / cfg.cols)
        return Pair(lat, lng)
    }

    /**
     * Same parsing as getQuadrantCenterFromName, but it returns the cell's edges and a canonical
     * name with a two-digit column, so "b3" becomes "B-03". The edges lie at fractions
     * rowIndex/rows and (rowIndex+1)/rows of the 2·dLat height from the southern edge, and
     * likewise for columns.
     */
    private fun getQuadrantBoundsFromName(name: String): QuadrantBounds? {
        val cfg = quadrantConfig ?: return null
        val norm = name.trim().uppercase().replace("-", "")
        if (norm.length < 2) return null
        val letter = norm[0]
        if (!letter.isLetter()) return null
        val rowIndex = letter.code - 'A'.code
        if (rowIndex !in 0 until cfg.rows) return null
        val colStr = norm.substring(1)
        val colNum = colStr.toIntOrNull() ?: return null
        val colIndex = colNum - 1
        if (colIndex !in 0 until cfg.cols) return null
        val rowName = if (rowIndex < 26) "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[rowIndex].toString() else (rowIndex + 1).toString()
        val canonicalName = "$rowName-${colNum.toString().padStart(2, '0')}"
        val latMin = (cfg.lat0 - cfg.dLat) + (rowIndex.toDouble() / cfg.rows) * (2 * cfg.dLat)
        val latMax = (cfg.lat0 - cfg.dLat) + ((rowIndex + 1).toDouble() / cfg.rows) * (2 * cfg.dLat)
        val lngMin = (cfg.lng0 - cfg.dLng) + (colIndex.toDouble() / cfg.cols) * (2 * cfg.dLng)
        val lngMax = (cfg.lng0 - cfg.dLng) + ((colIndex + 1).toDouble() / cfg.cols) * (2 * cfg.dLng)
        return QuadrantBounds(canonicalName, latMin, latMax, lngMin, lngMax)
    }

    /**
     * Inverse of the name lookup: the point's fraction across the grid times the cell count,
     * floored, gives the column and row. Example: on a 10-column grid, a longitude 37% of the way
     * from the west edge gives floor(3.7) = 3, column "04". Points at or past the east or north
     * edge, at fraction 1.0 or more, or west or south of the grid give null.
     */
    private fun getQuadranteBoundsAt(lat: Double, lng: Double): QuadrantBounds? {
        val cfg = quadrantConfig ?: return null
        val fLng = (lng - (cfg.lng0 - cfg.dLng)) / (2 * cfg.dLng)
        val fLat = (lat - (cfg.lat0 - cfg.dLat)) / (2 * cfg.dLat)
        val colIndex = floor(fLng * cfg.cols).toInt()
        val rowIndex = floor(fLat * cfg.rows).toInt()
        if (colIndex !in 0 until cfg.cols || rowIndex !in 0 until cfg.rows) return null
        // Rows 0 to 25 are lettered A to Z; from row 26 up the name uses the 1-based row number,
        // so row 26 becomes "27".
        val letter = if (rowIndex < 26) "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[rowIndex].toString() else (rowIndex + 1).toString()
        val name = "$letter-${(colIndex + 1).toString().padStart(2, '0')}"
        val latMin = (cfg.lat0 - cfg.dLat) + (rowIndex.toDouble() / cfg.rows) * (2 * cfg.dLat)
        val latMax = (cfg.lat0 - cfg.dLat) + ((rowIndex + 1).toDouble() / cfg.rows) * (2 * cfg.dLat)
        val lngMin = (cfg.lng0 - cfg.dLng) + (colIndex.toDouble() / cfg.cols) * (2 * cfg.dLng)
        val lngMax = (cfg.lng0 - cfg.dLng) + ((colIndex + 1).toDouble() / cfg.cols) * (2 * cfg.dLng)
        return QuadrantBounds(name, latMin, latMax, lngMin, lngMax)
    }

    /**
     * Pending debounced grid rebuild scheduled by the map listener; onPause cancels it.
     */
    private var quadrantMoveRunnable: Runnable? = null

    /**
     * Cancels any pending highlight timer and removes the highlight polygon and marker. With
     * nothing highlighted, only the invalidate has any effect.
     */
    internal fun clearQuadrantHighlight() {
        quadrantHighlightRunnable?.let { handler.removeCallbacks(it) }
        quadrantHighlightRunnable = null
        quadrantHighlightPolygon?.let { mapView.overlays.remove(it) }
        quadrantHighlightPolygon = null
        quadrantHighlightMarker?.let { mapView.overlays.remove(it) }
        quadrantHighlightMarker = null
        mapView.invalidate()
    }

    /**
     * Wrapped in runOnUiThread so callers on any thread can use it. Any earlier highlight and the
     * search marker are replaced by a half-transparent red rectangle over the cell and a small
     * centre marker using marker_transparent. The marker's info window carries the cell name and
     * opens immediately.
     */
    private fun highlightQuadrantFromBounds(b: QuadrantBounds) {
        activity.runOnUiThread {
            if (!isUiActive()) return@runOnUiThread
            clearQuadrantHighlight()
            buscarLocalMarker?.let { mapView.overlays.remove(it) }
            buscarLocalMarker = null
            InfoWindow.closeAllInfoWindowsOn(mapView)
            mapView.invalidate()
            val fillColor = Color.argb(128, 196, 45, 44)
            val strokeColor = Color.argb(230, 196, 45, 44)
            val polygon = Polygon().apply {
                setPoints(
                    listOf(
                        GeoPoint(b.latMin, b.lngMin),
                        GeoPoint(b.latMin, b.lngMax),
                        GeoPoint(b.latMax, b.lngMax),
                        GeoPoint(b.latMax, b.lngMin),
                    ),
                )
                this.fillColor = fillColor
                this.strokeColor = strokeColor
                strokeWidth = 2f
            }
            mapView.overlays.add(polygon)
            quadrantHighlightPolygon = polygon
            val centerLat = (b.latMin + b.latMax) / 2
            val centerLng = (b.lngMin + b.lngMax) / 2
            val marker = Marker(mapView).apply {
                position = GeoPoint(centerLat, centerLng)
                setAnchor(0.5f, 0.5f)
                title = b.name
                snippet = ""
                icon = havokMarkerIcon(R.drawable.marker_transparent, 18)
                // Minimum info window width: 44 dp converted to pixels for this display.
                val minW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, activity.resources.displayMetrics).toInt()
                infoWindow =
                    HavokInfoWindow(
                        mapView,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        QuadrantHighlightInfoCallback(this@MapaPlanoOperadorMenuController),
                        minW,
                    )
            }
            marker.showInfoWindow()
            mapView.overlays.add(marker)
            quadrantHighlightMarker = marker
            mapView.invalidate()
        }
    }

    private fun getQuadranteAt(lat: Double, lng: Double): String? {
        // With a grid, this is the same floor-based cell lookup as getQuadranteBoundsAt, returning
        // only the name.
        if (quadrantConfig != null) {
            val cfg = quadrantConfig!!
            val fLng = (lng - (cfg.lng0 - cfg.dLng)) / (2 * cfg.dLng)
            val fLat = (lat - (cfg.lat0 - cfg.dLat)) / (2 * cfg.dLat)
            val ci = floor(fLng * cfg.cols).toInt()
            val ri = floor(fLat * cfg.rows).toInt()
            if (ci !in 0 until cfg.cols || ri !in 0 until cfg.rows) return null
            val letter = if (ri < 26) "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[ri].toString() else (ri + 1).toString()
            return "$letter-${(ci + 1).toString().padStart(2, '0')}"
        }
        // Without a grid, a fixed 4x4 grid of 30 m cells, 120 m square, is centred on the operator
        // or the map centre and named "A-1" to "D-4" with no zero padding.
        val centro = centroQuadranteFallback()
        val centerLat = centro.latitude
        val centerLng = centro.longitude
        val cellSize = CELL_SIZE_M
        val cols = 4
        val rows = 4
        val metersPerDeg = 111320.0
        // The half-extent is 60 m. For example, at latitude 0, dLng = dLat = 60 / 111320 ≈
        // 0.000539 degrees.
        val dLng = (cellSize * cols / 2) / (metersPerDeg * cos(Math.toRadians(centerLat)))
        val dLat = (cellSize * rows / 2) / metersPerDeg
        val fLng = (lng - (centerLng - dLng)) / (2 * dLng)
        val fLat = (lat - (centerLat - dLat)) / (2 * dLat)
        val ci = floor(fLng * cols).toInt()
        val ri = floor(fLat * rows).toInt()
        if (ci !in 0 until cols || ri !in 0 until rows) return null
        val letter = "ABCD"[ri]
        return "$letter-${ci + 1}"
    }

    /**
     * Operator fix when both coordinates are finite, else the current map centre.
     */
    private fun centroQuadranteFallback(): GeoPoint =
        operadorLocationOverlay?.takeIf { !it.latitude.isInfinite() && !it.latitude.isNaN() && !it.longitude.isInfinite() && !it.longitude.isNaN() }
            ?.let { GeoPoint(it.latitude, it.longitude) }
            ?: mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }

    /**
     * Supplies the newest last-known fix rather than requesting a fresh one. In the normal path
     * the callback runs on a background thread, but it runs synchronously on the caller's thread
     * when the UI is inactive or permission is missing, so callers must handle both. Null values
     * mean no fix, no permission or an error.
     */
    private fun obterPosicaoOperador(callback: (Double?, Double?) -> Unit) {
        if (!isUiActive()) {
            callback(null, null)
            return
        }
        if (!temPermissaoLocalizacao()) {
            activity.runOnUiThread {
                if (isUiActive()) Toast.makeText(activity, "Permita a localização.", Toast.LENGTH_LONG).show()
            }
            callback(null, null)
            return
        }
        Thread {
            try {
                val lm = locationManager ?: (activity.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager)
                var last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val lastNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                // The network fix replaces the GPS fix only when it is newer or GPS has none.
                // Example: GPS time 1000 and network time 1500 selects the network fix.
                if (lastNet != null && (last == null || lastNet.time > last.time)) last = lastNet
                callback(last?.latitude, last?.longitude)
            } catch (_: Exception) {
                callback(null, null)
            }
        }.start()
    }

    /**
     * Blocking form POST to the operator message endpoint, so it is called from background
     * threads, since Android forbids network on the main thread. Token and tipo are URL-encoded,
     * lat and lng are sent only as a pair, and quadrante only when not blank. Timeouts are 8 s,
     * and I/O errors propagate to the caller.
     */
    private fun postComunicarTelegram(
        token: String,
        jogoId: Int,
        tipo: String,
        lat: Double?,
        lng: Double?,
        quadrante: String?,
    ): JSONObject? {
        val base = ApiConfig.getBaseUrl(activity).trimEnd('/')
        val url = URL("$base/api/operador/comunicar_telegram.php")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        val body = StringBuilder()
            .append("token=").append(URLEncoder.encode(token, "UTF-8"))
            .append("&id_jogo=").append(jogoId)
            .append("&tipo=").append(URLEncoder.encode(tipo, "UTF-8"))
        if (lat != null && lng != null) body.append("&lat=").append(lat).append("&lng=").append(lng)
        if (!quadrante.isNullOrBlank()) body.append("&quadrante=").append(URLEncoder.encode(quadrante, "UTF-8"))
        val raw = try {
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            HavokHttp.readResponseBodyUtf8(conn)
        } finally {
            // The connection is disconnected even when writing or reading fails.
            conn.disconnect()
        }
        // A blank body becomes "{}", which parses to an object without "ok", so the caller treats
        // it as a failure; an unparsable body returns null.
        val jsonStr = raw.takeIf { it.isNotBlank() } ?: "{}"
        return try {
            JSONObject(jsonStr.trim())
        } catch (_: Exception) {
            null
        }
    }

    internal fun enviarComunicarTelegram(tipo: String, lat: Double?, lng: Double?) {
        if (!isUiActive()) return
        val prefs = activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE)
        // Without a stored token it returns silently; without a game it shows a toast.
        val token = prefs.getString("token", null) ?: return
        val jogoId = jogoIdOperacional()
        if (jogoId <= 0) {
            Toast.makeText(activity, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            try {
                val resp = postComunicarTelegram(token, jogoId, tipo, lat, lng, null)
                // The reply's "ok" flag chooses between its "mensagem" and "erro" texts, with
                // local defaults when the field is missing. A null reply takes the error branch.
                val ok = resp?.optBoolean("ok", false) == true
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    if (ok) {
                        Toast.makeText(activity, resp?.optString("mensagem", "Enviado ao grupo."), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, resp?.optString("erro", "Erro ao enviar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    if (isUiActive()) Toast.makeText(activity, "Erro de conexão.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Sends tipo pedido_apoio_quadrante with the cell name and no coordinates. A missing token or
     * game ends it without a toast, while tryConsumePedirApoioTap still shows its own "sent"
     * toast.
     */
    private fun enviarPedidoApoioQuadrante(quadrante: String) {
        if (!isUiActive()) return
        val prefs = activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = jogoIdOperacional()
        if (jogoId <= 0) return
        Thread {
            try {
                val resp = postComunicarTelegram(token, jogoId, "pedido_apoio_quadrante", null, null, quadrante)
                val ok = resp?.optBoolean("ok", false) == true
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    if (ok) {
                        Toast.makeText(activity, resp?.optString("mensagem", "Pedido enviado."), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, resp?.optString("erro", "Erro."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    if (isUiActive()) Toast.makeText(activity, "Erro de conexão.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    fun voiceAtivarAlertaFeridoReal(): Boolean {
        if (jogoIdOperacional() <= 0) return false
        // The voice path goes through the same hold helper as the button, with activation as its
        // completion. It returns false when no game is selected.
        alertaFeridoHold?.start { alertaFeridoAtivar() }
        return true
    }

    fun voiceDesativarAlertaFeridoReal(): Boolean {
        // Always reports true; the deactivation itself quietly does nothing without a token or
        // game.
        alertaFeridoDesativar()
        return true
    }

    fun hasJogoAtivo(): Boolean = jogoIdOperacional() > 0

    private var alertaFeridoHold: HavokAlertaFeridoHold? = null
    private fun setupAlertaFeridoHold3s() {
        // The hold helper is built with the UI liveness check. Pressing the button starts it with
        // AlertaFeridoHoldStartCallback, and releasing or cancelling the gesture stops it, so
        // lifting early aborts activation. Returning true claims the whole gesture for the button.
        alertaFeridoHold = HavokAlertaFeridoHold(activity, handler) { isUiActive() }
        activity.findViewById<ImageButton?>(R.id.havok_btn_alerta_ferido)?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    alertaFeridoHold?.start(AlertaFeridoHoldStartCallback(this))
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

    /**
     * Cleared on successful deactivation below.
     */
    internal var alertaFeridoLastAtivadoEm: String? = null

    internal fun alertaFeridoAtivar() {
        if (!isUiActive()) return
        val prefs = activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = jogoIdOperacional()
        if (jogoId <= 0) {
            Toast.makeText(activity, "Selecione um jogo ativo para o alerta ferido (mesma regra do mapa tático).", Toast.LENGTH_LONG).show()
            return
        }
        val loc = operadorLocationOverlay
        // Each coordinate falls back to the map centre on its own when the operator value is not
        // finite, so the alert can still be sent without a GPS fix.
        val lat = if (loc != null && !loc.latitude.isInfinite() && !loc.latitude.isNaN()) loc.latitude else mapView.mapCenter.latitude
        val lng = if (loc != null && !loc.longitude.isInfinite() && !loc.longitude.isNaN()) loc.longitude else mapView.mapCenter.longitude
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(activity).trimEnd('/')
                val url = URL("$base/api/alerta_ferido/ativar.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val payload = "token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId&lat=$lat&lng=$lng"
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(payload) }
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                val jsonStr = raw.takeIf { it.isNotBlank() } ?: "{}"
                // A reply that is not JSON becomes an empty object, so it shows the default "Erro
                // ao ativar." message.
                val resp = try { JSONObject(jsonStr.trim()) } catch (_: Exception) { JSONObject() }
                val ok = resp.optBoolean("ok", false)
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    // On success the banner appears and the repeating alarm tone starts.
                    if (ok) {
                        activity.findViewById<View?>(R.id.havok_alerta_ferido_banner)?.visibility = View.VISIBLE
                        iniciarSomAlertaFeridoLoop()
                        Toast.makeText(activity, "Alerta ferido ativado.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, resp.optString("erro", "Erro ao ativar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                activity.runOnUiThread {
                    if (isUiActive()) Toast.makeText(activity, "Erro de conexão.", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Mirrors activation but sends no coordinates. On success it clears the last activation
     * marker, stops the tone and hides the banner and distance label. Network errors are dropped
     * without a toast.
     */
    private fun alertaFeridoDesativar() {
        if (!isUiActive()) return
        val prefs = activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = jogoIdOperacional()
        if (jogoId <= 0) return
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(activity).trimEnd('/')
                val url = URL("$base/api/alerta_ferido/desativar.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val payload = "token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId"
                val raw = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(payload) }
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                val jsonStr = raw.takeIf { it.isNotBlank() } ?: "{}"
                val resp = try { JSONObject(jsonStr.trim()) } catch (_: Exception) { JSONObject() }
                val ok = resp.optBoolean("ok", false)
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    if (ok) {
                        alertaFeridoLastAtivadoEm = null
                        pararSomAlertaFerido()
                        activity.findViewById<View?>(R.id.havok_alerta_ferido_banner)?.visibility = View.GONE
                        activity.findViewById<TextView?>(R.id.havok_alerta_ferido_distancia)?.visibility = View.GONE
                        Toast.makeText(activity, "Alerta ferido desativado.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, resp.optString("erro", "Erro ao desativar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * Runs at most one loop and returns if one is already scheduled. Every 2.5 s it plays tone id
     * 93 for 2 s, leaving a 0.5 s gap. The loop ends when pararSomAlertaFerido clears the field or
     * the UI goes inactive.
     */
    internal fun iniciarSomAlertaFeridoLoop() {
        if (alertaSomLoopRunnable != null) return
        if (!isUiActive()) return
        alertaSomLoopRunnable = object : Runnable {
            override fun run() {
                // Stops a run that was already queued when the loop was cancelled.
                if (alertaSomLoopRunnable == null) return
                if (!isUiActive()) {
                    pararSomAlertaFerido()
                    return
                }
                try {
                    if (alertaToneGenerator == null) {
                        try {
                            // The first run raises the alarm stream to its maximum volume before
                            // creating the generator there. If that throws, a music-stream
                            // generator is used instead.
                            val am = activity.getSystemService(android.content.Context.AUDIO_SERVICE) as? AudioManager ?: return
                            val max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                            am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0)
                            alertaToneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 100)
                        } catch (_: Exception) {
                            alertaToneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                        }
                    }
                    alertaToneGenerator?.startTone(93, 2000)
                } catch (_: Exception) { }
                if (isUiActive()) {
                    handler.postDelayed(this, 2500L)
                } else {
                    pararSomAlertaFerido()
                }
            }
        }
        handler.post(alertaSomLoopRunnable!!)
    }

    /**
     * Cancels scheduling and releases the generator. Because it null-checks, onPause and
     * deactivation can both call it.
     */
    internal fun pararSomAlertaFerido() {
        alertaSomLoopRunnable?.let { handler.removeCallbacks(it) }
        alertaSomLoopRunnable = null
        try {
            alertaToneGenerator?.release()
        } catch (_: Exception) { }
        alertaToneGenerator = null
    }

    private fun startAlertaFeridoPolling() {
        pararAlertaFeridoPolling()
        // AlertaFeridoPollRunnable is given the 3000 ms period, and its first run is also delayed
        // 3 s.
        alertaPollRunnable = AlertaFeridoPollRunnable(this, 3000L)
        if (isUiActive()) handler.postDelayed(alertaPollRunnable!!, 3000L)
    }

    private fun pararAlertaFeridoPolling() {
        alertaPollRunnable?.let { handler.removeCallbacks(it) }
        alertaPollRunnable = null
    }

    /**
     * Shows the distance from this device's newest last-known fix to the given wounded position,
     * computed off the UI thread with Location.distanceBetween; GPS wins when the times are equal.
     * Example: 1530 m shows "1.5 km", with the decimal mark following the default locale, and
     * 850.7 m shows "850 m". With no fix it shows a hint to enable location. Errors are dropped.
     */
    internal fun atualizarDistanciaDirecaoAlertaFerido(latOp: Double, lngOp: Double) {
        val view = activity.findViewById<TextView?>(R.id.havok_alerta_ferido_distancia) ?: return
        Thread {
            try {
                val lm = activity.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
                val lastGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val lastNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                val last = when {
                    lastGps != null && lastNet != null ->
                        if (lastGps.time >= lastNet.time) lastGps else lastNet
                    lastGps != null -> lastGps
                    lastNet != null -> lastNet
                    else -> null
                }
                if (last == null) {
                    activity.runOnUiThread {
                        if (!isUiActive()) return@runOnUiThread
                        view.text = "Ative a localização para ver distância."
                        view.visibility = View.VISIBLE
                    }
                    return@Thread
                }
                val results = FloatArray(1)
                Location.distanceBetween(last.latitude, last.longitude, latOp, lngOp, results)
                val meters = results[0]
                val dist = if (meters >= 1000) String.format("%.1f km", meters / 1000.0) else "${meters.toInt()} m"
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    view.text = "Distância ao ferido: $dist"
                    view.visibility = View.VISIBLE
                }
            } catch (_: Exception) { }
        }.start()
    }

    private fun startOrdensMapaPolling() {
        pararOrdensMapaPolling()
        // Polls at once, then every 8 s. If the UI is inactive or no game is set, the loop stops
        // without rescheduling and only starts again through startOrdensMapaPolling, as from
        // onResume.
        ordensMapaPollRunnable = object : Runnable {
            override fun run() {
                if (!isUiActive()) return
                if (jogoIdOperacional() <= 0) return
                pollOrdensMapaTaticaOnce()
                handler.postDelayed(this, 8000L)
            }
        }
        handler.post(ordensMapaPollRunnable!!)
    }

    private fun pararOrdensMapaPolling() {
        ordensMapaPollRunnable?.let { handler.removeCallbacks(it) }
        ordensMapaPollRunnable = null
    }

    /**
     * Fetches map orders newer than a per-game cursor kept in preferences under
     * havok_mapa_ordens_since_<game id>, and shows only the newest one with a double beep.
     */
    private fun pollOrdensMapaTaticaOnce() {
        Thread {
            try {
                val prefs = activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE)
                val token = prefs.getString("token", null) ?: return@Thread
                val jogoId = jogoIdOperacional()
                if (jogoId <= 0) return@Thread
                val sinceKey = "havok_mapa_ordens_since_$jogoId"
                val sinceId = prefs.getInt(sinceKey, 0)
                val base = ApiConfig.getBaseUrl(activity).trimEnd('/')
                var j: JSONObject?
                j = requestOrdensMapaAlertas(token, jogoId, base, sinceId)
                if (j == null || !j.optBoolean("ok", false)) return@Thread
                val maxEnv = j.optInt("max_ordem_id_enviada", -1)
                // A stored cursor ahead of the server's highest sent id is dropped, and the
                // request is repeated from 0. Example: stored 120 while the server reports 80.
                if (maxEnv >= 0 && sinceId > maxEnv) {
                    prefs.edit().remove(sinceKey).apply()
                    j = requestOrdensMapaAlertas(token, jogoId, base, 0)
                    if (j == null || !j.optBoolean("ok", false)) return@Thread
                }
                // The server's since_id becomes the next cursor; when absent, the old cursor is
                // kept.
                val newSince = j.optInt("since_id", sinceId)
                prefs.edit().putInt(sinceKey, newSince).apply()
                val arr = j.optJSONArray("ordens") ?: JSONArray()
                val meuSquad =
                    if (j.has("meu_squad") && !j.isNull("meu_squad")) j.optJSONObject("meu_squad") else null
                if (arr.length() == 0) return@Thread
                // Only the last order in the batch is shown. Earlier ones are not, but the cursor
                // has already moved past them.
                val o = arr.getJSONObject(arr.length() - 1)
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    playBipOrdemDuplo()
                    OrdemTaticaMapaDialog.show(activity, o, meuSquad)
                }
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * Blocking JSON POST carrying token, since_id and id_jogo, with 15 s timeouts. Body handling
     * matches postComunicarTelegram: blank becomes "{}", unparsable gives null, and I/O errors
     * propagate.
     */
    private fun requestOrdensMapaAlertas(
        token: String,
        jogoId: Int,
        base: String,
        sinceId: Int,
    ): JSONObject? {
        val payload =
            JSONObject()
                .put("token", token)
                .put("since_id", sinceId)
                .put("id_jogo", jogoId)
        val url = URL("$base/api/ordens/mapa_alertas.php")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        val raw = try {
            OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
            HavokHttp.readResponseBodyUtf8(conn)
        } finally {
            conn.disconnect()
        }
        val jsonStr = raw.takeIf { it.isNotBlank() } ?: "{}"
        return try {
            JSONObject(jsonStr.trim())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Plays two 70 ms beeps 120 ms apart on the notification stream at volume 80 and releases the
     * generator 180 ms after the second. If the UI goes inactive between the beeps, the generator
     * is released without the second one.
     */
    private fun playBipOrdemDuplo() {
        if (!isUiActive()) return
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
            handler.postDelayed({
                if (!isUiActive()) {
                    try {
                        tg.release()
                    } catch (_: Exception) { }
                    return@postDelayed
                }
                tg.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
                handler.postDelayed({
                    try {
                        tg.release()
                    } catch (_: Exception) { }
                }, 180)
            }, 120)
        } catch (_: Exception) { }
    }

    private fun solicitarPermissoes() {
        // Requests fine and coarse location together under PERM_REQ unless one of them is already
        // granted.
        if (temPermissaoLocalizacao()) return
        androidx.core.app.ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ),
            PERM_REQ,
        )
    }

    private fun temPermissaoLocalizacao(): Boolean {
        val fine = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either grant counts as having location permission here.
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The activity must forward its results here. Only the first result is checked, which for
     * PERM_REQ is fine location, so a grant of coarse alone does not restart location from here.
     */
    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode == PERM_REQ && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            iniciarLocalizacaoOperadorSePermitido()
            if (jogoIdOperacional() > 0) startAlertaFeridoPolling()
        }
        if (requestCode == REQUEST_CAMERA_QR && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            iniciarLeituraQrCameraPlano()
        }
    }

    /**
     * Registers a single listener for GPS updates (1 s, 2 m) and network updates (2 s, 5 m), and
     * returns while a listener exists, so repeated calls do not stack. Each fix moves the overlay,
     * keeping its previous bearing when the fix has none, and is passed to the trajectory tracker
     * with its accuracy and time.
     */
    private fun iniciarLocalizacaoOperadorSePermitido() {
        if (!isUiActive()) return
        if (operadorLocationListener != null) return
        if (!temPermissaoLocalizacao()) return
        try {
            val lm = locationManager ?: (activity.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager).also { locationManager = it }
            operadorLocationListener = LocationListener { location ->
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    val bearing = if (location.hasBearing()) location.bearing else operadorLocationOverlay?.bearing ?: Float.NaN
                    operadorLocationOverlay?.updateLocation(location.latitude, location.longitude, bearing)
                    trajectoryTracker?.registrarPonto(location.latitude, location.longitude, location.accuracy, location.time)
                    mapView.invalidate()
                }
            }
            // A provider the device lacks is skipped: requesting it throws IllegalArgumentException.
            val providers = lm.allProviders
            if (LocationManager.GPS_PROVIDER in providers) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 2f, operadorLocationListener!!)
            if (LocationManager.NETWORK_PROVIDER in providers) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 5f, operadorLocationListener!!)
            // Only the last GPS fix seeds the overlay at once; a network-only last fix waits for
            // the first update.
            val last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (last != null) {
                activity.runOnUiThread {
                    if (!isUiActive()) return@runOnUiThread
                    val bearing = if (last.hasBearing()) last.bearing else operadorLocationOverlay?.bearing ?: Float.NaN
                    operadorLocationOverlay?.updateLocation(last.latitude, last.longitude, bearing)
                    trajectoryTracker?.registrarPonto(last.latitude, last.longitude, last.accuracy, last.time)
                    mapView.invalidate()
                }
            }
            // The compass starts once location is set up.
            iniciarBussola()
        } catch (_: SecurityException) { }
    }

    /**
     * Prefers the orientation sensor and falls back to the rotation vector; with neither there is
     * no compass. The listener receives preallocated arrays for a 3x3 rotation matrix and three
     * orientation angles.
     */
    private fun iniciarBussola() {
        if (!isUiActive()) return
        if (orientationSensorListener != null) return
        val sm = activity.getSystemService(android.content.Context.SENSOR_SERVICE) as? SensorManager ?: return
        sensorManager = sm
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)
            ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (sensor == null) return
        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)
        orientationSensorListener = BussolaSensorListener(rotationMatrix, orientation, this)
        sm.registerListener(orientationSensorListener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    /**
     * Also drops sensorManager, so the next start fetches it again.
     */
    private fun pararBussola() {
        orientationSensorListener?.let { sensorManager?.unregisterListener(it) }
        orientationSensorListener = null
        sensorManager = null
    }

    /**
     * Stops the compass and removes the location listener; locationManager is kept for the next
     * start.
     */
    private fun pararLocalizacaoOperador() {
        pararBussola()
        operadorLocationListener?.let { listener ->
            try {
                locationManager?.removeUpdates(listener)
            } catch (_: SecurityException) { }
        }
        operadorLocationListener = null
    }

    companion object {
        /**
         * Request codes that the activity passes back to onRequestPermissionsResult.
         */
        private const val PERM_REQ = 10042
        private const val REQUEST_CAMERA_QR = 10043
        /**
         * Target cell edge in metres for both the viewport grid and the 4x4 fallback grid.
         */
        private const val CELL_SIZE_M = 30.0
        /**
         * Zoom applied when a grid is built or a quadrant is searched.
         */
        private const val QUADRANT_ZOOM_LEVEL = 19.3
        /**
         * Caps the viewport grid at 50 x 50 cells, which means at most 102 grid lines.
         */
        private const val QUADRANT_MAX_COLS = 50
        private const val QUADRANT_MAX_ROWS = 50
    }
}
