/*
 * Returns true only for strings that start with "clima_".
 */
package com.lorrerel.app

internal object ClimaKeyFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("clima_")
}
