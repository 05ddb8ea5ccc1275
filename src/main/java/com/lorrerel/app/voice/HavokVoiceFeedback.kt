/*
 * Speaks voice replies through text-to-speech once the engine has reported success, and shows them
 * as short toasts until then. warmUp creates the engine lazily, and its init callback applies the
 * configuration and sets the ready flag. shutdown releases the engine and clears the flag, so the
 * next warmUp starts over.
 */
package com.lorrerel.app.voice

import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.R
import java.util.concurrent.atomic.AtomicBoolean

/** TTS + toasts para a interface por voz. */
class HavokVoiceFeedback(
    private val activity: AppCompatActivity,
) {
    /**
     * Null until warmUp runs, and null again after shutdown.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set only after a successful init and configuration. speakRaw checks it before using the
     * engine.
     */
    private val ttsReady = AtomicBoolean(false)

    fun warmUp() {
        if (tts != null) return
        tts = TextToSpeech(activity) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Reads the field, not a captured local. If shutdown ran before init finished, the
                // field is null and the flag stays false.
                tts?.let { engine ->
                    HavokVoiceTtsConfigurator.apply(activity, engine)
                    ttsReady.set(true)
                }
            }
        }
    }

    fun reconfigure() {
        val engine = tts ?: return
        HavokVoiceTtsConfigurator.apply(activity, engine)
    }

    fun speak(@StringRes messageRes: Int) {
        speakRaw(activity.getString(messageRes))
    }

    /**
     * Blank text is dropped. QUEUE_FLUSH cuts off whatever is being spoken, and the utterance id
     * is built from the current time.
     */
    fun speakRaw(text: String) {
        if (text.isBlank()) return
        warmUp()
        val engine = tts
        if (engine != null && ttsReady.get()) {
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "havok_voice_${System.currentTimeMillis()}")
        } else {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun stopSpeaking() {
        runCatching { tts?.stop() }
    }

    fun toastListeningHint() {
        shortToast(R.string.voice_feedback_listening)
    }

    fun toastUnknown() {
        shortToast(R.string.voice_error_unknown)
    }

    fun toastNotAllowed() {
        shortToast(R.string.voice_error_not_allowed)
    }

    fun toastPermissionDenied() {
        shortToast(R.string.voice_error_permission)
    }

    fun toastRecognitionFailed() {
        shortToast(R.string.voice_error_recognition)
    }

    fun toastHostFailed() {
        shortToast(R.string.voice_error_action)
    }

    /**
     * Uses the long duration, unlike the resource-based helpers.
     */
    fun toastRaw(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * HOST_DISABLED has its own message, and profile and screen blocks share the not-allowed
     * message. Any other reason shows nothing.
     */
    fun toastForBlockReason(reason: HavokVoiceBlockReason) {
        when (reason) {
            HavokVoiceBlockReason.HOST_DISABLED -> shortToast(R.string.voice_error_disabled)
            HavokVoiceBlockReason.PROFILE_BLOCKED,
            HavokVoiceBlockReason.WRONG_SCREEN,
            -> toastNotAllowed()
            else -> Unit
        }
    }

    private fun shortToast(@StringRes res: Int) {
        Toast.makeText(activity, res, Toast.LENGTH_SHORT).show()
    }

    fun shutdown() {
        // Stops playback before releasing the engine, and resets the flag so speakRaw falls back
        // to toasts.
        tts?.stop()
        tts?.shutdown()
        tts = null
        ttsReady.set(false)
    }
}
