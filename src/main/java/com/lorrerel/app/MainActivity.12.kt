package com.lorrerel.app

import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.guidance.MissionNavigationActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity() {

    /**
     * All polling loops post to this main-looper handler, so their map updates run on the UI
     * thread, and removeCallbacks on it stops them.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var poller: Runnable? = null
    private var alertaPollRunnable: Runnable? = null

    /** missao_<id> no snippet do marker. */
    private val missionData = mutableMapOf<String, JSONObject>()
    /** merc_missao_<id> no snippet do marker. */
    internal val mercMissionPopupData = mutableMapOf<String, JSONObject>()
    private var isGmMap = false
    private var isStaffMap = false
    private var operadorLocationListener: LocationListener? = null
    private var orientationSensorListener: SensorEventListener? = null
    private var sensorManager: SensorManager? = null
    internal var operadorLocationOverlay: OperadorLocationOverlay? = null
    private var guidancePolyline: Polyline? = null
    private var locationManager: LocationManager? = null
    private var vipPollRunnable: Runnable? = null
    private var squadMapPollRunnable: Runnable? = null
    private var ordensMapaPollRunnable: Runnable? = null

    /**
     * Volatile because the worker thread in pollOrdensMapaTaticaOnce reads this flag as well as
     * the UI thread.
     */
    @Volatile
    internal var mapUiActive: Boolean = false

    internal var guidanceTargetLat: Double? = null
    internal var guidanceTargetLng: Double? = null

    internal lateinit var mapView: MapView

    private fun iniciarBussola() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Returns if a listener is already registered, so repeated calls never register a second
        // one.
        if (orientationSensorListener != null) return
        val sm = getSystemService(SENSOR_SERVICE) as? android.hardware.SensorManager ?: return
        sensorManager = sm
        // Sem sensor de orientação, recorre ao TYPE_ROTATION_VECTOR (11).
        val sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)
            ?: sm.getDefaultSensor(11)
        if (sensor == null) return

        val rotationMatrix = FloatArray(9)
        val orientation = FloatArray(3)

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                val azimute = if (event.sensor.type == 11) {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                    SensorManager.getOrientation(rotationMatrix, orientation)
                    Math.toDegrees(orientation[0].toDouble()).toFloat()
                } else {
                    event.values[0]
                }
                // Wraps the value into 0..360, since getOrientation gives -180..180; for example
                // -90 becomes 270.
                operadorLocationOverlay?.setHeading((azimute + 360f) % 360f)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        orientationSensorListener = listener
        sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    /**
     * Clears both fields so that iniciarBussola can register again later.
     */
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
        // A SecurityException from removeUpdates is ignored, and the listener reference is dropped
        // either way.
        operadorLocationListener?.let { l ->
            try {
                locationManager?.removeUpdates(l)
            } catch (_: SecurityException) {
                // Ignore
            }
        }
        operadorLocationListener = null
        // The location manager is kept on the GM map and released on other maps.
        if (!isGmMap) {
            locationManager = null
        }
        // Stopping location also removes the guidance line, since it is drawn from the operator's
        // position.
        limparGuidance()
    }

    /** Cor (vermelha) da linha até ao destino. */
    private fun getGuidanceColor(): Int {
        return Color.parseColor("#ff3b3b")
    }

    /**
     * The target is stored before the position check, so it stays set even when there is no fix
     * yet and no line is drawn.
     */
    internal fun mostrarGuidance(destLat: Double, destLng: Double) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        guidanceTargetLat = destLat
        guidanceTargetLng = destLng
        val op = operadorLocationOverlay ?: return
        val oLat = op.getLatitude()
        val oLng = op.getLongitude()
        // NaN coordinates mean the overlay has no fix; nothing is drawn then.
        if (oLat.isNaN() || oLng.isNaN()) return

        val pts = listOf(
            GeoPoint(oLat, oLng),
            GeoPoint(destLat, destLng),
        )
        // One polyline is created and added to the overlays once; later calls only move its two
        // points.
        if (guidancePolyline == null) {
            guidancePolyline = Polyline()
            guidancePolyline!!.setPoints(pts)
            val p = guidancePolyline!!.getPaint()
            // Dashes of 6 px with 6 px gaps.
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

    /**
     * Also clears the stored target, unlike a call that only moves the line.
     */
    internal fun limparGuidance() {
        guidanceTargetLat = null
        guidanceTargetLng = null
        guidancePolyline?.let {
            mapView.overlays.remove(it)
            guidancePolyline = null
        }
        mapView.invalidate()
    }

    /**
     * Haversine distance on a sphere with R = 6,371,000 m. One degree of latitude gives about
     * 111,195 m.
     */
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

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north and
     * wrapped to 0..360. Due west gives atan2 = -90, which becomes 270.
     */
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
        val oLat = op.getLatitude()
        val oLng = op.getLongitude()
        // Returns null when there is no operator overlay or no fix, so the info window shows no
        // guidance line.
        if (oLat.isNaN() || oLng.isNaN()) return null
        val tLat = marker.position.latitude
        val tLng = marker.position.longitude
        val dist = distanciaMetros(oLat, oLng, tLat, tLng)
        val azim = calcularAzimute(oLat, oLng, tLat, tLng)
        // Both values are truncated by toInt, so 123.9 m shows as 123m.
        return "Azimute: ${azim.toInt()}° | Distância: ${dist.toInt()}m"
    }

    private fun havokInfoWindow(
        missionDataMap: Map<String, JSONObject>? = null,
        mercDataMap: Map<String, JSONObject>? = null,
        onCloseCallback: (() -> Unit)? = null,
        androidAutoBottomLiftPx: Int = 0,
    ): HavokInfoWindow = HavokInfoWindow(
        mapView,
        missionDataMap,
        mercDataMap,
        if (isGmMap) null else ::guidanceTextForMarker,
        if (isGmMap) null else ({ m: Marker -> mostrarGuidance(m.position.latitude, m.position.longitude) }),
        if (isGmMap) null else ::limparGuidance,
        if (!isGmMap) ::abrirNavegacaoMissao else null,
        onCloseCallback,
        androidAutoBottomLiftPx,
    )

    /** Abre a navegação até ao marker numa Activity dedicada. */
    internal fun abrirNavegacaoMissao(marker: Marker) {
        if (isFinishing || isDestroyed) return
        val snippet = marker.snippet ?: ""
        val title: String = when {
            snippet.startsWith("missao_") -> {
                val d = missionData[snippet]
                // optString never returns null. The marker title fallbacks below apply only when
                // the map has no entry for this snippet.
                d?.let { it.optString("nome", it.optString("titulo", marker.title ?: "Missão")) }
                    ?: marker.title?.takeIf { it.isNotBlank() }
                    ?: "Missão"
            }
            // A "merc_missao_" snippet does not start with "missao_", so the two branches cannot
            // overlap.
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

        // Runs right away and then every 10 s. It re-posts through the field, so once pararPolling
        // nulls it the loop ends.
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
                // With no current game (id <= 0) the loop is not re-posted and stays stopped until
                // it is started again.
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
        // The network request runs on a worker thread, so the main looper never blocks for up to
        // the 15 s timeouts.
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val prefs = getSharedPreferences("havok", MODE_PRIVATE)
                val token = prefs.getString("token", null) ?: return@Thread
                val idJogo = getJogoIdAtual()
                if (idJogo <= 0) return@Thread
                // The last seen order id is kept per game, so switching games does not skip or
                // repeat another game's orders.
                val sinceKey = "havok_mapa_ordens_since_$idJogo"
                val sinceId = prefs.getInt(sinceKey, 0)
                val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
                var data = requestOrdensMapaAlertas(token, idJogo, baseUrl, sinceId)
                if (data == null || !data.optBoolean("ok", false)) return@Thread
                val maxEnv = data.optInt("max_ordem_id_enviada", -1)
                // The stored id can only be ahead of the server's highest sent id after a
                // renumbering. In that case the stored id is cleared and the request is repeated
                // from 0.
                if (maxEnv >= 0 && sinceId > maxEnv) {
                    // O servidor recomeçou a numeração: volta a pedir desde o início.
                    prefs.edit().remove(sinceKey).apply()
                    data = requestOrdensMapaAlertas(token, idJogo, baseUrl, 0)
                    if (data == null || !data.optBoolean("ok", false)) return@Thread
                }
                // The new since_id is saved before any dialog is shown, so these orders are not
                // fetched again even if the UI is gone.
                val newSince = data.optInt("since_id", sinceId)
                prefs.edit().putInt(sinceKey, newSince).apply()
                val ordens = data.optJSONArray("ordens") ?: JSONArray()
                // meu_squad is null when it is absent or JSON null.
                val meuSquad = if (data.has("meu_squad") && !data.isNull("meu_squad")) {
                    data.optJSONObject("meu_squad")
                } else null
                if (ordens.length() > 0) {
                    // Only the newest order in the batch is shown; earlier ones in the same
                    // response are skipped.
                    val ultima = ordens.getJSONObject(ordens.length() - 1)
                    runOnUiThread {
                        // Re-checked on the UI thread because the activity may have closed during
                        // the request.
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

    companion object {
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
            // A blank body becomes "{}". It has no "ok" field, so the caller treats it as a
            // failure. Unparseable text returns null, while connection errors propagate to the
            // caller's catch.
            val safe = if (text.isBlank()) "{}" else text
            conn.disconnect()
            return try { JSONObject(safe.trim()) } catch (_: Exception) { null }
        }
    }
}
