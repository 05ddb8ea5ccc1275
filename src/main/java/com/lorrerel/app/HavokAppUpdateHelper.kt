/*
 * Asks the server whether a build newer than the installed one exists. If so, it shows an update
 * dialog that either points to a store page or downloads the APK into the cache and hands it to
 * the system installer. verificarEMostrarSeNecessario runs the check on a worker thread, filters
 * it through deveMostrarPopup, then shows mostrarDialogo on the UI thread. Non-mandatory dialogs
 * offer "Mais tarde", which stores the offered version code and time in the "havok" preferences,
 * and deveMostrarPopup reads those two keys to hold back that version for 24 hours.
 */
package com.lorrerel.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Verifica nova versão do APK (servidor) e oferece download + instalação.
 */
object HavokAppUpdateHelper {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, compared against the time elapsed since the stored
     * postpone timestamp.
     */
    private const val POSTPONE_COOLDOWN_MS = 24L * 60 * 60 * 1000 // 24h após “Mais tarde”
    /**
     * Keys in the "havok" preferences, written by both dialogs' "Mais tarde" handlers and read by
     * deveMostrarPopup.
     */
    private const val PREFS_POSTPONED_VERSION_CODE = "app_update_postponed_version_code"
    private const val PREFS_POSTPONED_AT = "app_update_postponed_at"

    /**
     * Parsed server reply, where ok is the API's own flag and is checked separately from
     * atualizacaoDisponivel; fields missing from the JSON become 0, empty string or false.
     */
    data class Result(
        val ok: Boolean,
        val atualizacaoDisponivel: Boolean,
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val obrigatoria: Boolean,
        val notas: String
    )

    /**
     * Both store checks return false, so this is false and iniciarDownloadEInstalar goes on to
     * download.
     */
    private fun isCanalLojaSemInstalarApk(): Boolean = isDistribuicaoAmazon() || isDistribuicaoPlay()

    /**
     * Returns 0 when the package lookup throws, and that 0 is what the server then receives as the
     * installed version code.
     */
    fun versionCodeInstalado(context: Context): Int {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // From API 28 the long code is narrowed to Int, keeping only its low 32 bits; older
            // releases read the int field directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                @Suppress("DEPRECATION")
                pi.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode
            }
        } catch (_: Exception) {
            0
        }
    }

    /** Chamada síncrona (fora da thread principal). Usa [ApiConfig.getBaseUrl]. */
    fun verificarAtualizacaoSync(context: Context): Result? {
        val code = versionCodeInstalado(context)
        return try {
            // Trailing slashes are trimmed so the path joins with exactly one slash; a base ending
            // in "/" would otherwise produce "//api".
            val base = ApiConfig.getBaseUrl(context).trimEnd('/')
            val urlStr = "$base/api/app/atualizacao_apk.php"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            val body = JSONObject().put("version_code_instalado", code).toString()
            // Writing the body and reading the reply sit inside try so disconnect runs even if
            // either throws; the outer catch then turns that into null.
            val (responseCode, responseBody) = try {
                conn.outputStream.use { os -> os.write(body.toByteArray(Charsets.UTF_8)) }
                conn.responseCode to HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }
            // Any non-2xx status returns null rather than a Result, so callers treat it the same
            // as a network or parse failure.
            if (responseCode !in 200..299) return null
            val json = JSONObject(responseBody.trim())
            val okApi = json.optBoolean("ok", false)
            // These two flags go through optBooleanLenient, while ok uses the plain optBoolean.
            val temNova = optBooleanLenient(json, "atualizacao_disponivel", false)
            val vc = json.optInt("version_code", 0)
            val vn = json.optString("version_name", "")
            val du = json.optString("download_url", "")
            val ob = optBooleanLenient(json, "obrigatoria", false)
            val notas = json.optString("notas", "")
            Result(okApi, temNova, vc, vn, du, ob, notas)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Mandatory updates show regardless of any postponement; otherwise only the postponed version
     * code is held back, and only within the cooldown. Example: code 42 postponed at time T and
     * the server offers 42, so false until T + 86,400,000 ms; if it offers 43, true immediately.
     * With nothing stored, postponedCode is 0, so any nonzero version shows.
     */
    fun deveMostrarPopup(context: Context, result: Result): Boolean {
        if (!result.ok || !result.atualizacaoDisponivel) return false
        if (result.obrigatoria) return true
        val sp = context.getSharedPreferences("havok", Context.MODE_PRIVATE)
        val postponedCode = sp.getInt(PREFS_POSTPONED_VERSION_CODE, 0)
        if (postponedCode != result.versionCode) return true
        val at = sp.getLong(PREFS_POSTPONED_AT, 0L)
        return System.currentTimeMillis() - at >= POSTPONE_COOLDOWN_MS
    }

    /**
     * Verifica em background e, na thread principal, mostra o diálogo se houver actualização.
     */
    fun verificarEMostrarSeNecessario(activity: AppCompatActivity) {
        if (activity.isFinishing) return
        // The request runs off the main thread, and the dialog is posted back through
        // runOnUiThread.
        Thread {
            val r = verificarAtualizacaoSync(activity)
            if (r == null || !deveMostrarPopup(activity, r)) return@Thread
            activity.runOnUiThread {
                // Checked again because the activity may have started finishing while the request
                // was running.
                if (activity.isFinishing) return@runOnUiThread
                mostrarDialogo(activity, r)
            }
        }.start()
    }

    /**
     * Store distribution takes precedence; otherwise the dialog offers a direct APK download from
     * downloadUrl.
     */
    fun mostrarDialogo(activity: AppCompatActivity, result: Result) {
        if (isDistribuicaoAmazon()) {
            mostrarDialogoLoja(activity, result, "Amazon Appstore", "https://www.amazon.com/gp/mas/dl/android?p=${activity.packageName}".trim())
            return
        }
        if (isDistribuicaoPlay()) {
            mostrarDialogoLoja(activity, result, "Google Play", "https://play.google.com/store/apps/details?id=${activity.packageName}".trim())
            return
        }
        // Falls back to the numeric code when the server sent no name, e.g. an empty name with
        // code 57 shows "Versão 57".
        val nomeVer = result.versionName.ifEmpty { result.versionCode.toString() }
        val msg = buildString {
            append("Versão ")
            append(nomeVer)
            append(" disponível no servidor.")
            if (result.notas.isNotEmpty()) {
                append("\n\n")
                append(result.notas)
            }
        }
        // A mandatory update cannot be dismissed with back or an outside touch and gets no
        // negative button, leaving "Baixar" as its only action.
        val b = AlertDialog.Builder(activity)
            .setTitle("Actualização disponível")
            .setMessage(msg)
            .setCancelable(!result.obrigatoria)
            .setPositiveButton("Baixar") { dialog, _ ->
                registrarDownloadMetricaApp(activity)
                // Metric registration and the download each start their own thread, so neither
                // waits for the other.
                iniciarDownloadEInstalar(activity, result.downloadUrl, result.versionName)
                Unit
            }
        if (!result.obrigatoria) {
            // Stores which version was postponed and when, the two values deveMostrarPopup
            // compares against.
            b.setNegativeButton("Mais tarde") { dialog, _ ->
                activity.getSharedPreferences("havok", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(PREFS_POSTPONED_VERSION_CODE, result.versionCode)
                    .putLong(PREFS_POSTPONED_AT, System.currentTimeMillis())
                    .apply()
                Unit
            }
        }
        b.showWithHavokMapStyle()
    }

    private fun mostrarDialogoLoja(
        activity: AppCompatActivity,
        r: Result,
        lojaNome: String,
        storeUrl: String,
    ) {
        val nomeVer = r.versionName.ifEmpty { r.versionCode.toString() }
        val msg = buildString {
            append("Versão ")
            append(nomeVer)
            append(" disponível na ")
            append(lojaNome)
            append(".")
            if (r.notas.isNotEmpty()) {
                append("\n\n")
                append(r.notas)
            }
        }
        val b = AlertDialog.Builder(activity)
            .setTitle("Actualização disponível")
            .setMessage(msg)
            .setCancelable(!r.obrigatoria)
        // Both callers pass a non-empty URL, so "Abrir loja" is the usual button; "OK" with a null
        // listener only closes the dialog.
        if (storeUrl.isNotEmpty()) {
            b.setPositiveButton("Abrir loja") { _, _ -> abrirUrlBrowser(activity, storeUrl) }
        } else {
            b.setPositiveButton("OK", null)
        }
        if (!r.obrigatoria) {
            b.setNegativeButton("Mais tarde") { dialog, _ ->
                activity.getSharedPreferences("havok", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(PREFS_POSTPONED_VERSION_CODE, r.versionCode)
                    .putLong(PREFS_POSTPONED_AT, System.currentTimeMillis())
                    .apply()
                Unit
            }
        }
        b.showWithHavokMapStyle()
    }

    /** Regista o download do APK no servidor. */
    private fun registrarDownloadMetricaApp(context: Context) {
        // The response code is read only to complete the request, and every failure is ignored.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(context).trimEnd('/')
                val urlStr = "$base/api/app/apk_download_registrar_app.php"
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true
                // Sends the stored token when there is one; otherwise the body is an empty JSON
                // object.
                val tok = context.getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
                val json = if (!tok.isNullOrEmpty()) {
                    JSONObject().put("token", tok).toString()
                } else {
                    "{}"
                }
                try {
                    conn.outputStream.use { os -> os.write(json.toByteArray(Charsets.UTF_8)) }
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun iniciarDownloadEInstalar(activity: Activity, downloadUrl: String, versionLabel: String) {
        if (isCanalLojaSemInstalarApk()) return
        val url = downloadUrl.trim()
        // An empty URL returns quietly, with no dialog or browser fallback.
        if (url.isEmpty()) return
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 30000
                // The long read timeout allows a slow body transfer, and redirects are followed to
                // the final file.
                conn.readTimeout = 120000
                conn.instanceFollowRedirects = true
                val code = conn.responseCode
                if (code !in 200..299) {
                    // A non-2xx response hands the URL to the browser instead of saving anything.
                    abrirUrlBrowser(activity, url)
                    return@Thread
                }
                // Every character other than letters, digits, ".", "_" and "-" becomes "_", so
                // "1.2 beta/3" becomes "1.2_beta_3"; an empty label falls back to havok_update.
                val safeName = Regex("[^A-Za-z0-9._-]").replace(versionLabel, "_")
                val fname = if (safeName.isNotEmpty()) safeName else "havok_update"
                // Written to cacheDir, so the same label overwrites an earlier download of that
                // version.
                val outFile = File(activity.cacheDir, "$fname.apk")
                conn.inputStream.use { input ->
                    FileOutputStream(outFile).use { output ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream, and 0 also ends the loop.
                            if (n <= 0) break
                            output.write(buf, 0, n)
                        }
                    }
                }
                // The installer is launched on the UI thread and is skipped if the activity is
                // finishing.
                activity.runOnUiThread {
                    if (activity.isFinishing) return@runOnUiThread
                    abrirInstalador(activity, outFile)
                }
            } catch (_: Exception) {
                // Any failure during connect or copy falls back to opening the download URL in a
                // browser.
                activity.runOnUiThread { abrirUrlBrowser(activity, url) }
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    private fun abrirInstalador(activity: Activity, apkFile: File) {
        if (!apkFile.isFile) return
        // When the app may not install packages yet, the unknown-sources settings screen for this
        // package is opened first; the install intent is still sent right after.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                intent.data = Uri.parse("package:${activity.packageName}")
                activity.startActivity(intent)
            } catch (_: Exception) {
            }
        }
        try {
            // getUriForFile throws unless a FileProvider with authority "<package>.fileprovider"
            // is configured to cover the cache directory, which sends control to the catch below.
            val uri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Grants the receiving installer read access to the content URI for this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        } catch (_: Exception) {
            abrirUrlBrowser(activity, apkFile.absolutePath)
        }
    }

    /**
     * Swallows failures such as no installed activity being able to handle the URI.
     */
    private fun abrirUrlBrowser(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
        }
    }

    /**
     * Fixed to false, as is isDistribuicaoPlay, so mostrarDialogo always builds the
     * server-download dialog.
     */
    private fun isDistribuicaoAmazon(): Boolean = false

    private fun isDistribuicaoPlay(): Boolean = false
}
