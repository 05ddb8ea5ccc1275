/*
 * Turns recognised speech into a mission or operator command plus the spoken name. Each candidate
 * transcription is normalised and tried in order. Within one transcription, the mission read,
 * guidance and open patterns are tried before the operator patterns. The first capture that
 * survives cleanup and the filler-word checks becomes the Parsed result.
 */
package com.lorrerel.app.voice

/**
 * Identifica intenção e entidade (ex.: nome do operador) a partir de fala livre em PT-BR.
 */
object HavokVoiceMapSpeechParser {

    /**
     * Every instance built by this parser has a parameter of at least two characters after
     * cleanup.
     */
    data class Parsed(
        val command: HavokVoiceCommandId,
        val parameter: String,
    )

    /**
     * Each pattern captures everything after its verb or noun as the name. Matching uses find, so
     * a match can start anywhere in the sentence, not only at its start.
     */
    private val operatorPatterns: List<Regex> = listOf(
        Regex(
            "(?:localizar|localiza|buscar|achar|encontrar|procurar|rastrear|puxar|enquadrar|focar|zoom)\\s+" +
                "(?:o\\s+|a\\s+)?" +
                "(?:operador(?:es)?|usuario|usuário|user|membro|soldado|atirador|integrante)\\s+(.+)",
        ),
        Regex(
            "(?:buscar|localizar|achar|encontrar|procurar|onde\\s+(?:esta|está|fica|ta|tá))\\s+" +
                "(?:o\\s+|a\\s+)?" +
                "operador(?:es)?\\s+(.+)",
        ),
        Regex("(?:operador|operadores|usuario|usuário)\\s+(.+)"),
        Regex("(?:buscar|localizar|achar|encontrar|procurar)\\s+(?:o\\s+|a\\s+)?(.+)\\s+no\\s+(?:mapa|jogo|time|equipe|exercito|exército)"),
        Regex("(?:cadê|cade|onde\\s+(?:esta|está|ta|tá|fica))\\s+(?:o\\s+|a\\s+)?(?:operador\\s+)?(.+)"),
        Regex("(?:quem\\s+(?:esta|está|ta|tá))\\s+(?:no\\s+mapa\\s+)?(?:o\\s+|a\\s+)?(.+)"),
        Regex("(?:acha|achar|ache|encontra|encontrar)\\s+(?:o\\s+|a\\s+)?(.+)"),
        // Fala curta: verbo seguido apenas do nome do operador
        Regex("(?:localizar|localiza|buscar|achar|procurar)\\s+(?:o\\s+|a\\s+)?(.+)"),
    )

    /**
     * Read patterns are checked first. So "leia a missao alfa" gives READ_MISSION_BY_NAME with
     * "alfa", even though "missao alfa" alone would also match an open pattern.
     */
    private val missionReadPatterns: List<Regex> = listOf(
        Regex("(?:ler|leia|le|falar|fala|dizer|diga|recitar|narre|narrar|informar|contar|conte|descreva|descrever)\\s+(?:a\\s+|o\\s+)?(?:missao|missão)\\s+(.+)"),
        Regex("(?:missao|missão)\\s+(?:ler|leia|falar|fala|dizer|contar|conte|descrever)\\s+(.+)"),
    )

    private val missionOpenPatterns: List<Regex> = listOf(
        Regex("(?:abrir|mostrar|ver|exibir|popup|focar|ir\\s+(?:para|ao|a))\\s+(?:a\\s+|o\\s+)?(?:missao|missão|missoes|missões)\\s+(.+)"),
        Regex("(?:missao|missão|missoes|missões)\\s+(.+)"),
        Regex("(?:cadê|cade|onde\\s+(?:esta|está|ta|tá))\\s+(?:a\\s+|o\\s+)?(?:missao|missão)\\s+(.+)"),
        Regex("(?:acha|achar|ache)\\s+(?:a\\s+|o\\s+)?(?:missao|missão)\\s+(.+)"),
    )

    private val missionGuidancePatterns: List<Regex> = listOf(
        Regex("(?:ir\\s+(?:para|ao|a)|navegar(?:\\s+para)?|guiar(?:\\s+para)?)\\s+(?:a\\s+|o\\s+)?(?:missao|missão)\\s+(.+)"),
        Regex("(?:ir\\s+para\\s+missao|navegar\\s+missao|guiar\\s+missao|ir\\s+para\\s+a\\s+missao)\\s+(.+)"),
        Regex("(?:distancia|distância|quanto\\s+falta|direcao|direção|azimute|perguntar\\s+distancia|perguntar\\s+distância)\\s+(?:da\\s+|de\\s+|para\\s+)?(?:a\\s+|o\\s+)?(?:missao|missão|missoes|missões)?\\s*(.+)"),
        Regex("(?:quanto\\s+falta\\s+para)\\s+(?:a\\s+|o\\s+)?(?:missao|missão)\\s+(.+)"),
        Regex("(?:distancia|distância)\\s+(?:da\\s+|de\\s+)?(.+)"),
    )

    /**
     * Returns the result of the first transcription that yields a command, so earlier alternatives
     * win. Returns null when the list is empty or nothing matches.
     */
    fun parseFromTexts(rawTexts: List<String>): Parsed? {
        for (raw in rawTexts) {
            val n = HavokVoiceTextNormalizer.normalize(raw)
            parseOne(n)?.let { return it }
        }
        return null
    }

    private fun parseOne(normalized: String): Parsed? {
        if (normalized.isEmpty()) return null

        for (re in missionReadPatterns) {
            val m = re.find(normalized) ?: continue
            val raw = m.groupValues.getOrNull(1).orEmpty()
            val name = cleanEntity(raw)
            // A capture that is too short or is only a filler word does not end the search. The
            // next pattern is tried, then the next group.
            if (name.length >= 2 && !isGenericMissionWord(name)) {
                return Parsed(HavokVoiceCommandId.READ_MISSION_BY_NAME, name)
            }
        }

        // Guidance is tried before opening because both groups accept "ir para". So "ir para a
        // missao alfa" yields MISSION_GUIDANCE_BY_NAME with "alfa" and never reaches the open
        // patterns.
        for (re in missionGuidancePatterns) {
            val m = re.find(normalized) ?: continue
            val raw = m.groupValues.getOrNull(1).orEmpty()
            val name = cleanEntity(raw)
            if (name.length >= 2 && !isGenericMissionWord(name)) {
                return Parsed(HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME, name)
            }
        }

        for (re in missionOpenPatterns) {
            val m = re.find(normalized) ?: continue
            val raw = m.groupValues.getOrNull(1).orEmpty()
            val name = cleanEntity(raw)
            if (name.length >= 2 && !isGenericMissionWord(name)) {
                return Parsed(HavokVoiceCommandId.OPEN_MISSION_BY_NAME, name)
            }
        }

        for (re in operatorPatterns) {
            val m = re.find(normalized) ?: continue
            val raw = m.groupValues.getOrNull(1).orEmpty()
            val name = cleanEntity(raw)
            // The last two checks stop quadrant and mission phrases from becoming operator names.
            // For example, "buscar quadrante b4" captures "quadrante b4", which starts with
            // "quadrante" and is skipped.
            if (name.length < 2 || isGenericOperatorWord(name) || looksLikeMissionContext(name) || looksLikeQuadrantContext(name)) continue
            return Parsed(HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME, name)
        }
        return null
    }

    /**
     * The greedy (.+) captures run to the end of the utterance. Trailing phrases like "no mapa",
     * "por favor" and the word "havok" are therefore cut out here before spacing is compacted.
     */
    private fun cleanEntity(raw: String): String {
        var s = HavokVoiceTextNormalizer.normalize(raw)
        s = s.replace(
            Regex("\\b(no mapa|no jogo|por favor|havok)\\b"),
            " ",
        ).trim()
        return HavokVoiceTextNormalizer.compact(s)
    }

    /**
     * Rejects captures that are only a filler word. For example, in "distancia da missao" the
     * optional mission word is given up so (.+) can match, which leaves just "missao". That
     * capture is rejected, so no mission command comes from this phrase.
     */
    private fun isGenericMissionWord(s: String): Boolean =
        HavokVoiceTextNormalizer.compact(s) in setOf(
            "missao",
            "missoes",
            "mapa",
            "jogo",
            "popup",
            "distancia",
            "direcao",
            "azimute",
            "ler",
            "leia",
            "falar",
            "dizer",
            "contar",
            "informar",
        )

    private fun isGenericOperatorWord(s: String): Boolean =
        HavokVoiceTextNormalizer.compact(s) in setOf(
            "operador",
            "operadores",
            "mapa",
            "jogo",
            "exercito",
            "time",
            "equipe",
            "localizacao",
            "coordenadas",
            "gps",
            "quadrante",
            "quadrantes",
            "missao",
            "missoes",
        )

    /**
     * The space-padded contains checks match missao only as a whole word in the middle, not inside
     * another word.
     */
    private fun looksLikeMissionContext(name: String): Boolean {
        val n = HavokVoiceTextNormalizer.compact(name)
        return n.startsWith("missao") ||
            n.startsWith("missoes") ||
            n.contains(" missao ") ||
            n.contains(" missoes ")
    }

    /**
     * Also rejects any name in which the quadrant parser finds a code.
     */
    private fun looksLikeQuadrantContext(name: String): Boolean {
        val n = HavokVoiceTextNormalizer.compact(name)
        return n.startsWith("quadrante") ||
            n.startsWith("quadrantes") ||
            HavokVoiceQuadrantParser.extractQuadrantCode(n) != null
    }
}
