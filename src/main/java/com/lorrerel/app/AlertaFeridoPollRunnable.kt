package com.lorrerel.app

import android.content.Context
import android.view.View
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Polls alerta_ferido status and reposts itself every pollMs while the map UI stays active.
 */
internal class AlertaFeridoPollRunnable(
    private val controller: MapaPlanoOperadorMenuController,
    private val pollMs: Long,
) : Runnable {
    override fun run() {
        if (!controller.isUiActive()) return
        // Returning here posts nothing, so an inactive UI or no game ends the loop.
        if (controller.jogoIdOperacional() <= 0) return
        Thread {
            try {
                val token = controller.activity.getSharedPreferences("havok", Context.MODE_PRIVATE)
                    .getString("token", null) ?: return@Thread
                val jogoId = controller.jogoIdOperacional()
                val base = ApiConfig.getBaseUrl(controller.activity).trimEnd('/')
                val url = "$base/api/alerta_ferido/status.php?token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$jogoId"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val bodyRaw = try {
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }
                // A blank or non-JSON body becomes an empty object, so the alert reads inactive.
                val body = bodyRaw.ifBlank { "{}" }
                val json = try {
                    JSONObject(body.trim())
                } catch (e: Exception) {
                    JSONObject()
                }
                val ativo = json.optBoolean("ativo", false)
                val ativadoEm = json.optString("ativado_em", "").takeIf { it.isNotEmpty() }
                // Missing coordinates become NaN, which skips both recentring and distance.
                val lat = if (json.has("lat")) json.optDouble("lat", Double.NaN) else Double.NaN
                val lng = if (json.has("lng")) json.optDouble("lng", Double.NaN) else Double.NaN
                controller.activity.runOnUiThread {
                    if (!controller.isUiActive()) return@runOnUiThread
                    if (ativo) {
                        controller.activity.findViewById<View>(R.id.havok_alerta_ferido_banner)?.visibility = View.VISIBLE
                        controller.iniciarSomAlertaFeridoLoop()
                        if (!lat.isNaN() && !lng.isNaN()) {
                            // Recentre once per activation; a new ativado_em re-triggers it, so
                            // panning isn't overridden each poll.
                            if (ativadoEm != null && ativadoEm != controller.alertaFeridoLastAtivadoEm) {
                                controller.alertaFeridoLastAtivadoEm = ativadoEm
                                controller.mapController.setCenter(GeoPoint(lat, lng))
                                controller.mapController.setZoom(17.0)
                            }
                            controller.atualizarDistanciaDirecaoAlertaFerido(lat, lng)
                        }
                    } else {
                        // Cleared so the next activation recentres again.
                        controller.alertaFeridoLastAtivadoEm = null
                        controller.pararSomAlertaFerido()
                        controller.activity.findViewById<View>(R.id.havok_alerta_ferido_banner)?.visibility = View.GONE
                        controller.activity.findViewById<TextView>(R.id.havok_alerta_ferido_distancia)?.visibility = View.GONE
                    }
                    // The next poll is scheduled only after this response is handled.
                    if (controller.isUiActive()) controller.handler.postDelayed(this, pollMs)
                }
            } catch (e: Exception) {
                // Network or read failures still reschedule, so one error does not end polling.
                if (controller.isUiActive()) controller.handler.postDelayed(this, pollMs)
            }
        }.start()
    }
}
