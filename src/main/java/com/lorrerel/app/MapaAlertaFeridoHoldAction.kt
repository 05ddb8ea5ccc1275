package com.lorrerel.app

/**
 * Map-screen counterpart of MainAlertaFeridoHoldAction; delegates to the controller.
 */
internal class MapaAlertaFeridoHoldAction(private val controller: MapaPlanoOperadorMenuController) : () -> Unit {
    override fun invoke() = controller.alertaFeridoAtivar()
}
