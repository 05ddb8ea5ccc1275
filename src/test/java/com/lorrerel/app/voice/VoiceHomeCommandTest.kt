package com.lorrerel.app.voice

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrerel.app.HavokTestSupport
import com.lorrerel.app.MainActivity
import com.lorrerel.app.R
import com.lorrerel.app.StaffEntrarActivity
import com.lorrerel.app.StaffHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Voice FAB plumbing shared by the Voice*Test classes: tap, feed the recognizer, read the TTS. */
abstract class VoiceFabTestSupport : HavokTestSupport() {

    fun grantMic() = shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val rec: ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts)) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tts(): ShadowTextToSpeech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** The engine's init callback, which Robolectric's TextToSpeech never calls by itself. */
    fun ttsReady() = tts().onInitListener.onInit(TextToSpeech.SUCCESS)

    fun spoken(): String? = tts().lastSpokenText

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** A paid GM with one game; returns (token, id_jogo). */
    fun gmWithGame(email: String = "gm.voz@havok.test", senha: String = "Senha#123"): Pair<String, Int> {
        stub.seedAccount("gamemaster", "GM Voz", email, senha)
        stub.setPaid(email, true)
        val tk = post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha)
            .put("tipo_acesso", "gamemaster")).getString("token")
        val jogo = post("/api/jogo/criar_jogo_app.php", JSONObject().put("nome", "Jogo Voz"), tk).getInt("id")
        return tk to jogo
    }

    /** The staff home as the GM's staff link opens it. */
    fun staffHome(): StaffHomeActivity {
        val (tk, jogo) = gmWithGame()
        val link = post("/api/gm/staff_criar_app.php", JSONObject().put("id_jogo", jogo).put("nome", "Staff Voz"), tk)
            .getString("link_app")
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, StaffEntrarActivity::class.java))
        waitFor(what = "the staff session") { app.getSharedPreferences("havok", 0).getInt("jogo_id", 0) == jogo }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        val home = open(nextStarted()) as StaffHomeActivity
        settle(300)
        return home
    }
}

@RunWith(RobolectricTestRunner::class)
class VoiceHomeCommandTest : VoiceFabTestSupport() {

    @Test
    fun staffHomeOpensTheMapBySpeech() {
        grantMic()
        val home = staffHome()
        say(home, "abrir o mapa")
        val started = nextStarted()
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("extra_staff_map", false))
        assertEquals(str(R.string.voice_feedback_open_map), spoken())
    }

    @Test
    fun anUtteranceThatMatchesNothingIsToldApart() {
        grantMic()
        val home = staffHome()
        say(home, "xyzzy plugh")
        assertEquals(str(R.string.voice_error_unknown), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app as Application).nextStartedActivity)
    }
}
