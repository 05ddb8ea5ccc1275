/*
 * Applies a color filter built from AjusteCampoSettings to everything drawn inside this frame
 * layout. When settings are absent or neutral, setSettings drops both the filter and the layer.
 * Otherwise it composes a ColorMatrix and renders the children through a hardware layer whose
 * paint carries that matrix. buildColorMatrix lives in the companion object, so the matrix can be
 * built without a view.
 */
package com.lorrerel.app

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

class FilterViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val paint = Paint()
    init {
        paint.isAntiAlias = true
    }

    fun setSettings(settings: AjusteCampoSettings?) {
        // Neutral settings produce an identity matrix, so the hardware layer is skipped rather
        // than adding an offscreen pass that changes nothing.
        if (settings == null || isIdentity(settings)) {
            paint.colorFilter = null
            setLayerType(View.LAYER_TYPE_NONE, null)
        } else {
            paint.colorFilter = ColorMatrixColorFilter(buildColorMatrix(settings))
            setLayerType(View.LAYER_TYPE_HARDWARE, paint)
        }
        invalidate()
    }

    private fun isIdentity(s: AjusteCampoSettings): Boolean {
        return s.brilho == 100 && s.contraste == 100 && s.saturacao == 100 &&
                s.temperatura == 0 && s.reflexo == 0 && !s.nvg && !s.contrasteAlto
    }

    companion object {
        private fun clamp(value: Int, min: Int, max: Int): Float =
            value.coerceIn(min, max).toFloat()

        /**
         * Matrices are chained with postConcat, so each one acts on the output of the previous
         * one: brightness, contrast, saturation, rotation, then the warm blend. Inputs are clamped
         * first, for example brilho 200 is treated as 150.
         */
        fun buildColorMatrix(s: AjusteCampoSettings): ColorMatrix {
            val brightnessPercent = clamp(s.brilho, 50, 150)
            val reflexPercent = clamp(s.reflexo, 0, 100)
            // High contrast adds 20 points before clamping, so contraste 100 becomes 1.2 and each
            // channel gets 128 × (1 − 1.2) = −25.6, which keeps mid gray fixed.
            val contrastBoost = if (s.contrasteAlto) 20 else 0
            val contrastPercent = (s.contraste + contrastBoost).coerceIn(80, 200)
            val saturationPercent = clamp(s.saturacao, 60, 180)
            val temperaturePercent = clamp(s.temperatura, -100, 100)

            // Reflexo dims brightness by up to a third: reflexo 30 with brilho 120 gives 0.9 × 1.2
            // = 1.08.
            val reflexFactor = 1f - (reflexPercent / 100f) / 3f
            val brightness = (brightnessPercent / 100f) * reflexFactor
            val contrast = contrastPercent / 100f
            // A positive temperatura also raises saturation slightly, using the unclamped value:
            // 50 adds 0.04.
            val saturation = (saturationPercent / 100f) + if (s.temperatura > 0) s.temperatura * 0.0008f else 0f
            val warm = if (temperaturePercent > 0) temperaturePercent else 0f
            val greenBoost = if (s.nvg) 80f else 0f
            // nvg replaces saturation with 1.4 and adds 80 degrees to the rotation.
            val greenSaturation = if (s.nvg) 1.4f else saturation

            val brightnessMatrix = ColorMatrix()
            brightnessMatrix.setScale(brightness, brightness, brightness, 1f)
            val contrastMatrix = ColorMatrix(
                floatArrayOf(
                    contrast, 0f, 0f, 0f, 128f * (1f - contrast),
                    0f, contrast, 0f, 0f, 128f * (1f - contrast),
                    0f, 0f, contrast, 0f, 128f * (1f - contrast),
                    0f, 0f, 0f, 1f, 0f
                )
            )
            val saturationMatrix = ColorMatrix()
            saturationMatrix.setSaturation(greenSaturation)
            val tempMatrix = ColorMatrix()
            // The same angle is applied about all three color axes. Temperatura 50 with nvg off
            // gives 10 degrees, angles under 1 degree leave the rotation as identity, and negative
            // temperatures rotate the other way.
            val warmR = temperaturePercent * 0.2f
            if (abs(warmR + greenBoost) >= 1f) {
                tempMatrix.setRotate(0, warmR + greenBoost)
            }
            if (abs(warmR + greenBoost) >= 1f) {
                val gMatrix = ColorMatrix()
                gMatrix.setRotate(1, warmR + greenBoost)
                tempMatrix.postConcat(gMatrix)
            }
            if (abs(warmR + greenBoost) >= 1f) {
                val bMatrix = ColorMatrix()
                bMatrix.setRotate(2, warmR + greenBoost)
                tempMatrix.postConcat(bMatrix)
            }
            // Sepia-style blend, weighted by the warm part of the temperature
            val greenFactor = (warm / 250f).coerceIn(0f, 1f)
            val nvgMatrix = ColorMatrix(
                floatArrayOf(
                    1f - 0.607f * greenFactor, 0.769f * greenFactor, 0.189f * greenFactor, 0f, 0f,
                    0.349f * greenFactor, 1f - 0.314f * greenFactor, 0.168f * greenFactor, 0f, 0f,
                    0.272f * greenFactor, 0.534f * greenFactor, 1f - 0.869f * greenFactor, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
            val matrix = ColorMatrix()
            matrix.postConcat(brightnessMatrix)
            matrix.postConcat(contrastMatrix)
            matrix.postConcat(saturationMatrix)
            if (abs(warmR) + abs(greenBoost) >= 1f) {
                matrix.postConcat(tempMatrix)
            }
            if (greenFactor > 0.02f) {
                matrix.postConcat(nvgMatrix)
            }
            return matrix
        }
    }
}
