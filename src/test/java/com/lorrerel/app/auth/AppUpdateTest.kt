/*
 * Checks the update offer and the essential-permissions prompt that a staff home raises when it
 * starts, using the stub's APK release and Robolectric's dialog and permission shadows. Each test
 * opens a staff home, finds the raised dialog by its title and clicks one of its buttons.
 * Accepting the update must save the APK in the cache and start an install intent. Choosing Later
 * postpones that version, and the permission explanation appears on the first home only, with
 * later homes requesting at once.
 */
package com.lorrerel.app.auth

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lorrerel.app.HavokAppUpdateHelper
import com.lorrerel.app.HavokRuntimePermissions
import com.lorrerel.app.StaffHomeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Jobs 13 and 14 of the sign-in issue: the update check and the essential-permissions prompt that a home runs on start. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest : AuthTestSupport() {

    /**
     * Picks the last AlertDialog that is still showing and whose appcompat title equals titulo,
     * waits until one exists, then returns it.
     */
    private fun esperarDialogo(titulo: String): AlertDialog {
        fun achar() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == titulo }
        waitFor(what = "dialog $titulo") { achar() != null }
        return achar()!!
    }

    @Test
    fun novaVersaoBaixaParaOCacheEInstalaPeloFileProvider() {
        val apk = byteArrayOf(0x50, 0x4b, 3, 4, 9)
        stub.setApkRelease(2, "1.1 beta", apk, false, "Correções")
        staffHome()
        clicar(AlertDialog.BUTTON_POSITIVE, esperarDialogo("Actualização disponível"))

        var instalar = nextStarted()
        if (instalar.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) instalar = nextStarted() // installs from this app not allowed yet
        assertEquals(Intent.ACTION_VIEW, instalar.action)
        // The install intent must be a VIEW of the APK MIME type through the app's FileProvider
        // authority, with read permission granted on the Uri.
        assertEquals("application/vnd.android.package-archive", instalar.type)
        assertEquals("com.lorrerel.app.fileprovider", instalar.data!!.authority)
        assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached name comes from the version name with the space replaced: "1.1 beta" becomes
        // 1.1_beta.apk, and its bytes must equal the served APK.
        assertArrayEquals(apk, File(app.cacheDir, "1.1_beta.apk").readBytes())
        // The stub counts the download under game 0 in apk_downloads, and the wait allows for that
        // record arriving after the install intent.
        waitFor(what = "download metric") { stub.records(0, "apk_downloads").length() == 1 }
    }

    @Test
    fun maisTardeAdiaAMesmaVersao() {
        stub.setApkRelease(2, "1.1", byteArrayOf(1), false, "")
        staffHome()
        clicar(AlertDialog.BUTTON_NEGATIVE, esperarDialogo("Actualização disponível"))
        // A fresh synchronous check still reports the update as available, yet deveMostrarPopup is
        // false, so Later suppresses the popup for that same release.
        val r = HavokAppUpdateHelper.verificarAtualizacaoSync(app)!!
        assertTrue(r.ok && r.atualizacaoDisponivel)
        assertFalse(HavokAppUpdateHelper.deveMostrarPopup(app, r))
    }

    @Test
    fun homePedePermissoesEssenciaisExplicandoSoNaPrimeiraVez() {
        val h = staffHome()
        val explicacao = esperarDialogo("Permissões do Havok")
        clicar(AlertDialog.BUTTON_POSITIVE, explicacao)
        // Confirming the explanation must lead to a request with REQ_ESSENTIAL that includes fine
        // location and notifications.
        val pedido = shadowOf(h).lastRequestedPermission
        assertEquals(HavokRuntimePermissions.REQ_ESSENTIAL, pedido.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedido.requestedPermissions)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in pedido.requestedPermissions)

        // A second home must request directly, and the total count of shown dialogs stays at the
        // first explanation.
        val outra = launch(StaffHomeActivity::class.java)
        waitFor(what = "direct request") { shadowOf(outra).lastRequestedPermission != null }
        assertEquals(1, ShadowDialog.getShownDialogs().size) // no second explanation

        // After fine and coarse location and notifications are granted, missingEssential must
        // report nothing for the second home.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, HavokRuntimePermissions.missingEssential(outra).size)
    }
}
