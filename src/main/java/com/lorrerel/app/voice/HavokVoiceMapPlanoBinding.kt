package com.lorrerel.app.voice

import androidx.appcompat.app.AppCompatActivity

/** Plano tático 2D: reutiliza IDs do mapa unificado (Camadas, Quadrantes, etc.). */
object HavokVoiceMapPlanoBinding {

    /**
     * With both flags false, the plano uses the Havok-map branches, so locate, QR cold and props
     * commands resolve to the Havok views.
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
}
