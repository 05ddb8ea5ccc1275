/*
 * Draws a map marker made of a stroked ring with a filled upward triangle inside it, both in one
 * colour. The constructor passes that colour to both paints once. Each draw call works out the
 * stroke width, the alpha values and the triangle from the shorter side of the current bounds, so
 * the marker rescales when the bounds change.
 */
package com.lorrerel.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Alfinete unificado: anel + triângulo central.
 * Traço e núcleo compartilham a mesma cor.
 */
class SquadMapMarkerDrawable(private var fillColor: Int) : Drawable() {

    private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val corePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val triPath = Path()
    private var globalAlpha = 255

    init {
        applyFillColor(fillColor)
    }

    private fun applyFillColor(color: Int) {
        fillColor = color
        pulsePaint.color = color
        corePaint.color = color
    }

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        // Zero or negative bounds draw nothing, so no ring or triangle is built from a zero size.
        if (w <= 0f || h <= 0f) return
        val a = globalAlpha
        val cx = w / 2f
        val cy = h / 2f
        val minSide = minOf(w, h)
        // For a 26 px side the stroke is 3.12 px and the ring radius is 11.44 px. The 2 px floor
        // only applies when the side is below about 16.7 px.
        pulsePaint.strokeWidth = (minSide * 0.12f).coerceAtLeast(2f)
        // The ring gets about 59% of the global alpha. For example, 255 gives 150 and 128 gives
        // 75. The triangle uses the full value.
        pulsePaint.alpha = (a * 150 / 255).coerceIn(0, 255)
        corePaint.alpha = a

        val pulseR = minSide * 0.44f
        canvas.drawCircle(cx, cy, pulseR, pulsePaint)

        val s = minSide * 0.26f
        triPath.reset()
        // All three vertices lie on a circle of radius s around the centre, with the apex straight
        // up.
        triPath.moveTo(cx, cy - s)
        triPath.lineTo(cx - s * 0.8660254f, cy + s * 0.5f)
        triPath.lineTo(cx + s * 0.8660254f, cy + s * 0.5f)
        triPath.close()
        canvas.drawPath(triPath, corePaint)
    }

    override fun setAlpha(alpha: Int) {
        globalAlpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun getAlpha(): Int = globalAlpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        pulsePaint.colorFilter = colorFilter
        corePaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
