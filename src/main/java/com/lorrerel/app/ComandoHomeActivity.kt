/*
 * Shows the command home: a context-game spinner, a summary of the game, army and team, and a
 * slide-out menu that opens the other command screens. Each network load runs on its own thread
 * through postJson and posts its result back with runOnUiThread. The "havok" preferences are the
 * shared state: token authenticates every call, jogo_id picks the game in context and usuario_id
 * marks the user's own row in the team list. Picking another game in the spinner sends it through
 * ComandoContextoAppSync; on success jogo_id is rewritten and both the spinner and the summary
 * reload.
 */
package com.lorrerel.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.lorrerel.app.voice.HavokVoiceFabController
import com.lorrerel.app.voice.HavokVoiceHomeBinding

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen for a command session (HavokPostLogin, CompleteCadastroActivity, the accepted
 * command invitation and the map's back button open it).
 */
class ComandoHomeActivity : HavokBaseActivity() {

    /**
     * Created in onCreate and detached and cleared in onDestroy; while set, it also receives this
     * activity's permission results.
     */
    private var voiceFab: HavokVoiceFabController? = null
    /** The games this account commands (lista of jogos_contexto_listar_app), in spinner order. */
    private var jogosContexto: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comando_home)
        LogoLoader.load(this, findViewById<ImageView>(R.id.comando_logo))

        // The panel starts hidden or shown as the layout sets it; the toggle only flips between
        // VISIBLE and GONE.
        val menuPanel = findViewById<View>(R.id.comando_menu_panel)
        findViewById<View>(R.id.comando_menu_toggle).setOnClickListener {
            menuPanel.visibility = if (menuPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.comando_btn_inicio).setOnClickListener {
            // "Início" closes the menu and scrolls the summary back to the top instead of opening
            // another screen.
            menuPanel.visibility = View.GONE
            findViewById<ScrollView>(R.id.comando_home_scroll).smoothScrollTo(0, 0)
        }
        // The menu is closed before leaving, so it is hidden when the user comes back.
        listOf(
            R.id.comando_btn_chat to ComandoChatActivity::class.java,
            R.id.comando_btn_convocacao to ComandoConvocacoesActivity::class.java,
            R.id.comando_btn_ordens to ComandoOrdensActivity::class.java,
            R.id.comando_btn_relatorios to ComandoRelatoriosActivity::class.java,
            R.id.comando_btn_status to ComandoStatusActivity::class.java,
            R.id.comando_btn_missoes to OperatorMissoesActivity::class.java,
            R.id.comando_btn_notificacoes to OperatorNotificacoesActivity::class.java,
            R.id.comando_btn_mapa to MainActivity::class.java,
            R.id.comando_btn_perfil to OperatorEditarPerfilActivity::class.java,
        ).forEach { (id, cls) ->
            findViewById<View>(id).setOnClickListener {
                menuPanel.visibility = View.GONE
                startActivity(Intent(this, cls))
            }
        }
        findViewById<View>(R.id.comando_btn_sair_comando).setOnClickListener {
            menuPanel.visibility = View.GONE
            confirmarSairComando()
        }
        findViewById<View>(R.id.comando_btn_sair).setOnClickListener { performLogout() }

        findViewById<Spinner>(R.id.comando_jogo_contexto_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // A position past the list or an entry without "id" yields 0, which the check
                    // below ignores.
                    val idJogo = jogosContexto.getOrNull(position)?.optInt("id", 0) ?: 0
                    // Filling the spinner selects the game already in context; only another game is applied.
                    if (idJogo > 0 && idJogo != getSharedPreferences("havok", MODE_PRIVATE).getInt("jogo_id", 0)) {
                        aplicarJogoContexto(idJogo)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        // Both loads start their own threads, so the spinner and the summary can fill in either
        // order.
        carregarJogosContexto()
        carregarResumo()

        HavokAppUpdateHelper.verificarEMostrarSeNecessario(this)

        requestHavokEssentialPermissions()
        // The FAB is attached after the permission request is issued; its result comes back
        // through onRequestPermissionsResult below.
        voiceFab = HavokVoiceHomeBinding.attachFab(
            this,
            HavokVoiceHomeBinding.comandoHomeHost(this)
        )
    }

    override fun onDestroy() {
        // Detached before super.onDestroy while the activity is still usable; nulling it stops
        // later permission results from reaching it.
        voiceFab?.detach()
        voiceFab = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded after the base handling, so the voice FAB also sees the results of the
        // permission request it depends on.
        voiceFab?.onRequestPermissionsResult(requestCode, grantResults)
    }

    /** POSTs [body] as JSON to [path] under the base URL; a blank reply reads as "{}". Blocking. */
    private fun postJson(path: String, body: JSONObject): JSONObject {
        // A reply that isn't JSON makes JSONObject throw; every caller wraps this in try and turns
        // the failure into its own error state.
        val conn = URL(ApiConfig.getBaseUrl(this) + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        val resp = try {
            // use closes the writer, which ends the request body before the reply is read.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
        } finally {
            conn.disconnect()
        }
        return JSONObject(resp.trim())
    }

    private fun carregarJogosContexto() {
        // Without a token nothing is requested and the spinner keeps whatever the layout shows.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        Thread {
            // A network failure, bad JSON or a missing "lista" all give an empty list, which hides
            // the spinner block below.
            val lista = try {
                postJson("/api/comando/jogos_contexto_listar_app.php", JSONObject().put("token", token))
                    .optJSONArray("lista") ?: JSONArray()
            } catch (_: Exception) {
                JSONArray()
            }
            runOnUiThread {
                // Non-object entries are dropped here, so list indices match adapter positions and
                // spinner positions.
                jogosContexto = (0 until lista.length()).mapNotNull { lista.optJSONObject(it) }
                findViewById<View>(R.id.comando_jogo_contexto_wrap).visibility =
                    if (jogosContexto.isEmpty()) View.GONE else View.VISIBLE
                val atual = getSharedPreferences("havok", MODE_PRIVATE).getInt("jogo_id", 0)
                // Each label is the game's "nome", or "#" plus its id when the name is missing,
                // e.g. id 12 with no name shows "#12".
                val adapter = ArrayAdapter(
                    this,
                    R.layout.spinner_item_havok,
                    jogosContexto.map { it.optString("nome", "#" + it.optInt("id", 0)) }
                )
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                val spinner = findViewById<Spinner>(R.id.comando_jogo_contexto_spinner)
                spinner.adapter = adapter
                // A game in context that is not listed leaves the first one selected, which then applies it.
                spinner.setSelection(jogosContexto.indexOfFirst { it.optInt("id", 0) == atual }.coerceAtLeast(0))
                // The role shown is that of the game in context; if it is not listed or has no
                // "papel", the default role text is used.
                val papel = jogosContexto.firstOrNull { it.optInt("id", 0) == atual }?.optString("papel", "").orEmpty()
                findViewById<TextView>(R.id.comando_resumo_funcao).text =
                    "${getString(R.string.comando_label_funcao)}: ${papel.ifBlank { getString(R.string.comando_default_funcao) }}"
            }
        }.start()
    }

    private fun aplicarJogoContexto(idJogo: Int) {
        // A missing token is sent as an empty string; the sync helper then reports whatever error
        // the server returns.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: ""
        ComandoContextoAppSync.postEmBackground(this, token, idJogo) { ok, erro ->
            if (!ok) {
                // "rede" means a network failure and shows the localized message; any other code
                // is shown with underscores as spaces, e.g. "sem_permissao" becomes "sem
                // permissao".
                Toast.makeText(
                    this,
                    if (erro == "rede") getString(R.string.comando_erro_rede) else erro.replace("_", " "),
                    Toast.LENGTH_LONG
                ).show()
                // Back to the game still in context (when it is listed).
                val atual = getSharedPreferences("havok", MODE_PRIVATE).getInt("jogo_id", 0)
                val i = jogosContexto.indexOfFirst { it.optInt("id", 0) == atual }
                if (i >= 0) findViewById<Spinner>(R.id.comando_jogo_contexto_spinner).setSelection(i)
                return@postEmBackground
            }
            // The preferences are written before the reload, so the refilled spinner selects the
            // new game, its id equals jogo_id and onItemSelected does not send it again.
            getSharedPreferences("havok", MODE_PRIVATE).edit()
                .putInt("jogo_id", idJogo)
                .putInt("id_jogo_comando", idJogo)
                .apply()
            Toast.makeText(this, getString(R.string.comando_jogo_contexto_atualizado), Toast.LENGTH_SHORT).show()
            carregarJogosContexto()
            carregarResumo()
        }
    }

    /** Game and army of the context (chat_contexto_app) and the team with each one's last position. */
    private fun carregarResumo() {
        // Reads the token, game and user ids once, before the thread starts, so both requests use
        // the same game.
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = prefs.getInt("jogo_id", 0)
        val usuarioId = prefs.getInt("usuario_id", 0)
        val conteudo = findViewById<TextView>(R.id.comando_jogo_exercito_conteudo)
        val equipe = findViewById<LinearLayout>(R.id.comando_equipe_list)
        // With no game in context no request is made and the team list keeps its current rows.
        if (jogoId <= 0) {
            conteudo.text = getString(R.string.comando_jogo_exercito_no_game)
            findViewById<TextView>(R.id.comando_resumo_status).text =
                "${getString(R.string.comando_label_status)}: ${getString(R.string.comando_no_jogo_ativo)}"
            return
        }
        conteudo.text = getString(R.string.comando_loading)
        // The two requests run one after the other on this thread; each failure gives only its own
        // null, so one part can show data while the other shows the network error.
        Thread {
            val body = JSONObject().put("token", token).put("id_jogo", jogoId)
            val ctxJson = try { postJson("/api/comando/chat_contexto_app.php", body) } catch (_: Exception) { null }
            val opsJson = try { postJson("/api/comando/operadores_status_app.php", body) } catch (_: Exception) { null }
            runOnUiThread {
                conteudo.text = when {
                    ctxJson == null -> getString(R.string.comando_erro_rede)
                    // A reply with ok false shows the server's "erro", or the generic load error
                    // when it has none.
                    !ctxJson.optBoolean("ok", false) -> ctxJson.optString("erro", getString(R.string.comando_load_error))
                    else -> getString(
                        R.string.comando_jogo_exercito_resumo,
                        ctxJson.optString("nome_jogo", "#$jogoId"),
                        ctxJson.optString("nome_exercito", "").ifBlank { getString(R.string.comando_default_exercito) }
                    )
                }
                // Cleared before refilling so that a reload after a game change does not add the
                // new rows below the old ones.
                equipe.removeAllViews()
                val ops = opsJson?.optJSONArray("operadores") ?: JSONArray()
                // A failed request, ok false or an empty list each leave one message row, and the
                // name and status summary keep their previous text.
                if (opsJson == null || !opsJson.optBoolean("ok", false) || ops.length() == 0) {
                    equipe.addView(linhaEquipe(
                        if (opsJson == null) getString(R.string.comando_erro_rede)
                        else opsJson.optString("erro", getString(R.string.comando_no_operadores_equipe))
                    ))
                    return@runOnUiThread
                }
                for (i in 0 until ops.length()) {
                    // Entries that are not objects are skipped, so they add no row.
                    val o = ops.optJSONObject(i) ?: continue
                    val status = o.optString("status_jogador", "—")
                    val ultima = o.optString("ultima_atualizacao", "").trim()
                    // "—" is how the server marks an operator with no position yet.
                    val posicao = if (ultima.isEmpty() || ultima == "—") getString(R.string.comando_sem_registro_posicao)
                    else "${getString(R.string.comando_ultima_atualizacao)}: $ultima"
                    equipe.addView(linhaEquipe("${o.optString("nome", "—")} · $status\n$posicao"))
                    // The command's own row fills the summary.
                    if (usuarioId > 0 && o.optInt("id", 0) == usuarioId) {
                        findViewById<TextView>(R.id.comando_resumo_nome).text =
                            "${getString(R.string.comando_label_nome)}: ${o.optString("nome", "—")}"
                        findViewById<TextView>(R.id.comando_resumo_status).text =
                            "${getString(R.string.comando_label_status)}: $status"
                    }
                }
            }
        }.start()
    }

    /**
     * Rows are plain TextViews; the padding values are in pixels, not dp.
     */
    private fun linhaEquipe(texto: String): TextView = TextView(this).apply {
        text = texto
        setTextColor(getColor(R.color.havok_text))
        textSize = 13f
        setPadding(0, 8, 0, 8)
    }

    /** Leaves command mode on the server, then keeps the session as an operator in the same game. */
    private fun confirmarSairComando() {
        showWithHavokMapStyle(
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.comando_leave_title))
                .setMessage(getString(R.string.comando_leave_message))
                .setNegativeButton(getString(R.string.comando_cancelar), null)
                .setPositiveButton(getString(R.string.comando_sim)) { _, _ ->
                    val prefs = getSharedPreferences("havok", MODE_PRIVATE)
                    // The game id is read before leaving command mode and reused after success, so
                    // the operator preferences point to the same game.
                    val jogoId = prefs.getInt("jogo_id", 0)
                    ComandoContextoAppSync.sairModoOperadorEmBackground(this, prefs.getString("token", null) ?: "", jogoId) { ok, erro ->
                        if (!ok) {
                            Toast.makeText(
                                this,
                                if (erro == "rede") getString(R.string.comando_erro_rede) else erro.replace("_", " "),
                                Toast.LENGTH_LONG
                            ).show()
                            return@sairModoOperadorEmBackground
                        }
                        // Runs only when the server accepted the change; on failure the user stays
                        // in command mode on this screen.
                        ComandoContextoAppSync.aplicarPrefsVoltarOperadorNaApp(this, jogoId)
                        // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return
                        // to the command screens after the role change.
                        startActivity(Intent(this, OperatorHomeActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        })
                        // Also finishes this activity explicitly, besides the task being cleared.
                        finish()
                    }
                }
        )
    }
}
