/*
 * Only the user override can be written: setBaseUrl and clearCustomBaseUrl edit it in a dedicated
 * preferences file. getBaseUrl rereads all sources on every call and caches nothing, so a change
 * applies at the next lookup.
 */
package com.lorrerel.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Configuração da URL base da API.
 * Prioridade: valor definido pelo usuário (SharedPreferences) > R.string.api_base_url > PRODUCTION_URL.
 */
object ApiConfig {
    private const val PREFS_NAME = "havok_api_config"
    private const val KEY_BASE_URL = "api_base_url"
    const val PRODUCTION_URL = "https://app-server.example"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBaseUrl(context: Context): String {
        val custom = prefs(context).getString(KEY_BASE_URL, null)?.trim()
        // A whitespace-only override trims to empty and is skipped, falling through to the
        // resource.
        if (!custom.isNullOrEmpty()) return custom
        // A missing or failing resource lookup counts as empty.
        val fromRes = try {
            context.getString(R.string.api_base_url).trim()
        } catch (_: Exception) {
            ""
        }
        return fromRes.ifEmpty { PRODUCTION_URL }
    }

    fun setBaseUrl(context: Context, url: String) {
        // An empty or blank url stored here acts like no override, because getBaseUrl ignores
        // empty values.
        prefs(context).edit().putString(KEY_BASE_URL, url.trim()).apply()
    }

    fun clearCustomBaseUrl(context: Context) {
        prefs(context).edit().remove(KEY_BASE_URL).apply()
    }
}
