/*
 * Unlocks a saved session with a biometric prompt bound to a Keystore decrypt cipher. onCreate
 * sends the user to login when no sealed session exists; otherwise onResume opens the prompt. On
 * success, the ciphertext is decrypted with the cipher from the authentication result and handed
 * to HavokBiometricSession. The screen then switches to the boot layout and HavokPostLogin takes
 * over. Exits to login go through irParaLogin, which also discards the sealed session.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

/**
 * Desbloqueio biométrico: descriptografa a sessão salva com a chave
 * do Keystore e prossegue para [HavokPostLogin].
 */
class BiometricUnlockActivity : AppCompatActivity() {

    /**
     * Keeps onResume from starting a second prompt while one is showing. It is cleared on pause
     * and when authentication ends with an error or success.
     */
    private var promptAtivo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_biometric_unlock)

        // With nothing sealed there is nothing to decrypt, so the prompt is never shown.
        if (!HavokBiometricSession.hasLockedSession(this)) {
            irParaLogin()
            return
        }

        // Retry hides the buttons and clears the status before prompting again.
        findViewById<Button>(R.id.bio_unlock_retry)?.setOnClickListener {
            ocultarBotoesRetry()
            mostrarPrompt()
        }
        findViewById<TextView>(R.id.bio_unlock_login_link)?.setOnClickListener {
            irParaLogin()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checks the session because a failure path may already have discarded it.
        if (!promptAtivo && HavokBiometricSession.hasLockedSession(this)) {
            mostrarPrompt()
        }
    }

    override fun onPause() {
        super.onPause()
        promptAtivo = false
    }

    private fun mostrarPrompt() {
        val cipher = HavokBiometricSession.buildDecryptCipherForPrompt(this)
        // A null cipher is treated as an unusable key: the session is dropped before leaving for
        // login.
        if (cipher == null) {
            HavokBiometricSession.handleInvalidKey(this)
            Toast.makeText(this, getString(R.string.bio_unlock_invalid_session), Toast.LENGTH_LONG).show()
            irParaLogin()
            return
        }

        val executor = ContextCompat.getMainExecutor(this)
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.bio_unlock_title))
            .setSubtitle(getString(R.string.bio_unlock_subtitle))
            .setNegativeButtonText(getString(R.string.bio_unlock_use_password))
            .build()

        val bp = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                promptAtivo = false
                when (errorCode) {
                    // Cancelling or choosing the password button leads to login, which also drops
                    // the sealed session.
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_USER_CANCELED -> irParaLogin()
                    // A permanent lockout discards the session. A temporary lockout keeps it and
                    // offers a retry instead.
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                        HavokBiometricSession.handleInvalidKey(this@BiometricUnlockActivity)
                        Toast.makeText(this@BiometricUnlockActivity, getString(R.string.bio_unlock_locked), Toast.LENGTH_LONG).show()
                        irParaLogin()
                    }
                    BiometricPrompt.ERROR_LOCKOUT -> {
                        definirStatus(getString(R.string.bio_unlock_too_many))
                        mostrarBotoesRetry()
                    }
                    else -> {
                        // Any other error shows the platform message and leaves retry or login to
                        // the user.
                        definirStatus(errString.toString())
                        mostrarBotoesRetry()
                    }
                }
            }

            // A non-matching biometric does not end the prompt, so promptAtivo stays true and only
            // the status text changes.
            override fun onAuthenticationFailed() {
                definirStatus(getString(R.string.bio_unlock_not_recognized))
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                promptAtivo = false
                // Decryption needs the cipher from the result's CryptoObject, which authentication
                // has unlocked. Without it or the stored ciphertext, nothing can be read.
                val crypto = result.cryptoObject?.cipher
                val encrypted = HavokBiometricSession.getEncryptedCiphertextBytes(this@BiometricUnlockActivity)
                if (crypto == null || encrypted == null) {
                    Toast.makeText(this@BiometricUnlockActivity, getString(R.string.bio_unlock_read_error), Toast.LENGTH_SHORT).show()
                    irParaLogin()
                    return
                }
                try {
                    val plainBytes = crypto.doFinal(encrypted)
                    // A false result means the decrypted bytes were not accepted as a session, so
                    // they are handled like an invalid key.
                    if (!HavokBiometricSession.applyDecryptedSession(this@BiometricUnlockActivity, plainBytes)) {
                        Toast.makeText(this@BiometricUnlockActivity, getString(R.string.bio_unlock_session_invalid), Toast.LENGTH_SHORT).show()
                        HavokBiometricSession.handleInvalidKey(this@BiometricUnlockActivity)
                        irParaLogin()
                        return
                    }
                    // The boot layout replaces the unlock screen while HavokPostLogin continues
                    // from here.
                    setContentView(R.layout.activity_havok_boot)
                    LogoLoader.load(this@BiometricUnlockActivity, findViewById(R.id.havok_boot_logo))
                    HavokPostLogin.start(this@BiometricUnlockActivity)
                } catch (e: KeyPermanentlyInvalidatedException) {
                    HavokBiometricSession.handleInvalidKey(this@BiometricUnlockActivity)
                    Toast.makeText(
                        this@BiometricUnlockActivity,
                        getString(R.string.bio_unlock_changed),
                        Toast.LENGTH_LONG
                    ).show()
                    irParaLogin()
                } catch (e: Exception) {
                    Toast.makeText(
                        this@BiometricUnlockActivity,
                        e.message ?: getString(R.string.bio_unlock_failed),
                        Toast.LENGTH_LONG
                    ).show()
                    irParaLogin()
                }
            }
        })

        // Set before authenticate so a resume during the prompt does not open another one.
        promptAtivo = true
        bp.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    private fun definirStatus(msg: String) {
        // runOnUiThread allows calls from any thread; with the main executor used for the
        // callbacks, it runs immediately.
        runOnUiThread { findViewById<TextView>(R.id.bio_unlock_status)?.text = msg }
    }

    private fun mostrarBotoesRetry() {
        runOnUiThread {
            findViewById<Button>(R.id.bio_unlock_retry)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.bio_unlock_login_link)?.visibility = View.VISIBLE
        }
    }

    private fun ocultarBotoesRetry() {
        findViewById<Button>(R.id.bio_unlock_retry)?.visibility = View.GONE
        findViewById<TextView>(R.id.bio_unlock_login_link)?.visibility = View.GONE
        definirStatus("")
    }

    private fun irParaLogin() {
        // Leaving for the password form drops the sealed session (as an invalid key does), so the
        // login screen shows its form instead of coming back here; the home seals the next session.
        if (HavokBiometricSession.hasLockedSession(this)) HavokBiometricSession.handleInvalidKey(this)
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity in the task and removes
        // anything above it. finish then takes this screen off the back stack.
        val intent = Intent(this, LoginActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(intent)
        finish()
    }
}
