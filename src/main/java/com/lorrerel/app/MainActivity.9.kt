package com.lorrerel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.min
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {

    private lateinit var mapView: MapView

    /** Markers de missões no mapa, por key. */
    private val missionMarkers = mutableMapOf<String, Marker>()

    /** Evita repostar markers de checkpoints/missões quando a tela de mapa está inativa. */
    @Volatile private var mapUiActive: Boolean = false

    private fun squadMarkerIcon(corHex: String): Drawable {
        val fillColor = try {
            android.graphics.Color.parseColor(
                if (corHex.startsWith("#") && corHex.length >= 4) corHex else "#4285F4"
            )
        } catch (_: Exception) { 0xFF4285F4.toInt() }
        // 26dp in pixels, e.g. 72 at density 2.75; never below 1, since createBitmap rejects zero.
        val sizePx = (26 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val drawable = SquadMapMarkerDrawable(fillColor)
        drawable.setBounds(0, 0, sizePx, sizePx)
        // The custom drawable is rendered once into a fixed-size bitmap for the marker.
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        return BitmapDrawable(resources, bitmap).apply { setBounds(0, 0, sizePx, sizePx) }
    }

    private fun missionOfflineFallbackIcon(sizePx: Int): Drawable {
        // Throws if neither resource exists. mutate() keeps changes from reaching other drawables
        // of the same resource.
        return (ContextCompat.getDrawable(this, R.drawable.marker_jogo)
            ?: ContextCompat.getDrawable(this, R.drawable.marker_checkpoint)!!).mutate()
            .also { it.setBounds(0, 0, sizePx, sizePx) }
    }

    private fun normalizarCorSlug(corSlug: String): String {
        val slug = corSlug.trim().lowercase(Locale.ROOT)
        // Blank or unknown slugs become "verde", so the URL colour segment is always one of seven
        // values.
        if (slug.isBlank()) return "verde"
        val aliases = setOf("vermelho", "azul", "verde", "amarelo", "laranja", "roxo", "rosa")
        return if (slug in aliases) slug else "verde"
    }

    fun havokMissionIconPlaceholder(): Drawable = missionOfflineFallbackIcon(
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics).toInt()
    )

    private fun missionIconUrl(base: String, tipo: String, categoria: String, corSlug: String): String {
        val corSegura = normalizarCorSlug(corSlug)
        // Only spaces are replaced, e.g. "Tomada Objetivo" -> "tomada_objetivo".
        val tipoNorm = tipo.lowercase(Locale.ROOT).replace(" ", "_")
        // Advanced missions use .svg and default to "cadeada"; all others use .png and default to
        // "especial".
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
        // The name depends only on the URL's hash, so the same URL always maps to the same file.
        return File(dir, "${Integer.toHexString(url.hashCode())}.png")
    }

    private fun saveMissionIconCache(url: String, bmp: Bitmap) {
        try {
            // PNG ignores the quality value. Failures are swallowed, so caching is best-effort.
            FileOutputStream(missionIconCacheFile(url)).use { out ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
        } catch (_: Exception) { }
    }

    private fun loadMissionIconFromCache(url: String, size: Int): Drawable? {
        val file = missionIconCacheFile(url)
        // An empty file counts as a miss.
        if (!file.exists() || file.length() <= 0L) return null
        return try {
            val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: return null
            val scaled = if (bmp.width == size && bmp.height == size) {
                bmp
            } else {
                // The source is recycled only after a new scaled copy exists; a same-size bitmap
                // is used as is.
                Bitmap.createScaledBitmap(bmp, size, size, true).also { bmp.recycle() }
            }
            BitmapDrawable(resources, scaled).apply { setBounds(0, 0, size, size) }
        } catch (_: Exception) { null }
    }

    private fun checkpointIconUrl(base: String, icone: String?): String {
        val iconId = (icone ?: "").trim()
        // Only icon_01..icon_12 pass; anything else gives "", which makes URL() throw and leads to
        // the fallback.
        if (!Regex("^icon_(0[1-9]|1[0-2])$").matches(iconId)) return ""
        return "$base/assets/icons/checkpoints/$iconId.png"
    }

    private fun checkpointColorForIcon(iconId: String?): Int {
        val id = (iconId ?: "").trim()
        // 0 means "no tint" for checkpointFallbackIcon.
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
        // Built on the calling thread before the worker starts, so the worker only posts it.
        val fallback = checkpointFallbackIcon(iconId, size)
        Thread {
            // State can change between scheduling and running the thread, so the entry guard is
            // repeated here.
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
                        // Fit inside a size×size square, keeping aspect ratio and centring. E.g.
                        // size 78, image 156×104: scale 0.5, drawn 78×52, top offset 13.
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
                        runOnUiThreadWhenMapReadyForMarkers {
                            if (mapUiActive && missionMarkers[key] === mk) {
                                mk.setIcon(drawable)
                                mapView.invalidate()
                            }
                        }
                        ok = true
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {
            }
            // Non-2xx status or any exception leaves ok false and shows the tinted fallback.
            if (!ok) {
                runOnUiThreadWhenMapReadyForMarkers {
                    if (mapUiActive && missionMarkers[key] === mk) {
                        mk.setIcon(fallback)
                        mapView.invalidate()
                    }
                }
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
        // A trailing '/' is removed so "$base/assets" never has a double slash.
        val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics).toInt()
        val fallbackIcon = missionOfflineFallbackIcon(size)
        fun setLoadedIcon(drawable: Drawable) {
            setMarkerIconBaseWithRotulo(mk, key, drawable)
            mapView.invalidate()
        }

        val cachedPrimary = loadMissionIconFromCache(iconUrl, size)
        // A cache hit is used only while the marker is still registered; otherwise the network
        // path runs and its result is dropped for a missing key.
        if (cachedPrimary != null && missionMarkers.containsKey(key)) {
            setLoadedIcon(cachedPrimary)
            return
        }

        // Fallback chain: primary URL (cache, then network), then the generic URL (cache, then
        // network), then the bundled drawable.
        val onPrimaryFailure = {
            val fallbackUrl = missionFallbackIconUrl(baseUrl)
            val cachedFallback = loadMissionIconFromCache(fallbackUrl, size)
            if (cachedFallback != null && missionMarkers.containsKey(key)) {
                setLoadedIcon(cachedFallback)
            } else {
                loadMissionIconAndSetTryLoad(this, size, key, fallbackUrl, { d ->
                    if (mapUiActive && missionMarkers.containsKey(key)) {
                        // The generic-URL image goes straight onto the marker, not through
                        // setMarkerIconBaseWithRotulo.
                        mk.setIcon(d)
                        mapView.invalidate()
                    }
                }, {
                    if (mapUiActive && missionMarkers.containsKey(key)) {
                        mk.setIcon(fallbackIcon)
                        mapView.invalidate()
                    }
                })
            }
        }

        loadMissionIconAndSetTryLoad(this, size, key, iconUrl, { d -> setMarkerIconBaseWithRotulo(mk, key, d) }, onPrimaryFailure)
    }

    /**
     * Both callbacks are posted through runOnUiThreadWhenMapReadyForMarkers; onSuccess is dropped
     * once the map is inactive or the key is gone.
     */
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
                        // Saves the already-scaled square bitmap, so a later cache read at the
                        // same size skips rescaling.
                        saveMissionIconCache(url, out)
                        activity.runOnUiThreadWhenMapReadyForMarkers {
                            if (activity.mapUiActive && activity.missionMarkers.containsKey(key)) {
                                onSuccess(drawable)
                            }
                        }
                        ok = true
                    }
                }
            } catch (_: Exception) {
            } finally {
                // disconnect runs on every path, with its own errors ignored.
                try { conn?.disconnect() } catch (_: Exception) { }
            }
            if (!ok) onFail?.let { activity.runOnUiThreadWhenMapReadyForMarkers(it) }
        }.start()
    }

}
