/*
 * Robolectric tests of the command chat screen, which is opened from the command home menu. The
 * first test saves an operators' channel invite link on the stub server and then checks three
 * things: the army label, the invite link opening from its button, and a quick "ferido" report
 * reaching the stub's comunicados with a status line after it. The second test drives the SOS and
 * clear-alert buttons with raw touch events while it advances the paused main looper by hand, so
 * the hold times are exact. Both tests go through abrirChat, which waits for the chat context to
 * load before any assertion.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ComandoChatTest : ComandoBaseTest() {

    /**
     * Opens the chat through the home menu and waits until the context scroll view is visible,
     * which shows that the game context has loaded. Only then does it check the game line, which
     * expects the game that jogoComComando creates by default to be named "Operação Alfa".
     */
    private fun abrirChat(): android.app.Activity {
        val chat = abrirPeloMenu(abrirHome(), R.id.comando_btn_chat)
        waitFor(what = "chat context") { chat.findViewById<View>(R.id.comando_chat_scroll).visibility == View.VISIBLE }
        assertEquals("Jogo: Operação Alfa", texto(chat, R.id.comando_chat_jogo))
        return chat
    }

    @Test
    fun contextoComCanalERelatoRapidoAoGrupo() {
        val g = jogoComComando()
        // Uses the id of the first army record, so the "Exército: Azul" check below relies on Azul
        // being the first army stored for the game.
        val azul = stub.records(g, "exercitos").getJSONObject(0).getInt("id")
        // The link is saved with the GM token before the chat opens, so it is already on the
        // server when the chat loads its context.
        post("/api/telegram/canais_salvar_app.php", JSONObject().put("token", gmTok).put("id_jogo", g)
            .put("tipo", "operadores").put("exercito_id", azul).put("invite_link", "https://t.me/+azul"))
        val chat = abrirChat()
        assertEquals("Exército: Azul", texto(chat, R.id.comando_chat_exercito))
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.comando_chat_emergencia_nao).visibility)
        chat.findViewById<View>(R.id.comando_chat_btn_operadores).performClick()
        // nextStarted gives the intent the activity launched: the operators button opens the saved
        // invite link as the intent's data URI.
        assertEquals("https://t.me/+azul", nextStarted().data.toString())

        chat.findViewById<View>(R.id.comando_chat_btn_ferido).performClick()
        // The report is sent asynchronously, so the test polls the stub until exactly one
        // comunicado exists and then checks its tipo.
        waitFor(what = "report stored") { stub.records(g, "comunicados").length() == 1 }
        assertEquals("ferido", stub.records(g, "comunicados").getJSONObject(0).getString("tipo"))
        // The status message is checked only after the record is stored, because the screen shows
        // it once the server has answered.
        waitFor(what = "sent message") { texto(chat, R.id.comando_chat_status_msg) == "Mensagem enviada ao grupo." }
    }

    @Test
    fun sosSoAtivaAposSegurar3sEApagarDesativa() {
        val g = jogoComComando()
        val chat = abrirChat()
        // The shadow main looper lets the test advance virtual time, so the hold timer of the SOS
        // button fires on cue and not on wall-clock time.
        val looper = shadowOf(Looper.getMainLooper())
        // Sends one MotionEvent with the given action at (0, 0) straight to the view; a DOWN
        // followed later by an UP acts as a press held for the time in between.
        fun toque(id: Int, acao: Int) =
            chat.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, 0f, 0f, 0))
        val banner = chat.findViewById<View>(R.id.comando_chat_alerta_banner)

        toque(R.id.comando_chat_btn_sos, MotionEvent.ACTION_DOWN)
        // A hold of 1500 ms is below the 3 s the test name requires, so the release that follows
        // has to cancel the activation.
        looper.idleFor(Duration.ofMillis(1500))
        toque(R.id.comando_chat_btn_sos, MotionEvent.ACTION_UP)
        // Idling a further 3 s lets any timer still pending fire, so an empty "feridos" table
        // proves that the short press really was cancelled.
        looper.idleFor(Duration.ofSeconds(3))
        settle(300)
        assertEquals(0, stub.records(g, "feridos").length())

        toque(R.id.comando_chat_btn_sos, MotionEvent.ACTION_DOWN)
        // A hold of 3100 ms is just past the 3 s threshold; no UP is sent, so the activation comes
        // from the timer alone.
        looper.idleFor(Duration.ofMillis(3100))
        // Each poll advances the looper by 100 ms, so main-thread callbacks such as the server
        // reply and the banner update get to run between checks.
        waitFor(what = "alert on") { looper.idleFor(Duration.ofMillis(100)); banner.visibility == View.VISIBLE }
        assertTrue(stub.records(g, "feridos").getJSONObject(0).getBoolean("ativo"))
        assertEquals("Alerta ativado.", ShadowToast.getTextOfLatestToast())

        // Clearing the alert uses the same hold gesture, held past 3 s, on its own button.
        toque(R.id.comando_chat_btn_apagar_alerta, MotionEvent.ACTION_DOWN)
        looper.idleFor(Duration.ofMillis(3100))
        // The status poll may hide the banner on its own: the server's answer to "apagar" is what is waited for.
        waitFor(what = "alert off") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.comando_chat_alerta_desativado) }
        assertEquals(View.GONE, banner.visibility)
        assertFalse(stub.records(g, "feridos").getJSONObject(0).getBoolean("ativo"))
    }
}
