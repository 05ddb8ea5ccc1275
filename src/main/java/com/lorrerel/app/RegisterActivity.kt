/*
 * Runs the account sign-up screen: it wires the form fields, five live password-rule indicators,
 * two external profile links and a back button, then posts the form to the server as JSON.
 * Watchers on the password and confirmation fields re-check the rules on every edit. The submit
 * button is enabled only when all rules pass and both fields match. A background thread asks the
 * server whether captcha is active and shows the site-registration button if it is. On submit,
 * local checks run first; the network call runs off the UI thread and its success flag and message
 * are applied back on the UI thread.
 */
package com.lorrerel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val nome = findViewById<EditText>(R.id.register_nome)
        val email = findViewById<EditText>(R.id.register_email)
        val telefone = findViewById<EditText>(R.id.register_telefone)
        val senha = findViewById<EditText>(R.id.register_senha)
        val confirmar = findViewById<EditText>(R.id.register_confirmar)
        val btn = findViewById<Button>(R.id.register_btn)
        val btnSite = findViewById<Button>(R.id.register_btn_site)
        val btnVoltar = findViewById<Button>(R.id.register_back_btn)
        val status = findViewById<TextView>(R.id.register_status)
        val logo = findViewById<ImageView>(R.id.auth_logo)
        LogoLoader.load(this, logo)
        // The register_servidor view is hidden every time this screen is created, so it never
        // shows here.
        findViewById<View>(R.id.register_servidor).visibility = View.GONE
        
        val facebook = findViewById<ImageView>(R.id.auth_facebook)
        val instagram = findViewById<ImageView>(R.id.auth_instagram)
        facebook.setOnClickListener { abrirLink("https://www.facebook.com/example.brand?locale=pt_BR") }
        instagram.setOnClickListener { abrirLink("https://www.instagram.com/example.brand/") }

        val checkLen = findViewById<TextView>(R.id.check_len)
        val checkMin = findViewById<TextView>(R.id.check_min)
        val checkMai = findViewById<TextView>(R.id.check_mai)
        val checkNum = findViewById<TextView>(R.id.check_num)
        val checkSym = findViewById<TextView>(R.id.check_sym)

        // Colors an indicator with the accent color when its rule holds and the muted color
        // otherwise.
        fun setCheck(tv: TextView, valid: Boolean) {
            tv.setTextColor(getColor(if (valid) R.color.havok_accent else R.color.havok_text_muted))
        }

        // Checks each rule over the whole current password and repaints all five indicators. For
        // example, "Abcdef1!" passes every rule: it has 8 characters, lowercase letters, an
        // uppercase 'A', the digit '1', and '!'. "Abcdefgh" fails the digit and symbol rules.
        fun validarSenha(): Boolean {
            val s = senha.text.toString()
            val lenOk = s.length >= 8
            val minOk = s.any { it.isLowerCase() }
            val maiOk = s.any { it.isUpperCase() }
            val numOk = s.any { it.isDigit() }
            // Any character that is not a letter or digit counts as a symbol, so a space also
            // satisfies this rule.
            val symOk = s.any { !it.isLetterOrDigit() }

            setCheck(checkLen, lenOk)
            setCheck(checkMin, minOk)
            setCheck(checkMai, maiOk)
            setCheck(checkNum, numOk)
            setCheck(checkSym, symOk)

            return lenOk && minOk && maiOk && numOk && symOk
        }

        // Calling validarSenha here also repaints the indicators. Two empty fields count as
        // matching, but they still fail the length rule.
        fun validarTudo(): Boolean {
            val senhaValida = validarSenha()
            val senhasIguais = senha.text.toString() == confirmar.text.toString()
            return senhaValida && senhasIguais
        }

        fun atualizarBotao() {
            btn.isEnabled = validarTudo()
        }

        // Only the password and confirmation fields are watched. Name, email and phone do not
        // affect whether the button is enabled; they are checked only on click.
        senha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { atualizarBotao() }
        })

        confirmar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { atualizarBotao() }
        })

        // Runs once before any typing, so the indicators start muted and the button starts
        // disabled.
        atualizarBotao()

        // Show the site registration button only when the server reports the captcha as active
        Thread {
            // Any exception is swallowed, which leaves the site button hidden.
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/auth/turnstile_config.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestMethod("GET")
                conn.setConnectTimeout(8000)
                conn.setReadTimeout(8000)
                val resp = try {
                    val code = conn.getResponseCode()
                    // A non-2xx status becomes an empty JSON object, so "ativo" defaults to false
                    // and the button stays hidden.
                    if (code in 200..299) HavokHttp.readResponseBodyUtf8(conn) else "{}"
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(resp)
                val ativo = json.optBoolean("ativo", false)
                // The visibility change is posted to the UI thread because views cannot be touched
                // from this worker thread.
                runOnUiThread { if (ativo) btnSite.visibility = View.VISIBLE }
            } catch (_: Exception) {}
        }.start()

        // Opens a copy screen holding the web registration URL built from the configured base
        // address.
        btnSite.setOnClickListener {
            val base = ApiConfig.getBaseUrl(this).trimEnd('/')
            HavokUrlCopyActivity.start(
                this,
                getString(R.string.register_site_title),
                getString(R.string.register_site_message),
                "$base/auth/registrar.php",
            )
        }

        // The checks run in order: empty fields, email format, then password rules. The first
        // failure writes its message to status and returns without sending a request.
        btn.setOnClickListener {
            val nomeVal = nome.text.toString().trim()
            val emailVal = email.text.toString().trim()
            val telefoneVal = telefone.text.toString().trim()
            // Unlike the other fields, the password is not trimmed, so leading and trailing spaces
            // count toward its rules.
            val senhaVal = senha.text.toString()
            val confirmarVal = confirmar.text.toString()

            if (nomeVal.isEmpty() || emailVal.isEmpty() || telefoneVal.isEmpty() || senhaVal.isEmpty() || confirmarVal.isEmpty()) {
                status.text = getString(R.string.register_fill_all)
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(emailVal).matches()) {
                status.text = getString(R.string.register_invalid_email)
                return@setOnClickListener
            }
            // A mismatch between the password and its confirmation also fails here and shows the
            // weak-password message.
            if (!validarTudo()) {
                status.text = getString(R.string.register_weak_password)
                return@setOnClickListener
            }

            status.text = getString(R.string.register_in_progress)
            // The blocking request runs on a worker thread. On success the login screen is started
            // and this activity finishes, so Back does not return to the form.
            Thread {
                val result = registrar(nomeVal, emailVal, telefoneVal, senhaVal, confirmarVal)
                runOnUiThread {
                    if (!result.first) {
                        status.text = result.second
                    } else {
                        status.text = getString(R.string.register_success)
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                }
            }.start()
        }

        btnVoltar.setOnClickListener { finish() }
    }

    /**
     * Sends the registration and returns a pair of a success flag and a message. The message is
     * empty on success and localized otherwise. Any exception, including a body that is not JSON,
     * becomes the generic network-error message.
     */
    private fun registrar(
        nome: String,
        email: String,
        telefone: String,
        senha: String,
        confirmar: String
    ): Pair<Boolean, String> {
        return try {
            val base = ApiConfig.getBaseUrl(this)
            val url = URL("$base/api/auth/registrar_app.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            // Output must be enabled before the JSON body can be written to the request stream.
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            val body = JSONObject().apply {
                put("nome", nome)
                put("email", email)
                put("telefone", telefone)
                put("senha", senha)
                put("confirmar_senha", confirmar)
            }

            val respText = try {
                OutputStreamWriter(conn.getOutputStream()).use { it.write(body.toString()) }

                // Reading the response code completes the request, but the status itself is not
                // checked. Success is decided only by the JSON "ok" field.
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(respText)
            if (!json.optBoolean("ok", false)) {
                // A missing "erro" field yields an empty string, which falls through to the else
                // branch.
                val code = json.optString("erro", "")
                // Known server codes map to local strings. Any other code goes to
                // HavokApiErrors.message along with the server's "mensagem", or null when it is
                // absent.
                val msg = when (code) {
                    "CAMPOS_VAZIOS" -> getString(R.string.register_fill_all)
                    "EMAIL_DESCARTAVEL" -> getString(R.string.register_err_disposable_email)
                    "EMAIL_EXISTE" -> getString(R.string.register_err_email_exists)
                    "TELEFONE_INVALIDO" -> getString(R.string.register_err_invalid_phone)
                    "TELEFONE_EXISTE" -> getString(R.string.register_err_phone_exists)
                    "SENHAS_DIFERENTES" -> getString(R.string.register_err_password_mismatch)
                    "SENHA_FRACA" -> getString(R.string.register_err_weak_password)
                    "RATE_LIMIT" -> getString(R.string.register_err_rate_limit)
                    "CAPTCHA_REQUIRED" -> getString(R.string.register_err_captcha_required)
                    "TURNSTILE_INVALID" -> getString(R.string.register_err_turnstile)
                    "CONTA_GM_LOGIN" -> getString(R.string.register_err_gm_use_login)
                    "BANCO_DESATUALIZADO" -> getString(R.string.register_err_db_outdated)
                    "ERRO_INTERNO" -> getString(R.string.register_err_internal)
                    else -> HavokApiErrors.message(this, code, json.optString("mensagem", null))
                }
                Pair(false, msg)
            } else {
                Pair(true, "")
            }
        } catch (_: Exception) {
            Pair(false, getString(R.string.auth_network_error))
        }
    }

    private fun abrirLink(url: String) {
        // Hands the URL to whatever app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
}
