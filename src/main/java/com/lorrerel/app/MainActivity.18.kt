package com.lorrerel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/*
 * This part of MainActivity draws the route lines and the weather zones on the map, keeps their overlays in step,
 * and loads the icons for the weather markers.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    @Volatile
    private var mapUiActive: Boolean = false

    private val climaOverlays = mutableListOf<Polygon>()
    private val linhasOverlays = mutableListOf<Polyline>()
    private val markerRotuloMeta = mutableMapOf<String, MapMarkerRotuloMeta>()

    private val mapNetExecutor: ExecutorService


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

                val corRaw = it.optString("", "").trim()
                val corHex = try {
                    if (corRaw.startsWith("#")) {
                        val ok = if (corRaw.length < 7) "#" + corRaw.takeLast(6) else corRaw
                        Color.parseColor(ok)
                    } else Color.parseColor("")
                } catch (_: Exception) {
                    Color.parseColor("")
                }

                val line = Polyline()
                line.points = ArrayList(pts)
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
                val base = ApiConfig.getBaseUrl(this).trimEnd(*charArrayOf())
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
                if (!json.optBoolean("", false)) return@Runnable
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
                "area_emp"          -> ""
                "ataque_aereo"      -> ""
                "zona_exclusao"     -> ""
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
            markerRotuloMeta.keys.removeAll { it.startsWith("clima_") }

            val baseTrim = ApiConfig.getBaseUrl(this).trimEnd(*charArrayOf())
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

    private val climaRotuloMarkers = mutableListOf<Marker>()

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

}
