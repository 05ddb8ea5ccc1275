/*
 * Maps recognized speech to a HavokVoiceCommandId by scanning every phrase of every entry, and
 * normalizes each phrase again on each call. matchCommand tries whole-word matching first and uses
 * substring matching only when that finds nothing. In both passes the longest matching phrase
 * wins, and on equal length the earlier entry is kept, because only a strictly longer match
 * replaces the current best.
 */
package com.lorrerel.app.voice

/**
 * Índice de frases curtas (PT-BR) mapeadas aos comandos de voz disponíveis.
 * Casamento estrito primeiro (frase inteira), depois relaxado (substring/compactado);
 * vence a frase mais longa.
 */
object HavokVoicePhraseCatalog {

    private val entries: List<VoicePhraseEntry> = HavokVoicePhraseCatalogData.entries

    fun phraseCount(): Int = entries.sumOf { it.phrases.size }

    fun matchCommand(normalizedSpeech: String): HavokVoiceCommandId? {
        val n = normalizedSpeech.ifEmpty { return null }
        return matchStrict(n) ?: matchRelaxed(n)
    }

    fun matchCommandFromAlternatives(rawTexts: List<String>): HavokVoiceCommandId? {
        for (raw in rawTexts) {
            val norm = HavokVoiceTextNormalizer.normalize(raw)
            // Alternatives are tried in the given order, and the first one that matches any
            // command is returned, even if a later alternative would match a longer phrase.
            matchCommand(norm)?.let { return it }
        }
        return null
    }

    private fun matchStrict(n: String): HavokVoiceCommandId? {
        var best: HavokVoiceCommandId? = null
        var bestLen = 0
        for (entry in entries) {
            for (phrase in entry.phrases) {
                val pn = HavokVoiceTextNormalizer.normalize(phrase)
                if (pn.isEmpty()) continue
                // The phrase must equal the speech or sit at its start, at its end, or in the
                // middle between spaces. For example, "ativar vip" matches "ativar vip agora" but
                // not "ativar vipx".
                if (n == pn || n.startsWith("$pn ") || n.endsWith(" $pn") || " $pn " in n) {
                    if (pn.length > bestLen) {
                        bestLen = pn.length
                        best = entry.command
                    }
                }
            }
        }
        return best
    }

    private fun matchRelaxed(n: String): HavokVoiceCommandId? {
        val nc = HavokVoiceTextNormalizer.compact(n).ifEmpty { return null }
        var best: HavokVoiceCommandId? = null
        var bestLen = 0
        for (entry in entries) {
            for (phrase in entry.phrases) {
                val pn = HavokVoiceTextNormalizer.normalize(phrase)
                val pc = HavokVoiceTextNormalizer.compact(phrase)
                // Phrases shorter than three characters in both forms are skipped here, so such
                // short phrases can only match in the strict pass.
                if (pn.length < 3 && pc.length < 3) continue
                val hit = (pn.length >= 3 && n.contains(pn)) ||
                    (pc.length >= 3 && nc.contains(pc)) ||
                    nc == pc
                if (hit) {
                    val len = maxOf(pn.length, pc.length)
                    if (len > bestLen) {
                        bestLen = len
                        best = entry.command
                    }
                }
            }
        }
        return best
    }
}
