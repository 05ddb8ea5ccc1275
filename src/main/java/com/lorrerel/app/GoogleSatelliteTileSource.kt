/*
 * Osmdroid online tile source for the satellite layer, covering zooms 0 to 20 with 256 px JPEG
 * tiles. Each tile URL starts from baseUrl, one of the four servers listed, and adds lyrs=s plus
 * the tile's x, y and zoom as query parameters.
 */
package com.lorrerel.app

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/** Tiles de satélite do Google (lyrs=s), servidores mt0..mt3 em rodízio. */
class GoogleSatelliteTileSource : OnlineTileSourceBase(
    "Google Satellite",
    0,
    20,
    256,
    ".jpg",
    arrayOf(
        "https://mt0.google.com/vt/",
        "https://mt1.google.com/vt/",
        "https://mt2.google.com/vt/",
        "https://mt3.google.com/vt/",
    ),
) {
    override fun getTileURLString(pMapTileIndex: Long): String =
        baseUrl + "lyrs=s&x=" + MapTileIndex.getX(pMapTileIndex) +
            "&y=" + MapTileIndex.getY(pMapTileIndex) +
            "&z=" + MapTileIndex.getZoom(pMapTileIndex)
}
