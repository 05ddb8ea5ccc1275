package com.lorrerel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import org.osmdroid.views.overlay.Marker

class MainActivity : AppCompatActivity() {
    private val markers = mutableMapOf<String, Marker>()
    internal val missionMarkers = mutableMapOf<String, Marker>()
    internal val mercMarkers = mutableMapOf<String, Marker>()
    internal val mercAliancaMarkers = mutableMapOf<String, Marker>()
    internal val mercMissionMarkers = mutableMapOf<String, Marker>()
    internal val checkpointMarkers = mutableMapOf<String, Marker>()
    private val propMarkers = mutableMapOf<String, Marker>()
    private val squadMarkers = mutableMapOf<String, Marker>()
    private val vipMarkers = mutableMapOf<String, Marker>()
    private var lastSyncSuccessEpoch: Long = 0L
    @Volatile
    internal var mapUiActive: Boolean = false
    internal val markerRotuloMeta = mutableMapOf<String, MapMarkerRotuloMeta>()

    /**
     * The name is capped at 10 before adding " — " and the state word, and the whole text is
     * capped again at 18, so a long name still leaves room for part of the state.
     */
    internal fun textoRotuloMercenarioMapa(m: JSONObject): String {
        val nome = encurtarRotulo(m.optString("nome", "Merc").trim().ifBlank { "Merc" }, 10)
        // Lowercasing and turning spaces into underscores lets "Contrato Temporario" match the
        // "contrato_temporario" key. Unknown states show as "Neutro".
        val estado = m.optString("estado", "neutro").lowercase().replace(" ", "_")
        val txt = mapOf(
            "neutro" to "Neutro",
            "aliado" to "Aliado",
            "contrato_temporario" to "Contrato",
            "independente_hostil" to "Hostil"
        )[estado] ?: "Neutro"
        return encurtarRotulo("$nome — $txt", 18)
    }

    internal fun textoRotuloAliancaMercMapa(m: JSONObject): String {
        val nome = encurtarRotulo(m.optString("nome", "Merc").trim().ifBlank { "Merc" }, 10)
        return encurtarRotulo("Aliança — $nome", 18)
    }

    /**
     * Keeps at most maxLen characters, the last being "…" when cut: "Comandante Silva" at 10 gives
     * "Comandant…". maxLen must be at least 1 or substring gets a negative end.
     */
    private fun encurtarRotulo(texto: String, maxLen: Int): String {
        val t = texto.trim()
        if (t.isEmpty()) return t
        return if (t.length <= maxLen) t else t.substring(0, maxLen - 1) + "…"
    }

    /**
     * Tries nome_exibicao, then apelido, then nome. The text "null" is treated as missing, since
     * optString turns a JSON null into that word.
     */
    private fun jsonNomeExibicao(u: JSONObject, fallback: String): String {
        val ne = u.optString("nome_exibicao", "").trim()
        if (ne.isNotEmpty() && !ne.equals("null", ignoreCase = true)) return ne
        val ap = u.optString("apelido", "").trim()
        if (ap.isNotEmpty() && !ap.equals("null", ignoreCase = true)) return ap
        val n = u.optString("nome", "").trim()
        if (n.isNotEmpty() && !n.equals("null", ignoreCase = true)) return n
        return fallback
    }

    /** Número da missão (rotulo_mapa entre 1 e 20) ou nome/título encurtado. */
    private fun textoRotuloMissaoMapa(m: JSONObject): String? {
        // rotulo_mapa may be a number or a numeric string. Only 1 to 20 inclusive gives "Missão
        // N", and a fraction is cut, so 3.7 gives "Missão 3". Anything else falls back to the
        // name.
        if (m.has("rotulo_mapa") && !m.isNull("rotulo_mapa")) {
            val n = when (val o = m.opt("rotulo_mapa")) {
                is Number -> o.toDouble()
                is String -> o.toString().trim().toDoubleOrNull()
                else -> null
            }
            if (n != null && n >= 1 && n <= 20) return "Missão ${n.toInt()}"
        }
        val t = m.optString("nome", m.optString("titulo", "")).trim()
        if (t.isEmpty()) return null
        return encurtarRotulo(t, 15)
    }

    internal fun textoRotuloMissaoMerc(ms: JSONObject): String? {
        if (ms.has("rotulo_mapa") && !ms.isNull("rotulo_mapa")) {
            val n = when (val o = ms.opt("rotulo_mapa")) {
                is Number -> o.toDouble()
                is String -> o.toString().trim().toDoubleOrNull()
                else -> null
            }
            if (n != null && n >= 1 && n <= 20) return "Missão ${n.toInt()}"
        }
        // Unlike textoRotuloMissaoMapa, this prefers titulo over nome.
        val t = ms.optString("titulo", ms.optString("nome", "")).trim()
        if (t.isEmpty()) return null
        return encurtarRotulo(t, 15)
    }

    private fun tipoPosicaoStreamMapa(u: JSONObject): String {
        val t = u.optString("tipo", "").trim().lowercase()
        // Staff is checked before mercenario, so a record with both ids counts as staff. A
        // positive id counts even when tipo is absent.
        if (t == "staff" || u.optInt("staff_id", 0) > 0) return "staff"
        if (t == "mercenario" || u.optInt("mercenario_id", 0) > 0) return "mercenario"
        return "operador"
    }

    private fun textoRotuloPosicao(u: JSONObject, isStaff: Boolean, isMercenario: Boolean, isSelf: Boolean): String? {
        // The user's own marker gets no label.
        if (isSelf) return null
        if (isStaff) return encurtarRotulo(jsonNomeExibicao(u, "Staff"), 15)
        if (isMercenario) {
            val nomeM = jsonNomeExibicao(u, "")
            if (nomeM.isEmpty()) return "Merc"
            val curto = encurtarRotulo(nomeM, 10)
            // "Merc: " adds 6 characters, so a name cut to 10 gives 16 and is cut again to 15: 14
            // characters and "…".
            return encurtarRotulo("Merc: $curto", 15)
        }
        val papel = u.optString("papel", "").lowercase()
        return when {
            papel == "comando" -> "Comando"
            papel == "subcomando" -> "Subcomando"
            else -> encurtarRotulo(jsonNomeExibicao(u, "Operador"), 12)
        }
    }

    /**
     * A blank label drops the metadata so the marker goes back to its plain centred icon. New
     * metadata starts with baseIcon null, and nothing is drawn until setMarkerIconBaseWithRotulo
     * supplies the icon.
     */
    internal fun registrarRotuloMarker(key: String, rotulo: String?, lineColor: Int = android.graphics.Color.parseColor("#A4C26A")) {
        if (rotulo.isNullOrBlank()) {
            markerRotuloMeta.remove(key)
        } else {
            markerRotuloMeta[key] = MapMarkerRotuloMeta(
                rotulo = rotulo,
                lineColor = lineColor,
                baseIcon = null
            )
        }
    }

    /**
     * Stacks the icon above its label line with a 2dp gap, both centred in the wider of the two.
     * Mutating keeps the setBounds calls off the shared drawable state.
     */
    private fun comporIconeComRotulo(icon: Drawable, rotulo: String, lineColor: Int): Triple<Drawable, Float, Float> {
        val iconeBase = icon.mutate()
        val ibw = iconeBase.intrinsicWidth.coerceAtLeast(1)
        val ibh = iconeBase.intrinsicHeight.coerceAtLeast(1)
        iconeBase.setBounds(0, 0, ibw, ibh)
        val lineD = linhaRotuloDrawable(rotulo, lineColor)
        val lw = lineD.intrinsicWidth.coerceAtLeast(1)
        val lh = lineD.intrinsicHeight.coerceAtLeast(1)
        val gap = (2f * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val tw = maxOf(ibw, lw)
        val topIcon = 0
        val topLabel = topIcon + ibh + gap
        val th = topLabel + lh
        val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val ix = (tw - ibw) / 2
        iconeBase.setBounds(ix, 0, ix + ibw, ibh)
        iconeBase.draw(canvas)
        val lx = (tw - lw) / 2
        lineD.setBounds(lx, topLabel, lx + lw, topLabel + lh)
        lineD.draw(canvas)
        val combo = BitmapDrawable(resources, bmp)
        combo.setBounds(0, 0, tw, th)
        val anchorX = 0.5f
        // The anchor sits on the icon centre, not the bitmap centre, so the label hangs below the
        // point. Icon 48 px, gap 4 and label 20 give th 72 and anchorY 24/72 ≈ 0.33.
        val anchorY = (ibh / 2f) / th
        return Triple(combo, anchorX, anchorY)
    }

    private fun aplicarRotuloAoMarker(mk: Marker, meta: MapMarkerRotuloMeta) {
        // With no base icon stored yet there is nothing to compose from, so the marker keeps
        // whatever icon it has.
        val base = meta.baseIcon ?: return
        val rot = meta.rotulo
        // When labels are switched off, the plain base icon is restored with a centred anchor.
        if (rot.isNotBlank() && rotulosMapaAtivos()) {
            val (combo, ax, ay) = comporIconeComRotulo(base, rot, meta.lineColor)
            mk.icon = combo
            mk.setAnchor(ax, ay)
        } else {
            mk.icon = base
            mk.setAnchor(0.5f, 0.5f)
        }
    }

    internal fun setMarkerIconBaseWithRotulo(mk: Marker, key: String, baseIcon: Drawable) {
        val meta = markerRotuloMeta[key]
        if (meta != null) {
            val b = baseIcon.mutate()
            // A bounded copy of the base is kept so refreshAllMarkerRotulos can recompose it later
            // when the label toggle changes.
            b.setBounds(0, 0, b.intrinsicWidth.coerceAtLeast(1), b.intrinsicHeight.coerceAtLeast(1))
            meta.baseIcon = b
            aplicarRotuloAoMarker(mk, meta)
        } else {
            mk.icon = baseIcon
            mk.setAnchor(0.5f, 0.5f)
        }
    }

    /**
     * Only markers whose key has label metadata are touched. The others keep their current icon.
     */
    private fun refreshAllMarkerRotulos() {
        fun refreshMap(map: Map<String, Marker>) {
            for ((key, mk) in map) {
                val meta = markerRotuloMeta[key] ?: continue
                aplicarRotuloAoMarker(mk, meta)
            }
        }
        refreshMap(missionMarkers)
        refreshMap(mercMissionMarkers)
        refreshMap(mercMarkers)
        refreshMap(mercAliancaMarkers)
        refreshMap(markers)
        refreshMap(checkpointMarkers)
        refreshMap(squadMarkers)
        refreshMap(propMarkers)
        refreshMap(vipMarkers)
    }

    private fun onMissionPopupAction(action: String?, data: JSONObject?) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        when (action) {
            "telegram" -> {
                // Reads "lat", then "latitude". A missing value becomes NaN, which the check below
                // rejects along with infinite values.
                val lat = optDoubleOrNull(data ?: JSONObject(), "lat") ?: data?.optDouble("latitude", Double.NaN) ?: Double.NaN
                val lng = optDoubleOrNull(data ?: JSONObject(), "lng") ?: data?.optDouble("longitude", Double.NaN) ?: Double.NaN
                if (lat.isInfinite() || lat.isNaN() || lng.isInfinite() || lng.isNaN()) {
                    Toast.makeText(this, "Coordenadas da missão indisponíveis.", Toast.LENGTH_SHORT).show()
                } else {
                    enviarComunicarTelegram("localizacao", lat, lng)
                }
            }
            "status" -> {
                AlertDialog.Builder(this)
                    .setTitle("Meu status")
                    .setItems(arrayOf("Vivo", "Ferido", "Suporte")) { _, which ->
                        val cmd = when (which) {
                            // "Vivo" is sent as em_posicao. An out-of-range choice also falls back
                            // to em_posicao.
                            0 -> "em_posicao"
                            1 -> "ferido"
                            2 -> "suporte"
                            else -> "em_posicao"
                        }
                        enviarComunicarTelegram(cmd, null, null)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .showWithHavokMapStyle()
            }
        }
    }

    private fun toastTextoFalhaComunicarTelegram(json: JSONObject?, pedidoApoio: Boolean): String {
        // The server's own "erro" text is preferred. A null json means the response could not be
        // read at all.
        val raw = json?.optString("erro", "")?.trim().orEmpty()
        val sufixo = if (pedidoApoio) {
            "Pedido guardado na fila para novo envio."
        } else {
            "Ação guardada na fila para novo envio."
        }
        if (raw.isNotEmpty()) return "$raw $sufixo"
        return if (json == null) {
            "Resposta inválida do servidor. $sufixo"
        } else {
            "Não foi possível enviar. $sufixo"
        }
    }

    internal fun enviarComunicarTelegram(tipo: String, lat: Double?, lng: Double?) {
        // Without a stored token this returns with no message.
        if (!mapUiActive || isFinishing || isDestroyed) return
        val t = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) {
            Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            // The screen state is checked again on the worker and in each UI callback, because the
            // activity may be leaving by the time they run.
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val json = postComunicarTelegram(t, idJogo, tipo, lat, lng, null)
                val ok = json?.optBoolean("ok", false) == true
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    if (ok) {
                        // A success also marks the link as online and retries any actions queued
                        // earlier.
                        lastSyncSuccessEpoch = System.currentTimeMillis()
                        Toast.makeText(
                            this,
                            json?.optString("mensagem", "Enviado ao grupo do exército."),
                            Toast.LENGTH_SHORT
                        ).show()
                        updateConnectivityBanner(forcedOnline = true, forceRefresh = true)
                        flushPendingTelegramActionsAsync()
                    } else {
                        // A refused or unreadable reply is queued for resending, just like a
                        // connection failure.
                        enqueuePendingTelegramAction(idJogo, tipo, lat, lng, null)
                        updateConnectivityBanner(forceRefresh = true)
                        Toast.makeText(this, toastTextoFalhaComunicarTelegram(json, false), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (_: Exception) {
                enqueuePendingTelegramAction(idJogo, tipo, lat, lng, null)
                updateConnectivityBanner(forceRefresh = true)
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(
                        this,
                        "Falha de ligação ao servidor. Ação guardada na fila para sincronizar.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    private fun enviarPedidoApoioQuadrante(quadrante: String) {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val t = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) {
            Toast.makeText(this, "Jogo não selecionado.", Toast.LENGTH_SHORT).show()
            return
        }
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            try {
                val json = postComunicarTelegram(t, idJogo, "pedido_apoio_quadrante", null, null, quadrante)
                val ok = json?.optBoolean("ok", false) == true
                runOnUiThread {
                    if (ok) {
                        lastSyncSuccessEpoch = System.currentTimeMillis()
                        // A marker is placed only when the server returns both coordinates. The
                        // label prefers the quadrant echoed back and falls back to the one sent.
                        val lat = json?.let { optDoubleOrNull(it, "lat") }
                        val lng = json?.let { optDoubleOrNull(it, "lng") }
                        val qLabel = json?.optString("quadrante", quadrante) ?: quadrante
                        if (lat != null && lng != null) {
                            addPlacedMarker(
                                lat,
                                lng,
                                getString(R.string.legend_pedido_apoio_map),
                                "Pedido de apoio no grupo. Quadrante $qLabel.",
                                "pedido_apoio",
                                idJogo
                            )
                        }
                        Toast.makeText(
                            this,
                            json?.optString("mensagem", "Pedido de apoio enviado.") ?: "Pedido de apoio enviado.",
                            Toast.LENGTH_SHORT
                        ).show()
                        updateConnectivityBanner(forcedOnline = true, forceRefresh = true)
                        flushPendingTelegramActionsAsync()
                    } else {
                        enqueuePendingTelegramAction(idJogo, "pedido_apoio_quadrante", null, null, quadrante)
                        updateConnectivityBanner(forceRefresh = true)
                        Toast.makeText(this, toastTextoFalhaComunicarTelegram(json, true), Toast.LENGTH_LONG).show()
                    }
                }
            } catch (_: Exception) {
                enqueuePendingTelegramAction(idJogo, "pedido_apoio_quadrante", null, null, quadrante)
                updateConnectivityBanner(forceRefresh = true)
                runOnUiThread {
                    if (!mapUiActive || isFinishing || isDestroyed) return@runOnUiThread
                    Toast.makeText(
                        this,
                        "Falha de ligação ao servidor. Pedido guardado na fila para sincronizar.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }
}
