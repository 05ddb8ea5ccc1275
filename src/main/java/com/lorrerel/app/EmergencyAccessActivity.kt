/*
 * Signs an operator in with a phone number, an optional name and a token, then sends them to
 * profile completion or the operator home. The enter button posts the fields to the emergency
 * login endpoint on a background thread. On success the returned token and ids are saved to shared
 * preferences, and a second request asks whether the profile is incomplete. Both requests run off
 * the main thread and report back through runOnUiThread, which is where views are updated and
 * activities started.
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

class EmergencyAccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_access)

        val telefoneInput = findViewById<EditText>(R.id.emergency_telefone)
        val nomeInput = findViewById<EditText>(R.id.emergency_nome)
        val tokenInput = findViewById<EditText>(R.id.emergency_token)
        val enterBtn = findViewById<Button>(R.id.emergency_enter_btn)
        val backBtn = findViewById<Button>(R.id.emergency_back_btn)
        val statusText = findViewById<TextView>(R.id.emergency_status)
        val logo = findViewById<ImageView>(R.id.auth_logo)
        val iconFacebook = findViewById<ImageView>(R.id.auth_facebook)
        val iconInstagram = findViewById<ImageView>(R.id.auth_instagram)

        LogoLoader.load(this, logo)

        iconFacebook.setOnClickListener {
            abrirLink("https://www.facebook.com/exampleorg?locale=pt_BR")
        }
        iconInstagram.setOnClickListener {
            abrirLink("https://www.instagram.com/exampleorg/")
        }

        enterBtn.setOnClickListener {
            val telefone = telefoneInput.text.toString().trim()
            val nome = nomeInput.text.toString().trim()
            val token = tokenInput.text.toString().trim()
            // Name may be left blank; only phone and token are required before any request is
            // made.
            if (telefone.isEmpty() || token.isEmpty()) {
                statusText.text = getString(R.string.emergency_fill_phone_token)
                return@setOnClickListener
            }
            // Shown at once because the background request can take up to the connect and read
            // timeouts before a result comes back.
            statusText.text = getString(R.string.emergency_validating)
            Thread {
                val result = entrar(telefone, nome, token)
                runOnUiThread {
                    if (!result.ok) {
                        statusText.text = mensagemErro(result.codigoErro)
                        return@runOnUiThread
                    }
                    // The session is written before routing, so it is already in preferences
                    // whichever screen opens next.
                    salvarSessao(result.token, result.usuarioId, result.jogoId)
                    abrirPosLogin(result.token)
                }
            }.start()
        }

        backBtn.setOnClickListener {
            finish()
        }
    }

    /**
     * Chooses the post-login screen from the profile status; finish() removes this screen so back
     * does not return to the login form.
     */
    private fun abrirPosLogin(token: String) {
        Thread {
            val status = verificarCadastro(token)
            runOnUiThread {
                if (status.incompleto) {
                    startActivity(Intent(this, CompleteCadastroActivity::class.java))
                } else {
                    startActivity(Intent(this, OperatorHomeActivity::class.java))
                }
                finish()
            }
        }.start()
    }

    /**
     * Reports incomplete only when the server answers ok with incompleto true; ok false, bad JSON
     * or any exception yields false, which routes to the operator home.
     */
    private fun verificarCadastro(token: String): PerfilStatus {
        return try {
            val baseUrl = ApiConfig.getBaseUrl(this)
            val url = URL("$baseUrl/api/auth/perfil_status_app.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }
            val payload = JSONObject().apply {
                put("token", token)
            }
            val body = try {
                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                // Reading responseCode makes the connection send the request and fetch the status
                // before the body is read.
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                // Disconnect runs even when writing or reading throws, and the exception still
                // reaches the outer catch.
                conn.disconnect()
            }

            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) {
                return PerfilStatus(false)
            }
            PerfilStatus(json.optBoolean("incompleto", false))
        } catch (_: Exception) {
            PerfilStatus(false)
        }
    }

    private fun abrirLink(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Failures return ok false instead of throwing. A refusal carries the server's erro string as
     * both message and code. Any exception becomes ERRO_REDE with the network error text,
     * including a success reply that lacks token or usuario_id, because getString and getInt
     * throw.
     */
    private fun entrar(telefone: String, nome: String, token: String): EmergencyResult {
        return try {
            val baseUrl = ApiConfig.getBaseUrl(this)
            val url = URL("$baseUrl/api/auth/emergencial_login_app.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }
            val payload = JSONObject().apply {
                put("telefone", telefone)
                put("nome", nome)
                put("token", token)
            }
            val body = try {
                OutputStreamWriter(conn.outputStream).use { it.write(payload.toString()) }
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }

            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) {
                val erro = json.optString("erro", "")
                return EmergencyResult(false, erro, erro, "", 0, 0)
            }
            // jogo_id is optional and defaults to 0, while token and usuario_id are required.
            EmergencyResult(
                true,
                "OK",
                "",
                json.getString("token"),
                json.getInt("usuario_id"),
                json.optInt("jogo_id", 0)
            )
        } catch (_: Exception) {
            EmergencyResult(false, getString(R.string.auth_network_error), "ERRO_REDE", "", 0, 0)
        }
    }

    /**
     * apply() writes asynchronously; tipo marks this session as an operator login.
     */
    private fun salvarSessao(token: String, usuarioId: Int, jogoId: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        prefs.edit()
            .putString("token", token)
            .putInt("usuario_id", usuarioId)
            .putInt("jogo_id", jogoId)
            .putString("tipo", "operador")
            .apply()
    }

    /**
     * Known codes map to string resources; an unknown non-empty code is shown as is, and an empty
     * one falls back to a generic message.
     */
    private fun mensagemErro(codigo: String): String {
        return when (codigo) {
            "TOKEN_INATIVO" -> getString(R.string.emergency_err_token_inactive)
            "TOKEN_EXPIRADO" -> getString(R.string.emergency_err_token_expired)
            "TOKEN_INEXISTENTE" -> getString(R.string.emergency_err_token_invalid)
            "OPERADOR_NAO_ENCONTRADO" -> getString(R.string.emergency_err_phone_not_found)
            "DADOS_INCOMPLETOS" -> getString(R.string.emergency_err_incomplete)
            "ERRO_REDE" -> getString(R.string.auth_network_error)
            else -> if (codigo.isEmpty()) getString(R.string.emergency_err_generic) else codigo
        }
    }
}
