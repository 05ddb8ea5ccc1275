/*
 * Restyles an existing Button in place into one of three looks by replacing its background
 * drawable, text color, text size, letter spacing, padding and minimum height. The primary and
 * secondary styles share every setting except the background drawable. The compact flag shrinks
 * padding, letter spacing and minimum height but raises text size from 11 to 12 sp. Each call
 * overwrites what the button had, so the last call wins.
 */
package com.lorrerel.app

import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

/**
 * Estilos padrão aplicados aos botões do app (primário, secundário e contorno de perigo).
 */
object HavokUiButtons {

    /**
     * Converts dp to pixels and truncates toward zero; at density 1.5, dp(10) gives 15 and dp(11)
     * gives 16, since 16.5 is truncated.
     */
    private fun Button.dp(v: Int): Int =
        (v * resources.displayMetrics.density).toInt()

    fun applyPrimary(btn: Button, compact: Boolean = false) {
        btn.setBackgroundResource(R.drawable.havok_button_bg)
        btn.setTextColor(ContextCompat.getColor(btn.context, R.color.havok_button_text))
        btn.textSize = if (compact) 12f else 11f
        btn.isAllCaps = true
        btn.letterSpacing = if (compact) 0.08f else 0.12f
        // Clearing the tint list lets the drawable show its own colors instead of a theme tint.
        ViewCompat.setBackgroundTintList(btn, null)
        val ph = btn.dp(12)
        val pv = btn.dp(if (compact) 8 else 10)
        // Padding is set after the background because setting a background drawable can replace
        // the view's padding with the drawable's own.
        btn.setPadding(ph, pv, ph, pv)
        btn.minHeight = btn.dp(if (compact) 36 else 44)
    }

    fun applySecondary(btn: Button, compact: Boolean = false) {
        btn.setBackgroundResource(R.drawable.havok_btn_secondary_bg)
        btn.setTextColor(ContextCompat.getColor(btn.context, R.color.havok_button_text))
        btn.textSize = if (compact) 12f else 11f
        btn.isAllCaps = true
        btn.letterSpacing = if (compact) 0.08f else 0.12f
        ViewCompat.setBackgroundTintList(btn, null)
        val ph = btn.dp(12)
        val pv = btn.dp(if (compact) 8 else 10)
        btn.setPadding(ph, pv, ph, pv)
        btn.minHeight = btn.dp(if (compact) 36 else 44)
    }

    fun applyDangerOutline(btn: Button) {
        btn.setBackgroundResource(R.drawable.havok_btn_outline_danger)
        btn.setTextColor(ContextCompat.getColor(btn.context, R.color.havok_vermelho))
        btn.textSize = 11f
        btn.isAllCaps = true
        btn.letterSpacing = 0.12f
        ViewCompat.setBackgroundTintList(btn, null)
        val p = btn.dp(12)
        btn.setPadding(p, btn.dp(10), p, btn.dp(10))
        btn.minHeight = btn.dp(44)
    }
}
