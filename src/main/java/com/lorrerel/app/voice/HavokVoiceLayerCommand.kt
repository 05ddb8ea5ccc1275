/*
 * Turns layer voice commands into a checkbox ID plus a desired state by parsing the enum
 * constant's name. The prefix chooses the action and the remaining suffix is looked up in
 * checkboxBySuffix. allLayerCommands is built from that same table, so the two cannot drift apart.
 */
package com.lorrerel.app.voice

import com.lorrerel.app.R

/**
 * Mapeia comandos de camada (TOGGLE/ACTIVATE/DEACTIVATE_LAYER_*) para o
 * checkbox equivalente.
 */
object HavokVoiceLayerCommand {

    /**
     * desiredChecked is true or false to force that state, or null to flip the current one.
     */
    data class Target(val checkboxId: Int, val desiredChecked: Boolean?)

    /**
     * Each key must equal the enum-name suffix exactly, because names are both built from and
     * stripped down to these keys.
     */
    private val checkboxBySuffix = mapOf(
        "ZONAS" to R.id.havok_layer_zonas,
        "LABELS" to R.id.havok_layer_rotulos,
        "WEATHER" to R.id.havok_layer_clima,
        "OPERATIONS" to R.id.havok_layer_operacoes,
        "MISSIONS" to R.id.havok_layer_missoes,
        "VIP" to R.id.havok_layer_vip,
        "MERCENARIES" to R.id.havok_layer_mercenarios,
        "OPERATORS" to R.id.havok_layer_operadores,
        "CHECKPOINTS" to R.id.havok_layer_checkpoints,
        "ROUTES" to R.id.havok_layer_linhas,
        "SQUADS" to R.id.havok_layer_squads,
        "PROPS" to R.id.havok_layer_props,
        "QUADRANT_GRID" to R.id.havok_layer_grid,
        "TRAJECTORY" to R.id.havok_layer_trajeto
    )

    /**
     * valueOf throws IllegalArgumentException if any key lacks one of its three constants. That
     * would fail the first access to this object.
     */
    val allLayerCommands: Set<HavokVoiceCommandId> = buildSet {
        for (suffix in checkboxBySuffix.keys) {
            add(HavokVoiceCommandId.valueOf("TOGGLE_LAYER_$suffix"))
            add(HavokVoiceCommandId.valueOf("ACTIVATE_LAYER_$suffix"))
            add(HavokVoiceCommandId.valueOf("DEACTIVATE_LAYER_$suffix"))
        }
    }

    fun resolve(command: HavokVoiceCommandId): Target? {
        val name = command.name
        // Example: DEACTIVATE_LAYER_VIP loses its prefix, giving ("VIP", false) and then
        // Target(R.id.havok_layer_vip, false).
        val (suffix, checked) = when {
            name.startsWith("ACTIVATE_LAYER_") ->
                name.removePrefix("ACTIVATE_LAYER_") to true
            name.startsWith("DEACTIVATE_LAYER_") ->
                name.removePrefix("DEACTIVATE_LAYER_") to false
            name.startsWith("TOGGLE_LAYER_") ->
                name.removePrefix("TOGGLE_LAYER_") to null
            else -> return null
        }
        // A layer-shaped name with an unknown suffix returns null, the same as a non-layer
        // command.
        val checkboxId = checkboxBySuffix[suffix] ?: return null
        return Target(checkboxId, checked)
    }
}
