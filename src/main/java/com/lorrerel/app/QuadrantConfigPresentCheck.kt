/*
 * Reports whether the activity currently holds a non-null quadrantConfig.
 */
package com.lorrerel.app

internal class QuadrantConfigPresentCheck(private val activity: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = activity.quadrantConfig != null
}
