/*
 * Drives each operator screen that the home opens, in Robolectric, and checks both the text each
 * screen shows and what the stub recorded. Most tests first seed an operator, sometimes a game
 * "Alfa" with the operator as member and paid, then open the home and follow one button with tela.
 * Loads that finish later are awaited with waitFor, sometimes while idling the main looper so
 * posted callbacks and polls get to run. When one screen returns a result to another, the test
 * passes it back by hand with receiveResult, since nothing else delivers it here.
 */
package com.lorrerel.app

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.time.Duration

/** Each operator screen opened from the home, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OperatorScreensTest : OperatorTestSupport() {

    /** A paid operator, member of game "Alfa", at its home. */
    private fun membroNaHome(): Pair<OperatorHomeActivity, Int> {
        // The three seeding steps come first, and the paid flag is set before the home is opened,
        // so the home starts with a paid member of Alfa.
        val t = operador("op@teste.com")
        val j = jogo("Alfa")
        membro(t, j)
        stub.setPaid("op@teste.com", true)
        return home("op@teste.com") to j
    }

    /**
     * Launches the screen that clicking button id in h starts, then calls settle before handing it
     * back.
     */
    private fun tela(h: Activity, id: Int): Activity = open(abre(h, id)).also { settle() }

    /**
     * Reads a TextView's current text as a String, for exact comparison with the messages the
     * screens show.
     */
    private fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun fieldAdjustProfileKeepsTheNightVisionFlag() {
        operador("op@teste.com")
        val a = tela(home("op@teste.com"), R.id.operator_btn_ajuste_campo)
        // Picking the night profile must store nvg in the saved settings, and a fresh launch of
        // the adjust screen must show it checked, so the flag survives a reload and is not only
        // held in the view.
        a.findViewById<View>(R.id.ajuste_profile_noite).performClick()
        assertTrue(AjusteCampoSettings.load(app).nvg)
        assertTrue(launch(OperatorAjusteCampoActivity::class.java).findViewById<CheckBox>(R.id.ajuste_nvg).isChecked)
    }

    @Test
    fun subscriptionOpensTheCheckoutPageWhileUnpaid() {
        operador("op@teste.com")
        val a = tela(home("op@teste.com"), R.id.operator_btn_assinatura)
        // Waits for the monthly button to become enabled before reading the status text, which for
        // an unpaid operator must report no subscription record.
        waitFor { a.findViewById<Button>(R.id.assinatura_btn_mensal).isEnabled }
        assertEquals("Sem registo de assinatura. Escolha um plano abaixo.", texto(a, R.id.assinatura_estado))
        // Clicking monthly gives an ACTION_VIEW intent; its URL is fetched straight from the stub,
        // and the page must contain the "não há cobrança" notice.
        val checkout = abre(a, R.id.assinatura_btn_mensal)
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(URL(checkout.dataString).readText().contains("não há cobrança"))
    }

    @Test
    fun chatQuickReportReachesTheArmyGroup() {
        val (h, j) = membroNaHome()
        val a = tela(h, R.id.operator_btn_chat)
        // Waits for the game label so the report button is pressed only after the screen shows
        // game Alfa.
        waitFor { texto(a, R.id.chat_jogo) == "Jogo: Alfa" }
        a.findViewById<View>(R.id.chat_btn_em_posicao).performClick()
        waitFor { texto(a, R.id.chat_status_msg) == "Enviado ao grupo do exército." }
        // The stub files the report under game j in comunicados, and the first record must carry
        // type em_posicao.
        assertEquals("em_posicao", stub.records(j, "comunicados").getJSONObject(0).getString("tipo"))
    }

    @Test
    fun chatSosHeldThreeSecondsRaisesTheAlertAndApagarClearsIt() {
        val (h, j) = membroNaHome()
        val a = tela(h, R.id.operator_btn_chat)
        waitFor { texto(a, R.id.chat_jogo) == "Jogo: Alfa" }
        // segurar sends ACTION_DOWN with no ACTION_UP, then advances the main looper 3100 ms, just
        // past a three-second hold, so a hold timer can fire during that idle.
        fun segurar(id: Int) {
            val t = SystemClock.uptimeMillis()
            a.findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100))
        }
        segurar(R.id.chat_btn_sos)
        // The status poll runs meanwhile, so an answer it had in flight cannot leave the banner stale.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); a.findViewById<View>(R.id.chat_alerta_banner).visibility == View.VISIBLE }
        // Raising the SOS must leave an active record in feridos for game j.
        assertTrue(stub.records(j, "feridos").getJSONObject(0).getBoolean("ativo"))
        // Holding the clear button the same way must both hide the banner and set that record's
        // ativo to false; both are checked in one wait so neither can pass on an older state.
        segurar(R.id.chat_btn_apagar_alerta)
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            a.findViewById<View>(R.id.chat_alerta_banner).visibility == View.GONE && !stub.records(j, "feridos").getJSONObject(0).getBoolean("ativo")
        }
    }

    @Test
    fun summonsAcceptedMakesTheOperatorAMember() {
        operador("op@teste.com")
        val j = jogo("Alfa")
        // Logs in directly only to learn the operator's usuario_id, which the summons needs as
        // id_operador.
        val uid = post("/api/auth/login_app.php", JSONObject().put("email", "op@teste.com").put("senha", senha)).getInt("usuario_id")
        // The summons for game j is sent through gm before the summons screen opens, so that
        // screen's list contains it.
        gm("/api/convocar/enviar_app.php", JSONObject().put("id_jogo", j).put("id_operador", uid))
        val a = tela(home("op@teste.com"), R.id.operator_btn_convocacao)
        val lista = a.findViewById<LinearLayout>(R.id.operator_conv_lista)
        // Once the first card appears, accepting it must mark the summons aceita and make this
        // operator the game's first member.
        waitFor { lista.childCount > 0 }
        lista.getChildAt(0).findViewById<View>(R.id.item_op_conv_aceitar).performClick()
        waitFor { stub.records(j, "convocacoes").getJSONObject(0).getString("status") == "aceita" }
        assertEquals(uid, stub.records(j, "membros").getJSONObject(0).getInt("usuario_id"))
    }

    @Test
    fun ownDroneGivesItsIngestAddressAndLeadsToTheStreams() {
        val (h, j) = membroNaHome()
        // Reads the usuario_id kept in the havok preferences, with 0 if it is absent, so the
        // seeded drone belongs to the signed-in operator.
        val uid = app.getSharedPreferences("havok", Context.MODE_PRIVATE).getInt("usuario_id", 0)
        // Seeds one drone with session 7 and an ingest URL, so the list must hold exactly one
        // entry.
        stub.seed(j, "drones", JSONObject().put("usuario_id", uid).put("nome", "Falcão").put("id_sessao", 7).put("url_ingestao", "rtmp://ingest/7"))
        val a = tela(h, R.id.operator_btn_drones)
        val lista = a.findViewById<ListView>(R.id.drones_lista)
        waitFor { lista.adapter?.count == 1 }
        // Clicking the drone opens a dialog, and the next line picks its first entry; the wait
        // then compares the clipboard's first item with the seeded ingest URL.
        lista.performItemClick(lista.adapter.getView(0, null, lista), 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        waitFor { (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text == "rtmp://ingest/7" }
        // abre returns the intent the streams button starts, and its target must be
        // OperatorDroneStreamActivity.
        assertEquals(OperatorDroneStreamActivity::class.java.name, abre(a, R.id.drones_btn_ver_streams).component!!.className)
    }

    @Test
    fun photoIsCroppedAndUploadedByTheAdjustStep() {
        operador("op@teste.com")
        val h = home("op@teste.com")
        // The photo button's intent is launched with open and settled, giving the chooser screen.
        val pedidoFoto = abre(h, R.id.operator_home_btn_foto)
        val escolha = open(pedidoFoto)
        settle()
        val galeria = abre(escolha, R.id.editar_foto_escolher)
        // Copies the stub's PNG asset into the cache so that a file Uri can be returned as the
        // picked image.
        val png = File(app.cacheDir, "escolhida.png").apply { writeBytes(URL(stub.baseUrl() + "/assets/t.png").readBytes()) }
        // Delivers the gallery result to the chooser, which must then start the adjust step.
        shadowOf(escolha).receiveResult(galeria, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val pedidoAjuste = nextStarted()
        assertEquals(OperatorEditarFotoAjusteActivity::class.java.name, pedidoAjuste.component!!.className)
        val ajuste = open(pedidoAjuste)
        // One zoom-in changes the crop before sending; sending must finish the adjust screen with
        // RESULT_OK.
        ajuste.findViewById<View>(R.id.ajuste_zoom_in).performClick()
        ajuste.findViewById<View>(R.id.ajuste_enviar).performClick()
        waitFor { ajuste.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(ajuste).resultCode)
        // Reads foto_perfil back from the profile and downloads that file from the uploads folder;
        // a non-empty body shows the image was stored.
        val foto = post("/api/perfil/obter_app.php", JSONObject().put("token", token("op@teste.com"))).getString("foto_perfil")
        assertTrue(URL(stub.baseUrl() + "/uploads/perfis/$foto").readBytes().isNotEmpty())
        // Passes the adjust step's OK result to the chooser, which must already be finishing with
        // RESULT_OK when this returns, with no wait.
        shadowOf(escolha).receiveResult(pedidoAjuste, Activity.RESULT_OK, null)
        assertTrue(escolha.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(escolha).resultCode)
    }

    @Test
    fun profileEditChecksTheNameThenSavesAndAnswersOk() {
        operador("op@teste.com")
        val h = home("op@teste.com")
        val pedido = abre(h, R.id.operator_btn_perfil)
        val a = open(pedido)
        // Waits for the stored civil name to appear before editing, so that load cannot overwrite
        // the typed values.
        waitFor { texto(a, R.id.editar_perfil_nome_civil) == "Op 1" }
        // A one-letter civil name must be rejected on save with the name-too-short toast, checked
        // without waiting.
        a.findViewById<EditText>(R.id.editar_perfil_nome_civil).setText("X")
        a.findViewById<View>(R.id.editar_perfil_salvar).performClick()
        assertEquals(a.getString(R.string.operador_edit_perfil_name_short), toast())
        a.findViewById<EditText>(R.id.editar_perfil_nome_civil).setText("Operador Um")
        // Fills nickname, role and specialty; the nickname Lobo is what the home is expected to
        // show afterwards.
        for ((id, v) in listOf(R.id.editar_perfil_nome to "Lobo", R.id.editar_perfil_funcao to "Sniper", R.id.editar_perfil_especialidade to "Longo alcance")) {
            a.findViewById<EditText>(id).setText(v)
        }
        a.findViewById<View>(R.id.editar_perfil_salvar).performClick()
        waitFor { a.isFinishing }
        // Passes the edit screen's result code to the home, which must then show the new nickname.
        shadowOf(h).receiveResult(pedido, shadowOf(a).resultCode, null)
        waitFor { texto(h, R.id.operator_home_nome) == "Lobo" }
    }

    @Test
    fun missionsListOpensTheMapOnTheMissionAndKeepsAnOfflineSnapshot() {
        val (h, j) = membroNaHome()
        // Creates mission Ponte at -23.5, -46.6 in game j through gm and keeps its id m for
        // comparison with the map intent.
        val m = gm("/api/missao/criar_missao_app.php", JSONObject().put("id_jogo", j).put("titulo", "Ponte").put("lat", -23.5).put("lng", -46.6)).getInt("id")
        val a = tela(h, R.id.operator_btn_missoes)
        val lista = a.findViewById<LinearLayout>(R.id.operator_missoes_lista)
        waitFor { lista.childCount == 1 }
        assertEquals("Ponte", lista.getChildAt(0).findViewById<TextView>(R.id.item_missao_nome).text.toString())
        // The map button must start an intent whose extra_focus_missao_id equals m.
        lista.getChildAt(0).findViewById<View>(R.id.item_missao_btn_mapa).performClick()
        val mapa = nextStarted()
        assertEquals(m, mapa.getIntExtra("extra_focus_missao_id", 0))
        // Points the app at a loopback address where nothing answers, so the relaunched list
        // cannot load online and must show the offline notice and the one mission from the earlier
        // load.
        ApiConfig.setBaseUrl(app, "http://127.0.0.1:1")
        val offline = launch(OperatorMissoesActivity::class.java)
        waitFor { texto(offline, R.id.operator_missoes_msg) == "Modo offline: exibindo último snapshot salvo de missões." }
        assertEquals(1, offline.findViewById<LinearLayout>(R.id.operator_missoes_lista).childCount)
    }

    @Test
    fun solicitarEntradaThenTheRequestHistory() {
        operador("op@teste.com")
        jogo("Alfa")
        val h = home("op@teste.com")
        // The request screen lists the single seeded game, and requesting entry must show the
        // request-sent toast.
        val a = tela(h, R.id.operator_btn_entrar_jogo)
        val lista = a.findViewById<LinearLayout>(R.id.solicitar_lista)
        waitFor { lista.childCount == 1 }
        lista.getChildAt(0).findViewById<View>(R.id.item_solicitar_btn).performClick()
        waitFor { toast() == a.getString(R.string.operador_home_request_sent) }
        // The history screen, opened from the same home, must show one card for Alfa with status
        // pendente, the game's event year and Planejado as the game state.
        val hist = tela(h, R.id.operator_btn_solicitacoes)
        val cards = hist.findViewById<LinearLayout>(R.id.solicitacoes_op_lista)
        waitFor { cards.childCount == 1 }
        assertEquals("Alfa", cards.getChildAt(0).findViewById<TextView>(R.id.item_sol_nome_jogo).text.toString())
        assertEquals("pendente", cards.getChildAt(0).findViewById<TextView>(R.id.item_sol_status_badge).text.toString())
        assertTrue(cards.getChildAt(0).findViewById<TextView>(R.id.item_sol_data_evento).text.contains("2030"))
        assertEquals("Jogo: Planejado", cards.getChildAt(0).findViewById<TextView>(R.id.item_sol_status_jogo).text.toString())
    }

    @Test
    fun healthMonitorShowsTheGameOfTheOperatorAndCardsFromItsReports() {
        val t = operador("op@teste.com")
        val j = jogo("Alfa")
        membro(t, j)
        stub.setPaid("op@teste.com", true)
        // Three fixes 55 m apart, as the GPS service sends them.
        for (lat in listOf(-23.55, -23.5505, -23.551)) post("/process/gps/enviar_localizacao_app.php", JSONObject().put("id_jogo", j).put("lat", lat).put("lng", -46.63), t)
        val a = tela(home("op@teste.com"), R.id.operator_btn_status)
        // Waits for the game and field line to appear, then reads the other cards.
        waitFor { texto(a, R.id.status_suporte_jogo_local) == "Alfa — Campo Alfa" }
        assertTrue(texto(a, R.id.status_suporte_idade).endsWith("anos"))
        assertEquals("Confortável", texto(a, R.id.status_suporte_risco))
        assertEquals("Desgaste leve (1%)", texto(a, R.id.status_desgaste_estado))
        // The regex accepts Média followed by any percentage from 50 to 59, for example "Média
        // (54%)"; the assertion message shows the actual text on failure.
        assertTrue(texto(a, R.id.status_fadiga_estado), Regex("Média \\(5\\d%\\)").matches(texto(a, R.id.status_fadiga_estado)))
        // The three posted fixes must yield two chart values.
        assertEquals(2, a.findViewById<FadigaChartView>(R.id.status_fadiga_chart).values.size)
        assertEquals("Operacional (0%)", texto(a, R.id.status_risco_estado))
        assertEquals("Plena", texto(a, R.id.status_condicao_estado))
    }

    @Test
    fun subscriptionOfAPaidOperatorShowsTheActivePlan() {
        val (h, _) = membroNaHome()
        val a = tela(h, R.id.operator_btn_assinatura)
        // A paid operator's plan status must read ATIVA once loaded.
        waitFor { texto(a, R.id.assinatura_status_valor) == "ATIVA" }
    }

    @Test
    fun supportFormValidatesThenSends() {
        operador("op@teste.com")
        val a = tela(home("op@teste.com"), R.id.operator_btn_suporte)
        a.findViewById<EditText>(R.id.suporte_nome).setText("Op")
        a.findViewById<EditText>(R.id.suporte_email_input).setText("errado")
        a.findViewById<View>(R.id.suporte_btn_enviar).performClick()
        // "errado" must be rejected before anything is sent, so the message is read without
        // waiting.
        assertEquals("E-mail inválido.", texto(a, R.id.suporte_msg))
        a.findViewById<EditText>(R.id.suporte_email_input).setText("op@teste.com")
        a.findViewById<EditText>(R.id.suporte_mensagem).setText("Ajuda")
        a.findViewById<View>(R.id.suporte_btn_enviar).performClick()
        // The valid form is sent, and the stub keeps the message under game 0 with the text Ajuda.
        waitFor { texto(a, R.id.suporte_msg).startsWith("Mensagem enviada") }
        assertEquals("Ajuda", stub.records(0, "suporte").getJSONObject(0).getString("mensagem"))
    }
}
