/*
 * Handles spinner selections on the operations screen by writing the chosen game id into
 * GmOperacoesActivity.idJogoSelecionado. For a real game it then starts both of the activity's
 * loads. Position 0 is the placeholder, and other positions index activity.listaJogos directly, so
 * that list must match the spinner's items.
 */
package com.lorrerel.app

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView

class OperacoesJogoSelectedListener(
    private val activity: GmOperacoesActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        activity.idJogoSelecionado = if (position == 0) 0 else activity.listaJogos[position].first
        if (activity.idJogoSelecionado > 0) {
            activity.carregarExercitosMercenarios()
            activity.carregarOperacoes()
        } else {
            // Placeholder selected: shows the prompt and hides and empties the list container.
            val msg = activity.findViewById<TextView>(R.id.operacoes_msg_lista)
            msg.visibility = View.VISIBLE
            msg.text = "Selecione um jogo para listar as operações."
            activity.findViewById<LinearLayout>(R.id.operacoes_lista_container).apply {
                visibility = View.GONE
                removeAllViews()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
