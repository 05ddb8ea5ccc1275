/*
 * Holds helpers for JSON API calls over HttpURLConnection. One sets headers asking for
 * uncompressed UTF-8 JSON and must run before the connection is opened; the other reads the body
 * as UTF-8 whatever the status.
 */
package com.lorrerel.app

import java.io.InputStream
import java.net.HttpURLConnection
import kotlin.text.Charsets

/** Respostas JSON da API — UTF-8 explícito e sem compressão. */
object HavokHttp {
    fun prepareJsonApiRequest(conn: HttpURLConnection) {
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Accept-Charset", "utf-8")
        conn.setRequestProperty("Accept-Encoding", "identity")
    }

    /**
     * Returns the success body for 2xx codes and the error body otherwise, and falls back to the
     * error stream when either read throws FileNotFoundException. For example, a 404 yields the
     * server's error text, or "" when there is no error stream.
     */
    fun readResponseBodyUtf8(conn: HttpURLConnection): String {
        val code = try {
            conn.responseCode
        } catch (_: java.io.FileNotFoundException) {
            return readUtf8OrEmpty(conn.errorStream)
        }
        val stream = try {
            if (code in 200..299) conn.inputStream else conn.errorStream
        } catch (_: java.io.FileNotFoundException) {
            conn.errorStream
        }
        return readUtf8OrEmpty(stream)
    }

    private fun readUtf8OrEmpty(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
