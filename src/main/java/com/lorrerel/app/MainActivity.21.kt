package com.lorrerel.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceMapEntityMatcher
import com.lorrerel.app.voice.HavokVoiceMissionFacet
import com.lorrerel.app.voice.HavokVoiceMissionNarrator
import com.lorrerel.app.voice.HavokVoiceOperatorNarrator
import com.lorrerel.app.voice.HavokVoiceQuadrantHelper
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

class MainActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    private lateinit var mapController: IMapController
    private val markers = mutableMapOf<String, Marker>()
    private val handler = Handler(Looper.getMainLooper())
    internal val missionMarkers = mutableMapOf<String, Marker>()
    internal var buscarLocalMarker: Marker? = null
    internal val mercMissionMarkers = mutableMapOf<String, Marker>()
    private val QUADRANT_ZOOM_LEVEL: Double
    @Volatile
    internal var mapUiActive: Boolean = false
    private var isGmMap: Boolean = false
    private var isStaffMap: Boolean = false
    private var operadorLocationOverlay: OperadorLocationOverlay? = null
    private var quadrantConfig: QuadrantConfig? = null

    private var voiceFabController: HavokVoiceFabController? = null

    private var voiceMissionSpeechDeferred = false

    private val voiceMissionContextTtlMs: Long
    private var voiceFocusedMissionKey: String? = null
    private var voiceFocusedMissionAtMs: Long = 0L

    /** Texto pendente a ser falado pelo controlador de voz. */
    private var pendingVoiceMissionNarration: String? = null

    private fun voiceOpenMissionNavigation(missionRaw: String): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        // Navigation by voice is refused on the GM map, and false tells the caller nothing was
        // done.
        if (isGmMap) return false
        val key = findMissionMarkerKeyByName(missionRaw)
        val marker =
            key?.let { missionMarkers[it] ?: mercMissionMarkers[it] }
        if (marker != null) {
            abrirNavegacaoMissao(marker)
            return true
        }
        // No marker yet, so reload missions and retry the lookup once after 2000 ms. The call
        // returns true before that retry has run.
        buscarMissoesMapa()
        Toast.makeText(this, "A carregar missões…", Toast.LENGTH_SHORT).show()
        handler.postDelayed({
            // The activity may have finished or left the map during the 2000 ms wait, so the state
            // is checked again before touching the UI.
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
        // Clear any narration and deferred flag left by an earlier request so stale text is never
        // spoken for this mission.
        pendingVoiceMissionNarration = null
        voiceMissionSpeechDeferred = false
        val key = findMissionMarkerKeyByName(missionRaw) ?: run {
            buscarMissoesMapa()
            Toast.makeText(this, "A carregar missões…", Toast.LENGTH_SHORT).show()
            // Marks speech as pending until the delayed lookup finishes. The flag is reset on both
            // the found and the not-found paths.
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
                    // Narration is prepared before focusing. It is then spoken directly here
                    // because the original request already returned true without text.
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
        // Narration is only prepared for TTS reads. Plain focus requests leave the pending text
        // empty.
        if (forTtsRead) prepareMissionNarration(key)
        return focusMissionMarker(key, withGuidance)
    }

    private fun setVoiceMissionContext(key: String) {
        voiceFocusedMissionKey = key
        voiceFocusedMissionAtMs = SystemClock.uptimeMillis()
    }

    private fun activeVoiceMissionKey(): String? {
        val k = voiceFocusedMissionKey ?: return null
        // Uses uptime rather than wall-clock time, so changing the device clock does not extend or
        // cut the mission context.
        val age = SystemClock.uptimeMillis() - voiceFocusedMissionAtMs
        if (age > voiceMissionContextTtlMs) {
            // An expired context is dropped, so later calls return null straight away.
            voiceFocusedMissionKey = null
            return null
        }
        return k
    }

    private fun guidanceInfoForMissionKey(
        key: String,
    ): HavokVoiceMissionNarrator.GuidanceInfo? {
        val marker = missionMarkers[key] ?: mercMissionMarkers[key] ?: return null
        // Without the operator location overlay there is no origin point, so no guidance is
        // produced.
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
        // CLOSE needs no active mission context. It also ends the current context.
        if (facet == HavokVoiceMissionFacet.CLOSE) {
            voiceCloseMissionPopup()
            voiceFocusedMissionKey = null
            return true
        }
        val key = activeVoiceMissionKey() ?: run {
            // No recent mission is in focus, so the answer asks the user to name one, and the
            // request still counts as handled.
            pendingVoiceMissionNarration = getString(R.string.voice_feedback_mission_context_needed)
            return true
        }
        val mission = missionJsonByKey(key) ?: return false
        // Keys with this prefix mark a mercenary mission for the narrator.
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
            // Facets about distance or direction also focus the marker with guidance drawn on the
            // map.
            focusMissionMarker(key, withGuidance = true)
        }
        pendingVoiceMissionNarration = HavokVoiceMissionNarrator.answer(
            facet, mission, isMerc, guidance,
        )
        return true
    }

    private fun operatorVoiceSearchCandidates(): List<Pair<String, String>> =
        markers.mapNotNull { (key, marker) ->
            val inPool = when {
                // Staff and GM maps also search staff markers. Other maps only search operator
                // markers.
                isStaffMap -> key.startsWith("operador_") || key.startsWith("staff_")
                isGmMap -> key.startsWith("operador_") || key.startsWith("staff_")
                else -> key.startsWith("operador_")
            }
            if (!inPool) return@mapNotNull null
            val title = marker.title?.toString().orEmpty()
            // Untitled markers and the user's own "Você" marker are never offered as matches.
            if (title.isEmpty() || title == "Você") return@mapNotNull null
            title to key
        }

    private fun voiceSearchOperatorByName(operatorRaw: String): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        // Operator search by voice is refused on the staff map.
        if (isStaffMap) return false
        val candidates = operatorVoiceSearchCandidates()
        HavokVoiceMapEntityMatcher.bestMatch(operatorRaw, candidates)?.let { key ->
            val marker = markers[key] ?: return false
            setVoiceOperatorContext(key)
            var guidance = operatorGuidanceForKey(key)
            val displayName = marker.title?.toString()?.trim().orEmpty()
                .ifEmpty { "Operador" }
            pendingVoiceMissionNarration = HavokVoiceOperatorNarrator.locatedSpeech(displayName, guidance)
            // Narration is set at once, but the camera and info-window changes wait until the map
            // can take markers.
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
        // is applied on the UI thread.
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
                // fuzzy is non-null here because marker was found through it.
                setVoiceOperatorContext(fuzzy!!)
                var guidance = operatorGuidanceForKey(fuzzy)
                val displayName = marker.title?.toString()?.trim().orEmpty().ifEmpty { "Operador" }
                pendingVoiceMissionNarration = HavokVoiceOperatorNarrator.locatedSpeech(displayName, guidance)
                mapController.setZoom(17.0)
                mapController.setCenter(marker.position)
                marker.showInfoWindow()
                if (!isGmMap) {
                    mostrarGuidance(marker.position.latitude, marker.position.longitude)
                }
                mapView.invalidate()
            }
        }
        // Returns true before the fetch finishes. Failure is reported later by toast.
        Toast.makeText(this, "A buscar operadores…", Toast.LENGTH_SHORT).show()
        return true
    }

    /** Procura e destaca no mapa o quadrante com o código falado. */
    private fun buscarQuadrantePorCodigoVoz(codigoQuadrante: String): Boolean {
        if (!mapUiActive || isFinishing || isDestroyed) return false
        val configOk = quadrantConfig
        // Quadrant config is not loaded yet. The helper retries until it appears or the map UI
        // goes inactive, and runs the search only on success.
        if (configOk == null) {
            runOnUiThreadWhenMapReadyForMarkers {
                HavokVoiceQuadrantHelper.activateWithRetry(
                    handler,
                    { quadrantConfig != null },
                    { mapUiActive && !isFinishing && !isDestroyed },
                    { mapView.invalidate() },
                ) { ok: Boolean ->
                    if (ok) executeQuadrantVoiceSearch(codigoQuadrante)
                }
            }
            return true
        }

        return executeQuadrantVoiceSearch(codigoQuadrante)
    }

    private fun executeQuadrantVoiceSearch(codigoQuadrante: String): Boolean {
        runOnUiThreadWhenMapReadyForMarkers {
            clearQuadrantHighlight()
            buscarLocalMarker?.let { mapView.overlays.remove(it) }
            buscarLocalMarker = null
            InfoWindow.closeAllInfoWindowsOn(mapView)
            mapView.invalidate()
        }
            val center = getQuadrantCenterFromName(codigoQuadrante)
            val bounds = getQuadrantBoundsFromName(codigoQuadrante)
            // Both center and bounds must resolve. Otherwise the user is told to enable quadrants
            // and false is returned.
            if (center != null && bounds != null) {
                val (lat, lng) = center
                val quadrantBounds = bounds
                mapController.setCenter(GeoPoint(lat, lng))
                mapController.setZoom(QUADRANT_ZOOM_LEVEL)
                // Highlight and guidance are posted for a later main-loop pass after the camera
                // move. The activity state is checked again first.
                handler.post {
                    if (!mapUiActive || isFinishing || isDestroyed) return@post
                    highlightQuadrantFromBounds(quadrantBounds)
                    if (!isGmMap) {
                        mostrarGuidance(lat, lng)
                    }
                    pendingVoiceMissionNarration =
                        getString(R.string.voice_feedback_quadrant_name, quadrantBounds.name)
        Toast.makeText(this, "Quadrante $codigoQuadrante", Toast.LENGTH_SHORT).show()
                }
        return true
            }
        Toast.makeText(this, "Quadrante não encontrado. Ative os quadrantes no mapa.", Toast.LENGTH_LONG).show()
        return false
}
}
