/*
 * Connects the 2D marker map screen to voice control by reusing the tactical-map voice binding
 * with the GM and staff flags both off, so the regular map's view ids are used. The host built
 * here handles map closing, quadrant search, quadrant activation and the real injured alert
 * itself, sending quadrants and the alert through the menu controller. Every other command goes to
 * the shared binding.
 */
package com.lorrerel.app.voice

import androidx.appcompat.app.AppCompatActivity
import com.lorrerel.app.MapaPlanoOperadorMenuController

/** Plano tático 2D: reutiliza IDs do mapa unificado (Camadas, Quadrantes, etc.). */
object HavokVoiceMapPlanoBinding {

    /**
     * This is the shared check for the regular map. Asking it can already open the map bar or a
     * submenu on the activity before it answers.
     */
    fun isCommandEnabled(activity: AppCompatActivity, command: HavokVoiceCommandId): Boolean =
        HavokVoiceMapTaticoBinding.isCommandEnabled(
            activity = activity,
            command = command,
            isGmMap = false,
            isStaffMap = false,
        )

    fun execute(activity: AppCompatActivity, command: HavokVoiceCommandId): Boolean =
        HavokVoiceMapTaticoBinding.execute(
            activity = activity,
            command = command,
            isGmMap = false,
            isStaffMap = false,
        )

    /** Host de voz do mapa de marcadores: quadrantes e alerta ferido pelo controller, o resto pelas views. */
    fun host(activity: AppCompatActivity, controller: MapaPlanoOperadorMenuController): HavokVoiceHost =
        object : HavokVoiceHost {
            override fun voiceScreen() = HavokVoiceScreen.MAP_PLANO

            override fun voiceProfile() = HavokVoiceHomeBinding.profileFromPrefs(activity)

            override fun isVoiceCommandEnabled(command: HavokVoiceCommandId): Boolean = when (command) {
                HavokVoiceCommandId.CLOSE_MAP,
                HavokVoiceCommandId.SEARCH_QUADRANT,
                HavokVoiceCommandId.ACTIVATE_QUADRANTS -> true
                // The injured alert can only be switched while the controller reports an active
                // game.
                HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL,
                HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL -> controller.hasJogoAtivo()
                else -> isCommandEnabled(activity, command)
            }

            override fun executeVoiceCommand(command: HavokVoiceCommandId, parameter: String?): Boolean = when (command) {
                HavokVoiceCommandId.CLOSE_MAP -> { activity.finish(); true }
                // A missing or blank spoken code fails without calling the controller.
                HavokVoiceCommandId.SEARCH_QUADRANT ->
                    !parameter.isNullOrBlank() && controller.buscarQuadrantePorCodigoVoz(parameter)
                HavokVoiceCommandId.ACTIVATE_QUADRANTS -> controller.voiceActivateQuadrants()
                HavokVoiceCommandId.ACTIVATE_INJURED_ALERT_REAL -> controller.voiceAtivarAlertaFeridoReal()
                HavokVoiceCommandId.DEACTIVATE_INJURED_ALERT_REAL -> controller.voiceDesativarAlertaFeridoReal()
                else -> execute(activity, command)
            }
        }
}
