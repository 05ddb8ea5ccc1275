package com.lorrerel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.osmdroid.api.IMapController
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {

    companion object {
        private const val ALERTA_POLL_INTERVAL_MS = 3000L
    }

    internal lateinit var mapView: MapView
    internal lateinit var mapController: IMapController
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    internal var mapUiActive = false

    private var jogoMarker: Marker? = null

    /** Submenus: apenas um visível; botão principal e submenu alinhados (mesma topMargin). */
    private lateinit var submenuParaBotao: Map<Int, Int>

    /** Polling Alerta Ferido (ativo jogo selecionado). Só quando o mapa está visível. */
    private var alertaPollRunnable: Runnable? = null
    private var alertaFeridoLastAtivadoEm: String? = null

    /** Quadrantes: quando true, o próximo toque no mapa pede apoio no quadrante desse ponto. */
    private var pedirApoioQuadranteAtivo: Boolean = false

    private fun startAlertaFeridoPolling() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val prev = alertaPollRunnable
        // Cancels any pending poll so that only one chain posts to the handler.
        if (prev != null) handler.removeCallbacks(prev)
        alertaPollRunnable = object : Runnable {
            override fun run() {
                if (!mapUiActive || isFinishing || isDestroyed) return
                // With no game selected, this returns without reposting, which ends the polling
                // chain until startAlertaFeridoPolling runs again.
                if (getJogoIdAtual() <= 0) return
                Thread {
                    // Checked again on the worker thread because the activity may have finished
                    // since the runnable was posted.
                    if (!mapUiActive || isFinishing || isDestroyed) return@Thread
                    try {
                        // A missing token also returns without reposting, which ends the chain.
                        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null) ?: return@Thread
                        val jogoId = getJogoIdAtual()
                        // Trailing slashes are removed so the path is not joined with a double
                        // slash.
                        val base = ApiConfig.getBaseUrl(this@MainActivity).trimEnd('/')
                        val url = URL("$base/api/alerta_ferido/status.php?token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId")
                        val conn = (url.openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            connectTimeout = 5000
                            readTimeout = 5000
                        }
                        // A blank body becomes "{}", which reads as ativo=false and hides the
                        // banner.
                        val body = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                        // Disconnect only after the body has been fully read.
                        conn.disconnect()
                        // A malformed body is treated like an empty object. The alert then counts
                        // as inactive, so the banner hides.
                        val obj = try { JSONObject(body.trim()) } catch (_: Exception) { JSONObject() }
                        val ativo = obj.optBoolean("ativo", false)
                        // An empty ativado_em becomes null and never triggers a recenter.
                        val ativadoEm = obj.optString("ativado_em", "").let { if (it.isEmpty()) null else it }
                        // Missing coordinates become NaN, and then the map and distance are left
                        // untouched.
                        val lat = if (obj.has("lat")) obj.optDouble("lat", Double.NaN) else Double.NaN
                        val lng = if (obj.has("lng")) obj.optDouble("lng", Double.NaN) else Double.NaN
                        val finalLat = lat
                        val finalLng = lng
                        val finalAtivadoEm = ativadoEm
                        runOnUiThread {
                            // Checked once more on the UI thread before touching views.
                            if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                            if (ativo) {
                                findViewById<View>(R.id.havok_alerta_ferido_banner)?.visibility = View.VISIBLE
                                iniciarSomAlertaFeridoLoop()
                                if (!finalLat.isNaN() && !finalLng.isNaN()) {
                                    // Recenter and zoom only when ativado_em changes, so the user
                                    // can pan freely while the same alert stays active; the
                                    // distance and direction below still refresh on every poll.
                                    if (finalAtivadoEm != null && finalAtivadoEm != alertaFeridoLastAtivadoEm) {
                                        alertaFeridoLastAtivadoEm = finalAtivadoEm
                                        mapController.setCenter(GeoPoint(finalLat, finalLng))
                                        mapController.setZoom(17.0)
                                    }
                                    atualizarDistanciaDirecaoAlertaFerido(finalLat, finalLng)
                                }
                            } else {
                                // Clearing the last timestamp makes the next alert recenter the
                                // map even if the server reuses the same ativado_em value.
                                alertaFeridoLastAtivadoEm = null
                                pararSomAlertaFerido()
                                findViewById<View>(R.id.havok_alerta_ferido_banner)?.visibility = View.GONE
                                findViewById<TextView>(R.id.havok_alerta_ferido_distancia)?.apply {
                                    visibility = View.GONE
                                    text = ""
                                }
                            }
                            // The next poll is scheduled only after this response is handled, so
                            // requests never overlap. Polls are spaced 3000 ms plus the network
                            // time.
                            if (mapUiActive && !isFinishing && !isDestroyed) {
                                alertaPollRunnable?.let { handler.postDelayed(it, ALERTA_POLL_INTERVAL_MS) }
                            }
                        }
                    } catch (_: Exception) {
                        // On a network or parse error the runnable reposts itself directly, so
                        // polling continues after a failure.
                        if (mapUiActive && !isFinishing && !isDestroyed) {
                            handler.postDelayed(this, ALERTA_POLL_INTERVAL_MS)
                        }
                    }
                }.start()
            }
        }
        // The first poll runs after one full interval, not immediately.
        if (mapUiActive && !isFinishing && !isDestroyed) {
            alertaPollRunnable?.let { handler.postDelayed(it, ALERTA_POLL_INTERVAL_MS) }
        }
    }

    private fun toggleSubmenu(visivelId: Int) {
        val v = findViewById<View>(visivelId)
        // Tapping the button of the submenu that is already open closes all submenus.
        if (v != null && v.visibility == View.VISIBLE) {
            esconderSubmenus()
        } else {
            if (mapUiActive && !isFinishing && !isDestroyed) mostrarSubmenu(visivelId)
        }
    }

    /** Esconde todos os submenus e mostra o indicado, com topMargin alinhando ao botão principal. */
    private fun mostrarSubmenu(visivelId: Int) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Hide every submenu first so at most one is visible.
        listOf(
            R.id.havok_subwrap_estilo,
            R.id.havok_subwrap_vista,
            R.id.havok_subwrap_comunicar,
            R.id.havok_subwrap_status,
            R.id.havok_subwrap_localizar,
            R.id.havok_subwrap_quadrantes
        ).forEach { id -> findViewById<View>(id)?.visibility = View.GONE }

        val subwrap = findViewById<View>(visivelId) ?: return
        // A submenu with no mapped main button stays hidden, because all submenus were already set
        // to GONE above.
        val mainBtnId = submenuParaBotao[visivelId] ?: return
        val mainBtn = findViewById<View>(mainBtnId) ?: return
        val parent = subwrap.parent as? View ?: return

        // Posted so the measurement runs after layout, when screen positions are valid.
        parent.post {
            if (!mapUiActive || isFinishing || isDestroyed) return@post
            val parentLoc = IntArray(2)
            val btnLoc = IntArray(2)
            parent.getLocationOnScreen(parentLoc)
            mainBtn.getLocationOnScreen(btnLoc)
            // Offset of the button inside the submenu's parent. For example, a button at screen y
            // 640 and a parent at y 400 give a topMargin of 240.
            val topMargin = btnLoc[1] - parentLoc[1]

            val lp = subwrap.layoutParams as? ConstraintLayout.LayoutParams
            if (lp != null) {
                // Alignment applies only when the submenu sits in a ConstraintLayout. Otherwise it
                // is shown at its current position.
                lp.topMargin = topMargin
                subwrap.layoutParams = lp
            }
            subwrap.visibility = View.VISIBLE
        }
    }

    internal fun esconderSubmenus() {
        listOf(
            R.id.havok_subwrap_estilo,
            R.id.havok_subwrap_vista,
            R.id.havok_subwrap_comunicar,
            R.id.havok_subwrap_status,
            R.id.havok_subwrap_localizar,
            R.id.havok_subwrap_quadrantes
        ).forEach { id -> findViewById<View>(id)?.visibility = View.GONE }
    }

    /** Tiles CartoDB Dark (ruas escuras). */
    internal fun tileSourceRuasEscuras(): ITileSource = XYTileSource(
        "CartoDB Dark",
        2,
        19,
        256,
        ".png",
        arrayOf(
            "https://a.basemaps.cartocdn.com/dark_all/",
            "https://b.basemaps.cartocdn.com/dark_all/",
            "https://c.basemaps.cartocdn.com/dark_all/"
        )
    )

    private fun initSubmenuBotoes() {
        findViewById<ImageButton>(R.id.havok_estilo_satelite)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers {
                mapView.setTileSource(TileSourceFactory.USGS_SAT)
                esconderSubmenus()
            }
        }
        findViewById<ImageButton>(R.id.havok_estilo_osm)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers {
                mapView.setTileSource(TileSourceFactory.MAPNIK)
                esconderSubmenus()
            }
        }
        findViewById<ImageButton>(R.id.havok_estilo_ruas)?.setOnClickListener {
            runOnUiThreadWhenMapReadyForMarkers {
                mapView.setTileSource(tileSourceRuasEscuras())
                esconderSubmenus()
            }
        }
        findViewById<ImageButton>(R.id.havok_estilo_mgrs)?.setOnClickListener {
            Toast.makeText(this, "Grid MGRS em desenvolvimento.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_vista_centrar)?.setOnClickListener {
            val jogoId = getJogoIdAtual()
            if (jogoId > 0) buscarJogoECentrar(jogoId)
            else Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_vista_norte)?.setOnClickListener {
            // Orientation 0 puts north at the top. Invalidate forces the redraw.
            mapView.setMapOrientation(0f)
            mapView.invalidate()
            Toast.makeText(this, "Norte para cima.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_vista_3d)?.setOnClickListener {
            Toast.makeText(this, "Vista 3D não disponível no app.", Toast.LENGTH_SHORT).show()
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_comunicar_localizacao)?.setOnClickListener {
            esconderSubmenus()
            // The location message is sent only once the operator position is available.
            obterPosicaoOperador { lat, lng -> enviarComunicarTelegram("localizacao", lat, lng) }
        }
        findViewById<ImageButton>(R.id.havok_comunicar_em_posicao)?.setOnClickListener {
            enviarComunicarTelegram("em_posicao", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_comunicar_ferido)?.setOnClickListener {
            enviarComunicarTelegram("ferido", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_comunicar_contato)?.setOnClickListener {
            enviarComunicarTelegram("contato_inimigo", null, null)
            esconderSubmenus()
        }
        // "Vivo" sends the same em_posicao event as the Comunicar button.
        findViewById<ImageButton>(R.id.havok_status_vivo)?.setOnClickListener {
            enviarComunicarTelegram("em_posicao", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_status_ferido)?.setOnClickListener {
            enviarComunicarTelegram("ferido", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_status_suporte)?.setOnClickListener {
            enviarComunicarTelegram("suporte", null, null)
            esconderSubmenus()
        }
        findViewById<ImageButton>(R.id.havok_quadrantes_viewport)?.setOnClickListener {
            applyQuadrantesViewport()
            esconderSubmenus()
            Toast.makeText(this, "Quadrantes ativados (preencher tela).", Toast.LENGTH_SHORT).show()
        }
        findViewById<ImageButton>(R.id.havok_quadrantes_fixo)?.setOnClickListener {
            desativarQuadrantes()
            esconderSubmenus()
            Toast.makeText(this, "Quadrantes desativados.", Toast.LENGTH_SHORT).show()
        }
        findViewById<ImageButton>(R.id.havok_quadrantes_apoio)?.setOnClickListener {
            esconderSubmenus()
            // Support mode needs a game marker, so the map must have been centered on a game
            // first.
            if (jogoMarker == null) {
                Toast.makeText(this, "Selecione o jogo primeiro (centralize no jogo).", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The same button turns the mode on and off. While it is on, the next map tap sends
            // the support request.
            pedirApoioQuadranteAtivo = !pedirApoioQuadranteAtivo
            if (pedirApoioQuadranteAtivo) {
                Toast.makeText(this, "Toque no mapa no quadrante para pedir apoio (envia ao Telegram).", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Modo pedir apoio desativado.", Toast.LENGTH_SHORT).show()
            }
        }
    }

}
