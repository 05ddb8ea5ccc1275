package com.lorrerel.app

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A command account built the way the app builds it: a paid GM makes a game with an army, the operator
 * asks to join, the GM approves it into the army and invites the operator to command it, the operator accepts.
 */
abstract class ComandoBaseTest : HavokTestSupport() {
    val senha = "Senha#123"
    val opEmail = "cmd@teste.com"
    var gmTok = ""
    var opTok = ""
    var opId = 0

    /** The device is online (the login checks it). */
    @Before
    fun online() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun login(email: String, tipo: String): JSONObject =
        post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha).put("tipo_acesso", tipo))

    /** A game with army "Azul" that the operator joined; with [aceitar] it also commands it. Returns the game id. */
    fun jogoComComando(nome: String = "Operação Alfa", aceitar: Boolean = true): Int {
        if (gmTok.isEmpty()) {
            stub.seedAccount("gamemaster", "GM Teste", "gm@teste.com", senha)
            stub.setPaid("gm@teste.com", true)
            gmTok = login("gm@teste.com", "gamemaster").getString("token")
            registerOperator(opEmail, senha, "Cmd Teste")
            login(opEmail, "operador").let { opTok = it.getString("token"); opId = it.getInt("usuario_id") }
        }
        val g = post("/api/jogo/criar_jogo_app.php", JSONObject().put("token", gmTok).put("nome", nome)).getInt("id")
        post("/api/exercitos/salvar_exercito_app.php", JSONObject().put("token", gmTok).put("id_jogo", g).put("nome", "Azul"))
        val sol = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("token", opTok).put("id_jogo", g)).getInt("id")
        post("/api/solicitacoes_jogo/atualizar_app.php",
            JSONObject().put("token", gmTok).put("id", sol).put("status", "aprovado").put("exercito", "Azul"))
        val convite = post("/api/gm/convite_comando_criar_app.php",
            JSONObject().put("token", gmTok).put("id_jogo", g).put("id_operador", opId).put("papel", "comando")).getInt("id")
        if (aceitar) post("/api/operador/convite_comando_aceitar.php", JSONObject().put("token", opTok).put("id_convite", convite))
        return g
    }

    /** Signs in through the real login: HavokPostLogin syncs the context and starts the command home. */
    fun entrarComoComando(): android.content.Intent {
        val home = signIn(opEmail, senha)
        assertEquals(ComandoHomeActivity::class.java.name, home.component!!.className)
        return home
    }

    fun abrirHome(): ComandoHomeActivity = open(entrarComoComando()) as ComandoHomeActivity

    /** Clicks a home menu entry and opens the screen it started. */
    fun abrirPeloMenu(home: ComandoHomeActivity, botao: Int): Activity {
        home.findViewById<View>(botao).performClick()
        return open(nextStarted())
    }

    val prefs get() = app.getSharedPreferences("havok", Context.MODE_PRIVATE)

    fun texto(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** The first view under [root] whose text is [t] (buttons the screens build in code have no id). */
    fun porTexto(root: View, t: String): View? {
        if (root is TextView && root.text.toString() == t) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) porTexto(root.getChildAt(i), t)?.let { return it }
        return null
    }
}
