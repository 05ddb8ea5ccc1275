/*
 * Robolectric test of the command status screen, covering one squad from creation to deletion. It
 * builds a squad with a member, a specialty and an even organisation frequency channel, then edits
 * the member and checks the saved channel survives reloading the form. It then adds a member from
 * the squad card, deletes a member, and deletes the squad, checking the stub's "squads" record
 * each time. Spinner selections fire their listeners through the main looper, so frame advances it
 * between dependent choices. Each network step is awaited with waitFor before the next click.
 */
package com.lorrerel.app

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ComandoStatusTest : ComandoBaseTest() {

    /**
     * Advances virtual time by 100 ms so that callbacks posted on the main thread, such as spinner
     * selection handlers, run.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun squadComMembrosEFrequenciasEditadoCompletadoEExcluido() {
        val g = jogoComComando()
        val st = abrirPeloMenu(abrirHome(), R.id.comando_btn_status)
        val freq = st.findViewById<LinearLayout>(R.id.comando_status_freq_wrap)
        // The test waits until the frequency wrap has its 21 child views, because the indices used
        // below (2, 4, 6) read children of that layout.
        waitFor(what = "frequency blocks") { freq.childCount == 21 }
        // Reads the first squad record fresh from the stub on every call, so each wait sees the
        // latest server state.
        fun squad() = stub.records(g, "squads").getJSONObject(0)
        // Clicks the first view with that text in the squad list; the !! fails the test if no such
        // view exists.
        fun clicar(t: String) = porTexto(st.findViewById(R.id.comando_status_lista_squads), t)!!.performClick()
        fun confirmar() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // New squad: a member with a specialty, and the org frequency on an even channel.
        st.findViewById<EditText>(R.id.comando_status_nome_squad).setText("Alfa")
        // The first member row holds the name field at child 1 and the specialty spinner at child
        // 3.
        val linha = st.findViewById<LinearLayout>(R.id.comando_status_membros_container).getChildAt(0) as ViewGroup
        (linha.getChildAt(1) as EditText).setText("Op Um")
        (linha.getChildAt(3) as Spinner).setSelection(1)
        (freq.getChildAt(2) as Spinner).setSelection(1) // par
        frame()
        assertEquals(5, (freq.getChildAt(4) as Spinner).adapter.count) // placeholder + the 4 even channels
        (freq.getChildAt(4) as Spinner).setSelection(1)
        frame()
        // Child 6 shows the frequency for the chosen channel.
        assertEquals("446.01875 MHz", (freq.getChildAt(6) as TextView).text.toString())
        st.findViewById<View>(R.id.comando_status_btn_salvar).performClick()
        waitFor(what = "squad stored") { stub.records(g, "squads").length() == 1 }
        assertEquals("Alfa", squad().getString("nome"))
        assertEquals("PAR", squad().getString("freq_org_par_impar"))
        assertEquals(2, squad().getInt("freq_org_canal"))
        assertEquals("Op Um", squad().getJSONArray("membros").getJSONObject(0).getString("nome_operador"))
        assertEquals("Médico", squad().getJSONArray("membros").getJSONObject(0).getString("especialidade"))

        // Edit the member.
        waitFor(what = "squad card") { porTexto(st.findViewById(R.id.comando_status_lista_squads), "Op Um — Médico") != null }
        // A device reports the par change once, after layout; Robolectric's default spinner reports every setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Editing loads the squad back into the form, including the saved channel.
        clicar("Editar")
        frame()
        assertEquals("446.01875 MHz", (freq.getChildAt(6) as TextView).text.toString()) // the saved channel stays
        // The property is cleared so that other tests get Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection")
        assertEquals("Op Um", (st.findViewById<EditText>(R.id.comando_status_edit_nome_op)).text.toString())
        st.findViewById<EditText>(R.id.comando_status_edit_nome_op).setText("Op Dois")
        st.findViewById<View>(R.id.comando_status_btn_salvar).performClick()
        waitFor(what = "member edited") { squad().getJSONArray("membros").getJSONObject(0).getString("nome_operador") == "Op Dois" }

        // Quick add to the squad.
        waitFor(what = "card refreshed") { porTexto(st.findViewById(R.id.comando_status_lista_squads), "Op Dois — Médico") != null }
        val card = st.findViewById<LinearLayout>(R.id.comando_status_lista_squads).getChildAt(0)
        // Depth-first search that returns the first EditText in the view tree, or null.
        fun editText(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { vg -> (0 until vg.childCount).firstNotNullOfOrNull { editText(vg.getChildAt(it)) } }
        // The first text field on the card is the quick-add name; no specialty is set for this
        // member.
        editText(card)!!.setText("Op Tres")
        clicar("Adicionar membro")
        waitFor(what = "member added") { squad().getJSONArray("membros").length() == 2 }

        // Delete a member, then the squad.
        waitFor(what = "two members shown") { porTexto(st.findViewById(R.id.comando_status_lista_squads), "Op Tres — ") != null }
        // The first "Excluir membro" found belongs to Op Dois, so that line disappears after the
        // delete.
        clicar("Excluir membro")
        confirmar()
        waitFor(what = "member deleted") { squad().getJSONArray("membros").length() == 1 }
        waitFor(what = "one member shown") { porTexto(st.findViewById(R.id.comando_status_lista_squads), "Op Dois — Médico") == null }
        clicar("Excluir squad")
        confirmar()
        // Deleting the squad removes the record, and the list shows the empty message.
        waitFor(what = "squad deleted") { stub.records(g, "squads").length() == 0 }
        waitFor(what = "empty list") { porTexto(st.findViewById(R.id.comando_status_lista_squads), "Nenhum squad criado.") != null }
    }
}
