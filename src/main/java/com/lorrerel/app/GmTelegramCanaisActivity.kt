/*
 * A game master picks one of their games, loads that game's Telegram channel records, and edits or
 * saves invite links and chat ids for game-wide channels and for per-army channels. onCreate wires
 * the buttons and calls carregarJogos, which fills the spinner and listaJogos. continuar turns the
 * spinner position into idJogoSelecionado and calls carregarCanais, which fills exercitos and
 * canais and then has preencherConteudo build the fields from them. salvarCanal posts one channel
 * and, on success, replaces the matching entry in canais. Each request runs on a plain background
 * thread, posts JSON carrying the stored token, and applies its results inside runOnUiThread.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class GmTelegramCanaisActivity : HavokBaseActivity() {

    /**
     * Stays 0 until continuar accepts a real game; carregarCanais sends it as id_jogo and
     * salvarCanal sends it as jogo_id.
     */
    private var idJogoSelecionado: Int = 0
    /**
     * Indices line up with spinner positions, and index 0 is the placeholder entry with id 0.
     */
    private var listaJogos: List<Pair<Int, String>> = emptyList()
    /**
     * Army objects from the last successful channel-list response; each one needs an integer "id"
     * to get its own row in preencherConteudo.
     */
    private var exercitos: List<JSONObject> = emptyList()
    /**
     * Channel objects matched by tipo and exercito_id; salvarCanal also updates this list locally
     * after a successful save.
     */
    private var canais: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_telegram_canais)

        findViewById<ImageButton>(R.id.telegram_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.telegram_continuar).setOnClickListener { continuar() }
        // The three game-wide buttons pass exercitoId 0 and no root, so salvarCanal looks up their
        // fields in the whole window.
        findViewById<Button>(R.id.telegram_btn_gm).setOnClickListener { salvarCanal("gm", 0, R.id.telegram_invite_gm, R.id.telegram_chat_gm) }
        findViewById<Button>(R.id.telegram_btn_emergencia).setOnClickListener { salvarCanal("emergencia", 0, R.id.telegram_invite_emergencia, R.id.telegram_chat_emergencia) }
        findViewById<Button>(R.id.telegram_btn_mercenarios).setOnClickListener { salvarCanal("mercenarios", 0, R.id.telegram_invite_mercenarios, R.id.telegram_chat_mercenarios) }

        // The list loads right away, and continuar refuses to proceed until listaJogos is
        // non-empty.
        carregarJogos()
    }

    private fun carregarJogos() {
        // With no stored token this returns silently, with no spinner and no message.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/jogo/listar_gm_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                val code = conn.responseCode
                // Error bodies are read too, with "{}" when errorStream is null; a body that is
                // not JSON makes JSONObject throw into the catch below.
                val body = if (code in 200..299) conn.inputStream.reader().readText() else conn.errorStream?.reader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(body.trim())
                val arr = json.optJSONArray("jogos") ?: JSONArray()
                // The placeholder at index 0 keeps positions equal to list indices: with two games
                // the list has size 3, and position 2 maps to the second game's id.
                val list = mutableListOf<Pair<Int, String>>(0 to "Selecione um jogo...")
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // getInt throws when "id" is missing, which abandons the whole load and goes
                    // to the catch.
                    list.add(Pair(o.getInt("id"), o.optString("nome", "")))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.GONE
                    listaJogos = list
                    val spinner = findViewById<Spinner>(R.id.telegram_jogo)
                    val adapter = ArrayAdapter(this, R.layout.spinner_item_havok, list.map { it.second })
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    spinner.adapter = adapter
                    spinner.setSelection(0)
                }
            } catch (_: Exception) {
                // On any network or parse failure listaJogos keeps its previous value, so
                // continuar still sees an empty list after a failed first load.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun continuar() {
        if (listaJogos.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_carregue_os_jogos_primeiro), Toast.LENGTH_SHORT).show()
            return
        }
        val pos = findViewById<Spinner>(R.id.telegram_jogo).selectedItemPosition
        if (pos < 0 || pos >= listaJogos.size) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        // Position 0 is forced to id 0, so choosing the placeholder never loads channels.
        val id = if (pos == 0) 0 else listaJogos[pos].first
        idJogoSelecionado = id
        // The content block is hidden before reloading, so fields from the previous game stay out
        // of view; it stays hidden when no valid game is chosen.
        findViewById<LinearLayout>(R.id.telegram_block_conteudo).visibility = View.GONE
        if (id <= 0) {
            Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        carregarCanais()
    }

    private fun carregarCanais() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/telegram/canais_listar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val bodyStr = if (code in 200..299) conn.inputStream.reader().readText() else conn.errorStream?.reader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(bodyStr.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.GONE
                    // When "ok" is not true, exercitos and canais keep their earlier values and
                    // the block stays hidden.
                    if (!json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    val jogo = json.optJSONObject("jogo")
                    val exArr = json.optJSONArray("exercitos") ?: JSONArray()
                    exercitos = (0 until exArr.length()).map { exArr.getJSONObject(it) }
                    val canArr = json.optJSONArray("canais") ?: JSONArray()
                    canais = (0 until canArr.length()).map { canArr.getJSONObject(it) }
                    // A response with no "jogo" object makes preencherConteudo keep the block
                    // hidden.
                    preencherConteudo(jogo?.optString("nome", "") ?: "", jogo != null)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun preencherConteudo(nomeJogo: String, temJogo: Boolean) {
        // Shows or hides the content block and, when a game is present, fills every field from
        // exercitos and canais.
        findViewById<LinearLayout>(R.id.telegram_block_conteudo).visibility = if (temJogo) View.VISIBLE else View.GONE
        if (!temJogo) return

        findViewById<TextView>(R.id.telegram_jogo_nome).text = "Jogo selecionado: $nomeJogo"

        // A missing channel yields empty text, so fields from a previously loaded game are cleared
        // instead of kept.
        findViewById<EditText>(R.id.telegram_invite_gm).setText(canalPor("gm", 0)?.optString("invite_link", "") ?: "")
        findViewById<EditText>(R.id.telegram_chat_gm).setText(canalPor("gm", 0)?.optString("chat_id", "") ?: "")
        findViewById<EditText>(R.id.telegram_invite_emergencia).setText(canalPor("emergencia", 0)?.optString("invite_link", "") ?: "")
        findViewById<EditText>(R.id.telegram_chat_emergencia).setText(canalPor("emergencia", 0)?.optString("chat_id", "") ?: "")
        findViewById<EditText>(R.id.telegram_invite_mercenarios).setText(canalPor("mercenarios", 0)?.optString("invite_link", "") ?: "")
        findViewById<EditText>(R.id.telegram_chat_mercenarios).setText(canalPor("mercenarios", 0)?.optString("chat_id", "") ?: "")

        val container = findViewById<LinearLayout>(R.id.telegram_exercitos_container)
        // Clearing the container first stops repeated loads from stacking duplicate army rows.
        container.removeAllViews()
        val msgEx = findViewById<TextView>(R.id.telegram_msg_exercitos)
        // The game-wide fields are already filled when this early return shows the no-armies
        // message.
        if (exercitos.isEmpty()) {
            msgEx.visibility = View.VISIBLE
            return
        }
        msgEx.visibility = View.GONE

        exercitos.forEach { exc ->
            val exId = exc.getInt("id")
            val itemView = LayoutInflater.from(this).inflate(R.layout.item_telegram_exercito, container, false)
            itemView.findViewById<TextView>(R.id.item_telegram_exercito_nome).text = exc.optString("nome", "")
            itemView.findViewById<EditText>(R.id.item_telegram_invite_comando).setText(canalPor("comando", exId)?.optString("invite_link", "") ?: "")
            itemView.findViewById<EditText>(R.id.item_telegram_chat_comando).setText(canalPor("comando", exId)?.optString("chat_id", "") ?: "")
            itemView.findViewById<EditText>(R.id.item_telegram_invite_operadores).setText(canalPor("operadores", exId)?.optString("invite_link", "") ?: "")
            itemView.findViewById<EditText>(R.id.item_telegram_chat_operadores).setText(canalPor("operadores", exId)?.optString("chat_id", "") ?: "")
            // The row's itemView is passed as root because every row uses the same view ids, so a
            // window-wide lookup would find the first row's fields.
            itemView.findViewById<Button>(R.id.item_telegram_btn_comando).setOnClickListener { salvarCanal("comando", exId, R.id.item_telegram_invite_comando, R.id.item_telegram_chat_comando, itemView) }
            itemView.findViewById<Button>(R.id.item_telegram_btn_operadores).setOnClickListener { salvarCanal("operadores", exId, R.id.item_telegram_invite_operadores, R.id.item_telegram_chat_operadores, itemView) }
            container.addView(itemView)
        }
    }

    // First known channel of the given type for the given army (0 = game-wide channel)
    private fun canalPor(tipo: String, exercitoId: Int): JSONObject? = canais.firstOrNull { it.optString("tipo") == tipo && it.optInt("exercito_id") == exercitoId }

    /**
     * Reads and trims both fields on the UI thread before starting the request. The invite link is
     * required and the chat id is optional; root limits the lookup to one army row.
     */
    private fun salvarCanal(tipo: String, exercitoId: Int, idInvite: Int, idChat: Int, root: View? = null) {
        // With no root the lookup covers the whole window, which works for the game-wide fields
        // because their ids are unique.
        val viewToFind = root ?: window.decorView
        val invite = viewToFind.findViewById<EditText>(idInvite)?.text?.toString()?.trim() ?: ""
        val chatId = viewToFind.findViewById<EditText>(idChat)?.text?.toString()?.trim() ?: ""
        if (invite.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_informe_o_link_do_canal), Toast.LENGTH_SHORT).show()
            return
        }
        // A missing token returns silently, and this check comes only after the invite has been
        // validated.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val body = JSONObject().put("token", token).put("jogo_id", idJogoSelecionado).put("exercito_id", exercitoId).put("tipo", tipo).put("invite_link", invite)
        // A blank chat id is left out of the request instead of being sent as an empty string.
        if (chatId.isNotEmpty()) body.put("chat_id", chatId)
        findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.VISIBLE
        Thread {
            try {
                val url = URL(ApiConfig.getBaseUrl(this) + "/api/telegram/canais_salvar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val bodyStr = if (code in 200..299) conn.inputStream.reader().readText() else conn.errorStream?.reader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(bodyStr.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("msg", "Canal salvo."), Toast.LENGTH_SHORT).show()
                        // Any entries for this tipo and army are replaced with one fresh entry, so
                        // canalPor returns the saved values on the next render. The edit fields
                        // are not rewritten because they already show the typed text.
                        val list = canais.toMutableList()
                        list.removeAll { it.optString("tipo") == tipo && it.optInt("exercito_id") == exercitoId }
                        list.add(JSONObject().put("tipo", tipo).put("exercito_id", exercitoId).put("invite_link", invite).put("chat_id", chatId))
                        canais = list
                    } else {
                        // Failure text is read from "msg" here, while carregarCanais reads "erro".
                        Toast.makeText(this, json.optString("msg", "Erro ao salvar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.telegram_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
