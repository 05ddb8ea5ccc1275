package com.lorrerel.app

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.CheckBox
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlin.math.cos
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.infowindow.InfoWindow

class MainActivity : AppCompatActivity() {

    private lateinit var mapView: MapView
    private lateinit var mapController: IMapController
    /**
     * Volatile, so a change made on one thread is seen by the guards on others.
     */
    @Volatile
    private var mapUiActive: Boolean = false

    private var jogoMarker: Marker? = null
    private var buscarLocalMarker: Marker? = null
    private var quadrantHighlightPolygon: Polygon? = null
    private var quadrantHighlightMarker: Marker? = null
    private var voiceLastQuadrantName: String? = null
    private var quadrantHighlightRunnable: Runnable? = null
    private var lastSyncSuccessEpoch: Long = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val quadrantGridOverlays = mutableListOf<Polyline>()
    private var gridModeQuadrantes = "viewport"
    private val QUADRANT_ZOOM_LEVEL: Double
    private var quadrantConfig: QuadrantConfig? = null

    private fun enviarPedidoApoioQuadranteResult(
        activity: MainActivity,
        ok: Boolean,
        json: JSONObject?,
        idJogo: Int,
        quadrante: String,
    ) {
        // This result can arrive after the screen has gone, so it does nothing once the map UI is
        // inactive or the activity is finishing or destroyed.
        if (!activity.mapUiActive || activity.isFinishing || activity.isDestroyed) return
        if (ok) {
            activity.lastSyncSuccessEpoch = System.currentTimeMillis()
            Toast.makeText(
                activity,
                json?.optString("mensagem", "Pedido de apoio enviado ao grupo."),
                Toast.LENGTH_SHORT,
            ).show()
            activity.updateConnectivityBanner(forcedOnline = true, forceRefresh = true)
            // A success also flushes Telegram actions queued by earlier failures.
            activity.flushPendingTelegramActionsAsync()
        } else {
            // On failure the request is queued with its quadrant so it can be sent later.
            activity.enqueuePendingTelegramAction(
                idJogo,
                "pedido_apoio_quadrante",
                null,
                null,
                quadrante,
            )
            activity.updateConnectivityBanner(forceRefresh = true)
            Toast.makeText(activity, activity.toastTextoFalhaComunicarTelegram(json, true), Toast.LENGTH_LONG).show()
        }
    }

    private fun setQuadrantes(lat0: Double, lng0: Double, cellSizeMetersX: Double, cols: Int, rows: Int, cellSizeMetersY: Double? = null) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val cellSizeY = cellSizeMetersY ?: cellSizeMetersX
        val metersPerDegLat = 111_320.0
        // A degree of longitude shrinks with cos(latitude). At lat0 = 60° it is 55,660 m, so the
        // same metres need twice the degrees as at the equator.
        val metersPerDegLng = 111_320.0 * cos(Math.toRadians(lat0))
        // dLng and dLat are half-extents from the centre. For 50 columns of 30 m, dLat is 750 /
        // 111,320 ≈ 0.00674°.
        val dLng = cols * cellSizeMetersX / 2.0 / metersPerDegLng
        val dLat = rows * cellSizeY / 2.0 / metersPerDegLat
        quadrantConfig = QuadrantConfig(lat0, lng0, dLat, dLng, cols, rows)
        // Old lines are taken off the map before the list is cleared. Otherwise they would stay
        // drawn with no reference left to remove them.
        quadrantGridOverlays.forEach { mapView.overlays.remove(it) }
        quadrantGridOverlays.clear()
        val gridColor = Color.argb(230, 255, 255, 255) // branco um pouco transparente
        // Runs from 0 to cols inclusive, so cols + 1 lines draw both outer edges. cols and rows
        // must be at least 1, or the division below yields NaN.
        for (i in 0..cols) {
            val lng = lng0 - dLng + (i.toDouble() / cols) * (2 * dLng)
            val line = Polyline().apply {
                setPoints(listOf(GeoPoint(lat0 - dLat, lng), GeoPoint(lat0 + dLat, lng)))
                outlinePaint.color = gridColor
                outlinePaint.strokeWidth = 1.5f
            }
            quadrantGridOverlays.add(line)
            mapView.overlays.add(line)
        }
        for (j in 0..rows) {
            val lat = lat0 - dLat + (j.toDouble() / rows) * (2 * dLat)
            val line = Polyline().apply {
                setPoints(listOf(GeoPoint(lat, lng0 - dLng), GeoPoint(lat, lng0 + dLng)))
                outlinePaint.color = gridColor
                outlinePaint.strokeWidth = 1.5f
            }
            quadrantGridOverlays.add(line)
            mapView.overlays.add(line)
        }
        // New lines follow the grid layer checkbox rather than always showing.
        val showGrid = findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked == true
        quadrantGridOverlays.forEach { it.isEnabled = showGrid }
        mapView.invalidate()
    }

    private fun applyQuadrantesFixo() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val center = jogoMarker?.position ?: run {
            Toast.makeText(this, "Selecione o jogo primeiro (centralize no jogo).", Toast.LENGTH_SHORT).show()
            return
        }
        gridModeQuadrantes = "fixo"
        // 50 × 50 cells of 30 m give a 1,500 m square centred on the game marker.
        setQuadrantes(center.latitude, center.longitude, 30.0, 50, 50)
        findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = true
        refreshLayerVisibility()
    }

    private fun applyQuadrantesViewport() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val box = mapView.boundingBox ?: run {
            Toast.makeText(this, "Aguarde o mapa carregar.", Toast.LENGTH_SHORT).show()
            return
        }
        val lat0 = (box.latNorth + box.latSouth) / 2.0
        val lng0 = (box.lonEast + box.lonWest) / 2.0
        val metersPerDegLng = 111_320.0 * cos(Math.toRadians(lat0))
        val widthM = (box.lonEast - box.lonWest) * metersPerDegLng
        val heightM = (box.latNorth - box.latSouth) * 111_320.0
        val windowM = 30.0
        // Clamped to 1..50, and the cell size is then widthM / cols so the grid spans the whole
        // viewport. A 2,000 m wide view gives 66, clamped to 50 columns of 40 m. A view under 30 m
        // wide gives one column.
        val cols = (widthM / windowM).toInt().coerceIn(1, 50)
        val rows = (heightM / windowM).toInt().coerceIn(1, 50)
        gridModeQuadrantes = "viewport"
        setQuadrantes(lat0, lng0, widthM / cols, cols, rows, heightM / rows)
        mapController.setZoom(QUADRANT_ZOOM_LEVEL)
        // Multi-touch is off while the viewport grid is active. desativarQuadrantes turns it back
        // on.
        mapView.setMultiTouchControls(false)
        findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = true
        refreshLayerVisibility()
    }

    private fun desativarQuadrantes() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        clearQuadrantHighlight()
        quadrantConfig = null
        quadrantGridOverlays.forEach { mapView.overlays.remove(it) }
        quadrantGridOverlays.clear()
        mapView.setMultiTouchControls(true)
        findViewById<CheckBox?>(R.id.havok_layer_grid)?.isChecked = false
        refreshLayerVisibility()
        mapView.invalidate()
    }

    private fun getQuadrantCenterFromName(code: String): Pair<Double, Double>? {
        val config = quadrantConfig ?: return null
        // Locale.ROOT keeps uppercasing independent of the device language. Dropping the hyphen
        // makes "B-07" and "b07" parse alike.
        val q = code.trim().uppercase(Locale.ROOT).replace("-", "")
        if (q.length < 2) return null
        val c0 = q[0]
        if (!c0.isLetter()) return null
        // A letra indica a linha, o número a coluna
        val row = c0 - 'A'
        if (row !in 0 until config.rows) return null
        val colNum = q.substring(1).toIntOrNull() ?: return null
        // Column numbers in names are 1-based.
        val col = colNum - 1
        if (col !in 0 until config.cols) return null
        // Row letters count northward: "A" is the southernmost row, since row 0 starts at lat0 -
        // dLat. The centre is taken half a cell in from that row's and column's lower edge.
        val lat = config.lat0 - config.dLat + (row + 0.5) * (config.dLat * 2 / config.rows)
        val lng = config.lng0 - config.dLng + (col + 0.5) * (2 * config.dLng / config.cols)
        return Pair(lat, lng)
    }

    private fun getQuadrantBoundsFromName(code: String): QuadrantBounds? {
        val config = quadrantConfig ?: return null
        val q = code.trim().uppercase(Locale.ROOT).replace("-", "")
        if (q.length < 2) return null
        val c0 = q[0]
        if (!c0.isLetter()) return null
        val row = c0 - 'A'
        if (row !in 0 until config.rows) return null
        val colNum = q.substring(1).toIntOrNull() ?: return null
        val col = colNum - 1
        if (col !in 0 until config.cols) return null
        val letter = if (row < 26) "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[row].toString() else "R${row + 1}"
        // Columns below 10 are zero-padded, giving names like "C-07".
        val formattedName = "$letter-${if (colNum < 10) "0$colNum" else colNum.toString()}"
        val latMin = config.lat0 - config.dLat + (row.toDouble() / config.rows) * (2 * config.dLat)
        val latMax = config.lat0 - config.dLat + ((row + 1).toDouble() / config.rows) * (2 * config.dLat)
        val lngMin = config.lng0 - config.dLng + (col.toDouble() / config.cols) * (2 * config.dLng)
        val lngMax = config.lng0 - config.dLng + ((col + 1).toDouble() / config.cols) * (2 * config.dLng)
        return QuadrantBounds(formattedName, latMin, latMax, lngMin, lngMax)
    }

    private fun getQuadranteBoundsAt(lat: Double, lng: Double): QuadrantBounds? {
        val config = quadrantConfig ?: return null
        val lngRel = (lng - (config.lng0 - config.dLng)) / (2 * config.dLng)
        val latRel = (lat - (config.lat0 - config.dLat)) / (2 * config.dLat)
        val col = kotlin.math.floor(lngRel * config.cols).toInt()
        // floor puts a point exactly on the north or east edge at index rows or cols, so it
        // returns null like any point outside the grid.
        val row = kotlin.math.floor(latRel * config.rows).toInt()
        if (col !in 0 until config.cols || row !in 0 until config.rows) return null
        val letter = if (row < 26) "ABCDEFGHIJKLMNOPQRSTUVWXYZ"[row].toString() else "R${row + 1}"
        val colNum = col + 1
        val name = "$letter-${if (colNum < 10) "0$colNum" else colNum.toString()}"
        val latMin = config.lat0 - config.dLat + (row.toDouble() / config.rows) * (2 * config.dLat)
        val latMax = config.lat0 - config.dLat + ((row + 1).toDouble() / config.rows) * (2 * config.dLat)
        val lngMin = config.lng0 - config.dLng + (col.toDouble() / config.cols) * (2 * config.dLng)
        val lngMax = config.lng0 - config.dLng + ((col + 1).toDouble() / config.cols) * (2 * config.dLng)
        return QuadrantBounds(name, latMin, latMax, lngMin, lngMax)
    }

    private fun clearQuadrantHighlight() {
        if (isFinishing || isDestroyed) return
        // A pending highlight runnable is cancelled along with the overlays.
        quadrantHighlightRunnable?.let { handler.removeCallbacks(it) }
        quadrantHighlightRunnable = null
        quadrantHighlightPolygon?.let { mapView.overlays.remove(it) }
        quadrantHighlightPolygon = null
        quadrantHighlightMarker?.let { mapView.overlays.remove(it) }
        quadrantHighlightMarker = null
        mapView.invalidate()
    }

    private fun highlightQuadrantAt(lat: Double, lng: Double) {
        val bounds = getQuadranteBoundsAt(lat, lng) ?: return
        highlightQuadrantFromBounds(bounds)
    }

    private fun highlightQuadrantFromBounds(bounds: QuadrantBounds) {
        runOnUiThreadWhenMapReadyForMarkers {
            // Only one highlight is shown at a time. The previous one, the search marker and any
            // open info windows are removed first.
            clearQuadrantHighlight()
            buscarLocalMarker?.let { mapView.overlays.remove(it) }
            buscarLocalMarker = null
            InfoWindow.closeAllInfoWindowsOn(mapView)
            mapView.invalidate()
            val fillColor = Color.argb(128, 0xC4, 0x2D, 0x2C)
            val strokeColor = Color.argb(230, 0xC4, 0x2D, 0x2C)
            val polygon = Polygon().apply {
                setPoints(
                    listOf(
                        GeoPoint(bounds.latMin, bounds.lngMin),
                        GeoPoint(bounds.latMin, bounds.lngMax),
                        GeoPoint(bounds.latMax, bounds.lngMax),
                        GeoPoint(bounds.latMax, bounds.lngMin),
                    ),
                )
                this.fillColor = fillColor
                this.strokeColor = strokeColor
                strokeWidth = 2f
            }
            mapView.overlays.add(polygon)
            quadrantHighlightPolygon = polygon
            val centerLat = (bounds.latMin + bounds.latMax) / 2
            val centerLng = (bounds.lngMin + bounds.lngMax) / 2
            // A transparent, centre-anchored marker carries the cell name in its info window.
            // Closing that window clears the whole highlight.
            val marker = Marker(mapView).apply {
                position = GeoPoint(centerLat, centerLng)
                setAnchor(0.5f, 0.5f)
                title = bounds.name
                snippet = ""
                icon = havokMarkerIcon(R.drawable.marker_transparent)
                infoWindow = havokInfoWindow(
                    onClose = { clearQuadrantHighlight() },
                    offsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44f, resources.displayMetrics).toInt(),
                )
            }
            marker.showInfoWindow()
            mapView.overlays.add(marker)
            quadrantHighlightMarker = marker
            // The last highlighted cell name is kept for voice use.
            voiceLastQuadrantName = bounds.name
            mapView.invalidate()
        }
    }
}
