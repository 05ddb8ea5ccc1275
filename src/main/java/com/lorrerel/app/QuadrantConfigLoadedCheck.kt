/*
 * Reports whether the activity has loaded its quadrant configuration yet.
 */
package com.lorrerel.app

internal class QuadrantConfigLoadedCheck(
    private val activity: MainActivity
) : () -> Boolean {
    override fun invoke(): Boolean = activity.quadrantConfig != null
}
