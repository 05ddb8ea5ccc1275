/*
 * Runs the sign-in screen and decides at start-up where the user goes. A locked biometric session
 * is sent to the unlock screen, and a stored token goes straight to the boot layout and
 * HavokPostLogin. Otherwise the form is shown, prefilled from the "havok" preferences: the saved
 * e-mail, the password decrypted with a keystore AES-GCM key, and the last access type. Password
 * login runs a blocking HTTP call on a plain thread, and passkey login runs in a main-thread
 * coroutine. Both hand a LoginResult to aplicarResultadoLogin, which either shows an error or
 * saves the session keys and starts HavokPostLogin.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /** Sign-in service for passkeys; null means the system's (CredentialManager.create). */
    internal var credentialManager: CredentialManager? = null

    /**
     * Runs on the main dispatcher, so passkey coroutines can touch views directly. It is cancelled
     * in onDestroy, so unfinished passkey flows stop at their next suspension point.
     */
    private val uiScope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the locked-session check below, so that check sees whatever state this call
        // leaves.
        HavokBiometricSession.applyBackgroundIdleLock(this)
        if (HavokBiometricSession.hasLockedSession(this)) {
            startActivity(
                Intent(this, BiometricUnlockActivity::class.java).apply {
                    // With CLEAR_TOP plus SINGLE_TOP, an unlock screen already in the task is
                    // reused instead of stacked. finish() then drops this screen from the back
                    // stack.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                },
            )
            finish()
            return
        }
        // A token is only written by salvarSessao, so its presence means a finished login. Both
        // null and "" fall through to the form.
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE)
            .getString("token", null)
        if (!token.isNullOrEmpty()) {
            setContentView(R.layout.activity_havok_boot)
            LogoLoader.load(this, findViewById<ImageView>(R.id.havok_boot_logo))
            // The early return keeps the form code below from running against the boot layout,
            // where its view ids are not inflated.
            HavokPostLogin.start(this)
            return
        }
        setContentView(R.layout.activity_login)

        val emailEdit = findViewById<EditText>(R.id.login_email)
        val senhaEdit = findViewById<EditText>(R.id.login_senha)
        val status = findViewById<TextView>(R.id.login_status)
        val btnLogin = findViewById<Button>(R.id.login_btn)
        val btnCreate = findViewById<Button>(R.id.login_create_btn)
        val btnForgot = findViewById<Button>(R.id.login_forgot_btn)
        val logoView = findViewById<ImageView>(R.id.auth_logo)
        val facebookBtn = findViewById<ImageView>(R.id.auth_facebook)
        val instagramBtn = findViewById<ImageView>(R.id.auth_instagram)
        val tipoRadio = findViewById<RadioGroup>(R.id.login_tipo_acesso)
        val saveCredentials = findViewById<CheckBox>(R.id.login_salvar_credenciais)
        val toggleSenha = findViewById<ImageButton>(R.id.login_senha_toggle)

        LogoLoader.load(this, logoView)
        // Returning true consumes the long press so it does not also count as a click. This is the
        // only way into the server URL dialog, because the server views are hidden at the end of
        // onCreate.
        logoView.setOnLongClickListener {
            mostrarConfigServidor()
            Toast.makeText(this, getString(R.string.login_dev_url_toast), Toast.LENGTH_SHORT).show()
            true
        }

        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE)
        val savedEmail = prefs.getString("saved_email", "") ?: ""
        // A missing or unreadable stored value ends in decifrarSenhaSalva's catch and comes back
        // as "", which leaves the field empty.
        val savedSenha = decifrarSenhaSalva(prefs.getString("saved_senha", "") ?: "")
        val savedCredentials = prefs.getBoolean("save_credentials", false)
        // Any stored value other than "gamemaster", including the "operador" default, selects the
        // operator radio button.
        val lastTipo = prefs.getString("last_tipo_acesso", "operador") ?: "operador"

        if (savedEmail.isNotEmpty()) emailEdit.setText(savedEmail)
        if (savedSenha.isNotEmpty()) senhaEdit.setText(savedSenha)
        saveCredentials.isChecked = savedCredentials
        tipoRadio.check(
            if (lastTipo == "gamemaster") R.id.login_tipo_gm else R.id.login_tipo_operador
        )

        toggleSenha.setOnClickListener {
            val inputType = senhaEdit.inputType
            // This is true while the field masks its text (variation PASSWORD). In that case the
            // field switches to the visible variation, and the icon and description flip to match.
            val isPasswordVisible = (inputType and InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD
            if (isPasswordVisible) {
                senhaEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                toggleSenha.setImageResource(R.drawable.ic_visibility)
                toggleSenha.contentDescription = getString(R.string.auth_hide_password)
            } else {
                senhaEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                toggleSenha.setImageResource(R.drawable.ic_visibility_off)
                toggleSenha.contentDescription = getString(R.string.auth_show_password)
            }
        }

        facebookBtn.setOnClickListener {
            abrirLink("https://www.facebook.com/examplepage?locale=pt_BR")
        }
        instagramBtn.setOnClickListener {
            abrirLink("https://www.instagram.com/example.page/")
        }

        // DONE and GO go through the same click handler as the button, so they get the same
        // validation. Other actions return false so the default handling still runs.
        senhaEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                btnLogin.performClick()
                true
            } else false
        }

        btnLogin.setOnClickListener {
            hideKeyboard()
            // Only the e-mail is trimmed. Spaces around the password are sent as typed.
            val email = emailEdit.text.toString().trim()
            val senha = senhaEdit.text.toString()
            if (email.isEmpty() || senha.isEmpty()) {
                status.text = getString(R.string.login_fill_email_password)
                return@setOnClickListener
            }
            // Only checks that the active network claims internet capability, not that the server
            // can be reached. A failed request later still shows the network error.
            if (!temConexaoInternet()) {
                status.text = getString(R.string.login_no_internet)
                return@setOnClickListener
            }
            status.text = getString(R.string.login_authenticating)
            // The access type is read here on the UI thread before the worker starts. The
            // checkbox, in contrast, is read inside runOnUiThread, when the request finishes.
            val tipoEscolhidoUi = if (tipoRadio.checkedRadioButtonId == R.id.login_tipo_gm) "gamemaster" else "operador"

            // A plain thread, because login() blocks on HttpURLConnection. runOnUiThread is needed
            // because aplicarResultadoLogin writes views and starts activities. The thread is not
            // tied to the activity lifecycle.
            Thread {
                val res = login(email, senha, tipoEscolhidoUi)
                runOnUiThread {
                    aplicarResultadoLogin(
                        res = res,
                        tipoEscolhidoUi = tipoEscolhidoUi,
                        email = email,
                        senha = senha,
                        salvarCredenciais = saveCredentials.isChecked,
                        status = status,
                    )
                }
            }.start()
        }

        btnCreate.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        btnForgot.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        findViewById<Button>(R.id.login_emergency_btn).setOnClickListener {
            startActivity(Intent(this, EmergencyAccessActivity::class.java))
        }
        // Passkeys use the e-mail (and, to register, the password) already typed in the form.
        fun credentials() = credentialManager ?: CredentialManager.create(this)
        // Uses the same type rule as the login button. The result goes through
        // aplicarResultadoLogin, so session saving and game choice behave the same as for password
        // login.
        findViewById<Button>(R.id.login_passkey_btn).setOnClickListener {
            val tipo = if (tipoRadio.checkedRadioButtonId == R.id.login_tipo_gm) "gamemaster" else "operador"
            val email = emailEdit.text.toString().trim()
            uiScope.launch {
                val res = PasskeyWebAuthnHelper.loginWithPasskey(this@LoginActivity, credentials(), PasskeyWebAuthnHelper.baseUrl(this@LoginActivity), email, tipo)
                // The current password field text is passed along. aplicarResultadoLogin stores it
                // only on success with the checkbox on.
                aplicarResultadoLogin(res, tipo, email, senhaEdit.text.toString(), saveCredentials.isChecked, status)
            }
        }
        findViewById<Button>(R.id.login_passkey_register_btn).setOnClickListener {
            uiScope.launch {
                val (ok, msg) = PasskeyWebAuthnHelper.registerPasskey(this@LoginActivity, credentials(), PasskeyWebAuthnHelper.baseUrl(this@LoginActivity), emailEdit.text.toString(), senhaEdit.text.toString())
                // On failure, the status shows whatever message the helper returned.
                status.text = if (ok) getString(R.string.login_passkey_registered) else msg
            }
        }

        // Seleção de servidor oculta na tela de login.
        findViewById<View>(R.id.login_servidor_atual).visibility = View.GONE
        findViewById<View>(R.id.login_config_servidor).visibility = View.GONE
    }

    override fun onDestroy() {
        // Cancelled before super so no passkey coroutine resumes into a destroyed activity.
        uiScope.cancel()
        super.onDestroy()
    }

    private fun mostrarConfigServidor() {
        // When no base URL is stored (blank), the dialog starts with the built-in default address.
        val urlAtual = ApiConfig.getBaseUrl(this).ifBlank { "https://app.example" }
        val edit = android.widget.EditText(this).apply {
            setText(urlAtual)
            hint = getString(R.string.login_server_url_hint)
            setPadding(48, 32, 48, 32)
            minWidth = 400
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.login_server_url_title))
            .setMessage(getString(R.string.login_server_url_message))
            .setView(edit)
            .setPositiveButton(getString(R.string.auth_save)) { _, _ ->
                val url = edit.text.toString().trim().trimEnd('/')
                // Blank input is ignored and keeps the current server, with no message.
                if (url.isNotEmpty()) {
                    ApiConfig.setBaseUrl(this, url)
                    Toast.makeText(this, getString(R.string.login_server_toast, url), Toast.LENGTH_LONG).show()
                    findViewById<TextView>(R.id.login_status).text = getString(R.string.login_server_changed)
                }
            }
            .setNeutralButton(getString(R.string.login_server_production_btn)) { _, _ ->
                ApiConfig.clearCustomBaseUrl(this)
                Toast.makeText(this, getString(R.string.login_server_production_toast), Toast.LENGTH_SHORT).show()
                findViewById<TextView>(R.id.login_status).text = getString(R.string.login_server_production_status)
            }
            .setNegativeButton(getString(R.string.auth_cancel), null)
        dialog.showWithHavokMapStyle()
    }

    private fun hideKeyboard() {
        // Quietly does nothing if the input service is unavailable.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        val focused = currentFocus
        // When nothing has focus, the e-mail field supplies the token. Any view in the window
        // yields the same window token.
        val token = focused?.windowToken ?: findViewById<EditText>(R.id.login_email).windowToken
        imm.hideSoftInputFromWindow(token, 0)
    }

    private fun temConexaoInternet(): Boolean {
        // Each missing piece (service, active network, capabilities) counts as offline.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun aplicarResultadoLogin(
        res: LoginResult,
        tipoEscolhidoUi: String,
        email: String,
        senha: String,
        salvarCredenciais: Boolean,
        status: TextView
    ) {
        if (!res.ok) {
            // This code opens the confirmation dialog. "CONFIRMACAO_PENDENTE" below only shows a
            // message.
            if (res.msg == "CONTA_PENDENTE_CONFIRMACAO") {
                mostrarPendenteConfirmacao(email.trim())
                status.text = getString(R.string.login_pending_account)
                return
            }
            // res.msg is either the server's "erro" code or a localized text built in login().
            // Anything not listed, including those local texts, goes to HavokApiErrors.message.
            status.text = when (res.msg) {
                "TIPO_INVALIDO" -> getString(R.string.login_err_invalid_type)
                "PERFIL_GM" -> getString(R.string.login_err_invalid_profile)
                "PERFIL_OP" -> getString(R.string.login_err_invalid_profile)
                "USUARIO_NAO_ENCONTRADO" -> getString(R.string.login_err_user_not_found)
                "SENHA_INVALIDA" -> getString(R.string.login_err_bad_password)
                "CONFIRMACAO_PENDENTE" -> getString(R.string.login_err_confirm_email)
                "CAMPOS_VAZIOS" -> getString(R.string.login_err_empty_fields)
                "RATE_LIMIT_LOGIN" -> getString(R.string.login_err_rate_limit)
                "USUARIO_INATIVO" -> getString(R.string.login_err_inactive)
                else -> HavokApiErrors.message(this, res.msg)
            }
            return
        }

        // Saved after any success and before the staff check, so a refused staff login still
        // remembers the type and credentials.
        salvarUltimoTipoEAcredenciais(tipoEscolhidoUi, email, senha, salvarCredenciais)

        val tipoContaUi = res.tipo
        // Staff accounts get a message and no session. The token returned by the server is
        // discarded.
        if (tipoContaUi == "staff") {
            status.text = getString(R.string.login_err_staff_qr)
            return
        }
        // A game-master choice saves jogo_id 0 and type "gamemaster", ignoring res.tipo and the
        // games list.
        if (tipoEscolhidoUi == "gamemaster") {
            salvarSessao(res.token, res.usuarioId, 0, "gamemaster")
            HavokPostLogin.start(this)
            return
        }
        // No games: jogo_id is 0 and the type comes from the server's "tipo" (default "operador").
        if (res.jogos.isEmpty()) {
            salvarSessao(res.token, res.usuarioId, 0, tipoContaUi)
            HavokPostLogin.start(this)
            return
        }
        // A single game is chosen without asking, and its entradaComo becomes the stored type.
        if (res.jogos.size == 1) {
            val single = res.jogos[0]
            salvarSessao(res.token, res.usuarioId, single.id, single.entradaComo)
            HavokPostLogin.start(this)
            return
        }
        // Two or more games: the user picks one, and nothing is saved until then.
        escolherJogo(res)
    }

    private fun escolherJogo(res: LoginResult) {
        // Only "mercenario" gets the mercenary suffix. Any other entradaComo is labelled as
        // operator.
        val labels = res.jogos.map { jogo ->
            val papel = if (jogo.entradaComo == "mercenario") {
                getString(R.string.login_game_suffix_mercenary)
            } else {
                getString(R.string.login_game_suffix_operator)
            }
            "${jogo.nome}$papel"
        }.toTypedArray()
        // Not cancelable, so the session is only saved through a pick. Back and outside taps
        // cannot dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.login_select_game))
            .setItems(labels) { _, i ->
                val jogo = res.jogos[i]
                salvarSessao(res.token, res.usuarioId, jogo.id, jogo.entradaComo)
                HavokPostLogin.start(this)
            }
            .setCancelable(false)
        dialog.showWithHavokMapStyle()
    }

    private fun salvarSessao(token: String, usuarioId: Int, jogoId: Int, tipo: String = "operador") {
        getSharedPreferences("havok", Context.MODE_PRIVATE)
            .edit()
            .putString("token", token)
            .putInt("usuario_id", usuarioId)
            .putInt("jogo_id", jogoId)
            .putString("tipo", tipo)
            .apply()
    }

    private fun salvarUltimoTipoEAcredenciais(
        tipoEscolhido: String,
        email: String,
        senha: String,
        salvar: Boolean
    ) {
        // One editor and one apply(), so the type, the flag and the credentials are written
        // together. apply() persists on a background thread.
        val prefs = getSharedPreferences("havok", Context.MODE_PRIVATE).edit()
        prefs.putString("last_tipo_acesso", tipoEscolhido)
        prefs.putBoolean("save_credentials", salvar)
        if (salvar) {
            prefs.putString("saved_email", email)
            // The password is kept only encrypted under a keystore key; without a keystore it is not kept.
            val senhaCifrada = cifrarSenhaSalva(senha)
            // If encryption fails, any older ciphertext is removed so it does not stay beside the
            // newly saved e-mail.
            if (senhaCifrada != null) prefs.putString("saved_senha", senhaCifrada) else prefs.remove("saved_senha")
        } else {
            prefs.remove("saved_email")
            prefs.remove("saved_senha")
        }
        prefs.apply()
    }

    /** The AES-GCM key of the saved password, kept in the Android keystore (made on first use). */
    private fun chaveSenhaSalva(): SecretKey {
        val alias = "havok_saved_password_aes"
        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return kg.generateKey()
    }

    /** IV followed by ciphertext, in Base64; null when the keystore can't encrypt. */
    private fun cifrarSenhaSalva(senha: String): String? = try {
        // init without parameters lets the provider generate a fresh IV each call, read back
        // through c.iv.
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, chaveSenhaSalva()) }
        // The output is the IV, then the ciphertext with its 16-byte GCM tag appended. A 5-byte
        // password gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
        Base64.encodeToString(c.iv + c.doFinal(senha.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    } catch (_: Exception) {
        null
    }

    /** The saved password, or "" when none is saved or it can't be decrypted. */
    private fun decifrarSenhaSalva(salva: String): String = try {
        val b = Base64.decode(salva, Base64.NO_WRAP)
        // The first 12 bytes are taken as the IV, and the 128-bit tag length matches what
        // encryption produced.
        val spec = GCMParameterSpec(128, b, 0, 12)
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, chaveSenhaSalva(), spec) }
        // The rest is ciphertext plus tag. doFinal checks the tag and throws on a wrong key or
        // changed data, which the catch turns into "".
        String(c.doFinal(b, 12, b.size - 12), Charsets.UTF_8)
    } catch (_: Exception) {
        ""
    }

    /**
     * Blocks on network I/O, so it must run off the main thread. Every failure returns ok=false
     * with an empty token, user 0, no games and type "operador".
     */
    private fun login(email: String, senha: String, tipoAcesso: String): LoginResult {
        return try {
            val base = ApiConfig.getBaseUrl(this)
            val url = URL("$base/api/auth/login_app.php")
            val conn = url.openConnection() as HttpURLConnection
            val responseText = try {
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val body = JSONObject()
                body.put("email", email)
                body.put("senha", senha)
                body.put("tipo_acesso", tipoAcesso)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                // Reading responseCode completes the request, but the status is never checked.
                // Success depends only on the JSON "ok" field.
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                // Disconnect runs even when writing or reading throws. The exception then reaches
                // the outer catch.
                conn.disconnect()
            }

            if (responseText.isBlank()) {
                return LoginResult(false, getString(R.string.login_err_empty_response), "", 0, emptyList(), "operador")
            }
            val json = try {
                JSONObject(responseText)
            } catch (e: Exception) {
                return LoginResult(false, getString(R.string.login_err_invalid_json), "", 0, emptyList(), "operador")
            }

            // A missing "ok" counts as failure. A missing "erro" falls back to the generic failure
            // text.
            if (!json.optBoolean("ok", false)) {
                val erro = json.optString("erro", getString(R.string.login_err_failed))
                return LoginResult(false, erro, "", 0, emptyList(), "operador")
            }

            // "token" and "usuario_id" are required: if either is missing, getString/getInt throws
            // and the user sees the network error text.
            val token = json.getString("token")
            val usuarioId = json.getInt("usuario_id")
            val tipoUsuario = json.optString("tipo", "operador")
            // A missing "jogos" array behaves like an empty list, which aplicarResultadoLogin
            // treats as no games.
            val jogosArr = json.optJSONArray("jogos") ?: JSONArray()
            val jogos = mutableListOf<JogoItem>()
            for (i in 0 until jogosArr.length()) {
                // Each entry must be an object with an integer "id", or the whole login fails
                // through the outer catch. "nome" and "entrada_como" have defaults.
                val o = jogosArr.getJSONObject(i)
                jogos.add(
                    JogoItem(
                        id = o.getInt("id"),
                        nome = o.optString("nome", ""),
                        entradaComo = o.optString("entrada_como", "operador")
                    )
                )
            }
            LoginResult(true, "OK", token, usuarioId, jogos, tipoUsuario)
        } catch (e: Exception) {
            // Network, timeout and parse errors all end here with the same message.
            LoginResult(false, getString(R.string.auth_network_error), "", 0, emptyList(), "operador")
        }
    }

    private fun abrirLink(url: String) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
        startActivity(intent)
    }

    private fun mostrarPendenteConfirmacao(email: String) {
        // Resend and enter-code each lead to their own network call, and both use the e-mail typed
        // at login.
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.login_pending_title))
            .setMessage(getString(R.string.login_pending_message))
            .setPositiveButton(getString(R.string.login_resend_code)) { _, _ -> reenviarCodigo(email) }
            .setNeutralButton(getString(R.string.login_enter_code)) { _, _ -> digitarCodigoConfirmacao(email) }
            .setNegativeButton(getString(R.string.auth_close), null)
        dialog.showWithHavokMapStyle()
    }

    private fun reenviarCodigo(email: String) {
        val status = findViewById<TextView>(R.id.login_status)
        status.text = getString(R.string.login_resending)
        // The blocking request runs on its own thread, and the status and toast are set back on
        // the UI thread.
        Thread {
            val ok = reenviarCodigoApi(email)
            runOnUiThread {
                status.text = if (ok) getString(R.string.login_code_resent) else getString(R.string.login_resend_failed)
                if (ok) Toast.makeText(this, getString(R.string.login_code_resent_toast), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    /**
     * Same request pattern as login(). Any exception, including a blank or non-JSON body, gives
     * false.
     */
    private fun reenviarCodigoApi(email: String): Boolean {
        return try {
            val base = ApiConfig.getBaseUrl(this)
            val conn = URL("$base/api/auth/reenviar_codigo_app.php").openConnection() as HttpURLConnection
            val text = try {
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val body = JSONObject().apply { put("email", email) }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            // Only the body's "ok" field decides the result. The HTTP status is not looked at.
            JSONObject(text).optBoolean("ok", false)
        } catch (_: Exception) {
            false
        }
    }

    private fun digitarCodigoConfirmacao(email: String) {
        val editCodigo = EditText(this).apply {
            // The hint shows six digits. maxEms only limits the field's width, and the length is
            // checked when confirming.
            hint = "000000"
            setPadding(48, 32, 48, 32)
            maxEms = 6
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.login_code_title))
            .setMessage(getString(R.string.login_code_message))
            .setView(editCodigo)
            .setPositiveButton(getString(R.string.auth_confirm)) { _, _ ->
                val codigo = editCodigo.text.toString().trim()
                // Requires exactly six characters after trimming; digits are not checked. The
                // dialog still closes, so the user must reopen it to retry.
                if (codigo.length != 6) {
                    Toast.makeText(this, getString(R.string.login_code_invalid_length), Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val status = findViewById<TextView>(R.id.login_status)
                status.text = getString(R.string.login_confirming)
                Thread {
                    // A confirmed account is not logged in here. The user still has to press the
                    // login button.
                    val ok = confirmarCodigoApi(email, codigo)
                    runOnUiThread {
                        if (ok) {
                            status.text = getString(R.string.login_account_confirmed)
                            Toast.makeText(this, getString(R.string.login_account_confirmed_toast), Toast.LENGTH_LONG).show()
                        } else {
                            status.text = getString(R.string.login_code_invalid)
                            Toast.makeText(this, getString(R.string.login_code_invalid_toast), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .setNegativeButton(getString(R.string.auth_cancel), null)
        dialog.showWithHavokMapStyle()
    }

    /**
     * Same request pattern as reenviarCodigoApi, with the code added to the body. Any exception or
     * a missing "ok" gives false.
     */
    private fun confirmarCodigoApi(email: String, codigo: String): Boolean {
        return try {
            val base = ApiConfig.getBaseUrl(this)
            val conn = URL("$base/api/auth/confirmar_codigo_app.php").openConnection() as HttpURLConnection
            val text = try {
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                val body = JSONObject().apply {
                    put("email", email)
                    put("codigo", codigo)
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            JSONObject(text).optBoolean("ok", false)
        } catch (_: Exception) {
            false
        }
    }
}
