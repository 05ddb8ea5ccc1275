/*
 * Lists the kinds of question or command a user can voice about the active mission and converts
 * them to and from HavokVoiceCommandId. toCommandId and fromCommandId pair each of the thirteen
 * entries with one command id and back again; any other command id maps to null.
 */
package com.lorrerel.app.voice

/** Faceta de contexto da missão ativa. */
internal enum class HavokVoiceMissionFacet {
    /**
     * Declaration order does not set match priority; the order of the parser's rules list does.
     */
    DESCRIPTION,
    SPECIALIST,
    DISTANCE,
    DIRECTION,
    DISTANCE_AND_DIRECTION,
    STATUS,
    TYPE,
    PRIORITY,
    SCORE,
    TITLE,
    FULL,
    NAVIGATE,
    CLOSE,
    ;

    /**
     * The when is exhaustive over the enum, so a new entry fails to compile until it is mapped
     * here. CLOSE maps to CLOSE_MISSION_POPUP rather than to a MISSION_CONTEXT id.
     */
    fun toCommandId(): HavokVoiceCommandId = when (this) {
        DESCRIPTION -> HavokVoiceCommandId.MISSION_CONTEXT_DESCRIPTION
        SPECIALIST -> HavokVoiceCommandId.MISSION_CONTEXT_SPECIALIST
        DISTANCE -> HavokVoiceCommandId.MISSION_CONTEXT_DISTANCE
        DIRECTION -> HavokVoiceCommandId.MISSION_CONTEXT_DIRECTION
        DISTANCE_AND_DIRECTION -> HavokVoiceCommandId.MISSION_CONTEXT_DISTANCE_DIRECTION
        STATUS -> HavokVoiceCommandId.MISSION_CONTEXT_STATUS
        TYPE -> HavokVoiceCommandId.MISSION_CONTEXT_TYPE
        PRIORITY -> HavokVoiceCommandId.MISSION_CONTEXT_PRIORITY
        SCORE -> HavokVoiceCommandId.MISSION_CONTEXT_SCORE
        TITLE -> HavokVoiceCommandId.MISSION_CONTEXT_TITLE
        FULL -> HavokVoiceCommandId.MISSION_CONTEXT_FULL
        NAVIGATE -> HavokVoiceCommandId.MISSION_CONTEXT_NAVIGATE
        CLOSE -> HavokVoiceCommandId.CLOSE_MISSION_POPUP
    }

    companion object {
        /**
         * Built from entries, so it holds all thirteen command ids, CLOSE_MISSION_POPUP included.
         */
        val contextCommands: Set<HavokVoiceCommandId> = entries.map { it.toCommandId() }.toSet()

        /**
         * Unlike toCommandId, this when has an else branch, so a new entry left out here still
         * compiles but maps back to null.
         */
        fun fromCommandId(command: HavokVoiceCommandId): HavokVoiceMissionFacet? = when (command) {
            HavokVoiceCommandId.MISSION_CONTEXT_DESCRIPTION -> DESCRIPTION
            HavokVoiceCommandId.MISSION_CONTEXT_SPECIALIST -> SPECIALIST
            HavokVoiceCommandId.MISSION_CONTEXT_DISTANCE -> DISTANCE
            HavokVoiceCommandId.MISSION_CONTEXT_DIRECTION -> DIRECTION
            HavokVoiceCommandId.MISSION_CONTEXT_DISTANCE_DIRECTION -> DISTANCE_AND_DIRECTION
            HavokVoiceCommandId.MISSION_CONTEXT_STATUS -> STATUS
            HavokVoiceCommandId.MISSION_CONTEXT_TYPE -> TYPE
            HavokVoiceCommandId.MISSION_CONTEXT_PRIORITY -> PRIORITY
            HavokVoiceCommandId.MISSION_CONTEXT_SCORE -> SCORE
            HavokVoiceCommandId.MISSION_CONTEXT_TITLE -> TITLE
            HavokVoiceCommandId.MISSION_CONTEXT_FULL -> FULL
            HavokVoiceCommandId.MISSION_CONTEXT_NAVIGATE -> NAVIGATE
            HavokVoiceCommandId.CLOSE_MISSION_POPUP -> CLOSE
            else -> null
        }
    }
}
