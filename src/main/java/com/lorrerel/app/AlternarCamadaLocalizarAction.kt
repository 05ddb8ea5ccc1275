/*
 * Wraps MainActivity.alternarCamadaPropsSubmenuLocalizar as a zero-argument function object for
 * callers that expect () -> Unit.
 */
package com.lorrerel.app

internal class AlternarCamadaLocalizarAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.alternarCamadaPropsSubmenuLocalizar()
    }
}
