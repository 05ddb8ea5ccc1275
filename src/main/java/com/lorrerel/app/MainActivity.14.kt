package com.lorrerel.app

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {
    // ---- Mapa (osmdroid) ----
    lateinit var mapView: MapView
    private lateinit var mapController: IMapController

    private val markers = mutableMapOf<String, Marker>() // "{tipo}_{id}"
    /** Metadados de rótulo por chave do marcador. */
    private val markerRotuloMeta = mutableMapOf<String, MapMarkerRotuloMeta>()
    
    /** SSE: conexão e fallback para polling */
    private var sseConnection: java.net.HttpURLConnection? = null
    /**
     * These flags are written on the stream thread and read on the main thread, or the reverse.
     */
    @Volatile private var sseStoppedByUs = false
    @Volatile private var sseReceivedData = false
    private var sseFallbackRunnable: Runnable? = null
    
    @Volatile private var mapUiActive: Boolean = false
    private var mapCentered = false
    private val handler = Handler(Looper.getMainLooper())
    /** Inicia conexão SSE (Server-Sent Events) para atualizações de localização instantâneas */
    private fun iniciarSseLocalizacao() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val jogoId = getJogoIdAtual()
        if (jogoId <= 0) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        // pararSse sets sseStoppedByUs to true, so it has to be reset right after this call.
        // Otherwise the read loop would exit on its first line and the finally block would never
        // reconnect.
        pararSse()
        sseStoppedByUs = false
        val tipo = prefs.getString("tipo", "") ?: ""
        val baseUrl = ApiConfig.getBaseUrl(this).trimEnd('/')
        val modoParam = if (tipo == "mercenario") "&modo=mercenario" else ""
        val url = "$baseUrl/api/mapa/localizacao_stream.php?id_jogo=$jogoId&token=${java.net.URLEncoder.encode(token, "UTF-8")}$modoParam"
        val self = this@MainActivity
        sseReceivedData = false
        sseFallbackRunnable?.let { handler.removeCallbacks(it) }
        sseFallbackRunnable = Runnable {
            if (!mapUiActive || isFinishing || isDestroyed || sseReceivedData) return@Runnable
            fallbackToPolling()
        }
        // If no "localizacao" event has been parsed within 15 s of this call, the stream is
        // treated as not working and the map switches to polling. The runnable re-checks
        // sseReceivedData when it fires.
        handler.postDelayed(sseFallbackRunnable!!, 15000)
        Thread {
            // Rechecked on the worker, since the activity may have stopped between scheduling and
            // start.
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            var conn: java.net.HttpURLConnection? = null
            try {
                conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 10000
                // A read timeout of 0 blocks without limit, which suits a long-lived stream. The
                // read ends when the server closes the stream or when pararSse disconnects the
                // connection.
                conn.readTimeout = 0
                conn.setRequestProperty("Accept", "text/event-stream")
                sseConnection = conn
                val code = conn.responseCode
                if (code !in 200..299) {
                    fallbackToPolling()
                    return@Thread
                }
                java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { reader ->
                    var eventType: String? = null
                    val dataBuffer = StringBuilder()
                    while (true) {
                        val rawLine = reader.readLine() ?: break
                        // The stop flag is checked only after readLine returns. A disconnect from
                        // pararSse usually surfaces as an exception instead, and the catch skips
                        // the fallback because the flag is set.
                        if (sseStoppedByUs) break
                        val line = rawLine.trim()
                        when {
                            line.startsWith("event:") -> {
                                eventType = line.removePrefix("event:").trim()
                                // A new "event:" line discards any data lines still pending from
                                // the previous event.
                                dataBuffer.clear()
                            }
                            line.startsWith("data:") -> {
                                // Several "data:" lines in one event are joined with "\n", e.g.
                                // "data: [1" and "data: ,2]" become "[1\n,2]".
                                dataBuffer.append(if (dataBuffer.isEmpty()) "" else "\n").append(line.removePrefix("data:").trim())
                            }
                            // A blank line dispatches the pending event. Only "localizacao" with
                            // data is applied, but the buffer and type are reset either way.
                            line.isEmpty() -> {
                                if (eventType == "localizacao" && dataBuffer.isNotEmpty()) {
                                    try {
                                        val jsonStr = dataBuffer.toString()
                                        // The payload is either a bare array or an object holding
                                        // "lista". A missing "lista" yields an empty array, which
                                        // removes no markers.
                                        val arr = if (jsonStr.trimStart().startsWith("[")) {
                                            org.json.JSONArray(dataBuffer.toString())
                                        } else {
                                            val obj = org.json.JSONObject(dataBuffer.toString())
                                            obj.optJSONArray("lista") ?: org.json.JSONArray()
                                        }
                                        // This is set before the UI apply, so once any event
                                        // parses, the fallback timer does nothing.
                                        sseReceivedData = true
                                        salvarCacheOperadores(jogoId, arr, false)
                                        persistLocCursorFromLista(jogoId, arr)
                                        self.aplicarListaLocalizacoes(arr, false)
                                    } catch (e: Exception) {
                                        // Ignora JSON inválido
                                    }
                                }
                                dataBuffer.clear()
                                eventType = null
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (!sseStoppedByUs) fallbackToPolling()
            } finally {
                sseConnection = null
                try { conn?.disconnect() } catch (_: Exception) {}
                // This runs on every exit, including the non-2xx and exception paths. Unless
                // pararSse ran, a reconnect is scheduled 3 s later alongside any polling fallback.
                if (!sseStoppedByUs && mapUiActive && !isFinishing && !isDestroyed) {
                    handler.postDelayed({ iniciarSseLocalizacao() }, 3000)
                }
            }
        }.start()
    }

    /** Para conexão SSE e cancela fallback */
    private fun pararSse() {
        sseStoppedByUs = true
        sseFallbackRunnable?.let { handler.removeCallbacks(it) }
        sseFallbackRunnable = null
        try {
            sseConnection?.disconnect()
        } catch (_: Exception) {}
        sseConnection = null
    }

    /**
     * Atualiza marcadores a partir da lista recebida.
     * Não remove marcadores por ausência de campo "live"; antigos são removidos porque não foram atualizados/listados.
     * @param mergeDelta Com true: resposta parcial — só atualiza/adiciona marcadores listados; não apaga os demais.
     */
    private fun aplicarListaLocalizacoes(lista: JSONArray, mergeDelta: Boolean = false) {
        runOnUiThreadWhenMapReadyForMarkers {
            val usuarioLogadoId = getSharedPreferences("havok", MODE_PRIVATE).getInt("usuario_id", 0)
            val recebidosKeys = mutableSetOf<String>()
            for (i in 0 until lista.length()) {
                val u = lista.getJSONObject(i)
                val tipoPos = tipoPosicaoStreamMapa(u)
                val isStaff = tipoPos == "staff"
                val isMercenario = tipoPos == "mercenario"
                val id = when {
                    isStaff -> u.optInt("staff_id", 0)
                    isMercenario -> u.optInt("usuario_id", 0)
                    else -> u.optInt("usuario_id", 0)
                }
                // Entries without a positive id or without coordinates are not added to
                // recebidosKeys, so on a full update their existing marker is removed.
                if (id <= 0) continue
                // Only operator entries can be the logged-in user; a mercenary with the same
                // usuario_id is never shown as "Você".
                val isUsuarioLogado = !isStaff && !isMercenario && usuarioLogadoId == id
                val lat = u.optDouble("lat", Double.NaN)
                val lng = u.optDouble("lng", Double.NaN)
                if (lat.isNaN() || lng.isNaN()) continue
                var nome = when {
                    isUsuarioLogado -> "Você"
                    isStaff -> jsonNomeExibicao(u, "Staff")
                    isMercenario -> jsonNomeExibicao(u, "Mercenário")
                    else -> jsonNomeExibicao(u, "Operador")
                }
                if (!isStaff && !isMercenario && !isUsuarioLogado) {
                    val papel = u.optString("papel", "").lowercase()
                    when (papel) {
                        "comando" -> nome = "$nome (Comando)"
                        "subcomando" -> nome = "$nome (Subcomando)"
                    }
                }
                // The type prefix keeps a staff id and an operator id with the same number on
                // separate markers.
                val key = "${tipoPos}_$id"
                recebidosKeys.add(key)
                val rotuloRaw = textoRotuloPosicao(u, isStaff, isMercenario, isUsuarioLogado)
                val rotuloTextoMarker = rotuloRaw ?: ""
                registrarRotuloMarker(key, rotuloRaw)
                val marker = markers[key]
                val iconeBase = when {
                    isStaff -> havokMarkerIcon(R.drawable.marker_staff)
                    isMercenario -> havokMarkerIcon(R.drawable.marker_merc)
                    else -> operadorMarkerIcon(u.optString("cor_marcador", null))
                }
                if (marker == null) {
                    val novo = Marker(mapView)
                    novo.position = GeoPoint(lat, lng)
                    novo.title = nome
                    novo.snippet = ""
                    setMarkerIconBaseWithRotulo(novo, key, iconeBase)
                    novo.infoWindow = havokInfoWindow()
                    mapView.overlays.add(novo)
                    markers[key] = novo
                    if (!mapCentered && getJogoIdAtual() <= 0) {
                        mapController.setZoom(17.0)
                        mapController.setCenter(GeoPoint(lat, lng))
                        mapCentered = true
                    }
                } else {
                    // Usuário pode mover o mapa, mas os pins devem seguir sempre a posição atual.
                    marker.position = GeoPoint(lat, lng)
                    marker.title = nome
                    markerRotuloMeta[key]?.let { meta ->
                        meta.rotulo = rotuloTextoMarker
                        // An existing base icon is reused, so only the label is redrawn.
                        if (meta.baseIcon != null) {
                            aplicarRotuloAoMarker(marker, meta)
                        } else {
                            setMarkerIconBaseWithRotulo(marker, key, iconeBase)
                        }
                    } ?: setMarkerIconBaseWithRotulo(marker, key, iconeBase)
                }
            }
            // Remover marcadores que não foram atualizados na lista recebida.
            // Na atualização delta (parcial) não apagamos quem não veio no pacote.
            if (!mergeDelta && lista.length() > 0) {
                // An explicit iterator allows removal while iterating the map.
                val it = markers.entries.iterator()
                while (it.hasNext()) {
                    val (key, marker) = it.next()
                    if (key !in recebidosKeys) {
                        mapView.overlays.remove(marker)
                        markerRotuloMeta.remove(key)
                        it.remove()
                    }
                }
            }
            refreshLayerVisibility()
            mapView.invalidate()
        }
    }

}
