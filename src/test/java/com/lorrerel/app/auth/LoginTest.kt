/*
 * Drives LoginActivity through its views against the test server, checking where each sign-in
 * leads and what it leaves in the havok preferences. The tests cover a saved token skipping the
 * form, routing by role and by game, encrypted saved credentials and the password eye. They also
 * cover error messages, a pending account's code dialog and the long press on the logo that
 * changes the server base URL. Dialogs are read with dialogo() and pressed with clicar(), which
 * idles the main looper so each click takes effect before the next check.
 */
package com.lorrerel.app.auth

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.lorrerel.app.ApiConfig
import com.lorrerel.app.ComandoHomeActivity
import com.lorrerel.app.CompleteCadastroActivity
import com.lorrerel.app.GamemasterRegraHelper
import com.lorrerel.app.GmHomeActivity
import com.lorrerel.app.LoginActivity
import com.lorrerel.app.OperadorRegraHelper
import com.lorrerel.app.OperatorHomeActivity
import com.lorrerel.app.R
import java.security.Security
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Jobs 1-4 of the sign-in issue: start, log in and routing by role, pending confirmation, server URL. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AuthTestSupport() {
    /**
     * Read fresh on each access; this is the file the session is checked in.
     */
    private val prefs get() = app.getSharedPreferences("havok", Context.MODE_PRIVATE)

    /**
     * Launches with the package's launcher intent and fills both fields without submitting, so
     * each test chooses how to submit.
     */
    private fun login(email: String, senha: String = "Senha#123"): LoginActivity {
        val a = launch(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        a.findViewById<EditText>(R.id.login_email).setText(email)
        a.findViewById<EditText>(R.id.login_senha).setText(senha)
        return a
    }

    private fun status(a: LoginActivity) = texto(a, R.id.login_status)

    /**
     * A stored token makes the launch show the boot logo instead of the form and hand over at once
     * to the post-login route.
     */
    @Test
    fun comTokenGuardadoMostraOBootESegueParaOPosLogin() {
        registerOperator("op@teste.com")
        val s = loginJson("op@teste.com")
        // The account's profile was never completed, so the route ends on the profile form.
        prefs.edit().putString("token", s.getString("token")).putInt("usuario_id", s.getInt("usuario_id")).putString("tipo", "operador").apply()

        val a = launch(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertNotNull(a.findViewById<ImageView>(R.id.havok_boot_logo).drawable)
        assertNull(a.findViewById<View>(R.id.login_email))
        assertEquals(CompleteCadastroActivity::class.java.name, nextStarted().component?.className)
        // The login screen finishes itself after handing over.
        assertTrue(a.isFinishing)
    }

    @Test
    fun operadorComPerfilCompletoEntraPeloImeEGuardaCredenciais() {
        registerOperator("op@teste.com")
        completarCadastro(loginJson("op@teste.com").getString("token"))
        val a = login("op@teste.com")
        a.findViewById<CheckBox>(R.id.login_salvar_credenciais).isChecked = true
        // The IME done action on the password field submits the form just as the button does.
        a.findViewById<EditText>(R.id.login_senha).onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertEquals(OperatorHomeActivity::class.java.name, nextStarted().component?.className)
        assertEquals("op@teste.com", prefs.getString("saved_email", null))
        assertEquals("operador", prefs.getString("tipo", null))
        // operador_regra was fetched: the stand-in answers unpaid.
        assertTrue(prefs.getBoolean(OperadorRegraHelper.PREFS_OP_TRIAL_ENCERRADO, false))
    }

    @Test
    fun aSenhaGuardadaFicaCifradaEVoltaAoCampo() {
        // The password is encrypted with a key from the in-memory AndroidKeyStore provider. The
        // provider is added only for this test and removed in finally, even when an assertion
        // fails.
        val keystore = KeystoreStandIn()
        Security.addProvider(keystore)
        try {
            registerOperator("op@teste.com")
            val a = login("op@teste.com")
            a.findViewById<CheckBox>(R.id.login_salvar_credenciais).isChecked = true
            a.findViewById<View>(R.id.login_btn).performClick()
            nextStarted()
            // The stored value must not contain the password in plain text.
            assertFalse(prefs.getString("saved_senha", "")!!.contains("Senha#123"))
            // With no token, the next launch shows the form, which is then refilled from the saved
            // credentials.
            prefs.edit().remove("token").apply()
            val b = launch(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            assertEquals("Senha#123", texto(b, R.id.login_senha))
        } finally {
            Security.removeProvider(keystore.name)
        }
    }

    @Test
    fun gamemasterVaiParaOPainelComARegraDoServidor() {
        stub.seedAccount("gamemaster", "GM", "gm@teste.com", "Senha#123")
        assertEquals(GmHomeActivity::class.java.name, signIn("gm@teste.com", "Senha#123", gm = true).component?.className)
        assertEquals("gamemaster", prefs.getString("tipo", null))
        // Each default is the opposite of the expected value, so the assertion fails if the key
        // was never written.
        assertTrue(prefs.getBoolean(GamemasterRegraHelper.PREFS_GM_TRIAL_ENCERRADO, false))
        assertFalse(prefs.getBoolean(GamemasterRegraHelper.PREFS_GM_ACESSO_PLATAFORMA, true))
    }

    /**
     * The operator joins Alfa through an accepted convocation and Bravo through an accepted
     * command invite. Signing in therefore finds two games and asks which one to use.
     */
    @Test
    fun variosJogosPedemEscolhaEOJogoDeComandoAbreOComando() {
        val gm = gmPago()
        val alfa = criarJogo(gm, "Alfa")
        val bravo = criarJogo(gm, "Bravo")
        registerOperator("op@teste.com")
        val op = loginJson("op@teste.com")
        val opId = op.getInt("usuario_id")
        val conv = post("/api/convocar/enviar_app.php", JSONObject().put("token", gm).put("id_jogo", alfa).put("id_operador", opId)).getInt("id")
        post("/api/convocar/aceitar_app.php", JSONObject().put("token", op.getString("token")).put("id", conv))
        val convite = post("/api/gm/convite_comando_criar_app.php", JSONObject().put("token", gm).put("id_jogo", bravo)
            .put("id_operador", opId).put("papel", "comando")).getInt("id")
        post("/api/operador/convite_comando_aceitar.php", JSONObject().put("token", op.getString("token")).put("id_convite", convite))

        val a = login("op@teste.com")
        a.findViewById<View>(R.id.login_btn).performClick()
        // The wait holds until the latest dialog is a list holding both games.
        waitFor(what = "game-pick dialog") { (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.count == 2 }
        val lista = dialogo().listView
        // Bravo is the second item, at position 1, and picking it routes by the command role.
        assertTrue(lista.adapter.getItem(1).toString().startsWith("Bravo"))
        lista.performItemClick(null, 1, 1)

        assertEquals(ComandoHomeActivity::class.java.name, nextStarted().component?.className)
        // Default 0, so the assertion fails if no game id was stored.
        assertEquals(bravo, prefs.getInt("jogo_id", 0))
        assertEquals("comando", prefs.getString("tipo", null))
        assertNull(ShadowToast.getTextOfLatestToast()) // contexto_jogo_app accepted the command context
    }

    @Test
    fun oOlhoMostraEVoltaAEsconderASenha() {
        val a = login("")
        val senha = a.findViewById<EditText>(R.id.login_senha)
        a.findViewById<View>(R.id.login_senha_toggle).performClick()
        // Masking keeps only the variation bits, so the other input-type flags do not affect the
        // check.
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, senha.inputType and InputType.TYPE_MASK_VARIATION)
        a.findViewById<View>(R.id.login_senha_toggle).performClick()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, senha.inputType and InputType.TYPE_MASK_VARIATION)
    }

    @Test
    fun errosDoLoginAparecemNoEstado() {
        registerOperator("op@teste.com")
        stub.seedAccount("gamemaster", "GM", "gm@teste.com", "Senha#123")
        // Empty email and password fail locally, so the message is checked without waiting.
        val a = login("", "")
        a.findViewById<View>(R.id.login_btn).performClick()
        assertEquals(app.getString(R.string.login_fill_email_password), status(a))
        // While offline, the form stops before any request. The connection is restored for the
        // cases that follow.
        rede(false)
        a.findViewById<EditText>(R.id.login_email).setText("op@teste.com")
        a.findViewById<EditText>(R.id.login_senha).setText("Senha#123")
        a.findViewById<View>(R.id.login_btn).performClick()
        assertEquals(app.getString(R.string.login_no_internet), status(a))
        rede(true)

        // Each case waits for its own message on the same open screen.
        for ((email, senha, erro) in listOf(
            Triple("op@teste.com", "Errada#123", R.string.login_err_bad_password),
            Triple("ninguem@teste.com", "Senha#123", R.string.login_err_user_not_found),
            Triple("gm@teste.com", "Senha#123", R.string.login_err_invalid_profile), // GM account chosen as operator
        )) {
            a.findViewById<EditText>(R.id.login_email).setText(email)
            a.findViewById<EditText>(R.id.login_senha).setText(senha)
            a.findViewById<View>(R.id.login_btn).performClick()
            waitFor(what = "error $erro") { status(a) == app.getString(erro) }
        }
        // None of the failed attempts stores a session token.
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun contaPendenteReenviaOCodigoERecusaCodigoErrado() {
        // Registered through the API but never confirmed, so the account stays pending.
        post("/api/auth/registrar_app.php", JSONObject().put("nome", "Op").put("email", "op@teste.com").put("telefone", "11987654321")
            .put("senha", "Senha#123").put("confirmar_senha", "Senha#123"))
        val a = login("op@teste.com")
        // Each attempt presses login, waits for the pending status and returns the dialog that it
        // opened.
        val tentar = {
            a.findViewById<View>(R.id.login_btn).performClick()
            waitFor(what = "pending dialog") { status(a) == app.getString(R.string.login_pending_account) }
            dialogo()
        }
        clicar(AlertDialog.BUTTON_POSITIVE, tentar()) // reenviar código
        waitFor(what = "code resent") { status(a) == app.getString(R.string.login_code_resent) }

        clicar(AlertDialog.BUTTON_NEUTRAL, tentar()) // digitar código (the right code: RegisterTest)
        // Three digits are rejected on length by the app and shown as a toast.
        campo(dialogo()).setText("123")
        clicar(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.login_code_invalid_length), ShadowToast.getTextOfLatestToast())

        clicar(AlertDialog.BUTTON_NEUTRAL, tentar())
        // Chooses a wrong six-digit code: 000000, or 111111 if 000000 happens to be the real code.
        campo(dialogo()).setText("000000".takeIf { it != stub.confirmationCode("op@teste.com") } ?: "111111")
        clicar(AlertDialog.BUTTON_POSITIVE)
        waitFor(what = "CODIGO_INVALIDO") { status(a) == app.getString(R.string.login_code_invalid) }
        // A wrong code leaves the account's confirmation code in place.
        assertNotNull(stub.confirmationCode("op@teste.com"))
    }

    @Test
    fun toqueLongoNaLogoMudaOServidor() {
        registerOperator("op@teste.com")
        // Clears any custom URL first, so the default is checked from a known state.
        ApiConfig.clearCustomBaseUrl(app)
        assertEquals(ApiConfig.PRODUCTION_URL, ApiConfig.getBaseUrl(app)) // R.string.api_base_url is empty
        val a = login("op@teste.com", "Errada#123")
        a.findViewById<View>(R.id.auth_logo).performLongClick()
        // The trailing slash is typed on purpose; the stored value checked next has none.
        campo(dialogo()).setText(stub.baseUrl() + "/")
        clicar(AlertDialog.BUTTON_POSITIVE)
        assertEquals(stub.baseUrl(), app.getSharedPreferences("havok_api_config", Context.MODE_PRIVATE).getString("api_base_url", null))
        assertEquals(app.getString(R.string.login_server_changed), status(a))

        // The wrong password makes the reply recognisable as coming from the chosen server.
        a.findViewById<View>(R.id.login_btn).performClick() // now reaches the stand-in
        waitFor(what = "answer of the chosen server") { status(a) == app.getString(R.string.login_err_bad_password) }

        a.findViewById<View>(R.id.auth_logo).performLongClick()
        // The neutral button of the same dialog drops the custom URL.
        clicar(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(ApiConfig.PRODUCTION_URL, ApiConfig.getBaseUrl(app))
    }
}
