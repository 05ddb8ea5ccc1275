/*
 * Hosts an osmdroid map and delegates menus, layers and tap handling to
 * MapaPlanoOperadorMenuController, forwarding each lifecycle and permission callback to it. The
 * controller gets lambdas instead of values, so each call reads current state: whether the map UI
 * is still live, jogo_id from preferences (0 when unset), and the positions of all Marker overlays
 * at that moment. mapUiActive turns true before the controller is built and false first in
 * onDestroy. Work that finishes late therefore sees the map as gone.
 */
package com.lorrerel.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceMapPlanoBinding
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * Mapa de marcadores do operador (sem jogo obrigatório): mesmo layout do mapa tático,
 * menu e camadas em [MapaPlanoOperadorMenuController].
 */
class MapaPlanoOperadorActivity : AppCompatActivity() {
    private lateinit var mapView: MapView
    private lateinit var menuController: MapaPlanoOperadorMenuController
    @Volatile private var mapUiActive = false
    private var voiceFab: HavokVoiceFabController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user agent is set before any tile request is made; the package name is sent as its
        // value.
        Configuration.getInstance().userAgentValue = packageName
        setContentView(R.layout.activity_main)
        mapView = findViewById(R.id.map)
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)
        mapView.controller.setZoom(15.0)
        mapUiActive = true
        menuController = MapaPlanoOperadorMenuController(
            this,
            mapView,
            mapView.controller,
            { mapUiActive && !isFinishing && !isDestroyed },
            { getSharedPreferences("havok", MODE_PRIVATE).getInt("jogo_id", 0) },
            { mapView.overlays.filterIsInstance<Marker>().map { it.position } },
        )
        // Toques no mapa: o modo "pedir apoio" consome o toque no quadrante.
        mapView.overlays.add(0, MapEventsOverlay(object : MapEventsReceiver {
            // A tap is consumed only when the controller's pedir-apoio mode takes it. Otherwise
            // false lets the map handle it as usual. Long presses are never consumed.
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean =
                menuController.tryConsumePedirApoioTap(p.latitude, p.longitude)

            override fun longPressHelper(p: GeoPoint): Boolean = false
        }))
        // Runs after the tap overlay is installed and before the voice button is attached, which
        // is given the same controller.
        menuController.onCreate()
        voiceFab = HavokVoiceFabController(this, HavokVoiceMapPlanoBinding.host(this, menuController)).also { it.attach(120) }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        menuController.onResume()
    }

    override fun onPause() {
        // Pause goes controller first, then map, the reverse of the order in onResume.
        menuController.onPause()
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Cleared before the controller is destroyed, so the liveness lambda already reports false
        // during teardown.
        mapUiActive = false
        menuController.onDestroy()
        voiceFab?.detach()
        voiceFab = null
        // The map is detached last, after the controller and the voice button have released it.
        mapView.onDetach()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        menuController.onRequestPermissionsResult(requestCode, grantResults)
        voiceFab?.onRequestPermissionsResult(requestCode, grantResults)
    }
}
