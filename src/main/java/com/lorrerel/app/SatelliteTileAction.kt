/*
 * Switches the map to GoogleSatelliteTileSource. If constructing or setting it throws, the map
 * falls back to MAPNIK and a toast says satellite is unavailable.
 */
package com.lorrerel.app

import android.widget.Toast
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

internal class SatelliteTileAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        try {
            activity.mapView.setTileSource(GoogleSatelliteTileSource())
            activity.mapView.invalidate()
            Toast.makeText(activity, "Satélite.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // The fallback resets the source and redraws, so the map is never left without a
            // usable source after an exception.
            activity.mapView.setTileSource(TileSourceFactory.MAPNIK)
            activity.mapView.invalidate()
            Toast.makeText(activity, "Satélite indisponível; usando OSM.", Toast.LENGTH_SHORT).show()
        }
        // This runs after either branch, so the submenus always close.
        activity.esconderSubmenus()
    }
}
