/*
 * Defines three fixed constants, compared by identity and ordered as declared.
 */
package com.lorrerel.app.voice

enum class HavokVoiceBlockReason {
    WRONG_SCREEN,
    PROFILE_BLOCKED,
    HOST_DISABLED
}
