/*
 * Runs a support screen where the user can open a WhatsApp chat, start an e-mail, or send a name,
 * e-mail and message form to the backend as JSON. enviarFormulario checks the fields on the UI
 * thread, posts them on a background thread, and then returns the result to the UI thread. There,
 * mostrarMensagem shows the result in a status banner. The enviando flag and the disabled send
 * button allow only one request at a time, and both are reset on the success and failure paths.
 */
package com.lorrerel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class OperatorSuporteActivity : HavokBaseActivity() {

    companion object {
        private const val TELEFONE = "11900000000"
        private const val EMAIL_SUPORTE = "contato@suporte.example"
    }

    private lateinit var msgText: TextView
    private lateinit var nomeInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var mensagemInput: EditText
    private lateinit var enviarBtn: Button
    /**
     * Set when a send starts and cleared when its result is posted back. It is only touched on the
     * UI thread, so taps made during a send are ignored.
     */
    private var enviando = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_suporte)
        msgText = findViewById(R.id.suporte_msg)
        nomeInput = findViewById(R.id.suporte_nome)
        emailInput = findViewById(R.id.suporte_email_input)
        mensagemInput = findViewById(R.id.suporte_mensagem)
        enviarBtn = findViewById(R.id.suporte_btn_enviar)

        val backBtn = findViewById<ImageButton>(R.id.suporte_back)
        val gmailBtn = findViewById<TextView>(R.id.suporte_telefone)
        val emailTxt = findViewById<TextView>(R.id.suporte_email)

        backBtn.setOnClickListener { finish() }

        gmailBtn.text = "11 90000-0000"
        // This view and the WhatsApp button at the end open the same chat link through
        // ACTION_VIEW, so the system picks the app that handles it.
        gmailBtn.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/5511900000000")))
        }

        emailTxt.text = EMAIL_SUPORTE
        emailTxt.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:$EMAIL_SUPORTE")))
        }

        enviarBtn.setOnClickListener { enviarFormulario() }
        findViewById<Button>(R.id.suporte_whatsapp_btn).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/5511900000000")))
        }
    }

    /**
     * One view serves both outcomes: success gets the ok background and the accent colour, and
     * failure gets the error background and dark red. It is made visible again because each new
     * send hides it.
     */
    private fun mostrarMensagem(texto: String, sucesso: Boolean) {
        msgText.text = texto
        msgText.setBackgroundResource(
            if (sucesso) R.drawable.bg_suporte_msg_ok else R.drawable.bg_suporte_msg_erro
        )
        msgText.setTextColor(
            ContextCompat.getColor(
                this,
                if (sucesso) R.color.havok_accent else android.R.color.holo_red_dark
            )
        )
        msgText.visibility = View.VISIBLE
    }

    /**
     * Fields are trimmed first, so input of only spaces counts as empty. Checks then run in order
     * and stop at the first failure, so an empty name plus a malformed e-mail reports only the
     * name.
     */
    private fun enviarFormulario() {
        val nome = nomeInput.text?.toString()?.trim().orEmpty()
        val email = emailInput.text?.toString()?.trim().orEmpty()
        val mensagem = mensagemInput.text?.toString()?.trim().orEmpty()

        if (nome.isEmpty()) {
            mostrarMensagem("Preencha o nome.", false)
            return
        }
        if (email.isEmpty()) {
            mostrarMensagem("Preencha o e-mail.", false)
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mostrarMensagem("E-mail inválido.", false)
            return
        }
        if (mensagem.isEmpty()) {
            mostrarMensagem("Preencha a mensagem.", false)
            return
        }
        // This check comes after validation, so invalid input still shows its error while a send
        // is pending.
        if (enviando) return

        enviando = true
        enviarBtn.isEnabled = false
        msgText.visibility = View.GONE

        // The request uses the trimmed values captured above, so edits made during the send don't
        // change what is posted.
        Thread {
            try {
                val prefs = getSharedPreferences("havok", MODE_PRIVATE)
                val token = prefs.getString("token", null).orEmpty()
                val base = ApiConfig.getBaseUrl(this)
                val conn = (URL("$base/api/suporte/contato_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 20000
                }
                val body = JSONObject().apply {
                    put("token", token)
                    put("nome", nome)
                    put("email", email)
                    put("mensagem", mensagem)
                }
                val responseBody = try {
                    conn.outputStream.use { os -> os.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode completes the request before the body is read. The
                    // finally block disconnects even if writing or reading throws.
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }

                // These defaults make an unparseable body, or one without "ok": true, a failure
                // with the generic text. A server "erro" field replaces that text, so
                // {"ok":false,"erro":"X"} shows X.
                var ok = false
                var erro = "Não foi possível enviar."
                try {
                    val json = JSONObject(responseBody.trim())
                    ok = json.optBoolean("ok", false)
                    erro = json.optString("erro", erro)
                } catch (_: Exception) {}

                // Fields are cleared only on success, so after a failure the user can correct the
                // input and resend.
                runOnUiThread {
                    enviando = false
                    enviarBtn.isEnabled = true
                    if (ok) {
                        mostrarMensagem("Mensagem enviada com sucesso. Obrigado. Entraremos em contacto em breve.", true)
                        nomeInput.text?.clear()
                        emailInput.text?.clear()
                        mensagemInput.text?.clear()
                    } else {
                        mostrarMensagem(erro, false)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    enviando = false
                    enviarBtn.isEnabled = true
                    mostrarMensagem("Falha de ligação. Tente novamente ou use o WhatsApp.", false)
                }
            }
        }.start()
    }
}
