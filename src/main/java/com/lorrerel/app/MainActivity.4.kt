package com.lorrerel.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

class MainActivity : AppCompatActivity() {

    internal lateinit var mapView: MapView
    internal lateinit var mapController: IMapController

    /** Só habilita callbacks de localização quando a tela do mapa está ativa. */
    @kotlin.jvm.Volatile
    internal var mapUiActive: Boolean = false
    internal var gmInfoMarker: Marker? = null
    private val markers = mutableMapOf<String, Marker>()
    internal val missionMarkers = mutableMapOf<String, Marker>()
    internal val mercMarkers = mutableMapOf<String, Marker>()
    internal val mercAliancaMarkers = mutableMapOf<String, Marker>()
    internal val mercMissionMarkers = mutableMapOf<String, Marker>()
    private val zoneOverlays = mutableListOf<Polygon>()
    /** Rótulos no centro das zonas. */
    private val zoneRotuloMarkers = mutableListOf<Marker>()
    /** Rótulos no centro das áreas de clima. */
    internal val climaRotuloMarkers = mutableListOf<Marker>()
    /** Checkpoints do jogo. */
    internal val checkpointMarkers = mutableMapOf<String, Marker>()
    private val propMarkers = mutableMapOf<String, Marker>()
    private val squadMarkers = mutableMapOf<String, Marker>()
    private val linhasOverlays = mutableListOf<Polyline>()
    private val climaOverlays = mutableListOf<Polygon>()
    private val vipMarkers = mutableMapOf<String, Marker>()
    private val quadrantGridOverlays = mutableListOf<Polyline>()
    internal var operadorLocationOverlay: OperadorLocationOverlay? = null
    private var jogoMarker: Marker? = null

    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val raw = result.contents
        // A cancelled scan yields null contents, and both null and empty results are ignored.
        if (raw != null && raw.isNotEmpty()) {
            executarQrcoldEnvio(raw)
        }
    }

    /**
     * Foca o mapa na posição do GPS do app.
     */
    internal fun centralizarNaMinhaLocalizacaoNoMapa() {
        // A fix already held by the overlay centers the map at once, skipping the asynchronous
        // position lookup.
        if (!mapUiActive || isFinishing || isDestroyed) return
        val op = operadorLocationOverlay
        // A NaN coordinate means the overlay has no usable fix, so an on-demand position is
        // requested instead.
        if (op != null && !op.latitude.isNaN() && !op.longitude.isNaN()) {
            mapController.setCenter(GeoPoint(op.latitude, op.longitude))
            mapController.setZoom(17.0)
            mapView.invalidate()
            Toast.makeText(this, "Sua localização.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
            return
        }
        obterPosicaoOperador { lat, lng ->
            runOnUiThread {
                // The position arrives later through a callback, so the state check is repeated
                // before touching the map or showing a toast.
                if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                if (lat != null && lng != null) {
                    mapController.setCenter(GeoPoint(lat, lng))
                    mapController.setZoom(17.0)
                    mapView.invalidate()
                    Toast.makeText(this, "Sua localização.", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "GPS indisponível. Ative a localização.", Toast.LENGTH_LONG).show()
                }
                esconderSubmenus()
            }
        }
    }

    /** Liga/desliga só a camada Props. */
    internal fun alternarCamadaPropsSubmenuLocalizar() {
        // Without the Props checkbox, nothing toggles and no toast is shown.
        val cb = findViewById<CheckBox>(R.id.havok_layer_props) ?: return
        // Flipping the checkbox comes before the refresh, which reads every layer state from the
        // checkboxes.
        cb.isChecked = !cb.isChecked
        refreshLayerVisibility()
        Toast.makeText(
            this,
            if (cb.isChecked) "Camada Props ativada." else "Camada Props desativada.",
            Toast.LENGTH_SHORT
        ).show()
        esconderSubmenus()
    }

    private fun abrirDialogoQrcoldMapa() {
        esconderSubmenus()
        // Without an active game the dialog is never opened.
        if (getJogoIdAtual() <= 0) {
            Toast.makeText(this, "QRCOLD indisponível: entre em um jogo ativo.", Toast.LENGTH_LONG).show()
            return
        }
        val edit = EditText(this).apply { hint = "Código manual" }
        val dlg = AlertDialog.Builder(this)
            .setTitle("QRCOLD — Missão / código")
            .setView(edit)
            .setPositiveButton("Confirmar") { _, _ ->
                val manual = edit.text?.toString()?.trim().orEmpty()
                // Input is trimmed first, so whitespace-only codes are rejected; the dialog still
                // closes when the button is pressed.
                if (manual.isEmpty()) {
                    Toast.makeText(this, "Digite ou leia o código.", Toast.LENGTH_SHORT).show()
                } else {
                    executarQrcoldEnvio(manual)
                }
            }
            .setNeutralButton("Escanear QR") { _, _ -> iniciarLeituraQrCamera() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Styling is applied in the show listener so it runs after the dialog's views exist.
        dlg.setOnShowListener { HavokDialogStyle.applyMapPopupLook(dlg) }
        dlg.show()
    }

    private fun iniciarLeituraQrCamera() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1003 asks for camera access, and this call returns without starting a
            // scan.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1003)
            return
        }
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Aponte para o QR da missão")
        }
        qrScanLauncher.launch(opts)
    }

    private fun executarQrcoldEnvio(codigo: String) {
        // No token or game means no position request and no network call.
        if (!mapUiActive || isFinishing || isDestroyed) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)?.trim().orEmpty()
        if (token.isEmpty()) {
            Toast.makeText(this, "Sessão inválida. Entre novamente.", Toast.LENGTH_LONG).show()
            return
        }
        val jogoId = getJogoIdAtual()
        // The game id is read again here because this method can also be reached from a camera
        // scan.
        if (jogoId <= 0) {
            Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        obterPosicaoOperador { lat, lng ->
            if (!mapUiActive || isFinishing || isDestroyed) return@obterPosicaoOperador
            if (lat == null || lng == null) {
                runOnUiThread {
                    if (mapUiActive && !isFinishing && !isDestroyed) {
                        Toast.makeText(this, "GPS indisponível. Ative a localização.", Toast.LENGTH_LONG).show()
                    }
                }
                return@obterPosicaoOperador
            }
            // postLerQr runs on a new thread so the caller's thread is not held by the request.
            // Each result comes back through runOnUiThread and is dropped if the map UI is gone by
            // then.
            Thread {
                try {
                    val body = QrcoldMapHelper.postLerQr(this, token, jogoId, codigo, lat, lng)
                    runOnUiThread {
                        if (mapUiActive && !isFinishing && !isDestroyed) {
                            Toast.makeText(
                                this,
                                QrcoldMapHelper.mensagemUsuario(body),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } catch (_: Exception) {
                    runOnUiThread {
                        if (mapUiActive && !isFinishing && !isDestroyed) {
                            Toast.makeText(this, "Erro de rede.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }.start()
        }
    }

    internal fun refreshLayerVisibility() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // "!= false" treats a missing checkbox as checked, so these layers default to visible.
        val showZonas = findViewById<CheckBox>(R.id.havok_layer_zonas)?.isChecked != false
        val showZonasFill = showZonas
        val showClima = findViewById<CheckBox>(R.id.havok_layer_clima)?.isChecked != false
        val showClimaFill = showClima
        val showLabels = findViewById<CheckBox>(R.id.havok_layer_rotulos)?.isChecked != false
        // Zone labels need both the labels toggle and the zones layer.
        val showRotuloZona = showLabels && showZonas
        val showOperacoes = findViewById<CheckBox>(R.id.havok_layer_operacoes)?.isChecked != false
        val showMissoes = findViewById<CheckBox>(R.id.havok_layer_missoes)?.isChecked != false
        val showMercs = findViewById<CheckBox>(R.id.havok_layer_mercenarios)?.isChecked != false
        val showOperadores = findViewById<CheckBox>(R.id.havok_layer_operadores)?.isChecked != false
        val showCheckpoints = findViewById<CheckBox>(R.id.havok_layer_checkpoints)?.isChecked != false
        val showLinhas = findViewById<CheckBox>(R.id.havok_layer_linhas)?.isChecked != false
        val showSquads = findViewById<CheckBox>(R.id.havok_layer_squads)?.isChecked != false
        val showProps = findViewById<CheckBox>(R.id.havok_layer_props)?.isChecked != false
        // Grid and trajeto use "== true" instead, so they stay hidden unless their checkbox exists
        // and is checked.
        val showGrid = findViewById<CheckBox>(R.id.havok_layer_grid)?.isChecked == true
        val showTrajeto = findViewById<CheckBox>(R.id.havok_layer_trajeto)?.isChecked == true
        val showVip = findViewById<CheckBox>(R.id.havok_layer_vip)?.isChecked != false

        zoneOverlays.forEach { it.isEnabled = showZonasFill }
        climaOverlays.forEach { it.isEnabled = showClimaFill }
        missionMarkers.values.forEach { it.isEnabled = showMissoes }
        vipMarkers.values.forEach { it.isEnabled = showVip }
        mercMarkers.values.forEach { it.isEnabled = showMercs }
        mercAliancaMarkers.values.forEach { it.isEnabled = showMercs }
        mercMissionMarkers.values.forEach { it.isEnabled = showMercs }
        markers.values.forEach { it.isEnabled = showOperadores }
        gmInfoMarker?.isEnabled = showOperadores
        // O marcador do jogo fica sempre visível.
        jogoMarker?.isEnabled = true
        checkpointMarkers.values.forEach { it.isEnabled = showCheckpoints }
        propMarkers.values.forEach { it.isEnabled = showProps }
        squadMarkers.values.forEach { it.isEnabled = showSquads }
        setTrajetoAtivoNoApp(showTrajeto, refletirCheckbox = false)
        linhasOverlays.forEach { it.isEnabled = showLinhas }
        zoneRotuloMarkers.forEach { it.isEnabled = showRotuloZona }
        climaRotuloMarkers.forEach { it.isEnabled = showClima }
        quadrantGridOverlays.forEach { it.isEnabled = showGrid }
        refreshAllMarkerRotulos()
        mapView.invalidate()
    }

    private fun polygonCentroid(pontos: List<GeoPoint>): GeoPoint {
        // An empty list yields (0, 0).
        if (pontos.isEmpty()) return GeoPoint(0.0, 0.0)
        var lat = 0.0
        var lng = 0.0
        // This is a plain average of the vertices. The square (0,0), (0,2), (2,2), (2,0) gives
        // (1,1).
        for (p in pontos) {
            lat += p.latitude
            lng += p.longitude
        }
        val n = pontos.size.toDouble()
        return GeoPoint(lat / n, lng / n)
    }

    private fun textoRotuloZona(z: JSONObject): String {
        val nome = z.optString("nome", "").trim()
        if (nome.isNotEmpty()) return nome
        val tip = z.optString("tipo", "").trim()
        if (tip.isNotEmpty()) return tip
        return "Zona"
    }

    private fun textoRotuloClima(item: JSONObject): String {
        val a = item.optString("tipo_clima", "").trim()
        if (a.isNotEmpty()) return a
        val b = item.optString("tipo_evento", "").trim()
        if (b.isNotEmpty()) return b
        return "Clima"
    }

    /** Etiqueta recortada ao texto: texto verde-claro, fundo escuro, borda na cor da linha e cantos arredondados. */
    private fun linhaRotuloDrawable(text: String, lineColor: Int): Drawable {
        val density = resources.displayMetrics.density
        val r = 6f * density
        val padH = (6f * density).toInt()
        val padV = (3f * density).toInt()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#C8E08A")
            textSize = 11f * density
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lineColor
            style = Paint.Style.STROKE
            strokeWidth = 1.2f * density
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alpha 215 of 255 makes the fill about 84% opaque, so the map shows faintly through
            // it.
            color = Color.argb(215, 13, 21, 17)
            style = Paint.Style.FILL
        }
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        // Empty text measures 0 wide and 0 high, so both sizes are floored at 1 to keep the bitmap
        // size positive.
        val tw = bounds.width().coerceAtLeast(1)
        val th = bounds.height().coerceAtLeast(1)
        // At density 2, padH is 12, padV is 6 and r is 12, so text measuring 40x16 gives a 64x28
        // bitmap.
        val w = tw + padH * 2
        val h = th + padV * 2
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val rect = RectF(0f, 0f, w.toFloat(), h.toFloat())
        canvas.drawRoundRect(rect, r, r, fillPaint)
        canvas.drawRoundRect(rect, r, r, borderPaint)
        // bounds.top is negative (the text's top sits above the baseline), so subtracting it
        // places the top of the glyphs exactly padV below the bitmap edge.
        canvas.drawText(text, padH.toFloat(), padV.toFloat() - bounds.top, textPaint)
        return BitmapDrawable(resources, bmp)
    }

    private fun rotulosMapaAtivos(): Boolean =
        findViewById<CheckBox>(R.id.havok_layer_rotulos)?.isChecked != false

    internal fun parseMercCorHex(m: JSONObject): Int {
        val raw = m.optString("cor_hex", "#A4C26A").trim()
        return try {
            // Values without a leading '#' fall back to the default colour. Color.parseColor
            // throws on malformed strings, and that is caught below with the same fallback.
            if (raw.startsWith("#")) Color.parseColor(raw) else Color.parseColor("#A4C26A")
        } catch (_: Exception) {
            Color.parseColor("#A4C26A")
        }
    }

}
