/*
 * Speaks commands to the tactical map MainActivity and to the operator's markers map, then checks
 * controls, dialogs, spoken feedback and the records the stub stores. abrirMapa builds a paid GM
 * with a game and an operator in it, then runs optional extra setup while the GM token and game id
 * are already set. It then signs the operator in and opens the map once its waiting overlay is
 * gone. Tests that need a position call gps before abrirMapa, and the fields mapa, jogo and gm are
 * filled there and read later by the assertions and setup lambdas.
 */
package com.lorrerel.app.voice

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrerel.app.MainActivity
import com.lorrerel.app.MapaPlanoOperadorActivity
import com.lorrerel.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Voice commands on the tactical map (MainActivity's voice host), fed through the recognizer. */
@RunWith(RobolectricTestRunner::class)
class VoiceMapCommandTest : VoiceFabTestSupport() {
    private lateinit var mapa: MainActivity
    private var jogo = 0
    private lateinit var gm: String

    private fun gps(lat: Double, lng: Double) {
        // Grants both location permissions, then pushes a GPS fix to the shadow location manager
        // with 5 m accuracy and the current time.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /** GM + game, the operator in it signed in through the login screen, and the map opened. */
    private fun abrirMapa(antes: () -> Unit = {}) {
        val (tk, id) = gmWithGame()
        // Stored in fields so the antes lambda and later stub queries use this test's GM token and
        // game.
        gm = tk; jogo = id
        operadorNoJogo(gm, jogo, "op@t.com", "11911112222", "Op Voz")
        // antes runs after the operator joins and before the sign-in, so whatever it creates
        // already exists when the map first loads.
        antes()
        signIn("op@t.com", senha)
        mapa = open(Intent(app, MainActivity::class.java)) as MainActivity
        // The map is ready once the waiting overlay is GONE.
        waitFor(what = "map ready") { mapa.findViewById<View>(R.id.havok_mapa_aguarde).visibility == View.GONE }
    }

    private fun avancar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun visivel(id: Int) = mapa.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Waits until the last utterance contains the text, for speech that follows an asynchronous
     * step.
     */
    private fun ouvido(texto: String) = waitFor(what = "spoken '$texto'") { spoken()?.contains(texto) == true }

    @Test
    fun mapMenuAndLayerCommandsReachTheirControls() {
        abrirMapa()
        assertFalse(visivel(R.id.havok_map_bar))
        say(mapa, "menu do mapa")
        assertTrue(visivel(R.id.havok_map_bar))
        assertEquals(str(R.string.voice_feedback_ok), spoken())
        say(mapa, "abrir camadas")
        assertTrue(visivel(R.id.havok_layers_panel)) // the command's own toggle is clicked once
        val clima = mapa.findViewById<CheckBox>(R.id.havok_layer_clima)
        clima.isChecked = true
        // The layers panel stays open after a layer command.
        say(mapa, "ocultar clima")
        assertTrue(visivel(R.id.havok_layers_panel))
        assertFalse(clima.isChecked)
        // a desired state, not a toggle: saying it again keeps the layer off
        say(mapa, "ocultar clima")
        assertFalse(clima.isChecked)
    }

    @Test
    fun aReportAsksForConfirmationAndSimSendsIt() {
        gps(-23.55, -46.63)
        abrirMapa()
        // A report is not sent at once. A confirmation dialog and spoken prompt come first, and
        // the stub holds no record until the answer.
        say(mapa, "comunicar em posição")
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogo.isShowing)
        assertEquals(str(R.string.voice_feedback_confirm), spoken())
        settle(300)
        assertEquals(0, stub.records(jogo, "comunicados").length())
        // "sim" as the next utterance confirms, and the stub then holds one report of type
        // em_posicao.
        say(mapa, "sim")
        waitFor(what = "position report") { stub.records(jogo, "comunicados").length() == 1 }
        assertEquals("em_posicao", stub.records(jogo, "comunicados").getJSONObject(0).getString("tipo"))
        assertEquals(str(R.string.voice_feedback_ok), spoken())
        // anything else cancels
        say(mapa, "comunicar em posição")
        say(mapa, "não")
        assertEquals(str(R.string.voice_feedback_cancelled), spoken())
        // After the cancel, the count stays at one.
        settle(300)
        assertEquals(1, stub.records(jogo, "comunicados").length())
    }

    @Test
    fun aQuadrantCodeCentresAndNamesTheCell() {
        abrirMapa()
        // "B 7" becomes B-07, with the row letter and a two-digit column. The command also turns
        // the grid layer on and speaks the cell.
        say(mapa, "quadrante B 7")
        waitFor(what = "quadrant toast") { ShadowToast.getTextOfLatestToast()?.toString() == "Quadrante B-07" }
        assertTrue(mapa.findViewById<CheckBox>(R.id.havok_layer_grid).isChecked)
        ouvido("B-07")
    }

    @Test
    fun injuredAlertPanelRealAlertAndItsCancel() {
        abrirMapa()
        say(mapa, "abrir alerta ferido")
        waitFor(what = "alert panel") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(str(R.string.voice_feedback_injured_alert), spoken())
        val painel = ShadowDialog.getLatestDialog() as AlertDialog
        // The panel opened by voice reports the current state, which is inactive before any alert.
        assertEquals("Alerta ferido: inativo", painel.findViewById<TextView>(android.R.id.message)!!.text.toString())
        painel.dismiss()
        say(mapa, "ativar alerta ferido real")
        assertEquals(str(R.string.voice_feedback_injured_real_countdown), spoken())
        // The real alert fires after a countdown, and advancing 3100 ms passes it, after which the
        // stub holds one active record.
        avancar(3100)
        waitFor(what = "real alert") { stub.records(jogo, "feridos").length() == 1 }
        assertTrue(stub.records(jogo, "feridos").getJSONObject(0).getBoolean("ativo"))
        // Deactivating by voice changes that same record to inactive rather than adding a second
        // one.
        say(mapa, "desativar alerta ferido real")
        assertEquals(str(R.string.voice_feedback_injured_real_off), spoken())
        waitFor(what = "alert off") { !stub.records(jogo, "feridos").getJSONObject(0).getBoolean("ativo") }
    }

    @Test
    fun missionByNameOpensReadsGuidesAndAnswersQuestionsInFocus() {
        gps(-23.5500, -46.6300)
        abrirMapa {
            post("/api/missoes/criar_missao_avancada_app.php", JSONObject().put("id_jogo", jogo).put("titulo", "Alfa")
                .put("descricao", "Resgatar o refem").put("status", "ativa").put("lat", -23.5450).put("lng", -46.6300), gm)
        }
        say(mapa, "qual a descrição")
        // Before any mission is in focus, a mission question only asks for context.
        assertEquals(str(R.string.voice_feedback_mission_context_needed), spoken())
        waitFor(what = "mission marker") { mapa.missionMarkers.size == 1 }
        // Opening by title puts the mission in focus, so the questions that follow answer about
        // it.
        say(mapa, "abrir missão alfa")
        assertEquals(str(R.string.voice_feedback_mission_open), spoken())
        say(mapa, "qual a descrição")
        assertEquals("Missão Alfa. Descrição: Resgatar o refem", spoken())
        say(mapa, "qual a distância")
        // The mission lies 0.005° of latitude north of the fix, about 0.005 × 111,195 ≈ 556 m,
        // which the pattern accepts as 550 to 559.
        assertTrue(spoken(), spoken()!!.matches(Regex("Até a missão Alfa faltam 55\\d metros\\.")))
        say(mapa, "ler a missão alfa")
        assertTrue(spoken(), spoken()!!.startsWith("Missão Alfa.") && "Resgatar o refem" in spoken()!!)
        say(mapa, "ir para a missão alfa")
        val nav = nextStarted()
        // The navigation screen is checked by its class name as a string.
        assertEquals("com.lorrerel.app.guidance.MissionNavigationActivity", nav.component!!.className)
        assertEquals(str(R.string.voice_feedback_mission_nav), spoken())
    }

    @Test
    fun operatorByNameThenQuestionsAboutThatOperator() {
        gps(-23.5500, -46.6300)
        abrirMapa {
            val (bruno, _) = operadorNoJogo(gm, jogo, "bruno@t.com", "11933334444", "Bruno Costa")
            // The second operator reports a position 0.01° of longitude east of the test's fix.
            post("/process/gps/enviar_localizacao_app.php", JSONObject().put("id_jogo", jogo).put("lat", -23.5500).put("lng", -46.6200), bruno)
        }
        say(mapa, "quem é o operador")
        assertEquals(str(R.string.voice_feedback_operator_context_needed), spoken())
        waitFor(what = "operator marker") {
            // Waits for that operator's marker to appear among the map overlays before asking
            // about it.
            mapa.findViewById<org.osmdroid.views.MapView>(R.id.map).overlays
                .any { it is org.osmdroid.views.overlay.Marker && it.title == "Bruno Costa" }
        }
        say(mapa, "localizar operador bruno")
        // At 23.55° S, 0.01° of longitude is about 1111.95 m × cos 23.55° ≈ 1019 m, hence the
        // "Distância 10" prefix.
        assertTrue(spoken(), spoken()!!.startsWith("Operador Bruno Costa localizado. Distância 10"))
        say(mapa, "quem é o operador")
        assertEquals("Operador em foco: Bruno Costa.", spoken())
    }

    @Test
    fun withoutTheMicTheMapAsksForItAndListensOnceGranted() {
        abrirMapa()
        // The microphone is revoked after the setup granted it, so the tap requests the permission
        // instead of listening.
        shadowOf(app as Application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        fab(mapa).performClick()
        val pedido = shadowOf(mapa).lastRequestedPermission
        assertEquals(HavokVoicePermissionHelper.REQ_RECORD_AUDIO, pedido.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), pedido.requestedPermissions.toList())
        // A denied result shows the permission toast, and a later granted result starts listening
        // without another tap.
        mapa.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(str(R.string.voice_error_permission), ShadowToast.getTextOfLatestToast())
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        mapa.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        avancar(400)
        assertEquals(str(R.string.voice_feedback_listening), ShadowToast.getTextOfLatestToast())
        val rec = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // With no language saved, the recognizer listens in pt-BR.
        assertEquals("pt-BR", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun theMarkersMapTakesAQuadrantCodeAndClosesBySpeech() {
        // The markers map needs only a signed-in operator, with no game.
        registerOperator("op@t.com", senha)
        signIn("op@t.com", senha)
        val plano = open(Intent(app, MapaPlanoOperadorActivity::class.java)) as MapaPlanoOperadorActivity
        settle(200)
        say(plano, "quadrante B 7")
        waitFor(what = "quadrant toast") { ShadowToast.getTextOfLatestToast()?.toString() == "Quadrante B-07" }
        assertTrue(plano.findViewById<CheckBox>(R.id.havok_layer_grid).isChecked)
        assertEquals(str(R.string.voice_feedback_quadrant), spoken())
        say(plano, "fechar mapa")
        // "fechar mapa" finishes the markers map activity.
        assertTrue(plano.isFinishing)
    }
}
