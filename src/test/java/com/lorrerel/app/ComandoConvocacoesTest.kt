/*
 * Checks that the command's convocations screen lists operator status read-only: it expects one
 * row showing name, status and update time, with the accept and refuse buttons hidden.
 */
package com.lorrerel.app

import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComandoConvocacoesTest : ComandoBaseTest() {

    @Test
    fun statusDosOperadoresSoLeitura() {
        jogoComComando()
        val tela = abrirPeloMenu(abrirHome(), R.id.comando_btn_convocacao)
        val lista = tela.findViewById<LinearLayout>(R.id.operator_conv_lista)
        // The list is filled after a network load, so the test waits for exactly one row before
        // reading it.
        waitFor(what = "operators") { lista.childCount == 1 }
        val row = lista.getChildAt(0)
        assertEquals("Cmd Teste", texto(tela, R.id.item_op_conv_jogo))
        // A fresh operator has no update time, so the row shows "—" in that place.
        assertEquals("Status: offline · Atualizado: —", texto(tela, R.id.item_op_conv_status))
        // Accept and refuse are hidden in this command view, which is what makes the list
        // read-only.
        assertEquals(View.GONE, row.findViewById<View>(R.id.item_op_conv_aceitar).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.item_op_conv_recusar).visibility)
    }
}
