/*
 * Turns recognised speech alternatives into an operator facet by matching regular expressions.
 * parseFromTexts normalises each candidate text in turn and hands it to parseOne, which tests it
 * and its compact form against the rules in list order and returns the first facet that matches.
 * facetToCommand then maps that facet to a command id, and contextCommands holds the same four
 * ids.
 */
package com.lorrerel.app.voice

/**
 * Frases em PT para o operador dentro do popup.
 */
object HavokVoiceOperatorContextParser {

    /**
     * Any single matching pattern selects the facet.
     */
    private data class Rule(
        val facet: HavokVoiceOperatorNarrator.Facet,
        val patterns: List<Regex>,
    )

    /**
     * The list order is the priority. The combined distance-and-direction rule comes first, so
     * "qual a distancia e direcao" is not taken by the looser "qual.*distancia" of DISTANCE, and
     * NAME is checked last. Both accented and unaccented spellings appear, and the optional
     * trailing groups add no requirement to a match.
     */
    private val rules: List<Rule> = listOf(
        Rule(
            HavokVoiceOperatorNarrator.Facet.DISTANCE_AND_DIRECTION,
            listOf(
                Regex("(?:qual|quais).*(?:distancia|distância).*(?:e|ou).*(?:direcao|direção|azimute)"),
                Regex("(?:distancia|distância).*(?:e|ou).*(?:direcao|direção|azimute)"),
                Regex("^(?:distancia\\s+e\\s+direcao\\s+operador|quanto\\s+falta\\s+e\\s+pra\\s+onde\\s+operador)$"),
            ),
        ),
        Rule(
            HavokVoiceOperatorNarrator.Facet.DISTANCE,
            listOf(
                Regex("(?:qual|quanto).*(?:distancia|distância|falta|metros).*(?:operador|dele|dela)?"),
                Regex("^(?:quanto\\s+falta|distancia\\s+operador|quao\\s+longe\\s+operador|distancia\\s+dele)$"),
                Regex("(?:distancia|distância)\\s+(?:do|da)\\s+operador"),
            ),
        ),
        Rule(
            HavokVoiceOperatorNarrator.Facet.DIRECTION,
            listOf(
                Regex("(?:qual|quais).*(?:direcao|direção|azimute|rumo).*(?:operador|dele|dela)?"),
                Regex("^(?:direcao\\s+operador|azimute\\s+operador|pra\\s+onde\\s+operador|rumo\\s+operador)$"),
            ),
        ),
        Rule(
            HavokVoiceOperatorNarrator.Facet.NAME,
            listOf(
                Regex("(?:qual|quem).*(?:nome|operador|apelido)"),
                Regex("^(?:nome\\s+operador|quem\\s+e|quem\\s+é|qual\\s+operador)$"),
            ),
        ),
    )

    /**
     * These are exactly the ids facetToCommand can return, one per facet.
     */
    val contextCommands: Set<HavokVoiceCommandId> = setOf(
        HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE,
        HavokVoiceCommandId.OPERATOR_CONTEXT_DIRECTION,
        HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE_DIRECTION,
        HavokVoiceCommandId.OPERATOR_CONTEXT_NAME,
    )

    /**
     * The first text that yields any facet wins, even if a later alternative would fit better; an
     * empty list or no match gives null.
     */
    fun parseFromTexts(rawTexts: List<String>): HavokVoiceOperatorNarrator.Facet? {
        for (raw in rawTexts) {
            val n = HavokVoiceTextNormalizer.normalize(raw)
            val facet = parseOne(n)
            if (facet != null) return facet
        }
        return null
    }

    private fun parseOne(normalized: String): HavokVoiceOperatorNarrator.Facet? {
        if (normalized.isEmpty()) return null
        // Each pattern is tried on both the normalised and the compact form, so a phrase is
        // accepted if either form matches.
        val compact = HavokVoiceTextNormalizer.compact(normalized)
        for (rule in rules) {
            for (pattern in rule.patterns) {
                if (pattern.containsMatchIn(normalized) || pattern.containsMatchIn(compact)) {
                    return rule.facet
                }
            }
        }
        return null
    }

    /**
     * The mapping is one to one, and the exhaustive when forces a new facet to get a command here.
     */
    fun facetToCommand(facet: HavokVoiceOperatorNarrator.Facet): HavokVoiceCommandId =
        when (facet) {
            HavokVoiceOperatorNarrator.Facet.DISTANCE -> HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE
            HavokVoiceOperatorNarrator.Facet.DIRECTION -> HavokVoiceCommandId.OPERATOR_CONTEXT_DIRECTION
            HavokVoiceOperatorNarrator.Facet.DISTANCE_AND_DIRECTION ->
                HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE_DIRECTION
            HavokVoiceOperatorNarrator.Facet.NAME -> HavokVoiceCommandId.OPERATOR_CONTEXT_NAME
        }
}
