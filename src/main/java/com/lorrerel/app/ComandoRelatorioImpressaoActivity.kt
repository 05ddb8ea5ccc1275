/*
 * Shows a command report as HTML fetched from the server, and lets the user print it as plain
 * text, share it as an HTML file, or ask the server to send it to a Telegram group. onCreate wires
 * the buttons and then calls carregarHtml, which posts the stored token and game id on a
 * background thread. On success it keeps the HTML in htmlCarregado. Print and share read that
 * field and only show a toast while it is still null. The Telegram action does not use the HTML
 * and needs only the stored token. Any load failure closes the screen.
 */
package com.lorrerel.app

import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Visualização nativa do resumo HTML + impressão + partilha + Telegram.
 */
class ComandoRelatorioImpressaoActivity : HavokBaseActivity() {

    private lateinit var loading: ProgressBar
    private lateinit var statusText: TextView
    /**
     * Null until a load succeeds and is set only on the UI thread, so the print and share handlers
     * can tell a report that is not loaded yet from a loaded one.
     */
    private var htmlCarregado: String? = null
    /**
     * Read from preferences during the load; enviarTelegram reuses it when it is positive.
     */
    private var jogoId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comando_relatorio_impressao)

        findViewById<View>(R.id.comando_rel_imp_back).setOnClickListener { finish() }
        loading = findViewById(R.id.comando_rel_imp_loading)
        statusText = findViewById(R.id.comando_rel_imp_status)

        findViewById<TextView>(R.id.comando_rel_imp_btn_print).setOnClickListener {
            imprimirNativo()
        }
        findViewById<TextView>(R.id.comando_rel_imp_btn_share).setOnClickListener {
            partilharHtml()
        }
        findViewById<TextView>(R.id.comando_rel_imp_btn_telegram).setOnClickListener {
            enviarTelegram()
        }

        // Back just finishes the activity; the callback is tied to this activity's lifecycle, so
        // it stops receiving events once the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })

        carregarHtml()
    }

    private fun carregarHtml() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        jogoId = prefs.getInt("jogo_id", 0)
        // A missing or empty token closes the screen before any network call is made.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.comando_session_not_found), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        loading.visibility = View.VISIBLE
        statusText.text = getString(R.string.comando_rel_imp_carregando)
        val ctx = applicationContext
        Thread {
            try {
                val body = JSONObject()
                body.put("token", token)
                body.put("id_jogo", jogoId)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/comando/relatorio_comando_impressao_html_app.php")
                val conn = url.openConnection() as HttpURLConnection
                // The finally block disconnects whether the write or the read succeeds or throws;
                // a blank body becomes "{}", so parsing yields ok=false and the error branch
                // instead of a JSON exception.
                val respStr = try {
                    conn.setRequestMethod("POST")
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setDoOutput(true)
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val respStrTrimmed = respStr.trim()
                val resp = JSONObject(respStrTrimmed)
                val ok = resp.optBoolean("ok", false)
                val html = resp.optString("html", "")
                runOnUiThread {
                    loading.visibility = View.GONE
                    // Success needs both ok=true and non-empty html; for example
                    // {"ok":true,"html":""} still takes the error branch and closes the screen.
                    if (ok && html.isNotEmpty()) {
                        htmlCarregado = html
                        statusText.text = ctx.getString(R.string.comando_rel_imp_pronto, html.length)
                    } else {
                        Toast.makeText(
                            this,
                            resp.optString("erro", ctx.getString(R.string.comando_rel_imp_load_erro)),
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, ctx.getString(R.string.comando_connection_short), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.start()
    }

    private fun htmlParaTextoPlano(html: String): String {
        // Legacy mode turns the markup into styled text, and toString keeps only its characters,
        // so printing gets the readable text without tags.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
    }

    private fun imprimirNativo() {
        val html = htmlCarregado
        if (html == null) {
            Toast.makeText(this, getString(R.string.comando_rel_imp_ainda_carregando), Toast.LENGTH_SHORT).show()
            return
        }
        // Trimmed so that HTML made only of markup or whitespace counts as empty and is not sent
        // to the printer.
        val texto = htmlParaTextoPlano(html).trim()
        if (texto.isEmpty()) {
            Toast.makeText(this, getString(R.string.comando_rel_imp_vazio), Toast.LENGTH_SHORT).show()
            return
        }
        HavokNativePrint.printPlainText(
            this,
            getString(R.string.comando_rel_imp_print_title),
            texto
        )
    }

    /** Partilha o HTML gerado como anexo. */
    private fun partilharHtml() {
        val html = htmlCarregado
        if (html == null) {
            Toast.makeText(this, getString(R.string.comando_rel_imp_nada_partilhar), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The file name is fixed, so each share overwrites the previous copy in the cache
            // directory.
            val file = File(cacheDir, "havok_relatorio_comando.html")
            file.writeText(html, Charsets.UTF_8)
            // The authority is built from the package name; getUriForFile throws if no matching
            // provider is configured, and that error ends in the catch below.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/html"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.comando_rel_imp_assunto))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The clip data carries the URI so the read-grant flag applies to it in the receiving
            // app; the chooser intent also gets the flag.
            shareIntent.clipData = ClipData.newRawUri("", uri)
            val chooser = Intent.createChooser(shareIntent, getString(R.string.comando_rel_imp_chooser))
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(chooser)
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.comando_rel_imp_partilhar_erro), Toast.LENGTH_SHORT).show()
        }
    }

    private fun enviarTelegram() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        if (token == null) {
            Toast.makeText(this, getString(R.string.comando_session_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        // Uses the id from the last load when it is positive, otherwise falls back to the stored
        // preference, which may itself be 0.
        val jid = if (jogoId > 0) jogoId else prefs.getInt("jogo_id", 0)
        val ctx = applicationContext
        Thread {
            try {
                val body = JSONObject()
                body.put("token", token)
                body.put("id_jogo", jid)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/comando/relatorio_imprimir_telegram_grupo.php")
                val conn = url.openConnection() as HttpURLConnection
                val respStr = try {
                    conn.setRequestMethod("POST")
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.setDoOutput(true)
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val respStrTrimmed = respStr.trim()
                val resp = JSONObject(respStrTrimmed)
                val ok = resp.optBoolean("ok", false)
                // On ok the toast shows the server's "mensagem" or the default sent text,
                // otherwise the server's "erro" or the default failure text; unlike a failed load,
                // the screen stays open.
                runOnUiThread {
                    Toast.makeText(
                        this,
                        if (ok) {
                            resp.optString("mensagem", ctx.getString(R.string.comando_rel_imp_enviado))
                        } else {
                            resp.optString("erro", ctx.getString(R.string.comando_rel_imp_enviar_erro))
                        },
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (_: Exception) {
                // Network and parse failures only show a toast here.
                runOnUiThread {
                    Toast.makeText(this, ctx.getString(R.string.comando_network_error), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
