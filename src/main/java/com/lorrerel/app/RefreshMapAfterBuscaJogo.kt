package com.lorrerel.app

/**
 * Esconde o aviso de aguarde do mapa e agenda o carregamento das camadas.
 * Hides the map loader and schedules the map layer reload.
 */
internal class RefreshMapAfterBuscaJogo(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.esconderAguardeMapa()
        // This only schedules the reload, so layers may still be stale when invoke returns.
        activity.agendarCarregamentoCamadasMapa()
    }
}
