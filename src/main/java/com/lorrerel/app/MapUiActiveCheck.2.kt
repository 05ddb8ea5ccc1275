package com.lorrerel.app

/** Atividade viva e UI do mapa ativa. */
internal class MapUiActiveCheck(private val activity: MainActivity) : () -> Boolean {
    /**
     * False once finishing or destroyed, even while mapUiActive is still set.
     */
    override fun invoke(): Boolean = activity.mapUiActive && !activity.isFinishing && !activity.isDestroyed
}
