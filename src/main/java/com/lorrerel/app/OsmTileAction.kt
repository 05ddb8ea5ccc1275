/*
 * Switches the map to the MAPNIK tile source, redraws, shows a short "OSM." toast and closes the
 * submenus.
 */
package com.lorrerel.app

import android.widget.Toast
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

internal class OsmTileAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.mapView.setTileSource(TileSourceFactory.MAPNIK)
        activity.mapView.invalidate()
        Toast.makeText(activity, "OSM.", Toast.LENGTH_SHORT).show()
        activity.esconderSubmenus()
    }
}
