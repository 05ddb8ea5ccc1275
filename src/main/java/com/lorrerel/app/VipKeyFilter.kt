/*
 * Returns true only for strings that start with "vip_".
 */
package com.lorrerel.app

internal object VipKeyFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("vip_")
}
