/*
 * Returns true only for strings that start with "squad_".
 */
package com.lorrerel.app

internal object SquadKeyFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("squad_")
}
