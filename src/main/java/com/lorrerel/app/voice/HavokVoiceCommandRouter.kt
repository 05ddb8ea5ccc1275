/*
 * Turns one or more speech transcripts into a voice command decision: a match (with an optional
 * parameter and a confirmation flag), a refusal with a reason, or unknown. resolve wraps a single
 * transcript and hands it to resolveFromTexts. That method tries a spoken quadrant code first. On
 * map screens it then tries the map speech, mission context and operator context parsers, and last
 * the phrase catalog. Every candidate passes the per-screen allow list, then any profile
 * restriction for that path, then the host's enable switch, and the first failing gate decides the
 * reason. The command sets below are read-only lookups shared by every call.
 */
package com.lorrerel.app.voice

object HavokVoiceCommandRouter {
    /**
     * Commands that come back with needsConfirmation true, but only when they are matched through
     * the phrase catalog; the quadrant and parser paths always report false, so a
     * COMMUNICATE_POSITION found by HavokVoiceMapSpeechParser is not flagged.
     */
    private val confirmRequired = setOf(
        HavokVoiceCommandId.COMMUNICATE_POSITION,
        HavokVoiceCommandId.COMMUNICATE_LOCATION,
        HavokVoiceCommandId.COMMUNICATE_INJURED,
        HavokVoiceCommandId.COMMUNICATE_ENEMY_CONTACT,
        HavokVoiceCommandId.STATUS_ALIVE,
        HavokVoiceCommandId.STATUS_INJURED,
        HavokVoiceCommandId.STATUS_SUPPORT,
        HavokVoiceCommandId.QUADRANT_REQUEST_SUPPORT,
    )

    /**
     * Refused with PROFILE_BLOCKED only when the profile is STAFF and the screen is
     * MAP_TATICO_STAFF. The check runs after the screen allow list, so WRONG_SCREEN wins. Only the
     * map speech parser path and the catalog path apply it.
     */
    private val staffMapBlocked = setOf(
        HavokVoiceCommandId.COMMUNICATE_POSITION,
        HavokVoiceCommandId.COMMUNICATE_LOCATION,
        HavokVoiceCommandId.COMMUNICATE_INJURED,
        HavokVoiceCommandId.COMMUNICATE_ENEMY_CONTACT,
        HavokVoiceCommandId.STATUS_ALIVE,
        HavokVoiceCommandId.STATUS_INJURED,
        HavokVoiceCommandId.STATUS_SUPPORT,
        HavokVoiceCommandId.OPEN_DRONE,
        HavokVoiceCommandId.PRINT_MAP,
        HavokVoiceCommandId.QUADRANT_REQUEST_SUPPORT,
        HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL,
        HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL,
    )

    /**
     * Allow list for HOME_OPERATOR in isAllowedOnScreen; any command missing here resolves to
     * WRONG_SCREEN on that screen, even when a parser or the catalog recognised it.
     */
    private val operatorHomeCommands = setOf(
        HavokVoiceCommandId.OPEN_MAP,
        HavokVoiceCommandId.OPEN_MARKERS_MAP,
        HavokVoiceCommandId.OPEN_MISSIONS,
        HavokVoiceCommandId.OPEN_CHAT,
        HavokVoiceCommandId.OPEN_CONVOCATION,
        HavokVoiceCommandId.OPEN_NOTIFICATIONS,
        HavokVoiceCommandId.OPEN_REQUESTS,
        HavokVoiceCommandId.OPEN_SUPPORT,
        HavokVoiceCommandId.OPEN_PROFILE,
        HavokVoiceCommandId.OPEN_STATUS,
        HavokVoiceCommandId.OPEN_SUBSCRIPTION,
        HavokVoiceCommandId.OPEN_FIELD_ADJUST,
        HavokVoiceCommandId.ENTER_GAME,
        HavokVoiceCommandId.RETURN_TO_GAME,
        HavokVoiceCommandId.LEAVE_GAME,
        HavokVoiceCommandId.GO_BACK,
        HavokVoiceCommandId.LOGOUT,
    )

    /**
     * Allow list for HOME_COMANDO, used the same way as operatorHomeCommands.
     */
    private val comandoHomeCommands = setOf(
        HavokVoiceCommandId.OPEN_MAP,
        HavokVoiceCommandId.OPEN_MISSIONS,
        HavokVoiceCommandId.OPEN_CHAT,
        HavokVoiceCommandId.OPEN_ORDERS,
        HavokVoiceCommandId.OPEN_NOTIFICATIONS,
        HavokVoiceCommandId.OPEN_OPERATORS,
        HavokVoiceCommandId.OPEN_REPORTS,
        HavokVoiceCommandId.OPEN_TEAM_STATUS,
        HavokVoiceCommandId.OPEN_PROFILE,
        HavokVoiceCommandId.LEAVE_COMMAND,
        HavokVoiceCommandId.GO_BACK,
        HavokVoiceCommandId.LOGOUT,
    )

    /**
     * Allow list for HOME_GM.
     */
    private val gmHomeCommands = setOf(
        HavokVoiceCommandId.OPEN_MAP,
        HavokVoiceCommandId.OPEN_MISSIONS,
        HavokVoiceCommandId.OPEN_CHAT,
        HavokVoiceCommandId.GM_SELECT_GAME,
        HavokVoiceCommandId.OPEN_GM_OPERATION,
        HavokVoiceCommandId.OPEN_GM_REQUESTS,
        HavokVoiceCommandId.OPEN_GM_CONVOCATIONS,
        HavokVoiceCommandId.OPEN_GM_REPORTS,
        HavokVoiceCommandId.OPEN_GM_OPERATORS,
        HavokVoiceCommandId.OPEN_GM_STAFF,
        HavokVoiceCommandId.OPEN_GM_OPERATIONS,
        HavokVoiceCommandId.OPEN_GM_EVENTS,
        HavokVoiceCommandId.OPEN_GM_USERS,
        HavokVoiceCommandId.OPEN_PROFILE,
        HavokVoiceCommandId.OPEN_SUBSCRIPTION,
        HavokVoiceCommandId.GO_BACK,
        HavokVoiceCommandId.LOGOUT,
    )

    /**
     * Allow list for HOME_STAFF; the smallest home set, so most phrases on this screen end as
     * WRONG_SCREEN.
     */
    private val staffHomeCommands = setOf(
        HavokVoiceCommandId.OPEN_MAP,
        HavokVoiceCommandId.OPEN_SUPPORT,
        HavokVoiceCommandId.GO_BACK,
        HavokVoiceCommandId.LOGOUT,
    )

    /**
     * One allow list shared by all four MAP_TATICO screens. It is the literal set joined with the
     * layer, mission-facet and operator-context command collections plus two extra ids; set union
     * drops duplicates, so overlap between these parts is harmless. Narrowing per profile happens
     * afterwards, through staffMapBlocked and the radar check.
     */
    private val mapTaticoCommands = setOf(
        HavokVoiceCommandId.OPEN_MAP_MENU,
        HavokVoiceCommandId.OPEN_MAP_STYLE_MENU,
        HavokVoiceCommandId.OPEN_MAP_VIEW_MENU,
        HavokVoiceCommandId.OPEN_COMMUNICATE_MENU,
        HavokVoiceCommandId.OPEN_STATUS_MENU,
        HavokVoiceCommandId.OPEN_LOCATE_MENU,
        HavokVoiceCommandId.LOCATE_OPERATORS,
        HavokVoiceCommandId.LOCATE_MY_POSITION,
        HavokVoiceCommandId.OPEN_QRCOLD,
        HavokVoiceCommandId.OPEN_PROPS_BLE,
        HavokVoiceCommandId.CENTER_ON_GAME,
        HavokVoiceCommandId.MAP_VIEW_NORTH_UP,
        HavokVoiceCommandId.MAP_VIEW_3D,
        HavokVoiceCommandId.OPEN_SEARCH_LOCATION,
        HavokVoiceCommandId.TOGGLE_LAYERS,
        HavokVoiceCommandId.MAP_STYLE_SATELLITE,
        HavokVoiceCommandId.MAP_STYLE_STREETS,
        HavokVoiceCommandId.MAP_STYLE_DARK,
        HavokVoiceCommandId.MAP_STYLE_MGRS,
        HavokVoiceCommandId.COMMUNICATE_POSITION,
        HavokVoiceCommandId.COMMUNICATE_LOCATION,
        HavokVoiceCommandId.COMMUNICATE_INJURED,
        HavokVoiceCommandId.COMMUNICATE_ENEMY_CONTACT,
        HavokVoiceCommandId.STATUS_ALIVE,
        HavokVoiceCommandId.STATUS_INJURED,
        HavokVoiceCommandId.STATUS_SUPPORT,
        HavokVoiceCommandId.OPEN_DRONE,
        HavokVoiceCommandId.OPEN_QUADRANTS,
        HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT,
        HavokVoiceCommandId.QUADRANT_DISABLE_GRID,
        HavokVoiceCommandId.ACTIVATE_QUADRANTS,
        HavokVoiceCommandId.LOCATE_OPERATORS_RADAR,
        HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME,
        HavokVoiceCommandId.OPEN_MISSION_BY_NAME,
        HavokVoiceCommandId.READ_MISSION_BY_NAME,
        HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME,
        HavokVoiceCommandId.QUADRANT_REQUEST_SUPPORT,
        HavokVoiceCommandId.PRINT_MAP,
        HavokVoiceCommandId.GO_BACK,
        HavokVoiceCommandId.SEARCH_QUADRANT,
        HavokVoiceCommandId.OPEN_INJURED_ALERT,
        HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL,
        HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL,
    ) + HavokVoiceLayerCommand.allLayerCommands +
        HavokVoiceMissionFacet.contextCommands +
        HavokVoiceOperatorContextParser.contextCommands + setOf(
        HavokVoiceCommandId.CLOSE_MAP,
        HavokVoiceCommandId.QUADRANT_SPEAK_NAME,
    )

    /**
     * Allow list for MAP_PLANO. It matches the tactical set except that it lacks LOCATE_OPERATORS,
     * MAP_VIEW_3D, MAP_STYLE_MGRS and OPEN_INJURED_ALERT, which therefore give WRONG_SCREEN on
     * this screen.
     */
    private val mapPlanoCommands = setOf(
        HavokVoiceCommandId.OPEN_MAP_MENU,
        HavokVoiceCommandId.OPEN_MAP_STYLE_MENU,
        HavokVoiceCommandId.OPEN_MAP_VIEW_MENU,
        HavokVoiceCommandId.OPEN_COMMUNICATE_MENU,
        HavokVoiceCommandId.OPEN_STATUS_MENU,
        HavokVoiceCommandId.OPEN_LOCATE_MENU,
        HavokVoiceCommandId.LOCATE_MY_POSITION,
        HavokVoiceCommandId.OPEN_QRCOLD,
        HavokVoiceCommandId.OPEN_PROPS_BLE,
        HavokVoiceCommandId.CENTER_ON_GAME,
        HavokVoiceCommandId.MAP_VIEW_NORTH_UP,
        HavokVoiceCommandId.OPEN_SEARCH_LOCATION,
        HavokVoiceCommandId.TOGGLE_LAYERS,
        HavokVoiceCommandId.MAP_STYLE_SATELLITE,
        HavokVoiceCommandId.MAP_STYLE_STREETS,
        HavokVoiceCommandId.MAP_STYLE_DARK,
        HavokVoiceCommandId.COMMUNICATE_POSITION,
        HavokVoiceCommandId.COMMUNICATE_LOCATION,
        HavokVoiceCommandId.COMMUNICATE_INJURED,
        HavokVoiceCommandId.COMMUNICATE_ENEMY_CONTACT,
        HavokVoiceCommandId.STATUS_ALIVE,
        HavokVoiceCommandId.STATUS_INJURED,
        HavokVoiceCommandId.STATUS_SUPPORT,
        HavokVoiceCommandId.OPEN_DRONE,
        HavokVoiceCommandId.OPEN_QUADRANTS,
        HavokVoiceCommandId.QUADRANT_FILL_VIEWPORT,
        HavokVoiceCommandId.QUADRANT_DISABLE_GRID,
        HavokVoiceCommandId.ACTIVATE_QUADRANTS,
        HavokVoiceCommandId.LOCATE_OPERATORS_RADAR,
        HavokVoiceCommandId.SEARCH_OPERATOR_BY_NAME,
        HavokVoiceCommandId.OPEN_MISSION_BY_NAME,
        HavokVoiceCommandId.READ_MISSION_BY_NAME,
        HavokVoiceCommandId.MISSION_GUIDANCE_BY_NAME,
        HavokVoiceCommandId.QUADRANT_REQUEST_SUPPORT,
        HavokVoiceCommandId.PRINT_MAP,
        HavokVoiceCommandId.GO_BACK,
        HavokVoiceCommandId.SEARCH_QUADRANT,
        HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL,
        HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL,
    ) + HavokVoiceLayerCommand.allLayerCommands +
        HavokVoiceMissionFacet.contextCommands +
        HavokVoiceOperatorContextParser.contextCommands + setOf(
        HavokVoiceCommandId.CLOSE_MAP,
        HavokVoiceCommandId.QUADRANT_SPEAK_NAME,
    )

    /**
     * Single-transcript entry point; the result is exactly what resolveFromTexts returns for a
     * one-element list.
     */
    fun resolve(
        rawSpeech: String,
        screen: HavokVoiceScreen,
        profile: HavokVoiceProfile,
        host: HavokVoiceHost,
    ): HavokVoiceResolveResult {
        return resolveFromTexts(
            rawTexts = listOf(rawSpeech),
            screen = screen,
            profile = profile,
            host = host,
        )
    }

    /**
     * rawTexts are alternative transcripts of one utterance. The first stage that recognises
     * anything ends resolution, even when it then refuses the command, so a later stage is never
     * used as a fallback after a refusal.
     */
    fun resolveFromTexts(
        rawTexts: List<String>,
        screen: HavokVoiceScreen,
        profile: HavokVoiceProfile,
        host: HavokVoiceHost,
    ): HavokVoiceResolveResult {
        // A spoken quadrant code takes precedence over every other command
        for (raw in rawTexts) {
            // Only this quadrant stage normalizes texts itself; the later parsers and the catalog
            // receive the raw strings.
            val n = HavokVoiceTextNormalizer.normalize(raw)
            // The alternatives are scanned in list order, and the first one that yields a code
            // decides the result. No home allow list contains SEARCH_QUADRANT, so on any home
            // screen a spoken quadrant code returns WRONG_SCREEN instead of reaching the catalog.
            HavokVoiceQuadrantParser.extractQuadrantCode(n)?.let { code ->
                val id = HavokVoiceCommandId.SEARCH_QUADRANT
                if (!isAllowedOnScreen(id, screen, profile)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.WRONG_SCREEN)
                }
                // The host switch is checked after the screen check, so a command that is both
                // off-screen and disabled reports WRONG_SCREEN.
                if (!host.isVoiceCommandEnabled(id)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.HOST_DISABLED)
                }
                // The extracted code travels as the parameter. This path has no staff or radar
                // profile check.
                return HavokVoiceResolveResult.Matched(
                    command = id,
                    needsConfirmation = false,
                    parameter = code,
                )
            }
        }

        // Map screens try the map, mission and operator parsers before the phrase catalog
        if (isMapVoiceScreen(screen)) {
            // A non-null parse is final. The staff block is applied here as in the catalog path,
            // but the radar profile check is not, so LOCATE_OPERATORS_RADAR from this parser
            // reaches the host check for any profile.
            HavokVoiceMapSpeechParser.parseFromTexts(rawTexts)?.let { parsed ->
                if (!isAllowedOnScreen(parsed.command, screen, profile)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.WRONG_SCREEN)
                }
                if (profile == HavokVoiceProfile.STAFF &&
                    screen == HavokVoiceScreen.MAP_TATICO_STAFF &&
                    parsed.command in staffMapBlocked
                ) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.PROFILE_BLOCKED)
                }
                if (!host.isVoiceCommandEnabled(parsed.command)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.HOST_DISABLED)
                }
                return HavokVoiceResolveResult.Matched(
                    command = parsed.command,
                    needsConfirmation = false,
                    parameter = parsed.parameter,
                )
            }

            // The mission facet is mapped to a command id through toCommandId. No profile check
            // applies, and no parameter is carried.
            HavokVoiceMissionContextParser.parseFromTexts(rawTexts)?.let { facet ->
                val id = facet.toCommandId()
                if (!isAllowedOnScreen(id, screen, profile)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.WRONG_SCREEN)
                }
                if (!host.isVoiceCommandEnabled(id)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.HOST_DISABLED)
                }
                return HavokVoiceResolveResult.Matched(command = id, needsConfirmation = false, parameter = null)
            }

            // The operator facet is converted by facetToCommand on the same parser object, then
            // goes through the screen and host checks only.
            HavokVoiceOperatorContextParser.parseFromTexts(rawTexts)?.let { facet ->
                val id = HavokVoiceOperatorContextParser.facetToCommand(facet)
                if (!isAllowedOnScreen(id, screen, profile)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.WRONG_SCREEN)
                }
                if (!host.isVoiceCommandEnabled(id)) {
                    return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.HOST_DISABLED)
                }
                return HavokVoiceResolveResult.Matched(command = id, needsConfirmation = false, parameter = null)
            }
        }

        // The catalog is the fallback for every screen; on non-map screens it is the only stage
        // after the quadrant scan. Unknown means no alternative matched any phrase.
        val id = HavokVoicePhraseCatalog.matchCommandFromAlternatives(rawTexts)
            ?: return HavokVoiceResolveResult.Unknown
        if (!isAllowedOnScreen(id, screen, profile)) {
            return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.WRONG_SCREEN)
        }
        // Radar location is limited to OPERADOR and COMANDO. For example, GM on MAP_TATICO_GM
        // passes the screen check, because the tactical set includes LOCATE_OPERATORS_RADAR, and
        // is then refused here with PROFILE_BLOCKED.
        if (id == HavokVoiceCommandId.LOCATE_OPERATORS_RADAR &&
            profile != HavokVoiceProfile.OPERADOR &&
            profile != HavokVoiceProfile.COMANDO
        ) {
            return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.PROFILE_BLOCKED)
        }
        if (profile == HavokVoiceProfile.STAFF &&
            screen == HavokVoiceScreen.MAP_TATICO_STAFF &&
            id in staffMapBlocked
        ) {
            return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.PROFILE_BLOCKED)
        }
        if (!host.isVoiceCommandEnabled(id)) {
            return HavokVoiceResolveResult.NotAllowed(HavokVoiceBlockReason.HOST_DISABLED)
        }
        // This is the only return whose confirmation flag depends on confirmRequired; no parameter
        // is passed for catalog matches.
        return HavokVoiceResolveResult.Matched(
            command = id,
            needsConfirmation = id in confirmRequired,
        )
    }

    /**
     * The same membership test used by the catalog path, usable for any command id however it was
     * matched.
     */
    fun needsConfirmation(command: HavokVoiceCommandId): Boolean = command in confirmRequired

    /**
     * The when has no else branch, so adding a screen value breaks compilation until it is mapped
     * to an allow list here. All four tactical map screens share one set.
     */
    private fun isAllowedOnScreen(
        command: HavokVoiceCommandId,
        screen: HavokVoiceScreen,
        profile: HavokVoiceProfile,
    ): Boolean {
        return when (screen) {
            HavokVoiceScreen.HOME_OPERATOR -> command in operatorHomeCommands
            HavokVoiceScreen.HOME_COMANDO -> command in comandoHomeCommands
            HavokVoiceScreen.HOME_GM -> command in gmHomeCommands
            HavokVoiceScreen.HOME_STAFF -> command in staffHomeCommands
            HavokVoiceScreen.MAP_TATICO_OPERATOR,
            HavokVoiceScreen.MAP_TATICO_COMANDO,
            HavokVoiceScreen.MAP_TATICO_GM,
            HavokVoiceScreen.MAP_TATICO_STAFF,
            -> command in mapTaticoCommands
            HavokVoiceScreen.MAP_PLANO -> command in mapPlanoCommands
        }
    }

    /**
     * Screens that run the map, mission and operator parsers before the catalog. The else branch
     * means any new screen value counts as non-map unless it is listed here.
     */
    private fun isMapVoiceScreen(screen: HavokVoiceScreen): Boolean = when (screen) {
        HavokVoiceScreen.MAP_TATICO_OPERATOR,
        HavokVoiceScreen.MAP_TATICO_COMANDO,
        HavokVoiceScreen.MAP_TATICO_GM,
        HavokVoiceScreen.MAP_TATICO_STAFF,
        HavokVoiceScreen.MAP_PLANO,
        -> true
        else -> false
    }
}
