/*
 * Configures an Android TextToSpeech engine from the stored voice settings: apply reads the locale
 * and the assistant-style flag, then sets language, speech rate and pitch before looking for a
 * voice. Candidates are narrowed to the locale and to offline voices or network voices that look
 * high quality. One comparator then reduces them to a single pick, using a gender guess from
 * features and name, a numeric quality score, network need and name. When nothing qualifies, the
 * engine keeps the voice it already has.
 */
package com.lorrerel.app.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale

/**
 * Escolhe a voz de melhor qualidade disponível no Android para a locale atual.
 * Estilo assistente: prioriza vozes masculinas.
 * Estilo padrão: prioriza vozes femininas.
 */
object HavokVoiceTtsConfigurator {

    /** Estilo assistente — vozes masculinas. */
    private const val RATE_ASSISTANT = 0.88f
    private const val PITCH_ASSISTANT = 0.93f

    /** Estilo padrão — vozes femininas. */
    private const val RATE_FEMALE = 0.92f
    private const val PITCH_FEMALE = 1.00f

    /**
     * Rate and pitch depend only on the style flag; the voice is replaced only when
     * selectBestVoice returns one.
     */
    fun apply(context: Context, tts: TextToSpeech) {
        val locale = HavokVoiceSettings.speechLocale(context)
        val assistant = HavokVoiceSettings.isAssistantTtsStyle(context)
        tts.language = locale

        if (assistant) {
            tts.setSpeechRate(RATE_ASSISTANT)
            tts.setPitch(PITCH_ASSISTANT)
        } else {
            tts.setSpeechRate(RATE_FEMALE)
            tts.setPitch(PITCH_FEMALE)
        }

        val voice = selectBestVoice(tts, locale, assistant)
        if (voice != null) {
            tts.voice = voice
        }
    }

    private fun selectBestVoice(tts: TextToSpeech, locale: Locale, assistant: Boolean): Voice? {
        // A null voice list ends the search, leaving the current voice in place.
        val voices = tts.voices ?: return null
        return voices
            .asSequence()
            .filter { matchesLocale(it, locale) }
            .filter { !it.isNetworkConnectionRequired || isNetworkVoicePreferred(it) }
            .maxWithOrNull(voiceComparator(assistant))
    }

    /**
     * Language must match ignoring case; country is compared only when both sides have one, so for
     * pt-BR a plain pt voice passes but pt-PT does not.
     */
    private fun matchesLocale(voice: Voice, locale: Locale): Boolean {
        val voiceLocale = voice.locale ?: return false
        if (!voiceLocale.language.equals(locale.language, ignoreCase = true)) return false
        if (locale.country.isNotEmpty() && voiceLocale.country.isNotEmpty()) {
            return voiceLocale.country.equals(locale.country, ignoreCase = true)
        }
        return true
    }

    private fun isNetworkVoicePreferred(voice: Voice): Boolean {
        val name = voice.name.lowercase(Locale.ROOT)
        return voice.quality >= Voice.QUALITY_HIGH ||
            name.contains("network") ||
            name.contains("neural") ||
            name.contains("wavenet")
    }

    /**
     * Keys apply in order: gender flag, quality score descending, network flag as 0 or 1, then
     * name, so voices tied on the earlier keys still compare deterministically.
     */
    private fun voiceComparator(assistant: Boolean): Comparator<Voice> =
        if (assistant) {
            compareBy<Voice> { if (isLikelyMaleVoice(it)) 0 else 1 }
                .thenByDescending { voiceQualityScore(it, preferMale = true) }
                .thenBy { if (it.isNetworkConnectionRequired) 0 else 1 }
                .thenBy { it.name }
        } else {
            compareBy<Voice> { if (isLikelyFemaleVoice(it)) 0 else 1 }
                .thenByDescending { voiceQualityScore(it, preferMale = false) }
                .thenBy { if (it.isNetworkConnectionRequired) 0 else 1 }
                .thenBy { it.name }
        }

    private fun voiceQualityScore(voice: Voice, preferMale: Boolean): Int {
        // Quality dominates: platform levels are 100 apart, so one level adds 10000, while all
        // bonuses below total at most 1550; a quality 400 voice with network in its name scores
        // 40000 + 300 = 40300.
        var score = voice.quality * 100
        val name = voice.name.lowercase(Locale.ROOT)
        val features = voice.features ?: emptySet()

        if (preferMale) {
            if (features.any { it.contains("male", ignoreCase = true) }) score += 500
        } else {
            if (features.any { it.contains("female", ignoreCase = true) }) score += 500
        }

        if (name.contains("neural") || name.contains("wavenet")) score += 400
        if (name.contains("network")) score += 300
        if (name.contains("local") && voice.quality >= Voice.QUALITY_VERY_HIGH) score += 200
        if (name.contains("enhanced") || name.contains("hd") || name.contains("high")) score += 150
        return score
    }

    private fun isLikelyFemaleVoice(voice: Voice): Boolean {
        if ((voice.features ?: emptySet()).any { it.contains("female", ignoreCase = true) }) return true
        val gender = voice.features?.firstOrNull { it.startsWith("gender=") }
        if (gender != null && gender.contains("female", ignoreCase = true)) return true
        val name = voice.name.lowercase(Locale.ROOT)
        if (name.contains("female") || name.contains("feminina") || name.contains("mulher")) return true
        // Falls back to short codes between separators, e.g. "pt-br-x-afs-local" matches on
        // "-afs-".
        return Regex("[-_](af[a-z]?|afb|afs|aft|bf[ab])[-_.]").containsMatchIn(name)
    }

    private fun isLikelyMaleVoice(voice: Voice): Boolean {
        // Female is tested first because any string containing female also contains male.
        if (isLikelyFemaleVoice(voice)) return false
        if ((voice.features ?: emptySet()).any { it.contains("male", ignoreCase = true) }) return true
        val gender = voice.features?.firstOrNull { it.startsWith("gender=") }
        if (gender != null && gender.contains("male", ignoreCase = true)) return true
        val name = voice.name.lowercase(Locale.ROOT)
        if (name.contains("male") || name.contains("masculin") || name.contains("homem")) return true
        return Regex("[-_](am[a-z]?|amb|ams|bm[a-z]?|ba[cm])[-_.]").containsMatchIn(name)
    }
}
