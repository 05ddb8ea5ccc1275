/*
 * Reruns the supplied channel update on every item selection and ignores the nothing-selected
 * event.
 */
package com.lorrerel.app

import android.view.View
import android.widget.AdapterView

class SpinnerSelectionListener(
    private val atualizarCanal: () -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) = atualizarCanal()
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
