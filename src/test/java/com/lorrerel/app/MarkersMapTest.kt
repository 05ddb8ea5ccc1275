/*
 * Drives the operator's markers map screen end to end under Robolectric, with the server calls
 * answered by the shared `stub`. Each test builds its state through the helpers (game, membership,
 * GPS fix), opens the activity with `abrir` or from the home button, and stores it in `mapa`. It
 * then clicks buttons, fills dialogs or sends touches and checks the map centre, the overlays, the
 * toasts and the records the `stub` holds. Timed behaviour such as the injured-alert hold, polling
 * and the order popup is driven by advancing the main looper's clock with `avancar`, so nothing
 * waits on real time.
 */
package com.lorrerel.app

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Markers map (MapaPlanoOperadorActivity + MapaPlanoOperadorMenuController) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarkersMapTest : OperatorTestSupport() {
    /**
     * Set by `abrir` or directly by a test that opens the map from the home screen; reading it
     * before either of them throws.
     */
    private lateinit var mapa: MapaPlanoOperadorActivity
    /**
     * A getter, so it looks the view up on the current `mapa` each time instead of holding on to a
     * stale reference.
     */
    private val map get() = mapa.findViewById<MapView>(R.id.map)

    /** A game with these operators (cadastro complete, entry approved by the GM); returns its id. */
    private fun jogoCom(vararg emails: String): Int = jogo("Jogo Teste").also { j -> emails.forEach { membro(operador(it), j) } }

    /**
     * Both location permissions are granted before the fix is pushed, so the screen can read the
     * position whichever permission it checks; the fix carries the current time and 5 m accuracy.
     */
    private fun gps(lat: Double, lng: Double) {
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /** Signs in (with one game the login keeps its jogo_id) and opens the map by the intent the home's button builds. */
    private fun abrir(email: String, registrar: Boolean = true) {
        // Pass false when `jogoCom` has already created this operator through `operador`, which
        // registers the account itself.
        if (registrar) registerOperator(email, senha)
        signIn(email, senha)
        // `open` returns a generic activity; the cast lets the tests reach this screen's type.
        mapa = open(Intent(app, MapaPlanoOperadorActivity::class.java)) as MapaPlanoOperadorActivity
        settle(200)
    }

    private fun clicar(id: Int) = mapa.findViewById<View>(id).performClick()
    /**
     * Matches with `contains`, so a toast that holds the text inside a longer message also passes.
     */
    private fun toast(texto: String) = waitFor(what = "toast '$texto'") { ShadowToast.getTextOfLatestToast()?.toString()?.contains(texto) == true }
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The main looper is idled after the click so that work posted by the positive button runs
     * before the test goes on.
     */
    private fun confirmar() { dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
    /**
     * A tolerance of 1e-4 degrees is about 11 m of latitude, which absorbs rounding in the map's
     * centre.
     */
    private fun perto(a: Double, b: Double) = Math.abs(a - b) < 1e-4
    /**
     * Moves the main looper's clock forward and runs every task that falls due, which is how
     * holds, delays and polls are driven here.
     */
    private fun avancar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The touch lands at (5, 5), inside the view, with down and event times both set to now.
     */
    private fun toque(v: View, acao: Int) = v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), acao, 5f, 5f, 0))

    @Test
    fun opensAndCentresOnMyGpsPosition() {
        // No game is set up here, so the map can only centre on the device fix.
        gps(-23.55, -46.63)
        abrir("op@t.com")
        assertTrue(perto(map.mapCenter.latitude, -23.55) && perto(map.mapCenter.longitude, -46.63))
        clicar(R.id.havok_vista_centrar)
        toast("Centrado na sua posição.")
        assertTrue(perto(map.mapCenter.latitude, -23.55) && perto(map.mapCenter.longitude, -46.63))
        // Zoom 17 is what the screen uses both on opening and after the centre button.
        assertEquals(17.0, map.zoomLevelDouble, 0.01)
    }

    @Test
    fun opensOnTheGamesPointWhereverIAm() {
        // The game is created at the `jogo` default point (-23.55, -46.63), about 5.6 km from the
        // GPS fix below, so the test can tell the two apart.
        jogoCom("op@t.com")
        gps(-23.50, -46.60)
        abrir("op@t.com", registrar = false)
        // With a game, the centre goes to the game's point rather than to the device's position,
        // and it may arrive after an asynchronous load.
        waitFor(what = "game's point") { perto(map.mapCenter.latitude, -23.55) && perto(map.mapCenter.longitude, -46.63) }
        assertEquals(17.0, map.zoomLevelDouble, 0.01)
    }

    @Test
    fun opensFromTheHomeButtonWithMyPositionAndItsCentreButtonDefersToTheTacticalMap() {
        membro(operador("op@t.com"), jogo("Jogo Teste"))
        // Paid status is set here because this path goes through the home screen, which gates its
        // menu on payment.
        stub.setPaid("op@t.com", true)
        gps(-23.55, -46.63)
        // Opens the map from the intent the home's markers button actually starts, not from a
        // hand-built one.
        mapa = open(abre(home("op@t.com"), R.id.operator_btn_marcadores)) as MapaPlanoOperadorActivity
        // Exactly one position overlay is expected, placed at the GPS fix.
        val eu = map.overlays.filterIsInstance<OperadorLocationOverlay>().single()
        assertTrue(perto(eu.latitude, -23.55) && perto(eu.longitude, -46.63))
        clicar(R.id.havok_vista_centrar)
        // On this path the centre button only shows a message pointing to the tactical map; it
        // does not recentre.
        toast("Centro do jogo: use o mapa tático")
    }

    @Test
    fun searchPlacesABuscaMarkerAndRejectsTextThatIsNoPlace() {
        abrir("op@t.com")
        clicar(R.id.havok_menu_btn_buscar)
        // A "lat, lng" pair where both numbers have a decimal point is read as coordinates; a
        // single marker titled "Busca" is placed there and the map centres on it.
        dialogo().findViewById<EditText>(R.id.dialog_buscar_input)!!.setText("-22.9068, -43.1729")
        confirmar()
        val busca = map.overlays.filterIsInstance<Marker>().single { it.title == "Busca" }
        assertTrue(perto(busca.position.latitude, -22.9068) && perto(busca.position.longitude, -43.1729))
        assertTrue(perto(map.mapCenter.latitude, -22.9068))
        // Integers are no coordinates (both need a decimal point), and no grid is active for a quadrant name.
        clicar(R.id.havok_menu_btn_buscar)
        dialogo().findViewById<EditText>(R.id.dialog_buscar_input)!!.setText("10,20")
        confirmar()
        toast("Coordenadas ou quadrante não encontrados")
        // A rejected search adds no "Busca" marker.
        assertTrue(map.overlays.filterIsInstance<Marker>().none { it.title == "Busca" })
    }

    @Test
    fun withoutAGameTheGameActionsOnlyExplain() {
        abrir("op@t.com")
        // Each game-bound action, when no game is selected, only shows its toast.
        clicar(R.id.havok_comunicar_em_posicao)
        toast("Jogo não selecionado.")
        clicar(R.id.havok_quadrantes_apoio)
        toast("Selecione um jogo ativo")
        clicar(R.id.havok_localizar_qrcold)
        toast("QRCOLD indisponível")
        // Game id 0 is where anything sent without a game would land, and it stays empty.
        assertEquals(0, stub.records(0, "comunicados").length())
    }

    @Test
    fun quadrantGridAndSupportRequestByTappingTheMap() {
        val jogo = jogoCom("op@t.com")
        abrir("op@t.com", registrar = false)
        // The viewport quadrant button also switches the grid layer checkbox on.
        clicar(R.id.havok_quadrantes_viewport)
        assertTrue(mapa.findViewById<CheckBox>(R.id.havok_layer_grid).isChecked)
        // More than two polylines means grid lines were drawn, not just a stray line or two.
        assertTrue(map.overlays.filterIsInstance<Polyline>().size > 2)
        clicar(R.id.havok_quadrantes_apoio)
        toast("Toque no mapa no quadrante")
        // A tap at the centre of the map view is handed straight to the single events overlay;
        // `true` means the tap was consumed while the support mode was armed.
        val e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.width / 2f, map.height / 2f, 0)
        assertTrue(map.overlays.filterIsInstance<MapEventsOverlay>().single().onSingleTapConfirmed(e, map))
        // The quadrant is read from the toast, then checked against the letter, dash, two digits
        // pattern and against the record stored on the server.
        val quadrante = ShadowToast.getTextOfLatestToast().toString().substringAfter("Pedido de apoio enviado: ")
        waitFor(what = "support request") { stub.records(jogo, "comunicados").length() == 1 }
        val pedido = stub.records(jogo, "comunicados").getJSONObject(0)
        assertEquals("pedido_apoio_quadrante", pedido.getString("tipo"))
        assertTrue(quadrante, Regex("[A-Z]-\\d{2}").matches(quadrante))
        assertEquals(quadrante, pedido.getString("quadrante"))
        toast("Pedido enviado.")
    }

    @Test
    fun communicateAndStatusGoToTheArmyGroup() {
        val jogo = jogoCom("op@t.com")
        gps(-23.5, -46.6)
        abrir("op@t.com", registrar = false)
        // Status first, then location, so the two records come back in that order: index 0 is
        // "suporte" and index 1 is "localizacao".
        clicar(R.id.havok_status_suporte)
        toast("Enviado ao grupo.")
        clicar(R.id.havok_comunicar_localizacao)
        waitFor(what = "location report") { stub.records(jogo, "comunicados").length() == 2 }
        val (suporte, loc) = stub.records(jogo, "comunicados").let { it.getJSONObject(0) to it.getJSONObject(1) }
        assertEquals("suporte", suporte.getString("tipo"))
        assertEquals("localizacao", loc.getString("tipo"))
        // The location report carries the GPS latitude, so the fix from `gps` reached the request.
        assertEquals(-23.5, loc.getDouble("lat"), 1e-6)
    }

    @Test
    fun injuredAlertNeedsTheFullHoldAndTheBannerClearsIt() {
        val jogo = jogoCom("op@t.com")
        abrir("op@t.com", registrar = false)
        val botao = mapa.findViewById<View>(R.id.havok_btn_alerta_ferido)
        val banner = mapa.findViewById<View>(R.id.havok_alerta_ferido_banner)
        // A 1000 ms hold released early must send nothing, even after 3 s more have run.
        toque(botao, MotionEvent.ACTION_DOWN)
        avancar(1000)
        toque(botao, MotionEvent.ACTION_UP)
        avancar(3000)
        settle(300)
        assertEquals(0, stub.records(jogo, "feridos").length())
        // A hold of 3100 ms does fire; each wait step also advances 100 ms so that posted work can
        // finish.
        toque(botao, MotionEvent.ACTION_DOWN)
        avancar(3100)
        waitFor(what = "alert banner") { avancar(100); banner.visibility == View.VISIBLE }
        assertTrue(stub.records(jogo, "feridos").getJSONObject(0).getBoolean("ativo"))
        // Tapping the banner clears the alert: the record's "ativo" flips to false and the banner
        // goes away.
        banner.performClick()
        waitFor(what = "alert cleared") { avancar(100); banner.visibility == View.GONE }
        assertFalse(stub.records(jogo, "feridos").getJSONObject(0).getBoolean("ativo"))
        toast("Alerta ferido desativado.")
    }

    @Test
    fun anotherOperatorsInjuredAlertShowsWithItsDistance() {
        val jogo = jogoCom("op@t.com", "b@t.com")
        // The other operator raises the alert through the API with its own token, 0.02° of
        // latitude north of this device's fix.
        post("/api/alerta_ferido/ativar.php", JSONObject().put("id_jogo", jogo).put("lat", -23.52).put("lng", -46.60), token("b@t.com"))
        gps(-23.50, -46.60)
        abrir("op@t.com", registrar = false)
        // Runs 3.1 s of scheduled work so the screen picks up the other operator's alert.
        avancar(3100)
        val dist = mapa.findViewById<TextView>(R.id.havok_alerta_ferido_distancia)
        waitFor(what = "distance") { dist.visibility == View.VISIBLE }
        // 0.02° of latitude is about 2.22 km, so "2.2 km" is shown; the character class accepts
        // either decimal separator.
        assertTrue(dist.text.toString(), Regex("""Distância ao ferido: 2[.,]2 km""").matches(dist.text))
        assertEquals(View.VISIBLE, mapa.findViewById<View>(R.id.havok_alerta_ferido_banner).visibility)
        // The map moves to the injured operator's point.
        assertTrue(perto(map.mapCenter.latitude, -23.52))
        // Moving to -23.516 leaves 0.004° of latitude to the injured point, about 445 m, so the
        // text switches to metres and matches "44\d m".
        gps(-23.516, -46.60)
        avancar(3100)
        waitFor(what = "distance in metres") { Regex("""Distância ao ferido: 44\d m""").matches(dist.text) }
    }

    @Test
    fun qrcoldCodeIsReadWithMyPosition() {
        val jogo = jogoCom("op@t.com")
        gm("/api/missao/criar_missao_app.php", JSONObject().put("id_jogo", jogo).put("titulo", "Ponte"))
        // The mission's QR code is taken from the stored mission record and then typed into the
        // dialog as if it had been scanned.
        val codigo = stub.records(jogo, "missoes").getJSONObject(0).getString("codigo_qr")
        gps(-23.5, -46.6)
        abrir("op@t.com", registrar = false)
        clicar(R.id.havok_localizar_qrcold)
        // The input is found by searching the dialog's view tree, since the test has no id for it.
        firstEditText(dialogo().window!!.decorView)!!.setText(codigo)
        confirmar()
        toast("QR da missão \"Ponte\" registrado.")
        // The reading is stored with the device's latitude, so the GPS fix went along with the
        // code.
        assertEquals(-23.5, stub.records(jogo, "qr_leituras").getJSONObject(0).getDouble("lat"), 1e-6)
    }

    @Test
    fun anOrderFromCommandPopsUpOnTheMapOnce() {
        val jogo = jogoCom("op@t.com")
        val cmd = operador("cmd@t.com")
        // The commander's user id comes from a login response and is needed to address the GM's
        // invitation.
        val cmdId = post("/api/auth/login_app.php", JSONObject().put("email", "cmd@t.com").put("senha", senha)).getInt("usuario_id")
        val convite = gm("/api/gm/convite_comando_criar_app.php", JSONObject().put("id_jogo", jogo).put("id_operador", cmdId))
        post("/api/operador/convite_comando_aceitar.php", JSONObject().put("id_convite", convite.getInt("id")), cmd)
        post("/api/ordens/criar_app.php", JSONObject().put("id_jogo", jogo).put("texto", "Avançar para a ponte"), cmd)
        abrir("op@t.com", registrar = false)
        waitFor(what = "order popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val texto = dialogo().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // "Op " is the prefix `operador` gives every account name, so this checks the sender's
        // name is shown.
        assertTrue(texto, texto.contains("Avançar para a ponte") && texto.contains("De: Op "))
        val popup = ShadowDialog.getLatestDialog()
        popup.dismiss()
        // After dismissing, 8.1 s of scheduled work runs; the same dismissed dialog still being
        // the latest proves the order was not shown again.
        avancar(8100)
        settle(500)
        assertTrue(ShadowDialog.getLatestDialog() === popup && !popup.isShowing)
    }

    @Test
    fun locateMyPositionAndThePropsToggle() {
        gps(-15.79, -47.88)
        abrir("op@t.com")
        clicar(R.id.havok_localizar_minha_posicao)
        toast("Sua localização.")
        assertTrue(perto(map.mapCenter.latitude, -15.79) && perto(map.mapCenter.longitude, -47.88))
        val props = mapa.findViewById<CheckBox>(R.id.havok_layer_props)
        // The props button toggles the layer checkbox, and each toggle has its own toast.
        clicar(R.id.havok_localizar_props)
        assertFalse(props.isChecked)
        toast("Camada Props desativada.")
        clicar(R.id.havok_localizar_props)
        assertTrue(props.isChecked)
        toast("Camada Props ativada.")
    }

    @Test
    fun radarFitsTheMarkersAndMyPosition() {
        gps(-23.55, -46.63)
        abrir("op@t.com")
        clicar(R.id.havok_menu_btn_buscar)
        // Adds a "Busca" marker about 7 km from the device position so the radar view has to span
        // both.
        dialogo().findViewById<EditText>(R.id.dialog_buscar_input)!!.setText("-23.60, -46.70")
        confirmar()
        clicar(R.id.havok_localizar_radar_exercito)
        toast("Vista nos marcadores.")
        // Lets the camera animation finish before the bounding box is read.
        avancar(1500)
        // Both the marker and the device position lie inside the fitted view.
        assertTrue(map.boundingBox.contains(-23.60, -46.70) && map.boundingBox.contains(-23.55, -46.63))
    }

    @Test
    fun mapStyleSwitchesTheTiles() {
        abrir("op@t.com")
        clicar(R.id.havok_estilo_satelite)
        // Each style button swaps the tile source: satellite, a named dark street source, then the
        // stock MAPNIK.
        assertTrue(map.tileProvider.tileSource is GoogleSatelliteTileSource)
        toast("Satélite.")
        clicar(R.id.havok_estilo_ruas)
        assertEquals("CartoDB Dark", map.tileProvider.tileSource.name())
        clicar(R.id.havok_estilo_osm)
        assertEquals(TileSourceFactory.MAPNIK, map.tileProvider.tileSource)
        toast("OpenStreetMap.")
    }

    @Test
    fun backClosesTheMap() {
        abrir("op@t.com")
        clicar(R.id.havok_btn_voltar)
        // The back button finishes the activity rather than going to another screen.
        assertTrue(mapa.isFinishing)
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private fun firstEditText(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstEditText(v.getChildAt(it)) }
        else -> null
    }
}
