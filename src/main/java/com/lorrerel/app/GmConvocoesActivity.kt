/*
 * Lists the games the server returns for the stored token, lets the user open one to see its
 * summons, and sends new invites from that game. The flow is carregarJogos building one row per
 * game, a row tap calling abrirConvocoesDoJogo, which sets the current game and calls
 * carregarConvocoes, and the send button opening a three-way dialog. Each dialog choice loads
 * candidate operators, shows a picker, posts the invite, and on success reloads the summons list.
 * Every request is a JSON POST with the saved token, made on a plain background thread, with
 * results applied through runOnUiThread. idJogoAtual is the shared state: 0 means the games list
 * is showing, and any positive value is the open game.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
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

/**
 * Screen with two panels in one layout: the games list and the detail block of one game.
 * idJogoAtual decides which panel is showing and which game every request targets.
 */
class GmConvocoesActivity : HavokBaseActivity() {

    /**
     * 0 means no game is open. carregarConvocoes and abrirDialogEnviarConvite both return early
     * while it is 0 or below.
     */
    private var idJogoAtual: Int = 0
    private var nomeJogoAtual: String = ""
    /**
     * Counter bumped by each carregarConvocoes call. A reply is applied only if its captured
     * number still equals this value. For example, call A gets 1 and call B gets 2, so A's late
     * reply sees 1 != 2 and is dropped.
     */
    private var geracaoConvocoes: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_convocoes)

        // Back acts in two steps. From a game's detail it resets the state and returns to the
        // games list, and from the list it closes the screen.
        findViewById<ImageButton>(R.id.convocoes_back).setOnClickListener {
            if (idJogoAtual > 0) {
                idJogoAtual = 0
                nomeJogoAtual = ""
                findViewById<LinearLayout>(R.id.convocoes_block_detalhe).visibility = View.GONE
                findViewById<LinearLayout>(R.id.convocoes_lista_jogos).visibility = View.VISIBLE
                // The list is fetched again rather than reshown as is. carregarJogos clears the
                // rows first, so repeated calls never duplicate them.
                carregarJogos()
            } else finish()
        }
        findViewById<Button>(R.id.convocoes_btn_enviar).setOnClickListener { abrirDialogEnviarConvite() }

        carregarJogos()
    }

    private fun carregarJogos() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        // With no saved token nothing is fetched, and the spinner and message stay as they were.
        val token = prefs.getString("token", null) ?: return

        val loading = findViewById<ProgressBar>(R.id.convocoes_loading)
        val msg = findViewById<TextView>(R.id.convocoes_msg)
        val listaJogos = findViewById<LinearLayout>(R.id.convocoes_lista_jogos)
        loading.visibility = View.VISIBLE
        msg.text = getString(R.string.gm_common_loading)
        // Old rows are removed before the request starts, so a reload never stacks a second copy
        // of the list.
        listaJogos.removeAllViews()

        // Network I/O runs off the main thread because Android rejects network calls there. Every
        // view change is posted back with runOnUiThread.
        Thread {
            try {
                val body = JSONObject().put("token", token)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/jogo/listar_gm_app.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                // use closes the writer, which flushes the JSON body before responseCode sends the
                // request and waits for the reply.
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                // For non-2xx codes the error stream is read so the server's JSON error text can
                // be shown. If there is no error stream, "{}" is used, which then fails the "ok"
                // check and shows the default message.
                val text = try {
                    val code = connection.responseCode
                    if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() }
                    else connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                } finally {
                    // In finally, so the connection is released even when reading the body throws.
                    connection.disconnect()
                }
                // A body that is not a JSON object throws here, and the catch below shows the
                // connection error instead.
                val json = JSONObject(text.trim())
                val jogos = json.optJSONArray("jogos") ?: JSONArray()
                val lista = mutableListOf<JSONObject>()
                // The array is copied on the background thread. An element that is not an object
                // throws and lands in the catch.
                for (i in 0 until jogos.length()) lista.add(jogos.getJSONObject(i))
                runOnUiThread {
                    loading.visibility = View.GONE
                    // The "ok" flag is checked before the list, so a failed reply shows the
                    // server's "erro" text even if it also carried games.
                    if (!json.optBoolean("ok", false)) {
                        msg.visibility = View.VISIBLE
                        msg.text = json.optString("erro", "Erro ao carregar.")
                        return@runOnUiThread
                    }
                    if (lista.isEmpty()) {
                        msg.visibility = View.VISIBLE
                        msg.text = "Nenhum jogo. Crie um jogo em Operação."
                        return@runOnUiThread
                    }
                    msg.visibility = View.GONE
                    for (jogo in lista) {
                        // id and nome are read per row, so each row's button opens its own game.
                        val id = jogo.getInt("id")
                        val nome = jogo.optString("nome", "Jogo")
                        val item = LayoutInflater.from(this).inflate(R.layout.item_convocacao_jogo, listaJogos, false)
                        item.findViewById<TextView>(R.id.item_conv_jogo_nome).text = nome
                        item.findViewById<TextView>(R.id.item_conv_jogo_total).text = "Ver convocações / Enviar convite"
                        item.findViewById<Button>(R.id.item_conv_jogo_ver).setOnClickListener { abrirConvocoesDoJogo(id, nome) }
                        listaJogos.addView(item)
                    }
                }
            } catch (e: Exception) {
                // Reached on any I/O or JSON failure in the background thread. It hides the
                // spinner and shows the generic connection error in place of the list.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    findViewById<TextView>(R.id.convocoes_msg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.convocoes_msg).text = getString(R.string.gm_common_connection_error)
                }
            }
        }.start()
    }

    /**
     * The state is set before carregarConvocoes, which reads idJogoAtual both to guard and to pick
     * the game to request.
     */
    private fun abrirConvocoesDoJogo(idJogo: Int, nomeJogo: String) {
        idJogoAtual = idJogo
        nomeJogoAtual = nomeJogo
        findViewById<LinearLayout>(R.id.convocoes_lista_jogos).visibility = View.GONE
        findViewById<LinearLayout>(R.id.convocoes_block_detalhe).visibility = View.VISIBLE
        findViewById<TextView>(R.id.convocoes_jogo_nome).text = nomeJogo
        carregarConvocoes()
    }

    private fun carregarConvocoes() {
        // Nothing is loaded while no game is open. This also makes the reload after a sent invite
        // a no-op once the user has gone back.
        if (idJogoAtual <= 0) return
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val listaConv = findViewById<LinearLayout>(R.id.convocoes_lista)
        // The rows are cleared at once, so another game's summons never stay visible while the new
        // request runs.
        listaConv.removeAllViews()
        val idJogo = idJogoAtual
        // A pre-increment, so this call's number equals the counter right after the call. Any
        // later call makes it stale.
        val geracao = ++geracaoConvocoes
        Thread {
            try {
                // idJogo is taken when this method is called; only the latest call fills the list.
                val body = JSONObject().put("token", token).put("id_jogo", idJogo)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/convocar/listar_gm_app.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                val text = try {
                    val code = connection.responseCode
                    if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() }
                    else connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(text.trim())
                val convocacoes = json.optJSONArray("convocacoes") ?: JSONArray()
                val lista = mutableListOf<JSONObject>()
                for (i in 0 until convocacoes.length()) lista.add(convocacoes.getJSONObject(i))
                // A reply without the "ok" flag is shown as an error message rather than an
                // empty list.
                runOnUiThread {
                    // Besides newer calls, going back to the list also drops the reply. For
                    // example, with game 5 open and then back pressed, idJogoAtual is 0, so 5 != 0
                    // and nothing is drawn.
                    if (geracao != geracaoConvocoes || idJogo != idJogoAtual) return@runOnUiThread
                    if (!json.optBoolean("ok", false)) {
                        // On failure only a toast appears, and the list cleared earlier stays
                        // empty.
                        Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    val layoutLista = findViewById<LinearLayout>(R.id.convocoes_lista)
                    for (c in lista) {
                        val op = c.optString("operador", "Operador")
                        // A summons missing "status" is shown as pending, and one missing
                        // "operador" as a generic operator.
                        val status = c.optString("status", "pendente")
                        val item = LayoutInflater.from(this).inflate(R.layout.item_convocacao_gm, layoutLista, false)
                        item.findViewById<TextView>(R.id.item_conv_operador).text = op
                        item.findViewById<TextView>(R.id.item_conv_status).text = "Status: $status"
                        layoutLista.addView(item)
                    }
                }
            } catch (e: Exception) {
                // Failures leave the list empty and show a connection error.
                runOnUiThread {
                    // The same staleness test as the success path, so an outdated failure raises
                    // no toast.
                    if (geracao == geracaoConvocoes && idJogo == idJogoAtual) {
                        Toast.makeText(this, getString(R.string.gm_missao_js_err_conn), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }.start()
    }

    private fun abrirDialogEnviarConvite() {
        // Inviting needs an open game, so the button does nothing from the games list.
        if (idJogoAtual <= 0) return
        val opcoes = arrayOf(
            "Operador — convite para entrar no jogo",
            "Comando — operador já no jogo",
            "Subcomando — operador já no jogo"
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_tipo_de_convite))
            .setItems(opcoes) { _, which ->
                when (which) {
                    // Option 0 loads operators who can still be invited into the game. Options 1
                    // and 2 load operators already in it and pass the chosen role along.
                    0 -> carregarOperadoresParaConvidarEnviarOperador()
                    1 -> carregarOperadoresNoJogoEnviarConvite("comando")
                    2 -> carregarOperadoresNoJogoEnviarConvite("subcomando")
                }
            }
            .setNegativeButton(getString(R.string.gm_common_cancel), null)
            .show()
    }

    /**
     * Fetches operators the server offers for inviting into the open game, then shows them in a
     * picker dialog.
     */
    private fun carregarOperadoresParaConvidarEnviarOperador() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        // The spinner is shared by every loader here, and each one hides it again on both its
        // success and failure paths.
        findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoAtual)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/gm/operadores_para_convidar_app.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                val text = try {
                    val code = connection.responseCode
                    if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() }
                    else connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(text.trim())
                val operadores = json.optJSONArray("operadores") ?: JSONArray()
                // Keeps id and name paired. The picker shows only names, and its index maps back
                // into this list to find the id.
                val lista = mutableListOf<Pair<Int, String>>()
                for (i in 0 until operadores.length()) {
                    val o = operadores.getJSONObject(i)
                    lista.add(o.getInt("id") to o.optString("nome", "Operador"))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    if (!json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    if (lista.isEmpty()) {
                        // An empty but ok reply means there is nobody left to invite, so only a
                        // toast appears and no dialog opens.
                        Toast.makeText(this, getString(R.string.gm_todos_os_operadores_ja_estao_neste_jogo), Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    val nomes = lista.map { it.second }.toTypedArray()
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.gm_convidar_operador_entrada_no_jogo))
                        .setItems(nomes) { _, which -> enviarConviteOperador(lista[which].first) }
                        .setNegativeButton(getString(R.string.gm_common_cancel), null)
                        .show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_missao_js_err_conn), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Loads operators already in the game as candidates for the role in papel, which is "comando"
     * or "subcomando" from the type dialog.
     */
    private fun carregarOperadoresNoJogoEnviarConvite(papel: String) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoAtual)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/gm/operadores_listar_app.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                val text = try {
                    val code = connection.responseCode
                    if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() }
                    else connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(text.trim())
                val operadores = json.optJSONArray("operadores") ?: JSONArray()
                val lista = mutableListOf<Pair<Int, String>>()
                for (i in 0 until operadores.length()) {
                    val o = operadores.getJSONObject(i)
                    // The id comes from "operador_id", falling back to "id" and then 0. For
                    // example, {"id":7} gives 7, and {} gives 0 and is skipped by the next line.
                    val id = o.optInt("operador_id", o.optInt("id", 0))
                    if (id <= 0) continue
                    val papelOp = o.optString("papel", "").lowercase()
                    // Operators who already hold either role are left out whatever the case, since
                    // the role is lowercased first. "Comando" is skipped just like "comando".
                    if (papelOp == "comando" || papelOp == "subcomando") continue
                    // The name comes from "nome", falling back to "operador_nome" and then
                    // "Operador".
                    lista.add(id to o.optString("nome", o.optString("operador_nome", "Operador")))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    if (!json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    if (lista.isEmpty()) {
                        Toast.makeText(this, getString(R.string.gm_nenhum_operador_disponivel_ou_todos_ja_s), Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    val nomes = lista.map { it.second }.toTypedArray()
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.gm_convidar_para_label))
                        .setItems(nomes) { _, which -> enviarConviteComandoOuSubcomando(lista[which].first, papel) }
                        .setNegativeButton(getString(R.string.gm_common_cancel), null)
                        .show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_missao_js_err_conn), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Posts an invite for one operator to join the open game. The game id is read from idJogoAtual
     * when the thread builds the body.
     */
    private fun enviarConviteOperador(idOperador: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogoAtual)
                    .put("id_operador", idOperador)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/convocar/enviar_app.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                val text = try {
                    val code = connection.responseCode
                    if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() }
                    else connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(text.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    // On success the summons list is reloaded so the new invite shows up. The
                    // server's "mensagem" is used for the toast when present.
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("mensagem", "Convite enviado."), Toast.LENGTH_SHORT).show()
                        carregarConvocoes()
                    } else {
                        Toast.makeText(this, json.optString("erro", "Falha ao enviar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_missao_js_err_conn), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Posts a role invite for an operator already in the game, sending papel alongside the game
     * and operator ids.
     */
    private fun enviarConviteComandoOuSubcomando(idOperador: Int, papel: String) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogoAtual)
                    .put("id_operador", idOperador)
                    .put("papel", papel)
                val url = URL("${ApiConfig.getBaseUrl(this)}/api/gm/convite_comando_criar_app.php")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                val text = try {
                    val code = connection.responseCode
                    if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() }
                    else connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(text.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("mensagem", "Convite enviado."), Toast.LENGTH_SHORT).show()
                        // Same reload as after an operator invite, so the new role invite appears
                        // in the open game's list.
                        carregarConvocoes()
                    } else {
                        Toast.makeText(this, json.optString("erro", "Falha ao enviar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.convocoes_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_missao_js_err_conn), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
