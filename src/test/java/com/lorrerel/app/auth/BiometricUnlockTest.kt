/*
 * Exercises fingerprint unlock of a saved session under Robolectric. KeystoreStandIn registers a
 * JCA provider named AndroidKeyStore whose key store and AES key generator share one in-memory
 * map, so a key generated under an alias is found again when the store is reopened. DedoStandIn
 * replaces BiometricPrompt.authenticate so each prompt either succeeds at once or presses its
 * negative button. Before each test a fresh provider is added and the biometric manager reports
 * itself able to authenticate. Afterwards the provider is removed, the negative-button flag is
 * cleared and the process lifecycle is stopped.
 */
package com.lorrerel.app.auth

import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.lorrerel.app.BiometricUnlockActivity
import com.lorrerel.app.HavokBiometricSession
import com.lorrerel.app.HavokUrlCopyActivity
import com.lorrerel.app.LoginActivity
import com.lorrerel.app.OperatorHomeActivity
import com.lorrerel.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Enumeration
import java.util.concurrent.Executor
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The device's keystore, stood in by a plain in-memory JCA provider under the name the app asks for. */
class KeystoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    /**
     * Keys by alias. Every Loja and Gerador of this provider reads and writes this one map, since
     * both are inner classes. A new provider object starts empty, which is what leaves an earlier
     * sealed session without its key.
     */
    val chaves = HashMap<String, SecretKey>()

    init {
        // Each service builds a new engine on request. KeyStore requests of this type and AES
        // KeyGenerator requests that name this provider get these engines.
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "Loja", null, null) { override fun newInstance(p: Any?): Any = Loja() })
        putService(object : Service(this, "KeyGenerator", "AES", "Gerador", null, null) { override fun newInstance(p: Any?): Any = Gerador() })
    }

    /**
     * Holds secret keys only. Key entries are kept as SecretKey, and any other key type fails the
     * cast. Raw-byte and certificate entries throw, and every certificate query answers null or
     * false.
     */
    inner class Loja : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? = chaves[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): java.util.Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { chaves[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chaves.keys)
        override fun engineContainsAlias(alias: String) = alias in chaves
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = alias in chaves
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Loading and storing do nothing, so the store's content is exactly what chaves holds in
         * memory.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /**
     * Makes a random 32-byte (256-bit) AES key and files it in chaves under the alias taken from
     * the KeyGenParameterSpec given at init.
     */
    inner class Gerador : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        /**
         * Any other AlgorithmParameterSpec fails the cast here. The size-only and random-only
         * inits leave the alias as it was.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { chaves[alias] = it }
    }
}

/**
 * The fingerprint sensor, stood in: every prompt is answered by a recognised finger, releasing the prompt's crypto object,
 * unless a test has the user press the prompt's negative button ("Usar senha") instead.
 */
@Implements(BiometricPrompt::class)
open class DedoStandIn {
    /**
     * Static, so a test can set it before any prompt exists. semDispositivo resets it, since it
     * would otherwise carry into later tests.
     */
    companion object { var usarSenha = false }

    /**
     * The prompt being shadowed, read by reflection to reach its negative button.
     */
    @RealObject lateinit var prompt: BiometricPrompt

    /**
     * Replaces only the overload that takes a CryptoObject. The callback is never given a failure
     * or an error.
     */
    @Implementation
    protected fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor, callback: BiometricPrompt.AuthenticationCallback) {
        if (usarSenha) {
            // Runs the negative button's own listener on its own executor with BUTTON_NEGATIVE and
            // no dialog, as a tap on the button would. The authentication callback gets nothing.
            val botao = ReflectionHelpers.getField<Any>(prompt, "mNegativeButtonInfo")
            ReflectionHelpers.getField<Executor>(botao, "executor").execute {
                ReflectionHelpers.getField<DialogInterface.OnClickListener>(botao, "listener").onClick(null, DialogInterface.BUTTON_NEGATIVE)
            }
            return
        }
        // AuthenticationResult has no public constructor, so it is built by reflection. It hands
        // the same crypto object back, so the caller gets the object it asked to unlock.
        val r = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto),
            ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        // Delivered through the executor the caller supplied, not on the current thread.
        executor.execute { callback.onAuthenticationSucceeded(r) }
    }
}

/** Job 9 of the sign-in issue: a session locked after a long time in the background is unlocked by fingerprint. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DedoStandIn::class])
class BiometricUnlockTest : AuthTestSupport() {
    /**
     * JUnit builds a new test object for each test, so each test starts with an empty key map.
     */
    private val keystore = KeystoreStandIn()
    private val prefs get() = app.getSharedPreferences("havok", Context.MODE_PRIVATE)
    /**
     * The process lifecycle is moved by hand to play the app going to the background and coming
     * back.
     */
    private val processo get() = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Before
    fun dispositivo() {
        Security.addProvider(keystore)
        // Reports strong biometrics as available for every test in this class.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    @After
    fun semDispositivo() {
        DedoStandIn.usarSenha = false
        Security.removeProvider(keystore.name)
        // Leaves the process lifecycle stopped, because ProcessLifecycleOwner.get() returns one
        // registry that the next test reaches too.
        if (processo.currentState.isAtLeast(Lifecycle.State.STARTED)) processo.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    /** An operator signed in with the password whose session is then sealed by fingerprint; returns its token. */
    private fun sessaoSelada(): String? {
        // The profile is completed through the API, so the password sign-in routes to the operator
        // home and not to the profile form.
        registerOperator("op@teste.com")
        completarCadastro(loginJson("op@teste.com").getString("token"))
        assertEquals(OperatorHomeActivity::class.java.name, signIn("op@teste.com", "Senha#123").component?.className)
        var ativado: Boolean? = null
        // The launched activity only hosts the enable call. Its callback reports whether sealing
        // succeeded, and the wait holds until it reports true.
        HavokBiometricSession.enableBiometricUnlock(launch(HavokUrlCopyActivity::class.java)) { ok, _ -> ativado = ok }
        waitFor(what = "session sealed") { ativado == true }
        // Returned so a test can check that the unlock restores this very token.
        return prefs.getString("token", null)
    }

    @Test
    fun sessaoBloqueadaDepoisDeUmDiaEmSegundoPlanoAbreComADigital() {
        val token = sessaoSelada()

        // A start followed by a stop is what records bio_app_paused_at_ms, which is asserted next.
        processo.handleLifecycleEvent(Lifecycle.Event.ON_START)
        processo.handleLifecycleEvent(Lifecycle.Event.ON_STOP) // the app goes to the background
        assertTrue(prefs.getLong("bio_app_paused_at_ms", 0) > 0)
        // Backdates the pause to 25 × 3,600,000 = 90,000,000 ms before now. commit writes at once,
        // before the next start event reads it.
        prefs.edit().putLong("bio_app_paused_at_ms", System.currentTimeMillis() - 25L * 3600_000L).commit()
        processo.handleLifecycleEvent(Lifecycle.Event.ON_START) // back a day later

        val unlock = nextStarted()
        assertEquals(BiometricUnlockActivity::class.java.name, unlock.component?.className)
        // By the time the unlock screen is started the token is gone from prefs, so the session
        // stays unusable until the finger is accepted.
        assertNull(prefs.getString("token", null))
        open(unlock)
        assertEquals(OperatorHomeActivity::class.java.name, nextStarted().component?.className)
        // The fingerprint success brings back the same token that the password sign-in stored.
        assertEquals(token, prefs.getString("token", null))
    }

    @Test
    fun usarSenhaMostraOFormularioEASenhaEntra() {
        sessaoSelada()
        // Same 25-hour backdating, this time without moving the process lifecycle.
        prefs.edit().putLong("bio_app_paused_at_ms", System.currentTimeMillis() - 25L * 3600_000L).commit()
        launch(LoginActivity::class.java) // a day later: the login screen locks the session
        val unlock = nextStarted()
        assertEquals(BiometricUnlockActivity::class.java.name, unlock.component?.className)
        // Set before the unlock activity is opened, so its prompt answers with the negative
        // button.
        DedoStandIn.usarSenha = true
        open(unlock)
        val login = nextStarted()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // The login screen reached from the negative button shows the password form rather than
        // the boot screen.
        val form = open(login)
        assertNotNull(form.findViewById<android.widget.EditText>(R.id.login_email))
        assertNull(prefs.getString("token", null)) // the old session does not come back without the finger
        assertEquals(OperatorHomeActivity::class.java.name, signIn("op@teste.com", "Senha#123").component?.className)
    }

    @Test
    fun chaveInvalidadaApagaASessaoProtegidaEVoltaAoLogin() {
        // Writes an enabled flag plus an encrypted session and IV, while this test's keystore
        // holds no key at all.
        prefs.edit().putBoolean(HavokBiometricSession.PREF_BIOMETRIC_UNLOCK_ENABLED, true)
            .putString("bio_session_enc_b64", "AAAA").putString("bio_session_iv_b64", "AAAAAAAAAAAAAAAA").commit()
        launch(LoginActivity::class.java) // no key in the keystore: a new fingerprint invalidated it
        val unlock = nextStarted()
        assertEquals(BiometricUnlockActivity::class.java.name, unlock.component?.className)
        open(unlock)
        assertEquals(LoginActivity::class.java.name, nextStarted().component?.className)
        // The lost session is reported by a toast while the app returns to the login screen.
        assertEquals(app.getString(R.string.bio_unlock_invalid_session), ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("bio_session_enc_b64", null))
        assertTrue(HavokBiometricSession.needsReEncryption(app)) // still enabled: the home seals the next session again
    }
}
