package com.lorrerel.app.voice

/**
 * Contrato implementado por cada Activity que participa do Havok Voice.
 * A implementacao deve manter a navegacao por voz alinhada com as
 * regras de UI ja existentes (ex.: nao executar logout sem estar habilitado).
 */
interface HavokVoiceHost {

    /** Tela atualmente exibida pela Activity. */
    fun voiceScreen(): HavokVoiceScreen

    /** Perfil do host. */
    fun voiceProfile(): HavokVoiceProfile

    /**
     * Deve espelhar o estado do botao mapeado para este comando, ou false
     * se este perfil nao oferece botao equivalente, para que o atalho de voz
     * nao ignore as regras da UI.
     */
    fun isVoiceCommandEnabled(command: HavokVoiceCommandId): Boolean

    /**
     * Executa o comando. Devolve `true` se houve handler real, `false` caso
     * contrario, sem fingir sucesso.
     */
    fun executeVoiceCommand(command: HavokVoiceCommandId, parameter: String? = null): Boolean

    /** Chave da missão em foco, se houver. */
    fun voiceFocusedMissionKey(): String? = null

    /** Chave do operador em foco, se houver. */
    fun voiceFocusedOperatorKey(): String? = null

    /** Texto opcional a ser falado após executar o comando. */
    fun voiceSpeakAfterExecute(command: HavokVoiceCommandId, parameter: String?): String? = null
}
