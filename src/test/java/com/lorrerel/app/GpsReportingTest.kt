/*
 * Tests background position reporting, with the device side faked by DeviceTestSupport under
 * Robolectric. It fakes location permissions, GPS fixes through the shadow LocationManager, a
 * validated or offline default network, and the services the app starts. GpsReportingTest follows
 * each fix from GpsForegroundService either into the stub's posicoes records or into the gps_fila
 * queue kept in the havok preferences. A test signs in, opens the map or calls the helper, takes
 * the started service with servico, then feeds fixes with fix. It switches the network with rede
 * followed by redeVoltou.
 */
package com.lorrerel.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The device's side stood in: location permission, GPS fixes, the network and the services the app starts. */
abstract class DeviceTestSupport : OperatorTestSupport() {
    /**
     * The app's own preference file. Tests read the gps_fila and lora_fila queues here and
     * overwrite the token.
     */
    val prefs get() = app.getSharedPreferences("havok", Context.MODE_PRIVATE)
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    /** GPS and LoRa send only on a network the system confirmed (validated). */
    @Before
    fun redeValidada() = rede(true)

    /** An operator whose entry the GM approved into [exercito] (empty: none); returns its token. */
    fun operadorNoJogo(email: String, j: Int, exercito: String = ""): String {
        // operador returns the new account's token. With it the account files a join request,
        // whose id is approved next.
        val t = operador(email)
        val s = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("token", t).put("id_jogo", j)).getInt("id")
        // check throws IllegalStateException if the approval reply lacks ok. A failed approval
        // then stops the test at setup rather than in a later wait.
        check(gm("/api/solicitacoes_jogo/atualizar_app.php", JSONObject().put("id", s).put("status", "aprovado").put("exercito", exercito)).optBoolean("ok"))
        return t
    }

    /**
     * Grants both permissions together on the shadow application. The reporting tests call this
     * before signing in.
     */
    fun permitirLocalizacao() = shadowOf(app as Application).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION)

    /** The default network with internet confirmed by the system, or without it (offline). */
    fun rede(online: Boolean) {
        // A fresh capabilities object has no capabilities. online=false therefore leaves a network
        // with neither INTERNET nor VALIDATED, and online=true adds both.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).run { addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        // The capabilities of the current active network are replaced in place. The same Network
        // object stays active and only its state changes.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Changing the capabilities notifies nobody by itself. This replays onAvailable on every
     * callback the app registered, so its reconnect handling runs. The tests call rede(true)
     * before it.
     */
    fun redeVoltou() = shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }

    /** A GPS fix a minute after the last one. */
    fun fix(lat: Double, lng: Double) {
        // The clock moves one minute before each fix, so every simulated location has a later time
        // and elapsedRealtimeNanos than the one before it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** The service the app started (as the system would run it), created and started. */
    fun <T : Service> servico(cls: Class<T>): T {
        var i: Intent? = null
        waitFor(what = "${cls.simpleName} started") {
            // Drains the started-service queue until an intent for cls appears. Intents for other
            // services pulled out on the way are consumed and not seen again.
            i = generateSequence { shadowOf(app as Application).nextStartedService }.firstOrNull { it.component?.className == cls.name }
            i != null
        }
        // Runs onCreate and onStartCommand (flags 0, startId 1) with the captured intent, as the
        // system would, and returns the live instance.
        return Robolectric.buildService(cls, i).create().startCommand(0, 1).get()
    }

    /**
     * Only the first posicoes record is read. The result is null when the stub holds none for game
     * j.
     */
    fun posicao(j: Int): JSONObject? = stub.records(j, "posicoes").let { if (it.length() == 0) null else it.getJSONObject(0) }
    /**
     * A queue that was never written reads as an empty array.
     */
    fun fila(nome: String) = JSONArray(prefs.getString(nome, "[]"))
}

@RunWith(RobolectricTestRunner::class)
class GpsReportingTest : DeviceTestSupport() {

    @Test
    fun theMapStartsGpsReportingAndOfflineFixesAreFlushedWhenTheNetworkReturns() {
        val j = jogo("Alfa")
        operadorNoJogo("op@teste.com", j)
        permitirLocalizacao()
        signIn("op@teste.com", senha)
        // Opening the map with a game id is what starts the GPS service. servico waits for that
        // start.
        open(Intent(app, MainActivity::class.java).putExtra("extra_jogo_id", j))
        val gps = servico(GpsForegroundService::class.java)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("havok_gps"))
        assertEquals("havok_gps", shadowOf(gps).lastForegroundNotification.channelId)

        fix(-23.5501, -46.6301)
        waitFor(what = "fix sent") { posicao(j)?.optDouble("lat") == -23.5501 }
        assertEquals("gps", posicao(j)!!.getString("origem"))

        // Offline, the next fix must land in gps_fila instead of the stub. After rede(true) and
        // the replayed callbacks the queue empties, and the position now holds the queued latitude
        // -23.5502.
        rede(false)
        fix(-23.5502, -46.6302)
        waitFor(what = "fix queued") { fila("gps_fila").length() == 1 }
        rede(true)
        redeVoltou()
        waitFor(what = "queue flushed") { fila("gps_fila").length() == 0 }
        assertEquals(-23.5502, posicao(j)!!.getDouble("lat"), 0.0)
    }

    @Test
    fun aFullQueueKeepsItsFirst500AndAFailedFlushKeepsThemAll() {
        val j = jogo("Alfa")
        operadorNoJogo("op@teste.com", j)
        permitirLocalizacao()
        signIn("op@teste.com", senha)
        val cheia = JSONArray()
        // Fills the queue with 500 entries whose ts runs 0 to 499. The assertions below expect the
        // offline fix to be left out, so entry 499 still has ts 499.
        repeat(500) { cheia.put(JSONObject().put("lat", -23.0).put("lng", -46.0).put("ts", it)) }
        prefs.edit().putString("gps_fila", cheia.toString()).apply()
        // The helper is started directly instead of through the map. The network goes offline
        // before the service runs, so the fix can only be queued.
        HavokGpsForegroundHelper.startIfAllowed(app)
        rede(false)
        servico(GpsForegroundService::class.java)
        fix(-23.5, -46.6)
        settle()
        assertEquals(500, fila("gps_fila").length())
        assertEquals(499L, fila("gps_fila").getJSONObject(499).getLong("ts"))

        // The server refuses the session: no "sucesso", so nothing leaves the queue.
        prefs.edit().putString("token", "invalido").apply()
        rede(true)
        redeVoltou()
        settle()
        assertEquals(500, fila("gps_fila").length())
        // Nothing reached the stub, neither the 500 queued entries nor the offline fix.
        assertEquals(null, posicao(j))
    }
}
