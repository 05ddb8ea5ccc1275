/*
 * Speaks throttled navigation prompts through HavokVoiceFeedback. Each maybeSpeak call quantises
 * distance into 50 m buckets and heading error into 30° zones. It speaks when either of these
 * changes or when the periodic interval has passed. The last bucket, zone, key and time are shared
 * state that resetSpeechState clears.
 */
package com.lorrerel.app.guidance

import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.R
import com.lorrerel.app.voice.HavokVoiceFeedback
import kotlin.math.abs
import kotlin.math.max

/**
 * Voz de navegação HAVOK (PT-BR), com throttle.
 */
class HavokMissionNavigationVoice(private val activity: AppCompatActivity) {

    private val voiceFeedback = HavokVoiceFeedback(activity)
    private var voiceEnabled = true
    private var lastSpokenDistBucket = -1
    private var lastSpokenTurnZone = Int.MIN_VALUE
    private var lastVoiceKey: String? = null
    private var lastVoiceAtMs = 0L

    fun warmUp() = voiceFeedback.warmUp()

    fun shutdown() = voiceFeedback.shutdown()

    fun isEnabled(): Boolean = voiceEnabled

    fun setEnabled(enabled: Boolean) {
        voiceEnabled = enabled
        if (!enabled) {
            voiceFeedback.stopSpeaking()
        } else {
            // Re-enabling clears the throttle state so the next update is spoken at once.
            resetSpeechState()
        }
    }

    fun toggle(): Boolean {
        setEnabled(!voiceEnabled)
        return voiceEnabled
    }

    fun resetSpeechState() {
        // No real bucket (always ≥0 past the arrival check) or zone equals these values, so the
        // next call sees a region change, and a zero timestamp makes the periodic check due.
        lastSpokenDistBucket = -1
        lastSpokenTurnZone = Int.MIN_VALUE
        lastVoiceKey = null
        lastVoiceAtMs = 0L
    }

    fun maybeSpeak(dist: Double, az: Double, diff: Double, turnText: String) {
        if (!voiceEnabled) return
        val now = System.currentTimeMillis()
        if (dist < ARRIVED_METERS) {
            // Arrival is announced once; the key blocks repeats until a guidance prompt overwrites
            // it.
            if (lastVoiceKey != "arrived") {
                lastVoiceKey = "arrived"
                lastVoiceAtMs = now
                voiceFeedback.speakRaw(activity.getString(R.string.mission_nav_speech_arrived))
            }
            return
        }

        // Integer division floors to a multiple of 50, so 137 m gives 100.
        val distBucket = (dist.toInt() / DIST_SPEECH_STEP_METERS) * DIST_SPEECH_STEP_METERS
        val turnZone = turnZoneForSpeech(diff)

        val regionChanged = distBucket != lastSpokenDistBucket || turnZone != lastSpokenTurnZone
        val periodicDue = now - lastVoiceAtMs >= VOICE_PERIODIC_MS
        val minSpaced = now - lastVoiceAtMs >= VOICE_MIN_INTERVAL_MS
        // A region change speaks immediately; otherwise speech waits for the periodic interval
        // since the last prompt.
        if (!regionChanged && !periodicDue) return
        if (!minSpaced && !regionChanged) return

        lastSpokenDistBucket = distBucket
        lastSpokenTurnZone = turnZone
        lastVoiceKey = "$distBucket|$turnZone"
        lastVoiceAtMs = now

        val cardinal = HavokMapGuidanceMath.cardinal(az)
        val frase = activity.getString(
            R.string.mission_nav_speech_guidance,
            dist.toInt(),
            az.toInt(),
            cardinal,
            turnText,
        )
        voiceFeedback.speakRaw(frase)
    }

    private fun turnZoneForSpeech(diferenca: Double): Int {
        // Within 15° the zone is 0; beyond that, zones are 30° steps of at least ±1: 20 gives 1,
        // 70 gives 2, and -100 gives -3.
        if (abs(diferenca) < 15.0) return 0
        return if (diferenca > 0) {
            max(1, (diferenca / TURN_SPEECH_STEP_DEG).toInt())
        } else {
            -max(1, (abs(diferenca) / TURN_SPEECH_STEP_DEG).toInt())
        }
    }

    companion object {
        const val ARRIVED_METERS = 15.0
        const val VOICE_PERIODIC_MS = 55_000L
        const val VOICE_MIN_INTERVAL_MS = 35_000L
        const val DIST_SPEECH_STEP_METERS = 50
        const val TURN_SPEECH_STEP_DEG = 30.0
    }
}
