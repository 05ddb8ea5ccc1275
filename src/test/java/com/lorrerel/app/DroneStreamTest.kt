/*
 * Robolectric tests of the drone stream screen for an operator in a game. Sessions seeded on the
 * stub appear as rows, and tapping a row opens the player with the session's playback URL. The
 * tests cover an MP4 address and an HLS playlist. Back closes the player before the screen. The
 * player is released on stop and built again on restart. Each test signs in first, and the list is
 * loaded when the activity is launched, so seeding has to come before launch.
 */
package com.lorrerel.app

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Live drone sessions of the game and the player on their playback address (the video itself is the device's). */
@RunWith(RobolectricTestRunner::class)
class DroneStreamTest : DeviceTestSupport() {

    @Test
    fun liveSessionsAreListedAndOneOpensInThePlayer() {
        val j = jogo("Alfa")
        operadorNoJogo("op@teste.com", j)
        signIn("op@teste.com", senha)
        // With no sessions seeded, the screen shows the empty message.
        val vazia = launch(OperatorDroneStreamActivity::class.java)
        waitFor(what = "empty list") { vazia.findViewById<TextView>(R.id.stream_msg).text.startsWith("Nenhuma transmissão visível") }

        // The playback URL points at the stub; the test checks only the media item the player was
        // given, not whether playback works.
        val url = stub.baseUrl() + "/live/falcao.mp4"
        stub.seed(j, "drone_sessoes", JSONObject().put("drone_nome", "Falcão").put("iniciada_em", "10:05").put("url_playback", url))
        // A new launch is needed so the list loads again after seeding.
        val a = launch(OperatorDroneStreamActivity::class.java)
        val lista = a.findViewById<ListView>(R.id.stream_lista)
        waitFor(what = "session listed") { lista.adapter?.count == 1 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.stream_msg).visibility)
        // getView builds the row so its title text can be checked as drone name and start time.
        assertEquals("Falcão — 10:05", lista.adapter.getView(0, null, lista).findViewById<TextView>(R.id.stream_sessao_nome).text.toString())

        shadowOf(lista).performItemClick(0)
        waitFor(what = "player open") { a.findViewById<View>(R.id.stream_player_container).visibility == View.VISIBLE }
        assertEquals("Falcão", a.findViewById<TextView>(R.id.stream_player_titulo).text.toString())
        val playerView = a.findViewById<PlayerView>(R.id.stream_player_view)
        // The player is given the session's URL as its current media item.
        assertEquals(url, playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())

        // Back closes the player first, not the screen.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.stream_lista_container).visibility)
        // Closing the player detaches it from the PlayerView.
        assertNull(playerView.player)
        assertFalse(a.isFinishing)
    }

    @Test
    fun anHlsSessionOpensInThePlayer() {
        val j = jogo("Alfa")
        operadorNoJogo("op@teste.com", j)
        signIn("op@teste.com", senha)
        val url = stub.baseUrl() + "/live/falcao/index.m3u8"
        stub.seed(j, "drone_sessoes", JSONObject().put("drone_nome", "Falcão").put("url_playback", url))
        val a = launch(OperatorDroneStreamActivity::class.java)
        val lista = a.findViewById<ListView>(R.id.stream_lista)
        waitFor(what = "session listed") { lista.adapter?.count == 1 }
        shadowOf(lista).performItemClick(0)
        waitFor(what = "player open") { a.findViewById<View>(R.id.stream_player_container).visibility == View.VISIBLE }
        val player = a.findViewById<PlayerView>(R.id.stream_player_view).player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun thePlayerIsRebuiltWhenTheScreenComesBackAfterOnStop() {
        val j = jogo("Alfa")
        operadorNoJogo("op@teste.com", j)
        signIn("op@teste.com", senha)
        val url = stub.baseUrl() + "/live/falcao.mp4"
        stub.seed(j, "drone_sessoes", JSONObject().put("drone_nome", "Falcão").put("url_playback", url))
        // An ActivityController is used so the test can drive pause, stop and restart itself.
        val c = Robolectric.buildActivity(OperatorDroneStreamActivity::class.java).setup()
        val lista = c.get().findViewById<ListView>(R.id.stream_lista)
        waitFor(what = "session listed") { lista.adapter?.count == 1 }
        shadowOf(lista).performItemClick(0)
        val playerView = c.get().findViewById<PlayerView>(R.id.stream_player_view)
        waitFor(what = "player open") { playerView.player != null }
        c.pause().stop()
        // Stopping the screen releases the player and detaches it from the view.
        assertNull(playerView.player)
        c.restart().start().resume()
        // After restart the player is rebuilt with the same URL.
        assertEquals(url, playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
