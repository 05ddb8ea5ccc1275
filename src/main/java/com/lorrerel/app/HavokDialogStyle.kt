/*
 * Recolors an AlertDialog's views to the map popup theme. It swaps the window background, walks
 * the whole decor view tree to give every TextView the body color and every EditText a muted hint,
 * then overrides the title, message and buttons with their own colors. The walk has to run before
 * those overrides, because buttons are TextViews and the walk would otherwise replace the positive
 * button's accent.
 */
package com.lorrerel.app

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

object HavokDialogStyle {

    fun applyMapPopupLook(dialog: AlertDialog) {
        dialog.window?.setBackgroundDrawableResource(R.drawable.infowindow_havok_bg)
        val ctx = dialog.context
        val accent = ContextCompat.getColor(ctx, R.color.havok_accent)
        val text = ContextCompat.getColor(ctx, R.color.havok_text)
        val muted = ContextCompat.getColor(ctx, R.color.havok_text_muted)

        // Without a window, or when the decor view is not a ViewGroup, the method returns before
        // any coloring, including the buttons.
        val decor = dialog.window?.decorView as? ViewGroup ?: return
        tintContent(text, muted, decor)

        dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(accent)
        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(text)
        dialog.findViewById<TextView>(R.id.dialog_buscar_title)?.setTextColor(accent)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(accent)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(text)
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(text)

        // List rows are attached only after layout, so the recoloring is posted to run later, and
        // it covers only the rows present at that moment.
        dialog.listView?.post {
            dialog.listView?.let { lv ->
                for (i in 0 until lv.childCount) {
                    (lv.getChildAt(i) as? TextView)?.setTextColor(text)
                }
            }
        }
    }

    private fun tintContent(text: Int, muted: Int, parent: ViewGroup) {
        for (i in 0 until parent.childCount) {
            // EditText has to be tested before TextView because it is a subclass; with the order
            // swapped, hints would never get the muted color.
            when (val v = parent.getChildAt(i)) {
                is ViewGroup -> tintContent(text, muted, v)
                is EditText -> {
                    v.setTextColor(text)
                    v.setHintTextColor(muted)
                }
                is TextView -> v.setTextColor(text)
            }
        }
    }
}
