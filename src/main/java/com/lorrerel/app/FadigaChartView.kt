/*
 * Draws a polyline of values on a fixed 0 to 100 scale across the view, plus a dashed reference
 * line. Setting values or lineColor triggers a redraw.
 */
package com.lorrerel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class FadigaChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Each value is one point, and points are spaced evenly between the left and right padding.
     */
    var values: FloatArray = FloatArray(0)
        set(value) {
            field = value
            invalidate()
        }

    var lineColor: Int = 0xFFA4C26A.toInt()
        set(value) {
            field = value
            invalidate()
        }

    private val padding = 8f

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val limitLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(8f, 6f), 0f)
    }

    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A line needs at least two points, so with fewer nothing is drawn, not even the reference
        // line.
        if (values.size < 2) return

        val w = width.toFloat()
        val h = height.toFloat()

        linePaint.color = lineColor
        limitLinePaint.color = 0x99B23B3B.toInt()

        val usableW = w - 2 * padding
        val usableH = h - 2 * padding

        path.reset()
        // Example: five values in a 216 px wide view give usableW 200, so index 2 lands at x 108;
        // value 50 in a 116 px tall view gives y 58. Values outside 0 to 100 are pinned to the
        // edges.
        values.forEachIndexed { index, value ->
            val x = padding + (usableW * (index.toFloat() / (values.size - 1).coerceAtLeast(1).toFloat()))
            val y = padding + usableH - (usableH * (value.coerceIn(0f, 100f) / 100f))
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, linePaint)

        // Dashed reference line at 90 on the 0..100 scale
        val limitY = padding + usableH - (usableH * 0.9f)
        canvas.drawLine(padding, limitY, w - padding, limitY, limitLinePaint)
    }
}
