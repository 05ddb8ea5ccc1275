package com.lorrerel.app

import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// This file shows part of the MainActivity class. This part renders the mission and squad
// markers on the map, applies and saves their cached lists, and loads them from the network.
// Members used here, declared in other parts:
//   fun refreshLayerVisibility()
//   private fun encurtarRotulo(text: String, maxLen: Int): String
//   private fun textoRotuloMissaoMapa(m: JSONObject): String
//   fun registrarRotuloMarker(s: String, s1: String, i: Int = 0)
//   fun setMarkerIconBaseWithRotulo(mk: Marker, key: String, baseIcon: Drawable)
//   private fun getJogoIdAtual(): Int
//   private fun squadMarkerIcon(corHex: String): Drawable
//   fun havokMissionIconPlaceholder(): Drawable
//   private fun normalizarCorSlug(corSlug: String): String
//   private fun missionIconUrl(baseUrl: String, tipo: String, categoria: String, corSlug: String): String
//   private fun loadMissionIconAndSet(mk: Marker, iconUrl: String, key: String)
//   fun havokInfoWindow(map: Map<String, JSONObject>? = null, map1: Map<String, JSONObject>? = null, function: (() -> Unit)? = null, i: Int = 0): HavokInfoWindow
//   private fun salvarCacheLista(tipo: String, idJogo: Int, lista: JSONArray)
//   private fun aplicarCacheListaSeExistir(idJogo: Int, tipo: String, apply: (JSONArray) -> Unit)
//   fun runOnUiThreadWhenMapReadyForMarkers(action: () -> Unit)
//   private class MapMarkerRotuloMeta
class MainActivity : AppCompatActivity() {

    lateinit var mapView: MapView
    lateinit var mapController: IMapController
    val missionMarkers = mutableMapOf<String, Marker>()
    private val missionData = mutableMapOf<String, JSONObject>()
    private val squadMarkers = mutableMapOf<String, Marker>()
    private var pendingFocusMissaoId = 0
    /**
     * Written on the UI thread and read from mapNetExecutor, hence volatile.
     */
    @Volatile
    var mapUiActive = false
    private val markerRotuloMeta = mutableMapOf<String, MapMarkerRotuloMeta>()
    /**
     * Single thread, so map requests run one at a time in submit order.
     */
    val mapNetExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Limpa os marcadores de missões e desenha a lista na UI thread, quando o mapa estiver pronto. */
    private fun renderMissoesMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            missionMarkers.values.forEach { mapView.overlays.remove(it) }
            missionMarkers.clear()
            missionData.clear()
            // Only mission label entries are dropped; squad entries under "squad_" keys stay valid
            // across a mission redraw.
            markerRotuloMeta.keys.removeAll { it.startsWith("missao_") }
            val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
            for (m in lista) {
                val lat = (m.opt("lat") ?: m.opt("latitude")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                val lng = (m.opt("lng") ?: m.opt("longitude")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                if (lat.isNaN() || lng.isNaN() || lat < -90 || lat > 90 || lng < -180 || lng > 180) continue
                val tipo = m.optString("tipo", "")
                val categoria = m.optString("categoria", "normal")
                // A mission without id gets key "missao_0"; focarMissaoNoMapa never targets it
                // because it rejects ids <= 0.
                val missaoKey = "missao_${m.optInt("id", 0)}"
                missionData[missaoKey] = m
                val corSlug = m.optString("cor_slug", m.optString("exercito_cor_slug", "verde"))
                val corNorm = normalizarCorSlug(corSlug)
                registrarRotuloMarker(missaoKey, textoRotuloMissaoMapa(m))
                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lng)
                    title = ""
                    // The snippet carries the lookup key, not display text; the info window is
                    // given missionData to resolve it.
                    snippet = missaoKey
                    infoWindow = havokInfoWindow(missionData)
                    setMarkerIconBaseWithRotulo(this, missaoKey, havokMissionIconPlaceholder())
                }
                mapView.overlays.add(marker)
                missionMarkers[missaoKey] = marker
                val iconUrl = missionIconUrl(baseUrl, tipo, categoria, corNorm)
                loadMissionIconAndSet(marker, iconUrl, missaoKey)
            }
            // Run after all markers are added, so the current layer visibility also applies to the
            // new set.
            refreshLayerVisibility()
            mapView.invalidate()
            // The pending focus is cleared only once its marker exists, so a later redraw can
            // still focus it.
            if (pendingFocusMissaoId > 0 && focarMissaoNoMapa(pendingFocusMissaoId)) {
                pendingFocusMissaoId = 0
            }
        }
    }

    private fun focarMissaoNoMapa(idMissao: Int): Boolean {
        if (idMissao <= 0) return false
        val key = "missao_$idMissao"
        val marker = missionMarkers[key] ?: return false
        mapController.setZoom(17.0)
        mapController.setCenter(marker.position)
        marker.showInfoWindow()
        return true
    }

    /** Tenta usar cache de missões para este jogo e desenhar no mapa. */
    private fun aplicarCacheMissoesSeExistir(jogoId: Int) {
        aplicarCacheListaSeExistir(jogoId, "missoes") { arr ->
            val lista = (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx) }
            renderMissoesMapa(lista)
        }
    }

    /** Busca na rede (background), salva cache e desenha. Se falhar, usa cache se existir. Só quando a activity não está finalizando/destruída. */
    private fun buscarMissoesMapa() {
        if (!mapUiActive) return
        if (isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // Without a token nothing is drawn, not even cached missions.
        val token = prefs.getString("token", null) ?: return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) {
            return
        }
        // Cached missions are drawn first so the map is filled before the request finishes; a
        // successful response redraws over them.
        aplicarCacheMissoesSeExistir(jogoId)
        mapNetExecutor.submit {
            // Rechecked on the executor thread because the activity may stop or finish between
            // submit and execution.
            if (!mapUiActive) return@submit
            if (isFinishing || isDestroyed) return@submit
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val url = URL("$baseUrl/api/mapa/missoes_listar_app.php")
                val body = JSONObject().put("token", token).put("id_jogo", jogoId).toString()
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 5000
                    readTimeout = 5000
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
                val raw = HavokHttp.readResponseBodyUtf8(conn)
                conn.disconnect()
                // An unparseable body is treated like a failed request and shows cached missions
                // instead.
                val json = try { JSONObject(raw.trim()) } catch (_: Exception) {
                    aplicarCacheMissoesSeExistir(jogoId)
                    return@submit
                }
                if (json.optBoolean("ok", false)) {
                    val arr = json.optJSONArray("missoes") ?: JSONArray()
                    // getJSONObject throws on a non-object element, which lands in the outer catch
                    // and falls back to cache. The cache path uses optJSONObject and just skips
                    // such elements.
                    val lista = (0 until arr.length()).mapNotNull { arr.getJSONObject(it) }
                    // The raw array is saved before rendering, so the next cache read sees exactly
                    // what the server sent.
                    salvarCacheLista("missoes", jogoId, arr)
                    renderMissoesMapa(lista)
                } else {
                    aplicarCacheMissoesSeExistir(jogoId)
                }
            } catch (_: Exception) {
                aplicarCacheMissoesSeExistir(jogoId)
            }
        }
    }

    /** Snippet: nome da equipe, posição, operadores e missões. */
    private fun montarSnippetSquad(s: JSONObject, lat: Double, lng: Double): String {
        val sb = StringBuilder()
        val nomeEquipe = s.optString("nome_equipe", "").trim()
        if (nomeEquipe.isNotEmpty()) sb.append("Nome da equipe: $nomeEquipe\n")
        // Locale.US keeps the decimal point regardless of device locale, e.g. 1.5 gives
        // "1.500000".
        sb.append(String.format(Locale.US, "Posição: %.6f, %.6f\n", lat, lng))
        val operadores = s.optJSONArray("operadores")
        if (operadores != null && operadores.length() > 0) {
            sb.append("\nOperadores:\n")
            for (i in 0 until operadores.length()) {
                val op = operadores.optJSONObject(i) ?: continue
                val nome = op.optString("nome", "").trim().ifEmpty { "—" }
                val spec = op.optString("especialidade", "").trim().ifEmpty { "—" }
                val equipe = op.optString("equipe", "").trim().ifEmpty { "—" }
                sb.append("• $nome — $spec / $equipe\n")
            }
        }
        val missoes = s.optJSONArray("missoes")
        if (missoes != null && missoes.length() > 0) {
            sb.append("\nMissões:\n")
            for (i in 0 until missoes.length()) {
                val m = missoes.optJSONObject(i) ?: continue
                val titulo = m.optString("titulo", "").trim().ifEmpty { "—" }
                val tipo = m.optString("tipo", "").trim()
                sb.append("• $titulo")
                if (tipo.isNotEmpty()) sb.append(" ($tipo)")
                sb.append("\n")
            }
        }
        // Drops the trailing newline left by the last appended line.
        return sb.toString().trimEnd()
    }

    /** Desenha marcadores das squads no mapa. Filtra squads sem localização válida. */
    private fun renderSquadsMapa(lista: List<JSONObject>) {
        runOnUiThreadWhenMapReadyForMarkers {
            squadMarkers.values.forEach { mapView.overlays.remove(it) }
            squadMarkers.clear()
            markerRotuloMeta.keys.removeAll { it.startsWith("squad_") }
            for (s in lista) {
                // Squads try "latitude" before "lat", the reverse of the mission order.
                val lat = (s.opt("latitude") ?: s.opt("lat")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                val lng = (s.opt("longitude") ?: s.opt("lng")).let { (it as? Number)?.toDouble() ?: (it as? String)?.toDoubleOrNull() } ?: continue
                if (lat.isNaN() || lng.isNaN() || lat < -90 || lat > 90 || lng < -180 || lng > 180) continue
                val id = s.optInt("id", 0)
                val key = "squad_$id"
                // A blank name falls back to the id: id 7 gives "SQD-7", id 0 gives "Squad".
                val nome = s.optString("nome", "").trim().ifEmpty { if (id > 0) "SQD-$id" else "Squad" }
                val cor = s.optString("cor_hex", "#4285F4")
                val rotulo = encurtarRotulo(nome, 12)
                registrarRotuloMarker(key, rotulo)
                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lng)
                    title = nome
                    snippet = montarSnippetSquad(s, lat, lng)
                    infoWindow = havokInfoWindow()
                    setMarkerIconBaseWithRotulo(this, key, squadMarkerIcon(cor))
                }
                mapView.overlays.add(marker)
                squadMarkers[key] = marker
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

}
