/*
 * Exercises the tactical map's actions under Robolectric. Each test opens MainActivity as an
 * operator of a fresh game and triggers an action through its real control: buttons, touch events,
 * dialogs or a speech result. It then checks the toast, the overlays on the osmdroid map, or the
 * records the stub stored for the game. Timed behaviour is stepped with avancar: the grid rebuild
 * after a move, a tap's confirmation, the long press and the polls. The offline path is reached by
 * pointing ApiConfig at an unreachable address and then back at the stub.
 */
package com.lorrerel.app

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** The tactical map's actions, each from its control on the real map, against the stand-in (issue 6). */
@RunWith(RobolectricTestRunner::class)
class MapActionsTest : MapTestBase() {

    /**
     * The stub's messages for the game. Telegram reports, support requests, injured reports and
     * mission reports are all checked here.
     */
    private fun comunicados(jogo: Int) = stub.records(jogo, "comunicados")
    private fun banner() = mapa.findViewById<TextView>(R.id.havok_offline_banner)
    /**
     * Sends one touch event at view-local x and y, with its down time and event time both set to
     * now. Callers pair DOWN and UP to form a tap.
     */
    private fun toque(v: View, acao: Int, x: Float = 5f, y: Float = 5f) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), acao, x, y, 0))

    /**
     * Returns the first EditText in a depth-first walk. It is used for a dialog whose input is not
     * looked up by id.
     */
    private fun editText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { editText(v.getChildAt(it)) }
        else -> null
    }

    /**
     * Opens the search dialog from the menu, types the text and confirms. Here it searches for
     * quadrant names such as A-01.
     */
    private fun buscar(texto: String) {
        clicar(R.id.havok_menu_btn_buscar)
        dialogo().findViewById<EditText>(R.id.dialog_buscar_input)!!.setText(texto)
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun quadrantGridFillsTheViewFollowsTheMapAndFindsAQuadrantByName() {
        val (jogo, gm) = jogo()
        abrirComoOperador(jogo, gm)
        clicar(R.id.havok_quadrantes_viewport)
        toast("Quadrantes ativados")
        // quadrantConfig is set while the grid is on and null once it is off. Both cols and rows
        // must fall in 1 to 50.
        val cfg = mapa.quadrantConfig!!
        assertTrue(cfg.cols in 1..50 && cfg.rows in 1..50)
        // One polyline per grid edge: cols+1 vertical and rows+1 horizontal. A 4 × 3 grid, for
        // example, has 9 lines.
        assertEquals(cfg.cols + cfg.rows + 2, map.overlays.count { it is Polyline })
        assertTrue(mapa.findViewById<CheckBox>(R.id.havok_layer_grid).isChecked)
        // Row A is the southernmost.
        buscar("A-01")
        toast("Quadrante A-01")
        val destaque = map.overlays.filterIsInstance<Polygon>().single()
        // Every corner of the single highlight must lie no higher than two row heights above the
        // grid's southern edge, lat0 − dLat, with 1e-9 allowed for rounding.
        assertTrue(destaque.actualPoints.all { it.latitude <= cfg.lat0 - cfg.dLat + 2 * cfg.dLat / cfg.rows + 1e-9 })
        // After a move the grid is rebuilt around the new view 400 ms later.
        val antes = mapa.quadrantConfig!!
        // Scrolls 300 px east and steps 450 ms, past the 400 ms delay, so the rebuilt grid must
        // have a different lng0.
        map.scrollBy(300, 0)
        avancar(450)
        assertNotEquals(antes.lng0, mapa.quadrantConfig!!.lng0, 1e-9)
        // The fixed-grid control turns the grid off here. Its lines, the config and the grid
        // layer's checkbox all go.
        clicar(R.id.havok_quadrantes_fixo)
        toast("Quadrantes desativados.")
        assertNull(mapa.quadrantConfig)
        assertEquals(0, map.overlays.count { it is Polyline })
        assertFalse(mapa.findViewById<CheckBox>(R.id.havok_layer_grid).isChecked)
    }

    @Test
    fun supportRequestGoesOutWithTheQuadrantOfTheNextMapTap() {
        val (jogo, gm) = jogo()
        abrirComoOperador(jogo, gm)
        waitFor(what = "game marker") { marcador("Jogo Mapa") != null }
        clicar(R.id.havok_quadrantes_apoio)
        toast("Toque no mapa no quadrante para pedir apoio")
        // A single tap just north-east of the game's point, confirmed after the double-tap timeout.
        toque(map, MotionEvent.ACTION_DOWN, map.width / 2f + 10, map.height / 2f - 10)
        toque(map, MotionEvent.ACTION_UP, map.width / 2f + 10, map.height / 2f - 10)
        avancar(400)
        waitFor(what = "support request") { comunicados(jogo).length() == 1 }
        val pedido = comunicados(jogo).getJSONObject(0)
        assertEquals("pedido_apoio_quadrante", pedido.getString("tipo"))
        // Without a grid the game's 4x4 grid of 30 m cells is used: just north-east of its centre is C-3.
        assertEquals("C-3", pedido.getString("quadrante"))
        toast("Pedido de apoio enviado ao grupo.")
        // With the grid on, the tapped cell is named as drawn and highlighted.
        clicar(R.id.havok_quadrantes_viewport)
        clicar(R.id.havok_quadrantes_apoio)
        toque(map, MotionEvent.ACTION_DOWN, map.width / 2f + 10, map.height / 2f - 10)
        toque(map, MotionEvent.ACTION_UP, map.width / 2f + 10, map.height / 2f - 10)
        avancar(400)
        waitFor(what = "second request") { comunicados(jogo).length() == 2 }
        val nome = comunicados(jogo).getJSONObject(1).getString("quadrante")
        assertTrue(nome, Regex("[A-Z]-\\d{2}").matches(nome))
        assertTrue(map.overlays.any { it is Marker && it.title == nome && it.isInfoWindowShown })
    }

    @Test
    fun locationReportWithoutAGameSaysSo() {
        // There is a fix, but the map is opened without extra_jogo_id, so the location report must
        // be refused.
        gps(-23.55, -46.63)
        registerOperator("op@t.com", senha)
        signIn("op@t.com", senha)
        abrir(Intent(app, MainActivity::class.java))
        clicar(R.id.havok_comunicar_localizacao)
        toast("Jogo não selecionado.")
    }

    @Test
    fun reportsToTelegramQueueWhileTheServerIsUnreachableAndFlushWithTheirRequestId() {
        val (jogo, gm) = jogo()
        abrirComoOperador(jogo, gm)
        // The first report goes straight through while the stub is reachable.
        clicar(R.id.havok_status_suporte)
        toast("Enviado ao grupo do exército.")
        val servidor = stub.baseUrl()
        // Port 1 on localhost refuses connections, so the contact report fails. It is kept under
        // pending_telegram_jogo_<id> in havok_offline_cache.
        ApiConfig.setBaseUrl(app, "http://127.0.0.1:1")
        clicar(R.id.havok_comunicar_contato)
        toast("Ação guardada na fila para sincronizar.")
        waitFor(what = "queue banner") { banner().visibility == View.VISIBLE && banner().text.startsWith("Fila de envio: 1 pendente(s)") }
        val fila = JSONArray(app.getSharedPreferences("havok_offline_cache", 0).getString("pending_telegram_jogo_$jogo", "[]"))
        // The request_id saved with the queued entry must be the one the stub later stores for
        // contato_inimigo.
        val requestId = fila.getJSONObject(0).getString("request_id")
        ApiConfig.setBaseUrl(app, servidor)
        // Sending em_posicao once the server is back also empties the queue. The stub ends with
        // three messages, and the queued contato_inimigo comes after em_posicao.
        clicar(R.id.havok_comunicar_em_posicao)
        waitFor(what = "queue flushed") { comunicados(jogo).length() == 3 && banner().visibility == View.GONE }
        val tipos = (0 until 3).map { comunicados(jogo).getJSONObject(it) }
        assertEquals(listOf("suporte", "em_posicao", "contato_inimigo"), tipos.map { it.getString("tipo") })
        assertEquals(requestId, tipos[2].getString("request_id"))
    }

    @Test
    fun injuredAlertNeedsTheFullHoldAndTheBannerClearsIt() {
        val (jogo, gm) = jogo()
        abrirComoOperador(jogo, gm)
        val botao = mapa.findViewById<View>(R.id.havok_btn_alerta_ferido)
        val barra = mapa.findViewById<View>(R.id.havok_alerta_ferido_bar_wrap)
        val banner = mapa.findViewById<View>(R.id.havok_alerta_ferido_banner)
        // A 1 s hold shows the progress bar. Releasing early hides it, and no feridos record is
        // created.
        toque(botao, MotionEvent.ACTION_DOWN)
        avancar(1000)
        assertEquals(View.VISIBLE, barra.visibility)
        toque(botao, MotionEvent.ACTION_UP)
        assertEquals(View.GONE, barra.visibility)
        settle(300)
        assertEquals(0, stub.records(jogo, "feridos").length())
        toque(botao, MotionEvent.ACTION_DOWN)
        // A hold of 3100 ms activates the alert. avancar inside waitFor keeps time moving while
        // the reply comes back.
        avancar(3100)
        waitFor(what = "alert banner") { avancar(100); banner.visibility == View.VISIBLE }
        toast("Alerta ferido ativado.")
        assertTrue(stub.records(jogo, "feridos").getJSONObject(0).getBoolean("ativo"))
        // Tapping the banner must set the stored alert's ativo to false and hide the banner.
        banner.performClick()
        waitFor(what = "alert cleared") { avancar(100); banner.visibility == View.GONE }
        assertFalse(stub.records(jogo, "feridos").getJSONObject(0).getBoolean("ativo"))
    }

    @Test
    fun anotherOperatorsAlertIsPolledWithLocationAndShowsDistanceAndDirection() {
        val (jogo, gm) = jogo()
        val b = operadorNoJogo(jogo, gm, "b@t.com", "11933334444")
        // Operator b raises an alert at -23.52 while this operator stands at -23.50, which is
        // 0.02° due south.
        post("/api/alerta_ferido/ativar.php", JSONObject().put("id_jogo", jogo).put("lat", -23.52).put("lng", -46.60), b)
        gps(-23.50, -46.60)
        abrirComoOperador(jogo, gm)
        // Stepping 3.1 s of map time lets the alert poll bring in b's alert. The map must then
        // centre on it.
        avancar(3100)
        val dist = mapa.findViewById<TextView>(R.id.havok_alerta_ferido_distancia)
        waitFor(what = "alert banner") { mapa.findViewById<View>(R.id.havok_alerta_ferido_banner).visibility == View.VISIBLE }
        assertTrue(perto(map.mapCenter.latitude, -23.52))
        waitFor(what = "distance") { dist.text.startsWith("Distância") }
        // 0.02° of latitude is about 2.2 km (0.02 × ~111 km), on a bearing of 180°, S. The pattern
        // accepts a point or a comma as the decimal mark.
        assertTrue(dist.text.toString(), Regex("""Distância: 2[.,]2 km {2}\| {2}Direção: 180° \(S\)""").matches(dist.text))
        // Under 1 km the distance reads in metres.
        gps(-23.51597, -46.60)
        avancar(3100)
        // -23.51597 leaves 0.00403° to the alert. That is under 1 km, so the text switches to
        // metres.
        waitFor(what = "distance in metres") { dist.text.toString() == "Distância: 446 m  |  Direção: 180° (S)" }
    }

    @Test
    fun theInjuredPanelOpenedByVoiceSendsMyInjuredReport() {
        val (jogo, gm) = jogo()
        shadowOf(app as Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        gps(-23.55, -46.63)
        abrirComoOperador(jogo, gm)
        // The test completes the map's TextToSpeech initialisation by hand, with SUCCESS.
        val tts: ShadowTextToSpeech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The voice button is the first FloatingActionButton found in the content tree.
        fun fab(v: View): FloatingActionButton? = when (v) {
            is FloatingActionButton -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { fab(v.getChildAt(it)) }
            else -> null
        }
        fab(mapa.findViewById(android.R.id.content))!!.performClick()
        avancar(400)
        val rec: ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The recognised phrase is handed straight to the map's speech recognizer as its result.
        rec.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("abrir alerta ferido")) })
        // runCatching covers the moments when no dialog is open yet or it has no message view. The
        // panel is the one reporting the alert as inativo.
        waitFor(what = "injured panel") { runCatching { dialogo().isShowing && dialogo().findViewById<TextView>(android.R.id.message)!!.text.contains("inativo") }.getOrDefault(false) }
        // The panel's negative button must send a ferido message at the current fix, -23.55.
        dialogo().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor(what = "injured report") { comunicados(jogo).length() == 1 }
        assertEquals("ferido", comunicados(jogo).getJSONObject(0).getString("tipo"))
        assertEquals(-23.55, comunicados(jogo).getJSONObject(0).getDouble("lat"), 1e-6)
    }

    @Test
    fun qrcoldCodeIsReadWithMyPosition() {
        val (jogo, gm) = jogo()
        // The stub gives the mission a codigo_qr. Reading that code stores a qr_leituras record
        // carrying the fix's latitude.
        post("/api/missao/criar_missao_app.php", JSONObject().put("id_jogo", jogo).put("titulo", "Ponte"), gm)
        val codigo = stub.records(jogo, "missoes").getJSONObject(0).getString("codigo_qr")
        gps(-23.5, -46.6)
        abrirComoOperador(jogo, gm)
        clicar(R.id.havok_localizar_qrcold)
        editText(dialogo().window!!.decorView)!!.setText(codigo)
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("QR da missão \"Ponte\" registrado.")
        assertEquals(-23.5, stub.records(jogo, "qr_leituras").getJSONObject(0).getDouble("lat"), 1e-6)
        clicar(R.id.havok_localizar_qrcold)
        // An unknown code must come back as the server's QR_INVALIDO, shown as a toast.
        editText(dialogo().window!!.decorView)!!.setText("HVK-NADA")
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("QR_INVALIDO")
    }

    @Test
    fun aNewTacticalOrderPopsUpOnTheMap() {
        val (jogo, gm) = jogo()
        // The commander joins the game, is invited to the comando role by the GM and accepts. Its
        // token then posts the order.
        val cmd = operadorNoJogo(jogo, gm, "c@t.com", "11955556666", "Comandante")
        val cmdId = login("c@t.com").getInt("usuario_id")
        val convite = post("/api/gm/convite_comando_criar_app.php", JSONObject().put("id_jogo", jogo).put("id_operador", cmdId).put("papel", "comando"), gm).getInt("id")
        post("/api/operador/convite_comando_aceitar.php", JSONObject().put("id_convite", convite), cmd)
        abrirComoOperador(jogo, gm)
        val ordem = post("/api/ordens/criar_app.php", JSONObject().put("id_jogo", jogo).put("texto", "Segurar a ponte")
            .put("tipo_ordem_rapida", "defender").put("prioridade", "alta").put("quadrante", "B-04"), cmd).getInt("id")
        // 8 s of map time lets the order poll run, and the order's popup must then show its
        // quadrant and sender.
        avancar(8000)
        waitFor(what = "order popup") { runCatching { dialogo().isShowing && dialogo().findViewById<TextView>(android.R.id.message)!!.text.contains("Segurar a ponte") }.getOrDefault(false) }
        val texto = dialogo().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(texto, texto.contains("Quadrante: B-04") && texto.contains("De: Comandante"))
        // The id of the order shown is saved under havok_mapa_ordens_since_<jogo>.
        assertEquals(ordem, app.getSharedPreferences("havok", 0).getInt("havok_mapa_ordens_since_$jogo", 0))
    }

    @Test
    fun missionPopupShowsGuidanceSendsItsPositionAndNavigates() {
        val (jogo, gm) = jogo()
        // The mission is 0.01° south of the fix at -23.55. That gives azimuth 180° and 0.01 ×
        // ~111.1 km ≈ 1111 m, as the balloon must read.
        val missao = post("/api/missao/criar_missao_app.php", JSONObject().put("id_jogo", jogo).put("titulo", "Ponte")
            .put("latitude", -23.56).put("longitude", -46.63), gm).getInt("id")
        gps(-23.55, -46.63)
        // extra_focus_missao_id makes the map centre on that mission and open its balloon.
        abrirComoOperador(jogo, gm) { putExtra("extra_focus_missao_id", missao) }
        // The focused mission opens its balloon once the missions are drawn.
        val mk = mapa.missionMarkers.let { m -> waitFor(what = "focused mission") { m["missao_$missao"]?.isInfoWindowShown == true }; m["missao_$missao"]!! }
        assertTrue(perto(map.mapCenter.latitude, -23.56))
        val balao = mk.infoWindow.view
        assertEquals("Ponte", balao.findViewById<TextView>(R.id.infowindow_title).text.toString())
        assertTrue(balao.findViewById<TextView>(R.id.infowindow_subtitle).text.contains("Azimute: 180° | Distância: 1111m"))
        // While the balloon is open, a red #ff3b3b polyline is on the map.
        assertTrue(map.overlays.any { it is Polyline && it.outlinePaint.color == Color.parseColor("#ff3b3b") })
        // The balloon's telegram button sends a report at the mission's latitude, -23.56, not at
        // the operator's.
        balao.findViewById<Button>(R.id.infowindow_telegram).performClick()
        waitFor(what = "mission position report") { comunicados(jogo).length() == 1 }
        assertEquals(-23.56, comunicados(jogo).getJSONObject(0).getDouble("lat"), 1e-6)
        // The action closes the balloon, and the guidance line goes with it; a tap on the map closes it too.
        assertFalse(map.overlays.any { it is Polyline && it.outlinePaint.color == Color.parseColor("#ff3b3b") })
        mk.showInfoWindow()
        // A tap near the map's corner, confirmed after 400 ms, must close the reopened balloon.
        toque(map, MotionEvent.ACTION_DOWN, 10f, 10f)
        toque(map, MotionEvent.ACTION_UP, 10f, 10f)
        avancar(400)
        assertFalse(mk.isInfoWindowShown)
        mk.showInfoWindow()
        // The navigate button starts an activity whose extras carry the mission's title and
        // destination latitude.
        balao.findViewById<Button>(R.id.infowindow_navigate).performClick()
        val nav = nextStarted()
        assertEquals("Ponte", nav.getStringExtra("mission_nav_title"))
        assertEquals(-23.56, nav.getDoubleExtra("mission_nav_dest_lat", 0.0), 1e-9)
    }
}
