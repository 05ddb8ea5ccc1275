/*
 * Turns spoken Portuguese phrases about the active mission into a HavokVoiceMissionFacet by
 * testing them against an ordered table of regular expressions. parseFromTexts takes candidate
 * texts in list order, normalizes each through HavokVoiceTextNormalizer and hands it to parseOne,
 * stopping at the first text that yields a facet. parseOne checks the rules top to bottom and each
 * rule's patterns in order, so rule order decides which facet wins when a phrase fits several. The
 * regexes are built once, when the object is initialized, and shared by all calls.
 */
package com.lorrerel.app.voice

import kotlin.text.Regex

internal object HavokVoiceMissionContextParser {

    /**
     * Returns null for an empty list or when no text matches; texts after the first match are not
     * normalized.
     */
    fun parseFromTexts(rawTexts: List<String>): HavokVoiceMissionFacet? =
        rawTexts.firstNotNullOfOrNull { raw ->
            parseOne(HavokVoiceTextNormalizer.normalize(raw))
        }

    /**
     * A rule's patterns are alternatives: any single one matching selects the facet.
     */
    private data class Rule(
        val facet: HavokVoiceMissionFacet,
        val patterns: List<Regex>,
    )

    /**
     * The regexes carry no case-insensitive option, so only lower-case text can match them.
     */
    private fun parseOne(normalized: String): HavokVoiceMissionFacet? {
        /**
         * An empty string never reaches compact or the patterns.
         */
        if (normalized.isEmpty()) return null
        val compact = HavokVoiceTextNormalizer.compact(normalized)
        /**
         * DESCRIPTION's leading negative lookahead rejects a narration verb followed by tudo,
         * completo, detalhes or informacoes, so "fale tudo da missao" passes DESCRIPTION and the
         * rules after it and is caught by FULL's first pattern.
         */
        for (rule in rules) {
            for (p in rule.patterns) {
                // A hit on either the normalized text or its compact form counts. Unanchored
                // patterns match anywhere, so "qual a distancia" selects DISTANCE even inside a
                // longer phrase.
                if (p.containsMatchIn(normalized) || p.containsMatchIn(compact)) {
                    return rule.facet
                }
            }
        }
        /**
         * Reached for non-empty text that fits no pattern, so parseFromTexts moves on to its next
         * text.
         */
        return null
    }

    /**
     * The first rule with a matching pattern wins. DISTANCE_AND_DIRECTION sits above DISTANCE
     * because "qual a distancia e a direcao" also fits DISTANCE's first pattern; in this order the
     * combined facet is returned. Accented and unaccented spellings are both listed.
     */
    private val rules = listOf(
        Rule(
            HavokVoiceMissionFacet.NAVIGATE,
            listOf(
                Regex(
                    "(?:ir\\s+(?:para|ao|a)|navegar(?:\\s+para)?|guiar(?:\\s+para)?|abrir\\s+navegacao)\\s+(?:a\\s+|o\\s+)?(?:missao|miss\u00e3o)(?:\\s+ativa)?$",
                ),
                Regex("^(?:ir\\s+para\\s+la|navegar\\s+agora|guiar\\s+agora|ir\\s+para\\s+missao\\s+agora)$"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.DISTANCE_AND_DIRECTION,
            listOf(
                Regex("(?:qual|quais).*(?:distancia|dist\u00e2ncia).*(?:e|ou).*(?:direcao|dire\u00e7\u00e3o|azimute)"),
                Regex("(?:distancia|dist\u00e2ncia).*(?:e|ou).*(?:direcao|dire\u00e7\u00e3o|azimute)"),
                Regex("(?:quanto\\s+falta).*(?:e|ou).*(?:direcao|dire\u00e7\u00e3o|azimute)"),
                Regex("^(?:distancia\\s+e\\s+direcao|distancia\\s+direcao|quanto\\s+falta\\s+e\\s+pra\\s+onde)$"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.DISTANCE,
            listOf(
                Regex("(?:qual|quanto).*(?:distancia|dist\u00e2ncia|falta|metros|metragem)"),
                Regex("^(?:quanto\\s+falta|distancia|dist\u00e2ncia|quao\\s+longe|esta\\s+longe)$"),
                Regex("(?:perguntar|informar|dizer).*(?:distancia|dist\u00e2ncia)"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.DIRECTION,
            listOf(
                Regex("(?:qual|quais).*(?:direcao|dire\u00e7\u00e3o|azimute|rumo|sentido|lado)"),
                Regex("^(?:direcao|dire\u00e7\u00e3o|azimute|rumo|pra\\s+onde|para\\s+onde|qual\\s+o\\s+lado)$"),
                Regex("(?:perguntar|informar|dizer).*(?:direcao|dire\u00e7\u00e3o|azimute)"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.SPECIALIST,
            listOf(
                Regex("(?:qual|quais|quem).*(?:especialista|especialistas|perfil|classe)"),
                Regex("^(?:especialista|especialistas|qual\\s+especialista|quem\\s+e\\s+o\\s+especialista)$"),
                Regex("(?:precisa|requer|exige).*(?:especialista|perfil)"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.CLOSE,
            listOf(
                Regex(
                    "^(?:fechar|fecha|sair|ocultar|tirar)\\s+(?:a\\s+|o\\s+)?(?:missao|miss\u00e3o|popup|pop\\s+up|janela|info)$",
                ),
                Regex("^(?:fechar\\s+missao|fecha\\s+missao|fechar\\s+popup|fecha\\s+popup|sair\\s+da\\s+missao)$"),
                Regex("(?:fechar|fecha).*(?:missao|miss\u00e3o|popup)"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.DESCRIPTION,
            listOf(
                Regex(
                    "^(?!.*(?:fale|fala|diga|dizer|conte|contar|leia|ler|narre|narrar)" +
                        ".*(?:tudo|completo|completa|detalhes|informacoes|informa\u00e7\u00f5es))" +
                        ".*(?:fale|fala|diga|dizer|conte|contar|informe|informar|narre|narrar|leia|ler|descreva|descrever)" +
                        ".*(?:missao|miss\u00e3o|objetivo|briefing|descricao|descri\u00e7\u00e3o)",
                ),
                Regex(
                    "^(?:fale\\s+da\\s+missao|fala\\s+da\\s+missao|" +
                        "fala\\s+da\\s+missao\\s+ai|fale\\s+da\\s+missao\\s+ai|" +
                        "descreva\\s+a\\s+missao|qual\\s+a\\s+descricao|qual\\s+descricao|" +
                        "o\\s+que\\s+e\\s+a\\s+missao|sobre\\s+a\\s+missao)$",
                ),
                Regex("(?:qual|quais).*(?:descricao|descri\u00e7\u00e3o|detalhe|detalhes|objetivo|briefing)"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.STATUS,
            listOf(
                Regex("(?:qual|quais).*(?:status|situacao|situa\u00e7\u00e3o|estado)"),
                Regex("^(?:status|situacao|situa\u00e7\u00e3o|estado\\s+da\\s+missao)$"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.TYPE,
            listOf(
                Regex("(?:qual|quais).*(?:tipo|categoria)"),
                Regex("^(?:tipo|tipo\\s+da\\s+missao|categoria\\s+da\\s+missao)$"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.PRIORITY,
            listOf(
                Regex("(?:qual|quais).*(?:prioridade|urgencia|urg\u00eancia)"),
                Regex("^(?:prioridade|prioridade\\s+da\\s+missao)$"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.SCORE,
            listOf(
                Regex("(?:qual|quais|quantos).*(?:pontuacao|pontua\u00e7\u00e3o|pontos|score|xp)"),
                Regex("^(?:pontuacao|pontua\u00e7\u00e3o|pontos|quantos\\s+pontos|quantos\\s+pontos\\s+vale)$"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.TITLE,
            listOf(
                Regex("(?:qual|quais).*(?:titulo|t\u00edtulo|nome\\s+da\\s+missao)"),
                Regex("^(?:titulo|t\u00edtulo|nome\\s+da\\s+missao|como\\s+se\\s+chama)$"),
            ),
        ),
        Rule(
            HavokVoiceMissionFacet.FULL,
            listOf(
                Regex(
                    "(?:fale|fala|diga|dizer|conte|contar|leia|ler|narre|narrar)" +
                        ".*(?:tudo|completo|completa|detalhes|informacoes|informa\u00e7\u00f5es)",
                ),
                Regex(
                    "^(?:ler\\s+missao\\s+completa|falar\\s+tudo|fale\\s+tudo|informacoes\\s+completas|resumo\\s+completo|ler\\s+tudo)$",
                ),
                Regex("^(?:fale\\s+da\\s+missao|fala\\s+da\\s+missao)$"),
            ),
        ),
    )
}
