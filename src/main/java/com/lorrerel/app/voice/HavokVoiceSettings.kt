package com.lorrerel.app.voice

import android.content.Context
import java.util.Locale

/** Preferências do comando de voz (ligado, idioma pt-BR/pt-PT, estilo da voz TTS). */
object HavokVoiceSettings {

    private const val PREFS = "havok_voice"
    private const val KEY_ENABLED = "voice_enabled"
    private const val KEY_LANGUAGE = "voice_language_tag"
    private const val KEY_TTS_STYLE = "voice_tts_style"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isVoiceEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, true)

    fun setVoiceEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun getLanguageTag(ctx: Context): String = prefs(ctx).getString(KEY_LANGUAGE, null) ?: "pt-BR"

    fun setLanguageTag(ctx: Context, tag: String) {
        prefs(ctx).edit().putString(KEY_LANGUAGE, tag).apply()
    }

    fun getTtsStyle(ctx: Context): String = prefs(ctx).getString(KEY_TTS_STYLE, null) ?: "female"

    fun setTtsStyle(ctx: Context, style: String) {
        prefs(ctx).edit().putString(KEY_TTS_STYLE, style).apply()
    }

    fun speechLocale(ctx: Context): Locale = Locale.forLanguageTag(getLanguageTag(ctx))

    fun isAssistantTtsStyle(ctx: Context): Boolean = getTtsStyle(ctx) == "assistant"
}
