/*
 * Switches the map to the tile source from tileSourceRuasEscuras. If building or setting it
 * throws, the map falls back to MAPNIK and a toast reports that the style is unavailable.
 */
package com.lorrerel.app

import android.widget.Toast
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

internal class RuasEscurasTileAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        try {
            activity.mapView.setTileSource(activity.tileSourceRuasEscuras())
            activity.mapView.invalidate()
            Toast.makeText(activity, "Ruas escuras.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // If the failure happened after setTileSource, resetting to MAPNIK here still leaves a
            // known source.
            activity.mapView.setTileSource(TileSourceFactory.MAPNIK)
            activity.mapView.invalidate()
            Toast.makeText(activity, "Ruas escuras indisponível; usando OSM.", Toast.LENGTH_SHORT).show()
        }
        // This sits outside the try, so the submenus close on success and on fallback alike.
        activity.esconderSubmenus()
    }
}
