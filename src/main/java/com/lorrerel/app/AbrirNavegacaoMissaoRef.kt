/*
 * Function object that forwards a tapped marker to the activity's mission-navigation opener.
 */
package com.lorrerel.app

import org.osmdroid.views.overlay.Marker

internal class AbrirNavegacaoMissaoRef(
    private val activity: MainActivity
) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        activity.abrirNavegacaoMissao(marker)
    }
}
