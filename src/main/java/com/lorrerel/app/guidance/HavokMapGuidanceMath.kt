/*
 * Geographic helpers for guidance: haversine distance and initial bearing between two lat/lng
 * points in degrees, a compass label for a bearing, and a turn instruction from a signed heading
 * error.
 */
package com.lorrerel.app.guidance

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object HavokMapGuidanceMath {
    fun distanciaMetros(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    fun calcularAzimute(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val dLng = Math.toRadians(lng2 - lng1)
        val y = sin(dLng) * cos(lat2Rad)
        val x = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(dLng)
        var az = Math.toDegrees(atan2(y, x))
        // atan2 yields -180..180, so negatives are shifted to give a 0..360 bearing clockwise from
        // north.
        if (az < 0) az += 360
        return az
    }

    fun cardinal(azimute: Double): String {
        val pontos = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Adding 22.5 centres each 45° sector on its point: 350 gives 12.5/45 → 0 → N, and 100
        // gives 122.5/45 → 2 → E.
        val idx = (((azimute + 22.5) % 360) / 45).toInt().coerceIn(0, 7)
        return pontos[idx]
    }

    fun diferencaAngular(grausAlvo: Double, grausDispositivo: Double): Double {
        var d = grausAlvo - grausDispositivo
        // Wraps into -180..180 so the shorter turn wins: target 10 with device 350 gives -340,
        // then 20 (turn right).
        while (d > 180) d -= 360
        while (d < -180) d += 360
        return d
    }

    fun textoVirada(diff: Double): String {
        val abs = kotlin.math.abs(diff)
        return when {
            // Errors under 12° either way count as on course; a positive difference means turn
            // right.
            abs < 12 -> "Está no caminho"
            diff > 0 -> "Vire ${abs.toInt()}° à direita"
            else -> "Vire ${abs.toInt()}° à esquerda"
        }
    }
}
