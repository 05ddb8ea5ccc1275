/*
 * Returns true only for strings that start with "prop_".
 */
package com.lorrerel.app

internal object PropKeyFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("prop_")
}
