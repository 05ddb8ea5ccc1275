/*
 * Builds the voice hosts for the four HOME screens, where each command is answered by the button
 * already on screen. A host looks up the command's candidate view IDs in
 * HavokVoiceHomeCommandViews, then hands them to HavokVoiceViewActions to test availability or to
 * click. Operador, Comando and Staff share the generic host from homeHost. The GM host checks its
 * blocking lambda first, on every enablement query and every execution. No host here reads the
 * spoken parameter.
 */
package com.lorrerel.app.voice

import androidx.appcompat.app.AppCompatActivity

/**
 * Conecta HOME dos quatro perfis ao {@link HavokVoiceFabController}: cada comando
 * resolve um ou mais {@code View.id} conhecidos e reutiliza o listener de clique /
 * estado habilitado / visibilidade do botão nativo (não há voz paralela).
 */
object HavokVoiceHomeBinding {

    /**
     * Mode 0 is Context.MODE_PRIVATE. When "tipo" is missing, or fromPrefsTipo returns null for
     * it, the profile falls back to OPERADOR.
     */
    fun profileFromPrefs(activity: AppCompatActivity): HavokVoiceProfile {
        val tipo = activity.getSharedPreferences("havok", 0)
            .getString("tipo", null)
        return HavokVoiceProfile.fromPrefsTipo(tipo) ?: HavokVoiceProfile.OPERADOR
    }

    fun operatorHomeHost(activity: AppCompatActivity): HavokVoiceHost =
        homeHost(activity, HavokVoiceScreen.HOME_OPERATOR, HavokVoiceProfile.OPERADOR)

    fun comandoHomeHost(activity: AppCompatActivity): HavokVoiceHost =
        homeHost(activity, HavokVoiceScreen.HOME_COMANDO, HavokVoiceProfile.COMANDO)

    /** `isOperacionalBloqueado`: quando true, nenhum comando de voz da HOME do GM fica disponível. */
    fun gmHomeHost(activity: AppCompatActivity, isOperacionalBloqueado: () -> Boolean): HavokVoiceHost =
        object : HavokVoiceHost {
            override fun voiceScreen() = HavokVoiceScreen.HOME_GM

            override fun voiceProfile() = HavokVoiceProfile.GAMEMASTER

            override fun isVoiceCommandEnabled(command: HavokVoiceCommandId): Boolean {
                // The lambda is called on every query rather than cached, so the GM gate follows
                // the activity's current state.
                if (isOperacionalBloqueado()) return false
                return isHomeCommandEnabled(HavokVoiceProfile.GAMEMASTER, activity, command)
            }

            override fun executeVoiceCommand(command: HavokVoiceCommandId, parameter: String?): Boolean {
                // The same gate is checked again here, so a command the FAB saw as enabled a
                // moment earlier still cannot run once the activity is blocked.
                if (isOperacionalBloqueado()) return false
                return executeHomeCommand(HavokVoiceProfile.GAMEMASTER, activity, command)
            }
        }

    fun staffHomeHost(activity: AppCompatActivity): HavokVoiceHost =
        homeHost(activity, HavokVoiceScreen.HOME_STAFF, HavokVoiceProfile.STAFF)

    /**
     * Captures the activity, screen and profile for the host's lifetime.
     */
    private fun homeHost(activity: AppCompatActivity,
                         screen: HavokVoiceScreen,
                         profile: HavokVoiceProfile): HavokVoiceHost =
        object : HavokVoiceHost {
            override fun voiceScreen() = screen

            override fun voiceProfile() = profile

            override fun isVoiceCommandEnabled(command: HavokVoiceCommandId): Boolean =
                isHomeCommandEnabled(profile, activity, command)

            override fun executeVoiceCommand(command: HavokVoiceCommandId, parameter: String?): Boolean =
                executeHomeCommand(profile, activity, command)
        }

    private fun isHomeCommandEnabled(profile: HavokVoiceProfile,
                                     activity: AppCompatActivity,
                                     command: HavokVoiceCommandId): Boolean {
        val ids = HavokVoiceHomeCommandViews.viewIds(profile, command)
        // An empty array means this profile has no equivalent button, which the host contract
        // reports as disabled.
        if (ids.isEmpty()) return false
        // True if any candidate is available. For a two-ID entry such as GM OPEN_CHAT, either
        // button is enough.
        return HavokVoiceViewActions.isAnyViewActionAvailable(activity, *ids)
    }

    private fun executeHomeCommand(profile: HavokVoiceProfile,
                                   activity: AppCompatActivity,
                                   command: HavokVoiceCommandId): Boolean {
        val ids = HavokVoiceHomeCommandViews.viewIds(profile, command)
        if (ids.isEmpty()) return false
        // Clicks only the first available ID in array order, so the order in the mapping sets
        // which button wins.
        return HavokVoiceViewActions.performFirstAvailableClick(activity, *ids)
    }

    /**
     * apply runs attach with the margin (88 dp by default) and then returns the controller itself.
     */
    fun attachFab(activity: AppCompatActivity,
                  host: HavokVoiceHost,
                  bottomMarginDp: Int = 88): HavokVoiceFabController =
        HavokVoiceFabController(activity, host).apply { attach(bottomMarginDp) }
}
