package com.lorrerel.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import org.osmdroid.api.IMapController
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {

    lateinit var mapView: MapView
    lateinit var mapController: IMapController

    private val markers = mutableMapOf<String, Marker>()

    private val handler = Handler(Looper.getMainLooper())

    private val QUADRANT_ZOOM_LEVEL: Double
    private var isGmMap: Boolean = false
    private var isStaffMap: Boolean = false

    @Volatile
    var mapUiActive = false

    /** Evita repetir a busca de radar do exército enquanto a anterior está ativa. */
    @Volatile
    private var radarBuscaAtiva = false

    private var radarBuscaConcluida = false
    private var radarScanTimeoutRunnable: Runnable? = null

    private fun imprimirMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        try {
            val width = mapView.width
            val height = mapView.height
            // createBitmap throws if the view has no size yet, and the catch turns that into the
            // failure toast.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            mapView.draw(canvas)
            // The timestamp gives every share its own file in cacheDir; these files are not
            // deleted here.
            val file = File(cacheDir, "mapa_havok_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            }
            // The authority must match a FileProvider declared for this package, otherwise
            // getUriForFile throws.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the chosen app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, "Compartilhar mapa"))
        } catch (e: Exception) {
            Toast.makeText(this, "Não foi possível gerar imagem do mapa.", Toast.LENGTH_SHORT).show()
        }
    }

    /** Abre diálogo "Buscar localização" e faz a busca (coordenadas ou quadrante no mapa). */
    private fun abrirDialogBuscarLocalizacao() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val dialogView = layoutInflater.inflate(R.layout.dialog_buscar_localizacao, null)
        val input = dialogView.findViewById<EditText>(R.id.dialog_buscar_input)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("Buscar no mapa") { _, _ ->
                val query = input.text?.toString()?.trim() ?: ""
                runOnUiThreadWhenMapReadyForMarkers {
                    esconderSubmenus()
                }
                val (lat, lng) = parseLatLngFromText(query)
                // The regex accepts up to three integer digits (for example 999.1), so the range
                // check rejects impossible coordinates.
                if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
                    runOnUiThreadWhenMapReadyForMarkers {
                        mapController.setCenter(GeoPoint(lat, lng))
                        if (!isGmMap) {
                            mostrarGuidance(lat, lng)
                        }
                    }
                } else {
                    val center = getQuadrantCenterFromName(query)
                    val qBounds = getQuadrantBoundsFromName(query)
                    if (center != null && qBounds != null) {
                        val (latQ, lngQ) = center
                        mapController.setCenter(GeoPoint(latQ, lngQ))
                        mapController.setZoom(QUADRANT_ZOOM_LEVEL)
                        // Posted so the highlight runs on a later main-loop turn after the camera
                        // calls. State is checked again because the activity may have finished in
                        // between.
                        handler.post {
                            if (!mapUiActive || isFinishing || isDestroyed) return@post
                            highlightQuadrantFromBounds(qBounds)
                            if (!isGmMap) {
                                mostrarGuidance(latQ, lngQ)
                            }
                            Toast.makeText(this, "Quadrante $query", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this, "Coordenadas ou quadrante (ex.: F-04) não encontrados. Ative os quadrantes para buscar por quadrante.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            HavokDialogStyle.applyMapPopupLook(dialog)
        }
        dialog.show()
    }

    private fun parseLatLngFromText(text: String): Pair<Double?, Double?> {
        // Both numbers need a decimal point: "-23.5, -46.6" or "-23.5;-46.6" match, but "10,20"
        // does not and is treated as a quadrant name.
        val regex = Regex("""(-?\d{1,3}\.\d+)\s*[,;]\s*(-?\d{1,3}\.\d+)""")
        val match = regex.find(text) ?: return null to null
        return match.groupValues[1].toDoubleOrNull() to match.groupValues[2].toDoubleOrNull()
    }

    private fun localizarOperadores() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Bounds start inverted so the first marker overwrites them. With no markers they stay
        // inverted, which is why the empty case is handled before they are used.
        var minLat = 90.0
        var maxLat = -90.0
        var minLon = 180.0
        var maxLon = -180.0
        for (marker in markers.values) {
            val p = marker.position
            minLat = minOf(minLat, p.latitude)
            maxLat = maxOf(maxLat, p.latitude)
            minLon = minOf(minLon, p.longitude)
            maxLon = maxOf(maxLon, p.longitude)
        }
        // With no markers the view falls back to the operator's own position at zoom 17, or only
        // shows a message if that is unavailable.
        if (markers.isEmpty()) {
            obterPosicaoOperador { lat, lon ->
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    if (lat != null && lon != null) {
                        mapController.setCenter(GeoPoint(lat, lon))
                        mapController.setZoom(17.0)
                        Toast.makeText(this, "Sua localização.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Nenhum operador no mapa.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            return
        }
        obterPosicaoOperador { myLat, myLon ->
            runOnUiThread {
                if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                var south = minLat
                var north = maxLat
                var west = minLon
                var east = maxLon
                // The operator's own position, when known, widens the box so it stays in view
                // together with the markers.
                if (myLat != null && myLon != null) {
                    south = minOf(south, myLat)
                    north = maxOf(north, myLat)
                    west = minOf(west, myLon)
                    east = maxOf(east, myLon)
                }
                ajustarVistaOperadores(this, south, north, west, east)
            }
        }
    }

    private fun ajustarVistaOperadores(
        activity: MainActivity,
        south: Double,
        north: Double,
        west: Double,
        east: Double
    ) {
        val pad = 0.002
        // Pads each side by 0.002°, so a single marker never gives a zero-size box. For example, a
        // marker at 10, 20 gives north 10.002, east 20.002, south 9.998, west 19.998.
        val box = BoundingBox(north + pad, east + pad, south - pad, west - pad)
        activity.mapView.zoomToBoundingBox(box, true, 100)
        Toast.makeText(activity, "Vista nos operadores.", Toast.LENGTH_SHORT).show()
    }

    private fun garantirCamadaOperadoresVisivel() {
        val cb = findViewById<CheckBox>(R.id.havok_layer_operadores) ?: return
        // Refreshes layers only when the checkbox actually changes.
        if (!cb.isChecked) {
            cb.isChecked = true
            refreshLayerVisibility()
        }
    }

    private fun iniciarRadarScanOverlay() {
        val frame = findViewById<View>(R.id.havok_radar_scan_overlay) ?: return
        val spin = findViewById<ImageView>(R.id.havok_radar_sweep_spin) ?: return
        frame.visibility = View.VISIBLE
        spin.startAnimation(
            AnimationUtils.loadAnimation(this, R.anim.havok_radar_rotate)
        )
    }

    private fun pararRadarScanOverlay() {
        // Removes the pending timeout so it cannot fire after the overlay has already been
        // stopped.
        radarScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
        radarScanTimeoutRunnable = null
        findViewById<ImageView>(R.id.havok_radar_sweep_spin)?.clearAnimation()
        findViewById<View>(R.id.havok_radar_scan_overlay)?.visibility = View.GONE
        radarBuscaAtiva = false
    }

    /** Busca operadores do exército e centra o mapa neles. */
    private fun operadorRadarExercitoBuscar() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Blocks a second search while one is running; pararRadarScanOverlay clears the flag on
        // both the success and the timeout paths.
        if (radarBuscaAtiva) return
        // The army radar search is never run on the GM or staff maps.
        if (isGmMap || isStaffMap) return
        radarBuscaAtiva = true
        radarBuscaConcluida = false
        esconderSubmenus()
        garantirCamadaOperadoresVisivel()
        iniciarRadarScanOverlay()

        // The timeout and the fetch callback race; whichever runs first sets radarBuscaConcluida,
        // and the other one returns without acting, so the overlay is stopped and a message shown
        // only once per search.
        val queryTimeout = Runnable {
            if (radarBuscaConcluida) return@Runnable
            radarBuscaConcluida = true
            pararRadarScanOverlay()
            localizarOperadores()
            Toast.makeText(
                this,
                "Busca concluída. Nenhum operador do exército com posição recente no mapa.",
                Toast.LENGTH_LONG
            ).show()
        }
        radarScanTimeoutRunnable = queryTimeout
        // After 9 seconds without a callback the search is closed as if nothing was found, but the
        // view is still fitted to any markers already on the map.
        handler.postDelayed(queryTimeout, 9000L)

        buscarOperadores(forcarSnapshotCompleto = true) { armyCount, errored ->
            if (radarBuscaConcluida) return@buscarOperadores
            // Marks the search finished before anything else, so a timeout that is already queued
            // returns early.
            radarBuscaConcluida = true
            radarScanTimeoutRunnable?.let { handler.removeCallbacks(it) }
            radarScanTimeoutRunnable = null
            pararRadarScanOverlay()
            if (errored) {
                Toast.makeText(
                    this,
                    "Não foi possível buscar operadores. Tente novamente.",
                    Toast.LENGTH_LONG
                ).show()
            } else if (armyCount == 0) {
                Toast.makeText(
                    this,
                    "Nenhum operador do exército no mapa no momento.",
                    Toast.LENGTH_LONG
                ).show()
            } else {
                // localizarOperadores reads markers when it runs, so markers added in the next 350
                // ms are included in the fitted view.
                handler.postDelayed({ localizarOperadores() }, 350L)
            }
        }
    }

    private fun initSubmenuLocalizarMapa() {
        findViewById<ImageButton>(R.id.havok_localizar_radar_exercito)?.setOnClickListener {
            operadorRadarExercitoBuscar()
        }
        findViewById<ImageButton>(R.id.havok_localizar_minha_posicao)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers {
                obterPosicaoOperador { lat, lon ->
                    runOnUiThread {
                        if (lat != null && lon != null) {
                            mapController.setCenter(GeoPoint(lat, lon))
                        }
                    }
                }
            }
        }
        findViewById<ImageButton>(R.id.havok_localizar_qrcold)?.setOnClickListener {
            abrirDialogoQrcoldMapa()
        }
        findViewById<ImageButton>(R.id.havok_localizar_props)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers {
                esconderSubmenus()
            }
        }
    }

}
