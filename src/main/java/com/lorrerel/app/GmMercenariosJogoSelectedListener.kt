/*
 * Reacts to game selection in a spinner on GmMercenariosActivity. It stores the chosen game id in
 * that activity, then reloads its mercenaries and armies. Spinner positions map directly to
 * indexes in activity.listaJogos.
 */
package com.lorrerel.app

import android.view.View
import android.widget.AdapterView

internal class GmMercenariosJogoSelectedListener(
    private val activity: GmMercenariosActivity
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 means no game selected
        activity.idJogoSelecionado = if (position == 0) 0 else activity.listaJogos[position].first
        activity.carregarMercenários()
        activity.carregarExercitos()
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
