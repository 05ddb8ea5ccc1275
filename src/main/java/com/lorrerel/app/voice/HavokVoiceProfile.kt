/*
 * Four voice profiles, with a parser from a free-form type string.
 */
package com.lorrerel.app.voice

/** Perfil de voz / tipo de acesso. */
enum class HavokVoiceProfile {
    OPERADOR,
    COMANDO,
    GAMEMASTER,
    STAFF;

    companion object {
        /**
         * Trims and lowercases first, so " GM " gives GAMEMASTER. Null, blank or unlisted values
         * give null.
         */
        fun fromPrefsTipo(tipo: String?): HavokVoiceProfile? = when (tipo?.trim()?.lowercase()) {
            "operador" -> OPERADOR
            "gm", "gamemaster" -> GAMEMASTER
            "staff" -> STAFF
            "comando" -> COMANDO
            else -> null
        }
    }
}
