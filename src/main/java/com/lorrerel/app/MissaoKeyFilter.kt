package com.lorrerel.app

/**
 * True for any key beginning "missao_"; case-sensitive, the prefix alone counts.
 */
internal object MissaoKeyFilter : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.startsWith("missao_")
}
