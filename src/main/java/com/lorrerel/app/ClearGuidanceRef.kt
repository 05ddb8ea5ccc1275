/*
 * Function object that tells the activity to clear its current guidance.
 */
package com.lorrerel.app

internal class ClearGuidanceRef(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.limparGuidance()
    }
}
