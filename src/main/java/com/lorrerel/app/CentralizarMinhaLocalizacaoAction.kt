/*
 * Wraps MainActivity.centralizarNaMinhaLocalizacaoNoMapa as a zero-argument function object for
 * callers that expect () -> Unit.
 */
package com.lorrerel.app

internal class CentralizarMinhaLocalizacaoAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.centralizarNaMinhaLocalizacaoNoMapa()
    }
}
