/*
 * Sets a logo on an ImageView, either from a bundled asset or from a URL, and uses the drawable
 * havok_logo when loading fails. load runs synchronously on the caller's thread. loadUrl downloads
 * on a new thread and posts the result back to the view.
 */
package com.lorrerel.app

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView

object LogoLoader {
    private const val ASSETS_LOGO = "havok-logo.png"
    private val FALLBACK_LOGO_RES_ID = R.drawable.havok_logo

    fun load(context: Context, imageView: ImageView) {
        try {
            context.assets.open(ASSETS_LOGO).use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                    // Returning here skips the fallback, and use still closes the stream because
                    // it is inline.
                    return
                }
            }
        } catch (e: Exception) {
            // ignora e usa fallback
        }
        imageView.setImageResource(FALLBACK_LOGO_RES_ID)
    }

    fun loadUrl(url: String, imageView: ImageView, showFallbackOnError: Boolean = false) {
        Thread {
            try {
                val bitmap = java.net.URL(url).openStream().use { conn ->
                    BitmapFactory.decodeStream(conn)
                }
                if (bitmap != null) {
                    imageView.post {
                        imageView.setImageBitmap(bitmap)
                    }
                } else if (showFallbackOnError) {
                    // Without showFallbackOnError, a failed download leaves whatever image the
                    // view already shows.
                    imageView.post { imageView.setImageResource(FALLBACK_LOGO_RES_ID) }
                }
            } catch (e: Exception) {
                if (showFallbackOnError) {
                    imageView.post { imageView.setImageResource(FALLBACK_LOGO_RES_ID) }
                }
            }
        }.start()
    }
}
