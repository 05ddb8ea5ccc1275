/*
 * Turns an API error code and server message into the text shown to the user, preferring a
 * localized string resource.
 */
package com.lorrerel.app

import android.content.Context
import org.json.JSONObject

/**
 * Mensagem localizada a partir do código de erro da API,
 * com fallback: `mensagem` do servidor → código técnico → mensagem genérica.
 */
object HavokApiErrors {

    fun message(context: Context, code: String?, mensagem: String? = null): String {
        val msgTrim = mensagem?.trim()?.takeIf { it.isNotEmpty() }
        val c = code?.trim()?.takeIf { it.isNotEmpty() }
        if (c != null) {
            // For code "X1", the resource looked up is api_err_x1. getIdentifier returns 0 when no
            // such resource exists.
            val name = "api_err_${c.lowercase()}"
            val id = context.resources.getIdentifier(name, "string", context.packageName)
            if (id != 0) {
                return context.getString(id)
            }
        }
        if (!msgTrim.isNullOrEmpty()) {
            return msgTrim
        }
        if (c != null) {
            return c
        }
        return context.getString(R.string.api_err_generic)
    }

    /**
     * optString with a null fallback passes null for a missing key, so the next fallback in
     * message applies.
     */
    fun fromJson(context: Context, json: JSONObject): String =
        message(context, json.optString("erro", null), json.optString("mensagem", null))
}
