/*
 * Drives the profile-completion and emergency-access screens through their views against the test
 * server. An operator with an incomplete profile is routed to CompleteCadastroActivity. There,
 * saving checks the spinners first and then the server's list of missing fields, and a CEP fills
 * in the address. For the second country choice the CEP field is disabled and the profile saves
 * without it. The emergency test uses a one-time token made by a paid GM and checks the empty,
 * wrong and accepted cases in turn.
 */
package com.lorrerel.app.auth

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.lorrerel.app.CompleteCadastroActivity
import com.lorrerel.app.EmergencyAccessActivity
import com.lorrerel.app.LoginActivity
import com.lorrerel.app.OperatorHomeActivity
import com.lorrerel.app.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 and 8 of the sign-in issue: complete the profile; emergency sign-in with a GM token. */
@RunWith(RobolectricTestRunner::class)
class CompleteCadastroTest : AuthTestSupport() {

    /**
     * Saving is tried three times: with nothing filled, with only the spinners and CEP, then with
     * every field. Each try shows the next thing the screen asks for.
     */
    @Test
    fun perfilIncompletoBuscaOCepMostraOsCamposEmFaltaESegueParaAHome() {
        registerOperator("op@teste.com")
        val i = signIn("op@teste.com", "Senha#123")
        assertEquals(CompleteCadastroActivity::class.java.name, i.component?.className)
        val c = open(i)
        // Lets the country spinner's first selection be delivered before any field is set.
        shadowOf(Looper.getMainLooper()).idle() // the country spinner's first selection
        val campo = { id: Int -> c.findViewById<EditText>(id) }
        val salvar = c.findViewById<View>(R.id.complete_save_btn)
        salvar.performClick()
        // This first check is local, so the message shows at once with no wait.
        assertEquals(app.getString(R.string.complete_select_blood_modality), texto(c, R.id.complete_status))

        // Picks by position; modality position 2 is the one stored as airsoft below.
        c.findViewById<Spinner>(R.id.complete_tipo_sanguineo).setSelection(7)
        c.findViewById<Spinner>(R.id.complete_modalidade).setSelection(2)
        // Setting the CEP is enough to start the lookup, and the wait holds until the street
        // arrives.
        campo(R.id.complete_cep).setText("01310-100")
        waitFor(what = "CEP lookup") { campo(R.id.complete_endereco).text.toString() == "Avenida Paulista" }
        assertEquals("São Paulo", campo(R.id.complete_cidade).text.toString())
        assertEquals("SP", campo(R.id.complete_estado).text.toString())

        salvar.performClick()
        // The server's missing-field names are joined with ", " in this order into the format
        // string.
        val faltam = app.getString(R.string.complete_err_missing_list,
            "data_nascimento, contato_emergencia_nome, contato_emergencia_telefone, documento_fiscal, numero")
        waitFor(what = "campos_faltando") { texto(c, R.id.complete_status) == faltam }

        mapOf(R.id.complete_data_nascimento to "01/01/1990", R.id.complete_contato_nome to "Ana", R.id.complete_contato_tel to "11911112222",
            R.id.complete_cpf to "111.444.777-35", R.id.complete_numero to "100").forEach { (id, v) -> campo(id).setText(v) }
        salvar.performClick()
        assertEquals(OperatorHomeActivity::class.java.name, nextStarted().component?.className)
        // The chosen modality reaches the first account record the server stores.
        assertEquals("airsoft", stub.records(0, "contas").getJSONObject(0).getString("modalidade"))
    }

    @Test
    fun perfilDePortugalSalvaSemCep() {
        registerOperator("op@teste.com")
        val c = open(signIn("op@teste.com", "Senha#123"))
        shadowOf(Looper.getMainLooper()).idle()
        // Position 1 of the country spinner is stored as PT below. Idling delivers the selection,
        // so the form can switch before the fields are filled.
        c.findViewById<Spinner>(R.id.complete_pais_cadastro).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        c.findViewById<Spinner>(R.id.complete_tipo_sanguineo).setSelection(7)
        c.findViewById<Spinner>(R.id.complete_modalidade).setSelection(1)
        mapOf(R.id.complete_data_nascimento to "01/01/1990", R.id.complete_contato_nome to "Ana", R.id.complete_contato_tel to "351912345678",
            R.id.complete_cpf to "123456789", R.id.complete_endereco to "Rua Augusta", R.id.complete_numero to "10", R.id.complete_bairro to "Baixa",
            R.id.complete_cidade to "Lisboa", R.id.complete_estado to "Lisboa").forEach { (id, v) -> c.findViewById<EditText>(id).setText(v) }
        // With this country the CEP field is disabled and no CEP is typed, yet the save still
        // succeeds.
        assertEquals(false, c.findViewById<EditText>(R.id.complete_cep).isEnabled)
        c.findViewById<View>(R.id.complete_save_btn).performClick()
        assertEquals(OperatorHomeActivity::class.java.name, nextStarted().component?.className)
        assertEquals("PT", stub.records(0, "contas").getJSONObject(0).getString("pais_cadastro"))
    }

    @Test
    fun acessoEmergencialComTokenDoGmAbertoPeloLogin() {
        val gm = gmPago()
        // A paid GM generates the emergency token. The operator is registered with the phone
        // number the form will be given.
        val codigo = post("/api/gm/emergencia_tokens_app.php", JSONObject().put("token", gm).put("acao", "gerar")).getString("token_gerado")
        registerOperator("op@teste.com", telefone = "11987654321")

        launch(LoginActivity::class.java).findViewById<View>(R.id.login_emergency_btn).performClick()
        val i = nextStarted()
        assertEquals(EmergencyAccessActivity::class.java.name, i.component?.className)
        val e = open(i)
        val entrar = e.findViewById<View>(R.id.emergency_enter_btn)
        // Pressing enter with every field empty fails locally, before any request is made.
        entrar.performClick()
        assertEquals(app.getString(R.string.emergency_fill_phone_token), texto(e, R.id.emergency_status))

        e.findViewById<EditText>(R.id.emergency_telefone).setText("11987654321")
        e.findViewById<EditText>(R.id.emergency_nome).setText("Visitante")
        // A token the server does not know brings up the invalid-token message.
        e.findViewById<EditText>(R.id.emergency_token).setText("ZZZZ0000")
        entrar.performClick()
        waitFor(what = "TOKEN_INEXISTENTE") { texto(e, R.id.emergency_status) == app.getString(R.string.emergency_err_token_invalid) }

        e.findViewById<EditText>(R.id.emergency_token).setText(codigo)
        entrar.performClick()
        // The accepted token signs in an operator whose profile is still incomplete, so the
        // profile form opens next.
        assertEquals(CompleteCadastroActivity::class.java.name, nextStarted().component?.className)
        val prefs = app.getSharedPreferences("havok", 0)
        assertNotNull(prefs.getString("token", null))
        assertEquals("operador", prefs.getString("tipo", null))
        // The server records the visitor name typed in the form.
        assertEquals("Visitante", stub.records(0, "visitantes").getJSONObject(0).getString("nome"))
    }
}
