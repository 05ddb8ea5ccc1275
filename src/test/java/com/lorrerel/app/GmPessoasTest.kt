/*
 * Drives the game master's people screens under Robolectric against the stub backend. Each test
 * creates its own game with novoJogo, opens a screen from the GM home with abrir, acts on its real
 * views, and then reads back the records the stub stored for that game. Setup steps such as
 * registering operators, logging in or filing a request are plain HTTP posts to the stub. The
 * action under test goes through view clicks, so the assertions show that the screen's own request
 * reached the server. The screens answer on background threads, so every check after a click waits
 * with waitFor, which keeps running the main looper.
 */
package com.lorrerel.app

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The GM's people: join requests, summons and command invitations, operators, specialists, staff, Telegram. */
@RunWith(RobolectricTestRunner::class)
class GmPessoasTest : GmTestSupport() {

    /**
     * Clicks the view with the given id on that activity. The click runs without a null check, so
     * a wrong id throws instead of being skipped.
     */
    private fun clicar(a: android.app.Activity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun joinRequestIsApproved() {
        val home = gmHome()
        val id = novoJogo()
        registerOperator("op1@havok.test", nome = "Op Um", telefone = "11911111111")
        // The password is registerOperator's default. This login works only while that default
        // stays Senha#123.
        val s = post("/api/auth/login_app.php", JSONObject().put("email", "op1@havok.test").put("senha", "Senha#123").put("tipo_acesso", "operador"))
        // The operator files the request with its own token, so the game gets exactly one request
        // to approve.
        post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("token", s.getString("token")).put("id_jogo", id))
        val sol = abrir(home, R.id.gm_btn_solicitacoes, GmSolicitacoesActivity::class.java)
        val jogos = sol.findViewById<LinearLayout>(R.id.solicitacoes_lista_jogos)
        // Waits for the single game row, then clicks its ver button, which fills
        // solicitacoes_lista_solic with that game's requests.
        waitFor(what = "game with a request") { jogos.childCount == 1 }
        jogos.getChildAt(0).findViewById<View>(R.id.item_solic_jogo_ver).performClick()
        val pedidos = sol.findViewById<LinearLayout>(R.id.solicitacoes_lista_solic)
        waitFor(what = "request row") { comTexto(pedidos, "Op Um") != null }
        // Approving the row found by the operator's name must add one membros record and set the
        // request's status to aprovado. Both are checked below, member first, because the member
        // is the last thing waited for.
        linha(pedidos, "Op Um").findViewById<View>(R.id.item_solic_aprovar).performClick()
        waitFor(what = "member") { registros(id, "membros").size == 1 }
        assertEquals("aprovado", registros(id, "solicitacoes")[0].getString("status"))
    }

    @Test
    fun summonsAndCommandInvitationAreSent() {
        val home = gmHome()
        val id = novoJogo()
        // Op Fora is registered but never joins the game, while op2 does. The assertion on
        // id_operador below expects op2, so the chosen entry must be a game member.
        registerOperator("op1@havok.test", nome = "Op Fora", telefone = "11911111111")
        val (_, op2) = operadorNoJogo("op2@havok.test", "11922222222", id)
        val conv = abrir(home, R.id.gm_btn_convocacoes, GmConvocoesActivity::class.java)
        val jogos = conv.findViewById<LinearLayout>(R.id.convocoes_lista_jogos)
        waitFor(what = "game row") { jogos.childCount == 1 }
        jogos.getChildAt(0).findViewById<View>(R.id.item_conv_jogo_ver).performClick()
        clicar(conv, R.id.convocoes_btn_enviar)
        // The send button opens a type list. Item 0 leads to a summons and item 1 to a command
        // invitation. The second itemDialogo call then takes the first entry of the dialog that
        // opens after the type dialog.
        val tipos = itemDialogo(0)
        itemDialogo(0, depoisDe = tipos)
        waitFor(what = "summons") { registros(id, "convocacoes").size == 1 }
        // A new summons is stored as pendente. The operator has not answered it yet.
        assertEquals("pendente", registros(id, "convocacoes")[0].getString("status"))
        clicar(conv, R.id.convocoes_btn_enviar)
        val tipos2 = itemDialogo(1)
        itemDialogo(0, depoisDe = tipos2)
        waitFor(what = "command invitation") { registros(id, "convites_comando").size == 1 }
        val convite = registros(id, "convites_comando")[0]
        assertEquals(op2, convite.getInt("id_operador"))
        assertEquals("comando", convite.getString("papel"))
    }

    @Test
    fun operatorsOfAGameAndOnlineOperatorsAreListed() {
        val home = gmHome()
        val id = novoJogo()
        val (tok, _) = operadorNoJogo("op1@havok.test", "11911111111", id)
        val ops = abrir(home, R.id.gm_btn_operadores, GmOperadoresActivity::class.java)
        escolher(ops, R.id.operadores_jogo, "Jogo Alfa")
        clicar(ops, R.id.operadores_continuar)
        val lista = ops.findViewById<LinearLayout>(R.id.operadores_lista_container)
        waitFor(what = "operator row") { comTexto(lista, "Op op1") != null }
        assertTrue(comTexto(lista, "solicitacao") != null)
        // A fix sent with the operator's token is what the online list opened from the operation
        // hub is expected to show. The same name must appear there.
        post("/process/gps/enviar_localizacao_app.php", JSONObject().put("token", tok).put("id_jogo", id).put("lat", -23.5).put("lng", -46.6))
        val hub = abrir(home, R.id.gm_btn_operacao, GmOperacaoActivity::class.java)
        val online = abrir(hub, R.id.gm_operacao_online, GmOperadoresOnlineActivity::class.java)
        waitFor(what = "online operator") { comTexto(online.findViewById(R.id.simple_lista_container), "Op op1") != null }
    }

    @Test
    fun qrcoldSpecialistsAndTheMissionQrCodesTheMapReads() {
        val home = gmHome()
        val id = novoJogo()
        val (tokOp, op) = operadorNoJogo("op1@havok.test", "11911111111", id)
        // The mission's coordinates are sent as strings here. The stub assigns it a codigo_qr,
        // which is used further down.
        post("/api/missao/criar_missao_app.php", JSONObject().put("token", gmToken()).put("id_jogo", id).put("titulo", "Cofre")
            .put("latitude", "-23.5").put("longitude", "-46.6"))
        val painel = painelDoJogo(home)

        val esp = abrir(painel, R.id.gm_gerenciar_especialistas, GmOperadoresEspecialistaQrcoldActivity::class.java)
        val grupos = esp.findViewById<ViewGroup>(R.id.gm_esp_qrcold_grupos)
        waitFor(what = "operator row") { comTexto(grupos, "Op op1") != null }
        // The groups container must hold exactly one Spinner, one for the single operator.
        // single() throws if there are none or several.
        val sp = todos(grupos).filterIsInstance<Spinner>().single()
        // Sniper is picked by value, not by position, so the order of the adapter's entries does
        // not matter. first() throws if Sniper is not offered.
        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it) == "Sniper" })
        clicar(esp, R.id.gm_esp_qrcold_salvar)
        waitFor(what = "specialist saved") { registros(id, "membros")[0].optString("especialista_campo") == "Sniper" }
        assertEquals(op, registros(id, "membros")[0].getInt("usuario_id"))
        // Another game picked in the spinner is the one loaded next.
        novoJogo("Jogo Beta")
        // The first screen is finished, so the next abrir builds a fresh instance. That instance
        // loads Jogo Alfa until Jogo Beta is chosen and carregar is clicked.
        esp.finish()
        val esp2 = abrir(painel, R.id.gm_gerenciar_especialistas, GmOperadoresEspecialistaQrcoldActivity::class.java)
        waitFor(what = "first game loaded") { texto(esp2, R.id.gm_esp_qrcold_subtitulo).contains("Jogo Alfa") }
        escolher(esp2, R.id.gm_esp_qrcold_jogo, "Jogo Beta")
        clicar(esp2, R.id.gm_esp_qrcold_carregar)
        waitFor(what = "second game loaded") { texto(esp2, R.id.gm_esp_qrcold_subtitulo).contains("Jogo Beta") }

        val qr = abrir(painel, R.id.gm_gerenciar_qr, GmMissoesQrActivity::class.java)
        val lista = qr.findViewById<ViewGroup>(R.id.gm_missoes_qr_lista)
        waitFor(what = "QR card") { lista.childCount == 1 }
        // The card must render the code stored for the mission. lerQr's result on the list is
        // compared with it.
        val codigo = registros(id, "missoes")[0].getString("codigo_qr")
        assertEquals(codigo, lerQr(lista))
        // What the QR holds is what the map's QRCOLD reader sends.
        val lido = post("/api/qrcold/ler_qr_app.php", JSONObject().put("token", tokOp).put("id_jogo", id).put("codigo", lerQr(lista))
            .put("lat", -23.5).put("lng", -46.6))
        // The whole reply is the failure message, so a refused read shows the server's answer.
        assertTrue(lido.toString(), lido.optBoolean("ok"))
    }

    /**
     * Flattens the view tree depth first, with the view itself first. A filter can then find
     * widgets nested at any depth below the groups container.
     */
    private fun todos(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { todos(v.getChildAt(it)) } else emptyList()

    @Test
    fun staffIsCreatedWithItsLinkAndQr() {
        val home = gmHome()
        val id = novoJogo()
        val st = abrir(home, R.id.gm_btn_staff, GmStaffsActivity::class.java)
        escolher(st, R.id.staffs_jogo, "Jogo Alfa")
        clicar(st, R.id.staffs_continuar)
        digitar(st, R.id.staffs_nome, "Juiz Carlos")
        digitar(st, R.id.staffs_funcao, "Arbitragem")
        digitar(st, R.id.staffs_telefone, "11933333333")
        clicar(st, R.id.staffs_btn_salvar)
        // Saving opens a dialog whose QR carries the staff link. The token after token= must equal
        // the link_token of the stored staffs record.
        val d = esperarDialogo()
        val link = lerQr(d.window!!.decorView)
        assertTrue(link, link.contains("/staff/entrar.php?token="))
        assertEquals(link.substringAfter("token="), registros(id, "staffs")[0].getString("link_token"))
        // The positive button is expected to copy the link. After a short settle the clipboard's
        // first item must hold exactly the same text.
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle(100)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(link, clip)
    }

    @Test
    fun telegramChannelOfTheGameIsSaved() {
        val home = gmHome()
        val id = novoJogo()
        val tg = abrir(home, R.id.gm_btn_chat, GmTelegramCanaisActivity::class.java)
        escolher(tg, R.id.telegram_jogo, "Jogo Alfa")
        clicar(tg, R.id.telegram_continuar)
        // The channel fields are filled only after their block turns visible, which happens once
        // continuar has loaded the chosen game.
        waitFor(what = "channels block") { tg.findViewById<View>(R.id.telegram_block_conteudo).visibility == View.VISIBLE }
        digitar(tg, R.id.telegram_invite_gm, "https://t.me/+gmcanal")
        digitar(tg, R.id.telegram_chat_gm, "-1001234")
        // Only the GM channel's button is used, so one canais record is expected, with tipo gm and
        // the typed chat id. The invite link is not asserted.
        clicar(tg, R.id.telegram_btn_gm)
        waitFor(what = "channel") { registros(id, "canais").size == 1 }
        val c = registros(id, "canais")[0]
        assertEquals("gm", c.getString("tipo"))
        assertEquals("-1001234", c.getString("chat_id"))
    }
}
