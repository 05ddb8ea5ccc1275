/*
 * Draws an operator's position on an osmdroid map as a fixed ring, a filled disc and a direction
 * triangle, all in one red color. Callers set the position through updateLocation or the public
 * fields. On every map redraw, draw projects that position to screen pixels, and it draws nothing
 * while either coordinate is NaN. The paints, point and path are created once and reused on every
 * draw.
 */
package com.lorrerel.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * Marcador: núcleo sólido + anel pulsante + seta de direção (azimute).
 */
class OperadorLocationOverlay : Overlay() {

    var latitude: Double = Double.NaN
    var longitude: Double = Double.NaN
    /**
     * Degrees clockwise, applied through canvas.rotate; 0 points the arrow straight up on screen.
     */
    var bearing: Float = 0f

    private val opCor = 0xFFEA4335.toInt()

    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = opCor
    }
    private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = opCor
        alpha = 150
    }
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = opCor
    }
    private val arrowBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.WHITE
        setShadowLayer(2f, 0f, 1f, 0x80000000.toInt())
    }

    private val centerPoint = Point()
    private val arrowPath = Path()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Only the non-shadow pass draws, so the marker is painted once per redraw.
        if (shadow) return
        if (latitude.isNaN() || longitude.isNaN()) return

        mapView.projection.toPixels(GeoPoint(latitude, longitude), centerPoint)
        val cx = centerPoint.x.toFloat()
        val cy = centerPoint.y.toFloat()

        // save and restore keep the translate and rotate from affecting other overlays drawing on
        // the same canvas.
        canvas.save()
        canvas.translate(cx, cy)

        // Anel pulsante (fixo, sem animacao)
        canvas.drawCircle(0f, 0f, 34f, pulsePaint)

        // Nucleo solido
        canvas.drawCircle(0f, 0f, 18f, corePaint)

        // Seta de direcao (bearing)
        canvas.rotate(bearing)
        // The triangle is built in pixels around the marker centre: the tip is 22 px above, the
        // base 22 px below and 28 px wide. With a bearing of 90, the tip points right.
        arrowPath.reset()
        arrowPath.moveTo(0f, -22f)   // ponta
        arrowPath.lineTo(-14f, 22f)  // base esquerda
        arrowPath.lineTo(14f, 22f)   // base direita
        arrowPath.close()
        canvas.drawPath(arrowPath, arrowPaint)
        // The fill is drawn first, then the white shadowed outline on top of it.
        canvas.drawPath(arrowPath, arrowBorderPaint)

        canvas.restore()
    }

    fun updateLocation(lat: Double, lng: Double, newBearing: Float = Float.NaN) {
        latitude = lat
        longitude = lng
        // NaN is the default, so a call with only coordinates keeps the previous bearing.
        if (!newBearing.isNaN()) bearing = newBearing
    }
}
