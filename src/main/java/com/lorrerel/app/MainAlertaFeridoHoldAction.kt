/*
 * Each call with no arguments runs alertaFeridoAtivar on the held activity.
 */
package com.lorrerel.app

internal class MainAlertaFeridoHoldAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.alertaFeridoAtivar()
}
