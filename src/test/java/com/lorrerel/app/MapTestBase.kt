package com.lorrerel.app

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Before
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Shared setup of the tactical map tests: a paid GM's game, operators in it, GPS, and the map opened by intent. */
abstract class MapTestBase : HavokTestSupport() {
    val senha = "Senha#123"
    lateinit var mapa: MainActivity
    val map: MapView get() = mapa.findViewById(R.id.map)

    /** The device is online (the login screen and the map's banner read the default network). */
    @Before
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun login(email: String, tipo: String = "operador") =
        post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha).put("tipo_acesso", tipo))

    /** A paid GM's game centred at (lat, lng); returns its id and the GM's token. */
    fun jogo(lat: Double = -23.55, lng: Double = -46.63): Pair<Int, String> {
        stub.seedAccount("gamemaster", "GM", "gm@t.com", senha)
        stub.setPaid("gm@t.com", true)
        val gm = login("gm@t.com", "gamemaster").getString("token")
        val id = post("/api/jogo/criar_jogo_app.php", JSONObject().put("nome", "Jogo Mapa").put("latitude", lat).put("longitude", lng), gm).getInt("id")
        return id to gm
    }

    /** An operator whose entry the GM approved; returns the operator's token. */
    fun operadorNoJogo(jogo: Int, gm: String, email: String, telefone: String, nome: String = "Op $email"): String {
        registerOperator(email, senha, nome, telefone)
        val t = login(email).getString("token")
        val s = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("id_jogo", jogo), t)
        post("/api/solicitacoes_jogo/atualizar_app.php", JSONObject().put("id", s.getInt("id")).put("status", "aprovado"), gm)
        return t
    }

    fun gps(lat: Double, lng: Double, tempo: Long = System.currentTimeMillis()) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = tempo
        })
    }

    /** Opens the map with the intent a caller built and waits until its wait overlay is gone. */
    fun abrir(intent: Intent): MainActivity {
        mapa = open(intent) as MainActivity
        waitFor(what = "map ready") { mapa.findViewById<View>(R.id.havok_mapa_aguarde).visibility == View.GONE }
        return mapa
    }

    /** An operator of the game signed in through the login screen, then the map as OperatorMissoesActivity opens it. */
    fun abrirComoOperador(jogo: Int, gm: String, email: String = "op@t.com", telefone: String = "11911112222", extras: Intent.() -> Unit = {}): MainActivity {
        operadorNoJogo(jogo, gm, email, telefone)
        signIn(email, senha)
        return abrir(Intent(app, MainActivity::class.java).putExtra("extra_jogo_id", jogo).apply(extras))
    }

    fun clicar(id: Int) = check(mapa.findViewById<View>(id).performClick())
    fun toast(texto: String) = waitFor(what = "toast '$texto'") { ShadowToast.getTextOfLatestToast()?.toString()?.contains(texto) == true }
    fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    fun perto(a: Double, b: Double, tol: Double = 1e-4) = Math.abs(a - b) < tol
    fun avancar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun marcador(titulo: String): Marker? = map.overlays.filterIsInstance<Marker>().firstOrNull { it.title == titulo }
}
