/*
 * Keeps the logged-in session (token, user id, game id and type from the "havok" preferences)
 * encrypted under an AES-GCM Keystore key that can only be used through a strong-biometric prompt.
 * enableBiometricUnlock serialises the session to JSON, encrypts it in the prompt's success
 * callback, and stores ciphertext and IV as Base64. buildDecryptCipherForPrompt rebuilds the
 * matching decrypt cipher, and applyDecryptedSession writes the decrypted fields back. The
 * background and foreground hooks record a pause time and, after a long absence, drop the token
 * and open the unlock screen. All state lives in that one preferences file, plus one in-memory
 * flag.
 */
package com.lorrerel.app

import android.content.Context
import android.content.Intent
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Sessão após login (token + usuário) encriptada com AES-GCM usando chave na Android Keystore,
 * com [KeyGenParameterSpec.Builder.setUserAuthenticationRequired] — a chave só pode ser usada após
 * autenticação biométrica forte (CryptoObject). Se o sistema invalidar a chave (ex.: nova biometria),
 * a sessão biométrica é apagada.
 */
object HavokBiometricSession {

    private const val PREFS = "havok"
    private const val KEY_ALIAS = "havok_biometric_aes_v1"

    private const val PREF_ENC_B64 = "bio_session_enc_b64"
    private const val PREF_IV_B64 = "bio_session_iv_b64"
    private const val PREF_PAUSED_AT_MS = "bio_app_paused_at_ms"

    /** Após este tempo em background, o token é removido na próxima abertura e a sessão fica bloqueada até ao desbloqueio biométrico. */
    private const val LOCK_AFTER_MS: Long = 24L * 60L * 60L * 1000L

    const val PREF_BIOMETRIC_UNLOCK_ENABLED = "biometric_unlock_enabled"

    /**
     * An object field, so it starts false in every new process and is set only by
     * markReEncryptAttempted.
     */
    @Volatile
    private var reEncryptAttemptedThisSession = false

    /**
     * Records the background time only when unlock is enabled and a ciphertext exists, giving
     * applyBackgroundIdleLock its starting point; otherwise preferences stay untouched.
     */
    fun onAppBackgrounded(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!sp.getBoolean("biometric_unlock_enabled", false)) return
        val hasCipher = sp.getString(PREF_ENC_B64, null)
        if (hasCipher.isNullOrEmpty()) return
        sp.edit().putLong(PREF_PAUSED_AT_MS, System.currentTimeMillis()).apply()
    }

    /**
     * [applyBackgroundIdleLock] antes de [HavokBiometricSession.hasLockedSession] e abertura da unlock.
     */
    fun onAppForegrounded(context: Context, topActivity: Class<*>?) {
        // The idle lock must run first, because removing the token is what makes hasLockedSession
        // true on this same call.
        applyBackgroundIdleLock(context)
        if (!hasLockedSession(context)) return
        // No unlock screen is started over the login screen or over an unlock screen already
        // showing, so it is never stacked twice.
        if (topActivity == LoginActivity::class.java) return
        if (topActivity == BiometricUnlockActivity::class.java) return
        context.startActivity(
            Intent(context, BiometricUnlockActivity::class.java).apply {
                // NEW_TASK is needed because the caller passes the Application, not an Activity.
                // CLEAR_TOP reuses an unlock screen already in the task and closes anything above
                // it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        )
    }

    /**
     * Se a app esteve em background por [LOCK_AFTER_MS] ou mais, remove o token das
     * SharedPreferences; a sessão encriptada fica guardada para o desbloqueio biométrico.
     * Em qualquer caso, limpa o instante de pausa registado.
     */
    fun applyBackgroundIdleLock(context: Context) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!sp.getBoolean("biometric_unlock_enabled", false)) return
        if (sp.getString(PREF_ENC_B64, null).isNullOrEmpty()) return
        // A value of 0 means no pause was recorded. Past the two early returns the key is removed
        // on every path, so each pause is judged only once.
        val pausedAt = sp.getLong(PREF_PAUSED_AT_MS, 0L)
        val ed = sp.edit().remove(PREF_PAUSED_AT_MS)
        if (pausedAt <= 0L) {
            ed.apply()
            return
        }
        // Example: paused at 1,000 ms and resumed at 86,401,000 ms gives 86,400,000. That is not
        // below LOCK_AFTER_MS (24 × 60 × 60 × 1000), so the lock goes ahead; one millisecond less
        // only clears the pause time.
        if (System.currentTimeMillis() - pausedAt < LOCK_AFTER_MS) {
            ed.apply()
            return
        }
        val hadToken = !sp.getString("token", null).isNullOrEmpty()
        if (!hadToken) {
            ed.apply()
            return
        }
        // Only the token is removed, and the ciphertext and other fields stay. hasLockedSession
        // then reports true until a decrypt restores the token.
        ed.remove("token").apply()
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid Base64.
     */
    fun getEncryptedCiphertextBytes(context: Context): ByteArray? {
        val b64 = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_ENC_B64, null) ?: return null
        return try {
            Base64.decode(b64, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A locked session is this exact combination: unlock enabled, ciphertext present, token
     * absent. It is the state applyBackgroundIdleLock leaves after a long absence.
     */
    fun hasLockedSession(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val token = sp.getString("token", null)
        val enc = sp.getString(PREF_ENC_B64, null)
        return sp.getBoolean("biometric_unlock_enabled", false)
            && !enc.isNullOrEmpty()
            && token.isNullOrEmpty()
    }

    fun isBiometricStrongAvailable(context: Context): Boolean {
        val m = BiometricManager.from(context)
        // Only BIOMETRIC_SUCCESS counts; missing hardware, no enrolled biometrics or any other
        // status yields false.
        return m.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Deletes the key, then the ciphertext, IV and pause time, and writes the enabled flag as
     * false. Token and user fields are untouched, and performLogout clears those separately
     * afterwards.
     */
    fun clearBiometricStorage(context: Context) {
        deleteKeystoreKeyIfExists()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(PREF_ENC_B64)
            .remove(PREF_IV_B64)
            .remove(PREF_PAUSED_AT_MS)
            .putBoolean("biometric_unlock_enabled", false)
            .apply()
    }

    /** Chamado no logout do utilizador (mantém só senha). */
    fun clearOnLogout(context: Context) {
        clearBiometricStorage(context)
    }

    /**
     * Keystore errors are swallowed, so the preference cleanup in the callers still runs when the
     * key cannot be reached.
     */
    private fun deleteKeystoreKeyIfExists() {
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (ks.containsAlias(KEY_ALIAS)) {
                ks.deleteEntry(KEY_ALIAS)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Reuses the key under KEY_ALIAS if present, otherwise generates one. An entry that is not a
     * secret key makes the cast throw, which enableBiometricUnlock catches.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(KEY_ALIAS)) {
            val e = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
            return e.secretKey
        }
        // The key needs user authentication for each use and is invalidated by a new biometric
        // enrollment. After that, init throws and the stored ciphertext can no longer be read.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // From API 30, timeout 0 with AUTH_BIOMETRIC_STRONG demands a strong biometric for
                // every single operation. Earlier versions get the same per-operation rule from
                // validity -1.
                if (Build.VERSION.SDK_INT >= 30) {
                    setUserAuthenticationParameters(
                        0,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(-1)
                }
            }
            .build()
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        kg.init(spec)
        return kg.generateKey()
    }

    private fun sessionJsonFromPrefs(context: Context): String? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without a token there is nothing to protect, so null is returned. Missing numbers become
        // 0 and a missing type becomes "operador".
        val token = sp.getString("token", null) ?: return null
        val obj = JSONObject().apply {
            put("token", token)
            put("usuario_id", sp.getInt("usuario_id", 0))
            put("jogo_id", sp.getInt("jogo_id", 0))
            put("tipo", sp.getString("tipo", "operador") ?: "operador")
        }
        return obj.toString()
    }

    /**
     * Autentica biometria e grava o ciphertext da sessão atual (token+usuário).
     */
    fun enableBiometricUnlock(activity: FragmentActivity, onDone: (Boolean, String?) -> Unit) {
        if (!isBiometricStrongAvailable(activity)) {
            onDone(false, "Biometria forte não disponível neste aparelho.")
            return
        }
        val sessionJson = sessionJsonFromPrefs(activity) ?: run {
            onDone(false, "Sem sessão ativa.")
            return
        }
        // From here any previously stored session is dropped, as after an invalid key (the enabled
        // flag stays), and a new one is saved on success.
        handleInvalidKey(activity)
        val executor = ContextCompat.getMainExecutor(activity)
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Desbloquear Havok")
            .setSubtitle("Confirme para guardar a sessão protegida por biometria neste aparelho.")
            .setNegativeButtonText("Cancelar")
            .build()

        val cipher = try {
            Cipher.getInstance("AES/GCM/NoPadding")
        } catch (e: Exception) {
            onDone(false, e.message)
            return
        }

        try {
            // Initialised before the prompt with the newly created key, so GCM generates a fresh
            // random IV. The prompt then authorises this exact instance through the CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        } catch (e: Exception) {
            onDone(false, e.message ?: "Erro ao preparar encriptação.")
            return
        }

        BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Cancelling with the negative button also ends here and is reported as failure
                // with the system's message.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    onDone(false, errString.toString())
                }

                override fun onAuthenticationFailed() {
                    // Called for each unrecognised attempt while the prompt stays open; the outcome
                    // is reported by onAuthenticationError or onAuthenticationSucceeded.
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Only the cipher returned by the authenticated CryptoObject may use the key.
                    // If it is missing, the result is reported as an internal error.
                    val c = result.cryptoObject?.cipher
                        ?: run {
                            onDone(false, "Erro interno (cipher).")
                            return
                        }
                    try {
                        // The IV produced at init is stored beside the ciphertext because
                        // buildDecryptCipherForPrompt needs it. doFinal appends the GCM tag to the
                        // ciphertext.
                        val iv = c.iv
                        val plain = sessionJson.toByteArray(Charsets.UTF_8)
                        val enc = c.doFinal(plain)
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putString(PREF_ENC_B64, Base64.encodeToString(enc, Base64.NO_WRAP))
                            .putString(PREF_IV_B64, Base64.encodeToString(iv, Base64.NO_WRAP))
                            .putBoolean("biometric_unlock_enabled", true)
                            .apply()
                        onDone(true, null)
                    } catch (e: Exception) {
                        onDone(false, e.message ?: "Falha ao encriptar sessão.")
                    }
                }
            }
        ).authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    fun disableBiometricUnlock(context: Context) {
        clearBiometricStorage(context)
    }

    /**
     * Returns null when the IV is absent or not Base64, the key is missing, or init fails, as
     * after key invalidation; these cases are not distinguished.
     */
    fun buildDecryptCipherForPrompt(context: Context): Cipher? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ivB64 = sp.getString(PREF_IV_B64, null) ?: return null
        val iv = try {
            Base64.decode(ivB64, Base64.NO_WRAP)
        } catch (_: Exception) {
            return null
        }
        return try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val entry = ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry ?: return null
            val secretKey = entry.secretKey
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // 128 is the tag length in bits. It must match the tag produced at encryption, since
            // decryption verifies it.
            val spec = GCMParameterSpec(128, iv)
            c.init(Cipher.DECRYPT_MODE, secretKey, spec)
            c
        } catch (_: Exception) {
            null
        }
    }

    /** @return true se token+usuário foram restaurados em SharedPreferences. */
    fun applyDecryptedSession(context: Context, plaintext: ByteArray): Boolean {
        // Fails as a whole if the bytes are not JSON or lack a token, because getString throws.
        // Other missing fields fall back to 0 and "operador", as in sessionJsonFromPrefs.
        return try {
            val o = JSONObject(String(plaintext, Charsets.UTF_8))
            val token = o.getString("token")
            val uid = o.optInt("usuario_id", 0)
            val jogoId = o.optInt("jogo_id", 0)
            val tipo = o.optString("tipo", "operador")
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token)
                .putInt("usuario_id", uid)
                .putInt("jogo_id", jogoId)
                .putString("tipo", tipo)
                .apply()
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Removes key, ciphertext and IV but keeps the enabled flag, leaving exactly the state
     * needsReEncryption looks for.
     */
    fun handleInvalidKey(context: Context) {
        deleteKeystoreKeyIfExists()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(PREF_ENC_B64)
            .remove(PREF_IV_B64)
            .apply()
    }

    /** True se o desbloqueio biométrico está ativo mas não há sessão encriptada guardada
     *  (ex.: chave invalidada) e ainda não se tentou re-encriptar nesta execução da app. */
    fun needsReEncryption(context: Context): Boolean {
        // Example: unlock enabled, ciphertext removed by handleInvalidKey and nothing marked gives
        // true. After markReEncryptAttempted it gives false for the rest of the process, even
        // while the ciphertext stays empty.
        if (reEncryptAttemptedThisSession) return false
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!sp.getBoolean(PREF_BIOMETRIC_UNLOCK_ENABLED, false)) return false
        val encB64 = sp.getString(PREF_ENC_B64, null).orEmpty()
        return encB64.isEmpty()
    }

    fun markReEncryptAttempted() {
        reEncryptAttemptedThisSession = true
    }
}
