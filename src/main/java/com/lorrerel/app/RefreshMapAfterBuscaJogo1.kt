package com.lorrerel.app

/**
 * Hides the map loader and schedules the map layer reload.
 */
internal class RefreshMapAfterBuscaJogo1(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.esconderAguardeMapa()
        // This only schedules the reload, so layers may still be stale when invoke returns.
        activity.agendarCarregamentoCamadasMapa()
    }
}
