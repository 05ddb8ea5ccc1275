/*
 * Unit tests that pin the voice-command rules in plain Kotlin: text normalization, phrase
 * matching, the quadrant, map and mission speech parsers, name matching, and the router's resolve.
 * For resolve, each case builds a fake host, so the screen, the profile, the disabled commands and
 * the focused operator or mission can be set one case at a time. Each test compares exact results,
 * so a changed phrase list or rule order fails here.
 */
package com.lorrerel.app.voice

import com.lorrerel.app.voice.HavokVoiceCommandId.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The resolver's own rules, as plain Kotlin: normalizer, phrase catalog, parsers, router. */
class VoiceResolverTest {

    /**
     * A fake host built only from its constructor fields. Every command is enabled unless it is in
     * disabled, and every execution reports success, so a NotAllowed result can only come from the
     * router's own screen and profile rules or from disabled.
     */
    private class Host(
        val screen: HavokVoiceScreen,
        val profile: HavokVoiceProfile = HavokVoiceProfile.OPERADOR,
        val disabled: Set<HavokVoiceCommandId> = emptySet(),
        val operator: String? = null,
        val mission: String? = null,
    ) : HavokVoiceHost {
        override fun voiceScreen() = screen
        override fun voiceProfile() = profile
        override fun isVoiceCommandEnabled(command: HavokVoiceCommandId) = command !in disabled
        override fun executeVoiceCommand(command: HavokVoiceCommandId, parameter: String?) = true
        override fun voiceFocusedOperatorKey() = operator
        override fun voiceFocusedMissionKey() = mission
    }

    /**
     * Passes the host's own screen and profile along with the host, so a test changes screen or
     * profile only by building another Host.
     */
    private fun resolve(text: String, host: Host) =
        HavokVoiceCommandRouter.resolve(text, host.screen, host.profile, host)

    private val mapa = Host(HavokVoiceScreen.MAP_TATICO_OPERATOR)

    @Test
    fun normalizerDropsCaseAccentsAndExtraSpaceAndCompactDropsPunctuation() {
        // Worked case: "  Abrir   MISSÕES,  já! " is lowercased, loses its accents and has its
        // runs of spaces collapsed and trimmed, but keeps its punctuation. compact also drops
        // punctuation, and the hyphen becomes a space, so "Alfa-1." gives "alfa 1".
        assertEquals("abrir missoes, ja!", HavokVoiceTextNormalizer.normalize("  Abrir   MISSÕES,  já! "))
        assertEquals("alfa 1", HavokVoiceTextNormalizer.compact("Alfa-1."))
    }

    @Test
    fun catalogPrefersTheLongestPhraseAndTheFirstAlternativeThatMatches() {
        // "abrir mapa de marcadores" must give OPEN_MARKERS_MAP, not OPEN_MAP. With alternatives,
        // the list order decides: "abrir chat" comes before "abrir mapa" and wins.
        assertEquals(OPEN_MARKERS_MAP, HavokVoicePhraseCatalog.matchCommand("abrir mapa de marcadores"))
        assertEquals(OPEN_MAP, HavokVoicePhraseCatalog.matchCommand("ver mapas"))
        assertEquals(OPEN_CHAT, HavokVoicePhraseCatalog.matchCommandFromAlternatives(listOf("xyzzy", "abrir chat", "abrir mapa")))
        assertNull(HavokVoicePhraseCatalog.matchCommandFromAlternatives(listOf("xyzzy plugh")))
    }

    @Test
    fun quadrantCodesArePaddedAndRowZeroIsNoCode() {
        // The letter is uppercased and the row is padded to two digits, with or without a space,
        // hyphen or prefix word ("b 7" gives "B-07", "c12" gives "C-12"). Row 0 yields null.
        assertEquals("B-07", HavokVoiceQuadrantParser.extractQuadrantCode("ir para o quadrante b 7"))
        assertEquals("D-03", HavokVoiceQuadrantParser.extractQuadrantCode("setor d-3"))
        assertEquals("C-12", HavokVoiceQuadrantParser.extractQuadrantCode("c12"))
        assertNull(HavokVoiceQuadrantParser.extractQuadrantCode("quadrante b 0"))
    }

    @Test
    fun mapParserReadsThenGuidesThenOpensThenSearchesOperators() {
        fun p(t: String) = HavokVoiceMapSpeechParser.parseFromTexts(listOf(t))
        // Returned names are normalized: "Alfa" comes back as "alfa" and "João" as "joao", and the
        // trailing "no mapa" is not part of the name.
        assertEquals(HavokVoiceMapSpeechParser.Parsed(READ_MISSION_BY_NAME, "alfa"), p("ler a missão Alfa"))
        assertEquals(HavokVoiceMapSpeechParser.Parsed(MISSION_GUIDANCE_BY_NAME, "alfa"), p("ir para a missão alfa"))
        assertEquals(HavokVoiceMapSpeechParser.Parsed(OPEN_MISSION_BY_NAME, "alfa"), p("abrir missão alfa"))
        assertEquals(HavokVoiceMapSpeechParser.Parsed(SEARCH_OPERATOR_BY_NAME, "joao"), p("localizar operador João no mapa"))
        // generic words and quadrant codes are never operator names
        assertNull(p("localizar operadores"))
        assertNull(p("localizar quadrante b7"))
    }

    @Test
    fun missionQuestionsFollowRuleOrder() {
        fun p(t: String) = HavokVoiceMissionContextParser.parseFromTexts(listOf(t))
        // The combined question must win over the plain DISTANCE rule, although both phrases start
        // alike.
        assertEquals(HavokVoiceMissionFacet.DISTANCE_AND_DIRECTION, p("qual a distância e a direção"))
        assertEquals(HavokVoiceMissionFacet.DISTANCE, p("qual a distância"))
        assertEquals(HavokVoiceMissionFacet.CLOSE, p("fechar missão"))
        assertNull(p("abrir chat"))
    }

    @Test
    fun quadrantCodeComesFirstButOnlyWhereTheScreenAllowsIt() {
        // The same phrase is a match on the tactical map but gives WRONG_SCREEN on the operator
        // home screen. The boolean is false here, unlike the catalog command below.
        assertEquals(HavokVoiceResolveResult.Matched(SEARCH_QUADRANT, false, "B-07"), resolve("quadrante B 7", mapa))
        assertEquals(HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.WRONG_SCREEN),
            resolve("quadrante B 7", Host(HavokVoiceScreen.HOME_OPERATOR)))
    }

    @Test
    fun catalogCommandsAskConfirmationAndAreBlockedByProfileOrHost() {
        assertEquals(HavokVoiceResolveResult.Matched(COMMUNICATE_POSITION, true), resolve("em posição", mapa))
        assertEquals(HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.PROFILE_BLOCKED),
            resolve("em posição", Host(HavokVoiceScreen.MAP_TATICO_STAFF, HavokVoiceProfile.STAFF)))
        assertEquals(HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.PROFILE_BLOCKED),
            resolve("radar do exercito", Host(HavokVoiceScreen.MAP_TATICO_GM, HavokVoiceProfile.GAMEMASTER)))
        assertEquals(HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.HOST_DISABLED),
            resolve("abrir camadas", Host(HavokVoiceScreen.MAP_TATICO_OPERATOR, disabled = setOf(TOGGLE_LAYERS))))
    }

    @Test
    fun operatorQuestionsReachTheOperatorParserOnlyAfterTheMapAndMissionParsers() {
        // Only an operator is focused (mission stays null), yet "qual o rumo" still resolves to a
        // mission command, while "quem é" reaches the operator parser.
        val op = Host(HavokVoiceScreen.MAP_TATICO_OPERATOR, operator = "operador_7")
        assertEquals(OPERATOR_CONTEXT_NAME, (resolve("quem é", op) as HavokVoiceResolveResult.Matched).command)
        assertEquals(MISSION_CONTEXT_DIRECTION, (resolve("qual o rumo", op) as HavokVoiceResolveResult.Matched).command)
    }

    @Test
    fun spokenNamesMatchByWholeNameOrSharedWords() {
        // "silva" matches on one shared word, and "souza maria" matches with its words in swapped
        // order. "pedro" shares no word with either name and gives null.
        val ops = listOf("Joao Silva" to "operador_1", "Maria Souza" to "operador_2")
        assertEquals("operador_1", HavokVoiceMapEntityMatcher.bestMatch("silva", ops))
        assertEquals("operador_2", HavokVoiceMapEntityMatcher.bestMatch("souza maria", ops))
        assertNull(HavokVoiceMapEntityMatcher.bestMatch("pedro", ops))
    }
}
