package com.lorrerel.app

import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.lora.HavokLoraApiClient
import com.lorrerel.app.lora.HavokLoraMeshCache
import com.lorrerel.app.voice.HavokVoiceFabController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Map screen. Location, SSE, polling and LoRa work start in onResume and stop in onPause, and
 * mapUiActive gates every callback that touches the UI.
 */
class MainActivity : AppCompatActivity() {

    internal lateinit var mapView: MapView
    private var alertaFeridoHold: HavokAlertaFeridoHold? = null
    private var lastSyncSuccessEpoch: Long = 0L
    /**
     * Null means the banner has never been rendered, so the first updateConnectivityBanner call
     * always draws it.
     */
    private var lastConnectivityOnline: Boolean? = null

    /**
     * true enquanto MainActivity está visível (onResume → onPause).
     * Runnables e callbacks verificam esta flag antes de interagir com a UI.
     */
    @Volatile
    internal var mapUiActive: Boolean = false

    /** Executor partilhado para requests HTTP do mapa nativo. */
    internal val mapNetExecutor: ExecutorService = Executors.newCachedThreadPool()
    
    // Loop do som de alerta do ferido
    private var alertaSomLoopRunnable: Runnable? = null
    
    private var sseFallbackRunnable: Runnable? = null
    private var aguardeFallbackRunnable: Runnable? = null
    // Polling do alerta de ferido
    private var alertaPollRunnable: Runnable? = null
    @Volatile
    private var radarBuscaAtiva = false
    
    // GM Mode location tracking
    internal var gmLocationOverlay: GmLocationOverlay? = null
    internal var operadorLocationOverlay: OperadorLocationOverlay? = null
    internal var operatorTrajectoryTracker: OperatorTrajectoryTracker? = null
    internal var voiceFabController: HavokVoiceFabController? = null
    private var locationManager: LocationManager? = null
    private var gmLocationListener: android.location.LocationListener? = null
    private var operadorLocationListener: android.location.LocationListener? = null
    private var loraMapRunnable: Runnable? = null
    private val loraMapHandler = Handler(Looper.getMainLooper())
    private var isGmMap = false
    private var isStaffMap = false
    private var pulseRefresh: Runnable? = null
    internal var gmInfoMarker: Marker? = null
    private val handler = Handler(Looper.getMainLooper())
    private var mapActivityStartedAtElapsed: Long = 0L

    // Variáveis do Quadrantes
    private var quadrantMoveRunnable: Runnable? = null
    private var quadrantHighlightRunnable: Runnable? = null
    /**
     * -1 never matches a real count, so the first call is never skipped by the dedupe check.
     */
    private var lastBannerPendingCount: Int = -1

    /**
     * Does nothing without a game id, or on GM or staff maps. The network call runs on a plain
     * thread, and only the marker merge goes back to the UI thread.
     */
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
            // An empty cache leaves the current markers untouched, because the merge is skipped
            // rather than clearing the layer.
            if (locs.length() > 0) {
                act.runOnUiThread { aplicarListaLocalizacoes(locs, mergeDelta = true) }
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing || isDestroyed) return
        // This must be set before the calls below, because updateConnectivityBanner and
        // iniciarLocalizacaoGm/Operador return early while it is false.
        mapUiActive = true
        mapView.onResume()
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
            // Example: started at 10_000 ms elapsed and resumed at 11_500 gives a 1_500 ms gap, so
            // the reload is skipped. A start time of 0 or less always reloads.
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
        if (getJogoIdAtual() > 0 && !isGmMap && !isStaffMap) startOrdensMapaPolling()
        if (getJogoIdAtual() > 0 && !isStaffMap) startSquadMapPolling()
        if (getJogoIdAtual() > 0 && !isStaffMap) startVipPolling()
        flushPendingTelegramActionsAsync()
    }

    /**
     * Returns false when the service, active network or capabilities are missing. Only
     * NET_CAPABILITY_INTERNET is checked, not whether the network was validated.
     */
    private fun isNetworkOnline(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns 0 for an invalid game id and for unparseable stored JSON, so a corrupt queue hides
     * the banner instead of crashing.
     */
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

    /**
     * A non-null forcedOnline or forceRefresh always redraws, bypassing the dedupe against the
     * last rendered state.
     */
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
        // The cache is updated before posting, so repeated calls with the same state post nothing.
        lastConnectivityOnline = online
        lastBannerPendingCount = pending

        runOnUiThread {
            // Guarda adicional: a Activity pode ter sido pausada ou fechada antes deste bloco rodar.
            if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
            val banner = findViewById<TextView>(R.id.havok_offline_banner) ?: return@runOnUiThread
            // When no sync has succeeded yet (epoch 0), the label is empty.
            val lastSyncLabel = if (lastSyncSuccessEpoch > 0L) {
                val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                " | ultimo sync ${fmt.format(Date(lastSyncSuccessEpoch))}"
            } else {
                ""
            }
            when {
                // Offline takes priority over the queue message. The pending count is appended
                // only when it is above zero.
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
        // The LoRa refresh is removed first so it cannot fire after the pause.
        loraMapRunnable?.let { loraMapHandler.removeCallbacks(it) }
        loraMapRunnable = null
        super.onPause()
        // Posted runnables and location callbacks check this flag and stop touching views.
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
        // Each runnable is nulled so the next resume schedules a fresh one instead of reusing a
        // removed one.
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
        // shutdownNow interrupts in-flight map requests. The executor cannot be reused after this,
        // which is acceptable only because the Activity is ending.
        mapNetExecutor.shutdownNow()
        voiceFabController?.detach()
        voiceFabController = null
        super.onDestroy()
    }

    /**
     * Repeated calls while a loop exists are ignored. The loop redraws the map every 250 ms, four
     * times per second.
     */
    private fun iniciarPulseRefresh() {
        if (pulseRefresh != null) return
        val host = this
        pulseRefresh = Runnable {
            if (!host.mapUiActive || host.isFinishing || host.isDestroyed) return@Runnable
            mapView.invalidate()
            // This reposts through the field, so after pararPulseRefresh nulls it the current tick
            // ends the loop.
            pulseRefresh?.let { handler.postDelayed(it, 250L) }
        }
        handler.post(pulseRefresh!!)
    }

    private fun pararPulseRefresh() {
        pulseRefresh?.let { handler.removeCallbacks(it) }
        pulseRefresh = null
    }

    private fun iniciarLocalizacaoGm() {
        // A non-null locationManager counts as "already started", so only one listener is
        // registered.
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
            // feed the same listener.
            locationManager?.requestLocationUpdates(
                android.location.LocationManager.GPS_PROVIDER,
                500L,
                0f,
                gmLocationListener!!
            )
            locationManager?.requestLocationUpdates(
                android.location.LocationManager.NETWORK_PROVIDER,
                1000L,
                1f,
                gmLocationListener!!
            )
            // The last known GPS fix seeds the position immediately. This is the only place
            // gmInfoMarker is created, and the listener only moves an existing marker.
            locationManager?.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)?.let { location ->
                runOnUiThreadWhenMapReadyForMarkers {
                    gmLocationOverlay?.updateLocation(location.latitude, location.longitude)
                    operatorTrajectoryTracker?.registrarPonto(
                        location.latitude,
                        location.longitude,
                        location.accuracy,
                        location.time
                    )
                    if (gmInfoMarker == null) {
                        gmInfoMarker = Marker(mapView).apply {
                            position = GeoPoint(location.latitude, location.longitude)
                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                            title = "Sua localização"
                            snippet = "GM"
                            icon = havokMarkerIcon(R.drawable.marker_transparent)
                            infoWindow = havokInfoWindow()
                        }
                        mapView.overlays.add(gmInfoMarker!!)
                    } else {
                        gmInfoMarker!!.position = GeoPoint(location.latitude, location.longitude)
                    }
                    mapView.invalidate()
                }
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
        // Clearing this lets iniciarLocalizacaoGm run again on the next resume.
        locationManager = null
    }

    private fun iniciarLocalizacaoOperador() {
        // Guarded by the listener rather than locationManager, because the manager may already be
        // set and is reused.
        if (!mapUiActive || isFinishing || isDestroyed || operadorLocationListener != null) return
        if (!temPermissaoLocalizacao()) return
        try {
            val lm = locationManager ?: (getSystemService(LOCATION_SERVICE) as LocationManager)
            if (locationManager == null) locationManager = lm
            operadorLocationListener = android.location.LocationListener { location ->
                runOnUiThreadWhenMapReadyForMarkers {
                    // A fix without a bearing keeps the previous heading. The heading is NaN when
                    // there is no overlay.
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
            // GPS every 1000 ms or 2 m, and network every 2000 ms or 5 m. Both feed the same
            // listener.
            lm.requestLocationUpdates(
                android.location.LocationManager.GPS_PROVIDER,
                1000L,
                2f,
                operadorLocationListener!!
            )
            lm.requestLocationUpdates(
                android.location.LocationManager.NETWORK_PROVIDER,
                2000L,
                5f,
                operadorLocationListener!!
            )
            lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)?.let { location ->
                runOnUiThreadWhenMapReadyForMarkers {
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
            // The coarser network fix is used only while the overlay still has no position
            // (latitude NaN), so it never overwrites the GPS seed.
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
            // The compass starts only after both update requests succeed, and is skipped when a
            // SecurityException aborts the block.
            iniciarBussola()
        } catch (_: SecurityException) {
            // no-op
        }
    }

}
