/*
 * Tests staff entry by the GM's link, the staff home's menu and logging out. Each test checks both
 * the screens that start and the values left in the shared preferences that prefs reads. Entry
 * writes the "tipo", "staff_id" and "jogo_id" keys, and a refused link leaves no "token". Logging
 * out clears the token together with the biometric unlock data. The helpers linkStaff, abrirLink
 * and staffHome build the needed state through the stub before each check.
 */
package com.lorrerel.app.auth

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.lorrerel.app.HavokBiometricSession
import com.lorrerel.app.LoginActivity
import com.lorrerel.app.MainActivity
import com.lorrerel.app.OperatorSuporteActivity
import com.lorrerel.app.R
import com.lorrerel.app.StaffEntrarActivity
import com.lorrerel.app.StaffHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 11, 12 and 15 of the sign-in issue: staff enters by the GM's link, the staff home, log out. */
@RunWith(RobolectricTestRunner::class)
class StaffTest : AuthTestSupport() {
    /**
     * prefs is a getter, so each use reads the preferences anew after the activity has written
     * them. Mode 0 is MODE_PRIVATE.
     */
    private val prefs get() = app.getSharedPreferences("havok", 0)

    @Test
    fun staffEntraPeloLinkDoGmEAbreAHome() {
        val link = linkStaff()
        val e = abrirLink(link)
        waitFor(what = "access granted") { texto(e, R.id.staff_entrar_titulo) == "ACESSO LIBERADO" }
        assertEquals("staff", prefs.getString("tipo", null))
        assertTrue(prefs.getInt("staff_id", 0) > 0 && prefs.getInt("jogo_id", 0) > 0)
        assertEquals(View.VISIBLE, e.findViewById<View>(R.id.staff_entrar_btn_app).visibility)
        // Idling the main looper for one second lets the granted screen's delayed start of the
        // staff home fire, after which the entry screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(StaffHomeActivity::class.java.name, nextStarted().component?.className)
        assertTrue(e.isFinishing)
        // The app form of the same link reaches the same screen.
        val app2 = Intent(Intent.ACTION_VIEW, Uri.parse("havok://staff/entrar?token=" + Uri.parse(link).getQueryParameter("token")))
        assertEquals(StaffEntrarActivity::class.java.name, app2.resolveActivity(app.packageManager)?.className)
    }

    @Test
    fun linkCurtoOuRecusadoNaoAbreSessao() {
        // A token this short is rejected on the device at once, with no waitFor, before any
        // request.
        val curto = abrirLink(stub.baseUrl() + "/staff/entrar.php?token=curto")
        assertTrue(texto(curto, R.id.staff_entrar_status).startsWith("Link inválido"))

        // A 32-character token passes the local check but is refused by the stub, so the screen
        // shows denied and no session token is stored.
        val token = "0".repeat(32)
        val negado = abrirLink(stub.baseUrl() + "/staff/entrar.php?token=$token")
        waitFor(what = "access denied") { texto(negado, R.id.staff_entrar_titulo) == "ACESSO NEGADO" }
        assertEquals("TOKEN_INVALIDO", texto(negado, R.id.staff_entrar_status))
        assertNull(prefs.getString("token", null))
        // The denied screen hands the same URL to a browser; the selector's CATEGORY_APP_BROWSER
        // makes a browser handle it instead of this app's link filter.
        negado.findViewById<View>(R.id.staff_entrar_btn_web).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val web = nextStarted()
        assertEquals(stub.baseUrl() + "/staff/entrar.php?token=$token", web.dataString)
        assertTrue(web.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
    }

    @Test
    fun menuDaHomeDeStaffAbreMapaESuporte() {
        val h = staffHome()
        // The summary shows the game id that the entry stored, and the missions entry stays hidden
        // for staff.
        assertEquals("Jogo em contexto: #${prefs.getInt("jogo_id", 0)}", texto(h, R.id.staff_resumo_nome))
        assertEquals(View.GONE, h.findViewById<View>(R.id.staff_btn_missoes).visibility)
        val painel = h.findViewById<View>(R.id.staff_menu_panel)
        h.findViewById<View>(R.id.staff_menu_toggle).performClick()
        assertEquals(View.VISIBLE, painel.visibility)

        // Choosing the map opens MainActivity in staff mode through the extra and closes the menu
        // panel again.
        h.findViewById<View>(R.id.staff_btn_mapa).performClick()
        val mapa = nextStarted()
        assertEquals(MainActivity::class.java.name, mapa.component?.className)
        assertTrue(mapa.getBooleanExtra("extra_staff_map", false))
        assertEquals(View.GONE, painel.visibility)

        h.findViewById<View>(R.id.staff_btn_suporte).performClick()
        assertEquals(OperatorSuporteActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun sairLimpaASessaoEABiometriaEVoltaAoLogin() {
        val h = staffHome()
        // Seeds biometric unlock as enabled, with a stored session value, so the test can show
        // that logging out clears these as well as the token.
        prefs.edit().putBoolean(HavokBiometricSession.PREF_BIOMETRIC_UNLOCK_ENABLED, true).putString("bio_session_enc_b64", "AAAA").commit()
        h.findViewById<View>(R.id.staff_btn_sair).performClick()
        val login = nextStarted()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) // Back cannot return to the signed-in screens
        assertTrue(h.isFinishing)
        assertNull(prefs.getString("token", null))
        assertNull(prefs.getString("bio_session_enc_b64", null))
        assertFalse(prefs.getBoolean(HavokBiometricSession.PREF_BIOMETRIC_UNLOCK_ENABLED, false))
        assertNotNull(open(login).findViewById<View>(R.id.login_email)) // the form, not the boot screen
    }
}
