/*
 * Exercises the screens of the GM operation hub: missions, mercenaries with alliances and
 * relocation, operations, zones, map events, armies, the six per-game list sections, and emergency
 * tokens with their visitors. Most tests reach a screen through hub(), then make a game with
 * novoJogo so the screen's game picker has an entry; escolher waits for that picker to fill before
 * choosing. A test then fills the form, saves, and checks the stub's records by collection name,
 * often together with the rows the screen lists after its reload.
 */
package com.lorrerel.app

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The operation hub's screens, each opened from the GM home through the hub. */
@RunWith(RobolectricTestRunner::class)
class GmOperacaoTest : GmTestSupport() {

    /**
     * Signs in a new paid GM on each call; it must run before novoJogo, whose request uses the
     * token that sign-in stores.
     */
    private fun hub(): GmOperacaoActivity = abrir(gmHome(), R.id.gm_btn_operacao, GmOperacaoActivity::class.java)

    /**
     * Performs the click only, unlike the inherited three-argument clicar, which also expects a
     * started screen; the save buttons here start none.
     */
    private fun clicar(a: android.app.Activity, id: Int) = a.findViewById<View>(id).performClick()

    @Test
    fun missionsSimpleAndAdvancedAreSavedAndEditRefillsTheForm() {
        val hub = hub()
        val id = novoJogo()
        val m = abrir(hub, R.id.gm_operacao_missoes, GmMissoesActivity::class.java)
        escolher(m, R.id.missoes_jogo, "Jogo Alfa")
        digitar(m, R.id.missoes_titulo, "Resgate")
        digitar(m, R.id.missoes_latitude, "-23.51")
        digitar(m, R.id.missoes_longitude, "-46.61")
        escolher(m, R.id.missoes_especialista, "Sniper")
        clicar(m, R.id.missoes_btn_salvar)
        waitFor(what = "simple mission") { registros(id, "missoes").size == 1 }
        // settle gives the form time to swap to the advanced fields before they are typed into.
        m.findViewById<Spinner>(R.id.missoes_tipo_form).setSelection(1)
        settle(200)
        digitar(m, R.id.missoes_titulo, "Infiltração")
        digitar(m, R.id.missoes_descricao, "Entrar pelo setor norte")
        m.findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked = true
        clicar(m, R.id.missoes_btn_salvar)
        waitFor(what = "advanced mission") { registros(id, "missoes").size == 2 }
        val adv = registros(id, "missoes").first { it.optString("origem") == "avancada" }
        assertEquals(1, adv.getInt("missao_real"))
        // Only the start of the stored specialist is checked, since the spinner label that is
        // saved may hold more than the word picked.
        assertTrue(registros(id, "missoes").first { it.optString("origem") == "normal" }.getString("especialista").startsWith("Sniper"))
        val lista = m.findViewById<LinearLayout>(R.id.missoes_lista_container)
        waitFor(what = "mission cards") { lista.childCount == 2 }
        // The edit button refills the form from the saved record, so the box shows checked;
        // unchecking and saving must write missao_real 0 back to the advanced record.
        linha(lista, "Infiltração").findViewById<View>(R.id.item_missao_editar).performClick()
        assertTrue(m.findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked)
        m.findViewById<CheckBox>(R.id.missoes_tempo_real).isChecked = false
        clicar(m, R.id.missoes_btn_salvar)
        waitFor(what = "edited mission") { registros(id, "missoes").first { it.optString("origem") == "avancada" }.getInt("missao_real") == 0 }
    }

    @Test
    fun editingAnAdvancedMissionFromAFreshScreenKeepsItsTipoAndPrioridade() {
        val hub = hub()
        val id = novoJogo()
        post("/api/missoes/criar_missao_avancada_app.php", JSONObject().put("token", gmToken()).put("id_jogo", id)
            .put("titulo", "Ponte").put("descricao", "Derrubar a ponte").put("tipo", "sabotagem").put("prioridade", "alta"))
        val m = abrir(hub, R.id.gm_operacao_missoes, GmMissoesActivity::class.java)
        escolher(m, R.id.missoes_jogo, "Jogo Alfa")
        val lista = m.findViewById<LinearLayout>(R.id.missoes_lista_container)
        waitFor(what = "mission card") { lista.childCount == 1 }
        linha(lista, "Ponte").findViewById<View>(R.id.item_missao_editar).performClick()
        settle(200) // the form spinner's own callback runs on the next layout pass
        digitar(m, R.id.missoes_titulo, "Ponte norte")
        clicar(m, R.id.missoes_btn_salvar)
        waitFor(what = "edited mission") { registros(id, "missoes")[0].getString("titulo") == "Ponte norte" }
        val salva = registros(id, "missoes")[0]
        assertEquals("sabotagem", salva.getString("tipo"))
        assertEquals("alta", salva.getString("prioridade"))
    }

    @Test
    fun editingASimpleMissionFromAFreshScreenKeepsItsEspecialista() {
        val hub = hub()
        val id = novoJogo()
        post("/api/missao/criar_missao_app.php", JSONObject().put("token", gmToken()).put("id_jogo", id).put("titulo", "Resgate")
            .put("latitude", "-23.51").put("longitude", "-46.61").put("especialista", "Sniper (Franco-Atirador)"))
        // The edit re-selects the same game; a device fires no listener for that, Robolectric's default spinner does.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // try/finally clears the property even on failure, so later tests keep Robolectric's
        // default spinner behaviour.
        try {
            val m = abrir(hub, R.id.gm_operacao_missoes, GmMissoesActivity::class.java)
            escolher(m, R.id.missoes_jogo, "Jogo Alfa")
            val lista = m.findViewById<LinearLayout>(R.id.missoes_lista_container)
            waitFor(what = "mission card") { lista.childCount == 1 }
            linha(lista, "Resgate").findViewById<View>(R.id.item_missao_editar).performClick()
            settle(200)
            digitar(m, R.id.missoes_titulo, "Resgate norte")
            clicar(m, R.id.missoes_btn_salvar)
            waitFor(what = "edited mission") { registros(id, "missoes")[0].getString("titulo") == "Resgate norte" }
            assertEquals("Sniper (Franco-Atirador)", registros(id, "missoes")[0].getString("especialista"))
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection")
        }
    }

    @Test
    fun mercenariesWithAllianceMissionsAndRelocation() {
        val hub = hub()
        val id = novoJogo()
        val mc = abrir(hub, R.id.gm_operacao_mercenarios, GmMercenariosActivity::class.java)
        escolher(mc, R.id.mercenarios_jogo, "Jogo Alfa")
        for ((i, nome) in listOf("Lobos", "Corvos").withIndex()) {
            digitar(mc, R.id.mercenarios_nome, nome)
            clicar(mc, R.id.mercenarios_btn_salvar)
            waitFor(what = "mercenary $nome") { registros(id, "mercenarios").size == i + 1 }
        }
        val lobos = registros(id, "mercenarios").first { it.getString("nome") == "Lobos" }
        val corvos = registros(id, "mercenarios").first { it.getString("nome") == "Corvos" }.getInt("id")
        // A mercenary saved without a chosen color is stored with "#000000".
        assertEquals("#000000", lobos.getString("cor_hex"))
        // Joining with exercito "mercenario:<id>" makes the operator a member of Lobos, which is
        // what later fills the relocation list.
        operadorNoJogo("op1@havok.test", "11911111111", id, "mercenario:${lobos.getInt("id")}")

        escolher(mc, R.id.aliancas_mercenario, "Corvos") // the lists reloaded after the second save
        escolher(mc, R.id.aliancas_mercenario, "Lobos")
        escolher(mc, R.id.aliancas_estado, "Aliado")
        mc.findViewById<CheckBox>(R.id.aliancas_secreto).isChecked = true
        clicar(mc, R.id.aliancas_btn_salvar)
        waitFor(what = "alliance") { registros(id, "aliancas").size == 1 }
        assertEquals("aliado", registros(id, "aliancas")[0].getString("estado"))

        escolher(mc, R.id.missoes_mercenario, "Lobos")
        digitar(mc, R.id.missoes_titulo, "Emboscada")
        mc.findViewById<CheckBox>(R.id.missoes_secreto).isChecked = true
        clicar(mc, R.id.missoes_btn_salvar)
        waitFor(what = "mercenary mission") { registros(id, "merc_missoes").size == 1 }
        val lista = mc.findViewById<LinearLayout>(R.id.mercenarios_missoes_lista)
        // Waiting also for the secret box to clear shows the form was reset after the save, so its
        // checked state after the edit click can only come from the record.
        waitFor(what = "mission row") { lista.childCount == 1 && !mc.findViewById<CheckBox>(R.id.missoes_secreto).isChecked }
        lista.getChildAt(0).findViewById<View>(R.id.item_missao_editar).performClick()
        assertTrue(mc.findViewById<CheckBox>(R.id.missoes_secreto).isChecked)

        val realocar = mc.findViewById<LinearLayout>(R.id.mercenarios_realocar_lista)
        waitFor(what = "operator to relocate") { realocar.childCount == 1 }
        val row = realocar.getChildAt(0) as ViewGroup
        // Each relocation row holds, in its second child, the destination spinner and then the
        // move button.
        val destino = (row.getChildAt(1) as ViewGroup).getChildAt(0) as Spinner
        destino.setSelection((0 until destino.adapter.count).first { destino.adapter.getItem(it) == "Corvos" })
        ((row.getChildAt(1) as ViewGroup).getChildAt(1) as Button).performClick()
        // The move must change the member's mercenario_id from Lobos to Corvos.
        waitFor(what = "relocated") { registros(id, "membros")[0].optInt("mercenario_id") == corvos }
    }

    @Test
    fun editingAnInactiveMercenaryKeepsItInactive() {
        val hub = hub()
        val id = novoJogo()
        val mc = abrir(hub, R.id.gm_operacao_mercenarios, GmMercenariosActivity::class.java)
        escolher(mc, R.id.mercenarios_jogo, "Jogo Alfa")
        digitar(mc, R.id.mercenarios_nome, "Lobos")
        escolher(mc, R.id.mercenarios_status, "Inativo")
        clicar(mc, R.id.mercenarios_btn_salvar)
        val lista = mc.findViewById<LinearLayout>(R.id.mercenarios_lista_container)
        waitFor(what = "mercenary row") { lista.childCount == 1 }
        linha(lista, "Lobos").findViewById<View>(R.id.item_mercenario_editar).performClick()
        dialogo()
        waitFor(what = "mercenary updated") { toast() == mc.getString(R.string.gm_mercenario_atualizado) }
        assertEquals("inativo", registros(id, "mercenarios")[0].getString("status"))
    }

    @Test
    fun operationsOfTheGameGivenByThePanel() {
        val home = gmHome()
        val id = novoJogo()
        val op = abrir(painelDoJogo(home), R.id.gm_gerenciar_operacoes, GmOperacoesActivity::class.java)
        waitFor(what = "game preselected") { op.findViewById<Spinner>(R.id.operacoes_jogo).selectedItem == "Jogo Alfa" }
        settle(300)
        digitar(op, R.id.op_personagens_nome, "Informante")
        digitar(op, R.id.op_personagens_latitude, "-23.5")
        digitar(op, R.id.op_personagens_longitude, "-46.6")
        clicar(op, R.id.op_personagens_btn_salvar)
        waitFor(what = "operation listed") { op.findViewById<LinearLayout>(R.id.operacoes_lista_container).childCount == 1 }
        // A character saved on this screen is stored as an operation with categoria "personagens".
        assertEquals("personagens", registros(id, "operacoes")[0].getString("categoria"))
    }

    @Test
    fun zonesAreSavedAndListed() {
        val hub = hub()
        val id = novoJogo()
        val z = abrir(hub, R.id.gm_operacao_zonas, GmZonasActivity::class.java)
        escolher(z, R.id.zonas_jogo, "Jogo Alfa")
        digitar(z, R.id.zonas_nome, "Base Norte")
        digitar(z, R.id.zonas_latitude, "-23.5")
        digitar(z, R.id.zonas_longitude, "-46.6")
        digitar(z, R.id.zonas_raio, "120")
        clicar(z, R.id.zonas_btn_salvar)
        waitFor(what = "zone") { registros(id, "zonas").size == 1 }
        assertEquals("Base Norte", registros(id, "zonas")[0].getString("nome"))
    }

    @Test
    fun mapEventsAreAppliedWhereTheMapReadsThem() {
        val hub = hub()
        val id = novoJogo()
        val e = abrir(hub, R.id.gm_operacao_eventos, GmEventosActivity::class.java)
        escolher(e, R.id.eventos_jogo, "Jogo Alfa")
        digitar(e, R.id.eventos_latitude, "-23.52")
        digitar(e, R.id.eventos_longitude, "-46.62")
        digitar(e, R.id.eventos_raio, "300")
        clicar(e, R.id.eventos_btn_aplicar)
        waitFor(what = "event") { registros(id, "clima").size == 1 }
        // The map's weather layer reads latitude_clima / longitude_clima.
        assertEquals("-23.52", registros(id, "clima")[0].getString("latitude_clima"))
        val lista = e.findViewById<LinearLayout>(R.id.eventos_lista_container)
        waitFor(what = "event row") { lista.childCount == 1 }
        assertTrue(comTexto(lista, "-23.52") != null)
    }

    @Test
    fun armiesAreCreated() {
        val hub = hub()
        val id = novoJogo()
        val ex = abrir(hub, R.id.gm_operacao_exercitos, GmCriarExercitoActivity::class.java)
        escolher(ex, R.id.criar_exercito_jogo, "Jogo Alfa")
        digitar(ex, R.id.criar_exercito_nome, "Azul")
        clicar(ex, R.id.criar_exercito_btn_salvar)
        waitFor(what = "army saved") { toast() == ex.getString(R.string.gm_exercito_ok) }
        assertEquals("Azul", registros(id, "exercitos")[0].getString("nome"))
    }

    @Test
    fun theSixGameSectionsListWhatTheGameHolds() {
        val hub = hub()
        val id = novoJogo()
        stub.seed(id, "checkpoints", JSONObject().put("nome", "CP Ponte").put("ordem", 1))
        stub.seed(id, "drone_sessoes", JSONObject().put("drone_nome", "Falcão").put("iniciada_em", "2030-05-10 09:00:00"))
        stub.seed(id, "props", JSONObject().put("nome", "Caixa BLE").put("identificador", "AA:BB").put("tipo", "bau"))
        stub.seed(id, "pontuacao", JSONObject().put("nome_operador", "Op Pontos").put("xp_total", 40))
        stub.seed(id, "ranking", JSONObject().put("nome", "Op Ranking").put("pontos", 90))
        post("/api/clima/aplicar_app.php", JSONObject().put("token", gmToken()).put("id_jogo", id).put("tipo_evento", "neblina")
            .put("latitude_clima", "-23.5").put("longitude_clima", "-46.6").put("raio_metros", "200"))
        for ((btn, cls, mostra) in listOf(
            Triple(R.id.gm_operacao_checkpoints, GmCheckpointsRotasActivity::class.java, "CP Ponte"),
            Triple(R.id.gm_operacao_clima, GmClimaGmActivity::class.java, "neblina"),
            Triple(R.id.gm_operacao_drones, GmDronesActivity::class.java, "Falcão"),
            Triple(R.id.gm_operacao_props, GmPropsGmActivity::class.java, "Caixa BLE"),
            Triple(R.id.gm_operacao_pontuacao, GmPontuacaoActivity::class.java, "Op Pontos"),
            Triple(R.id.gm_operacao_ranking, GmRankingActivity::class.java, "Op Ranking")
        )) {
            val s = abrir(hub, btn, cls)
            escolher(s, R.id.gm_secao_spinner, "Jogo Alfa")
            clicar(s, R.id.gm_secao_continuar)
            val lista = s.findViewById<LinearLayout>(R.id.gm_secao_lista_container)
            waitFor(what = "$mostra in ${cls.simpleName}") { comTexto(lista, mostra) != null }
            // Scoring shows a waiting text as its total, since the seeded game has not started.
            if (cls == GmPontuacaoActivity::class.java) assertEquals("Aguardando o início do jogo", texto(s, R.id.gm_secao_total))
        }
    }

    @Test
    fun emergencyTokensAndTheVisitorsTheyLetIn() {
        val hub = hub()
        val id = novoJogo()
        operadorNoJogo("op1@havok.test", "11911111111", id)
        val tk = abrir(hub, R.id.gm_operacao_tokens, GmTokensEmergenciaisActivity::class.java)
        waitFor(what = "token list") { texto(tk, R.id.simple_msg).startsWith("0 ") }
        clicar(tk, R.id.simple_btn_action)
        waitFor(what = "new token") { tk.findViewById<ViewGroup>(R.id.simple_lista_container).childCount == 1 }
        val codigo = registros(0, "emergencia_tokens")[0].getString("codigo")

        // An operator enters with the token on the emergency screen, leaving the optional name empty, and shows up as a visitor.
        val prefs = app.getSharedPreferences("havok", 0)
        // The emergency entry replaces the stored session, so the GM's token is kept here and
        // restored with tipo "gamemaster" before the visitors screen is opened.
        val gmSessao = prefs.getString("token", null)
        val e = launch(EmergencyAccessActivity::class.java)
        e.findViewById<EditText>(R.id.emergency_telefone).setText("11911111111")
        e.findViewById<EditText>(R.id.emergency_token).setText(codigo)
        clicar(e, R.id.emergency_enter_btn)
        // Consumes the screen the entry started so the next nextStarted sees only later starts.
        nextStarted()
        assertEquals(1, registros(0, "visitantes").size)
        prefs.edit().putString("token", gmSessao).putString("tipo", "gamemaster").apply() // the visitor used its own phone
        val v = abrir(hub, R.id.gm_operacao_visitantes, GmVisitantesActivity::class.java)
        val lista = v.findViewById<ViewGroup>(R.id.simple_lista_container)
        waitFor(what = "visitor") { lista.childCount == 1 }
        assertTrue(comTexto(lista, "Jogo: Jogo Alfa · 11911111111") != null)
        // The message counts the visitors and stays visible once the list has loaded.
        assertEquals("1 visitante(s).", texto(v, R.id.simple_msg))
        assertTrue(v.findViewById<TextView>(R.id.simple_msg).visibility == View.VISIBLE)
    }
}
