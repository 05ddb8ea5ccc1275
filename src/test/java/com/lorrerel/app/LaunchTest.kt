/*
 * Checks that the package's launcher intent resolves to LoginActivity. Built from that intent, the
 * screen must show its email and password fields, both access-type options inside
 * login_tipo_acesso, and the login button. No backend is started for this test.
 */
package com.lorrerel.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensTheLoginForm() {
        val ctx = RuntimeEnvironment.getApplication()
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        assertEquals(LoginActivity::class.java.name, launch!!.component!!.className)

        // The launcher intent itself is passed to the activity, so anything it carries reaches the
        // screen as on a real launch.
        val activity = Robolectric.buildActivity(LoginActivity::class.java, launch).setup().get()
        for (id in listOf(R.id.login_email, R.id.login_senha)) {
            assertEquals(View.VISIBLE, activity.findViewById<EditText>(id).visibility)
        }
        val tipo = activity.findViewById<RadioGroup>(R.id.login_tipo_acesso)
        assertNotNull(tipo.findViewById<View>(R.id.login_tipo_operador))
        assertNotNull(tipo.findViewById<View>(R.id.login_tipo_gm))
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.login_btn).visibility)
    }
}
