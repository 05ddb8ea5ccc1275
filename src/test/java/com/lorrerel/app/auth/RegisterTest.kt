/*
 * Drives the registration, site-registration and forgot-password screens, entering each one
 * through a button on the login form. daLogin clicks a login button, checks which activity the
 * started intent targets and opens it, so each test starts from the real navigation path. The
 * first test follows one account through several steps that share the stub's account state and
 * must run in order: the live password rules, sign-up, confirmation by the code the stub holds, a
 * login, and a second sign-up that is refused.
 */
package com.lorrerel.app.auth

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrerel.app.CompleteCadastroActivity
import com.lorrerel.app.ForgotPasswordActivity
import com.lorrerel.app.HavokUrlCopyActivity
import com.lorrerel.app.LoginActivity
import com.lorrerel.app.R
import com.lorrerel.app.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 5 and 6 of the sign-in issue: register (and the site link it copies), forgot password. The first test is also
 * the backend stand-in's proof: register, confirm and log in through the real screens.
 */
@RunWith(RobolectricTestRunner::class)
class RegisterTest : AuthTestSupport() {

    /** The screen the login form's button opens. */
    private fun <T> daLogin(botao: Int, cls: Class<T>): T {
        launch(LoginActivity::class.java).findViewById<View>(botao).performClick()
        val i = nextStarted()
        // This assertion is what backs the unchecked cast below, since it confirms that the
        // started intent targets cls.
        assertEquals(cls.name, i.component?.className)
        @Suppress("UNCHECKED_CAST") return open(i) as T
    }

    /**
     * Fills all five registration fields and writes the password into both the password and the
     * confirmation fields, so the confirmation always matches. Only the e-mail and password vary
     * between calls.
     */
    private fun RegisterActivity.preencher(email: String, senha: String) {
        mapOf(R.id.register_nome to "Op Novo", R.id.register_email to email, R.id.register_telefone to "11987654321",
            R.id.register_senha to senha, R.id.register_confirmar to senha).forEach { (id, v) -> findViewById<EditText>(id).setText(v) }
    }

    @Test
    fun cadastroComRegrasDeSenhaAoVivoConfirmaPeloCodigoEEntra() {
        val r = daLogin(R.id.login_create_btn, RegisterActivity::class.java)
        val btn = r.findViewById<View>(R.id.register_btn)
        r.preencher("novo@teste.com", "abcdefgh")
        // "abcdefgh" meets the length rule but has no capital letter, digit or symbol, so the
        // button stays disabled. The rule labels recolor as the text changes: accent when a rule
        // is met, muted when it is not.
        assertFalse(btn.isEnabled)
        val cor = { id: Int -> r.findViewById<TextView>(id).currentTextColor }
        assertEquals(r.getColor(R.color.havok_accent), cor(R.id.check_len))
        assertEquals(r.getColor(R.color.havok_text_muted), cor(R.id.check_mai))

        // Capital and lower-case letters, digits and a symbol turn all five rule labels to the
        // accent color, and this is the state in which the button enables.
        r.preencher("novo@teste.com", "Senha#123")
        assertTrue(listOf(R.id.check_len, R.id.check_min, R.id.check_mai, R.id.check_num, R.id.check_sym).all { cor(it) == r.getColor(R.color.havok_accent) })
        assertTrue(btn.isEnabled)
        btn.performClick()
        // A successful sign-up returns the user to the login screen rather than entering the app.
        val voltar = nextStarted()
        assertEquals(LoginActivity::class.java.name, voltar.component?.className)

        // Pending until the e-mailed code is entered in the login screen's dialog; then the login goes on.
        val login = open(voltar) as LoginActivity
        login.findViewById<EditText>(R.id.login_email).setText("novo@teste.com")
        login.findViewById<EditText>(R.id.login_senha).setText("Senha#123")
        login.findViewById<View>(R.id.login_btn).performClick()
        // The neutral button leads to the code field, which is filled with the code the stub
        // reports for the same e-mail.
        waitFor(what = "pending dialog") { texto(login, R.id.login_status) == app.getString(R.string.login_pending_account) }
        clicar(AlertDialog.BUTTON_NEUTRAL)
        campo(dialogo()).setText(stub.confirmationCode("novo@teste.com"))
        clicar(AlertDialog.BUTTON_POSITIVE)
        waitFor(what = "confirmed") { texto(login, R.id.login_status) == app.getString(R.string.login_account_confirmed) }
        // After confirmation, the same filled form logs in, and a profile that is still incomplete
        // routes to CompleteCadastroActivity.
        login.findViewById<View>(R.id.login_btn).performClick()
        assertEquals(CompleteCadastroActivity::class.java.name, nextStarted().component?.className)

        // The account created above persists in the stub for the rest of the test, so a fresh
        // register screen with the same e-mail must fail with the e-mail-exists message.
        val outro = launch(RegisterActivity::class.java)
        outro.preencher("novo@teste.com", "Senha#123")
        outro.findViewById<View>(R.id.register_btn).performClick()
        waitFor(what = "EMAIL_EXISTE") { texto(outro, R.id.register_status) == app.getString(R.string.register_err_email_exists) }
    }

    @Test
    fun cadastroPeloSiteAbreOLinkParaCopiar() {
        val r = daLogin(R.id.login_create_btn, RegisterActivity::class.java)
        settle() // turnstile_config: the stand-in has no captcha, so the site button stays hidden
        // performClick still runs the listener of a GONE view, which is why the copy flow below
        // can be reached.
        assertEquals(View.GONE, r.findViewById<View>(R.id.register_btn_site).visibility)
        r.findViewById<View>(R.id.register_btn_site).performClick()
        val i = nextStarted()
        assertEquals(HavokUrlCopyActivity::class.java.name, i.component?.className)
        val copia = open(i)
        // The shown URL is the stub's base URL plus the registration page path, so it follows
        // whatever server the stub exposes.
        assertEquals(stub.baseUrl() + "/auth/registrar.php", texto(copia, R.id.url_copy_value))
        copia.findViewById<View>(R.id.url_copy_btn).performClick()
        // Reads the primary clip back from the system clipboard, and the !! fails the test if
        // nothing was copied.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(stub.baseUrl() + "/auth/registrar.php", clip.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.url_copy_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun esqueciASenhaPedeOIdentificadorEEnvia() {
        registerOperator("op@teste.com")
        val f = daLogin(R.id.login_forgot_btn, ForgotPasswordActivity::class.java)
        val enviar = f.findViewById<View>(R.id.forgot_send_btn)
        // A value of only spaces is answered at once, with no waitFor, so it is settled before any
        // request is made.
        f.findViewById<EditText>(R.id.forgot_identificador).setText("   ")
        enviar.performClick()
        assertEquals(app.getString(R.string.forgot_fill_identifier), texto(f, R.id.forgot_status))

        // With a registered operator's e-mail, the request goes out and the status changes
        // asynchronously to the success text.
        f.findViewById<EditText>(R.id.forgot_identificador).setText("op@teste.com")
        enviar.performClick()
        waitFor(what = "sent") { texto(f, R.id.forgot_status) == app.getString(R.string.forgot_success) }
    }
}
