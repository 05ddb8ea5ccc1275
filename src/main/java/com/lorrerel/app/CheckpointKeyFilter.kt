/*
 * Returns true only for strings that start with "cp_".
 */
package com.lorrerel.app

internal object CheckpointKeyFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("cp_")
}
