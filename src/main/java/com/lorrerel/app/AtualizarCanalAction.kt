/*
 * Rebuilds the channel spinner from the current filtered rows, with a placeholder label at
 * position zero, selects that placeholder, and then refreshes the MHz text for those rows.
 */
package com.lorrerel.app

import android.widget.Spinner
import android.widget.TextView

internal class AtualizarCanalAction(
    private val listaFiltradaAtual: () -> List<ComandoStatusActivity.CanalRow>,
    private val activity: ComandoStatusActivity,
    private val spCanal: Spinner,
    private val tvMhz: TextView
) : () -> Unit {
    override fun invoke() {
        val items = listaFiltradaAtual()
        val labels = listOf(activity.txtCanalPlaceholder) + items.map { it.label }
        spCanal.adapter = activity.havokSpinnerAdapter(labels)
        spCanal.setSelection(0)
        activity.atualizarMhz(spCanal, tvMhz, items)
    }
}
