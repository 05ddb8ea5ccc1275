/*
 * Manages squads and their members. It loads squads, specialties and radio channels from the
 * server, shows one card per squad, and sends create, edit and delete requests. carregarDados
 * fetches on a background thread and passes the parsed reply to aplicarResposta on the UI thread.
 * aplicarResposta stores the lists and flags in fields, then rebuilds the specialty spinner, the
 * frequency blocks and the squad cards from them. The top form has two modes chosen by
 * editingMembroId: null creates a squad with a list of member rows, and a value edits one existing
 * member. Every save or delete goes through postJson, and on success the data is reloaded so the
 * cards match the server.
 */
package com.lorrerel.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/** Gestão de squads e membros do comando. */
class ComandoStatusActivity : HavokBaseActivity() {

    /**
     * Bound once in onCreate; every later method assumes onCreate has already run.
     */
    private lateinit var loading: ProgressBar
    private lateinit var msg: TextView
    private lateinit var scroll: ScrollView
    private lateinit var formTitle: TextView
    private lateinit var nomeSquad: EditText
    private lateinit var lblEquipe: TextView
    private lateinit var nomeEquipe: EditText
    private lateinit var corHex: EditText
    private lateinit var corPreview: View
    private lateinit var membrosBlock: LinearLayout
    private lateinit var membrosContainer: LinearLayout
    private lateinit var editMembroBlock: LinearLayout
    private lateinit var editNomeOp: EditText
    private lateinit var editEsp: Spinner
    private lateinit var freqWrap: LinearLayout
    private lateinit var btnSalvar: Button
    private lateinit var btnCancelEdit: Button
    private lateinit var listaSquads: LinearLayout

    /**
     * Null means the form creates a squad. abrirEdicaoMembro sets it only to a positive member id,
     * and salvarFormulario takes the edit path when it holds one.
     */
    private var editingMembroId: Int? = null
    /**
     * Squad id of the member open for editing; it is cleared together with editingMembroId.
     */
    private var editingSquadId: Int? = null

    /**
     * Specialty names from the last reply, with blanks removed. Every specialty spinner lists them
     * after a placeholder at position 0, so list index i is spinner position i + 1.
     */
    private var especialistas: List<String> = emptyList()
    /**
     * Channels from the last reply. The canal spinners and the channel numbers sent on save are
     * both derived from this list, filtered by the chosen par key.
     */
    private var canais: List<CanalRow> = emptyList()
    /**
     * Server flags. The team-name field is shown and sent only when the first is true. Frequency
     * blocks are built, read and summarised only when the second is true.
     */
    private var temNomeEquipe = false
    private var temFrequencias = false
    /**
     * Squads array of the last successful reply, or null when that reply had none.
     */
    private var lastSquadsJson: JSONArray? = null
    /**
     * One FreqUi per block, keyed freq_org, freq_comando and freq_squad. rebuildFreqUi clears and
     * refills it, and the same keys are used to fill or read the blocks.
     */
    private val freqMap = LinkedHashMap<String, FreqUi>()

    /**
     * Resolved on each read. The spinner parsers compare the selected text with these strings to
     * detect the placeholder.
     */
    private val txtEspPlaceholder get() = getString(com.lorrerel.app.R.string.comando_status_esp_placeholder)
    internal val txtCanalPlaceholder get() = getString(com.lorrerel.app.R.string.comando_status_canal_placeholder)
    private val txtParPlaceholder get() = getString(com.lorrerel.app.R.string.comando_status_par_placeholder)

    /**
     * One radio channel. num is the value the server stores, label is the display text built from
     * num and mhz, and parImpar is compared with PAR or IMPAR when filtering.
     */
    data class CanalRow(val num: Int, val label: String, val parImpar: String, val mhz: String)

    /**
     * Stored in each new-member row's tag so coletarMembrosNovos can find that row's name field
     * and specialty spinner without view ids.
     */
    private data class MembroRowRef(val et: EditText, val sp: Spinner)

    /**
     * The three views of one frequency block. The MHz text is derived from the canal selection and
     * is never sent.
     */
    private data class FreqUi(
        val spinnerPar: Spinner,
        val spinnerCanal: Spinner,
        val textMhz: TextView
    )

    /**
     * Views are bound before any listener or helper touches them. The colour preview is painted
     * once before data arrives, and the fetch starts last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.lorrerel.app.R.layout.activity_comando_status)

        loading = findViewById(com.lorrerel.app.R.id.comando_status_loading)
        msg = findViewById(com.lorrerel.app.R.id.comando_status_msg)
        scroll = findViewById(com.lorrerel.app.R.id.comando_status_scroll)
        formTitle = findViewById(com.lorrerel.app.R.id.comando_status_form_title)
        nomeSquad = findViewById(com.lorrerel.app.R.id.comando_status_nome_squad)
        lblEquipe = findViewById(com.lorrerel.app.R.id.comando_status_lbl_equipe)
        nomeEquipe = findViewById(com.lorrerel.app.R.id.comando_status_nome_equipe)
        corHex = findViewById(com.lorrerel.app.R.id.comando_status_cor_hex)
        corPreview = findViewById(com.lorrerel.app.R.id.comando_status_cor_preview)
        membrosBlock = findViewById(com.lorrerel.app.R.id.comando_status_membros_block)
        membrosContainer = findViewById(com.lorrerel.app.R.id.comando_status_membros_container)
        editMembroBlock = findViewById(com.lorrerel.app.R.id.comando_status_edit_membro_block)
        editNomeOp = findViewById(com.lorrerel.app.R.id.comando_status_edit_nome_op)
        editEsp = findViewById(com.lorrerel.app.R.id.comando_status_edit_esp)
        freqWrap = findViewById(com.lorrerel.app.R.id.comando_status_freq_wrap)
        btnSalvar = findViewById(com.lorrerel.app.R.id.comando_status_btn_salvar)
        btnCancelEdit = findViewById(com.lorrerel.app.R.id.comando_status_btn_cancel_edit)
        listaSquads = findViewById(com.lorrerel.app.R.id.comando_status_lista_squads)

        findViewById<ImageButton>(com.lorrerel.app.R.id.comando_status_back).setOnClickListener { finish() }
        // Each press appends another empty member row to the new-squad form.
        findViewById<Button>(com.lorrerel.app.R.id.comando_status_btn_add_membro).setOnClickListener { addMembroRow("", "") }
        btnSalvar.setOnClickListener { salvarFormulario() }
        // Cancelling clears the form and reloads the data.
        btnCancelEdit.setOnClickListener { limparModoEdicao() }

        styleSpinner(editEsp)
        // Holds only the placeholder until the first reply supplies the specialties.
        editEsp.adapter = havokSpinnerAdapter(listOf(txtEspPlaceholder))

        corPreview.setOnClickListener { mostrarPaletaCor() }
        // Repaints the preview on every edit, so typed colours and palette picks both show at
        // once.
        corHex.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                syncCorPreview()
            }
        })
        syncCorPreview()

        carregarDados()
    }

    /**
     * Paints the swatch from the hex field with a 1 dp border and 8 dp corners. normalizarCor
     * turns bad input into the default blue, and the catch also covers parseColor failing.
     * Example: typing 12ab gives #12ab, which fails the six-digit check, so the swatch shows
     * #4285F4.
     */
    private fun syncCorPreview() {
        val bg = GradientDrawable().apply {
            setColor(
                try {
                    Color.parseColor(normalizarCor(corHex.text?.toString() ?: "#4285F4"))
                } catch (_: Exception) {
                    Color.parseColor("#4285F4")
                }
            )
            setStroke(dp(1), ContextCompat.getColor(this@ComandoStatusActivity, com.lorrerel.app.R.color.havok_border))
            cornerRadius = dp(8).toFloat()
        }
        corPreview.background = bg
    }

    /**
     * Shows a fixed palette as a grid of squares. Tapping a square writes its hex in upper case
     * into the field, repaints the preview and closes the dialog.
     */
    private fun mostrarPaletaCor() {
        val cores = listOf(
            "#4285F4", "#E53935", "#A4C26A", "#FF9800", "#9C27B0", "#00BCD4",
            "#6FD0FF", "#FFFFFF", "#C2D0B1", "#212121", "#795548", "#C26A6A",
            "#D8C27A", "#9E9E9E", "#000000"
        )
        val ctx = this
        val scroll = ScrollView(ctx)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The dialog is created before the squares so that each click handler can dismiss it.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(getString(com.lorrerel.app.R.string.comando_status_cor_dialog_title))
            .setView(scroll)
            .setNegativeButton(getString(com.lorrerel.app.R.string.comando_status_fechar), null)
            .create()
        // The 15 colours split into rows of 4, 4, 4 and 3. Each square has zero width and weight
        // 1, so the three squares in the last row share its full width and come out wider.
        for (chunk in cores.chunked(4)) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            for (hex in chunk) {
                val sq = View(ctx).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, dp(44), 1f
                    ).apply { marginEnd = dp(6); bottomMargin = dp(6) }
                    val g = GradientDrawable()
                    g.setColor(Color.parseColor(hex))
                    g.setStroke(dp(1), ContextCompat.getColor(ctx, com.lorrerel.app.R.color.havok_border))
                    g.cornerRadius = dp(6).toFloat()
                    background = g
                    setOnClickListener {
                        corHex.setText(hex.uppercase())
                        syncCorPreview()
                        dialog.dismiss()
                    }
                }
                row.addView(sq)
            }
            col.addView(row)
        }
        scroll.addView(col)
        // The look is applied in the show listener, so HavokDialogStyle.applyMapPopupLook receives
        // the dialog once it is showing.
        dialog.setOnShowListener {
            HavokDialogStyle.applyMapPopupLook(dialog)
        }
        dialog.show()
    }

    /**
     * Maps a par spinner's text back to the key used by the server and the channel filter. It
     * returns PAR or IMPAR, or an empty string for the placeholder, blank text or any other text.
     */
    private fun parKeyFromSpinner(sel: String?): String {
        val s = sel?.trim().orEmpty()
        if (s.isEmpty() || s == txtParPlaceholder) return ""
        if (s == getString(com.lorrerel.app.R.string.comando_status_par)) return "PAR"
        if (s == getString(com.lorrerel.app.R.string.comando_status_impar)) return "IMPAR"
        return ""
    }

    /**
     * Returns the specialty spinner text, or an empty string when nothing real is chosen, so the
     * placeholder is never sent as a specialty.
     */
    private fun espFromSpinner(sel: String?): String {
        val s = sel?.trim().orEmpty()
        if (s.isEmpty() || s == txtEspPlaceholder) return ""
        return s
    }

    /**
     * Adapter using the app's spinner item and dropdown layouts. Callers put a placeholder first,
     * so position 0 always means no choice.
     */
    internal fun havokSpinnerAdapter(items: List<String>): ArrayAdapter<String> {
        return ArrayAdapter(
            this,
            com.lorrerel.app.R.layout.spinner_item_havok,
            items.toTypedArray()
        ).apply { setDropDownViewResource(com.lorrerel.app.R.layout.spinner_dropdown_item_havok) }
    }

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, dp(12) is 33 and dp(1) is
     * 2.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Gives a spinner the shared background, 12 dp start padding, 38 dp end padding and a 40 dp
     * minimum height. If setting the popup background throws, the exception is ignored and the
     * rest of the styling stays.
     */
    private fun styleSpinner(sp: Spinner) {
        sp.setBackgroundResource(com.lorrerel.app.R.drawable.havok_spinner_bg)
        val pad = dp(12)
        val padEnd = dp(38)
        sp.setPadding(pad, dp(6), padEnd, dp(6))
        sp.minimumHeight = dp(40)
        runCatching { sp.setPopupBackgroundResource(com.lorrerel.app.R.drawable.havok_spinner_popup_bg) }
    }

    /**
     * Small muted caption, full width with a 4 dp bottom margin. topMarginDp is applied only when
     * it is positive.
     */
    private fun labelMuted(text: String, topMarginDp: Int = 0): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = 11f
            setTextColor(ContextCompat.getColor(this@ComandoStatusActivity, com.lorrerel.app.R.color.havok_text_muted))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(4)
                if (topMarginDp > 0) topMargin = dp(topMarginDp)
            }
        }
    }

    /**
     * Full-width primary button with a 48 dp minimum height and 8 dp above it; onClick runs on
     * each press.
     */
    private fun btnPrimaryFull(text: String, onClick: () -> Unit): Button {
        return Button(this).apply {
            this.text = text
            HavokUiButtons.applyPrimary(this)
            textSize = 12f
            letterSpacing = 0.06f
            minHeight = dp(48)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Same size and margins as btnPrimaryFull, but with the danger outline style.
     */
    private fun btnDangerOutlineFull(text: String, onClick: () -> Unit): Button {
        return Button(this).apply {
            this.text = text
            HavokUiButtons.applyDangerOutline(this)
            textSize = 12f
            minHeight = dp(48)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Fetches squads, specialties and channels. Without a saved token it shows the session message
     * and never starts a request. The network call runs on a new thread, and every view change is
     * posted back with runOnUiThread.
     */
    private fun carregarDados() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        if (token.isNullOrEmpty()) {
            msg.visibility = View.VISIBLE
            msg.text = getString(com.lorrerel.app.R.string.comando_session_invalid)
            return
        }
        // Zero means no saved game; in that case id_jogo is left out of the body.
        val jogoId = prefs.getInt("jogo_id", 0)
        loading.visibility = View.VISIBLE
        msg.visibility = View.GONE

        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/comando/status_squads_app.php")
                val httpConn = url.openConnection() as HttpURLConnection
                httpConn.requestMethod = "POST"
                httpConn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                httpConn.doOutput = true
                httpConn.connectTimeout = 15000
                httpConn.readTimeout = 15000
                val sendBody = JSONObject().put("token", token)
                if (jogoId > 0) sendBody.put("id_jogo", jogoId)
                val text = try {
                    httpConn.outputStream.use { it.write(sendBody.toString().toByteArray(Charsets.UTF_8)) }
                    // A blank body becomes an empty object. It has no ok flag, so aplicarResposta
                    // shows the load error instead of the parse failing.
                    HavokHttp.readResponseBodyUtf8(httpConn).ifBlank { "{}" }
                } finally {
                    httpConn.disconnect()
                }
                val parsed = JSONObject(text.trim())
                // The reply is parsed off the main thread; only applying it touches views.
                runOnUiThread { aplicarResposta(parsed) }
            } catch (_: Exception) {
                runOnUiThread {
                    loading.visibility = View.GONE
                    msg.visibility = View.VISIBLE
                    msg.text = getString(com.lorrerel.app.R.string.comando_connection_short)
                }
            }
        }.start()
    }

    /**
     * Applies a load reply on the UI thread. A reply without ok true shows its erro text, or the
     * default, and empties the squad list. Otherwise it stores the flags, specialties, channels
     * and squads, then rebuilds the UI from them.
     */
    private fun aplicarResposta(json: JSONObject) {
        loading.visibility = View.GONE
        if (!json.optBoolean("ok", false)) {
            msg.visibility = View.VISIBLE
            msg.text = json.optString("erro", getString(com.lorrerel.app.R.string.comando_load_error))
            listaSquads.removeAllViews()
            return
        }
        msg.visibility = View.GONE
        temNomeEquipe = json.optBoolean("tem_nome_equipe", false)
        temFrequencias = json.optBoolean("tem_frequencias", false)
        lblEquipe.visibility = if (temNomeEquipe) View.VISIBLE else View.GONE
        nomeEquipe.visibility = if (temNomeEquipe) View.VISIBLE else View.GONE

        val espA = json.optJSONArray("especialistas") ?: JSONArray()
        // Missing or blank entries are dropped, so no empty item reaches the spinners.
        especialistas = (0 until espA.length()).map { espA.optString(it, "") }.filter { it.isNotBlank() }

        val can = json.optJSONArray("canais") ?: JSONArray()
        // Entries that are not objects are skipped. A missing num becomes 0 and a missing mhz
        // becomes an empty string.
        canais = (0 until can.length()).mapNotNull {
            val o = can.optJSONObject(it) ?: return@mapNotNull null
            CanalRow(
                o.optInt("num", 0),
                getString(
                    com.lorrerel.app.R.string.comando_status_canal_label,
                    o.optInt("num", 0),
                    o.optString("mhz", "")
                ),
                o.optString("par_impar", ""),
                o.optString("mhz", "")
            )
        }

        // Stored as received, possibly null; montarListaSquads gets an empty array in that case.
        lastSquadsJson = json.optJSONArray("squads")
        styleSpinner(editEsp)
        // Rebuilt after every load because the specialty list may change. The new adapter drops
        // the current selection, which is put back while a member is being edited.
        val espAtual = espFromSpinner(editEsp.selectedItem?.toString())
        editEsp.adapter = havokSpinnerAdapter(listOf(txtEspPlaceholder) + especialistas)
        // The saved name is looked up in the new list. A specialty the server no longer sends
        // leaves the placeholder selected.
        val espAtualIdx = especialistas.indexOf(espAtual)
        if (editingMembroId != null && espAtualIdx >= 0) editEsp.setSelection(espAtualIdx + 1)

        // Outside edit mode, the frequency blocks are rebuilt from the new channels and the form
        // is reset without reloading, since reloading would lead straight back here. While
        // editing, the blocks and the form are left untouched.
        if (editingMembroId == null) {
            rebuildFreqUi()
            limparModoEdicao(recarregar = false)
        }
        montarListaSquads(lastSquadsJson ?: JSONArray())
    }

    /**
     * Builds three frequency blocks into freqWrap and records each in freqMap. Each block has a
     * par spinner, a canal spinner and an MHz line. Old views and map entries are removed first,
     * so repeated loads do not stack blocks.
     */
    private fun rebuildFreqUi() {
        freqWrap.removeAllViews()
        freqMap.clear()
        if (!temFrequencias) {
            freqWrap.visibility = View.GONE
            return
        }
        freqWrap.visibility = View.VISIBLE
        val defs = listOf(
            Triple(
                getString(com.lorrerel.app.R.string.comando_status_freq_org),
                "freq_org",
                "freq_org_canal"
            ),
            Triple(
                getString(com.lorrerel.app.R.string.comando_status_freq_comando),
                "freq_comando",
                "freq_comando_canal"
            ),
            Triple(
                getString(com.lorrerel.app.R.string.comando_status_freq_squad),
                "freq_squad",
                "freq_squad_canal"
            )
        )
        val parList = listOf(
            txtParPlaceholder,
            getString(com.lorrerel.app.R.string.comando_status_par),
            getString(com.lorrerel.app.R.string.comando_status_impar)
        )

        // Only the title and the map key are used here; the third value of each triple is not read
        // in this loop.
        defs.forEachIndexed { i, (title, blocKey, _) ->
            val ctx = this
            freqWrap.addView(
                TextView(ctx).apply {
                    text = title
                    setTextColor(ContextCompat.getColor(ctx, com.lorrerel.app.R.color.havok_accent))
                    textSize = 12f
                    setTypeface(null, Typeface.BOLD)
                    letterSpacing = 0.06f
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // The first title sits flush at the top; each later title gets 12 dp of
                        // space above it.
                        topMargin = if (i == 0) 0 else dp(12)
                        bottomMargin = dp(6)
                    }
                }
            )
            freqWrap.addView(labelMuted(getString(com.lorrerel.app.R.string.comando_status_par_impar)))
            val spPar = Spinner(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8) }
                styleSpinner(this)
                adapter = havokSpinnerAdapter(parList)
            }
            freqWrap.addView(spPar)
            freqWrap.addView(labelMuted(getString(com.lorrerel.app.R.string.comando_status_canal_motorola)))
            // No adapter is set here; the canal list is filled by the action run at the end of
            // this block.
            val spCanal = Spinner(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(4) }
                styleSpinner(this)
            }
            freqWrap.addView(spCanal)
            freqWrap.addView(labelMuted(getString(com.lorrerel.app.R.string.comando_status_baofeng)))
            val txtMhz = TextView(ctx).apply {
                setTextColor(ContextCompat.getColor(ctx, com.lorrerel.app.R.color.havok_text))
                aplicarTamFormulario()
                minHeight = dp(44)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                setBackgroundResource(com.lorrerel.app.R.drawable.havok_field_bg)
                hint = getString(com.lorrerel.app.R.string.comando_status_baofeng_hint)
                setHintTextColor(ContextCompat.getColor(ctx, com.lorrerel.app.R.color.havok_text_muted))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(16) }
            }
            freqWrap.addView(txtMhz)
            freqMap[blocKey] = FreqUi(spPar, spCanal, txtMhz)

            // Local to each block, so it reads that block's own par spinner. PAR or IMPAR keeps
            // only the matching channels; anything else keeps all of them.
            fun listaFiltradaAtual(): List<CanalRow> {
                val par = parKeyFromSpinner(spPar.selectedItem?.toString())
                return if (par.isEmpty()) canais else canais.filter { it.parImpar == par }
            }
            // Built from this block's filter, the activity, the canal spinner and the MHz text. It
            // is used as the par spinner's listener and is also run once below.
            val atualizarCanal = AtualizarCanalAction(::listaFiltradaAtual, this, spCanal, txtMhz)
            spPar.onItemSelectedListener = SpinnerSelectionListener(atualizarCanal)
            // A canal pick refreshes the MHz line against the list filtered by the current par
            // choice, which is the same list the spinner shows.
            spCanal.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    atualizarMhz(spCanal, txtMhz, listaFiltradaAtual())
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            atualizarCanal()
        }
    }

    /**
     * Shows the MHz of the chosen channel. Position 0 is the placeholder, so the channel index is
     * position minus one; an index out of range clears the text. Example: position 3 picks
     * listaFiltrada[2].
     */
    internal fun atualizarMhz(spCanal: Spinner, txtMhz: TextView, listaFiltrada: List<CanalRow>) {
        val idx = spCanal.selectedItemPosition - 1
        if (idx < 0 || idx >= listaFiltrada.size) {
            txtMhz.text = ""
            return
        }
        val c = listaFiltrada[idx]
        txtMhz.text = getString(com.lorrerel.app.R.string.comando_status_mhz, c.mhz)
    }

    /**
     * Copies a squad's saved par key and channel number into each frequency block when a member is
     * opened for editing. It does nothing when frequencies are off.
     */
    private fun aplicarFreqDoSquad(squad: JSONObject) {
        if (!temFrequencias) return
        fun setBloc(bloc: String, parKey: String, canKey: String) {
            val ui = freqMap[bloc] ?: return
            val par = squad.optString(parKey, "")
            val canal = squad.optInt(canKey, 0)
            // PAR maps to spinner position 1, IMPAR to 2, and any other value to the placeholder
            // at 0.
            val parIdx = when (par) {
                "PAR" -> 1
                "IMPAR" -> 2
                else -> 0
            }
            val parListener = ui.spinnerPar.onItemSelectedListener
            // No listener swap happens when the position is unchanged, because then no selection
            // report is expected to consume the temporary listener.
            if (ui.spinnerPar.selectedItemPosition != parIdx) {
                // The par change is reported after layout; that single report must not rebuild
                // the canal list set below.
                ui.spinnerPar.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        ui.spinnerPar.onItemSelectedListener = parListener
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }
            }
            ui.spinnerPar.setSelection(parIdx.coerceIn(0, 2))
            val sel = parKeyFromSpinner(ui.spinnerPar.selectedItem?.toString())
            // The canal list is rebuilt here directly, filtered by the par key just selected,
            // instead of waiting for the par listener.
            val filtrados = if (sel.isEmpty()) canais else canais.filter { it.parImpar == sel }
            val adapter = listOf(txtCanalPlaceholder) + filtrados.map { it.label }
            ui.spinnerCanal.adapter = havokSpinnerAdapter(adapter)
            // The channel is matched by number, not position. A number that is absent from the
            // filtered list, or 0, leaves the placeholder selected and clears the MHz line.
            val ci = filtrados.indexOfFirst { it.num == canal }
            if (ci >= 0) {
                ui.spinnerCanal.setSelection(ci + 1)
                atualizarMhz(ui.spinnerCanal, ui.textMhz, filtrados)
            } else {
                ui.spinnerCanal.setSelection(0)
                atualizarMhz(ui.spinnerCanal, ui.textMhz, filtrados)
            }
        }
        setBloc("freq_org", "freq_org_par_impar", "freq_org_canal")
        setBloc("freq_comando", "freq_comando_par_impar", "freq_comando_canal")
        setBloc("freq_squad", "freq_squad_par_impar", "freq_squad_canal")
    }

    /**
     * Adds each block's par key and channel number to a save request, leaving out any key with no
     * real choice. The channel index is read from the same filtered list the spinner shows.
     * Example: with par IMPAR and IMPAR channels numbered 1 and 3, canal position 2 gives index 1,
     * so 3 is sent.
     */
    private fun lerFreqParaJson(body: JSONObject) {
        if (!temFrequencias) return
        fun putBloc(bloc: String, parKey: String, canKey: String) {
            val ui = freqMap[bloc] ?: return
            val par = parKeyFromSpinner(ui.spinnerPar.selectedItem?.toString())
            if (par == "PAR" || par == "IMPAR") body.put(parKey, par)
            val listaFiltrada = if (par.isEmpty()) canais else canais.filter { it.parImpar == par }
            val idx = ui.spinnerCanal.selectedItemPosition - 1
            if (idx >= 0 && idx < listaFiltrada.size) body.put(canKey, listaFiltrada[idx].num)
        }
        putBloc("freq_org", "freq_org_par_impar", "freq_org_canal")
        putBloc("freq_comando", "freq_comando_par_impar", "freq_comando_canal")
        putBloc("freq_squad", "freq_squad_par_impar", "freq_squad_canal")
    }

    /**
     * Returns the form to new-squad mode. It clears both edit ids, shows the member list with one
     * empty row, and resets the names, colour and par spinners to their defaults. aplicarResposta
     * passes recarregar false because it is already handling a load.
     */
    private fun limparModoEdicao(recarregar: Boolean = true) {
        editingMembroId = null
        editingSquadId = null
        formTitle.text = getString(com.lorrerel.app.R.string.comando_status_novo_squad)
        membrosBlock.visibility = View.VISIBLE
        editMembroBlock.visibility = View.GONE
        btnCancelEdit.visibility = View.GONE
        nomeSquad.isEnabled = true
        corHex.isEnabled = true
        nomeEquipe.isEnabled = true
        membrosContainer.removeAllViews()
        addMembroRow("", "")
        nomeSquad.text.clear()
        nomeSquad.hint = getString(com.lorrerel.app.R.string.comando_status_nome_squad_hint)
        nomeEquipe.text.clear()
        corHex.setText("#4285F4")
        syncCorPreview()
        if (temFrequencias) {
            // Only the par spinners are reset here; the canal spinners keep their current
            // adapters.
            freqMap.values.forEach { it.spinnerPar.setSelection(0) }
        }
        if (recarregar) carregarDados()
    }

    /**
     * Appends a member row with a name field and a specialty spinner. It preselects esp when that
     * name is in the current list, at list index plus one because of the placeholder.
     */
    private fun addMembroRow(nome: String, esp: String) {
        val ctx = this
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
        }
        val et = EditText(ctx).apply {
            hint = getString(com.lorrerel.app.R.string.comando_status_operador_hint)
            setText(nome)
            setTextColor(ContextCompat.getColor(ctx, com.lorrerel.app.R.color.havok_text))
            setHintTextColor(ContextCompat.getColor(ctx, com.lorrerel.app.R.color.havok_text_muted))
            aplicarTamFormulario()
            setBackgroundResource(com.lorrerel.app.R.drawable.havok_field_bg)
            minHeight = dp(48)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        row.addView(labelMuted(getString(com.lorrerel.app.R.string.comando_status_operador)))
        row.addView(et)
        val sp = Spinner(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(6) }
            styleSpinner(this)
            adapter = havokSpinnerAdapter(listOf(txtEspPlaceholder) + especialistas)
        }
        val idx = especialistas.indexOf(esp)
        if (idx >= 0) sp.setSelection(idx + 1)
        row.addView(labelMuted(getString(com.lorrerel.app.R.string.comando_status_especialidade), topMarginDp = 16))
        row.addView(sp)
        row.tag = MembroRowRef(et, sp)
        membrosContainer.addView(row)
    }

    /**
     * Reads every tagged member row in order. A row with neither name nor specialty is skipped. A
     * row with only one of them is still sent, with the other as an empty string.
     */
    private fun coletarMembrosNovos(): JSONArray {
        val arr = JSONArray()
        for (i in 0 until membrosContainer.childCount) {
            val row = membrosContainer.getChildAt(i) as? LinearLayout ?: continue
            val ref = row.tag as? MembroRowRef ?: continue
            val nome = ref.et.text?.toString()?.trim().orEmpty()
            val esp = espFromSpinner(ref.sp.selectedItem?.toString())
            if (nome.isEmpty() && esp.isEmpty()) continue
            arr.put(
                JSONObject()
                    .put("nome_operador", nome)
                    .put("especialidade", esp)
            )
        }
        return arr
    }

    /**
     * Adds a missing hash and accepts only six hex digits; anything else becomes #4285F4. Example:
     * 4285f4 becomes #4285f4 with its case kept, while #FFF becomes #4285F4.
     */
    private fun normalizarCor(hex: String): String {
        var h = hex.trim()
        if (!h.startsWith("#")) h = "#$h"
        if (Regex("^#[0-9A-Fa-f]{6}$").matches(h)) return h
        return "#4285F4"
    }

    /**
     * Sends the form to the save endpoint, returning quietly when there is no token. In edit mode
     * it sends the member id with the squad name, operator name and specialty. Otherwise it
     * requires a squad name and at least one filled member row. Colour, team name when enabled,
     * and frequencies are sent in both modes.
     */
    private fun salvarFormulario() {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = prefs.getInt("jogo_id", 0)
        val body = JSONObject().put("token", token)
        if (jogoId > 0) body.put("id_jogo", jogoId)
        body.put("cor_hex", normalizarCor(corHex.text.toString()))

        if (temNomeEquipe) {
            body.put("nome_equipe", nomeEquipe.text.toString().trim())
        }

        // Only a positive id takes the edit path. abrirEdicaoMembro never stores anything else, so
        // null always leads to creation.
        if (editingMembroId != null && editingMembroId!! > 0) {
            body.put("id_membro", editingMembroId!!)
            body.put("nome_squad", nomeSquad.text.toString().trim())
            body.put("nome_operador", editNomeOp.text.toString().trim())
            body.put("especialidade", espFromSpinner(editEsp.selectedItem?.toString()))
            lerFreqParaJson(body)
        } else {
            val squad = nomeSquad.text.toString().trim()
            if (squad.isEmpty()) {
                Toast.makeText(this, getString(com.lorrerel.app.R.string.comando_status_nome_obrigatorio), Toast.LENGTH_SHORT).show()
                return
            }
            body.put("nome_squad", squad)
            val membros = coletarMembrosNovos()
            if (membros.length() == 0) {
                Toast.makeText(this, getString(com.lorrerel.app.R.string.comando_status_add_membro_obrigatorio), Toast.LENGTH_SHORT).show()
                return
            }
            body.put("membros", membros)
            lerFreqParaJson(body)
        }

        // On success the form is cleared and the data reloaded. On failure the server's erro or
        // the exception message is shown, falling back to a default when neither exists.
        postJson(ApiConfig.getBaseUrl(this) + "/api/comando/squad_membro_salvar_app.php", body) { ok, err ->
            if (ok) {
                Toast.makeText(this, getString(com.lorrerel.app.R.string.comando_status_salvo), Toast.LENGTH_SHORT).show()
                limparModoEdicao(recarregar = true)
            } else {
                Toast.makeText(this, err ?: getString(com.lorrerel.app.R.string.comando_status_salvar_erro), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Adds one member to an existing squad from the inline block on its card. It reuses the save
     * endpoint with id_squad instead of id_membro. A blank name stops before any request is made.
     */
    private fun salvarMembroRapido(idSquad: Int, nome: String, esp: String) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = prefs.getInt("jogo_id", 0)
        if (nome.isBlank()) {
            Toast.makeText(this, getString(com.lorrerel.app.R.string.comando_status_informe_nome), Toast.LENGTH_SHORT).show()
            return
        }
        val body = JSONObject()
            .put("token", token)
            .put("id_squad", idSquad)
            .put("nome_operador", nome.trim())
            .put("especialidade", esp.trim())
        if (jogoId > 0) body.put("id_jogo", jogoId)
        postJson(ApiConfig.getBaseUrl(this) + "/api/comando/squad_membro_salvar_app.php", body) { ok, err ->
            if (ok) {
                Toast.makeText(this, getString(com.lorrerel.app.R.string.comando_status_membro_adicionado), Toast.LENGTH_SHORT).show()
                carregarDados()
            } else {
                Toast.makeText(this, err ?: getString(com.lorrerel.app.R.string.comando_status_erro), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Asks for confirmation first; only the member id is sent, because the squad id is passed as
     * 0.
     */
    private fun excluirMembro(idMembro: Int) {
        val d = AlertDialog.Builder(this)
            .setMessage(getString(com.lorrerel.app.R.string.comando_status_excluir_membro))
            .setPositiveButton(getString(com.lorrerel.app.R.string.comando_ordens_excluir)) { _, _ ->
                enviarExclusao(idMembro, 0)
            }
            .setNegativeButton(getString(com.lorrerel.app.R.string.comando_cancelar), null)
        showWithHavokMapStyle(d)
    }

    /**
     * Asks for confirmation naming the squad; only the squad id is sent, because the member id is
     * passed as 0.
     */
    private fun excluirSquad(idSquad: Int, nome: String) {
        val d = AlertDialog.Builder(this)
            .setMessage(getString(com.lorrerel.app.R.string.comando_status_excluir_squad, nome))
            .setPositiveButton(getString(com.lorrerel.app.R.string.comando_ordens_excluir)) { _, _ ->
                enviarExclusao(0, idSquad)
            }
            .setNegativeButton(getString(com.lorrerel.app.R.string.comando_cancelar), null)
        showWithHavokMapStyle(d)
    }

    /**
     * Ids of 0 or less are left out, so each call sends only the id it targets. After success,
     * deleting the member open for editing also resets the form; any other deletion just reloads.
     */
    private fun enviarExclusao(idMembro: Int, idSquad: Int) {
        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null) ?: return
        val jogoId = prefs.getInt("jogo_id", 0)
        val body = JSONObject().put("token", token)
        if (jogoId > 0) body.put("id_jogo", jogoId)
        if (idMembro > 0) body.put("id_membro", idMembro)
        if (idSquad > 0) body.put("id_squad", idSquad)
        postJson(ApiConfig.getBaseUrl(this) + "/api/comando/squad_membro_excluir_app.php", body) { ok, err ->
            if (ok) {
                Toast.makeText(this, getString(com.lorrerel.app.R.string.comando_status_excluido), Toast.LENGTH_SHORT).show()
                if (editingMembroId == idMembro) limparModoEdicao(recarregar = true)
                else carregarDados()
            } else {
                Toast.makeText(this, err ?: getString(com.lorrerel.app.R.string.comando_status_erro), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Posts body as UTF-8 JSON on a new thread with 20 second timeouts and calls done on the UI
     * thread. ok comes from the reply's ok flag. A blank erro becomes null so callers fall back to
     * their own message. Any exception reports false with its message, which may be null.
     */
    private fun postJson(urlStr: String, body: JSONObject, done: (Boolean, String?) -> Unit) {
        Thread {
            try {
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 20000
                conn.readTimeout = 20000
                val text = try {
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                } finally {
                    conn.disconnect()
                }
                val parsed = JSONObject(text.trim())
                runOnUiThread {
                    val ok = parsed.optBoolean("ok", false)
                    val errRaw = parsed.optString("erro", "").trim()
                    done(ok, if (errRaw.isEmpty()) null else errRaw)
                }
            } catch (e: Exception) {
                runOnUiThread { done(false, e.message) }
            }
        }.start()
    }

    /**
     * Rebuilds the squad cards from scratch; an empty array shows a single placeholder text
     * instead. Each card has a coloured dot and title, an optional channel summary, member rows
     * with edit and delete buttons, an inline add-member block and a delete-squad button.
     */
    private fun montarListaSquads(arr: JSONArray) {
        listaSquads.removeAllViews()
        if (arr.length() == 0) {
            listaSquads.addView(
                TextView(this).apply {
                    text = getString(com.lorrerel.app.R.string.comando_status_nenhum_squad)
                    setTextColor(ContextCompat.getColor(context, com.lorrerel.app.R.color.havok_text_muted))
                    textSize = 12f
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dp(32) }
                }
            )
            return
        }
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped and get no card.
            val sq = arr.optJSONObject(i) ?: continue
            val ctx = this
            val card = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(com.lorrerel.app.R.drawable.havok_panel_bg)
                setPadding(16, 16, 16, 16)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(12) }
            }
            val hdr = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val dot = View(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(dp(14), dp(14)).apply { marginEnd = dp(8) }
                // The dot colour goes through normalizarCor, so a malformed value draws the
                // default blue.
                val hex = sq.optString("cor_hex", "#4285F4")
                setBackgroundColor(
                    try {
                        Color.parseColor(normalizarCor(hex))
                    } catch (_: Exception) {
                        Color.parseColor("#4285F4")
                    }
                )
            }
            val nomeSq = sq.optString("nome", "—")
            val eq = sq.optString("nome_equipe", "")
            hdr.addView(dot)
            hdr.addView(
                TextView(ctx).apply {
                    // Example: squad Alfa with team Norte shows Alfa — Norte; without a team name
                    // it shows only Alfa.
                    text = if (eq.isNotBlank()) "$nomeSq — $eq" else nomeSq
                    setTextColor(ContextCompat.getColor(context, com.lorrerel.app.R.color.havok_accent))
                    textSize = 12f
                    setTypeface(null, Typeface.BOLD)
                }
            )
            card.addView(hdr)
            // The summary lists only channels above 0, joined with a bar. No summary line is added
            // when all three are 0 or missing.
            if (temFrequencias) {
                val orgC = sq.optInt("freq_org_canal", 0)
                val cmdC = sq.optInt("freq_comando_canal", 0)
                val sqC = sq.optInt("freq_squad_canal", 0)
                if (orgC > 0 || cmdC > 0 || sqC > 0) {
                    val sb = ArrayList<String>()
                    if (orgC > 0) sb.add(getString(com.lorrerel.app.R.string.comando_status_freq_resumo, orgC))
                    if (cmdC > 0) sb.add(getString(com.lorrerel.app.R.string.comando_status_freq_cmd, cmdC))
                    if (sqC > 0) sb.add(getString(com.lorrerel.app.R.string.comando_status_freq_squad_resumo, sqC))
                    card.addView(
                        TextView(ctx).apply {
                            text = sb.joinToString(" | ")
                            textSize = 11f
                            setTextColor(ContextCompat.getColor(context, com.lorrerel.app.R.color.havok_text_muted))
                        }
                    )
                }
            }
            val membros = sq.optJSONArray("membros") ?: JSONArray()
            if (membros.length() == 0) {
                card.addView(
                    TextView(ctx).apply {
                        text = getString(com.lorrerel.app.R.string.comando_status_sem_membros)
                        setTextColor(ContextCompat.getColor(context, com.lorrerel.app.R.color.havok_text_muted))
                        textSize = 12f
                    }
                )
            } else {
                for (j in 0 until membros.length()) {
                    val m = membros.optJSONObject(j) ?: continue
                    val rowMembro = LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(0, dp(8), 0, dp(8))
                    }
                    rowMembro.addView(
                        TextView(ctx).apply {
                            // Missing fields print as empty text on either side of the dash.
                            text = m.optString("nome_operador") + " — " + m.optString("especialidade")
                            setTextColor(ContextCompat.getColor(context, com.lorrerel.app.R.color.havok_text))
                            textSize = 12f
                            layoutParams = LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            ).apply { bottomMargin = dp(6) }
                        }
                    )
                    rowMembro.addView(
                        btnPrimaryFull(getString(com.lorrerel.app.R.string.comando_status_editar)) {
                            // The edit handler captures this card's squad and member objects, so
                            // the form is filled from the same data that drew the card.
                            abrirEdicaoMembro(sq, m)
                        }
                    )
                    rowMembro.addView(
                        btnDangerOutlineFull(getString(com.lorrerel.app.R.string.comando_status_excluir_membro_btn)) {
                            // A member without an id gives 0, which enviarExclusao leaves out of
                            // the body.
                            excluirMembro(m.optInt("id", 0))
                        }
                    )
                    card.addView(rowMembro)
                }
            }
            // Captured by this card's add and delete handlers; a missing id gives 0.
            val idSq = sq.optInt("id", 0)
            val addBlock = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(12), 0, 0)
            }
            addBlock.addView(labelMuted(getString(com.lorrerel.app.R.string.comando_status_add_membro_squad)))
            val etNovo = EditText(ctx).apply {
                hint = getString(com.lorrerel.app.R.string.comando_status_operador_hint)
                setTextColor(ContextCompat.getColor(context, com.lorrerel.app.R.color.havok_text))
                setHintTextColor(ContextCompat.getColor(context, com.lorrerel.app.R.color.havok_text_muted))
                aplicarTamFormulario()
                setBackgroundResource(com.lorrerel.app.R.drawable.havok_field_bg)
                minHeight = dp(48)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(4); bottomMargin = dp(8) }
            }
            val spNovo = Spinner(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                styleSpinner(this)
                adapter = havokSpinnerAdapter(listOf(txtEspPlaceholder) + especialistas)
            }
            addBlock.addView(etNovo)
            addBlock.addView(labelMuted(getString(com.lorrerel.app.R.string.comando_status_especialidade_lista), topMarginDp = 14))
            addBlock.addView(spNovo)
            addBlock.addView(
                btnPrimaryFull(getString(com.lorrerel.app.R.string.comando_status_add_membro_btn)) {
                    // The field and spinner are read at click time, so the latest typed name and
                    // chosen specialty are sent.
                    salvarMembroRapido(
                        idSq,
                        etNovo.text.toString(),
                        espFromSpinner(spNovo.selectedItem?.toString())
                    )
                }
            )
            card.addView(addBlock)
            card.addView(
                btnDangerOutlineFull(getString(com.lorrerel.app.R.string.comando_status_excluir_squad_btn)) {
                    excluirSquad(idSq, nomeSq)
                }
            )
            listaSquads.addView(card)
        }
    }

    /**
     * Switches the form to editing one member. It stores the member and squad ids and hides the
     * new-member list. It fills squad name, team, colour, operator and specialty from the card's
     * JSON, then loads the squad's frequencies. A specialty not in the list selects the
     * placeholder.
     */
    private fun abrirEdicaoMembro(squad: JSONObject, m: JSONObject) {
        val mid = m.optInt("id", 0)
        editingMembroId = if (mid > 0) mid else null
        editingSquadId = squad.optInt("id", 0)
        formTitle.text = getString(com.lorrerel.app.R.string.comando_status_editar_membro)
        membrosBlock.visibility = View.GONE
        editMembroBlock.visibility = View.VISIBLE
        btnCancelEdit.visibility = View.VISIBLE
        nomeSquad.setText(squad.optString("nome", ""))
        nomeEquipe.setText(squad.optString("nome_equipe", ""))
        val hx = squad.optString("cor_hex", "#4285F4")
        corHex.setText(normalizarCor(hx))
        syncCorPreview()
        editNomeOp.setText(m.optString("nome_operador", ""))
        styleSpinner(editEsp)
        editEsp.adapter = havokSpinnerAdapter(
            listOf(txtEspPlaceholder) + especialistas
        )
        val esp = m.optString("especialidade", "")
        val ei = especialistas.indexOf(esp)
        editEsp.setSelection(if (ei >= 0) ei + 1 else 0)
        aplicarFreqDoSquad(squad)
        // Posted so the scroll runs after the new field contents have been laid out.
        scroll.post { scroll.smoothScrollTo(0, 0) }
    }

    /**
     * getDimension returns pixels, so the size is set in pixel units to avoid scaling it a second
     * time.
     */
    private fun TextView.aplicarTamFormulario() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(com.lorrerel.app.R.dimen.havok_form_input_text))
    }
}
