package com.lorrerel.app.voice

import java.text.Normalizer
import java.util.Locale

/**
 * Põe a fala e as frases do catálogo na mesma forma: minúsculas, sem acentos, espaços simples.
 * [compact] troca também a pontuação por espaço ("Alfa-1." -> "alfa 1"), deixando só letras e
 * dígitos separados por um espaço.
 */
object HavokVoiceTextNormalizer {

    private val marks = Regex("\\p{Mn}+")
    private val spaces = Regex("\\s+")
    private val punctuation = Regex("[^a-z0-9]+")

    fun normalize(text: String): String {
        val lower = text.lowercase(Locale.ROOT)
        val semAcento = Normalizer.normalize(lower, Normalizer.Form.NFD).replace(marks, "")
        return semAcento.replace(spaces, " ").trim()
    }

    fun compact(text: String): String =
        normalize(text).replace(punctuation, " ").trim()
}
