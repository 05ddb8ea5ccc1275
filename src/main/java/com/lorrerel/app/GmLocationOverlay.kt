/*
 * Draws a single location dot on an osmdroid map at the coordinates last passed to updateLocation.
 * Each draw converts the point to screen pixels and paints a blue fill, then a white outline of
 * the same radius on top. Nothing is drawn while either coordinate is still NaN.
 */
package com.lorrerel.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

class GmLocationOverlay : Overlay() {

    /**
     * NaN means "no position yet"; draw checks both coordinates for it.
     */
    var latitude: Double = Double.NaN
    var longitude: Double = Double.NaN

    private val dotPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = 0xFF4285F4.toInt()
    }
    private val dotBorderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = 0xFFFFFFFF.toInt()
    }

    /**
     * One Point is reused by every draw as the output of the projection.
     */
    private val centerPoint = Point()

    fun updateLocation(lat: Double, lng: Double) {
        latitude = lat
        longitude = lng
    }

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        // Skipping the shadow pass means the dot is painted only once per frame.
        if (shadow || latitude.isNaN() || longitude.isNaN()) return

        mapView.projection.toPixels(GeoPoint(latitude, longitude), centerPoint)
        val cx = centerPoint.x.toFloat()
        val cy = centerPoint.y.toFloat()
        // The radius is in screen pixels, so the dot keeps the same size at every zoom level.
        val radius = 18f

        canvas.drawCircle(cx, cy, radius, dotPaint)
        canvas.drawCircle(cx, cy, radius, dotBorderPaint)
    }
}
