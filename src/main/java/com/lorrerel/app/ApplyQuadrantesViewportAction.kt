/*
 * Function object that asks the activity to reapply its quadrant viewport.
 */
package com.lorrerel.app

internal class ApplyQuadrantesViewportAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.applyQuadrantesViewport()
    }
}
