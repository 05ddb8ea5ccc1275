package com.lorrerel.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {

    private lateinit var mapView: MapView

    private var jogoMarker: Marker? = null
    private var operadorLocationOverlay: OperadorLocationOverlay? = null
    private var locationManager: LocationManager? = null

    private var quadrantConfig: QuadrantConfig? = null

    @Volatile
    private var mapUiActive = false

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
        val tv = findViewById<TextView>(R.id.havok_alerta_ferido_distancia) ?: return
        val aativo = this
        val latOpL = latOp
        val lngOpL = lngOp
        val distView = tv
        Thread {
            if (!aativo.mapUiActive || aativo.isFinishing || aativo.isDestroyed) return@Thread
            try {
                val lm = aativo.locationManager ?: aativo.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                val net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                val loc = (if (net != null && (gps == null || net.time > gps.time)) net else gps) ?: run {
                    aativo.runOnUiThread {
                        if (!aativo.mapUiActive || aativo.isFinishing || aativo.isDestroyed) return@runOnUiThread
                        distView.text = "Ative a localização para ver distância e direção."
                        distView.visibility = View.VISIBLE
                    }
                    return@Thread
                }
                val lat = loc.latitude
                val lng = loc.longitude
                val results = FloatArray(1)
                Location.distanceBetween(lat, lng, latOpL, lngOpL, results)
                val meters = results[0].toDouble()
                val distanceStr = when {
                    meters >= 1000 -> "".format(meters / 1000)
                    else -> "${meters.toInt()}"
                }
                // Rumo inicial (bearing) do aparelho até o ponto, em graus 0..360
                val dLng = Math.toRadians(lngOpL - lng)
                val lat1 = Math.toRadians(lat)
                val lat2 = Math.toRadians(latOpL)
                val y = sin(dLng) * cos(lat2)
                val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
                var bearing = Math.toDegrees(atan2(y, x))
                if (bearing < 0) bearing += 360
                val directions = listOf("", "", "", "", "", "", "", "")
                val direction = directions[((bearing + 22.5) / 45.0).toInt() % 8]
                aativo.runOnUiThread {
                    if (!aativo.mapUiActive || aativo.isFinishing || aativo.isDestroyed) return@runOnUiThread
                    distView.text = "Distância: $distanceStr  |  Direção: " + bearing.toInt() + "" + direction + ")"
                    distView.visibility = View.VISIBLE
                }
            } catch (_: Exception) {
                aativo.runOnUiThread {
                    if (!aativo.mapUiActive || aativo.isFinishing || aativo.isDestroyed) return@runOnUiThread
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
                val baseUrl = ApiConfig.getBaseUrl(this@MainActivity).trimEnd(*charArrayOf())
                val url = URL("$baseUrl/api/alerta_ferido/status.php?token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                val text = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                val ativo: Boolean
                val ativadoEm: String?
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

    private fun alertaFeridoAtivar() {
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
                val baseUrl = ApiConfig.getBaseUrl(this@MainActivity).trimEnd(*charArrayOf())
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
                val ok = o.optBoolean("", false)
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

}
