/*
 * Holds string keys for kinds of game data and two lifetimes in milliseconds.
 */
package com.lorrerel.app.offline

object OfflinePolicy {
    const val TIPO_OPERADORES = "operadores"
    const val TIPO_MISSOES = "missoes"
    const val TIPO_CHECKPOINTS = "checkpoints"
    const val TIPO_ZONAS = "zonas"
    const val TIPO_SQUADS = "squads"
    const val TIPO_LINHAS = "linhas"
    const val TIPO_CLIMA_EVENTOS = "clima_eventos"

    const val TTL_OPERADORES_MS = 30_000L
    /**
     * 300_000 ms is five minutes, ten times the 30_000 ms (30 second) operator lifetime.
     */
    const val TTL_CAMADAS_MS = 300_000L
}
