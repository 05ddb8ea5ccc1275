package com.lorrerel.app.lora

import android.location.Location

/**
 * Intervalos de GPS / fila mesh.
 * - Parado: ≥ [INTERVAL_STATIONARY_MS].
 * - Movimento: ≥ [INTERVAL_MOVING_MS].
 */
object HavokLoraIntervalHelper {
    /** Velocidade acima da qual considera deslocamento útil. */
    private const val SPEED_MOVING_M_S = 0.6f

    /** Distância mínima entre fixes atuais vs anteriores quando a velocidade não indica movimento. */
    private const val MIN_DISTANCE_MOVING_M = 12f

    /** Período mínimo entre envios com movimento. */
    const val INTERVAL_MOVING_MS = 15_000L

    /**
     * Período mínimo entre tentativas de envio com parado.
     */
    const val INTERVAL_STATIONARY_MS = 30_000L

    /**
     * @param location fixo mais recente
     * @param previous fixo anterior, para filtro por distância quando a velocidade não indica movimento
     * @return [INTERVAL_MOVING_MS] ou [INTERVAL_STATIONARY_MS]
     */
    fun intervalMsForLocation(location: Location, previous: Location?): Long {
        if (previous == null) return INTERVAL_MOVING_MS
        if (location.hasSpeed() && location.speed >= SPEED_MOVING_M_S) return INTERVAL_MOVING_MS
        val out = FloatArray(1)
        Location.distanceBetween(
            previous.latitude,
            previous.longitude,
            location.latitude,
            location.longitude,
            out
        )
        return if (out[0] >= MIN_DISTANCE_MOVING_M) INTERVAL_MOVING_MS else INTERVAL_STATIONARY_MS
    }
}
