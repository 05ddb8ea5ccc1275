package com.lorrerel.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caverock.androidsvg.SVG
import com.lorrerel.app.lora.HavokLoraForegroundHelper
import com.lorrerel.app.voice.HavokVoiceFabController
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {

    private val loraMapHandler = Handler(Looper.getMainLooper())
    private var loraMapRunnable: Runnable? = null
    /**
     * Volatile because worker threads read this flag to abandon work once the map UI is gone.
     */
    @Volatile
    private var mapUiActive = false
    private lateinit var mapNetExecutor: ExecutorService
    var voiceFabController: HavokVoiceFabController? = null

    private var isStaffMap = false
    private var gpsServiceStarted = false
    private var loraServiceStarted = false
    private val PERMISSION_REQUEST_STAFF_LOCATION = 1001
    private val CAMERA_PERMISSION_REQUEST_CODE = 1003
    private var isGmMap       = false

    // ── Mercenary mission type icons (/assets/icons/mercenarios/ on the API host) ──

    fun mercMissionIconUrl(baseUrl: String, tipo: String): String {
        // Normalizes the type before matching, so " Sabotagem " becomes "sabotagem". Unknown keys
        // become the file name as they are, and a blank type falls back to "reconhecimento".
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
        // The icon is a 26dp square; at density 2.0 this gives 52 px.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics
        ).toInt()
        Thread {
            // Checked again inside the thread because the activity can finish between scheduling
            // and running.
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
                                // An SVG without a positive document size yields no bitmap, so the
                                // marker keeps its current icon.
                                if (svgW > 0f && svgH > 0f) {
                                    val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
                                    val canvas = Canvas(out)
                                    // Each axis is scaled on its own, so a non-square SVG is
                                    // stretched to fill the square. A 52×26 document at px 52
                                    // gives scaleX 1 and scaleY 2.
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
                        // Raster icons of any size are forced to the same px square as SVG ones.
                        val scaled = Bitmap.createScaledBitmap(bmp, px, px, true) ?: return@Thread
                        val drawable = BitmapDrawable(resources, scaled)
                        drawable.setBounds(0, 0, px, px)
                        runOnUiThreadWhenMapReadyForMarkers {
                            if (isFinishing || isDestroyed) return@runOnUiThreadWhenMapReadyForMarkers
                            if (key.startsWith("merc:")) {
                                val m = mercenaryMarkers[key.removePrefix("merc:")]
                                // The drawable is cached only if the registered marker is still
                                // this same instance, so a marker replaced meanwhile does not
                                // receive an outdated icon.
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
                // The body is read only for 2xx responses; any other status is treated as no data.
                val raw: String? = if (code in 200..299) HavokHttp.readResponseBodyUtf8(conn) else null
                conn.disconnect()
                if (raw == null) {
                    // Every failure path still passes through runOnUiThreadWhenMapReadyForMarkers
                    // with an empty block, just as the success path passes through
                    // aplicarCentroEJogo.
                    runOnUiThreadWhenMapReadyForMarkers { }
                    return@submit
                }
                val trimmed = raw.trim()
                // A literal "null" body is treated the same as an empty one.
                if (trimmed == "null" || trimmed.isEmpty()) {
                    runOnUiThreadWhenMapReadyForMarkers { }
                    return@submit
                }
                val obj = try {
                    JSONObject(trimmed)
                } catch (_: Exception) {
                    runOnUiThreadWhenMapReadyForMarkers { }
                    return@submit
                }
                // NaN defaults make a missing or non-numeric coordinate fail the check below.
                val lat = obj.optDouble("latitude", Double.NaN)
                val lng = obj.optDouble("longitude", Double.NaN)
                val nome = obj.optString("nome", "Jogo")
                // Validate coordinates before using them
                if (!lat.isNaN() && !lng.isNaN() && lat in -90.0..90.0 && lng in -180.0..180.0) {
                    aplicarCentroEJogo(lat, lng, nome)
                } else {
                    runOnUiThreadWhenMapReadyForMarkers { }
                }
            } catch (_: Exception) {
                runOnUiThreadWhenMapReadyForMarkers { }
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

        // Either fine or coarse location counts as granted.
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

        // Permission is checked again instead of reading grantResults, so granting only coarse
        // location still starts tracking.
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

        // grantResults can be empty when the request is interrupted; only the first entry is read.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                iniciarLeituraQrCamera()
            }
        }
    }

    private fun iniciarServicoGps() {
        // The flag is set after the helper is called, so later calls on this activity do nothing.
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
        // The pending runnable is removed first so repeat calls never run two loops. It is also
        // removed when no game is set or the map is GM or staff, which stops updates.
        loraMapRunnable?.let { loraMapHandler.removeCallbacks(it) }
        if (getJogoIdAtual() <= 0 || isGmMap || isStaffMap) return
        val r = Runnable {
            atualizarCamadaLoraMapa()
            // The first update runs right away and then repeats every 30 s. Each run reposts
            // through the field, so removing that runnable ends the cycle.
            loraMapRunnable?.let { loraMapHandler.postDelayed(it, 30_000L) }
        }
        loraMapRunnable = r
        loraMapHandler.post(r)
    }

}
