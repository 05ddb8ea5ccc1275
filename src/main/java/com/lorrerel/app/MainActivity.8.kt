package com.lorrerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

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
class MainActivity : AppCompatActivity() {

    // ─── MAPA ─────────────────────────────────────────────────────────────────
    internal lateinit var mapView: MapView
    internal lateinit var mapController: IMapController

    private var mapCentered = false
    /** Enquanto false, não disparar carregamentos nem toques no mapa. */
    @Volatile
    internal var mapUiActive = false
    private val handler = Handler(Looper.getMainLooper())

    private var jogoMarker: Marker? = null
    private var jogoPulseOverlay: JogoPulseOverlay? = null
    private var pendingFocusMissaoId: Int = 0
    private var aguardeFallbackRunnable: Runnable? = null

    /** Loop do som de alerta ferido no mapa: bipe de ambulância a cada 2,5 s até desativar. */
    private var alertaToneGenerator: ToneGenerator? = null
    private var alertaSomLoopRunnable: Runnable? = null

    /** Último valor conhecido de "ativado em" do alerta ferido (limpo ao desativar). */
    private var alertaFeridoLastAtivadoEm: String? = null

    private fun iniciarSomAlertaFeridoLoop() {
        // Only one loop runs at a time: while the runnable is set, further calls do nothing, so
        // beeps never double up.
        if (alertaSomLoopRunnable != null) return
        if (!mapUiActive || isFinishing || isDestroyed) return
        alertaSomLoopRunnable = object : Runnable {
            override fun run() {
                // Stops if pararSomAlertaFerido has cleared the loop since this run was queued.
                if (alertaSomLoopRunnable == null) return
                if (!mapUiActive || isFinishing || isDestroyed) {
                    pararSomAlertaFerido()
                    return
                }
                try {
                    if (alertaToneGenerator == null) {
                        try {
                            // The generator is built on the first beep. The alarm stream is raised
                            // to its maximum volume first. If any step fails, the fallback raises
                            // and uses the music stream instead.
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
                    // Each beep lasts 2000 ms and the loop reposts every 2500 ms, which leaves
                    // about 0.5 s of silence between beeps. Errors while playing are swallowed, so
                    // one failed beep does not end the loop.
                    alertaToneGenerator?.startTone(93, 2000)
                } catch (_: Exception) { }
                // The loop is rescheduled only while the map UI is live. Otherwise the generator
                // is released here.
                if (mapUiActive && !isFinishing && !isDestroyed) {
                    handler.postDelayed(this, 2500L) // ~2,5 s entre bipes (como ambulância)
                } else {
                    pararSomAlertaFerido()
                }
            }
        }
        // The first beep plays on the next main-loop pass, not after the 2.5 s delay.
        handler.post(alertaSomLoopRunnable!!)
    }

    private fun pararSomAlertaFerido() {
        // Every step checks for null, so repeated calls do nothing more. Releasing the generator
        // means the next loop start builds a new one.
        alertaSomLoopRunnable?.let { handler.removeCallbacks(it) }
        alertaSomLoopRunnable = null
        try {
            alertaToneGenerator?.release()
        } catch (_: Exception) { }
        alertaToneGenerator = null
    }

    private fun alertaFeridoDesativar() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Without a saved token or a positive game id, no request is made and nothing is shown.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) return
        val activity = this
        // Network I/O runs off the main thread. UI changes go back through runOnUiThread and check
        // again that the activity is still live, since it may have closed during the request.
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
                // The token is URL-encoded. The game id is an Int and needs no encoding.
                val body = "token=${java.net.URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId"
                java.io.OutputStreamWriter(conn.outputStream).use { it.write(body) }
                // An empty body becomes "{}" and unparsable JSON becomes an empty object. Both
                // give ok = false and show the server's "erro" text or the default message.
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
                // This skips the connection-error toast below, which is reached only when an
                // exception was thrown.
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
        // A positive extra wins. A missing extra reads as 0 and falls back to the saved id, which
        // is also 0 when nothing is saved.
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
        // Only an id that came from the Intent is saved, so it becomes the fallback on later
        // opens.
        if (intent.getIntExtra("extra_jogo_id", 0) > 0) {
            getSharedPreferences("havok", MODE_PRIVATE).edit().putInt("jogo_id", jogoId).apply()
        }
        // hasExtra is checked because getDoubleExtra returns 0.0 for a missing value, and 0.0 is a
        // valid coordinate.
        var lat: Double? = if (intent.hasExtra("extra_jogo_lat")) intent.getDoubleExtra("extra_jogo_lat", 0.0) else null
        var lng: Double? = if (intent.hasExtra("extra_jogo_lng")) intent.getDoubleExtra("extra_jogo_lng", 0.0) else null
        pendingFocusMissaoId = intent.getIntExtra("extra_focus_missao_id", 0)
        // When both extras exist and are in range, neither the cache nor the API is used.
        if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
            val name = intent.getStringExtra("extra_jogo_nome") ?: "Jogo"
            aplicarCentroEJogo(lat, lng, name)
            return
        }
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val cached = lerCentroJogoCache(prefs, jogoId)
        // A cached centre shows the map at once. buscarJogoECentrar still runs afterwards to
        // refresh the name and position.
        if (cached != null) {
            centralizarMapaImediato(cached.first, cached.second)
            aplicarCentroEJogo(cached.first, cached.second, cached.third)
        }
        buscarJogoECentrar(jogoId)
    }

    private fun centralizarMapaImediato(lat: Double, lng: Double) {
        if (!::mapView.isInitialized) return
        // This returns early if mapView is not yet assigned. The work is posted to the MapView so
        // it runs from the view's queue.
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

    /**
     * This hides the waiting overlay after 3.5 s even if no centre arrives. A new call replaces
     * the previous timer.
     */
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
        // The overlay is being hidden now, so the pending fallback is no longer needed.
        aguardeFallbackRunnable?.let { handler.removeCallbacks(it) }
        aguardeFallbackRunnable = null
        findViewById<View>(R.id.havok_mapa_aguarde)?.visibility = View.GONE
    }

    /** Agenda o carregamento das camadas do mapa (missões, zonas, squads, checkpoints, etc.). */
    internal fun agendarCarregamentoCamadasMapa() {
        val act = this
        // Posted so the fetches start after the current main-loop work, such as placing the game
        // marker.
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
        // The cache key is the current game id, not a parameter. Caching is skipped when no game
        // is active.
        val jid = getJogoIdAtual()
        if (jid > 0) {
            val p = getSharedPreferences("havok", MODE_PRIVATE)
            gravarCentroJogoCache(p, jid, lat, lng, nome)
        }
        runOnUiThreadWhenMapReadyForMarkers {
            mapController.setZoom(17.0)
            mapController.setCenter(GeoPoint(lat, lng))
            // The old marker and pulse overlay are removed before adding the new one, so repeated
            // centring leaves a single game marker.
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
        // If resId cannot be loaded, this falls back to marker_operador. The !! throws if that
        // also fails.
        val drawable = ContextCompat.getDrawable(this, resId)
            ?: ContextCompat.getDrawable(this, R.drawable.marker_operador)!!
        // For example, 18 dp at density 2.0 gives a 36 × 36 px square.
        val sizePx = (sizeDp * resources.displayMetrics.density).toInt()
        drawable.setBounds(0, 0, sizePx, sizePx)
        return drawable
    }

    /** Bolinha colorida com contorno escuro, sem cauda de alfinete. */
    private fun operadorMarkerIcon(corHex: String?): Drawable {
        val color = try {
            // A null, blank or unparsable colour falls back to #2ECC71. A missing '#' is added, so
            // "FF0000" parses.
            val s = corHex?.trim().orEmpty().ifBlank { "#2ECC71" }
            Color.parseColor(if (s.startsWith("#")) s else "#$s")
        } catch (_: Exception) {
            Color.parseColor("#2ECC71")
        }
        val density = resources.displayMetrics.density
        // At density 3.0 the bitmap is 72 px with a 6 px stroke, and the radius is 36 − 6 = 30.
        // The stroke is centred on the radius, spanning 27–33 px, so it stays inside the bitmap.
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
        // The fill is drawn first, so the outline is painted over its edge.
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
        // mutate() gives this drawable its own state, so drawing it does not change other
        // drawables loaded from the same resource.
        val drawable = raw.mutate()
        // The icon is rendered into a fixed raster, for example 24 dp at density 2.0 gives 48 × 48
        // px. coerceAtLeast(1) keeps createBitmap from getting a zero size.
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, sizePx, sizePx)
        drawable.draw(canvas)
        return BitmapDrawable(resources, bitmap).apply {
            setBounds(0, 0, sizePx, sizePx)
        }
    }

}
