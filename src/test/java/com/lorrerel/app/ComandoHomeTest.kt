/*
 * Robolectric tests of the command home screen and of the ways into it and out of it. They cover
 * entry after a command login and after accepting an invitation in the operator notifications.
 * They also check that each menu button starts its screen and that logout clears the token.
 * Switching the context game is checked on the server and in the session prefs. Leaving command
 * mode is checked both when the server accepts it and when it refuses it. Session state lives in
 * the shared prefs keys "tipo", "jogo_id", "id_jogo_comando" and "token", which the assertions
 * read after each action.
 */
package com.lorrerel.app

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComandoHomeTest : ComandoBaseTest() {

    @Test
    fun homeAbreAposLoginDeComandoComJogoExercitoEEquipe() {
        val g = jogoComComando()
        val home = abrirHome()
        // Signing in as command stores the session type and the game id in prefs before the home
        // loads its data.
        assertEquals("comando", prefs.getString("tipo", null))
        assertEquals(g, prefs.getInt("jogo_id", 0))
        waitFor(what = "game and army") { texto(home, R.id.comando_jogo_exercito_conteudo) == "Jogo: Operação Alfa · Exército: Azul" }
        waitFor(what = "team") { texto(home, R.id.comando_resumo_nome) == "Nome: Cmd Teste" }
        val equipe = home.findViewById<LinearLayout>(R.id.comando_equipe_list)
        // porTexto returns the view with that text inside the team list, or null; the entry joins
        // status and position on two lines.
        assertTrue(porTexto(equipe, "Cmd Teste · offline\nSem registo de posição") != null)
        assertEquals("Operação Alfa", home.findViewById<Spinner>(R.id.comando_jogo_contexto_spinner).selectedItem)
        assertEquals("Função: comando", texto(home, R.id.comando_resumo_funcao))
    }

    @Test
    fun homeAbreAposAceitarConviteNasNotificacoes() {
        // aceitar = false leaves the command invitation pending, so the notifications screen has
        // an invitation card to accept.
        jogoComComando(aceitar = false)
        signIn(opEmail, senha) // an operator session; its own home is not needed here
        val notif = launch(OperatorNotificacoesActivity::class.java)
        waitFor(what = "invitation card") { notif.findViewById<View?>(R.id.convite_aceitar) != null }
        notif.findViewById<Button>(R.id.convite_aceitar).performClick()
        // Accepting the invitation starts the command home directly and switches the session type
        // to "comando".
        val next = nextStarted()
        assertEquals(ComandoHomeActivity::class.java.name, next.component!!.className)
        assertEquals("comando", prefs.getString("tipo", null))
        // open builds the activity from the started intent, so the new home can be checked loading
        // its game.
        val home = open(next) as ComandoHomeActivity
        waitFor(what = "game and army") { texto(home, R.id.comando_jogo_exercito_conteudo).contains("Azul") }
    }

    @Test
    fun menuAbreCadaTelaESairFazLogout() {
        jogoComComando()
        val home = abrirHome()
        home.findViewById<View>(R.id.comando_menu_toggle).performClick()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.comando_menu_panel).visibility)
        // nextStarted consumes the launched intent, so each pass of the loop sees only the intent
        // started by its own button.
        for ((botao, tela) in listOf(
            R.id.comando_btn_chat to ComandoChatActivity::class.java,
            R.id.comando_btn_convocacao to ComandoConvocacoesActivity::class.java,
            R.id.comando_btn_ordens to ComandoOrdensActivity::class.java,
            R.id.comando_btn_relatorios to ComandoRelatoriosActivity::class.java,
            R.id.comando_btn_status to ComandoStatusActivity::class.java,
            R.id.comando_btn_missoes to OperatorMissoesActivity::class.java,
            R.id.comando_btn_notificacoes to OperatorNotificacoesActivity::class.java,
            R.id.comando_btn_mapa to MainActivity::class.java,
            R.id.comando_btn_perfil to OperatorEditarPerfilActivity::class.java,
        )) {
            home.findViewById<View>(botao).performClick()
            assertEquals(tela.name, nextStarted().component!!.className)
        }
        // The "início" button closes the menu panel instead of starting a screen.
        home.findViewById<View>(R.id.comando_btn_inicio).performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.comando_menu_panel).visibility)
        home.findViewById<View>(R.id.comando_btn_sair).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted().component!!.className)
        // After logout the token key is removed from prefs, not just emptied.
        assertFalse(prefs.contains("token"))
    }

    @Test
    fun trocarJogoDeContextoAplicaNoServidorENaSessao() {
        jogoComComando("Operação Alfa")
        // The second game is created after sign-in but before the home opens, so the context
        // spinner loads both games.
        val login = entrarComoComando()
        val g2 = jogoComComando("Operação Bravo")
        val home = open(login) as ComandoHomeActivity
        val spinner = home.findViewById<Spinner>(R.id.comando_jogo_contexto_spinner)
        // The adapter is null until the game list loads, which is why the wait checks it with a
        // safe call.
        waitFor(what = "two games") { spinner.adapter?.count == 2 }
        spinner.setSelection(1)
        // Selecting the second game is sent to the server first; the prefs change only after the
        // server has answered.
        waitFor(what = "context applied") { prefs.getInt("jogo_id", 0) == g2 }
        assertEquals(g2, prefs.getInt("id_jogo_comando", 0))
        assertEquals("Jogo de contexto atualizado.", ShadowToast.getTextOfLatestToast())
        waitFor(what = "new game shown") { texto(home, R.id.comando_jogo_exercito_conteudo).startsWith("Jogo: Operação Bravo") }
    }

    @Test
    fun sairDoModoComandoVoltaAoOperadorNoMesmoJogo() {
        val g = jogoComComando()
        val home = abrirHome()
        // The command game id is set by hand so the test can check that leaving command mode
        // removes it.
        prefs.edit().putInt("id_jogo_comando", g).apply()
        home.findViewById<View>(R.id.comando_btn_sair_comando).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Leaving command mode asks for confirmation; the positive button goes ahead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(OperatorHomeActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("operador", prefs.getString("tipo", null))
        assertEquals(g, prefs.getInt("jogo_id", 0))
        assertFalse(prefs.contains("id_jogo_comando"))
        assertTrue(home.isFinishing)
        // The server turned the role back too: the next sign-in takes the operator's route.
        prefs.edit().clear().apply()
        assertFalse(signIn(opEmail, senha).component!!.className == ComandoHomeActivity::class.java.name)
        assertEquals("operador", prefs.getString("tipo", null))
    }

    @Test
    fun sairDoModoComandoRecusadoPeloServidorFicaNoComando() {
        jogoComComando()
        val home = abrirHome()
        // A token the stub does not accept makes the server refuse the role change.
        prefs.edit().putString("token", "sessao-expirada").apply()
        home.findViewById<View>(R.id.comando_btn_sair_comando).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server's error text is shown as the toast as it stands.
        waitFor(what = "error toast") { ShadowToast.getTextOfLatestToast() == "TOKEN INVALIDO" }
        assertEquals("comando", prefs.getString("tipo", null))
        // On refusal the session type stays "comando" and the home screen stays open.
        assertFalse(home.isFinishing)
    }
}
