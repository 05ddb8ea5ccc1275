/*
 * Lists a game's missions as QR codes a GM can show to players. One POST on a worker thread
 * fetches the missions, keeps those that have a codigo_qr and renders each code as a bitmap on
 * that same thread. The UI thread then builds one card per mission with its title, its QR image
 * and its code text. Missing token or id closes the screen before any request is made.
 */
package com.lorrerel.app

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * QR codes of a game's missions, for the QRCOLD reader of the map. Extras: id_jogo, nome_jogo.
 */
class GmMissoesQrActivity : HavokBaseActivity() {

    /**
     * Both come only from the Intent extras; id 0 stops carregar before any request.
     */
    private var idJogo = 0
    private var nomeJogo = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_missoes_qr)
        idJogo = intent.getIntExtra("id_jogo", 0)
        nomeJogo = intent.getStringExtra("nome_jogo").orEmpty()
        title = nomeJogo
        findViewById<TextView>(R.id.gm_missoes_qr_title).text = getString(R.string.gm_missoes_qr_title)
        findViewById<TextView>(R.id.gm_missoes_qr_subtitle).text = nomeJogo
        findViewById<ImageButton>(R.id.gm_missoes_qr_back).setOnClickListener { finish() }
        // Loading starts right away; the screen has no refresh action, so the list is fetched once
        // per creation.
        carregar()
    }

    /** Missões do jogo (listar_missoes_gm_app.php); cada uma traz o codigo_qr que o leitor QRCOLD do mapa envia. */
    private fun carregar() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        // Missing token or an id of 0 or less shows a toast and closes the screen.
        if (token.isNullOrEmpty() || idJogo <= 0) {
            Toast.makeText(this, getString(R.string.gm_missoes_qr_invalid_data), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val loading = findViewById<ProgressBar>(R.id.gm_missoes_qr_loading)
        val msg = findViewById<TextView>(R.id.gm_missoes_qr_msg)
        loading.visibility = View.VISIBLE
        msg.text = getString(R.string.gm_common_loading)
        Thread {
            try {
                val conn = (URL("${ApiConfig.getBaseUrl(this).trimEnd('/')}/api/missoes/listar_missoes_gm_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    // Longer timeouts than the other GM screens, as the reply carries the whole
                    // mission list.
                    connectTimeout = 20000
                    readTimeout = 20000
                }
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).put("id_jogo", idJogo).toString()) }
                // The status code is read first so a trial 403 can be told apart from a normal
                // reply.
                val code = conn.responseCode
                val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // When the trial helper handles the 403 the thread stops here; the lambda it is
                // given hides the spinner.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, raw) { loading.visibility = View.GONE }) return@Thread
                val json = JSONObject(raw.trim())
                // A missing "missoes" array gives an empty list, which later shows the "empty"
                // message when ok is true.
                val arr = json.optJSONArray("missoes") ?: JSONArray()
                // Os bitmaps são gerados aqui, fora da thread de UI.
                val itens = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { it.optString("codigo_qr", "").isNotBlank() }
                    .map { Triple(it.optString("titulo", "Missão"), it.optString("codigo_qr"), gerarQr(it.optString("codigo_qr"))) }
                runOnUiThread {
                    loading.visibility = View.GONE
                    // The bitmaps are built before ok is checked; with ok false they are dropped
                    // and only the server's "erro" (or "Erro.") is shown.
                    if (!json.optBoolean("ok", false)) {
                        msg.text = json.optString("erro", "Erro.")
                        return@runOnUiThread
                    }
                    // The count covers only missions that have a code; missions without codigo_qr
                    // are neither shown nor counted.
                    msg.text = if (itens.isEmpty()) getString(R.string.gm_missoes_qr_vazio) else getString(R.string.gm_missoes_qr_total, itens.size)
                    val lista = findViewById<LinearLayout>(R.id.gm_missoes_qr_lista)
                    // Cleared before filling, so the list holds only the cards of this load.
                    lista.removeAllViews()
                    for ((titulo, codigo, bmp) in itens) {
                        val card = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.havok_panel_bg)
                            setPadding(16, 16, 16, 16)
                        }
                        card.addView(TextView(this).apply {
                            text = titulo
                            setTextColor(ContextCompat.getColor(this@GmMissoesQrActivity, R.color.havok_text))
                            textSize = 15f
                        })
                        // The code is also the image's content description, so screen readers read
                        // the code out.
                        card.addView(ImageView(this).apply {
                            setImageBitmap(bmp)
                            contentDescription = codigo
                            adjustViewBounds = true
                        })
                        card.addView(TextView(this).apply {
                            text = codigo
                            setTextColor(ContextCompat.getColor(this@GmMissoesQrActivity, R.color.havok_accent))
                            textSize = 13f
                        })
                        lista.addView(card)
                    }
                }
            } catch (e: Exception) {
                // Network errors, bad JSON and QR encoding failures all land here and show the
                // same connection message.
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.text = getString(R.string.gm_falha_na_conexao)
                }
            }
        }.start()
    }

    /** O QR contém apenas o código da missão, o texto que o leitor do mapa envia como "codigo". */
    private fun gerarQr(codigo: String, lado: Int = 480): Bitmap {
        // The matrix is asked for lado × lado pixels, 480 × 480 by default, so every card shows a
        // square image.
        val m = QRCodeWriter().encode(codigo, BarcodeFormat.QR_CODE, lado, lado)
        // The pixel array is row-major: index it maps to x = it % lado and y = it / lado, e.g.
        // with lado 480 index 961 is x 1, y 2.
        val px = IntArray(lado * lado) { if (m.get(it % lado, it / lado)) Color.BLACK else Color.WHITE }
        // createBitmap reads the array with a stride equal to its width, matching the row-major
        // order built above.
        return Bitmap.createBitmap(px, lado, lado, Bitmap.Config.ARGB_8888)
    }
}
