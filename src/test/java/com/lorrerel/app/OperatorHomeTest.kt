/*
 * Builds accounts, games and memberships for operator UI tests through the same endpoints the app
 * calls, then tests the operator home. `OperatorTestSupport` keeps a lazily created GM token and a
 * counter that gives each operator a distinct name, phone and tax id. `home` signs in through the
 * login screen and drains already started activities, so `abre` can return only the intent a click
 * starts. `OperatorHomeTest` uses these helpers to check the access gates for unpaid and
 * unauthorised operators, every menu entry, leaving and rejoining a game, the nearby-events search
 * and the biometric session switch.
 */
package com.lorrerel.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorrerel.app.auth.DedoStandIn
import com.lorrerel.app.auth.KeystoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.security.Security
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Operators, a GM and games on the stand-in, made through the paths the app itself calls. */
abstract class OperatorTestSupport : HavokTestSupport() {
    /**
     * One password for every account these helpers create, so logins can reuse it.
     */
    val senha = "Senha#123"
    /**
     * Null until the first `jogo` call seeds the GM and logs in; `gm` sends whatever is stored
     * here, so it needs `jogo` to have run first.
     */
    private var gmToken: String? = null
    /**
     * Counts operators made in this test instance; the count is built into each name, phone and
     * tax id so accounts do not collide.
     */
    private var contas = 0

    /** The login screen checks for a network with internet first. */
    @Before
    fun internetParaOLogin() {
        // Gives the active network the INTERNET capability before every test, since without it the
        // login screen stops first.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun token(email: String, tipo: String = "operador"): String =
        post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", senha).put("tipo_acesso", tipo)).getString("token")

    /** A registered operator with the profile completed (else the login routes to the cadastro); returns its token. */
    fun operador(email: String): String {
        // Increment first, so the first operator is "Op 1".
        contas++
        registerOperator(email, senha, nome = "Op $contas", telefone = "1198765430$contas")
        val t = token(email)
        val r = post("/api/auth/completar_cadastro.php", JSONObject().put("token", t).put("tipo_sanguineo", "A+")
            .put("data_nascimento", "1990-01-01").put("contato_emergencia_nome", "Mae").put("contato_emergencia_telefone", "11911112222")
            .put("documento_fiscal", cpf("11144477$contas")).put("modalidade", "airsoft").put("cep", "01310-100").put("endereco", "Av")
            .put("numero", "1").put("bairro", "B").put("cidade", "SP").put("estado", "SP"))
        // `check` fails the test with the response body if the profile completion was refused.
        check(r.optBoolean("ok")) { "cadastro: $r" }
        return t
    }

    /** A game of a paid GM, near São Paulo unless told otherwise. */
    fun jogo(nome: String, lat: Double = -23.55, lng: Double = -46.63, tipo: String = "airsoft"): Int {
        // JUnit makes a new instance per test, so the GM account is seeded and logged in once per
        // test at most.
        val gm = gmToken ?: run {
            stub.seedAccount("gamemaster", "GM", "gm@teste.com", senha)
            stub.setPaid("gm@teste.com", true)
            token("gm@teste.com", "gamemaster").also { gmToken = it }
        }
        return post("/api/jogo/criar_jogo_app.php", JSONObject().put("token", gm).put("nome", nome).put("tipo_jogo", tipo)
            .put("latitude", lat).put("longitude", lng).put("data_inicio", "2030-05-01").put("hora_inicio", "08:00")
            .put("hora_fim", "17:00").put("local_nome", "Campo $nome")).getInt("id")
    }

    fun gm(path: String, body: JSONObject): JSONObject = post(path, body.put("token", gmToken))

    /** The operator joins the game the app's way: its request, approved by the GM. */
    fun membro(opToken: String, idJogo: Int) {
        val s = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("token", opToken).put("id_jogo", idJogo)).getInt("id")
        // The approval must come back with ok: true, otherwise the test stops here.
        check(gm("/api/solicitacoes_jogo/atualizar_app.php", JSONObject().put("id", s).put("status", "aprovado").put("id_jogo", idJogo)).optBoolean("ok"))
    }

    /** Signs in through the login screen and opens the home it leads to. */
    fun home(email: String): OperatorHomeActivity {
        val i = signIn(email, senha)
        // The login must route to the operator home; an incomplete profile would send it
        // elsewhere.
        assertEquals(OperatorHomeActivity::class.java.name, i.component!!.className)
        val h = open(i) as OperatorHomeActivity
        settle()
        // Pops every activity the home started while opening, so the next `nextStarted` returns
        // only what a later click starts.
        while (shadowOf(app as Application).nextStartedActivity != null) Unit
        return h
    }

    /** Clicks a view and returns the screen it opened. */
    fun abre(a: Activity, id: Int): Intent {
        // The click's intent is taken by `nextStarted`; the screen itself is not built.
        a.findViewById<View>(id).performClick()
        return nextStarted()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Appends the two check digits of the tax id to nine digits; the weights count down from n+1,
     * and each digit is (sum × 10) % 11 % 10. For 111444771 the first is 1500 % 11 = 4 and the
     * second 1880 % 11 = 10 → 0, giving 11144477140.
     */
    private fun cpf(nove: String): String {
        val d = nove.map { it - '0' }.toMutableList()
        for (n in 9..10) d.add((d.indices.sumOf { i -> d[i] * (n + 1 - i) } * 10) % 11 % 10)
        return d.joinToString("")
    }
}

@RunWith(RobolectricTestRunner::class)
class OperatorHomeTest : OperatorTestSupport() {

    @Test
    fun unpaidOperatorLandsOnTheHomeBehindTheAccessGate() {
        // The operator is never marked as paid, so the home shows its inactive-trial banner.
        operador("op@teste.com")
        val h = home("op@teste.com")
        assertEquals(h.getString(R.string.operador_home_trial_menu_inactive), h.findViewById<TextView>(R.id.operator_home_banner).text.toString())
        // The voice button is looked for among the direct children of the content root.
        assertNotNull("voice FAB", (h.findViewById<View>(android.R.id.content) as android.view.ViewGroup).let { root ->
            (0 until root.childCount).map { root.getChildAt(it) }.firstOrNull { it is FloatingActionButton }
        })
        h.findViewById<View>(R.id.operator_btn_mapa).performClick()
        assertEquals(h.getString(R.string.operador_home_trial_ended_toast), toast())
        // The map button starts nothing; it shows a toast and a dialog whose positive button leads
        // to the subscription screen.
        assertNull(shadowOf(app as Application).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(OperatorAssinaturaActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun everyMenuEntryOpensItsScreenForAPaidAuthorisedOperator() {
        val t = operador("op@teste.com")
        val j = jogo("Alfa")
        membro(t, j)
        stub.setPaid("op@teste.com", true)
        val h = home("op@teste.com")
        // Waits until the access line says active before using the menu.
        waitFor { h.findViewById<TextView>(R.id.acesso_jogo_msg).text.contains(h.getString(R.string.operador_home_status_active_line)) }
        val mapa = abre(h, R.id.operator_btn_mapa)
        assertEquals(MainActivity::class.java.name, mapa.component!!.className)
        // The map intent carries the joined game in "extra_jogo_id".
        assertEquals(j, mapa.getIntExtra("extra_jogo_id", 0))
        mapOf(
            R.id.operator_btn_marcadores to MapaPlanoOperadorActivity::class.java,
            R.id.operator_btn_missoes to OperatorMissoesActivity::class.java,
            R.id.operator_btn_chat to OperatorChatActivity::class.java,
            R.id.operator_btn_ordens to OperatorOrdensActivity::class.java,
            R.id.operator_btn_drones to OperatorDronesActivity::class.java,
            R.id.operator_btn_props to OperatorPropsActivity::class.java,
            R.id.operator_btn_lora to LoraVincularActivity::class.java,
            R.id.operator_btn_convocacao to OperatorConvocoesActivity::class.java,
            R.id.operator_btn_notificacoes to OperatorNotificacoesActivity::class.java,
            R.id.operator_btn_solicitacoes to OperatorSolicitacoesActivity::class.java,
            R.id.operator_btn_entrar_jogo to OperatorSolicitarEntradaActivity::class.java,
            R.id.operator_btn_status to OperatorStatusActivity::class.java,
            R.id.operator_btn_assinatura to OperatorAssinaturaActivity::class.java,
            R.id.operator_btn_ajuste_campo to OperatorAjusteCampoActivity::class.java,
            R.id.operator_btn_suporte to OperatorSuporteActivity::class.java,
            R.id.operator_btn_perfil to OperatorEditarPerfilActivity::class.java,
            R.id.operator_home_btn_foto to OperatorEditarFotoActivity::class.java,
        ).forEach { (id, cls) -> assertEquals(cls.name, abre(h, id).component!!.className) }
        // The sectors entry is the only one opened for real, to check it shows the generic simple
        // screen with its title.
        val setores = open(abre(h, R.id.operator_btn_setores))
        assertEquals(h.getString(R.string.operador_menu_sectors), setores.findViewById<TextView>(R.id.operator_simple_title).text.toString())
        assertEquals(LoginActivity::class.java.name, abre(h, R.id.operator_btn_sair).component!!.className)
        // Signing out leads to the login screen and removes the stored token.
        assertNull(app.getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null))
    }

    @Test
    fun mapWaitsForTheGmAuthorisation() {
        operador("op@teste.com")
        stub.setPaid("op@teste.com", true)
        val h = home("op@teste.com")
        // Paid but not a member of any game: no banner, and the map and return buttons only
        // explain why.
        assertEquals(View.GONE, h.findViewById<View>(R.id.operator_home_banner).visibility)
        h.findViewById<View>(R.id.operator_btn_mapa).performClick()
        assertEquals(h.getString(R.string.operador_home_map_after_auth), toast())
        h.findViewById<View>(R.id.operator_btn_voltar_jogo).performClick()
        assertEquals(h.getString(R.string.operador_voltar_no_games), toast())
    }

    @Test
    fun leaveTheGameAndReturnToIt() {
        val t = operador("op@teste.com")
        val j = jogo("Alfa")
        membro(t, j)
        stub.setPaid("op@teste.com", true)
        val h = home("op@teste.com")
        val prefs = app.getSharedPreferences("havok", Context.MODE_PRIVATE)
        h.findViewById<View>(R.id.operator_btn_sair_jogo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Leaving stores game id 0; returning restores it, waited for because the return goes
        // through the server.
        assertEquals(0, prefs.getInt("jogo_id", -1))
        assertEquals(h.getString(R.string.operador_home_left_game), toast())
        h.findViewById<View>(R.id.operator_btn_voltar_jogo).performClick()
        waitFor { prefs.getInt("jogo_id", 0) == j }
        assertEquals(h.getString(R.string.operador_voltar_enter_confirmed_short), toast())
    }

    @Test
    fun nearbyEventsByPositionRadiusAndTypeThenAJoinRequest() {
        operador("op@teste.com")
        // Three games: one near the fix, one about 360 km away, and one near but of type
        // paintball.
        jogo("Perto")
        jogo("Longe", lat = -22.90, lng = -43.20)
        jogo("Tinta", tipo = "paintball")
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val h = home("op@teste.com")
        val lista = h.findViewById<LinearLayout>(R.id.operator_home_eventos_lista)
        // Index 1 in the type spinner selects the type that keeps "Perto" but drops "Tinta", so
        // the radius and the type filter are tested together.
        h.findViewById<android.widget.Spinner>(R.id.operator_home_spinner_tipo).setSelection(1)
        h.findViewById<View>(R.id.operator_home_btn_eventos).performClick()
        // The fix arrives after the search is started, so the search uses the position reported
        // then.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.56; longitude = -46.64 })
        waitFor { lista.childCount > 0 }
        assertEquals(1, lista.childCount)
        val linha = lista.getChildAt(0)
        assertEquals("Perto", linha.findViewById<TextView>(R.id.item_solicitar_jogo_nome).text.toString())
        assertTrue(linha.findViewById<TextView>(R.id.item_solicitar_jogo_tipo).text.contains("08:00–17:00"))
        // The radius label shows progress + 1 km: progress 9 reads "10 km".
        h.findViewById<SeekBar>(R.id.operator_home_raio).progress = 9
        assertEquals("10 km", h.findViewById<TextView>(R.id.operator_home_raio_valor).text.toString())
        linha.findViewById<Button>(R.id.item_solicitar_btn).performClick()
        waitFor { toast() == h.getString(R.string.operador_home_request_sent) }
        // The join request is stored as "pendente" under game id 0 in the `stub`'s records.
        assertEquals("pendente", stub.records(0, "solicitacoes").getJSONObject(0).getString("status"))
    }

    @Test
    @Config(shadows = [DedoStandIn::class])
    fun biometricBoxSealsTheSessionOrGoesBackWithoutAStrongBiometric() {
        operador("op@teste.com")
        val h = home("op@teste.com")
        val box = h.findViewById<CheckBox>(R.id.operator_home_bio_check)
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        // With no strong biometric the box is unticked again and a toast explains why.
        sensor.setCanAuthenticate(false)
        box.performClick()
        waitFor { toast() == "Biometria forte não disponível neste aparelho." }
        assertFalse(box.isChecked)
        val keystore = KeystoreStandIn()
        // A keystore provider is installed only for the part that needs a key, and removed in
        // `finally` so it never outlives this test.
        Security.addProvider(keystore)
        try {
            sensor.setCanAuthenticate(true)
            sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            box.performClick()
            waitFor { toast() == h.getString(R.string.operador_home_bio_enabled) }
            assertTrue(box.isChecked)
            val sp = app.getSharedPreferences("havok", Context.MODE_PRIVATE)
            assertTrue(sp.getBoolean(HavokBiometricSession.PREF_BIOMETRIC_UNLOCK_ENABLED, false))
            // The key is invalidated later (switch on, no sealed session): the next home seals the session again.
            HavokBiometricSession.handleInvalidKey(app)
            assertTrue(HavokBiometricSession.needsReEncryption(app))
            launch(OperatorHomeActivity::class.java)
            waitFor(what = "session sealed again") { !sp.getString("bio_session_enc_b64", null).isNullOrEmpty() }
        } finally {
            Security.removeProvider(keystore.name)
        }
    }
}
