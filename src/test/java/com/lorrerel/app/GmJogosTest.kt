/*
 * Drives the GM's game screens end to end under Robolectric: each test signs in with gmHome,
 * creates a game with novoJogo, then clicks through the games list, the per-game panel, the create
 * and edit forms, the summary and the map picker. Results are checked two ways: by what the
 * screens start or show (intents, extras, toasts, rows) and by the records the stub holds after
 * the app's requests. Lists and forms fill only after their fetch returns, so every row or field
 * is awaited with waitFor before it is touched.
 */
package com.lorrerel.app

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GmJogosTest : GmTestSupport() {

    /**
     * Games live in the stub under game id 0, collection "jogos"; first throws if no record has
     * this id, so call it only while the game still exists (a cancelled game keeps its record, a
     * deleted one does not).
     */
    private fun jogo(id: Int) = stub.records(0, "jogos").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("id") == id } }

    @Test
    fun gamesListOpensThePanelAndTheOwnerDeletesByLongPress() {
        val home = gmHome()
        val id = novoJogo("Jogo Alfa")
        val jogos = abrir(home, R.id.gm_btn_jogos, GmJogosActivity::class.java)
        val lista = jogos.findViewById<LinearLayout>(R.id.jogos_lista_container)
        waitFor(what = "game row") { lista.childCount == 1 }
        lista.getChildAt(0).performClick()
        val painel = nextStarted()
        assertEquals(GmGerenciarJogoActivity::class.java.name, painel.component?.className)
        assertEquals(id, painel.getIntExtra("id_jogo", 0))
        assertTrue(painel.getBooleanExtra("e_dono", false))
        lista.getChildAt(0).performLongClick()
        dialogo()
        // The delete counts only when it shows in both places: the record gone from the stub and
        // the row gone from the reloaded list.
        waitFor(what = "game deleted") { stub.records(0, "jogos").length() == 0 && lista.childCount == 0 }
        assertEquals(jogos.getString(R.string.gm_jogo_excluido), toast())
    }

    @Test
    fun perGamePanelOpensTheGameScreensAndCancelsTheGame() {
        val home = gmHome()
        val id = novoJogo("Jogo Alfa")
        val painel = painelDoJogo(home)
        // clicar already checks which screen each button starts, so the loop adds only the check
        // that id_jogo is passed through unchanged to each of the five screens.
        for ((btn, cls) in listOf(
            R.id.gm_gerenciar_editar to GmEditarJogoActivity::class.java,
            R.id.gm_gerenciar_operacoes to GmOperacoesActivity::class.java,
            R.id.gm_gerenciar_qr to GmMissoesQrActivity::class.java,
            R.id.gm_gerenciar_especialistas to GmOperadoresEspecialistaQrcoldActivity::class.java,
            R.id.gm_gerenciar_relatorio to GmRelatorioJogoActivity::class.java
        )) assertEquals(id, clicar(painel, btn, cls).getIntExtra("id_jogo", 0))
        val link = clicar(painel, R.id.gm_gerenciar_link_web, HavokUrlCopyActivity::class.java)
        // The web link is not opened here; it goes to HavokUrlCopyActivity with a URL that carries
        // a token in its query.
        assertTrue(link.getStringExtra(HavokUrlCopyActivity.EXTRA_URL)!!.contains("/auth/app_token_web.php?token="))
        painel.findViewById<View>(R.id.gm_gerenciar_cancelar).performClick()
        dialogo()
        // Cancelling sets status to "cancelado" and keeps the record, which is why jogo(id) can
        // still find it.
        waitFor(what = "game cancelled") { jogo(id).optString("status") == "cancelado" }
        // Without e_dono (a co-GM's game) the panel offers no cancel.
        val coGm = launch(GmGerenciarJogoActivity::class.java, android.content.Intent(app, GmGerenciarJogoActivity::class.java)
            .putExtra("id_jogo", id).putExtra("e_dono", false))
        assertEquals(View.GONE, coGm.findViewById<View>(R.id.gm_gerenciar_cancelar).visibility)
    }

    @Test
    fun createGameFromTheOperationHubThenTheListOpens() {
        val home = gmHome()
        val hub = abrir(home, R.id.gm_btn_operacao, GmOperacaoActivity::class.java)
        val pedido = clicar(hub, R.id.gm_operacao_criar_jogo, GmCriarJogoActivity::class.java)
        val form = open(pedido) as GmCriarJogoActivity
        digitar(form, R.id.criar_jogo_nome, "Operação Tempestade")
        digitar(form, R.id.criar_jogo_data, "10/05/2030")
        digitar(form, R.id.criar_jogo_hora_inicio, "08:00")
        digitar(form, R.id.criar_jogo_hora_fim, "17:30")
        form.findViewById<View>(R.id.criar_jogo_btn_submit).performClick()
        waitFor(what = "form finished") { form.isFinishing }
        val jogo = stub.records(0, "jogos").getJSONObject(0)
        assertEquals("Operação Tempestade", jogo.getString("nome"))
        // The form takes the date as dd/MM/yyyy and the stored record holds it as yyyy-MM-dd.
        assertEquals("2030-05-10", jogo.getString("data_inicio"))
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        shadowOf(hub).receiveResult(pedido, Activity.RESULT_OK, null)
        assertEquals(GmJogosActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun editGameLoadsTheFormChecksTheDateAndSaves() {
        val home = gmHome()
        val id = novoJogo("Jogo Alfa")
        val ed = abrir(painelDoJogo(home), R.id.gm_gerenciar_editar, GmEditarJogoActivity::class.java)
        waitFor(what = "form filled") { texto(ed, R.id.criar_jogo_nome) == "Jogo Alfa" }
        assertEquals("10/05/2030", texto(ed, R.id.criar_jogo_data))
        assertEquals("17:00", texto(ed, R.id.criar_jogo_hora_fim))
        assertEquals(ed.getString(R.string.gm_common_save), texto(ed, R.id.criar_jogo_btn_submit))
        digitar(ed, R.id.criar_jogo_data, "31/13/2030")
        ed.findViewById<View>(R.id.criar_jogo_btn_submit).performClick()
        assertEquals(ed.getString(R.string.gm_jogo_date_invalid), toast())
        digitar(ed, R.id.criar_jogo_data, "11/05/2030")
        digitar(ed, R.id.criar_jogo_nome, "Jogo Beta")
        digitar(ed, R.id.criar_jogo_hora_fim, "18:15")
        ed.findViewById<View>(R.id.criar_jogo_btn_submit).performClick()
        // Only a valid save finishes the form, so isFinishing marks that the update came back.
        waitFor(what = "saved") { ed.isFinishing }
        assertEquals(ed.getString(R.string.gm_jogo_updated), toast())
        val j = jogo(id)
        assertEquals("Jogo Beta", j.getString("nome"))
        assertEquals("2030-05-11", j.getString("data_inicio"))
        assertEquals("18:15", j.getString("hora_fim"))
    }

    @Test
    fun gamesSummaryLeadsToTheFullReportAndPrints() {
        val home = gmHome()
        val id = novoJogo("Jogo Alfa")
        val resumo = abrir(home, R.id.gm_btn_relatorios, GmPainelResumoJogosActivity::class.java)
        val cards = resumo.findViewById<LinearLayout>(R.id.resumo_lista_container)
        waitFor(what = "summary card") { cards.childCount == 1 }
        comTexto(cards, "QRCOLD")!!.performClick()
        assertEquals(GmMissoesQrActivity::class.java.name, nextStarted().component?.className)
        comTexto(cards, "Painel do jogo")!!.performClick()
        val painel = open(nextStarted()) as GmGerenciarJogoActivity
        val rel = abrir(painel, R.id.gm_gerenciar_relatorio, GmRelatorioJogoActivity::class.java)
        waitFor(what = "report") { texto(rel, R.id.gm_relatorio_body).contains("Jogo Alfa") }
        rel.findViewById<View>(R.id.gm_relatorio_print).performClick()
        // The report is awaited first, so printing must not answer with the still-loading toast.
        assertTrue(toast() != rel.getString(R.string.gm_relat_rio_ainda_a_carregar))
        assertEquals(id, rel.intent.getIntExtra("id_jogo", 0))
    }

    @Test
    fun mapOpensForAGameInGmMode() {
        val home = gmHome()
        val id = novoJogo("Jogo Alfa")
        val sel = abrir(home, R.id.gm_mod_mapa, MapaSelecionarActivity::class.java)
        val lista = sel.findViewById<LinearLayout>(R.id.mapa_selecionar_container)
        waitFor(what = "game button") { lista.childCount == 1 }
        lista.getChildAt(0).performClick()
        val mapa = nextStarted()
        assertEquals(MainActivity::class.java.name, mapa.component?.className)
        assertTrue(mapa.getBooleanExtra("extra_gm_map", false))
        assertEquals(id, mapa.getIntExtra("extra_jogo_id", 0))
        // The expected -23.5 comes from the latitude string novoJogo sends, read back as a double.
        assertEquals(-23.5, mapa.getDoubleExtra("extra_jogo_lat", 0.0), 1e-9)
        assertEquals(id, app.getSharedPreferences("havok", 0).getInt("jogo_id", 0))
    }
}
