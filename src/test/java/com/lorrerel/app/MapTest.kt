/*
 * Drives the tactical map (MainActivity) end to end under Robolectric. Each test builds its
 * accounts and game through the MapTestBase helpers (jogo, operadorNoJogo, signIn, post) and feeds
 * a simulated GPS fix where one is needed. It then opens the map the way a caller does: from the
 * GM game list, the staff or command home, or by an intent carrying extra_jogo_id. Finally it
 * waits on the main looper for markers, overlays or toasts. abrir stores the opened activity in
 * mapa, and map, marcador and clicar all read it, so one of abrir or abrirComoOperador must run
 * before them.
 */
package com.lorrerel.app

import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.content.DialogInterface
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The tactical map (MainActivity) opened from its callers, against the stand-in (issue 5). */
@RunWith(RobolectricTestRunner::class)
class MapTest : MapTestBase() {

    @Test
    fun gmOpensTheGameMapFromTheGameListWithItsOwnPosition() {
        // jogo() centres the game at -23.55, -46.63 by default, while the GM's own fix below is
        // deliberately 0.001 away from it.
        val (jogo, _) = jogo()
        gps(-23.551, -46.631)
        signIn("gm@t.com", senha, gm = true)
        val lista = launch(MapaSelecionarActivity::class.java)
        val container = lista.findViewById<LinearLayout>(R.id.mapa_selecionar_container)
        // Only one game exists, so the list must settle at exactly one row before it is clicked.
        waitFor(what = "game list") { container.childCount == 1 }
        container.getChildAt(0).performClick()
        // abrir returns only once the map's wait overlay (havok_mapa_aguarde) is GONE.
        abrir(nextStarted())
        waitFor(what = "game marker") { marcador("Jogo Mapa") != null }
        // perto allows 1e-4, so a centre of -23.55 passes but the GM fix at -23.551 (0.001 off)
        // would fail; the map centres on the game, not on the GPS.
        assertTrue(perto(map.mapCenter.latitude, -23.55) && perto(map.mapCenter.longitude, -46.63))
        // Opening from the list leaves the chosen game's id in the "havok" preferences under
        // jogo_id.
        assertEquals(jogo, app.getSharedPreferences("havok", 0).getInt("jogo_id", 0))
        // GM mode: the game point pulses, the GM's own dot and marker follow the GPS, no locate submenu.
        assertTrue(map.overlays.any { it is JogoPulseOverlay })
        waitFor(what = "GM position") { marcador("Sua localização") != null }
        // The GM's own dot follows the fix at -23.551, unlike the map centre.
        assertTrue(perto(mapa.gmLocationOverlay!!.latitude, -23.551))
        assertEquals(View.GONE, mapa.findViewById<View>(R.id.havok_subwrap_localizar).visibility)
        clicar(R.id.havok_btn_voltar)
        // The back button returns a GM to GmOperacaoActivity.
        assertEquals(GmOperacaoActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun staffOpensTheMapFromItsHomeWithoutTheOperatorControls() {
        val (jogo, gm) = jogo()
        // The GM creates a staff member and gets back a link_app deep link; setClass sends the
        // VIEW intent straight to StaffEntrarActivity.
        val link = post("/api/gm/staff_criar_app.php", JSONObject().put("id_jogo", jogo).put("nome", "Ana Staff"), gm).getString("link_app")
        gps(-23.56, -46.64)
        open(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, StaffEntrarActivity::class.java))
        // The entry screen shows "ACESSO LIBERADO" for 800 ms before it opens the staff home.
        waitFor(what = "staff home") { avancar(200); shadowOf(app as android.app.Application).peekNextStartedActivity() != null }
        // The staff home is the activity the entry screen started once its delay had run out in
        // 200 ms steps.
        val home = open(nextStarted())
        home.findViewById<View>(R.id.staff_btn_mapa).performClick()
        abrir(nextStarted())
        waitFor(what = "game marker") { marcador("Jogo Mapa") != null }
        // These four operator-only menu buttons must all be GONE for staff.
        for (id in listOf(R.id.havok_menu_btn_comunicar, R.id.havok_menu_btn_status, R.id.havok_menu_btn_imprimir, R.id.havok_menu_btn_drone)) {
            assertEquals(View.GONE, mapa.findViewById<View>(id).visibility)
        }
        // On the staff map "locate" is "my location".
        clicar(R.id.havok_menu_btn_localizar)
        toast("Sua localização.")
        // The staff fix is at -23.56 and the game at -23.55, so this centre proves "locate" used
        // the device position.
        assertTrue(perto(map.mapCenter.latitude, -23.56))
        clicar(R.id.havok_btn_voltar)
        // Back from the staff map starts StaffHomeActivity.
        assertEquals(StaffHomeActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun commandOpensTheMapFromItsHomeAndGoesBackThere() {
        val (jogo, gm) = jogo()
        // The future commander first joins as an approved operator. The GM then invites that
        // operator's user id with papel "comando", and the operator accepts with its own token.
        val cmd = operadorNoJogo(jogo, gm, "c@t.com", "11955556666", "Comandante")
        val convite = post("/api/gm/convite_comando_criar_app.php", JSONObject().put("id_jogo", jogo)
            .put("id_operador", login("c@t.com").getInt("usuario_id")).put("papel", "comando"), gm).getInt("id")
        post("/api/operador/convite_comando_aceitar.php", JSONObject().put("id_convite", convite), cmd)
        // signIn returns the intent of the role's home, which open starts.
        val home = open(signIn("c@t.com", senha))
        home.findViewById<View>(R.id.comando_btn_mapa).performClick()
        abrir(nextStarted())
        waitFor(what = "game marker") { marcador("Jogo Mapa") != null }
        // Command, unlike staff, keeps the comunicar button visible.
        assertEquals(View.VISIBLE, mapa.findViewById<View>(R.id.havok_menu_btn_comunicar).visibility)
        clicar(R.id.havok_btn_voltar)
        assertEquals(ComandoHomeActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun aGameWithoutCoordinatesStillHidesTheWaitAndLoadsItsLayers() {
        // jogo() always sends coordinates, so this game is created by hand without latitude or
        // longitude.
        stub.seedAccount("gamemaster", "GM", "gm@t.com", senha)
        stub.setPaid("gm@t.com", true)
        val gm = login("gm@t.com", "gamemaster").getString("token")
        val jogo = post("/api/jogo/criar_jogo_app.php", JSONObject().put("nome", "Sem Local"), gm).getInt("id")
        post("/api/missao/criar_missao_app.php", JSONObject().put("id_jogo", jogo).put("titulo", "Ponte").put("latitude", -23.5).put("longitude", -46.6), gm)
        abrirComoOperador(jogo, gm)
        // The mission layer still loads, which also shows the wait overlay was hidden despite the
        // missing game position.
        waitFor(what = "mission marker") { mapa.missionMarkers.size == 1 }
        // With no game coordinates, no marker is titled with the game's name.
        assertEquals(null, marcador("Sem Local"))
    }

    @Test
    fun positionsOfOtherOperatorsArriveBySnapshotAndStream() {
        val (jogo, gm) = jogo()
        val b = operadorNoJogo(jogo, gm, "b@t.com", "11933334444", "Bruno")
        // This position is posted before the map opens, so it can only reach the map through the
        // initial snapshot.
        post("/process/gps/enviar_localizacao_app.php", JSONObject().put("id_jogo", jogo).put("lat", -23.551).put("lng", -46.631), b)
        abrirComoOperador(jogo, gm)
        waitFor(what = "Bruno by snapshot") { marcador("Bruno") != null }
        // Posted after the map is open, this move of 0.002 in latitude (well over the 1e-4
        // tolerance) must come through the live stream.
        post("/process/gps/enviar_localizacao_app.php", JSONObject().put("id_jogo", jogo).put("lat", -23.553).put("lng", -46.633), b)
        waitFor(what = "Bruno moved by the stream") { perto(marcador("Bruno")!!.position.latitude, -23.553) }
        // The operator list is also cached offline under operadores_lista_jogo_<game id>.
        assertTrue(app.getSharedPreferences("havok_offline_cache", 0).getString("operadores_lista_jogo_$jogo", "")!!.contains("Bruno"))
    }

    @Test
    fun aMercenarysMapTakesTheSnapshotOfPositions() {
        val (jogo, gm) = jogo()
        val b = operadorNoJogo(jogo, gm, "b@t.com", "11933334444", "Bruno")
        post("/process/gps/enviar_localizacao_app.php", JSONObject().put("id_jogo", jogo).put("lat", -23.551).put("lng", -46.631), b)
        // The GM creates a mercenary group, and the new player's entry is approved with exercito
        // "mercenario:<group id>".
        val lobos = post("/api/mercenarios/salvar_app.php", JSONObject().put("id_jogo", jogo).put("nome", "Lobos"), gm).getInt("id")
        registerOperator("m@t.com", senha, "Merc", "11977778888")
        val s = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("id_jogo", jogo), login("m@t.com").getString("token")).getInt("id")
        post("/api/solicitacoes_jogo/atualizar_app.php", JSONObject().put("id", s).put("status", "aprovado").put("exercito", "mercenario:$lobos"), gm)
        signIn("m@t.com", senha)
        // Signing in records the account's tipo as "mercenario", the role under test.
        assertEquals("mercenario", app.getSharedPreferences("havok", 0).getString("tipo", null))
        abrir(Intent(app, MainActivity::class.java).putExtra("extra_jogo_id", jogo))
        waitFor(what = "Bruno") { marcador("Bruno") != null }
        // loc_last_full_epoch_<game id> turning positive shows a full position snapshot was
        // fetched for this role.
        waitFor(what = "full snapshot") { app.getSharedPreferences("havok_offline_cache", 0).getLong("loc_last_full_epoch_$jogo", 0L) > 0L }
    }

    @Test
    fun eachLayerShowsTheStandInsRecordsAndToggles() {
        val (jogo, gm) = jogo()
        // Local helper that adds id_jogo to every body and posts it with the GM token.
        fun gmPost(path: String, body: JSONObject) = post(path, body.put("id_jogo", jogo), gm)
        gmPost("/api/missao/criar_missao_app.php", JSONObject().put("titulo", "Ponte").put("tipo", "ataque").put("latitude", -23.551).put("longitude", -46.631))
        gmPost("/api/zonas/salvar_zona_app.php", JSONObject().put("nome", "Base").put("formato", "circulo").put("cor", "#ff0000")
            .put("coordenadas", JSONObject().put("lat", -23.55).put("lng", -46.63)).put("raio", 80))
        gmPost("/api/clima/aplicar_app.php", JSONObject().put("tipo_evento", "ataque_aereo").put("latitude_clima", -23.552).put("longitude_clima", -46.632).put("raio_metros", 50))
        val merc = gmPost("/api/mercenarios/salvar_app.php", JSONObject().put("nome", "Lobo").put("latitude", -23.553).put("longitude", -46.633)).getInt("id")
        gmPost("/api/mercenarios/alianca_salvar_app.php", JSONObject().put("mercenario_id", merc).put("estado", "aliado").put("latitude", -23.554).put("longitude", -46.634))
        // Checkpoints, props, lines and VIPs are seeded directly with stub.seed rather than
        // through an app endpoint.
        stub.seed(jogo, "checkpoints", JSONObject().put("nome", "CP Norte").put("icone", "icon_03").put("latitude", -23.545).put("longitude", -46.63))
        stub.seed(jogo, "props", JSONObject().put("identificador", "P-1").put("nome", "Caixa").put("tipo", "bau").put("latitude", -23.546).put("longitude", -46.63))
        stub.seed(jogo, "linhas", JSONObject().put("cor", "#00ff00").put("pontos", JSONArray("[[-23.55,-46.63],[-23.56,-46.64]]")))
        stub.seed(jogo, "vips", JSONObject().put("nome", "Alvo").put("hora_fim", "2030-01-01 18:30").put("latitude", -23.547).put("longitude", -46.63))
        abrirComoOperador(jogo, gm)
        // Every point layer must show a marker with its expected title, plus the single mission
        // and the line drawn in Color.GREEN from its "#00ff00".
        waitFor(what = "every layer") {
            listOf("CP Norte", "Caixa", "VIP: Alvo", "ATAQUE AÉREO", "Lobo", "Local da aliança — Lobo", "Base").all { marcador(it) != null } &&
                mapa.missionMarkers.size == 1 && map.overlays.any { it is Polyline && it.outlinePaint.color == Color.GREEN }
        }
        // The prop snippet is built as "tipo · identificador".
        assertEquals("bau · P-1", marcador("Caixa")!!.snippet)
        // Only a prefix of the VIP end time is checked, which leaves the final minute digit free
        // for formatting.
        assertTrue(marcador("VIP: Alvo")!!.snippet.contains("2030-01-01 18:3"))
        // The circular zone coloured "#ff0000" is drawn as exactly one polygon outlined in
        // Color.RED.
        assertEquals(1, map.overlays.count { it is Polygon && it.outlinePaint.color == Color.RED })
        // The checkpoint's own icon (icon_03, 26 dp) replaces the placeholder.
        val cp = mapa.checkpointMarkers.keys.single()
        // 26 dp converted to pixels: 26 at density 1.0 and 52 at density 2.0, truncated by toInt.
        val px = (26 * app.resources.displayMetrics.density).toInt()
        waitFor(what = "checkpoint icon") { mapa.markerRotuloMeta[cp]?.baseIcon?.bounds?.width() == px }
        // Each layer checkbox starts checked, and one click disables that layer's markers
        // (isEnabled false) rather than removing them, so marcador still finds them.
        for ((id, titulo) in listOf(R.id.havok_layer_checkpoints to "CP Norte", R.id.havok_layer_props to "Caixa", R.id.havok_layer_vip to "VIP: Alvo", R.id.havok_layer_mercenarios to "Lobo")) {
            mapa.findViewById<CheckBox>(id).performClick()
            assertFalse(titulo, marcador(titulo)!!.isEnabled)
        }
        mapa.findViewById<CheckBox>(R.id.havok_layer_missoes).performClick()
        assertFalse(mapa.missionMarkers.values.single().isEnabled)
        mapa.findViewById<CheckBox>(R.id.havok_layer_linhas).performClick()
        // Turning lines off disables the green polyline in place.
        assertFalse(map.overlays.first { it is Polyline && it.outlinePaint.color == Color.GREEN }.isEnabled)
    }

    @Test
    fun ownPositionHeadingAndTrail() {
        val (jogo, gm) = jogo()
        val sm = app.getSystemService(SensorManager::class.java)
        // A rotation-vector sensor is registered so the map has a compass source to listen to.
        val bussola = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(bussola)
        gps(-23.55, -46.63)
        abrirComoOperador(jogo, gm)
        val eu = mapa.operadorLocationOverlay!!
        waitFor(what = "own position") { perto(eu.latitude, -23.55) && perto(eu.longitude, -46.63) }
        // A rotation of 90° about the vertical axis turns the heading to 270° (west).
        val s45 = Math.sin(Math.PI / 4).toFloat()
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(bussola, floatArrayOf(0f, 0f, s45, s45, 0f)).build())
        // Either 270° or 90° within 1° is accepted, so the direction of the turn is not pinned.
        waitFor(what = "heading") { Math.abs(eu.bearing - 270f) < 1f || Math.abs(eu.bearing - 90f) < 1f }
        // The click turns the trail layer on before the second fix arrives.
        mapa.findViewById<CheckBox>(R.id.havok_layer_trajeto).performClick()
        // The second fix is 0.0005 away and stamped 60 000 ms later, so the trail then holds
        // exactly two points.
        gps(-23.5505, -46.6305, System.currentTimeMillis() + 60_000)
        waitFor(what = "trail") { map.overlays.any { it is Polyline && it.actualPoints.size == 2 } }
        // 0.0005 exceeds the 1e-4 tolerance, so this confirms the dot moved to the new fix.
        assertTrue(perto(eu.latitude, -23.5505))
    }

    @Test
    fun locateRadarFindsTheArmyMyPositionAndThePropsLayer() {
        val (jogo, gm) = jogo()
        val b = operadorNoJogo(jogo, gm, "b@t.com", "11933334444", "Bruno")
        post("/process/gps/enviar_localizacao_app.php", JSONObject().put("id_jogo", jogo).put("lat", -23.56).put("lng", -46.64), b)
        gps(-23.55, -46.63)
        abrirComoOperador(jogo, gm)
        clicar(R.id.havok_localizar_radar_exercito)
        // The radar scan overlay shows at once and is hidden when the scan ends.
        assertEquals(View.VISIBLE, mapa.findViewById<View>(R.id.havok_radar_scan_overlay).visibility)
        waitFor(what = "radar done") { mapa.findViewById<View>(R.id.havok_radar_scan_overlay).visibility == View.GONE }
        // The toast comes 400 ms after the scan, and the camera then needs 1500 ms more before the
        // operator at -23.56, -46.64 is inside the visible box.
        avancar(400)
        toast("Vista nos operadores.")
        avancar(1500)
        assertTrue(map.boundingBox.contains(-23.56, -46.64))
        clicar(R.id.havok_localizar_minha_posicao)
        toast("Sua localização.")
        assertTrue(perto(map.mapCenter.latitude, -23.55))
        clicar(R.id.havok_localizar_props)
        // "Locate props" toggles the props layer, and it starts on, so one click turns it off.
        toast("Camada Props desativada.")
        assertFalse(mapa.findViewById<CheckBox>(R.id.havok_layer_props).isChecked)
    }

    @Test
    fun mapStylesSwitchTheTileSource() {
        val (jogo, gm) = jogo()
        abrirComoOperador(jogo, gm)
        clicar(R.id.havok_estilo_satelite)
        toast("Satélite.")
        // Each style button swaps the map's tile source and confirms it with a toast.
        assertTrue(map.tileProvider.tileSource is GoogleSatelliteTileSource)
        clicar(R.id.havok_estilo_ruas)
        toast("Ruas escuras.")
        assertEquals("CartoDB Dark", map.tileProvider.tileSource.name())
        clicar(R.id.havok_estilo_osm)
        toast("OSM.")
        assertEquals(TileSourceFactory.MAPNIK, map.tileProvider.tileSource)
        clicar(R.id.havok_estilo_mgrs)
        // The MGRS grid is checked only by its toast.
        toast("Grid MGRS")
    }

    @Test
    fun printSharesAPngAndTheDroneAndBackButtonsOpenTheirScreens() {
        val (jogo, gm) = jogo()
        // FileProvider keeps each authority's roots in a static cache: an earlier test's cache folder would not match this one's.
        val cacheRoots = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cacheRoots.get(null) as MutableMap<*, *>?)?.clear()
        abrirComoOperador(jogo, gm)
        clicar(R.id.havok_menu_btn_imprimir)
        // The share goes out as a chooser, with the real send intent in EXTRA_INTENT.
        val share = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        (cacheRoots.get(null) as MutableMap<*, *>?)?.clear()
        assertEquals("image/png", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.lorrerel.app.fileprovider", uri.authority)
        // The shared file sits in the app cache directory and must be non-empty.
        assertTrue(java.io.File(app.cacheDir, uri.lastPathSegment!!).length() > 0)
        clicar(R.id.havok_menu_btn_drone)
        assertEquals(OperatorDroneStreamActivity::class.java.name, nextStarted().component!!.className)
        clicar(R.id.havok_btn_voltar)
        // An operator's back button returns to OperatorHomeActivity.
        assertEquals(OperatorHomeActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun searchCentresOnCoordinatesWithAGuidanceLineAndRejectsOtherText() {
        val (jogo, gm) = jogo()
        gps(-23.55, -46.63)
        abrirComoOperador(jogo, gm)
        // The own position must be known first, because the guidance line starts from it.
        waitFor(what = "own position") { perto(mapa.operadorLocationOverlay!!.latitude, -23.55) }
        clicar(R.id.havok_menu_btn_buscar)
        // Input in the form "lat, lng" is parsed as coordinates.
        dialogo().findViewById<EditText>(R.id.dialog_buscar_input)!!.setText("-23.5612, -46.6411")
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Centrado em -23.5612, -46.6411")
        assertTrue(perto(marcador("Busca")!!.position.latitude, -23.5612))
        assertTrue(perto(map.mapCenter.longitude, -46.6411))
        // The guidance line is the one polyline coloured "#ff3b3b", running from the own fix
        // (-23.55) to the searched point (-23.5612).
        val guia = map.overlays.filterIsInstance<Polyline>().single { it.outlinePaint.color == Color.parseColor("#ff3b3b") }
        assertTrue(perto(guia.actualPoints.first().latitude, -23.55) && perto(guia.actualPoints.last().latitude, -23.5612))
        clicar(R.id.havok_menu_btn_buscar)
        // "10,20" matches neither form the toast names (coordinates or a quadrant such as F-04),
        // so it is rejected.
        dialogo().findViewById<EditText>(R.id.dialog_buscar_input)!!.setText("10,20")
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toast("Coordenadas ou quadrante (ex.: F-04) não encontrados")
        assertTrue(marcador("Busca") != null)
        // A rejected search leaves the earlier "Busca" marker in place, still exactly one.
        assertTrue(map.overlays.filterIsInstance<Marker>().count { it.title == "Busca" } == 1)
    }
}
