package com.lorrerel.app.auth

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrerel.app.HavokTestSupport
import com.lorrerel.app.StaffEntrarActivity
import com.lorrerel.app.StaffHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** Set-up calls of the sign-in tests: what the GM and the other side do before the screen under test runs. */
abstract class AuthTestSupport : HavokTestSupport() {

    /** The device's connection, stood in: online with internet unless a test says otherwise. */
    @Before
    fun rede() = rede(true)

    fun rede(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun loginJson(email: String, senha: String = "Senha#123", tipo: String = "operador"): JSONObject =
        post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha).put("tipo_acesso", tipo))

    /** A GM account with a plan (the test's own setPaid); returns its session token. */
    fun gmPago(email: String = "gm@teste.com"): String {
        stub.seedAccount("gamemaster", "GM Teste", email, "Senha#123")
        stub.setPaid(email, true)
        return loginJson(email, tipo = "gamemaster").getString("token")
    }

    fun criarJogo(gmToken: String, nome: String): Int =
        post("/api/jogo/criar_jogo_app.php", JSONObject().put("token", gmToken).put("nome", nome)).getInt("id")

    /** The profile fields completar_cadastro asks for (CPF with valid check digits). */
    fun completarCadastro(token: String) = check(post("/api/auth/completar_cadastro.php", JSONObject().put("token", token)
        .put("tipo_sanguineo", "O+").put("data_nascimento", "01/01/1990").put("contato_emergencia_nome", "Ana")
        .put("contato_emergencia_telefone", "11911112222").put("documento_fiscal", "111.444.777-35").put("modalidade", "airsoft")
        .put("cep", "01310-100").put("endereco", "Avenida Paulista").put("numero", "1").put("bairro", "Bela Vista")
        .put("cidade", "São Paulo").put("estado", "SP")).optBoolean("ok"))

    /** The GM's staff link for a new game (staff_criar_app). */
    fun linkStaff(): String {
        val gm = gmPago()
        val jogo = criarJogo(gm, "Alfa")
        return post("/api/gm/staff_criar_app.php", JSONObject().put("token", gm).put("id_jogo", jogo).put("nome", "Staff Um")).getString("link")
    }

    /** Opens [link] as the system would (through the manifest's VIEW filter). */
    fun abrirLink(link: String): StaffEntrarActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        intent.component = intent.resolveActivity(app.packageManager)
        assertEquals(StaffEntrarActivity::class.java.name, intent.component?.className)
        return open(intent) as StaffEntrarActivity
    }

    /** Staff enters by the GM's link and lands on the staff home. */
    fun staffHome(): StaffHomeActivity {
        val entrar = abrirLink(linkStaff())
        waitFor(what = "access granted") { texto(entrar, com.lorrerel.app.R.id.staff_entrar_titulo) == "ACESSO LIBERADO" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val home = nextStarted()
        assertEquals(StaffHomeActivity::class.java.name, home.component?.className)
        return open(home) as StaffHomeActivity
    }

    fun texto(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    fun dialogo(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog (its click is delivered through the main looper). */
    fun clicar(botao: Int, d: AlertDialog = dialogo()) {
        d.getButton(botao).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text field a dialog holds (setView). */
    fun campo(d: AlertDialog): EditText {
        fun find(v: View): EditText? = when (v) {
            is EditText -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(d.window!!.decorView)!!
    }
}
