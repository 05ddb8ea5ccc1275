/*
 * Lets a game master pick one of their games, list its staff, add staff members, switch a member
 * between active and inactive, and get an access link shown as text and a QR code. Loading starts
 * in onCreate, which fills the game spinner, and continuar must succeed before the staff list
 * loads or a staff member can be saved. Every server call reads the token from the "havok"
 * preferences, returns silently if it is absent, posts JSON from a plain background thread, and
 * hands the parsed reply back through runOnUiThread. The staff rows are wired to alterarStatus and
 * gerarLink, and each successful change reloads the list through carregarStaffs.
 */
package com.lorrerel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.EnumMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class GmStaffsActivity : HavokBaseActivity() {

    /**
     * Id of the chosen game, where 0 means none; it is set only by continuar, and carregarStaffs
     * and salvarStaff refuse to act while it is 0 or below.
     */
    private var idJogoSelecionado = 0
    /**
     * Kept index-aligned with the spinner entries, with a placeholder at index 0; it stays empty
     * until the first successful game load.
     */
    private var listaJogos: List<Pair<Int, String>> = emptyList()

    /**
     * Wires the back, continue and save buttons, then starts the game load once per activity
     * creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_staffs)
        findViewById<ImageButton>(R.id.staffs_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.staffs_continuar).setOnClickListener { continuar() }
        findViewById<Button>(R.id.staffs_btn_salvar).setOnClickListener { salvarStaff() }
        carregarJogos()
    }

    private fun carregarJogos() {
        // Without a token the spinner is never filled, so continuar later asks for the games to be
        // loaded first.
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.VISIBLE
        // Network I/O runs off the main thread, and every view change is posted back with
        // runOnUiThread.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/jogo/listar_gm_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                val code = conn.responseCode
                // A non-2xx reply reads the error body, and a missing error body becomes "{}",
                // which parses to an empty object with no "jogos", leaving only the placeholder.
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                val arr = json.optJSONArray("jogos") ?: JSONArray()
                val list = mutableListOf<Pair<Int, String>>()
                // The placeholder at position 0 with id 0 keeps spinner positions equal to
                // listaJogos indexes.
                list.add(0 to "Selecione um jogo...")
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // getInt throws when an entry has no numeric id, which aborts the whole load
                    // into the catch block; a missing name shows as an empty entry.
                    list.add(o.getInt("id") to (o.optString("nome", "")))
                }
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    // The list and the adapter are replaced together on the UI thread, so
                    // continuar never sees them out of step.
                    listaJogos = list
                    val spinner = findViewById<Spinner>(R.id.staffs_jogo)
                    val adapter = ArrayAdapter(this, R.layout.spinner_item_havok, list.map { it.second })
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
                    spinner.adapter = adapter
                    findViewById<Spinner>(R.id.staffs_jogo).setSelection(0)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_ao_carregar_jogos_verifique_sua_co), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Turns the spinner selection into idJogoSelecionado, reveals the staff block and loads its
     * staff.
     */
    private fun continuar() {
        // The list is empty only before a successful load, because a finished load always holds at
        // least the placeholder.
        if (listaJogos.isEmpty()) { Toast.makeText(this, getString(R.string.gm_carregue_os_jogos_primeiro), Toast.LENGTH_SHORT).show(); return }
        val idx = findViewById<Spinner>(R.id.staffs_jogo).selectedItemPosition
        if (idx < 0 || idx >= listaJogos.size) { Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show(); return }
        // For example, with [(0, placeholder), (7, "A")], position 1 gives id 7 and position 0
        // gives 0.
        idJogoSelecionado = if (idx == 0) 0 else listaJogos[idx].first
        // Rejects the placeholder, and also any server id of 0 or below.
        if (idJogoSelecionado <= 0) { Toast.makeText(this, getString(R.string.gm_selecione_um_jogo), Toast.LENGTH_SHORT).show(); return }
        findViewById<LinearLayout>(R.id.staffs_block_conteudo).visibility = View.VISIBLE
        carregarStaffs()
    }

    /**
     * Fetches the staff of the selected game and passes them to preencherLista, or shows an error
     * toast.
     */
    private fun carregarStaffs() {
        if (idJogoSelecionado <= 0) return
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.VISIBLE
        Thread {
            try {
                // The body carries the token and the game id that continuar stored.
                val body = JSONObject().put("token", token).put("id_jogo", idJogoSelecionado)
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/gm/staffs_listar_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                val arr = json.optJSONArray("staffs") ?: JSONArray()
                val list = mutableListOf<JSONObject>()
                for (i in 0 until arr.length()) list.add(arr.getJSONObject(i))
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    // When "ok" is not true, the server's "erro" text is shown and the rows from
                    // the previous load stay on screen.
                    if (!json.optBoolean("ok", false)) { Toast.makeText(this, json.optString("erro", "Erro ao carregar."), Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                    preencherLista(list)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Rebuilds every row from scratch, so repeated reloads never duplicate entries.
     */
    private fun preencherLista(staffs: List<JSONObject>) {
        val container = findViewById<LinearLayout>(R.id.staffs_lista_container)
        val msg = findViewById<TextView>(R.id.staffs_msg_lista)
        container.removeAllViews()
        // An empty list clears the container and shows the empty message instead of rows.
        if (staffs.isEmpty()) { msg.visibility = View.VISIBLE; msg.text = "Nenhum staff cadastrado."; return }
        msg.visibility = View.GONE
        for (s in staffs) {
            val item = LayoutInflater.from(this).inflate(R.layout.item_staff_lista, container, false)
            item.findViewById<TextView>(R.id.item_staff_nome).text = s.optString("nome", "")
            item.findViewById<TextView>(R.id.item_staff_funcao).text = "Função: ${s.optString("funcao", "—")}"
            item.findViewById<TextView>(R.id.item_staff_telefone).text = "Telefone: ${s.optString("telefone", "—")}"
            item.findViewById<TextView>(R.id.item_staff_status).text = "Status: ${s.optString("status", "ativo")}"
            val aceito = s.optBoolean("aceito", false)
            // A missing "aceito" flag counts as not accepted.
            item.findViewById<TextView>(R.id.item_staff_aceito).text = "Link: ${if (aceito) "Aceito" else "Não aceito"}"
            val atualizadoEm = s.optString("atualizado_em", "")
            // Online when the last update is less than two minutes old
            val online = if (atualizadoEm.isNotEmpty()) {
                try {
                    // The timestamp is parsed in the device's default time zone, a null parse
                    // becomes epoch 0 (Offline), and a parse error also gives Offline; for
                    // example, 90 seconds ago is 90000 ms, which is below 120000, so the row shows
                    // Online.
                    val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(atualizadoEm)?.time ?: 0L
                    (System.currentTimeMillis() - ts) < TimeUnit.SECONDS.toMillis(120)
                } catch (_: Exception) { false }
            } else false
            item.findViewById<TextView>(R.id.item_staff_online).text = if (online) "Online" else "Offline"
            val statusBtn = item.findViewById<Button>(R.id.item_staff_status_btn)
            // Any status other than exactly "ativo" counts as inactive, so the button always
            // offers the opposite state.
            val ativo = s.optString("status", "ativo") == "ativo"
            statusBtn.text = if (ativo) "DESATIVAR" else "ATIVAR"
            // For an active row this calls alterarStatus(id, false), which sends "inativo".
            statusBtn.setOnClickListener { alterarStatus(s.getInt("id"), !ativo) }
            item.findViewById<Button>(R.id.item_staff_gerar_link).setOnClickListener { gerarLink(s.getInt("id")) }
            container.addView(item)
        }
    }

    /**
     * Creates a staff member for the selected game, then shows the returned link and reloads the
     * list.
     */
    private fun salvarStaff() {
        // Requires a game confirmed through continuar first.
        if (idJogoSelecionado <= 0) { Toast.makeText(this, getString(R.string.gm_missao_vip_select_game), Toast.LENGTH_SHORT).show(); return }
        val nome = findViewById<EditText>(R.id.staffs_nome).text.toString().trim()
        if (nome.isEmpty()) { Toast.makeText(this, getString(R.string.gm_preencha_o_nome_do_staff), Toast.LENGTH_SHORT).show(); return }
        val funcao = findViewById<EditText>(R.id.staffs_funcao).text.toString().trim()
        val telefone = findViewById<EditText>(R.id.staffs_telefone).text.toString().trim()
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        val body = JSONObject()
            .put("token", token)
            .put("id_jogo", idJogoSelecionado)
            .put("nome", nome)
        // Blank optional fields are left out of the body instead of being sent as empty strings.
        if (funcao.isNotEmpty()) body.put("funcao", funcao)
        if (telefone.isNotEmpty()) body.put("telefone", telefone)
        findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.VISIBLE
        // The save button stays disabled while the request runs to block double submits, and both
        // the reply path and the exception path enable it again.
        findViewById<Button>(R.id.staffs_btn_salvar).isEnabled = false
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/gm/staff_criar_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    findViewById<Button>(R.id.staffs_btn_salvar).isEnabled = true
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("msg", "Staff criado."), Toast.LENGTH_SHORT).show()
                        findViewById<EditText>(R.id.staffs_nome).text.clear()
                        findViewById<EditText>(R.id.staffs_funcao).text.clear()
                        findViewById<EditText>(R.id.staffs_telefone).text.clear()
                        val link = json.optString("link", "")
                        val linkApp = json.optString("link_app", "")
                        // The link dialog opens only when the reply includes a link, while the
                        // list is reloaded after every successful save.
                        if (link.isNotEmpty()) mostrarLink(link, linkApp)
                        carregarStaffs()
                    } else {
                        // Failures show the server's "msg" when present, and a fixed text
                        // otherwise.
                        Toast.makeText(this, json.optString("msg", "Erro ao criar."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    findViewById<Button>(R.id.staffs_btn_salvar).isEnabled = true
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Asks the server for a new access link for one staff member and shows it in the link dialog.
     */
    private fun gerarLink(staffId: Int) {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("staff_id", staffId)
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/gm/staff_gerar_link_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, json.optString("msg", "Link gerado."), Toast.LENGTH_SHORT).show()
                        val link = json.optString("link", "")
                        val linkApp = json.optString("link_app", "")
                        // mostrarLink returns at once for an empty link, so a successful reply
                        // without a link shows only the toast.
                        mostrarLink(link, linkApp)
                    } else {
                        Toast.makeText(this, json.optString("msg", "Erro ao gerar link."), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.gm_falha_na_conexao_verifique_sua_conexao), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * Renders content into a black-on-white QR bitmap, or returns null on any encoding error so
     * the caller can skip the image.
     */
    private fun gerarQrBitmap(content: String, sizePx: Int = 400): Bitmap? {
        return try {
            val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            // The UTF-8 hint lets non-ASCII characters in the link encode correctly.
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            // The bitmap takes its size from the matrix rather than from sizePx.
            val w = matrix.width
            val h = matrix.height
            // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            for (x in 0 until w) for (y in 0 until h) {
                // Writes one pixel per call, which is 160000 calls at the default size of 400.
                bmp.setPixel(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
            bmp
        } catch (_: Exception) { null }
    }

    /**
     * Builds a scrollable dialog with the app link, the main link and its QR code, and offers copy
     * and share actions.
     */
    private fun mostrarLink(link: String, linkApp: String = "") {
        if (link.isEmpty()) return
        // The height is converted from dp to pixels; at density 2.0, 300 dp becomes 600 px.
        val scroll = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (300 * resources.displayMetrics.density).toInt()
            )
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 24 dp of padding on the sides and 16 dp on the top and bottom, each scaled by the
            // screen density.
            setPadding((24 * resources.displayMetrics.density).toInt(), (16 * resources.displayMetrics.density).toInt(), (24 * resources.displayMetrics.density).toInt(), (16 * resources.displayMetrics.density).toInt())
        }
        val linkTv = TextView(this).apply {
            text = link
            textSize = 11f
            setTextColor(0xFF888888.toInt())
        }
        if (linkApp.isNotEmpty()) {
            val appTv = TextView(this).apply {
                text = "Link app: $linkApp"
                textSize = 10f
                setTextColor(0xFF666666.toInt())
                setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
            }
            // Added before the main link, so the app link appears above it.
            container.addView(appTv)
        }
        container.addView(linkTv)
        // Only the main link is encoded in the QR code, not linkApp.
        val qrBitmap = gerarQrBitmap(link)
        if (qrBitmap != null) {
            val qrView = ImageView(this).apply {
                setImageBitmap(qrBitmap)
                setPadding(0, (12 * resources.displayMetrics.density).toInt(), 0, 0)
                // A 200 dp square with an 8 dp top margin and 12 dp of top padding.
                layoutParams = LinearLayout.LayoutParams(
                    (200 * resources.displayMetrics.density).toInt(),
                    (200 * resources.displayMetrics.density).toInt()
                ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() }
            }
            container.addView(qrView)
        }
        scroll.addView(container)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.gm_link_e_qr_code_de_acesso))
            .setView(scroll)
            .setPositiveButton(getString(R.string.gm_copiar_link)) { _, _ ->
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
                // Only the main link is copied, and nothing is copied if the clipboard service is
                // unavailable.
                clipboard?.setPrimaryClip(ClipData.newPlainText("link_staff", link))
                Toast.makeText(this, getString(R.string.gm_link_copiado), Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton("Compartilhar") { _, _ ->
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // When an app link exists, the shared text holds both links, separated by a
                    // blank line and a label.
                    putExtra(Intent.EXTRA_TEXT, if (linkApp.isNotEmpty()) "$link\n\nLink para abrir no app:\n$linkApp" else link)
                    putExtra(Intent.EXTRA_SUBJECT, "Acesso Staff Havok")
                }
                // The chooser lets the user pick the sharing app each time instead of reusing a
                // default.
                startActivity(Intent.createChooser(intent, "Enviar por"))
            }
            .setNegativeButton(getString(R.string.gm_map_js_close), null)
            .show()
    }

    /**
     * Sends the new status for one staff member and reloads the list on success.
     */
    private fun alterarStatus(staffId: Int, ativar: Boolean) {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null) ?: return
        // Maps the flag to the two status strings that preencherLista checks.
        val status = if (ativar) "ativo" else "inativo"
        findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.VISIBLE
        Thread {
            try {
                val body = JSONObject().put("token", token).put("staff_id", staffId).put("status", status)
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/gm/staff_status_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                }
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val code = conn.responseCode
                val text = if (code in 200..299) conn.inputStream.bufferedReader().readText() else conn.errorStream?.bufferedReader()?.readText() ?: "{}"
                conn.disconnect()
                val json = JSONObject(text.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE
                    if (json.optBoolean("ok", false)) {
                        Toast.makeText(this, getString(R.string.gm_status_atualizado), Toast.LENGTH_SHORT).show()
                        // The reload refreshes the row's status text and button label from the
                        // server.
                        carregarStaffs()
                    } else {
                        Toast.makeText(this, getString(R.string.gm_falha_ao_atualizar_status), Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                // On an exception only the spinner is hidden, and no message is shown.
                runOnUiThread { findViewById<ProgressBar>(R.id.staffs_loading).visibility = View.GONE }
            }
        }.start()
    }
}
