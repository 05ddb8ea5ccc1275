/*
 * Holds a fixed table from a profile and a voice command to the HOME button IDs that perform that
 * command. HavokVoiceHomeBinding reads each array twice: to report the command enabled when any ID
 * is available, and to click the first available ID. Array order is therefore a priority list. The
 * `when` over profile has no else branch, so it is exhaustive, and a new profile value needs its
 * own branch before this compiles. Inside each profile's table, any command not listed falls to
 * `else` and gets an empty array. Voice then reports that command disabled and never executes it.
 */
package com.lorrerel.app.voice

import com.lorrerel.app.R

/**
 * Mapeamento declarativo comando -> View.id(s) existentes nas Activities HOME
 * dos perfis Operador, Comando, Gamemaster e STAFF para os comandos onde o
 * botao ja existe, incluindo atalhos compartilhados entre perfis (ex.:
 * ENTER_GAME/GO_BACK quando ha botao equivalente).
 */
object HavokVoiceHomeCommandViews {

    /**
     * Devolve a lista ordenada de IDs candidatos para um comando em uma tela HOME.
     * Retorna lista vazia quando o comando nao tem botao equivalente neste perfil.
     */
    fun viewIds(profile: HavokVoiceProfile,
                command: HavokVoiceCommandId): IntArray = when (profile) {
        // Each profile reads only its own table, so the same command can point to different
        // buttons per profile or be missing in some.
        HavokVoiceProfile.OPERADOR    -> operatorViews(command)
        HavokVoiceProfile.COMANDO     -> comandoViews(command)
        HavokVoiceProfile.GAMEMASTER  -> gmViews(command)
        HavokVoiceProfile.STAFF       -> staffViews(command)
    }

    // ---- Operador ----
    private fun operatorViews(c: HavokVoiceCommandId): IntArray = when (c) {
        // Every Operador entry has a single ID, so that one button alone decides both whether the
        // command is available and what gets clicked.
        HavokVoiceCommandId.OPEN_MAP ->
            intArrayOf(R.id.operator_btn_mapa)
        HavokVoiceCommandId.OPEN_MARKERS_MAP ->
            intArrayOf(R.id.operator_btn_marcadores)
        HavokVoiceCommandId.OPEN_MISSIONS ->
            intArrayOf(R.id.operator_btn_missoes)
        HavokVoiceCommandId.OPEN_CHAT ->
            intArrayOf(R.id.operator_btn_chat)
        HavokVoiceCommandId.OPEN_CONVOCATION ->
            intArrayOf(R.id.operator_btn_convocacao)
        HavokVoiceCommandId.OPEN_NOTIFICATIONS ->
            intArrayOf(R.id.operator_btn_notificacoes)
        HavokVoiceCommandId.OPEN_REQUESTS ->
            intArrayOf(R.id.operator_btn_solicitacoes)
        HavokVoiceCommandId.OPEN_SUPPORT ->
            intArrayOf(R.id.operator_btn_suporte)
        HavokVoiceCommandId.OPEN_PROFILE ->
            intArrayOf(R.id.operator_btn_perfil)
        HavokVoiceCommandId.OPEN_STATUS ->
            intArrayOf(R.id.operator_btn_status)
        HavokVoiceCommandId.OPEN_SUBSCRIPTION ->
            intArrayOf(R.id.operator_btn_assinatura)
        HavokVoiceCommandId.OPEN_FIELD_ADJUST ->
            intArrayOf(R.id.operator_btn_ajuste_campo)
        // ENTER_GAME, RETURN_TO_GAME and LEAVE_GAME each point to their own button, so voice
        // follows whichever of them the screen currently offers.
        HavokVoiceCommandId.ENTER_GAME ->
            intArrayOf(R.id.operator_btn_entrar_jogo)
        HavokVoiceCommandId.RETURN_TO_GAME ->
            intArrayOf(R.id.operator_btn_voltar_jogo)
        HavokVoiceCommandId.LEAVE_GAME ->
            intArrayOf(R.id.operator_btn_sair_jogo)
        // In all four profiles GO_BACK maps to the *_btn_inicio button and LOGOUT to *_btn_sair.
        // LOGOUT is separate from LEAVE_GAME, which uses operator_btn_sair_jogo.
        HavokVoiceCommandId.GO_BACK ->
            intArrayOf(R.id.operator_btn_inicio)
        HavokVoiceCommandId.LOGOUT ->
            intArrayOf(R.id.operator_btn_sair)
        else -> intArrayOf()
    }

    // ---- Comando ----
    private fun comandoViews(c: HavokVoiceCommandId): IntArray = when (c) {
        HavokVoiceCommandId.OPEN_MAP ->
            intArrayOf(R.id.comando_btn_mapa)
        HavokVoiceCommandId.OPEN_MISSIONS ->
            intArrayOf(R.id.comando_btn_missoes)
        HavokVoiceCommandId.OPEN_CHAT ->
            intArrayOf(R.id.comando_btn_chat)
        HavokVoiceCommandId.GO_BACK ->
            intArrayOf(R.id.comando_btn_inicio)
        HavokVoiceCommandId.LOGOUT ->
            intArrayOf(R.id.comando_btn_sair)
        HavokVoiceCommandId.OPEN_ORDERS ->
            intArrayOf(R.id.comando_btn_ordens)
        HavokVoiceCommandId.OPEN_NOTIFICATIONS ->
            intArrayOf(R.id.comando_btn_notificacoes)
        // OPEN_OPERATORS is served by comando_btn_convocacao, so its voice availability follows
        // that button's state.
        HavokVoiceCommandId.OPEN_OPERATORS ->
            intArrayOf(R.id.comando_btn_convocacao)
        HavokVoiceCommandId.OPEN_REPORTS ->
            intArrayOf(R.id.comando_btn_relatorios)
        HavokVoiceCommandId.OPEN_TEAM_STATUS ->
            intArrayOf(R.id.comando_btn_status)
        HavokVoiceCommandId.OPEN_PROFILE ->
            intArrayOf(R.id.comando_btn_perfil)
        // LEAVE_COMMAND clicks comando_btn_sair_comando, a different ID from the LOGOUT button in
        // this table.
        HavokVoiceCommandId.LEAVE_COMMAND ->
            intArrayOf(R.id.comando_btn_sair_comando)
        else -> intArrayOf()
    }

    // ---- Gamemaster ----
    private fun gmViews(c: HavokVoiceCommandId): IntArray = when (c) {
        HavokVoiceCommandId.OPEN_MAP ->
            intArrayOf(R.id.gm_mod_mapa)
        HavokVoiceCommandId.OPEN_MISSIONS ->
            intArrayOf(R.id.gm_mod_missoes)
        // gm_mod_chat is tried first. gm_btn_chat is clicked only when the module view is not
        // available.
        HavokVoiceCommandId.OPEN_CHAT ->
            intArrayOf(R.id.gm_mod_chat, R.id.gm_btn_chat)
        HavokVoiceCommandId.OPEN_PROFILE ->
            intArrayOf(R.id.gm_btn_perfil)
        HavokVoiceCommandId.OPEN_SUBSCRIPTION ->
            intArrayOf(R.id.gm_btn_assinatura)
        HavokVoiceCommandId.GO_BACK ->
            intArrayOf(R.id.gm_btn_inicio)
        HavokVoiceCommandId.LOGOUT ->
            intArrayOf(R.id.gm_btn_sair)
        HavokVoiceCommandId.OPEN_GM_OPERATIONS ->
            intArrayOf(R.id.gm_mod_operacoes)
        HavokVoiceCommandId.OPEN_GM_EVENTS ->
            intArrayOf(R.id.gm_mod_eventos)
        HavokVoiceCommandId.OPEN_GM_USERS ->
            intArrayOf(R.id.gm_mod_usuarios)
        // gm_btn_operadores has priority, with gm_mod_usuarios as the fallback. gm_mod_usuarios is
        // also the only target of OPEN_GM_USERS, so both commands can end up on the same view.
        HavokVoiceCommandId.OPEN_GM_OPERATORS ->
            intArrayOf(R.id.gm_btn_operadores, R.id.gm_mod_usuarios)
        HavokVoiceCommandId.GM_SELECT_GAME ->
            intArrayOf(R.id.gm_btn_jogos)
        HavokVoiceCommandId.OPEN_GM_OPERATION ->
            intArrayOf(R.id.gm_btn_operacao)
        HavokVoiceCommandId.OPEN_GM_REQUESTS ->
            intArrayOf(R.id.gm_btn_solicitacoes)
        HavokVoiceCommandId.OPEN_GM_CONVOCATIONS ->
            intArrayOf(R.id.gm_btn_convocacoes)
        HavokVoiceCommandId.OPEN_GM_REPORTS ->
            intArrayOf(R.id.gm_btn_relatorios)
        HavokVoiceCommandId.OPEN_GM_STAFF ->
            intArrayOf(R.id.gm_btn_staff)
        else -> intArrayOf()
    }

    // ---- STAFF ----
    private fun staffViews(c: HavokVoiceCommandId): IntArray = when (c) {
        // Staff maps just four commands, so every other command stays disabled on the Staff HOME.
        HavokVoiceCommandId.OPEN_MAP ->
            intArrayOf(R.id.staff_btn_mapa)
        HavokVoiceCommandId.OPEN_SUPPORT ->
            intArrayOf(R.id.staff_btn_suporte)
        HavokVoiceCommandId.GO_BACK ->
            intArrayOf(R.id.staff_btn_inicio)
        HavokVoiceCommandId.LOGOUT ->
            intArrayOf(R.id.staff_btn_sair)
        else -> intArrayOf()
    }
}
