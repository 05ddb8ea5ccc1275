/*
 * Keeps a bounded history of filtered GPS fixes and draws it as a polyline on an osmdroid map
 * while the display is on. registrarPonto records fixes even when the line is hidden, so turning
 * it on with setAtivo shows the history gathered meanwhile. The overlay is created once and
 * afterwards only enabled, disabled or refilled with points.
 */
package com.lorrerel.app

import android.graphics.Color

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/**
 * Registra o trajeto percorrido (histórico de pontos GPS).
 */
class OperatorTrajectoryTracker(private val mapView: MapView) {

    private val pontos = ArrayList<GeoPoint>()
    private var overlay: Polyline? = null
    private var ativo = false
    private var ultimoEpochMs = 0L
    /**
     * Once this cap is passed, the oldest point is dropped, keeping a sliding window of the latest
     * fixes.
     */
    private val maxPontos = 1200

    fun alternar(): Boolean = setAtivo(!ativo)

    fun estaAtivo(): Boolean = ativo

    fun setAtivo(novoAtivo: Boolean): Boolean {
        ativo = novoAtivo
        // Turning off only hides the line. Points are kept and recording goes on.
        if (!ativo) {
            overlay?.isEnabled = false
            mapView.invalidate()
            return false
        }
        garantirOverlay()
        overlay?.isEnabled = true
        overlay?.setPoints(pontos)
        mapView.invalidate()
        return true
    }

    fun registrarPonto(latitude: Double, longitude: Double, accuracy: Float? = null, capturedAtMillis: Long? = null) {
        if (latitude.isInfinite() || latitude.isNaN() || longitude.isInfinite() || longitude.isNaN()) return
        // A missing accuracy counts as 9999 m, so it is rejected just like any fix worse than 80
        // m.
        if ((accuracy ?: 9999f) > 80f) return

        val agora = capturedAtMillis ?: System.currentTimeMillis()
        val novo = GeoPoint(latitude, longitude)
        val anterior = pontos.lastOrNull()
        if (anterior != null) {
            val mesmo =
                abs(anterior.latitude - novo.latitude) < 0.00002 &&
                abs(anterior.longitude - novo.longitude) < 0.00002
            if (mesmo) return

            // Descarta saltos com velocidade implausível (> 30 m/s)
            if (ultimoEpochMs > 0L) {
                // dt is floored at 1 ms to avoid dividing by zero. For example, 100 m in 2 s gives
                // 50 m/s and is dropped. ultimoEpochMs changes only for kept points, so each fix
                // is judged against the last accepted one.
                val dt = ((agora - ultimoEpochMs).coerceAtLeast(1L)) / 1000.0
                val dist = distanciaMetros(anterior.latitude, anterior.longitude, novo.latitude, novo.longitude)
                val velMs = dist / dt
                if (velMs > 30.0) return
            }
        }

        pontos.add(novo)
        ultimoEpochMs = agora
        if (pontos.size > maxPontos) pontos.removeAt(0)

        if (ativo) {
            garantirOverlay()
            overlay?.setPoints(pontos)
            mapView.invalidate()
        }
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6,371 km.
     */
    private fun distanciaMetros(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a =
            sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
        return r * c
    }

    /**
     * Adds the polyline to the map only on the first call.
     */
    private fun garantirOverlay() {
        if (overlay != null) return
        val poly = Polyline().apply {
            outlinePaint.color = Color.parseColor("#6fd0ff")
            outlinePaint.strokeWidth = 5f
            isEnabled = ativo
        }
        overlay = poly
        mapView.overlays.add(poly)
    }
}
