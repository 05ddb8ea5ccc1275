/*
 * Lists the games a game master can manage and lets owners delete them. carregarJogos reads the
 * token from the "havok" preferences and POSTs it on a background thread. It then builds one row
 * per returned game on the UI thread, and each row opens GmGerenciarJogoActivity with the game's
 * id, name and ownership flag. On owned rows a long press runs confirmarExcluir, which hands off
 * to excluirJogo. excluirJogo POSTs the deletion the same way and calls carregarJogos again when
 * the server reports success.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class GmJogosActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_jogos)

        findViewById<ImageButton>(R.id.jogos_back).setOnClickListener { finish() }
        carregarJogos()
    }

    private fun carregarJogos() {
        // With no stored token the method returns before touching any view, so no spinner or
        // message is shown.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val loading   = findViewById<ProgressBar>(R.id.jogos_loading)
        val msg       = findViewById<TextView>(R.id.jogos_msg)
        val container = findViewById<LinearLayout>(R.id.jogos_lista_container)

        loading.visibility = View.VISIBLE
        msg.visibility = View.VISIBLE
        msg.text = getString(R.string.gm_carregando_jogos)
        // Clearing the old rows first means a reload after a deletion rebuilds the list instead of
        // appending duplicates.
        container.removeAllViews()

        Thread {
            try {
                val body = JSONObject().put("token", token)
                val conn = (URL("${ApiConfig.getBaseUrl(this)}/api/jogo/listar_gm_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    // The writer is closed by use before responseCode is read, so the whole body
                    // is sent before the response is awaited.
                    OutputStreamWriter(outputStream).use { it.write(body.toString()) }
                }
                // A non-2xx reply is still parsed from the error stream; if that stream is null,
                // "{}" has no "jogos" array, so the screen shows the empty-list message rather
                // than the error message.
                val text = try {
                    val code = conn.responseCode
                    if (code in 200..299) {
                        conn.inputStream.bufferedReader().readText()
                    } else {
                        conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                    }
                } finally {
                    // Disconnecting in finally releases the connection whether reading succeeds or
                    // throws.
                    conn.disconnect()
                }
                val json   = JSONObject(text.trim())
                val jogos  = json.optJSONArray("jogos") ?: JSONArray()
                // Entries are pulled out on the worker thread; an element that is not a JSON
                // object throws here and lands in the catch below.
                val lista  = (0 until jogos.length()).map { jogos.getJSONObject(it) }

                // The views can only be changed on the main thread, so the parsed list is handed
                // over through runOnUiThread.
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (lista.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = getString(R.string.gm_nenhum_jogo_encontrado_crie_um_jogo_em_o)
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE

                    for (jogo in lista) {
                        val idJogo = jogo.getInt("id")
                        val nome   = jogo.optString("nome", "Jogo")
                        val tipo   = jogo.optString("tipo_jogo", "airsoft")
                        // An explicit "e_dono" flag wins; otherwise the user counts as owner
                        // unless papel_gm is "co". For example, {"papel_gm":"co"} gives false,
                        // while {} gives true because the default "" is not "co".
                        val isDono = when {
                            jogo.has("e_dono") -> jogo.optBoolean("e_dono", true)
                            else -> jogo.optString("papel_gm", "") != "co"
                        }

                        // Any tipo other than "paintball", including the "airsoft" default, gets
                        // the airsoft label.
                        val tipoLabel = if (tipo == "paintball") getString(R.string.gm_jogo_type_paintball) else getString(R.string.gm_jogo_type_airsoft)
                        val item = LayoutInflater.from(this).inflate(R.layout.item_jogo_lista, container, false)
                        item.findViewById<TextView>(R.id.item_jogo_nome).text = "$nome · $tipoLabel"

                        item.setOnClickListener {
                            startActivity(Intent(this, GmGerenciarJogoActivity::class.java).apply {
                                putExtra("id_jogo", idJogo)
                                putExtra("nome_jogo", nome)
                                putExtra("e_dono", isDono)
                            })
                        }
                        // Rows where isDono is false get no long-press handler, so they can be
                        // opened but not deleted from here.
                        if (isDono) {
                            item.setOnLongClickListener {
                                // Returning true consumes the long press, so a normal click is not
                                // also delivered.
                                confirmarExcluir(idJogo, nome); true
                            }
                        }
                        container.addView(item)
                    }
                }
            } catch (_: Exception) {
                // The message view is still visible from the start of the load, so replacing its
                // text shows the error in place of the loading text.
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.text = getString(R.string.gm_erro_ao_carregar_jogos_verifique_sua_con)
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun confirmarExcluir(idJogo: Int, nomeJogo: String) {
        // excluirJogo runs only from the positive button; the null negative listener just
        // dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_excluir_jogo))
            .setMessage(getString(R.string.gm_jogo_delete_confirm, nomeJogo))
            .setPositiveButton(getString(R.string.gm_common_delete_title)) { _, _ -> excluirJogo(idJogo) }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    private fun excluirJogo(idJogo: Int) {
        val token   = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.jogos_loading)
        loading.visibility = View.VISIBLE

        // The spinner shown above is hidden on every path below, whether the request succeeds, is
        // refused or throws.
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogo)
                val conn = (URL("${ApiConfig.getBaseUrl(this)}/api/jogo/excluir_jogo_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    OutputStreamWriter(outputStream).use { it.write(body.toString()) }
                }
                val text = try {
                    val code = conn.responseCode
                    if (code in 200..299) conn.inputStream.bufferedReader().readText()
                    else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(text.trim())

                runOnUiThread {
                    loading.visibility = View.GONE
                    // Success depends on the "ok" field in the body, not on the HTTP status.
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, getString(R.string.gm_jogo_excluido), Toast.LENGTH_SHORT).show()
                        // A full reload fetches the list again, so the deleted game's row
                        // disappears.
                        carregarJogos()
                    } else {
                        // The server's "erro" text is shown when present, otherwise a fixed
                        // fallback.
                        Toast.makeText(this, json.optString("erro", "Erro ao excluir."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
