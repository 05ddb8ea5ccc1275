/*
 * Creates and shows a dialog from a builder and applies the map popup look once the dialog is
 * shown; a plain-function alias serves Java callers.
 */
@file:JvmName("HavokDialogStyleKt")

package com.lorrerel.app

import androidx.appcompat.app.AlertDialog

fun AlertDialog.Builder.showWithHavokMapStyle(): AlertDialog {
    val dialog = create()
    dialog.setOnShowListener {
        HavokDialogStyle.applyMapPopupLook(dialog)
    }
    dialog.show()
    return dialog
}

/**
 * The distinct JVM name keeps this function from clashing with the extension, which compiles to
 * the same static signature.
 */
@JvmName("showWithHavokMapStyleOf")
fun showWithHavokMapStyle(builder: AlertDialog.Builder): AlertDialog = builder.showWithHavokMapStyle()
