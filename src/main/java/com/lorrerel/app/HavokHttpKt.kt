/*
 * Reads boolean JSON fields leniently, both as a JSONObject extension and as a plain function for
 * Java.
 */
@file:JvmName("HavokHttpKt")

package com.lorrerel.app

import org.json.JSONObject

/** Lê bool do JSON aceitando true/false, 1/0 ou string "true"/"1". */
fun JSONObject.optBooleanLenient(name: String, fallback: Boolean = false): Boolean {
    // A missing key or a JSON null returns the fallback. Numbers are truncated to an int, so 0.5
    // gives false and 2 gives true, and any string other than "true" in any case or "1" gives
    // false.
    if (!has(name) || isNull(name)) return fallback
    return try {
        when (val o = get(name)) {
            is Boolean -> o
            is Number -> o.toInt() != 0
            is String -> o.equals("true", ignoreCase = true) || o == "1"
            else -> optBoolean(name, fallback)
        }
    } catch (_: Exception) {
        fallback
    }
}

/**
 * A distinct JVM name is needed because both forms compile to the same static signature in
 * HavokHttpKt.
 */
@JvmName("optBooleanLenientOf")
fun optBooleanLenient(json: JSONObject, name: String, fallback: Boolean = false): Boolean = json.optBooleanLenient(name, fallback)
