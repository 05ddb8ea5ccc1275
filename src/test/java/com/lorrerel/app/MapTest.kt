package com.lorrerel.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** The tactical map (MainActivity) opened from its callers, against the stand-in (issue 5). */
@RunWith(RobolectricTestRunner::class)
class MapTest : HavokTestSupport() {
    private val senha = "Senha#123"
    private lateinit var mapa: MainActivity
    private val map get() = mapa.findViewById<MapView>(R.id.map)

    /** The device is online (the login screen and the map's banner read the default network). */
    @Before
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun login(email: String, tipo: String = "operador") =
        post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha).put("tipo_acesso", tipo))

    /** A paid GM's game at (lat, lng); returns its id and the GM's token. */
    private fun jogo(lat: Double = -23.55, lng: Double = -46.63): Pair<Int, String> {
        stub.seedAccount("gamemaster", "GM", "gm@t.com", senha)
        stub.setPaid("gm@t.com", true)
        val gm = login("gm@t.com", "gamemaster").getString("token")
        val id = post("/api/jogo/criar_jogo_app.php", JSONObject().put("nome", "Jogo Mapa").put("latitude", lat).put("longitude", lng), gm).getInt("id")
        return id to gm
    }

    /** An operator whose entry the GM approved (army "Azul"), signed in through the login screen. */
    private fun operadorNoJogo(jogo: Int, gm: String, email: String = "op@t.com") {
        registerOperator(email, senha)
        val s = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("id_jogo", jogo), login(email).getString("token"))
        post("/api/solicitacoes_jogo/atualizar_app.php", JSONObject().put("id", s.getInt("id")).put("status", "aprovado"), gm)
        signIn(email, senha)
    }

    private fun gps(lat: Double, lng: Double) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    private fun abrir(intent: Intent) {
        mapa = open(intent) as MainActivity
        waitFor(what = "map ready") { mapa.findViewById<View>(R.id.havok_mapa_aguarde).visibility == View.GONE }
    }

    private fun toast(texto: String) = waitFor(what = "toast '$texto'") { ShadowToast.getTextOfLatestToast()?.toString()?.contains(texto) == true }
    private fun perto(a: Double, b: Double) = Math.abs(a - b) < 1e-4
    private fun marcador(titulo: String) = map.overlays.filterIsInstance<Marker>().firstOrNull { it.title == titulo }

    @Test
    fun gmOpensTheGameMapFromTheGameList() {
        val (jogo, _) = jogo()
        signIn("gm@t.com", senha, gm = true)
        val lista = launch(MapaSelecionarActivity::class.java)
        val container = lista.findViewById<LinearLayout>(R.id.mapa_selecionar_container)
        waitFor(what = "game list") { container.childCount == 1 }
        container.getChildAt(0).performClick()
        abrir(nextStarted())
        waitFor(what = "game marker") { marcador("Jogo Mapa") != null }
        assertTrue(perto(map.mapCenter.latitude, -23.55) && perto(map.mapCenter.longitude, -46.63))
        assertEquals(jogo, app.getSharedPreferences("havok", 0).getInt("jogo_id", 0))
        // GM mode: the locate button acts at once (no submenu) and the game point pulses.
        assertEquals(View.GONE, mapa.findViewById<View>(R.id.havok_subwrap_localizar).visibility)
        assertTrue(map.overlays.any { it is JogoPulseOverlay })
        mapa.findViewById<View>(R.id.havok_btn_voltar).performClick()
        assertEquals(GmOperacaoActivity::class.java.name, nextStarted().component!!.className)
    }
}
