/*
 * Builds the mercenary layer of the map in one pass. It adds a marker for each mercenary with
 * usable coordinates, plus an optional alliance-site marker whose icon is downloaded on the map
 * network executor and applied back on the UI thread. It then adds one marker per mercenary
 * mission. Each marker has its label registered under a string key before its icon is set, and is
 * stored under that key in the activity's matching marker map. Missions without their own position
 * borrow the owning mercenary's position from byId, shifted by a small index-based offset. Layer
 * visibility is refreshed and the map redrawn only after all markers are added.
 */
package com.lorrerel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.TypedValue
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

internal class BuscarMercenariosMapaBlock(
    private val mercs: JSONArray,
    private val activity: MainActivity,
    private val baseUrl: String,
    private val missoesList: JSONArray,
    private val byId: Map<Int, JSONObject>
) : () -> Unit {

    override fun invoke() {
        for (i in 0 until mercs.length()) {
            val m = mercs.optJSONObject(i) ?: continue
            // A missing id falls back to 0, so entries without an id share the key merc_0 and
            // later ones replace earlier ones in mercMarkers.
            val mercId = m.optInt("id", 0)
            // Lookup order is latitude/longitude, then lat/lng. If either is still null, both are
            // replaced together by alianca_lat/alianca_lng, even when one of the first pair was
            // found.
            var lat = activity.optDoubleOrNull(m, "latitude") ?: activity.optDoubleOrNull(m, "lat")
            var lng = activity.optDoubleOrNull(m, "longitude") ?: activity.optDoubleOrNull(m, "lng")
            if (lat == null || lng == null) {
                lat = activity.optDoubleOrNull(m, "alianca_lat")
                lng = activity.optDoubleOrNull(m, "alianca_lng")
            }
            // An entry left without two finite coordinates gets no marker at all, and its alliance
            // marker is skipped too.
            if (lat == null || lng == null || lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) continue
            val nome = m.optString("nome", "Mercenário")
            // The same key ties the registered label, the icon composed with that label, and the
            // mercMarkers entry; the label is registered before the icon is built.
            val key = "merc_$mercId"
            activity.registrarRotuloMarker(
                key,
                activity.textoRotuloMercenarioMapa(m),
                activity.parseMercCorHex(m)
            )
            val marker = Marker(activity.mapView)
            marker.position = GeoPoint(lat, lng)
            marker.title = nome
            marker.snippet = "Mercenário"
            marker.infoWindow = activity.havokInfoWindow()
            val mercBase = activity.havokMarkerIcon(R.drawable.marker_merc, 18)
            activity.setMarkerIconBaseWithRotulo(marker, key, mercBase)
            activity.mapView.overlays.add(marker)
            activity.mercMarkers[key] = marker
            // Se estiver em aliança e com local definido, exibir marcador de aliança com ícone específico
            if (m.optBoolean("alianca_marcador_exibir", false)) {
                val aliLat  = activity.optDoubleOrNull(m, "alianca_marcador_lat")
                val aliLng  = activity.optDoubleOrNull(m, "alianca_marcador_lng")
                if (aliLat != null && aliLng != null && !aliLat.isInfinite() && !aliLat.isNaN() && !aliLng.isInfinite() && !aliLng.isNaN()) {
                    val aliKey = "merc_alianca_$mercId"
                    activity.registrarRotuloMarker(
                        aliKey,
                        activity.textoRotuloAliancaMercMapa(m),
                        Color.parseColor("#F2A900")
                    )
                    val ali = Marker(activity.mapView)
                    ali.position = GeoPoint(aliLat, aliLng)
                    ali.title = "Local da aliança — $nome"
                    ali.snippet = m.optString("estado", "").ifBlank { "Aliança" }
                    ali.infoWindow = activity.havokInfoWindow()
                    // The marker starts with the placeholder mission icon. The downloaded image
                    // replaces it later through MercAliancaIconReady; if the download fails, the
                    // placeholder stays.
                    activity.setMarkerIconBaseWithRotulo(ali, aliKey, activity.havokMissionIconPlaceholder())
                    activity.mapView.overlays.add(ali)
                    activity.mercAliancaMarkers[aliKey] = ali
                    // Carregar ícone de aliança
                    val aliIconUrl = baseUrl + "/assets/icons/eventos/campo_minado.png"
                    // The download and bitmap decoding run off the UI thread. Any exception is
                    // swallowed, which leaves the placeholder icon in place.
                    activity.mapNetExecutor.submit {
                        try {
                            // The icon is scaled to a 26 dp square; for example, at display
                            // density 2.0 this gives 52 px.
                            val targetPx = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                26f,
                                activity.resources.displayMetrics
                            ).toInt()
                            val conn = URL(aliIconUrl).openConnection() as HttpURLConnection
                            try {
                            conn.requestMethod = "GET"; conn.connectTimeout = 5000; conn.readTimeout = 5000
                            // Only 2xx responses are decoded. Any other status skips straight to
                            // disconnect without touching the icon.
                            if (conn.responseCode in 200..299) {
                                conn.inputStream.use { stream ->
                                    val bmp = BitmapFactory.decodeStream(stream) ?: return@submit
                                    val scaled = Bitmap.createScaledBitmap(bmp, targetPx, targetPx, true)
                                    val drawable = BitmapDrawable(activity.resources, scaled)
                                    drawable.setBounds(0, 0, targetPx, targetPx)
                                    // Setting the icon is handed back to the UI thread through the
                                    // activity's map-ready queue, along with the key and marker it
                                    // belongs to.
                                    activity.runOnUiThreadWhenMapReadyForMarkers(
                                        MercAliancaIconReady(activity, aliKey, ali, drawable)
                                    )
                                }
                            }
                            } finally {
                                conn.disconnect()
                            }
                        } catch (e: Exception) { }
                    }
                }
            }
        }
        // Criar marcadores das missões de mercenários
        for (miss in 0 until missoesList.length()) {
            val missObj       = missoesList.optJSONObject(miss) ?: continue
            // mercenario_id defaults to 0, so the fallback below only succeeds if byId holds an
            // entry for 0.
            val mercenarioId  = missObj.optInt("mercenario_id", 0)
            var lat           = activity.optDoubleOrNull(missObj, "latitude")
            var lng           = activity.optDoubleOrNull(missObj, "longitude")
            if (lat == null || lng == null) {
                // A mission with no position of its own and no known mercenary is dropped.
                val merc = byId[mercenarioId] ?: continue
                lat = activity.optDoubleOrNull(merc, "latitude") ?: activity.optDoubleOrNull(merc, "lat")
                lng = activity.optDoubleOrNull(merc, "longitude") ?: activity.optDoubleOrNull(merc, "lng")
                if (lat == null || lng == null) {
                    lat = activity.optDoubleOrNull(merc, "alianca_lat")
                    lng = activity.optDoubleOrNull(merc, "alianca_lng")
                }
                if (lat != null && lng != null) {
                    // Offset suave para evitar sobreposição quando a missão não tem local definido:
                    // cada missão recebe deslocamento pequeno conforme sua posição na lista.
                    val idx = miss
                    // The offset repeats every five list positions. Index 7 gives 7 % 5 = 2, so
                    // latitude moves by +0.00006 and longitude by +0.000042; indices 0, 5 and 10
                    // are not shifted.
                    val off = (idx % 5) * 0.00003 // ~3m por passo
                    lat = (lat ?: 0.0) + off
                    lng = (lng ?: 0.0) + off * 0.7
                }
            }
            // This also skips missions whose mercenary had no usable coordinates, since the
            // fallback can leave them null.
            if (lat == null || lng == null || lat!!.isInfinite() || lat!!.isNaN() || lng!!.isInfinite() || lng!!.isNaN()) continue
            val tipo          = missObj.optString("tipo", "reconhecimento")
            val shortId       = missObj.optInt("id", 0)
            // A missing mission id gives the key merc_missao_0, so such missions share one popup
            // entry and one marker slot.
            val key   = "merc_missao_$shortId"
            // The mission JSON is stored under the key the snippet carries, and the info window
            // receives mercMissionPopupData, which links the marker to its data.
            activity.mercMissionPopupData[key] = missObj
            activity.registrarRotuloMarker(key, activity.textoRotuloMissaoMerc(missObj))
            val loc = Marker(activity.mapView)
            loc.position  = GeoPoint(lat!!, lng)
            loc.title     = ""
            loc.snippet   = key
            loc.infoWindow = activity.havokInfoWindow(null, activity.mercMissionPopupData)
            activity.setMarkerIconBaseWithRotulo(loc, key, activity.havokMissionIconPlaceholder())
            activity.mapView.overlays.add(loc)
            activity.mercMissionMarkers[key] = loc
            // Loading the type-specific icon is left to the activity; the placeholder set above
            // shows until it arrives.
            activity.loadMercMissionIconAndSet(loc, activity.mercMissionIconUrl(baseUrl, tipo), key)
        }
        // This runs once, after every mercenary, alliance and mission marker has been added.
        activity.refreshLayerVisibility()
        activity.mapView.invalidate()
    }
}
