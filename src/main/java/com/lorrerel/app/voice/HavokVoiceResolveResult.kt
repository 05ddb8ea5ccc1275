/*
 * Resolution outcome: a matched command with a confirmation flag and optional parameter, a block
 * with its reason, or Unknown.
 */
package com.lorrerel.app.voice

sealed class HavokVoiceResolveResult {
    data class Matched(
        val command: HavokVoiceCommandId,
        val needsConfirmation: Boolean,
        val parameter: String? = null,
    ) : HavokVoiceResolveResult()

    data class NotAllowed(val reason: HavokVoiceBlockReason) : HavokVoiceResolveResult()
    data object Unknown : HavokVoiceResolveResult()
}
