package com.lorrerel.app

import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.views.MapView

// This file holds one section of the MainActivity class: the map fetches for weather,
// mercenaries and missions, the operator location sync, and the map marker helpers.
// Members used here but declared in other sections:
//   private fun getJogoIdAtual(): Int
//   private fun updateConnectivityBanner(forcedOnline: Boolean?, forceRefresh: Boolean)
//   private fun offlineCachePrefs(): SharedPreferences
//   private fun salvarCacheLista(tipo: String, idJogo: Int, lista: JSONArray)
//   private fun aplicarCacheListaSeExistir(idJogo: Int, tipo: String, apply: (JSONArray) -> Unit)
//   private fun offlineKeyLocCursor(idJogo: Int): String
//   private fun offlineKeyLocLastFullEpoch(idJogo: Int): String
//   private fun maxCursorFromLista(lista: JSONArray): Long
//   private fun salvarCacheOperadores(idJogo: Int, lista: JSONArray, merge: Boolean)
//   private fun aplicarCacheOperadoresSeExistir(idJogo: Int)
//   private fun aplicarListaLocalizacoes(lista: JSONArray, mergeDelta: Boolean)
//   private fun renderClimaMapa(itemsToDraw: List<JSONObject>)
class MainActivity : AppCompatActivity() {
    internal lateinit var mapView: MapView
    /** Executor das buscas de rede do mapa. */
    internal lateinit var mapNetExecutor: ExecutorService

    private var lastSyncSuccessEpoch: Long = 0L

    /**
     * Executa [action] na thread principal quando o mapa já tem tamanho;
     * caso contrário, adia a execução com `post` no mapa.
     */
    internal fun runOnUiThreadWhenMapReadyForMarkers(action: () -> Unit) {
        // Executa a ação só se o mapa ainda estiver ativo; exceções são ignoradas.
        fun runSafe() {
            if (!mapUiActive || !::mapView.isInitialized || isFinishing || isDestroyed) return
            try { action() } catch (_: Exception) { }
        }

        runOnUiThread {
            // This check is repeated in runSafe because a posted action runs later, when the map
            // may already be inactive or the activity finishing.
            if (!mapUiActive || !::mapView.isInitialized || isFinishing || isDestroyed) return@runOnUiThread
            // Zero width or height means the map has no size yet, so drawing waits for the view's
            // queue.
            if (mapView.width != 0 && mapView.height != 0) {
                runSafe()
            } else {
                mapView.post {
                    runSafe()
                }
            }
        }
    }

    private fun buscarMercenariosEMissoesMapa() {
        if (!mapUiActive || isFinishing || isDestroyed) return
        // Without a stored token no request is made.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return

        mapNetExecutor.submit {
            // The activity may have stopped between submit and execution, so the state is checked
            // again.
            if (!mapUiActive || isFinishing || isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')

                var jsonOk = JSONObject().put("ok", false)
                var merc = JSONArray()
                var miss = JSONArray()

                run {
                    val url = URL("$base/api/mercenarios/mapa_info_app.php")
                    val bodyStr = JSONObject()
                        .put("token", token)
                        .put("id_jogo", idJogo)
                        .toString()
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    conn.doOutput = true
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    OutputStreamWriter(conn.outputStream).use { it.write(bodyStr) }
                    val text = HavokHttp.readResponseBodyUtf8(conn).trim()
                    conn.disconnect()
                    // An empty or unparsable body becomes an object without "ok", so only the
                    // data-free marker update below runs.
                    jsonOk = try {
                        JSONObject(if (text.isEmpty()) "{}" else text)
                    } catch (_: Exception) {
                        JSONObject()
                    }
                    merc = jsonOk.optJSONArray("mercenarios") ?: JSONArray()
                    miss = jsonOk.optJSONArray("missoes") ?: JSONArray()
                }

                // Índice dos mercenários pelo ID
                val mercenariosPorId = mutableMapOf<Int, JSONObject>()
                for (i in 0 until merc.length()) {
                    val m = merc.optJSONObject(i)
                    // Items without an id are keyed as 0, and for duplicate ids the last one wins.
                    if (m != null) mercenariosPorId[m.optInt("id", 0)] = m
                }

                // This runs whatever the response was. The update with data is queued after it and
                // only when ok is true.
                runOnUiThreadWhenMapReadyForMarkers { mercenariosMapaSemBusca(this) }
                if (jsonOk.optBoolean("ok", false)) {
                    runOnUiThreadWhenMapReadyForMarkers {
                        mercenariosMapaComDados(
                            merc,
                            context = this,
                            base,
                            // Passa as missões e o índice por ID
                            missoesFiltro = miss,
                            radarIndex = mercenariosPorId
                        )
                    }
                }
            } catch (_: Exception) {
                // Silencioso
            }
        }
    }

    private fun buscarOperadores(
        forcarSnapshotCompleto: Boolean = false,
        onComplete: ((Int, Boolean) -> Unit)? = null
    ) {
        // Every exit calls onComplete once on the UI thread, with (0, true) on any failure or
        // (list size, false) on success.
        if (!mapUiActive || isFinishing || isDestroyed) {
            onComplete?.let { runOnUiThread { it(0, true) } }
            return
        }

        mapNetExecutor.submit {
            if (!mapUiActive || isFinishing || isDestroyed) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }
            try {
            val prefs = getSharedPreferences("havok", MODE_PRIVATE)
            val idJogo = getJogoIdAtual()
            val token = prefs.getString("token", null)
            val tipo = prefs.getString("tipo", "") ?: ""

            if (idJogo <= 0) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }

            // A forced snapshot skips drawing the cache, so only fresh data is shown.
            if (!forcarSnapshotCompleto) {
                aplicarCacheOperadoresSeExistir(idJogo)
            }

            val cache = offlineCachePrefs()
            val keyCursor = offlineKeyLocCursor(idJogo)
            val keyLastFull = offlineKeyLocLastFullEpoch(idJogo)
            val lastFullEpoch = cache.getLong(keyLastFull, 0L)
            val nowMs = System.currentTimeMillis()
            val idadeCacheMs = nowMs - lastFullEpoch

            // Cursor salvo a partir dos dados do servidor, não do relógio local.
            val sinceUnix = cache.getLong(keyCursor, 0L)
            // Deltas are used only when the cursor is positive and the last full snapshot is at
            // most 120 s old. With a snapshot at 10:00:00, a call at 10:01:50 sends since_unix,
            // but one at 10:02:10 asks for a full snapshot.
            val usarDelta =
                !forcarSnapshotCompleto &&
                    sinceUnix != 0L &&
                    idadeCacheMs <= 120_000L &&
                    sinceUnix > 0L
            val sinceParam = if (usarDelta) "&since_unix=$sinceUnix" else ""
            val tokenParam = if (!token.isNullOrEmpty()) {
                "&token=${URLEncoder.encode(token, "UTF-8")}"
            } else {
                ""
            }
            val modoParam = if (tipo == "mercenario") "&modo=mercenario" else ""

            val server = ApiConfig.getBaseUrl(this)
            val url = URL(
                "$server/api/mapa/localizacao_stream.php" +
                    "?id_jogo=$idJogo&modo=snapshot$tokenParam$modoParam$sinceParam"
            )
            val conexao = url.openConnection() as HttpURLConnection
            conexao.requestMethod = "GET"
            conexao.connectTimeout = 5000
            conexao.readTimeout = 5000
            val resposta = HavokHttp.readResponseBodyUtf8(conexao)
            conexao.disconnect()

            if (resposta.isEmpty()) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }
            val trimmed = resposta.trim()
            val jsonResposta = try {
                JSONObject(trimmed)
            } catch (_: Exception) {
                // If the body is not a single JSON object, the first "data:" line is used, or the
                // whole body if there is none. A bare array is wrapped as {ok: true, lista:
                // [...]}.
                val dataLine = trimmed.lines().firstOrNull { it.trim().startsWith("data:") }
                val payload = dataLine?.removePrefix("data:")?.trim() ?: trimmed
                when {
                    payload.startsWith("[") ->
                        JSONObject().put("ok", true).put("lista", JSONArray(payload))
                    payload.startsWith("{") -> JSONObject(payload)
                    else -> {
                        onComplete?.let { runOnUiThread { it(0, true) } }
                        return@submit
                    }
                }
            }

            val lista = jsonResposta.optJSONArray("lista")
            if (lista == null) {
                onComplete?.let { runOnUiThread { it(0, true) } }
                return@submit
            }

            val wasDelta = usarDelta
            val cursorJson = jsonResposta.optLong("cursor_unix", 0L)
            val maxFromLista = maxCursorFromLista(lista)

            if (!wasDelta) {
                // The full-snapshot time is written only here, so deltas stop 120 s after the last
                // full snapshot, whatever happened in between.
                cache.edit().putLong(keyLastFull, nowMs).apply()
                if (lista.length() == 0) {
                    // Lista vazia: zera o cursor para que a próxima busca seja um snapshot completo.
                    cache.edit().putLong(keyCursor, 0L).apply()
                } else {
                    // Prefer the server cursor, then the highest value in the list. If neither is
                    // positive, the stored cursor is left as it was.
                    val cursorAposSnapshot = when {
                        cursorJson > 0L -> cursorJson
                        maxFromLista > 0L -> maxFromLista
                        else -> 0L
                    }
                    if (cursorAposSnapshot > 0L) {
                        cache.edit().putLong(keyCursor, cursorAposSnapshot).apply()
                    }
                }
            } else {
                // In delta mode the cursor never goes backwards. With since 1000 and cursor_unix
                // 990 it stays 1000; with no usable server value it keeps sinceUnix.
                val high = when {
                    cursorJson > 0L -> maxOf(sinceUnix, cursorJson)
                    maxFromLista > 0L -> maxOf(sinceUnix, maxFromLista)
                    else -> sinceUnix
                }
                if (high > 0L) {
                    cache.edit().putLong(keyCursor, high).apply()
                }
            }

            // A delta is merged into the cached and drawn operators; a full snapshot replaces
            // them.
            if (wasDelta) {
                salvarCacheOperadores(idJogo, lista, merge = true)
                aplicarListaLocalizacoes(lista, mergeDelta = true)
            } else {
                salvarCacheOperadores(idJogo, lista, merge = false)
                aplicarListaLocalizacoes(lista, mergeDelta = false)
            }

            // This is set only after a successful sync, so failures leave the last success time as
            // it was.
            lastSyncSuccessEpoch = System.currentTimeMillis()
            updateConnectivityBanner(true, forceRefresh = true)
            val n = lista.length()
            onComplete?.let { runOnUiThread { it(n, false) } }
        } catch (_: Exception) {
            onComplete?.let { runOnUiThread { it(0, true) } }
        }
        }
    }

    /** Indica se a UI do mapa está ativa; checada antes de tocar no mapa. */
    @Volatile internal var mapUiActive: Boolean = false

    private fun buscarClimaMapa() {
        if (!mapUiActive) return
        if (isFinishing || isDestroyed) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val idJogo = getJogoIdAtual()
        if (idJogo <= 0) return

        // The cached weather is drawn at once; the network result below redraws it and replaces
        // the cache.
        aplicarCacheListaSeExistir(idJogo, "clima_eventos") { arr ->
            val list = mutableListOf<JSONObject>()
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { list.add(it) }
            renderClimaMapa(list)
        }

        mapNetExecutor.submit {
            if (!mapUiActive || isFinishing || isDestroyed) return@submit
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/clima/verificar_mapa.php?token=${URLEncoder.encode(token, "UTF-8")}&id_jogo=$idJogo")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                // A blank body reads as {}, which saves and draws an empty list over the previous
                // cache.
                val text = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()

                val json = JSONObject(text.trim())
                val clima = json.optJSONObject("clima")
                val eventos = json.optJSONArray("eventos") ?: JSONArray()
                
                val itemsToRender = mutableListOf<JSONObject>()
                // The current weather, when present, goes first, followed by the events in server
                // order.
                clima?.let { itemsToRender.add(it) }
                for (i in 0 until eventos.length()) eventos.optJSONObject(i)?.let { itemsToRender.add(it) }

                val toSave = JSONArray()
                itemsToRender.forEach { toSave.put(it) }
                salvarCacheLista("clima_eventos", idJogo, toSave)
                renderClimaMapa(itemsToRender)
            } catch (_: Exception) {}
        }
    }

    /** Lê [key] como Double, aceitando número ou texto; null se ausente ou inválido. */
    internal fun optDoubleOrNull(obj: JSONObject, key: String): Double? {
        // A JSON null is neither Number nor String, so it gives null. For example "12.5" gives
        // 12.5 and "abc" gives null.
        if (!obj.has(key)) return null
        val v = obj.opt(key) ?: return null
        return when (v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull()
            else -> null
        }
    }

}
