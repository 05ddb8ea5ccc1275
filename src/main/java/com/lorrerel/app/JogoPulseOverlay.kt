/*
 * Draws a fixed dot at the game's coordinates, with two expanding, fading rings sized to about 30
 * metres on the ground. The position is held in latitude and longitude, which stay NaN until
 * setPosition is called, and draw skips everything while either one is NaN. Ring phase comes from
 * the system clock at each draw, so the rings move only as often as the map redraws.
 */
package com.lorrerel.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.os.SystemClock
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay
import kotlin.math.cos

/**
 * Ponto com pulso animado na posição do jogo.
 */
class JogoPulseOverlay : Overlay() {

    var latitude: Double = Double.NaN
    var longitude: Double = Double.NaN

    private val centerPoint = Point()

    private val dotPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = 0xFFA4C26A.toInt()
    }
    private val dotBorderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xFFFFFFFF.toInt()
    }
    private val pulsePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xFFA4C26A.toInt()
    }

    /** Duração de um ciclo completo de onda. */
    private val waveDurationMs = 2000L

    fun setPosition(lat: Double, lng: Double) {
        latitude = lat
        longitude = lng
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        if (shadow) return
        if (latitude.isNaN() || longitude.isNaN()) return

        mapView.projection.toPixels(GeoPoint(latitude, longitude), centerPoint)
        val cx = centerPoint.x.toFloat()
        val cy = centerPoint.y.toFloat()

        // Metros por pixel (Web Mercator) para dimensionar o raio do pulso em ~30 m
        val zoomInt = mapView.zoomLevelDouble.toInt().coerceIn(0, 22)
        // Uses the truncated integer zoom. At the equator and zoom 18 this is about 0.597 m/px,
        // giving a 50 px ring, while zoom 16 gives about 12.6 px, which is raised to the 15 px
        // floor.
        val metersPerPixel = (156543.03392 * cos(Math.toRadians(latitude)) / (1 shl zoomInt)).toFloat()
        val targetRadiusMeters = 30f
        val maxRadiusPx = if (metersPerPixel > 0) {
            (targetRadiusMeters / metersPerPixel).coerceIn(15f, 800f)
        } else {
            150f
        }

        val dotRadius = 18f

        // Efeito pulso: círculos que se expandem e somem
        val timeMs = SystemClock.elapsedRealtime()
        val waveCount = 2
        for (i in 0 until waveCount) {
            // The two waves are offset by half a cycle; at 2500 ms their phases are 0.25 and 0.75,
            // giving alphas of 193 and 71.
            val phase = ((timeMs + (i * waveDurationMs / waveCount)) % waveDurationMs) / waveDurationMs.toFloat()
            val radius = phase * maxRadiusPx
            val alpha = ((1f - phase) * 245 + 10).toInt().coerceIn(10, 255)
            pulsePaint.alpha = alpha
            canvas.drawCircle(cx, cy, radius, pulsePaint)
        }

        // The dot is drawn last so that it sits above the rings.
        canvas.drawCircle(cx, cy, dotRadius, dotPaint)
        canvas.drawCircle(cx, cy, dotRadius, dotBorderPaint)
    }
}
