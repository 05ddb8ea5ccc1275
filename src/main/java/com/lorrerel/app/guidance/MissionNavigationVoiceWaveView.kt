package com.lorrerel.app.guidance

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.sin

/**
 * Barras animadas ao lado do microfone enquanto a voz da navegação está ligada.
 */
class MissionNavigationVoiceWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#39FF14")
    }
    private val bars = 5

    fun setWaveColor(color: Int) {
        barPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        val slot = width.toFloat() / bars
        val t = SystemClock.uptimeMillis() / 160.0
        for (i in 0 until bars) {
            val level = 0.25f + 0.75f * abs(sin(t + i * 0.9)).toFloat()
            val h = height * level
            val left = i * slot + slot * 0.2f
            val top = (height - h) / 2f
            canvas.drawRect(left, top, left + slot * 0.6f, top + h, barPaint)
        }
        // Animates only while shown; a GONE or INVISIBLE view is not drawn again.
        if (isShown) postInvalidateOnAnimation()
    }
}
