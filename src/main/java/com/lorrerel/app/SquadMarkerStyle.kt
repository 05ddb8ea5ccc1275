package com.lorrerel.app

/** Tamanho dos marcadores do mapa tático (dp). */
object SquadMarkerStyle {
    /**
     * This size is in dp, not pixels. Multiply by the display density to get pixels.
     */
    const val MARKER_SIZE_DP = 26
}
