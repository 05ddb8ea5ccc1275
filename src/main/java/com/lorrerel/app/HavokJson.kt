/*
 * Turns raw HTTP response text into org.json objects, and into short user-facing messages when the
 * text is not JSON. parseJSONObjectLenient first tries a strict parse of the trimmed text with any
 * BOM removed. If that fails, it falls back to extractJsonObjectSlice, which cuts out the first
 * balanced brace block. The optJSONObjectFlexible family reads a child object from an object key
 * or an array index, accepting either a nested object or a string that holds object text.
 */
package com.lorrerel.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Lê um objeto JSON de uma resposta HTTP, removendo espaços e BOM.
 * Tenta parse estrito; em fallback isola o primeiro objeto `{` … `}` equilibrado.
 */
fun parseJSONObjectLenient(raw: String): JSONObject? {
    val s = raw.trim().removePrefix("\uFEFF")
    try {
        return JSONObject(s)
    } catch (_: JSONException) {
        // fallback abaixo
    }
    // Reached only when the strict parse fails. For example, `garbage {"a":"}"} tail` yields the
    // slice `{"a":"}"}`. A null slice and a slice that still fails to parse both give null.
    val slice = extractJsonObjectSlice(s) ?: return null
    return try {
        JSONObject(slice)
    } catch (_: JSONException) {
        null
    }
}

/**
 * Scans from the first '{' while counting nesting depth, ignoring braces inside double-quoted
 * strings. Returns the substring up to the '}' that brings depth back to 0, or null if there is no
 * '{' or the braces never balance.
 */
private fun extractJsonObjectSlice(json: String): String? {
    val start = json.indexOf('{')
    if (start < 0) return null
    var depth = 0
    var inString = false
    var escape = false
    for (i in start until json.length) {
        val c = json[i]
        when {
            // Consumes the character after a backslash inside a string, so an escaped quote does
            // not end the string.
            escape -> escape = false
            inString -> when (c) {
                '\\' -> escape = true
                '"' -> inString = false
            }
            c == '"' -> inString = true
            c == '{' -> depth++
            c == '}' -> {
                depth--
                if (depth == 0) return json.substring(start, i + 1)
            }
            else -> {}
        }
    }
    return null
}

/**
 * Para mensagens ao utilizador quando o corpo não é JSON (HTML, página de erro, texto curto).
 */
fun humanReadableNonJsonBody(raw: String): String {
    val t = raw.trim().removePrefix("\uFEFF")
    val low = t.lowercase()
    // Order matters: the not-found checks run before the HTML check, so a 404 page written in HTML
    // gets the more specific message.
    return when {
        t.isEmpty() -> "Resposta vazia do servidor."
        low.contains("file not found") || low.contains("not found on this server") ->
            "Ficheiro/API não encontrada no servidor (404). Confirme a URL base em Configurar servidor e se api/gm/relatorio_jogo_completo_app.php existe no alojamento."
        low.contains("<!doctype") || low.contains("<html") ->
            "O servidor devolveu uma página HTML (URL errada, 404 ou erro PHP). Confira a URL base em Configurar servidor."
        low.contains("erro crítico") && low.contains("banco") ->
            "Falha de ligação à base de dados no servidor."
        // Short text is shown as is; a 200-character body becomes its first 160 characters,
        // trimmed, plus an ellipsis.
        t.length <= 160 -> t
        else -> t.take(160).trim() + "…"
    }
}

/**
 * Lê um objeto JSON filho; aceita também o mesmo conteúdo enviado como string JSON ("data":"{...}").
 */
fun JSONObject.optJSONObjectFlexible(key: String): JSONObject? {
    if (!has(key)) return null
    // A missing key, an explicit JSON null, a non-object value, a string not starting with '{'
    // after trimming, and a parse error all give null.
    when (val v = opt(key)) {
        null, JSONObject.NULL -> return null
        is JSONObject -> return v
        is String -> {
            val t = v.trim()
            if (!t.startsWith("{")) return null
            return try {
                JSONObject(t)
            } catch (_: Exception) {
                null
            }
        }
        else -> return null
    }
}

/** Igual a [optJSONObjectFlexible] para elementos de array. */
fun JSONArray.optJSONObjectFlexible(index: Int): JSONObject? {
    // Out-of-range indices return null up front; JSONObject.NULL and any other non-object type
    // fall to the else branch.
    if (index < 0 || index >= length()) return null
    return when (val v = opt(index)) {
        is JSONObject -> v
        is String -> {
            val t = v.trim()
            if (!t.startsWith("{")) null else try {
                JSONObject(t)
            } catch (_: Exception) {
                null
            }
        }
        else -> null
    }
}

/**
 * The extension functions compile to static methods that take the receiver as their first
 * parameter, which gives them the same JVM signature as these wrappers; the JvmName keeps the two
 * apart for Java callers. A null container yields null.
 */
@JvmName("optJSONObjectFlexibleOf")
fun optJSONObjectFlexible(obj: JSONObject?, key: String): JSONObject? = obj?.optJSONObjectFlexible(key)

@JvmName("optJSONObjectFlexibleOf")
fun optJSONObjectFlexible(arr: JSONArray?, index: Int): JSONObject? = arr?.optJSONObjectFlexible(index)
