package com.lorrerel.app.voice

/** Extrai código de quadrante de frases de voz. */
object HavokVoiceQuadrantParser {

    /**
     * Order matters: the verb prefix in the first pattern is optional. The third pattern accepts
     * only a bare code such as "b7" or "b-07".
     */
    private val quadrantPatterns = listOf(
        Regex(
            "(?:ir\\s+(?:ao|para|pro)|vai\\s+(?:ao|para|pro)|buscar|mostrar|ir|ver|localizar|achar|encontrar|abrir)?\\s*" +
                "(?:quadrante|celula|setor|zona|grid)\\s+([a-z])\\s*-?\\s*(\\d{1,2})",
            RegexOption.IGNORE_CASE,
        ),
        Regex("(?:quadrante|celula|setor|zona|grid)\\s+([a-z])\\s*-?\\s*(\\d{1,2})", RegexOption.IGNORE_CASE),
        Regex("^([a-z])\\s*-?\\s*(\\d{1,2})$", RegexOption.IGNORE_CASE),
    )

    fun extractQuadrantCode(normalizedSpeech: String): String? {
        if (normalizedSpeech.isEmpty()) return null
        val compact = HavokVoiceTextNormalizer.compact(normalizedSpeech)
        for (pattern in quadrantPatterns) {
            // Each pattern is tried on the normalized text first and then on its compact form,
            // before the next pattern.
            parseMatch(pattern, normalizedSpeech)?.let { return it }
            parseMatch(pattern, compact)?.let { return it }
        }
        return null
    }

    private fun parseMatch(pattern: Regex, text: String): String? {
        val m = pattern.find(text) ?: return null
        val col = m.groupValues[1].uppercase()
        // Only the first match counts, and a row of 0 gives null for it. A row is padded to two
        // digits, so "quadrante b 7" gives "B-07".
        val row = m.groupValues[2].toIntOrNull()?.takeIf { it in 1..99 } ?: return null
        return "$col-${row.toString().padStart(2, '0')}"
    }
}
