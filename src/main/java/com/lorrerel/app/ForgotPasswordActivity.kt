/*
 * Lets a user request a password reset by sending the typed identifier to the backend and showing
 * the outcome in a status text. onCreate wires the views. The send button checks the input, shows
 * a sending message, then runs enviar on a background thread, since network calls cannot run on
 * the main thread. enviar's pair of success flag and message is posted back to the UI thread,
 * which shows the success string or that message.
 */
package com.lorrerel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        val etIdentificador = findViewById<EditText>(R.id.forgot_identificador)
        val btnSend = findViewById<Button>(R.id.forgot_send_btn)
        val btnBack = findViewById<Button>(R.id.forgot_back_btn)
        val tvStatus = findViewById<TextView>(R.id.forgot_status)
        val authLogo = findViewById<ImageView>(R.id.auth_logo)
        val authFacebook = findViewById<ImageView>(R.id.auth_facebook)
        val authInstagram = findViewById<ImageView>(R.id.auth_instagram)
        LogoLoader.load(this, authLogo)
        authFacebook.setOnClickListener { abrirLink("https://www.facebook.com/samplebrand?locale=pt_BR") }
        authInstagram.setOnClickListener { abrirLink("https://www.instagram.com/sample.brand/") }

        btnSend.setOnClickListener {
            val identificador = etIdentificador.text.toString().trim()
            // A blank or whitespace-only entry stops here and sends no request; for example, "  "
            // trims to empty.
            if (identificador.isEmpty()) {
                tvStatus.text = getString(R.string.forgot_fill_identifier)
                return@setOnClickListener
            }
            tvStatus.text = getString(R.string.forgot_sending)
            // Each click starts its own thread, and the status text is changed only inside
            // runOnUiThread because views must be updated on the main thread.
            Thread {
                val result = enviar(identificador)
                runOnUiThread {
                    tvStatus.text = if (result.first) getString(R.string.forgot_success) else result.second
                }
            }.start()
        }

        btnBack.setOnClickListener { finish() }
    }

    private fun abrirLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Returns (true, "OK") only when the JSON reply has ok true. Otherwise it returns false with a
     * message built from the erro code, or with the network error string when any exception
     * occurs, such as a timeout or a body that is not JSON.
     */
    private fun enviar(identificador: String): Pair<Boolean, String> {
        var conn: HttpURLConnection? = null
        try {
            val baseUrl = ApiConfig.getBaseUrl(this)
            val con = URL("$baseUrl/api/auth/esqueci_senha_app.php").openConnection() as HttpURLConnection
            conn = con
            con.requestMethod = "POST"
            con.setRequestProperty("Content-Type", "application/json")
            con.doOutput = true
            con.connectTimeout = 10000
            con.readTimeout = 10000
            val body = JSONObject()
            body.put("identificador", identificador)
            OutputStreamWriter(con.outputStream).use { it.write(body.toString()) }
            // Reading responseCode completes the request before the body is read. The status
            // itself is never checked; only the JSON ok field decides the result.
            con.responseCode
            val resp = HavokHttp.readResponseBodyUtf8(con)
            con.disconnect()
            val json = JSONObject(resp)
            if (!json.optBoolean("ok", false)) {
                val erro = json.optString("erro", "")
                // Known codes map to localized strings, an unknown non-empty code is shown as it
                // is, and an empty or absent code falls back to the generic message.
                val msg = when (erro) {
                    "CAMPO_VAZIO" -> getString(R.string.forgot_err_empty)
                    "ERRO_INTERNO" -> getString(R.string.forgot_err_internal)
                    else -> if (erro.isEmpty()) getString(R.string.forgot_err_generic) else erro
                }
                return Pair(false, msg)
            }
            return Pair(true, "OK")
        } catch (_: Exception) {
            // conn is set right after opening, so a failure while writing or reading still
            // disconnects.
            conn?.disconnect()
            return Pair(false, getString(R.string.auth_network_error))
        }
    }
}
