package com.lorrerel.app

/**
 * Esconde o aviso de aguarde do mapa e agenda o carregamento das camadas.
 */
internal class RefreshMapAfterBuscaJogoJ(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.esconderAguardeMapa()
        // This only schedules the reload, so layers may still be stale when invoke returns.
        activity.agendarCarregamentoCamadasMapa()
    }
}
