/*
 * Pairs one voice command id with the phrases that map to it.
 */
package com.lorrerel.app.voice

data class VoicePhraseEntry(
    val command: HavokVoiceCommandId,
    val phrases: List<String>
)
