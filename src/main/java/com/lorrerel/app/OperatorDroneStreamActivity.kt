/*
 * Shows the live drone streams of the current game and plays the chosen one in an embedded
 * ExoPlayer. On creation it reads the token and game id from the "havok" preferences and POSTs
 * them on a background thread to fetch the active sessions, which fill the list. Tapping a row
 * makes a second POST for that session's playback URL, then switches from the list container to
 * the player container. The player is released on stop and rebuilt on start from the remembered
 * URL and title, and back closes the player before it leaves the screen.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Lista streams de sessões ativas do jogo e reprodução ExoPlayer. */
class OperatorDroneStreamActivity : HavokBaseActivity() {

    private var listaContainer: LinearLayout? = null
    private var playerContainer: LinearLayout? = null
    private var msgView: TextView? = null
    private var listView: ListView? = null
    private var playerView: PlayerView? = null
    private var player: ExoPlayer? = null
    /**
     * Kept after the player is released so onStart can rebuild playback with the same stream and
     * title; fecharPlayer does not clear them.
     */
    private var urlAtual: String? = null
    private var tituloAtual: String? = null
    /**
     * Same list the adapter shows, so a click position maps straight to its session JSON.
     */
    private var sessoes: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_drone_stream)
        listaContainer = findViewById(R.id.stream_lista_container)
        playerContainer = findViewById(R.id.stream_player_container)
        msgView = findViewById(R.id.stream_msg)
        listView = findViewById(R.id.stream_lista)
        playerView = findViewById(R.id.stream_player_view)

        findViewById<ImageButton>(R.id.stream_btn_voltar).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.stream_player_fechar).setOnClickListener { fecharPlayer() }

        // While the player is visible, back only closes it and returns to the list; otherwise the
        // default back handling runs.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (playerContainer?.visibility == View.VISIBLE) {
                        fecharPlayer()
                    } else {
                        // The callback disables itself before re-dispatching, because otherwise
                        // onBackPressed would call this same callback again instead of the default
                        // handler.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            },
        )

        listView?.setOnItemClickListener { _, _, position, _ ->
            val o = sessoes.getOrNull(position) ?: return@setOnItemClickListener
            // A missing "id" becomes 0, and a non-positive id means no playback request is made.
            val id = o.optInt("id", 0)
            val nome = o.optString("drone_nome", "Drone")
            if (id > 0) carregarPlaybackEAbrir(id, nome)
        }

        carregarSessoes()
    }

    private fun carregarSessoes() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // A missing token becomes "" so it fails the emptiness check below along with a missing or
        // zero game id.
        val token = prefs.getString("token", null) ?: ""
        val jogoId = prefs.getInt("jogo_id", 0)
        if (token.isEmpty() || jogoId <= 0) {
            msgView?.visibility = View.VISIBLE
            msgView?.text = "Precisa de sessão no app e jogo ativo (jogo_id) para listar transmissões."
            return
        }
        msgView?.visibility = View.VISIBLE
        msgView?.text = "A carregar transmissões…"
        // Network I/O runs on a plain thread, and every view change is posted back with
        // runOnUiThread.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/drone/sessoes_ativas_ver.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(conn)
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // Writes the request JSON, then reads the reply; a blank reply becomes "{}" so it
                // parses to an empty session list. The connection is disconnected in finally, even
                // when the write or read throws.
                val body = try {
                    OutputStreamWriter(conn.outputStream).use { w ->
                        w.write(JSONObject().apply {
                            put("token", token)
                            put("id_jogo", jogoId)
                        }.toString())
                    }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val obj = JSONObject(body.trim())
                // A missing "sessoes" key yields an empty array, and entries that are not objects
                // are skipped because optJSONObject returns null for them.
                val arr = obj.optJSONArray("sessoes") ?: JSONArray()
                val list = ArrayList<JSONObject>()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { list.add(it) }
                }
                runOnUiThread {
                    sessoes = list
                    listView?.adapter = SessoesAdapter(list)
                    if (list.isEmpty()) {
                        msgView?.visibility = View.VISIBLE
                        msgView?.text =
                            "Nenhuma transmissão visível para si neste jogo (regras do GM, sessão inativa ou sem permissão)."
                    } else {
                        msgView?.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    msgView?.visibility = View.VISIBLE
                    msgView?.text = "Erro ao carregar: ${e.message}"
                    Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun carregarPlaybackEAbrir(idSessao: Int, tituloDrone: String) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // Unlike carregarSessoes, a missing token here returns silently with no request and no
        // message.
        val token = prefs.getString("token", null) ?: return
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/drone/playback_obter.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                HavokHttp.prepareJsonApiRequest(conn)
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val body = try {
                    OutputStreamWriter(conn.outputStream).use { w ->
                        w.write(JSONObject().apply {
                            put("token", token)
                            put("id_sessao", idSessao)
                        }.toString())
                    }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val o = JSONObject(body.trim())
                // Both defaults point to failure, so a reply without "ok" or "url_playback" ends
                // in the error toast, using the server's "erro" text when present.
                val ok = o.optBoolean("ok", false)
                val urlPlayback = o.optString("url_playback", "")
                runOnUiThread {
                    // If the activity stopped while the request was in flight, the result is
                    // dropped so no player is created after onStop has released it.
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@runOnUiThread
                    if (!ok || urlPlayback.isEmpty()) {
                        Toast.makeText(
                            this,
                            o.optString("erro", "Sem URL de reprodução ou sem permissão."),
                            Toast.LENGTH_LONG,
                        ).show()
                        return@runOnUiThread
                    }
                    abrirPlayer(urlPlayback, tituloDrone)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    private fun abrirPlayer(url: String, titulo: String) {
        // Any previous player is released first, so at most one ExoPlayer is held.
        liberarPlayer()
        listaContainer?.visibility = View.GONE
        playerContainer?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.stream_player_titulo).text = titulo
        urlAtual = url
        tituloAtual = titulo
        val p = ExoPlayer.Builder(this).build()
        player = p
        playerView?.player = p
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        // Playback starts on its own once preparation finishes.
        p.playWhenReady = true
    }

    /**
     * Only the player is released; urlAtual stays set, but because the player container is now
     * gone, onStart will not reopen it.
     */
    private fun fecharPlayer() {
        liberarPlayer()
        playerContainer?.visibility = View.GONE
        listaContainer?.visibility = View.VISIBLE
    }

    /**
     * Releases the player and detaches it from the view; calling it with no player does nothing,
     * so it is safe to call from both close and stop.
     */
    private fun liberarPlayer() {
        player?.release()
        player = null
        playerView?.player = null
    }

    /**
     * Frees the decoder and network stream whenever the screen is no longer visible; the player
     * container stays visible so onStart knows to resume.
     */
    override fun onStop() {
        liberarPlayer()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        val url = urlAtual
        // Rebuilds only when a stream was open at stop time: player was nulled by onStop, a URL is
        // remembered and the player container is still shown.
        if (player == null && url != null && playerContainer?.visibility == View.VISIBLE) {
            abrirPlayer(url, tituloAtual ?: "")
        }
    }

    /**
     * Item ids are plain positions, and row views are reused through convertView, so every field
     * is set on each call.
     */
    private inner class SessoesAdapter(private val list: List<JSONObject>) : BaseAdapter() {
        override fun getCount(): Int = list.size
        override fun getItem(position: Int): Any = list[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val row = convertView ?: LayoutInflater.from(this@OperatorDroneStreamActivity)
                .inflate(R.layout.item_stream_sessao, parent, false)
            val tv = row.findViewById<TextView>(R.id.stream_sessao_nome)
            val o = list[position]
            val nome = o.optString("drone_nome", "Drone")
            val inicio = o.optString("iniciada_em", "")
            // For example, drone_nome "Recon" with iniciada_em "14:05" shows "Recon — 14:05",
            // while an empty or missing start time shows just "Recon".
            tv.text = if (inicio.isNotEmpty()) "$nome — $inicio" else nome
            return row
        }
    }
}
