package com.lorrerel.app

internal class MapUiActiveCheck(
    private val activity: MainActivity
) : () -> Boolean {
    /**
     * True only while the map UI is flagged active and the activity is neither finishing nor
     * destroyed.
     */
    override fun invoke(): Boolean =
        activity.mapUiActive && !activity.isFinishing && !activity.isDestroyed
}
