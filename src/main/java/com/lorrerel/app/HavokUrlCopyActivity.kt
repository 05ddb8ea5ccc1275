/*
 * Shows a title, a message and a URL passed as intent extras, and copies the URL to the clipboard
 * on tap. Callers open it through start, which packs the three extras under the same keys that
 * onCreate reads back. buildAppTokenWebUrl builds a URL from the stored token that can be passed
 * as the url argument.
 */
package com.lorrerel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Exibe mensagem e URL com botão copiar.
 */
class HavokUrlCopyActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_url_copy)

        findViewById<ImageButton>(R.id.url_copy_back).setOnClickListener { finish() }

        // A missing or blank title falls back to the default string resource, while a missing
        // message or URL becomes empty.
        val titulo = intent.getStringExtra(EXTRA_TITLE)?.trim()?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.url_copy_default_title)
        val mensagem = intent.getStringExtra(EXTRA_MESSAGE) ?: ""
        val url = intent.getStringExtra(EXTRA_URL) ?: ""

        findViewById<TextView>(R.id.url_copy_title).text = titulo.uppercase()
        findViewById<TextView>(R.id.url_copy_message).text = mensagem
        // An empty URL is displayed as a placeholder, but the click handler checks the real value,
        // so the placeholder text is never copied.
        findViewById<TextView>(R.id.url_copy_value).text = url.ifEmpty { "(vazio)" }

        findViewById<Button>(R.id.url_copy_btn).setOnClickListener {
            if (url.isEmpty()) {
                Toast.makeText(this, R.string.url_copy_no_url, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("havok", url))
            Toast.makeText(this, R.string.url_copy_copied, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val EXTRA_TITLE = "titulo"
        const val EXTRA_MESSAGE = "mensagem"
        const val EXTRA_URL = "url"

        fun start(activity: android.app.Activity, title: String, message: String, url: String) {
            activity.startActivity(
                Intent(activity, HavokUrlCopyActivity::class.java).apply {
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_MESSAGE, message)
                    putExtra(EXTRA_URL, url)
                }
            )
        }

        /** Monta URL no domínio do app com o token salvo para abrir no navegador. */
        fun buildAppTokenWebUrl(activity: android.app.Activity, path: String): String? {
            // Returns null when no token is stored, so callers must handle the case where the user
            // has not logged in.
            val token = activity.getSharedPreferences("havok", android.content.Context.MODE_PRIVATE)
                .getString("token", null) ?: return null
            val base = ApiConfig.getBaseUrl(activity).trimEnd('/')
            // Both path and token are form-encoded, so the slash becomes %2F: path "painel"
            // becomes "/painel" and is sent as go=%2Fpainel.
            val p = if (path.startsWith("/")) path else "/$path"
            val encGo = URLEncoder.encode(p, Charsets.UTF_8.name())
            val encTok = URLEncoder.encode(token, Charsets.UTF_8.name())
            return "$base/auth/app_token_web.php?token=$encTok&go=$encGo"
        }
    }
}
