/*
 * A home screen and a tactical map for each of OPERATOR, COMANDO, GM and STAFF, plus MAP_PLANO.
 */
package com.lorrerel.app.voice

enum class HavokVoiceScreen {
    HOME_OPERATOR,
    HOME_COMANDO,
    HOME_GM,
    HOME_STAFF,
    MAP_TATICO_OPERATOR,
    MAP_TATICO_COMANDO,
    MAP_TATICO_GM,
    MAP_TATICO_STAFF,
    MAP_PLANO,
}
