package com.lorrerel.app

/**
 * Map-screen counterpart of MainAlertaFeridoHoldAction; delegates to the controller.
 */
internal class AlertaFeridoHoldStartCallback(private val controller: MapaPlanoOperadorMenuController) : () -> Unit {
    override fun invoke() = controller.alertaFeridoAtivar()
}
