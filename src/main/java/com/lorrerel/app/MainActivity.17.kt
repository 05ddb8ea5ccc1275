package com.lorrerel.app

import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.isDigitsOnly
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {

    internal val checkpointMarkers = mutableMapOf<String, Marker>()

    private val propMarkers = mutableMapOf<String, Marker>()

    private val markerRotuloMeta = mutableMapOf<String, MapMarkerRotuloMeta>()

    @Volatile
    internal var mapUiActive = false

    internal lateinit var mapView: MapView

    internal val mapNetExecutor: ExecutorService =
        Executors.newFixedThreadPool(6) { r ->
            Thread(r, "HavokMapNet").apply { isDaemon = true }
        }

    private fun renderCheckpointsMapa(lista: List<JSONObject>, baseUrlIcons: String) {
        runOnUiThreadWhenMapReadyForMarkers {
            checkpointMarkers.values.forEach { mapView.overlays.remove(it) }
            checkpointMarkers.clear()
            // Rótulos de checkpoint usam o id numérico como chave.
            markerRotuloMeta.keys.removeAll { it.isDigitsOnly() }

            for (obj in lista) {
                val lat = obj.optDoubleOrNull("latitude") ?: continue
                val lon = obj.optDoubleOrNull("longitude") ?: continue
                if (!lat.isFinite() || !lon.isFinite()) continue

                val id = obj.optInt("", 0)
                val nome = obj.optString("nome", "Checkpoint")
                val icone = obj.optString("icone", "").trim()
                val idKey = id.toString()
                registrarRotuloMarker(idKey, encurtarRotulo(nome, 15))

                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lon)
                    title = nome
                    this.snippet = "Checkpoint"
                    infoWindow = havokInfoWindow()
                    // Ícone padrão; o ícone do servidor, se houver, é aplicado depois.
                    val baseIcon = havokMarkerIcon(R.drawable.marker_checkpoint, 18)
                    setMarkerIconBaseWithRotulo(this, idKey, baseIcon)
                }
                mapView.overlays.add(marker)
                checkpointMarkers[idKey] = marker

                val iconUrl = checkpointIconUrl(baseUrlIcons, icone)
                if (iconUrl.isNotEmpty()) {
                    loadCheckpointIconAndSet(marker, iconUrl, idKey, icone)
                } else if (icone.isNotEmpty()) {
                    // Sem URL montável: ícone de fallback a partir do campo.
                    val sizePx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics
                    ).toInt()
                    if (checkpointMarkers.containsKey(idKey)) {
                        setMarkerIconBaseWithRotulo(marker, idKey, checkpointFallbackIcon(icone, sizePx))
                    }
                    mapView.invalidate()
                }
            }

            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarCheckpointsMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val sp = getSharedPreferences("havok", 0)
        val token = sp.getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId > 0) {
            aplicarCacheListaSeExistir(jogoId, "checkpoints") { arr ->
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    lista.add(o)
                }
                renderCheckpointsMapa(lista, ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/'))
            }
            mapNetExecutor.submit {
                if (!mapUiActive || isFinishing || isDestroyed) return@submit
                try {
                    val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                    val url = URL("$base/api/mapa/checkpoints_listar.php")
                    val body = JSONObject().apply {
                        put("token", token)
                        put("id_jogo", jogoId)
                    }.toString()

                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Authorization", "Bearer $token")
                        doOutput = true
                        connectTimeout = 5000
                        readTimeout = 5000
                    }
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    val response = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                    conn.disconnect()

                    val json = JSONObject(response.trim())
                    if (!json.optBoolean("", false)) return@submit

                    val arr = json.optJSONArray("checkpoints") ?: JSONArray()
                    val lista = mutableListOf<JSONObject>()
                    for (i in 0 until arr.length()) {
                        lista.add(arr.getJSONObject(i))
                    }

                    val baseUrlIcons = base.trimEnd('/')
                    salvarCacheLista("checkpoints", jogoId, arr)
                    renderCheckpointsMapa(lista, baseUrlIcons)
                } catch (_: Exception) {
                    // silêncio
                }
            }
        }
    }

    private fun renderPropsMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            propMarkers.values.forEach { mapView.overlays.remove(it) }
            propMarkers.clear()
            markerRotuloMeta.keys.removeAll { it.startsWith("prop_") }

            for (obj in lista) {
                val lat = obj.optDoubleOrNull("latitude") ?: continue
                val lon = obj.optDoubleOrNull("longitude") ?: continue
                if (!lat.isFinite() || !lon.isFinite()) continue

                val idProp = obj.optInt("", 0)
                val nome = obj.optString("nome", "").trim()
                val titulo = nome.ifEmpty { obj.optString("identificador", "Prop").ifEmpty { "Prop" } }
                val tipo = obj.optString("tipo", "").trim().ifEmpty { "checkpoint" }
                val ident2 = obj.optString("identificador", "").trim()
                val key = "prop_$idProp"
                val snippet = buildString {
                    if (tipo.isNotEmpty()) append(tipo)
                    if (ident2.isNotEmpty()) {
                        if (isNotEmpty()) append("")
                        append(ident2)
                    }
                }.ifBlank { "" }

                registrarRotuloMarker(key, encurtarRotulo(titulo, 15))

                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lon)
                    title = titulo
                    this.snippet = snippet
                    infoWindow = havokInfoWindow()
                    val vec = havokMarkerIconRaster(R.drawable.ic_mapa_props, 26)
                    setMarkerIconBaseWithRotulo(this, key, vec)
                }
                mapView.overlays.add(marker)
                propMarkers[key] = marker
            }

            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

    private fun buscarPropsMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val sp = getSharedPreferences("havok", 0)
        val token = sp.getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId > 0) {
            aplicarCacheListaSeExistir(jogoId, "props") { arr ->
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    lista.add(o)
                }
                renderPropsMapa(lista)
            }
            mapNetExecutor.submit {
                if (!mapUiActive || isFinishing || isDestroyed) return@submit
                try {
                    val base = ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/')
                    val url = URL("$base/api/props/listar_por_jogo.php")
                    val body = JSONObject().apply {
                        put("token", token)
                        put("id_jogo", jogoId)
                    }.toString()

                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        setRequestProperty("Authorization", "Bearer $token")
                        doOutput = true
                        connectTimeout = 5000
                        readTimeout = 5000
                    }
                    OutputStreamWriter(conn.outputStream).use { it.write(body) }
                    val response = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                    conn.disconnect()

                    val j = JSONObject(response.trim())
                    if (!j.optBoolean("", false)) return@submit

                    val arr = j.optJSONArray("props") ?: JSONArray()
                    salvarCacheLista("props", jogoId, arr)
                    val lista = mutableListOf<JSONObject>()
                    for (i in 0 until arr.length()) {
                        lista.add(arr.getJSONObject(i))
                    }
                    renderPropsMapa(lista)
                } catch (_: Exception) {
                    // silêncio
                }
            }
        }
    }

}
