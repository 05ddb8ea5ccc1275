/*
 * Follows LoRa reporting through the app. Linking a device id on LoraVincularActivity starts
 * LoraForegroundService, and fixes then reach the stub with origem lora. Unlinking stops the
 * service and clears the game's link in HavokLoraPrefs. Other tests cover a link the server
 * refuses, the send interval chosen by HavokLoraIntervalHelper, and HavokLoraMeshCache. The mesh
 * cache passes to the map only the positions of the signed-in operator's army. Every test reuses
 * DeviceTestSupport's network, permission and fix helpers.
 */
package com.lorrerel.app

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrerel.app.lora.HavokLoraIntervalHelper
import com.lorrerel.app.lora.HavokLoraMeshCache
import com.lorrerel.app.lora.HavokLoraPrefs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoraReportingTest : DeviceTestSupport() {

    /**
     * Types the device id and taps vincular. The outcome arrives later as a toast, so callers wait
     * for it.
     */
    private fun vincular(a: LoraVincularActivity, devId: String) {
        a.findViewById<EditText>(R.id.lora_dev_id_input).setText(devId)
        a.findViewById<View>(R.id.lora_btn_vincular).performClick()
    }

    @Test
    fun linkingADeviceStartsLoraReportingAndUnlinkingStopsIt() {
        val j = jogo("Alfa")
        operadorNoJogo("op@teste.com", j)
        permitirLocalizacao()
        signIn("op@teste.com", senha)
        val a = launch(LoraVincularActivity::class.java)
        vincular(a, "!a1b2c3d4")
        waitFor(what = "linked") { toast() == a.getString(R.string.lora_vinculo_ok) }
        assertEquals("!a1b2c3d4", stub.records(j, "lora").getJSONObject(0).getString("dev_id"))
        assertTrue(a.findViewById<TextView>(R.id.lora_status_text).text.contains("Dispositivo vinculado: !a1b2c3d4"))

        // Linking is what started the service. servico finds its start intent and runs it, and the
        // foreground notification must use the havok_lora channel.
        val lora = servico(LoraForegroundService::class.java)
        assertEquals("havok_lora", shadowOf(lora).lastForegroundNotification.channelId)
        fix(-23.5501, -46.6301)
        waitFor(what = "position sent") { posicao(j)?.optString("origem") == "lora" }
        // Settling lets any queue write finish before the empty queue is asserted.
        settle()
        // The server's "sucesso" counts the send as done: nothing waits in the queue.
        assertEquals(0, fila("lora_fila").length())

        a.findViewById<View>(R.id.lora_btn_desvincular).performClick()
        // The stop is already recorded right after the click. Unlinking stops the service without
        // any wait.
        assertEquals(LoraForegroundService::class.java.name, shadowOf(app as Application).nextStoppedService.component!!.className)
        assertFalse(HavokLoraPrefs.isVinculado(app, j))
        assertEquals(View.GONE, a.findViewById<View>(R.id.lora_btn_desvincular).visibility)
    }

    @Test
    fun aDeviceOfAnOperatorOutsideTheGameIsRefusedWithTheServersError() {
        val j = jogo("Alfa")
        // The account is created but never joins the game. The game id is written straight into
        // preferences, so the link screen still targets game j.
        operador("op@teste.com")
        signIn("op@teste.com", senha)
        prefs.edit().putInt("jogo_id", j).apply()
        val a = launch(LoraVincularActivity::class.java)
        vincular(a, "!a1b2c3d4")
        // The server's error code is shown as the toast text, unchanged.
        waitFor(what = "refused") { toast() == "NAO_PARTICIPA" }
        assertFalse(HavokLoraPrefs.isVinculado(app, j))
        // After the refusal no service of any kind has been started.
        assertEquals(0, shadowOf(app as Application).allStartedServices.size)
    }

    @Test
    fun sendIntervalIs15sMovingAnd30sStill() {
        val antes = Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.55; longitude = -46.63 }
        // Builds a fix dLat degrees north of the base point. A speed is set only when one is
        // given.
        fun em(dLat: Double, speed: Float? = null) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55 + dLat; longitude = -46.63; if (speed != null) this.speed = speed
        }
        // With no previous fix the interval is 15 s.
        assertEquals(15_000L, HavokLoraIntervalHelper.intervalMsForLocation(em(0.0), null))
        // A speed of 1.2 m/s alone gives 15 s, even with no displacement.
        assertEquals(15_000L, HavokLoraIntervalHelper.intervalMsForLocation(em(0.0, 1.2f), antes))
        // 0.0002° of latitude is about 22 m (0.0002 × ~111 km), which counts as moving.
        assertEquals(15_000L, HavokLoraIntervalHelper.intervalMsForLocation(em(0.0002), antes)) // ~22 m
        // 0.00005° is about 5.6 m, and together with 0.3 m/s this counts as still, giving 30 s.
        assertEquals(30_000L, HavokLoraIntervalHelper.intervalMsForLocation(em(0.00005, 0.3f), antes)) // ~5 m, slow
    }

    @Test
    fun loraPositionsReachTheMapsLoraMarkersOfTheUsersArmyOnly() {
        val j = jogo("Alfa")
        for (ex in listOf("Azul", "Vermelho")) gm("/api/exercitos/salvar_exercito_app.php", JSONObject().put("id_jogo", j).put("nome", ex))
        // Three operators link !dev0, !dev1 and !dev2 by index. The first two are in Azul and the
        // third in Vermelho.
        val tokens = listOf("op@teste.com" to "Azul", "amigo@teste.com" to "Azul", "outro@teste.com" to "Vermelho").mapIndexed { i, (email, ex) ->
            operadorNoJogo(email, j, ex).also { t ->
                check(post("/api/lora/dispositivo_vincular_app.php", JSONObject().put("token", t).put("id_jogo", j).put("dev_id", "!dev$i")).optBoolean("ok"))
            }
        }
        // Every radio reported over the network: the map's LoRa list carries me and my army only.
        tokens.forEachIndexed { i, t ->
            check(post("/api/v1/lora/posicao_enviar.php", JSONObject().put("token", t).put("dev_id", "!dev$i").put("lat", -23.55 - i * 0.001).put("lng", -46.63 - i * 0.001)).optBoolean("sucesso"))
        }
        // The operator ids in the order of the lora records. The assertion below expects ids[0]
        // and ids[1], the two Azul members.
        val ids = stub.records(j, "lora").let { l -> (0 until l.length()).map { l.getJSONObject(it).getInt("operador_id") } }
        // Called with null and 0 before the map opens, so the cache contents checked below come
        // from the map's own load.
        HavokLoraMeshCache.updateFromApi(null, 0)
        permitirLocalizacao()
        signIn("op@teste.com", senha)
        val mapa = open(Intent(app, MainActivity::class.java).putExtra("extra_jogo_id", j))
        // Two entries, not three, because the Vermelho operator's radio must be left out.
        waitFor(what = "LoRa list in the cache") { HavokLoraMeshCache.toLocalizacoesJsonArray().length() == 2 }
        val locs = HavokLoraMeshCache.toLocalizacoesJsonArray()
        assertEquals(listOf(ids[0], ids[1]), (0 until locs.length()).map { locs.getJSONObject(it).getInt("usuario_id") })

        // Moving the map's looper 30 s ahead lets its timed refresh run before the LoRa markers
        // are looked for.
        shadowOf(mapa.mainLooper).idleFor(Duration.ofSeconds(30))
        val map = mapa.findViewById<MapView>(R.id.map)
        fun marcador(nome: String) = map.overlays.filterIsInstance<Marker>().firstOrNull { it.title == nome }
        waitFor(what = "LoRa marker") { marcador("Op 2") != null }
        // Op 2 is at -23.55 − 1 × 0.001 = -23.551, the position the second operator reported.
        assertEquals(-23.551, marcador("Op 2")!!.position.latitude, 1e-9)
    }
}
