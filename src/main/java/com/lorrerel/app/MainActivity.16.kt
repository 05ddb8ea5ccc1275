package com.lorrerel.app

import android.content.Context
import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon

class MainActivity : AppCompatActivity() {

    private var isStaffMap: Boolean = false

    @Volatile
    var mapUiActive: Boolean = false

    lateinit var mapView: MapView

    // Executor das chamadas de rede do mapa
    val mapNetExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val zoneOverlays = mutableListOf<Polygon>()
    private val zoneRotuloMarkers = mutableListOf<Marker>()

    private fun buscarSquadsMapa() {
        // The staff map never shows squads, so neither the cache nor the network is used.
        if (isStaffMap) return
        if (!mapUiActive || isFinishing || isDestroyed) return
        val p = getSharedPreferences("havok", Context.MODE_PRIVATE)
        // Without a saved token nothing is drawn, not even the cached list.
        val token = p.getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return
        // The cached list is drawn first so the map fills at once. The network result below
        // replaces it when it arrives.
        aplicarCacheListaSeExistir(idJogo, "squads") { cached ->
            val squads = ArrayList<JSONObject>()
            for (i in 0 until cached.length()) {
                val s = cached.optJSONObject(i) ?: continue
                squads.add(s)
            }
            renderSquadsMapa(squads)
        }
        val act = this
        mapNetExecutor.submit {
            // Checked again on the worker thread because the activity may have left the map or
            // finished while the task was queued.
            if (!act.mapUiActive || act.isFinishing || act.isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(act).trimEnd('/')
                val url = URL("$base/api/comando/squads_listar.php")
                val payload = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)

                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 5000
                    readTimeout = 5000
                }

                // `use` closes the writer, which flushes the payload before the response is read.
                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                val body = HavokHttp.readResponseBodyUtf8(conn)
                conn.disconnect()
                val json = JSONObject(body.trim())
                // When "ok" is false, the map keeps whatever the cache drew.
                if (!json.optBoolean("ok", false)) return@submit

                val arr = json.optJSONArray("squads") ?: JSONArray()
                val lista = ArrayList<JSONObject>()
                for (i in 0 until arr.length()) {
                    // `getJSONObject` throws on an entry that is not an object. The catch then
                    // drops the whole response, and the cache is not updated.
                    lista.add(arr.getJSONObject(i))
                }
                // The cache is written before rendering, so the next visit starts from this list.
                act.salvarCacheLista("squads", idJogo, arr)
                act.renderSquadsMapa(lista)
            } catch (e: Exception) {
                // Falhas de rede são ignoradas
            }
        }
    }

    // ==========================
    // Zonas (áreas) do jogo
    // ==========================

    private fun renderZonasMapa(lista: List<JSONObject>) {
        // The render calls arrive from the network thread, so the overlay work is moved onto the
        // UI thread.
        runOnUiThreadWhenMapReadyForMarkers {
            // limpar overlays antigos
            zoneOverlays.forEach { mapView.overlays.remove(it) }
            zoneOverlays.clear()
            zoneRotuloMarkers.forEach { mapView.overlays.remove(it) }
            zoneRotuloMarkers.clear()

            // Guarda rótulos para desenhar depois dos polígonos
            val labels = mutableListOf<Triple<GeoPoint, String, Int>>()

            for (z in lista) {
                val formato = z.optString("formato", "circulo")
                val corCfg = z.optString("cor", "#3388ff")
                val marcadorColor = parseZonaColor(corCfg)
                // Alpha 48 of 255 is about 19% opacity, so the fill stays see-through while the
                // stroke keeps full color.
                val fillColor = Color.argb(48, Color.red(marcadorColor), Color.green(marcadorColor), Color.blue(marcadorColor))
                val strokeWidth = 4f

                if (formato == "poligono") {
                    // Aceita coordenadas como JSONArray ou JSONObject (também vindos como texto)
                    val coordsRaw = z.opt("coordenadas")
                    val coordsObj: Any? = when (coordsRaw) {
                        is String -> {
                            if (coordsRaw.isBlank()) null else {
                                try {
                                    val s = coordsRaw.trimStart()
                                    // Leading spaces are trimmed only to pick the parser. The
                                    // original string is what gets parsed.
                                    if (s.startsWith("[")) JSONArray(coordsRaw) else JSONObject(coordsRaw)
                                } catch (_: Exception) { null }
                            }
                        }
                        else -> coordsRaw
                    }

                    val pontos = ArrayList<GeoPoint>()
                    when (coordsObj) {
                        is JSONArray -> {
                            // Formato: [ {lat:..., lng:...}, ... ] ou [ [lat,lng], ... ]
                            for (i in 0 until coordsObj.length()) {
                                val o = coordsObj.optJSONObject(i)
                                if (o != null) {
                                    // "lat" takes priority over "latitude". A point missing either
                                    // coordinate is skipped.
                                    val lat = o.optDoubleOrNull("lat") ?: o.optDouble("latitude", Double.NaN)
                                    val lng = o.optDoubleOrNull("lng") ?: o.optDouble("longitude", Double.NaN)
                                    if (!lat.isNaN() && !lng.isNaN()) pontos.add(GeoPoint(lat, lng))
                                } else {
                                    val a = coordsObj.optJSONArray(i)
                                    if (a != null && a.length() >= 2) {
                                        val lat = a.optDouble(0, Double.NaN)
                                        val lng = a.optDouble(1, Double.NaN)
                                        if (!lat.isNaN() && !lng.isNaN()) pontos.add(GeoPoint(lat, lng))
                                    }
                                }
                            }
                        }
                        is JSONObject -> {
                            // Formato: {"pontos": [[lat,lng], ...]}
                            val arr = coordsObj.optJSONArray("pontos")
                            if (arr != null) {
                                for (i in 0 until arr.length()) {
                                    val a = arr.optJSONArray(i) ?: continue
                                    if (a.length() < 2) continue
                                    val lat = a.optDouble(0, Double.NaN)
                                    val lng = a.optDouble(1, Double.NaN)
                                    if (!lat.isNaN() && !lng.isNaN()) pontos.add(GeoPoint(lat, lng))
                                }
                            }
                        }
                    }

                    // A zone with fewer than 3 valid points is skipped silently and gets no label.
                    if (pontos.size >= 3) {
                        val poly = Polygon().apply {
                            points = ArrayList(pontos)
                            setFillColor(fillColor)
                            setStrokeColor(marcadorColor)
                            setStrokeWidth(strokeWidth)
                        }
                        // insere logo após o primeiro overlay, na ordem das zonas
                        mapView.overlays.add(1 + zoneOverlays.size, poly)
                        zoneOverlays.add(poly)
                        val centro = polygonCentroid(pontos)
                        labels.add(Triple(centro, textoRotuloZona(z), marcadorColor))
                    }
                } else {
                    // círculo
                    val coordsObj = z.optJSONObject("coordenadas")
                    val coordsJson = when {
                        coordsObj != null -> coordsObj
                        z.opt("coordenadas") is String -> {
                            val s = z.optString("coordenadas")
                            try { JSONObject(s) } catch (_: Exception) { null }
                        }
                        else -> null
                    } ?: z

                    val lat = coordsJson.optDoubleOrNull("lat") ?: coordsJson.optDouble("latitude", Double.NaN)
                    val lng = coordsJson.optDoubleOrNull("lng") ?: coordsJson.optDouble("longitude", Double.NaN)

                    val raio = z.optDouble("raio", 0.0)

                    // A missing or non-positive "raio" makes the circle zone skip, label included.
                    if (!lat.isNaN() && !lng.isNaN() && raio > 0.0) {
                        // Polygon.pointsAsCircle recebe metros
                        val circulo = Polygon.pointsAsCircle(GeoPoint(lat, lng), raio)
                        val poly = Polygon().apply {
                            points = circulo
                            setFillColor(fillColor)
                            setStrokeColor(marcadorColor)
                            setStrokeWidth(strokeWidth)
                        }
                        mapView.overlays.add(1 + zoneOverlays.size, poly)
                        zoneOverlays.add(poly)
                        labels.add(Triple(GeoPoint(lat, lng), textoRotuloZona(z), marcadorColor))
                    }
                }
            }

            // The labels are appended at the end so every marker sits above all zone polygons.
            for ((centro, text, tint) in labels) {
                val m = Marker(mapView).apply {
                    position = centro
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = linhaRotuloDrawable(text, tint)
                    title = text
                    snippet = "Zona"
                    infoWindow = havokInfoWindow()
                }
                mapView.overlays.add(m)
                zoneRotuloMarkers.add(m)
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarZonasMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val p = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = p.getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return
        aplicarCacheListaSeExistir(idJogo, "zonas") { cached ->
            val zonas = ArrayList<JSONObject>()
            for (i in 0 until cached.length()) {
                val z = cached.optJSONObject(i) ?: continue
                zonas.add(z)
            }
            renderZonasMapa(zonas)
        }
        val act = this
        mapNetExecutor.submit {
            if (!act.mapUiActive || act.isFinishing || act.isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(act)
                val url = URL("$base/api/mapa/listar_zonas_app.php")
                val payload = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)

                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 5000
                    readTimeout = 5000
                }

                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                val body = HavokHttp.readResponseBodyUtf8(conn)
                conn.disconnect()
                val json = JSONObject(body.trim())
                if (!json.optBoolean("ok", false)) return@submit

                val arr = json.optJSONArray("zonas") ?: JSONArray()
                val lista = ArrayList<JSONObject>()
                // Any non-object entry throws here, so the whole zone list is discarded and the
                // cache is kept.
                for (i in 0 until arr.length()) lista.add(arr.getJSONObject(i))
                act.salvarCacheLista("zonas", idJogo, arr)
                act.renderZonasMapa(lista)
            } catch (_: Exception) {
            }
        }
    }

    private fun parseZonaColor(cor: String): Int {
        val c = cor.trim()
        // Se vier como hex
        if (c.startsWith("#")) {
            // Longer hex is cut to its last six digits, which drops alpha: "#80FF0000" becomes
            // "#FF0000". Any value that fails to parse falls back to "#3388ff".
            return try { Color.parseColor(if (c.length == 7) c else "#" + c.takeLast(6)) } catch (_: Exception) { Color.parseColor("#3388ff") }
        }
        val low = c.lowercase(Locale.ROOT)
        return when (low) {
            "red" -> Color.RED
            "blue" -> Color.BLUE
            "green" -> Color.GREEN
            "yellow" -> Color.YELLOW
            "orange" -> Color.parseColor("#FF9800")
            else -> try { Color.parseColor("#$c") } catch (_: Exception) { Color.parseColor("#3388ff") }
        }
    }
}
