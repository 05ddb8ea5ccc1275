/*
 * Holds seven field-adjustment values and stores them as one JSON string under
 * "havok_ajuste_campo" in the "havok" preferences file. save writes the toJson output. load parses
 * that string back, clamping each integer into a fixed range. Missing keys fall back to their
 * defaults, and an absent entry or unparseable text yields a fully default instance.
 */
package com.lorrerel.app

import android.content.Context
import org.json.JSONObject

/**
 * The constructor does not clamp, so out-of-range values are saved as given and only coerced on
 * the next load.
 */
data class AjusteCampoSettings(
    var brilho: Int = 100,
    var contraste: Int = 100,
    var saturacao: Int = 100,
    var temperatura: Int = 0,
    var reflexo: Int = 0,
    var nvg: Boolean = false,
    var contrasteAlto: Boolean = false
) {
    /**
     * These keys must match the ones load reads, or the field silently reverts to its default on
     * reload.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("brilho", brilho)
        put("contraste", contraste)
        put("saturacao", saturacao)
        put("temperatura", temperatura)
        put("reflexo", reflexo)
        put("nvg", nvg)
        put("contrasteAlto", contrasteAlto)
    }

    companion object {
        fun load(context: Context): AjusteCampoSettings {
            val json = context.getSharedPreferences("havok", Context.MODE_PRIVATE)
                .getString("havok_ajuste_campo", null) ?: return AjusteCampoSettings()
            // Example: a stored brilho of 200 loads as 150, and a contraste of 40 loads as 80.
            return try {
                JSONObject(json).let {
                    AjusteCampoSettings(
                        brilho = it.optInt("brilho", 100).coerceIn(50, 150),
                        contraste = it.optInt("contraste", 100).coerceIn(80, 180),
                        saturacao = it.optInt("saturacao", 100).coerceIn(60, 180),
                        temperatura = it.optInt("temperatura", 0).coerceIn(-100, 100),
                        reflexo = it.optInt("reflexo", 0).coerceIn(0, 100),
                        nvg = it.optBoolean("nvg", false),
                        contrasteAlto = it.optBoolean("contrasteAlto", false)
                    )
                }
            } catch (_: Exception) {
                // Any parse failure returns all defaults, never a partly filled object.
                AjusteCampoSettings()
            }
        }

        /**
         * apply updates the in-memory preferences at once and writes to disk in the background, so
         * an immediate load already sees the new JSON.
         */
        fun save(context: Context, settings: AjusteCampoSettings) {
            context.getSharedPreferences("havok", Context.MODE_PRIVATE)
                .edit()
                .putString("havok_ajuste_campo", settings.toJson().toString())
                .apply()
        }
    }
}
