/*
 * Function object that tells the activity to clear the highlighted quadrant.
 */
package com.lorrerel.app

internal class ClearQuadrantHighlightAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.clearQuadrantHighlight()
    }
}
