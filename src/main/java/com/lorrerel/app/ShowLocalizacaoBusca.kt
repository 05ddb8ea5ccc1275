/*
 * Builds a search pin at the given coordinates, stores it on the activity and adds it to the map
 * overlays, then recenters, zooms in and confirms with a Toast.
 */
package com.lorrerel.app

import android.widget.Toast
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

/**
 * Places a new search marker at [lat]/[lng], centers map at zoom 17 and shows a Toast.
 */
internal class ShowLocalizacaoBusca(
    private val activity: MainActivity,
    private val lat: Double?,
    private val lng: Double?,
) : () -> Unit {
    override fun invoke() {
        val mk = Marker(activity.mapView)
        // Both coordinates must be non-null here, or the non-null assertion throws before any
        // marker is added.
        mk.position = GeoPoint(lat!!, lng!!)
        mk.setAnchor(0.5f, 0.5f)
        mk.title = "Busca"
        mk.snippet = "Lat: $lat\nLng: $lng"
        mk.icon = activity.havokMarkerIcon(R.drawable.marker_operador, 24)
        mk.infoWindow = activity.havokInfoWindow()
        // Keeping this reference lets ClearBuscarLocalizacaoMarker remove the pin later.
        activity.buscarLocalMarker = mk
        activity.mapView.overlays.add(mk)
        activity.mapController.setCenter(GeoPoint(lat, lng))
        activity.mapController.setZoom(17.0)
        activity.mapView.invalidate()
        Toast.makeText(activity, "Centrado em $lat, $lng", Toast.LENGTH_SHORT).show()
    }
}
