/*
 * Stores a linked LoRa dev id and a linked flag per game in the "havok" preferences, using keys
 * suffixed with the game id, such as lora_dev_id_7. Non-positive game ids read as absent, and
 * writes to them are ignored.
 */
package com.lorrerel.app.lora

import android.content.Context

/**
 * Dev ID LoRa por jogo.
 */
object HavokLoraPrefs {
    private const val PREFS = "havok"

    fun devId(context: Context, jogoId: Int): String? {
        if (jogoId <= 0) return null
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("lora_dev_id_$jogoId", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun setDevId(context: Context, jogoId: Int, devId: String?) {
        if (jogoId <= 0) return
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = p.edit()
        // A null or blank id removes both keys, which clearVinculo relies on.
        if (devId.isNullOrBlank()) {
            ed.remove("lora_dev_id_$jogoId")
            ed.remove("lora_vinculado_$jogoId")
        } else {
            ed.putString("lora_dev_id_$jogoId", devId.trim())
            ed.putBoolean("lora_vinculado_$jogoId", true)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        ed.apply()
    }

    fun isVinculado(context: Context, jogoId: Int): Boolean {
        if (jogoId <= 0) return false
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A game counts as linked only when the flag is set and a non-empty dev id is stored.
        if (!p.getBoolean("lora_vinculado_$jogoId", false)) return false
        return !devId(context, jogoId).isNullOrEmpty()
    }

    fun clearVinculo(context: Context, jogoId: Int) {
        setDevId(context, jogoId, null)
    }
}
