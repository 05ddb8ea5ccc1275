package com.lorrerel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import java.io.File
import org.json.JSONObject

/**
 * Adjust step of the profile photo. Extra image_uri (the picked or downloaded image); it answers
 * RESULT_OK to OperatorEditarFotoActivity once the photo is saved.
 */
class OperatorEditarFotoAjusteActivity : HavokBaseActivity() {

    private var imageUri: Uri? = null
    private var fotoUri: Uri? = null
    /** 1.0 (whole square) to 3.0, from ajuste_zoom (0..200). */
    private var zoom = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageUri = intent.getStringExtra("image_uri")?.let { Uri.parse(it) }
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
        // Nothing to adjust without an image: back to the picker with RESULT_CANCELED.
        if (imageUri == null || token == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_operator_editar_foto_ajuste)
        findViewById<ImageButton>(R.id.ajuste_back).setOnClickListener { finish() }
        exibirPreview(imageUri!!)

        val zoomBar = findViewById<SeekBar>(R.id.ajuste_zoom)
        zoomBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) {
                zoom = 1f + p / 100f
                findViewById<ImageView>(R.id.ajuste_crop_view).apply { scaleX = zoom; scaleY = zoom }
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })
        findViewById<Button>(R.id.ajuste_zoom_in).setOnClickListener { zoomBar.progress += 20 }
        findViewById<Button>(R.id.ajuste_zoom_out).setOnClickListener { zoomBar.progress -= 20 }

        findViewById<Button>(R.id.ajuste_enviar).setOnClickListener {
            fotoUri = recortar()
            // With no selected photo, the send button does nothing.
            val uri = fotoUri ?: return@setOnClickListener
            enviarFoto(token, uri)
        }
    }

    /**
     * The centre square seen at the current zoom, at most 512 px, as a JPEG in the cache; null
     * (with a toast) when the image cannot be read.
     */
    private fun recortar(): Uri? = try {
        val src = contentResolver.openInputStream(imageUri!!)?.use { BitmapFactory.decodeStream(it) }!!
        val lado = (minOf(src.width, src.height) / zoom).toInt().coerceAtLeast(1)
        val quadrado = Bitmap.createBitmap(src, (src.width - lado) / 2, (src.height - lado) / 2, lado, lado)
        val saida = if (lado > 512) Bitmap.createScaledBitmap(quadrado, 512, 512, true) else quadrado
        val file = File(cacheDir, "foto_perfil_ajuste_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { saida.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        Uri.fromFile(file)
    } catch (_: Exception) {
        Toast.makeText(this, getString(R.string.operador_edit_foto_preview_fail), Toast.LENGTH_SHORT).show()
        null
    }

    private fun exibirPreview(uri: Uri) {
        try {
            contentResolver.openInputStream(uri)?.use { input ->
                val bitmap = BitmapFactory.decodeStream(input)
                findViewById<ImageView>(R.id.ajuste_crop_view).setImageBitmap(bitmap)
            }
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.operador_edit_foto_preview_fail), Toast.LENGTH_SHORT).show()
        }
    }

    private fun enviarFoto(token: String, uri: Uri) {
        findViewById<ProgressBar>(R.id.ajuste_loading).visibility = View.VISIBLE
        findViewById<Button>(R.id.ajuste_enviar).isEnabled = false

        Thread {
            try {
                val baseUrl = ApiConfig.getBaseUrl(this)
                val url = java.net.URL("$baseUrl/api/perfil/salvar_foto_operador_app.php")
                // The boundary must not occur inside any part; the timestamp makes a clash with
                // the image bytes unlikely.
                val boundary = "----HavokBoundary${System.currentTimeMillis()}"
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.doOutput = true
                // Uploads get 30 s timeouts, twice the 15 s used for the lighter requests.
                conn.connectTimeout = 30000
                conn.readTimeout = 30000

                // Multipart body: the token field, then the image file
                val body = try {
                    conn.outputStream.use { out ->
                        // Each part is "--boundary", its headers, a blank line, the content, then CRLF.
                        // The body ends with "--boundary--".
                        out.write("--$boundary\r\n".toByteArray())
                        out.write("Content-Disposition: form-data; name=\"token\"\r\n\r\n".toByteArray())
                        out.write(token.toByteArray())
                        out.write("\r\n".toByteArray())

                        // Without a last path segment or a known MIME type, the part is sent as foto.jpg
                        // and image/jpeg.
                        val fileName = uri.lastPathSegment ?: "foto.jpg"
                        val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
                        out.write("--$boundary\r\n".toByteArray())
                        out.write("Content-Disposition: form-data; name=\"foto\"; filename=\"$fileName\"\r\n".toByteArray())
                        out.write("Content-Type: $mimeType\r\n\r\n".toByteArray())
                        // If the stream cannot be opened, the photo part is sent empty and the server
                        // decides.
                        contentResolver.openInputStream(uri)?.use { input ->
                            input.copyTo(out)
                        }
                        out.write("\r\n".toByteArray())
                        out.write("--$boundary--\r\n".toByteArray())
                        out.flush()
                    }

                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }

                // A body that is not JSON throws here and shows the network toast instead.
                val json = JSONObject(body)
                val success = json.optBoolean("ok", false)

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.ajuste_loading).visibility = View.GONE
                    findViewById<Button>(R.id.ajuste_enviar).isEnabled = true

                    if (success) {
                        Toast.makeText(this, getString(R.string.operador_edit_foto_updated), Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        // The server's "erro" text is shown when present, otherwise a generic
                        // failure message.
                        Toast.makeText(this, json.optString("erro", getString(R.string.operador_edit_foto_upload_fail)), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.ajuste_loading).visibility = View.GONE
                    findViewById<Button>(R.id.ajuste_enviar).isEnabled = true
                    Toast.makeText(this, getString(R.string.operador_edit_foto_network), Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
}
