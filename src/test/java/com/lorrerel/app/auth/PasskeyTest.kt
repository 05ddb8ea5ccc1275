/*
 * Checks passkey registration and passkey sign-in from the login form, with the activity's
 * CredentialManager replaced. CredenciaisStandIn records the request JSON of each create or get
 * call. It always answers with one public-key credential whose id and rawId are the id it was
 * built with, delivered on the caller's executor. The tests check what the server stored and which
 * screen the app opens next. They also check that the server refuses a passkey sign-in when none
 * is registered and a registration with a wrong password.
 */
package com.lorrerel.app.auth

import android.app.PendingIntent
import android.content.Context
import android.os.CancellationSignal
import android.view.View
import android.widget.EditText
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PrepareGetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.lorrerel.app.CompleteCadastroActivity
import com.lorrerel.app.LoginActivity
import com.lorrerel.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor

/**
 * The sign-in service (credential provider), stood in: it "creates" and "finds" one passkey with a fixed id,
 * answering with the WebAuthn JSON shape the server reads ({id, rawId, type, response}).
 */
class CredenciaisStandIn(private val credId: String) : CredentialManager {
    /**
     * Request JSON of every create and get call, in order. The test reads the first entry to check
     * the user name sent.
     */
    val pedidos = mutableListOf<String>()
    /**
     * The same id goes into both id and rawId, with an empty response object.
     */
    private fun resposta() = JSONObject().put("id", credId).put("rawId", credId).put("type", "public-key").put("response", JSONObject()).toString()

    override fun getCredentialAsync(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        // Only the first option is read, and it must be a public-key option or the cast throws.
        pedidos += (request.credentialOptions[0] as GetPublicKeyCredentialOption).requestJson
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(resposta()))) }
    }

    override fun createCredentialAsync(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                       callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) {
        // Any other type of create request fails the cast.
        pedidos += (request as CreatePublicKeyCredentialRequest).requestJson
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(resposta())) }
    }

    /**
     * The remaining members throw, so any call the app makes to them fails the test.
     */
    override fun getCredentialAsync(context: Context, pendingGetCredentialHandle: PrepareGetCredentialResponse.PendingGetCredentialHandle,
                                    cancellationSignal: CancellationSignal?, executor: Executor,
                                    callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) = throw UnsupportedOperationException()
    override fun prepareGetCredentialAsync(request: GetCredentialRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                           callback: CredentialManagerCallback<PrepareGetCredentialResponse, GetCredentialException>) = throw UnsupportedOperationException()
    override fun clearCredentialStateAsync(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?, executor: Executor,
                                           callback: CredentialManagerCallback<Void?, ClearCredentialException>) = throw UnsupportedOperationException()
    override fun createSettingsPendingIntent(): PendingIntent = throw UnsupportedOperationException()
}

/** Job 10 of the sign-in issue: register a passkey from the login form, then log in with it. */
@RunWith(RobolectricTestRunner::class)
class PasskeyTest : AuthTestSupport() {

    /**
     * The manager is swapped after launch, so only actions taken after this call use it.
     */
    private fun login(email: String, senha: String, credenciais: CredentialManager): LoginActivity {
        val a = launch(LoginActivity::class.java)
        a.credentialManager = credenciais
        a.findViewById<EditText>(R.id.login_email).setText(email)
        a.findViewById<EditText>(R.id.login_senha).setText(senha)
        return a
    }

    @Test
    fun cadastraAPasskeyEEntraComEla() {
        registerOperator("op@teste.com")
        val credenciais = CredenciaisStandIn("cred-op-1")
        // Registration sends the email and password, so the password is filled here.
        val a = login("op@teste.com", "Senha#123", credenciais)
        a.findViewById<View>(R.id.login_passkey_register_btn).performClick()
        waitFor(what = "passkey registered") { texto(a, R.id.login_status) == app.getString(R.string.login_passkey_registered) }
        assertEquals("cred-op-1", stub.records(0, "passkeys").getJSONObject(0).getString("cred_id"))
        // The user name in the creation request is the email that was typed.
        assertEquals("op@teste.com", JSONObject(credenciais.pedidos[0]).getJSONObject("user").getString("name"))

        // With an empty password, this second sign-in rests only on the passkey.
        val b = login("op@teste.com", "", credenciais)
        b.findViewById<View>(R.id.login_passkey_btn).performClick()
        // The account's profile is incomplete, so the passkey sign-in routes to the profile form.
        assertEquals(CompleteCadastroActivity::class.java.name, nextStarted().component?.className)
        // The stored user id matches the first account the server holds.
        assertEquals(stub.records(0, "contas").getJSONObject(0).getInt("id"), app.getSharedPreferences("havok", 0).getInt("usuario_id", 0))
    }

    @Test
    fun semPasskeyOuComSenhaErradaOServidorRecusa() {
        registerOperator("op@teste.com")
        val a = login("op@teste.com", "Errada#123", CredenciaisStandIn("cred-x"))
        // This account has no passkey registered yet.
        a.findViewById<View>(R.id.login_passkey_btn).performClick()
        waitFor(what = "SEM_PASSKEY") { texto(a, R.id.login_status) == app.getString(R.string.api_err_sem_passkey) }
        // Registering with the wrong password is refused, and the expected text is a literal, not
        // a resource.
        a.findViewById<View>(R.id.login_passkey_register_btn).performClick()
        waitFor(what = "NAO_AUTORIZADO") { texto(a, R.id.login_status) == "E-mail ou senha incorretos." }
        // Neither refusal stores a passkey.
        assertEquals(0, stub.records(0, "passkeys").length())
    }
}
