package com.lorrerel.app

import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private var isGmMap = false
    private var lastSyncSuccessEpoch = 0L

    /**
     * Bipes, polling e sincronização da fila pendente só rodam enquanto este flag estiver ativo.
     */
    @Volatile
    private var mapUiActive = false
    private var poller: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    // Dois bipes curtos em sequência; o ToneGenerator é liberado ao final.
    private fun playBipOrdemDuplo() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        try {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
            val h = handler
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
            h.postDelayed({
                // If the screen went inactive during the 120 ms gap, the second beep is skipped
                // but the tone is still released.
                if (!mapUiActive || isFinishing || isDestroyed) {
                    try { tone.release() } catch (_: Exception) { }
                    return@postDelayed
                }
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 70)
                // The release waits 180 ms so the 70 ms beep finishes first.
                h.postDelayed({
                    try { tone.release() } catch (_: Exception) { }
                }, 180)
            }, 120)
        } catch (_: Exception) { }
    }

    private fun fallbackToPolling() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // The check and start run on the main looper. State is checked again because it may change
        // before the post runs.
        handler.post {
            if (!mapUiActive || isFinishing || isDestroyed) return@post
            if (poller == null) iniciarPolling()
        }
    }

    private fun offlineKeyPendingTelegram(idJogo: Int): String = "pending_telegram_jogo_$idJogo"

    private fun enqueuePendingTelegramAction(
        idJogo: Int,
        tipo: String,
        lat: Double? = null,
        lng: Double? = null,
        quadrante: String? = null
    ) {
        // The GM map never queues actions.
        if (isGmMap) return
        val prefs = offlineCachePrefs()
        val key = offlineKeyPendingTelegram(idJogo)
        // An unreadable stored queue starts over as empty, so its old entries are lost on this
        // write.
        val lista = try { JSONArray(prefs.getString(key, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
        val item = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("tipo", tipo)
            .put("criado_em_epoch", System.currentTimeMillis())
        if (lat != null && lng != null) {
            item.put("lat", lat)
            item.put("lng", lng)
        }
        if (!quadrante.isNullOrBlank()) item.put("quadrante", quadrante)
        lista.put(item)
        prefs.edit().putString(key, lista.toString()).apply()
    }

    @Throws(IOException::class)
    private fun postComunicarTelegram(
        token: String,
        jogoId: Int,
        tipo: String,
        lat: Double?,
        lng: Double?,
        quadrante: String?,
        requestId: String? = null
    ): JSONObject? {
        val base = ApiConfig.getBaseUrl(this).trimEnd('/')
        val conn = (URL("$base/api/operador/comunicar_telegram.php").openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        conn.doOutput = true
        // Connect and read each get 8 s, so one queued item can block the flush thread for roughly
        // 16 s.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        val form = StringBuilder("token=").append(java.net.URLEncoder.encode(token, "UTF-8"))
            .append("&id_jogo=").append(jogoId)
            .append("&tipo=").append(java.net.URLEncoder.encode(tipo, "UTF-8"))
        if (lat != null && lng != null) form.append("&lat=").append(lat).append("&lng=").append(lng)
        if (!quadrante.isNullOrBlank()) form.append("&quadrante=").append(java.net.URLEncoder.encode(quadrante, "UTF-8"))
        if (!requestId.isNullOrBlank()) form.append("&request_id=").append(java.net.URLEncoder.encode(requestId, "UTF-8"))
        OutputStreamWriter(conn.outputStream).use { it.write(form.toString()) }
        // A blank body becomes "{}", which has no ok flag and so is treated as a failure.
        val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
        conn.disconnect()
        return try { JSONObject(raw.trim()) } catch (_: Exception) { null }
    }

    private fun flushPendingTelegramActionsAsync() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return
        // Without a token nothing is sent and the queue stays as it is.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        if (isGmMap) {
            Thread {
                val p = offlineCachePrefs()
                val k = offlineKeyPendingTelegram(idJogo)
                val restantes = try { JSONArray(p.getString(k, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
                if (restantes.length() > 0) {
                    // On the GM map a pending queue is cleared without being sent. The banner is
                    // refreshed only when something was actually dropped.
                    p.edit().putString(k, "[]").apply()
                    updateConnectivityBanner(force = true)
                }
            }.start()
            return
        }
        Thread {
            if (!mapUiActive || isFinishing || isDestroyed) return@Thread
            val p = offlineCachePrefs()
            val k = offlineKeyPendingTelegram(idJogo)
            val fila = try { JSONArray(p.getString(k, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
            if (fila.length() <= 0) return@Thread
            val restantes = JSONArray()
            for (i in 0 until fila.length()) {
                val item = fila.optJSONObject(i) ?: continue
                val tipo = item.optString("tipo", "")
                if (tipo.isBlank()) continue
                // A missing or non-numeric coordinate becomes NaN here. NaN or infinite values are
                // turned into null, and the post sends coordinates only when both are present.
                val lat = if (item.has("lat")) item.optDouble("lat", Double.NaN) else Double.NaN
                val lng = if (item.has("lng")) item.optDouble("lng", Double.NaN) else Double.NaN
                val q = if (item.has("quadrante")) item.optString("quadrante", "") else ""
                val obj = try {
                    postComunicarTelegram(
                        token = token,
                        jogoId = idJogo,
                        tipo = tipo,
                        lat = lat.takeIf { !it.isInfinite() && !it.isNaN() },
                        lng = lng.takeIf { !it.isInfinite() && !it.isNaN() },
                        quadrante = q.ifBlank { null },
                        requestId = item.optString("request_id", "").ifBlank { null }
                    )
                } catch (_: Exception) { null }
                // An item counts as delivered only when the reply parses as JSON with ok true. A
                // thrown error, an unparseable body or a missing ok flag keeps the item for the
                // next flush.
                val okSync = obj?.optBoolean("ok", false) == true
                if (!okSync) restantes.put(item)
            }
            // This replaces the stored queue with only the items that were not confirmed. Each
            // item keeps its original request_id, so a later retry sends the same id again.
            p.edit().putString(k, restantes.toString()).apply()
            // The success time is recorded only when the whole queue has drained. A partial flush
            // leaves it unchanged.
            if (restantes.length() == 0) lastSyncSuccessEpoch = System.currentTimeMillis()
            updateConnectivityBanner(force = true)
        }.start()
    }

    // --- Offline cache simples ---
    private fun offlineCachePrefs(): SharedPreferences =
        getSharedPreferences("havok_offline_cache", MODE_PRIVATE)

    private fun offlineKeyLista(tipo: String, idJogo: Int): String = "${tipo}_lista_jogo_$idJogo"
    private fun offlineKeyListaTs(tipo: String, idJogo: Int): String = "${tipo}_ts_jogo_$idJogo"

    private fun salvarCacheLista(tipo: String, idJogo: Int, lista: JSONArray) {
        val ts = System.currentTimeMillis()
        offlineCachePrefs().edit()
            .putString(offlineKeyLista(tipo, idJogo), lista.toString())
            .putLong(offlineKeyListaTs(tipo, idJogo), ts)
            .apply()
    }

    private fun aplicarCacheListaSeExistir(idJogo: Int, tipo: String, apply: (JSONArray) -> Unit) {
        val prefs = offlineCachePrefs()
        val raw = prefs.getString(offlineKeyLista(tipo, idJogo), null) ?: return
        val arr = try { JSONArray(raw) } catch (_: Exception) { return }
        // An empty cached list is not applied, so it never clears what is already shown.
        if (arr.length() > 0) apply(arr)
    }

    /** Chave do cursor (unix) das localizações do jogo. */
    private fun offlineKeyLocCursor(idJogo: Int): String = "loc_cursor_unix_$idJogo"
    private fun offlineKeyLocLastFullEpoch(idJogo: Int): String = "loc_last_full_epoch_$idJogo"

    /**
     * Chave (stream, id) de uma entrada de localização.
     */
    private fun locEntryKeyFromJson(u: JSONObject): String {
        val stream = tipoPosicaoStreamMapa(u)
        // Staff entries are keyed by staff_id and others by usuario_id. A missing id becomes 0, so
        // all such entries share one "<stream>_0" key.
        val idNum = if (stream == "staff") u.optInt("staff_id", 0) else u.optInt("usuario_id", 0)
        return "${stream}_$idNum"
    }

    private fun parseAtualizadoEmToUnix(s: String): Long {
        if (s.isBlank()) return 0L
        return try {
            if (s.contains("T")) {
                Instant.parse(s).epochSecond
            } else {
                // Text without "T" is read in the device's default time zone. Blank or unparseable
                // text gives 0.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                sdf.timeZone = TimeZone.getDefault()
                (sdf.parse(s)?.time ?: 0L) / 1000L
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun maxCursorFromLista(lista: JSONArray): Long {
        var mx = 0L
        for (i in 0 until lista.length()) {
            lista.optJSONObject(i)?.let { o ->
                val t = parseAtualizadoEmToUnix(o.optString("atualizado_em", ""))
                if (t > mx) mx = t
            }
        }
        return mx
    }

    private fun persistLocCursorFromLista(jogoId: Int, lista: JSONArray) {
        val mx = maxCursorFromLista(lista)
        // 0 means no usable timestamp. The cursor never moves back: a stored 500 and a new maximum
        // of 450 keep 500.
        if (mx <= 0L) return
        val prefs = offlineCachePrefs()
        val k = offlineKeyLocCursor(jogoId)
        val prev = prefs.getLong(k, 0L)
        prefs.edit().putLong(k, maxOf(prev, mx)).apply()
    }

    /**
     * @param merge true = incremental (sem full refresh): combina com cache atual por chave.
     */
    private fun salvarCacheOperadores(idJogo: Int, lista: JSONArray, merge: Boolean = false) {
        if (!merge) {
            salvarCacheLista("operadores", idJogo, lista)
            return
        }
        val prefs = offlineCachePrefs()
        val raw = prefs.getString(offlineKeyLista("operadores", idJogo), null)
        // LinkedHashMap keeps the cached order. A new entry with an existing key replaces the old
        // one in place, and new keys go to the end.
        val map = LinkedHashMap<String, JSONObject>()
        if (!raw.isNullOrBlank()) {
            try {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { map[locEntryKeyFromJson(it)] = it }
                }
            } catch (_: Exception) { }
        }
        for (i in 0 until lista.length()) {
            lista.optJSONObject(i)?.let { map[locEntryKeyFromJson(it)] = it }
        }
        val out = JSONArray()
        for (v in map.values) out.put(v)
        salvarCacheLista("operadores", idJogo, out)
    }

    private fun aplicarCacheOperadoresSeExistir(idJogo: Int) {
        aplicarCacheListaSeExistir(idJogo, "operadores") { aplicarListaLocalizacoes(it) }
    }

}
