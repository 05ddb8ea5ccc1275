/*
 * Lets a signed-in user choose a new profile photo from the gallery, the camera or their current
 * server photo. Each choice is passed to OperatorEditarFotoAjusteActivity as an "image_uri" string
 * extra. On start it reads the token and user id from the "havok" preferences and closes if either
 * is missing. It then fetches the profile on a background thread to show the current photo in a
 * circular preview. Camera captures and downloads are written to cacheDir first. When the
 * adjustment screen returns RESULT_OK, this screen also returns RESULT_OK and closes.
 */
package com.lorrerel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Outline
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

class OperatorEditarFotoActivity : HavokBaseActivity() {

    /**
     * Set by abrirCamera before the camera launches. The TakePicture callback reads it because
     * that contract reports only success, not which file was written.
     */
    private var fotoFile: File? = null
    /**
     * Holds the server URL of the current photo only when the profile has one, and is null
     * otherwise. While it is null, the "adjust current" button does nothing.
     */
    private var fotoAtualUrl: String? = null

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) abrirTelaAjuste(uri)
    }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && fotoFile != null) {
            val uri = Uri.fromFile(fotoFile!!)
            abrirTelaAjuste(uri)
        }
    }

    private val ajusteResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Passes success back to whichever screen opened this one.
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun abrirTelaAjuste(uri: Uri) {
        val intent = Intent(this, OperatorEditarFotoAjusteActivity::class.java)
        intent.putExtra("image_uri", uri.toString())
        ajusteResult.launch(intent)
    }

    /**
     * Downloads urlString into a timestamped cache file on a worker thread while the spinner is
     * shown. On success it opens the adjustment screen. Any exception hides the spinner and shows
     * a toast. View changes go through runOnUiThread because this work runs off the main thread.
     */
    private fun baixarEAbrirAjuste(urlString: String) {
        findViewById<ProgressBar>(R.id.editar_foto_loading).visibility = View.VISIBLE
        Thread {
            var conn: java.net.HttpURLConnection? = null
            try {
                val url = java.net.URL(urlString)
                conn = url.openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val input = conn.getInputStream()
                input.use { inStream ->
                    val file = File(cacheDir, "foto_atual_${System.currentTimeMillis()}.jpg")
                    file.outputStream().use { out -> inStream.copyTo(out) }
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.editar_foto_loading).visibility = View.GONE
                        abrirTelaAjuste(Uri.fromFile(file))
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.editar_foto_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.operador_edit_foto_load_fail), Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on both the success path and the failure path.
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * A grant opens the camera straight away; a denial only shows a toast.
     */
    private val requestCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) abrirCamera() else Toast.makeText(this, getString(R.string.operador_edit_foto_camera_perm), Toast.LENGTH_SHORT).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_editar_foto)

        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val usuarioId = prefs.getInt("usuario_id", 0)

        findViewById<ImageButton>(R.id.editar_foto_back).setOnClickListener { finish() }

        // getInt returns 0 when "usuario_id" is absent, so any id of 0 or below is treated as no
        // session.
        if (token == null || usuarioId <= 0) {
            Toast.makeText(this, getString(R.string.operador_edit_foto_session_invalid), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        carregarFotoAtual(token)

        findViewById<Button>(R.id.editar_foto_escolher).setOnClickListener {
            pickImage.launch("image/*")
        }

        findViewById<Button>(R.id.editar_foto_camera).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                abrirCamera()
            } else {
                requestCameraPermission.launch(Manifest.permission.CAMERA)
            }
        }

        // These stay hidden; a chosen image goes straight to the adjustment screen instead.
        findViewById<Button>(R.id.editar_foto_enviar).visibility = View.GONE
        findViewById<TextView>(R.id.editar_foto_nome_arquivo).visibility = View.GONE

        findViewById<Button>(R.id.editar_foto_ajustar_atual).setOnClickListener {
            // Does nothing while the URL is null or empty.
            fotoAtualUrl?.takeIf { it.isNotEmpty() }?.let { baixarEAbrirAjuste(it) }
        }
    }

    /**
     * POSTs {"token": ...} as JSON to /api/perfil/obter_app.php, reads the UTF-8 body (a blank
     * body becomes "{}"), and requires "ok" to be true. For example, foto_perfil "abc.jpg" gives
     * $baseUrl/uploads/perfis/abc.jpg and shows the adjust button. An empty name shows
     * perfil_default.png and hides the button. Any exception, or "ok" false, loads the default
     * image.
     */
    private fun carregarFotoAtual(token: String) {
        val baseUrl = ApiConfig.getBaseUrl(this)
        Thread {
            try {
                val json = JSONObject().put("token", token).toString()
                val url = java.net.URL("$baseUrl/api/perfil/obter_app.php")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val body = try {
                    java.io.OutputStreamWriter(conn.outputStream).use { it.write(json) }
                    // Reading responseCode makes the request complete before the body is read.
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val root = JSONObject(body.trim())
                if (!root.optBoolean("ok", false)) {
                    runOnUiThread {
                        LogoLoader.loadUrl("$baseUrl/assets/img/perfil_default.png", findViewById<ImageView>(R.id.editar_foto_preview))
                    }
                    return@Thread
                }
                val fotoNome = root.optString("foto_perfil", "").trim()
                val fotoUrl = if (fotoNome.isNotEmpty()) "$baseUrl/uploads/perfis/$fotoNome" else "$baseUrl/assets/img/perfil_default.png"
                val hasFoto = fotoNome.isNotEmpty()
                runOnUiThread {
                    fotoAtualUrl = if (hasFoto) fotoUrl else null
                    findViewById<Button>(R.id.editar_foto_ajustar_atual).visibility = if (hasFoto) View.VISIBLE else View.GONE
                    val preview = findViewById<ImageView>(R.id.editar_foto_preview)
                    LogoLoader.loadUrl(fotoUrl, preview)
                    // Posted so it runs after the current layout pass. The oval uses the view's
                    // width and height, so a square preview is clipped to a circle.
                    preview.post {
                        preview.outlineProvider = object : ViewOutlineProvider() {
                            override fun getOutline(view: View, outline: Outline) {
                                outline.setOval(0, 0, view.width, view.height)
                            }
                        }
                        preview.clipToOutline = true
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    LogoLoader.loadUrl("$baseUrl/assets/img/perfil_default.png", findViewById<ImageView>(R.id.editar_foto_preview))
                }
            }
        }.start()
    }

    /**
     * Creates a timestamped JPEG path in cacheDir and shares it through the
     * "$packageName.fileprovider" authority so the camera app can write to it; the result arrives
     * in takePicture. It is only called once camera permission is held, checked either in onCreate
     * or in requestCameraPermission.
     */
    private fun abrirCamera() {
        val file = File(cacheDir, "foto_perfil_${System.currentTimeMillis()}.jpg")
        fotoFile = file
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        takePicture.launch(uri)
    }
}
