package com.lorrerel.app

/** Atividade viva e UI do mapa ativa. */
internal class MapUiActiveCheck(
    private val activity: MainActivity
) : () -> Boolean {
    /**
     * True only while the map UI is flagged active and the activity is neither finishing nor
     * destroyed. False once finishing or destroyed, even while mapUiActive is still set.
     */
    override fun invoke(): Boolean =
        activity.mapUiActive && !activity.isFinishing && !activity.isDestroyed
}
