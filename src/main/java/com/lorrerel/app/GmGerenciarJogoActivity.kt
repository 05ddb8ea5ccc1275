/*
 * Per-game panel for a GM: it shows the game name and id, opens that game's management screens and
 * can cancel the game. The id, name and owner flag come from the launching Intent and are passed
 * on to every sub-screen. Cancelling goes through a confirmation dialog and then one POST on a
 * worker thread, whose result is shown as a toast.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Per-game GM panel. Extras: id_jogo, nome_jogo and e_dono (GmJogosActivity only; owner of the game).
 */
class GmGerenciarJogoActivity : HavokBaseActivity() {

    /**
     * Stays 0 when the extra is missing; screens opened from here then receive id_jogo 0.
     */
    private var idJogo = 0
    private var nomeJogo = ""
    private var eDono = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_gerenciar_jogo)
        idJogo = intent.getIntExtra("id_jogo", 0)
        nomeJogo = intent.getStringExtra("nome_jogo").orEmpty()
        // Sem o extra (resumo de jogos, que lista os jogos do próprio GM) conta como dono, como em GmJogosActivity.
        eDono = intent.getBooleanExtra("e_dono", true)
        title = nomeJogo
        findViewById<TextView>(R.id.gm_gerenciar_title).text = nomeJogo.ifEmpty { getString(R.string.gm_gerenciar_title) }
        // Shows the id even when the name is empty, e.g. "#0" when no id was passed.
        findViewById<TextView>(R.id.gm_gerenciar_subtitle).text = "#$idJogo"
        findViewById<ImageButton>(R.id.gm_gerenciar_back).setOnClickListener { finish() }

        // As telas por jogo recebem id_jogo (e nome_jogo quando o usam).
        listOf(
            R.id.gm_gerenciar_editar to GmEditarJogoActivity::class.java,
            R.id.gm_gerenciar_operacoes to GmOperacoesActivity::class.java,
            R.id.gm_gerenciar_qr to GmMissoesQrActivity::class.java,
            R.id.gm_gerenciar_especialistas to GmOperadoresEspecialistaQrcoldActivity::class.java,
            R.id.gm_gerenciar_relatorio to GmRelatorioJogoActivity::class.java
        ).forEach { (id, cls) ->
            findViewById<View>(id).setOnClickListener {
                // Every sub-screen receives both extras, even those that only read id_jogo.
                startActivity(Intent(this, cls).putExtra("id_jogo", idJogo).putExtra("nome_jogo", nomeJogo))
            }
        }
        findViewById<View>(R.id.gm_gerenciar_link_web).setOnClickListener {
            // The web link opens the game page through the app-token URL helper; a null URL is
            // passed on as an empty string.
            HavokUrlCopyActivity.start(
                this,
                getString(R.string.gm_gerenciar_link_web),
                getString(R.string.gm_gerenciar_link_web_msg),
                HavokUrlCopyActivity.buildAppTokenWebUrl(this, "gm/jogo.php?id=$idJogo").orEmpty()
            )
        }
        // Só o dono cancela o jogo (co-GM apenas o gere).
        findViewById<View>(R.id.gm_gerenciar_cancelar).apply {
            // A co-GM does not see the cancel button, so confirmarCancelar is only reachable by
            // the owner.
            visibility = if (eDono) View.VISIBLE else View.GONE
            setOnClickListener { confirmarCancelar() }
        }
    }

    /**
     * Nothing is sent until the user confirms; the negative button only closes the dialog.
     */
    private fun confirmarCancelar() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_gerenciar_cancelar))
            .setMessage(getString(R.string.gm_gerenciar_cancelar_confirm, nomeJogo))
            .setPositiveButton(getString(R.string.gm_gerenciar_cancelar)) { _, _ -> cancelarJogo() }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /** Marca o jogo como cancelado via api/jogo/atualizar_jogo.php (status "cancelado", como no formulário). */
    private fun cancelarJogo() {
        // Without a token nothing happens: no spinner and no message.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.gm_gerenciar_loading)
        loading.visibility = View.VISIBLE
        Thread {
            try {
                val conn = (URL("${ApiConfig.getBaseUrl(this).trimEnd('/')}/api/jogo/atualizar_jogo.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("token", token).put("jogo_id", idJogo).put("status", "cancelado").toString())
                }
                // The status code is read first so a trial 403 can be told apart from a normal
                // reply.
                val code = conn.responseCode
                val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // When the trial helper handles the 403 the thread stops here; the lambda it is
                // given hides the spinner.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, raw) { loading.visibility = View.GONE }) return@Thread
                // A body that isn't JSON throws here and ends in the connection-failure toast
                // below.
                val json = JSONObject(raw.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    // ok false shows the server's "erro", or "Erro." when it has none; the panel
                    // stays open either way.
                    Toast.makeText(
                        this,
                        if (json.optBoolean("ok", false)) getString(R.string.gm_gerenciar_cancelado) else json.optString("erro", "Erro."),
                        Toast.LENGTH_SHORT
                    ).show()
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
