package com.lorrerel.app

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.BitmapDrawable
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A GM signed in through the real login, and the small steps the GM tests share. */
abstract class GmTestSupport : HavokTestSupport() {
    val gmEmail = "gm@havok.test"
    val gmSenha = "Senha#123"

    fun gmToken(): String = app.getSharedPreferences("havok", 0).getString("token", null)!!

    /** Seeds a GM (paid unless told), signs in as GM and opens the home the login opened. */
    fun gmHome(pago: Boolean = true): GmHomeActivity {
        stub.seedAccount("gamemaster", "GM Teste", gmEmail, gmSenha)
        if (pago) stub.setPaid(gmEmail, true)
        // The login checks for a network with internet first.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val i = signIn(gmEmail, gmSenha, gm = true)
        assertEquals(GmHomeActivity::class.java.name, i.component!!.className)
        return open(i) as GmHomeActivity
    }

    /** A game of the signed-in GM, made through the app's own create path. */
    fun novoJogo(nome: String = "Jogo Alfa", extra: JSONObject = JSONObject()): Int {
        val b = JSONObject().put("token", gmToken()).put("nome", nome).put("tipo_jogo", "airsoft").put("data_inicio", "2030-05-10")
            .put("hora_inicio", "08:00").put("hora_fim", "17:00").put("latitude", "-23.5").put("longitude", "-46.6")
        extra.keys().forEach { b.put(it, extra.get(it)) }
        val r = post("/api/jogo/criar_jogo_app.php", b)
        check(r.optBoolean("ok")) { "create game failed: $r" }
        return r.getInt("id")
    }

    /** An operator (registered through the app's path) that joined [idJogo] by an approved request; its token and id. */
    fun operadorNoJogo(email: String, telefone: String, idJogo: Int, exercito: String = ""): Pair<String, Int> {
        registerOperator(email, nome = "Op " + email.substringBefore("@"), telefone = telefone)
        val s = post("/api/auth/login_app.php", JSONObject().put("email", email).put("senha", "Senha#123").put("tipo_acesso", "operador"))
        val sol = post("/api/solicitacoes_jogo/criar_app.php", JSONObject().put("token", s.getString("token")).put("id_jogo", idJogo))
        post("/api/solicitacoes_jogo/atualizar_app.php", JSONObject().put("token", gmToken()).put("id", sol.getInt("id"))
            .put("status", "aprovado").put("exercito", exercito))
        return s.getString("token") to s.getInt("usuario_id")
    }

    /** The records of a collection as a list. */
    fun registros(idJogo: Int, col: String): List<JSONObject> = stub.records(idJogo, col).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The child of [lista] that shows [s]. */
    fun linha(lista: ViewGroup, s: String): View = (0 until lista.childCount).map { lista.getChildAt(it) }.first { comTexto(it, s) != null }

    /** Home → Jogos → the (only) game's row → its panel. */
    fun painelDoJogo(home: Activity): GmGerenciarJogoActivity {
        val jogos = abrir(home, R.id.gm_btn_jogos, GmJogosActivity::class.java)
        val lista = jogos.findViewById<ViewGroup>(R.id.jogos_lista_container)
        waitFor(what = "game row") { lista.childCount == 1 }
        lista.getChildAt(0).performClick()
        return open(nextStarted()) as GmGerenciarJogoActivity
    }

    /** Clicks [id] on [from] and returns the screen it started, checked to be [cls]. */
    fun <T : Activity> abrir(from: Activity, id: Int, cls: Class<T>): T = cls.cast(open(clicar(from, id, cls)))

    /** Clicks [id] on [from] and returns the started intent, checked to name [cls]. */
    fun clicar(from: Activity, id: Int, cls: Class<*>): Intent {
        from.findViewById<View>(id).performClick()
        val i = nextStarted()
        assertEquals(cls.name, i.component?.className)
        return i
    }

    fun texto(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()
    fun digitar(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Picks the spinner entry whose label contains [label] (game pickers fill after their fetch). */
    fun escolher(a: Activity, id: Int, label: String) {
        val sp = a.findViewById<Spinner>(id)
        waitFor(what = "'$label' in spinner") { sp.adapter != null && (0 until sp.adapter.count).any { sp.adapter.getItem(it).toString().contains(label) } }
        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it).toString().contains(label) })
        settle(200)
    }

    /** The first view under [root] (depth first) whose text contains [s]. */
    fun comTexto(root: View, s: String): View? {
        if (root is TextView && root.text.toString().contains(s)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) comTexto(root.getChildAt(i), s)?.let { return it }
        return null
    }

    /** Waits for a showing dialog newer than [depoisDe] (AndroidX, as the GM screens use) and returns it. */
    fun esperarDialogo(depoisDe: Dialog? = null): AlertDialog {
        waitFor(what = "a dialog") { ShadowDialog.getLatestDialog().let { it != null && it !== depoisDe && it.isShowing } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** Presses [which] on the next dialog. */
    fun dialogo(which: Int = DialogInterface.BUTTON_POSITIVE, depoisDe: Dialog? = null) {
        esperarDialogo(depoisDe).getButton(which).performClick()
        settle(100)
    }

    /** Picks entry [pos] of the next list dialog; returns that dialog. */
    fun itemDialogo(pos: Int, depoisDe: Dialog? = null): Dialog {
        val d = esperarDialogo(depoisDe)
        d.listView.performItemClick(null, pos, pos.toLong())
        settle(100)
        return d
    }

    /** The text a QR image under [root] encodes (read back with zxing, as a scanner would). */
    fun lerQr(root: View): String {
        val img = achar(root) { it is ImageView && it.drawable is BitmapDrawable } as ImageView
        val bmp = (img.drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height)
        bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // A pure barcode (the app draws nothing around it): the finder search can mistake a module run of some codes for a finder.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))),
            mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    private fun achar(v: View, f: (View) -> Boolean): View? {
        if (f(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) achar(v.getChildAt(i), f)?.let { return it }
        return null
    }
}

@RunWith(RobolectricTestRunner::class)
class GmHomeTest : GmTestSupport() {

    @Test
    fun dashboardShowsTheStandInStatusTheVoiceButtonAndTheModuleCards() {
        val home = gmHome()
        waitFor(what = "latency from home_status") { texto(home, R.id.gm_latencia_valor) == "0" }
        assertEquals(home.getString(R.string.gm_status_ok), texto(home, R.id.gm_badge_conexao))
        assertTrue(home.window.decorView.let { d -> (d as ViewGroup).findFab() })
        clicar(home, R.id.gm_mod_missoes, GmMissoesActivity::class.java)
        clicar(home, R.id.gm_mod_operacoes, GmOperacoesActivity::class.java)
        clicar(home, R.id.gm_mod_eventos, GmEventosActivity::class.java)
        clicar(home, R.id.gm_mod_usuarios, GmOperadoresActivity::class.java)
        clicar(home, R.id.gm_mod_chat, GmTelegramCanaisActivity::class.java)
        // The logo's long press opens the server address dialog (as on the login screen).
        home.findViewById<View>(R.id.gm_logo).performLongClick()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun anUnreachableStatusServerShowsTheStatusOffline() {
        ApiConfig.setBaseUrl(app, "http://127.0.0.1:1")
        val home = launch(GmHomeActivity::class.java)
        val offline = home.getString(R.string.gm_status_offline)
        waitFor(what = "status after the failed fetch") { texto(home, R.id.gm_badge_sistema) == offline }
        assertEquals(offline, texto(home, R.id.gm_badge_conexao))
    }

    private fun ViewGroup.findFab(): Boolean =
        (0 until childCount).any { getChildAt(it) is FloatingActionButton || (getChildAt(it) as? ViewGroup)?.findFab() == true }

    @Test
    fun trialGateSendsAnUnpaidGmToTheSubscription() {
        val home = gmHome(pago = false)
        val prefs = app.getSharedPreferences("havok", 0)
        assertTrue(prefs.getBoolean(GamemasterRegraHelper.PREFS_GM_TRIAL_ENCERRADO, false))
        assertFalse(prefs.getBoolean(GamemasterRegraHelper.PREFS_GM_PODE_OPERAR_JOGOS, true))
        abrir(home, R.id.gm_btn_relatorios, GmPainelResumoJogosActivity::class.java)
        dialogo()
        assertEquals(GmAssinaturaActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun subscriptionShowsNoPlanAndOpensTheCheckoutPage() {
        val home = gmHome(pago = false)
        val a = abrir(home, R.id.gm_btn_assinatura, GmAssinaturaActivity::class.java)
        waitFor(what = "subscription state") {
            texto(a, R.id.assinatura_estado) == a.getString(R.string.gm_sem_registo_de_assinatura_escolha_um_plano_abaix)
        }
        // Checkout opens the billing page in the browser; nothing is paid here.
        a.findViewById<View>(R.id.assinatura_btn_mensal).performClick()
        val web = nextStarted()
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertTrue(web.dataString!!.contains("assinatura/checkout.php?plano=mensal"))
    }

    @Test
    fun profileShowsTheAccountAndItsAccess() {
        val home = gmHome()
        val p = abrir(home, R.id.gm_btn_perfil, GmPerfilActivity::class.java)
        waitFor(what = "profile") { texto(p, R.id.gm_perfil_email) == gmEmail }
        assertEquals("GM Teste", texto(p, R.id.gm_perfil_nome))
        assertEquals(p.getString(R.string.gm_perfil_acesso, p.getString(R.string.gm_perfil_plano_ativo)), texto(p, R.id.gm_perfil_acesso))
    }
}
