/*
 * Tests the voice floating button on each home screen. A spoken phrase is fed to Robolectric's
 * speech recognizer, and the test checks which activity starts and what the text-to-speech engine
 * said or which toast appeared. VoiceFabTestSupport holds the plumbing shared with the map tests:
 * micAndNetwork grants the microphone and an internet connection before each test, say taps the
 * button and feeds the recognizer, and tts, spoken and ttsReady read and drive the latest
 * TextToSpeech instance. Its setup helpers build a paid GM with a game, operators approved into it
 * and a staff session through the stub's API, then open the home through the real login with its
 * start-up calls done.
 */
package com.lorrerel.app.voice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrerel.app.HavokTestSupport
import com.lorrerel.app.ComandoHomeActivity
import com.lorrerel.app.ComandoOrdensActivity
import com.lorrerel.app.GmHomeActivity
import com.lorrerel.app.GmMissoesActivity
import com.lorrerel.app.GmStaffsActivity
import com.lorrerel.app.MainActivity
import com.lorrerel.app.OperatorHomeActivity
import com.lorrerel.app.OperatorMissoesActivity
import com.lorrerel.app.R
import com.lorrerel.app.StaffEntrarActivity
import com.lorrerel.app.StaffHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/** Voice FAB plumbing shared by the Voice*Test classes: tap, feed the recognizer, read the TTS. */
abstract class VoiceFabTestSupport : HavokTestSupport() {
    /**
     * One password for every account the helpers create, so login, signIn and registerOperator can
     * all reuse it.
     */
    val senha = "Senha#123"

    /** The microphone is granted and the device online (the login screen checks for internet). */
    @Before
    fun micAndNetwork() {
        // The cast to Application selects Robolectric's application shadow, which holds the
        // runtime permission grants.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A fresh capabilities object with INTERNET, bound to the active network, is what makes
        // the connectivity check report the device as online.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Searches the content view tree depth first, in child order, and returns the first
     * FloatingActionButton it finds. If there is none, it fails with the activity's name.
     */
    fun fab(a: Activity): FloatingActionButton {
        fun find(v: View): FloatingActionButton? = when (v) {
            is FloatingActionButton -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(a.findViewById(android.R.id.content)) ?: throw AssertionError("no voice FAB on ${a.javaClass.simpleName}")
    }

    /** Taps the FAB, waits its start delay and hands [texts] to the recognizer as its results. */
    fun say(a: Activity, vararg texts: String) {
        ttsReady()
        fab(a).performClick()
        // The 400 ms wait covers the start delay the button waits before starting the recognizer,
        // so the latest recognizer below is the one this tap created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val rec: ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // All texts go into one results bundle under RESULTS_RECOGNITION, in the given order, as
        // the recognizer's candidate list.
        rec.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts)) })
        // Running the looper until idle lets what the command posted take effect, so started
        // activities, toasts and speech are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the most recently created engine, so after the settings dialog rebuilds the engine
     * this follows the new instance.
     */
    fun tts(): ShadowTextToSpeech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** The engine's init callback, which Robolectric's TextToSpeech never calls by itself. */
    fun ttsReady() = tts().onInitListener.onInit(TextToSpeech.SUCCESS)

    /**
     * Only the last utterance is kept, so each assertion sees the feedback of the most recent
     * command.
     */
    fun spoken(): String? = tts().lastSpokenText

    fun str(id: Int): String = app.getString(id)

    /**
     * Logs in through the API rather than the screen. tipo picks the access type, and the returned
     * JSON supplies token and usuario_id to the callers.
     */
    fun login(email: String, tipo: String = "operador") =
        post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha).put("tipo_acesso", tipo))

    /** An operator whose entry in [jogo] the GM approved (army [exercito] when given); returns (token, usuario_id). */
    fun operadorNoJogo(gm: String, jogo: Int, email: String, tel: String, nome: String, exercito: String = ""): Pair<String, Int> {
        // The order is needed: register, log in for a token, ask with that token to join the game,
        // then approve the request with the GM's token and the given army.
        registerOperator(email, senha, nome, tel)
        val r = login(email)
        val s = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("id_jogo", jogo), r.getString("token"))
        post("/api/solicitacoes_jogo/atualizar_app.php", JSONObject().put("id", s.getInt("id")).put("status", "aprovado").put("exercito", exercito), gm)
        return r.getString("token") to r.getInt("usuario_id")
    }

    /** Signs in through the login screen and opens the home it leads to, once its start-up calls are done. */
    fun <T : Activity> home(email: String, cls: Class<T>, gm: Boolean = false): T {
        // gm picks the GM access type for the login screen. The returned intent must target cls
        // before the home is opened.
        val i = signIn(email, senha, gm)
        assertEquals(cls.name, i.component!!.className)
        val h = cls.cast(open(i))!!
        settle()
        // Drains every remaining started intent, so the next nextStarted() in a test sees only
        // what the voice command opened.
        while (shadowOf(app as Application).nextStartedActivity != null) Unit
        return h
    }

    /** A paid GM with one game; returns (token, id_jogo). */
    fun gmWithGame(): Pair<String, Int> {
        // The GM is seeded and marked paid before the login, and the new game's id comes back from
        // the create call.
        stub.seedAccount("gamemaster", "GM Voz", "gm.voz@havok.test", senha)
        stub.setPaid("gm.voz@havok.test", true)
        val tk = login("gm.voz@havok.test", "gamemaster").getString("token")
        val jogo = post("/api/jogo/criar_jogo_app.php", JSONObject().put("nome", "Jogo Voz"), tk).getInt("id")
        return tk to jogo
    }

    /** The staff home as the GM's staff link opens it. */
    fun staffHome(): StaffHomeActivity {
        val (tk, jogo) = gmWithGame()
        val link = post("/api/gm/staff_criar_app.php", JSONObject().put("id_jogo", jogo).put("nome", "Staff Voz"), tk)
            .getString("link_app")
        // The link is set explicitly to StaffEntrarActivity, so the test does not depend on
        // resolving the link's scheme.
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, StaffEntrarActivity::class.java))
        // The entry is complete once the preferences hold this game's id. The further 900 ms lets
        // the delayed start of the staff home fire.
        waitFor(what = "the staff session") { app.getSharedPreferences("havok", 0).getInt("jogo_id", 0) == jogo }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        val home = open(nextStarted()) as StaffHomeActivity
        settle(300)
        return home
    }
}

/**
 * Has one test for each home type, plus the unknown-phrase, no-match and settings-dialog paths;
 * each test builds its own accounts in the stub.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceHomeCommandTest : VoiceFabTestSupport() {

    @Test
    fun operatorHomeOpensTheMissions() {
        val (gm, jogo) = gmWithGame()
        val (op, _) = operadorNoJogo(gm, jogo, "op@t.com", "11911112222", "Op Voz")
        stub.setPaid("op@t.com", true)
        // a profile not yet completed sends the login to the cadastro instead of the home
        post("/api/auth/completar_cadastro.php", JSONObject().put("tipo_sanguineo", "A+").put("data_nascimento", "1990-01-01")
            .put("contato_emergencia_nome", "Mae").put("contato_emergencia_telefone", "11911112222").put("documento_fiscal", "111.444.777-35")
            .put("modalidade", "airsoft").put("cep", "01310-100").put("endereco", "Av").put("numero", "1").put("bairro", "B")
            .put("cidade", "SP").put("estado", "SP"), op)
        // home asserts that the login leads to OperatorHomeActivity, which depends on the profile
        // call above having completed.
        val home = home("op@t.com", OperatorHomeActivity::class.java)
        say(home, "abrir missões")
        assertEquals(OperatorMissoesActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(str(R.string.voice_feedback_open_missions), spoken())
    }

    @Test
    fun commandHomeOpensTheOrders() {
        val (gm, jogo) = gmWithGame()
        // The army must exist before the operator is approved into it, and the command invitation
        // needs the operator's usuario_id, so these calls run in this order.
        post("/api/exercitos/salvar_exercito_app.php", JSONObject().put("id_jogo", jogo).put("nome", "Azul"), gm)
        val (op, opId) = operadorNoJogo(gm, jogo, "cmd@t.com", "11911112222", "Cmd Voz", "Azul")
        val convite = post("/api/gm/convite_comando_criar_app.php",
            JSONObject().put("id_jogo", jogo).put("id_operador", opId).put("papel", "comando"), gm).getInt("id")
        // The operator accepts the invitation with their own token, so the same login now leads to
        // ComandoHomeActivity.
        post("/api/operador/convite_comando_aceitar.php", JSONObject().put("id_convite", convite), op)
        val home = home("cmd@t.com", ComandoHomeActivity::class.java)
        say(home, "abrir ordens")
        assertEquals(ComandoOrdensActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(str(R.string.voice_feedback_open_orders), spoken())
    }

    @Test
    fun gmHomeOpensTheMissionsAndTheGmOnlyEntries() {
        stub.seedAccount("gamemaster", "GM Voz", "gm@t.com", senha)
        stub.setPaid("gm@t.com", true)
        val home = home("gm@t.com", GmHomeActivity::class.java, gm = true)
        say(home, "abrir missões")
        assertEquals(GmMissoesActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(str(R.string.voice_feedback_open_missions), spoken())
        // Each say taps the button again, so the second command on the same home gets a fresh
        // recognizer.
        say(home, "abrir staffs")
        assertEquals(GmStaffsActivity::class.java.name, nextStarted().component!!.className)
        // the operator home's entries are no GM home command
        say(home, "abrir convocação")
        // A known phrase that belongs to another home is answered with not-allowed, a different
        // toast from the one for an unknown phrase.
        assertEquals(str(R.string.voice_error_not_allowed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun staffHomeOpensTheMapBySpeech() {
        val home = staffHome()
        say(home, "abrir o mapa")
        val started = nextStarted()
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("extra_staff_map", false))
        assertEquals(str(R.string.voice_feedback_open_map), spoken())
    }

    @Test
    fun anUtteranceThatMatchesNothingIsToldApart() {
        val home = staffHome()
        // A phrase that matches no command gets the unknown toast and starts no activity.
        say(home, "xyzzy plugh")
        assertEquals(str(R.string.voice_error_unknown), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app as Application).nextStartedActivity)
        // nothing heard at all: the recognizer's no-match error is answered aloud
        fab(home).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Here ERROR_NO_MATCH is answered with the spoken timeout message rather than a toast.
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(str(R.string.voice_error_timeout), spoken())
    }

    @Test
    fun longPressSettingsSetLanguageVoiceStyleAndTurnVoiceOff() {
        val home = staffHome()
        // The first engine is kept so the test can check that saving the settings shut it down.
        val primeiroTts = tts()
        assertTrue(fab(home).performLongClick())
        var dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogo.findViewById<CheckBox>(R.id.voice_settings_enabled)!!.isChecked)
        assertTrue(dialogo.findViewById<RadioButton>(R.id.voice_settings_lang_pt_br)!!.isChecked)
        // Switches to pt-PT and the assistant voice style; the positive button saves both.
        dialogo.findViewById<RadioButton>(R.id.voice_settings_lang_pt_pt)!!.isChecked = true
        dialogo.findViewById<RadioButton>(R.id.voice_settings_tts_assistant)!!.isChecked = true
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the engine is made again and takes the saved language
        assertTrue(primeiroTts.isShutdown)
        // The rebuilt engine also needs its init callback before its language can be read.
        ttsReady()
        assertEquals(Locale.forLanguageTag("pt-PT"), tts().currentLanguage)
        assertTrue(HavokVoiceSettings.isAssistantTtsStyle(home))
        say(home, "abrir suporte")
        val rec: ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The recognizer intent carries the saved language tag, so listening follows the setting
        // as well as speaking.
        assertEquals("pt-PT", rec.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        fab(home).performLongClick()
        dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialogo.findViewById<RadioButton>(R.id.voice_settings_tts_assistant)!!.isChecked)
        // Unchecking the enabled box and saving hides the button and stores voice as off.
        dialogo.findViewById<CheckBox>(R.id.voice_settings_enabled)!!.isChecked = false
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, fab(home).visibility)
        assertFalse(HavokVoiceSettings.isVoiceEnabled(home))
    }
}
