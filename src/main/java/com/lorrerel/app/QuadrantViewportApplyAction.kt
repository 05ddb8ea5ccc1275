package com.lorrerel.app

/** Reaplica o viewport dos quadrantes. */
internal class QuadrantViewportApplyAction(private val activity: MainActivity) : () -> Unit {
    /**
     * Wraps the call so it can be passed as a () -> Unit.
     */
    override fun invoke() = activity.applyQuadrantesViewport()
}
