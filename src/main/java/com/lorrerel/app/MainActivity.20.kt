package com.lorrerel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.voice.HavokVoiceMapEntityMatcher
import com.lorrerel.app.voice.HavokVoiceMissionNarrator
import com.lorrerel.app.voice.HavokVoiceOperatorNarrator
import com.lorrerel.app.voice.HavokVoiceQuadrantHelper
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.infowindow.InfoWindow

class MainActivity : AppCompatActivity() {

    lateinit var mapView: MapView
    lateinit var mapController: IMapController
    @Volatile
    var mapUiActive = false
    var operadorLocationOverlay: OperadorLocationOverlay? = null
    var pendingVoiceMissionNarration: String? = null
    private val markers = mutableMapOf<String, Marker>()
    private val vipMarkers = mutableMapOf<String, Marker>()
    val missionMarkers = mutableMapOf<String, Marker>()
    private val missionData = mutableMapOf<String, JSONObject>()
    val mercMissionPopupData = mutableMapOf<String, JSONObject>()
    val mercMissionMarkers = mutableMapOf<String, Marker>()
    var quadrantConfig: QuadrantConfig? = null
    private var quadrantHighlightMarker: Marker? = null
    private val handler = Handler(Looper.getMainLooper())
    private val markerRotuloMeta = mutableMapOf<String, MapMarkerRotuloMeta>()
    val mapNetExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private var isGmMap = false

    private fun renderVipMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            vipMarkers.values.forEach { mapView.overlays.remove(it) }
            vipMarkers.clear()
            markerRotuloMeta.keys.removeAll { it.startsWith("vip_") }
            lista.forEach { v ->
                val lat = optDoubleOrNull(v, "latitude") ?: return@forEach
                val lng = optDoubleOrNull(v, "longitude") ?: return@forEach
                if (lat.isNaN() || lat.isInfinite() || lng.isNaN() || lng.isInfinite()) return@forEach
                val id = v.optInt("", 0)
                val nome = v.optString("nome", "VIP")
                val inicio = v.optString("hora_inicio", "").trimEnd('0').trimEnd()
                val fim = v.optString("", "").trimEnd('0').trimEnd()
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
                if (!json.optBoolean("", false)) return@submit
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
                isFinishing = { isFinishing },
                isDestroyed = { isDestroyed },
                fetchQuadrants = { buscarQuadrantes() },
                turnOff = { _ -> desativarQuadrantes() },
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
            isMercByKey = key.startsWith("merc_missao_"),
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

    private var voiceLastQuadrantName: String? = null
    private val voiceMissionContextTtlMs = 0L

}
