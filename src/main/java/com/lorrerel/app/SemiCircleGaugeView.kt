/*
 * Draws a semicircular gauge: a faint upper half-circle track with a colored arc over it, whose
 * sweep is proportional to progress from 0 to 100. Setting progress or progressColor stores the
 * value, updates the paint and requests a redraw.
 */
package com.lorrerel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class SemiCircleGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = 0x332A2A2A
        strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        color = 0xFFA4C26A.toInt()
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    var progress = 0
        set(value) {
            // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
            field = value.coerceIn(0, 100)
            invalidate()
        }
    var progressColor: Int = fillPaint.color
        set(value) {
            field = value
            fillPaint.color = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = 4f
        // The arc square fits both the width and the height minus the padding. For example,
        // 200×120 gives min(200, 116) − 8 = 108, so the square runs from 4 to 112. Only its upper
        // half is drawn.
        val size = min(width.toFloat(), height - pad) - pad * 2
        val left = pad
        val top = pad
        val right = pad + size
        val bottom = pad + size
        rect.set(left, top, right, bottom)

        // background arc (upper semicircle)
        canvas.drawArc(rect, 180f, 180f, false, bgPaint)

        // At 0 only the track is drawn.
        if (progress > 0) {
            fillPaint.color = progressColor
            // Progress maps linearly onto the 180° span: 50 gives a 90° sweep, ending at the top
            // of the arc.
            val sweep = progress * 180f / 100f
            canvas.drawArc(rect, 180f, sweep, false, fillPaint)
        }
    }
}
