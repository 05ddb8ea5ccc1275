package com.lorrerel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import com.lorrerel.stub.HavokBackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL

/**
 * Base of the app's tests: a backend stand-in for each test with the app pointed at it through its own
 * setting, and waiting for the app's background threads (Thread { } + runOnUiThread).
 */
abstract class HavokTestSupport {
    lateinit var stub: HavokBackendStub
    val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        // FileProvider caches each authority's roots statically; every test's app has its own cache folder.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        stub = HavokBackendStub.start()
        ApiConfig.setBaseUrl(app, stub.baseUrl())
    }

    @After
    fun stopBackend() = stub.stop()

    /** Runs the main looper until [cond] holds (background threads answer meanwhile); fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 8000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets background work finish for [ms] while the main looper runs. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The next activity the app started (from any screen), waiting for it. */
    fun nextStarted(timeoutMs: Long = 8000): Intent {
        var next: Intent? = null
        waitFor(timeoutMs, "an activity start") {
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null
        }
        return next!!
    }

    /** Opens the screen an intent names (as the system would for a started activity). */
    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): Activity =
        launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** An operator account made the way the app makes it: register, then the code the e-mail carries. */
    fun registerOperator(email: String, senha: String = "Senha#123", nome: String = "Op Teste", telefone: String = "11987654321") {
        val r = post("/api/auth/registrar_app.php", JSONObject().put("nome", nome).put("email", email)
            .put("telefone", telefone).put("senha", senha).put("confirmar_senha", senha))
        check(r.optBoolean("ok")) { "register failed: $r" }
        val c = post("/api/auth/confirmar_codigo_app.php", JSONObject().put("email", email).put("codigo", stub.confirmationCode(email)))
        check(c.optBoolean("ok")) { "confirm failed: $c" }
    }

    /** Signs in through the real login screen; returns the activity the login opened (after HavokPostLogin). */
    fun signIn(email: String, senha: String, gm: Boolean = false): Intent {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.login_email).setText(email)
        login.findViewById<EditText>(R.id.login_senha).setText(senha)
        login.findViewById<RadioButton>(if (gm) R.id.login_tipo_gm else R.id.login_tipo_operador).isChecked = true
        login.findViewById<View>(R.id.login_btn).performClick()
        return nextStarted()
    }

    /** A JSON POST to the stand-in, as a test's own setup call. */
    fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val c = URL(stub.baseUrl() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val s = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(s)
    }
}
