/*
 * Robolectric tests of the command orders screen. One test fills the form from a preset, sends the
 * order, then resends it and deletes it, checking the stub's "ordens" records and the list after
 * each step. Another seeds an order before the screen opens and checks it is not listed twice,
 * although two lifecycle callbacks each load the list. The last checks that a mission only fills
 * an empty coordinate and that latitude and longitude must be given together. Resend and delete
 * each ask for confirmation, which confirmar accepts.
 */
package com.lorrerel.app

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ComandoOrdensTest : ComandoBaseTest() {

    /**
     * Presses the positive button of the latest dialog, which is the confirmation opened by resend
     * or delete.
     */
    private fun confirmar() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun ordemRapidaEnviadaReenviadaEApagada() {
        val g = jogoComComando()
        val ordens = abrirPeloMenu(abrirHome(), R.id.comando_btn_ordens)
        // With no orders stored, the screen shows this message instead of rows.
        waitFor(what = "empty list") { texto(ordens, R.id.comando_ordens_msg) == "Nenhuma ordem enviada." }
        ordens.findViewById<View>(R.id.comando_ordem_btn_recuar).performClick()
        assertEquals("Recuar para posição segura.", texto(ordens, R.id.comando_ordens_texto))
        assertEquals(0, stub.records(g, "ordens").length()) // a preset only fills the form

        // Sending uses the text the preset put in the form.
        ordens.findViewById<View>(R.id.comando_ordens_btn_nova).performClick()
        waitFor(what = "order stored") { stub.records(g, "ordens").length() == 1 }
        val o = stub.records(g, "ordens").getJSONObject(0)
        assertEquals("recuar", o.getString("tipo_ordem_rapida"))
        // The preset sets no priority here, so the order is stored with "media".
        assertEquals("media", o.getString("prioridade"))
        assertEquals("Recuar para posição segura.", o.getString("texto"))
        // After a successful send the form is cleared.
        waitFor(what = "form cleared") { texto(ordens, R.id.comando_ordens_texto).isEmpty() }

        val lista = ordens.findViewById<LinearLayout>(R.id.comando_ordens_lista)
        waitFor(what = "row") { lista.childCount == 1 }
        lista.getChildAt(0).findViewById<View>(R.id.item_comando_ordem_reenviar).performClick()
        confirmar()
        // Resending changes the status of the stored order rather than adding a new record.
        waitFor(what = "resent") { stub.records(g, "ordens").getJSONObject(0).getString("status") == "reenviada" }
        // Once the order is resent, its row is rebuilt without the resend button.
        waitFor(what = "resend hidden") {
            lista.childCount == 1 && lista.getChildAt(0).findViewById<View>(R.id.item_comando_ordem_reenviar).visibility == View.GONE
        }
        lista.getChildAt(0).findViewById<View>(R.id.item_comando_ordem_apagar).performClick()
        confirmar()
        // Deleting removes the record, and the list falls back to the empty message.
        waitFor(what = "deleted") { stub.records(g, "ordens").length() == 0 }
        waitFor(what = "empty list again") { texto(ordens, R.id.comando_ordens_msg) == "Nenhuma ordem enviada." }
    }

    @Test
    fun ordemJaEnviadaApareceUmaSoVezAoAbrir() {
        jogoComComando()
        // The order is created with the operator token before the screen opens, so it appears in
        // the first load.
        post("/api/ordens/criar_app.php", JSONObject().put("token", opTok).put("texto", "Avançar"))
        val ordens = abrirPeloMenu(abrirHome(), R.id.comando_btn_ordens)
        val lista = ordens.findViewById<LinearLayout>(R.id.comando_ordens_lista)
        waitFor(what = "row") { lista.childCount > 0 }
        settle() // onCreate and onResume each load the list
        // If the two loads appended rows instead of replacing them, this would count 2.
        assertEquals(1, lista.childCount)
    }

    @Test
    fun missaoPreencheSoCoordenadaVaziaEParEObrigatorio() {
        val g = jogoComComando()
        // The mission carries both coordinates, so the screen can use them to fill the order form.
        val m = post("/api/missao/criar_missao_app.php", JSONObject().put("token", gmTok).put("id_jogo", g)
            .put("nome", "Ponte").put("latitude", -23.5).put("longitude", -46.25)).getInt("id")
        val ordens = abrirPeloMenu(abrirHome(), R.id.comando_btn_ordens)
        val missao = ordens.findViewById<Spinner>(R.id.comando_ordens_missao)
        // Two items are the placeholder and the single mission.
        waitFor(what = "missions") { missao.adapter.count == 2 }
        settle() // onCreate and onResume each load the list, and each load resets the choice
        ordens.findViewById<EditText>(R.id.comando_ordens_texto).setText("Tomar a ponte")
        // A latitude typed with a decimal comma and no longitude must be refused with the pairing
        // message.
        ordens.findViewById<EditText>(R.id.comando_ordens_lat).setText("-23,1")
        ordens.findViewById<View>(R.id.comando_ordens_btn_nova).performClick()
        assertEquals("Informe latitude e longitude juntas.", ShadowToast.getTextOfLatestToast())

        // Choosing the mission fills only the empty longitude; the typed latitude is kept, as the
        // next assertions show.
        missao.setSelection(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitFor(what = "lng filled") { texto(ordens, R.id.comando_ordens_lng).isNotEmpty() }
        // String.format uses the default locale, so the expected text matches the screen's own
        // formatting of the mission longitude.
        assertEquals(String.format("%.6f", -46.25), texto(ordens, R.id.comando_ordens_lng))
        assertEquals("-23,1", texto(ordens, R.id.comando_ordens_lat))
        ordens.findViewById<View>(R.id.comando_ordens_btn_nova).performClick()
        waitFor(what = "order stored") { stub.records(g, "ordens").length() == 1 }
        val o = stub.records(g, "ordens").getJSONObject(0)
        assertEquals(m, o.getInt("id_missao"))
        // The comma-decimal input "-23,1" is stored as -23.1.
        assertEquals(-23.1, o.getDouble("lat"), 1e-9)
        assertEquals(-46.25, o.getDouble("lng"), 1e-6)
    }
}
