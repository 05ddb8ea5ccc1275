package com.lorrerel.app

/**
 * Delegates to the menu controller and holds no state of its own.
 */
internal class QuadrantHighlightInfoCallback(private val controller: MapaPlanoOperadorMenuController) : () -> Unit {
    override fun invoke() = controller.clearQuadrantHighlight()
}
