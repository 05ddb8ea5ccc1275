/*
 * Lets a gamemaster edit an existing game. It takes the game id from the launching intent and
 * reuses the create-game layout. It fetches the game's current data on a background thread and
 * fills the form, then validates the edited fields and posts them back. Both network calls read
 * the session token from the "havok" preferences, run on plain threads and return to the UI with
 * runOnUiThread. Spinner positions map to API values through two arrays whose order must match the
 * display labels. Dates are shown as dd/MM/yyyy and sent as yyyy-MM-dd. Times are HH:mm, and a
 * successful save returns RESULT_OK.
 */
package com.lorrerel.app

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/**
 * Editar jogo (Gamemaster): carrega via `api/gm/jogo_obter_app.php` e guarda via `api/jogo/atualizar_jogo.php`.
 */
class GmEditarJogoActivity : HavokBaseActivity() {

    companion object {
        /**
         * Intent key for the game id. Callers must put a positive Int; a missing extra reads as 0
         * and the activity closes at once.
         */
        const val EXTRA_ID_JOGO = "id_jogo"
    }

    /**
     * API values in the same order as the type spinner labels, so spinner position i is sent as
     * tipoValores[i] and a loaded value selects its own index.
     */
    private val tipoValores = arrayOf("paintball", "airsoft")
    /**
     * Same position contract as tipoValores, here for the four status labels.
     */
    private val statusValores = arrayOf("planejado", "ativo", "finalizado", "cancelado")
    /**
     * Set once in onCreate before any request starts; both background threads read it.
     */
    private var idJogo = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the create-game layout, which is why the header title and button text are replaced
        // below.
        setContentView(R.layout.activity_gm_criar_jogo)

        idJogo = intent.getIntExtra(EXTRA_ID_JOGO, 0)
        // A missing extra and a non-positive id are treated the same: a toast, then the screen
        // closes before any view is wired.
        if (idJogo <= 0) {
            Toast.makeText(this, getString(R.string.gm_jogo_invalid), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        findViewById<ImageButton>(R.id.criar_jogo_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.criar_jogo_header_title).setText(getString(R.string.gm_jogo_edit_title))

        val spinnerTipo = findViewById<Spinner>(R.id.criar_jogo_tipo)
        // Label order here must match tipoValores, or the wrong type is saved.
        val ada = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            arrayOf("Paintball Milsim", "Airsoft Milsim"),
        )
        ada.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        spinnerTipo.adapter = ada

        val spinnerStatus = findViewById<Spinner>(R.id.criar_jogo_status)
        // Label order here must match statusValores.
        val adaSt = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            arrayOf("Planejado", "Ativo", "Finalizado", "Cancelado"),
        )
        adaSt.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        spinnerStatus.adapter = adaSt

        // The date and time fields open pickers on click instead of being typed into directly.
        findViewById<EditText>(R.id.criar_jogo_data).setOnClickListener {
            mostrarSeletorData(findViewById(R.id.criar_jogo_data))
        }
        findViewById<EditText>(R.id.criar_jogo_hora_inicio).setOnClickListener {
            it as EditText
            mostrarSeletorHora(it)
        }
        findViewById<EditText>(R.id.criar_jogo_hora_fim).setOnClickListener {
            it as EditText
            mostrarSeletorHora(it)
        }

        val btn = findViewById<Button>(R.id.criar_jogo_btn_submit)
        btn.text = getString(R.string.gm_common_save)
        btn.setOnClickListener { enviar() }

        // Loading starts only after both adapters exist, because preencherForm selects spinner
        // positions by index.
        carregarJogo()
    }

    /** Abre o seletor de data, partindo da data já escrita no campo. */
    private fun mostrarSeletorData(ed: EditText) {
        val cal = Calendar.getInstance()
        val s = ed.text.toString().trim()
        // Only a fully dd/MM/yyyy value seeds the picker, and anything else opens it on today. For
        // example, "15/03/2025" becomes cal.set(2025, 2, 15), where the month is shifted down one
        // because Calendar months are 0-based.
        if (s.matches(Regex("\\d{2}/\\d{2}/\\d{4}"))) {
            val (dd, mm, yyyy) = s.split("/")
            cal.set(
                yyyy.toIntOrNull() ?: cal.get(Calendar.YEAR),
                (mm.toIntOrNull() ?: (cal.get(Calendar.MONTH) + 1)) - 1,
                dd.toIntOrNull() ?: cal.get(Calendar.DAY_OF_MONTH),
            )
        }
        DatePickerDialog(
            this,
            { _, y, m, d ->
                ed.setText(String.format("%02d/%02d/%04d", d, m + 1, y))
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    private fun mostrarSeletorHora(ed: EditText) {
        // With no parsable value the time picker opens at 08:00.
        var h = 8
        var min = 0
        val s = ed.text.toString().trim()
        // Accepts one- or two-digit hours. For example, "9:05" opens the picker at 9 and 5.
        if (s.matches(Regex("\\d{1,2}:\\d{2}"))) {
            val parts = s.split(":")
            h = parts[0].toIntOrNull() ?: h
            min = parts[1].toIntOrNull() ?: min
        }
        // The true flag opens a 24-hour picker. The result is zero-padded, such as "09:05", which
        // parseHora accepts on save.
        TimePickerDialog(this, { _, hh, mm ->
            ed.setText(String.format("%02d:%02d", hh, mm))
        }, h, min, true).show()
    }

    /**
     * Fetches the game and fills the form. Every failure path closes the activity, since there is
     * nothing to edit without the data.
     */
    private fun carregarJogo() {
        val token = getSharedPreferences("havok", MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.gm_common_session_invalid), Toast.LENGTH_LONG).show()
            finish()
            return
        }
        findViewById<ProgressBar>(R.id.criar_jogo_loading).visibility = View.VISIBLE

        Thread {
            try {
                // Trimming the trailing slash keeps the joined URL free of a double slash.
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/gm/jogo_obter_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                val body = JSONObject()
                    .put("token", token)
                    .put("id_jogo", idJogo)
                    .toString()
                OutputStreamWriter(conn.outputStream).use { it.write(body) }
                val code = conn.responseCode
                // A blank body becomes "{}", which parses to an object without "ok". That lands in
                // the error branch, which shows "Erro." and closes the screen.
                var text = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // When this helper reports the response as handled, the thread returns without
                // parsing. The lambda it receives is the code that hides the loading bar.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, text) {
                        findViewById<ProgressBar>(R.id.criar_jogo_loading).visibility = View.GONE
                    }
                ) {
                    return@Thread
                }
                // Parsing happens off the UI thread. A non-JSON body throws here and is handled by
                // the catch below, which closes the screen.
                val root = JSONObject(text.trim())
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_jogo_loading).visibility = View.GONE
                    if (!root.optBoolean("ok", false)) {
                        Toast.makeText(
                            this,
                            root.optString("erro", "Erro."),
                            Toast.LENGTH_LONG,
                        ).show()
                        finish()
                        return@runOnUiThread
                    }
                    // A missing "jogo" object becomes an empty one, so the form is filled with the
                    // defaults in preencherForm.
                    val jogo = optJSONObjectFlexible(root, "jogo") ?: JSONObject()
                    preencherForm(jogo)
                }
            } catch (e: Exception) {
                // Network, timeout and parse errors all show the exception message, or "Erro.",
                // and close the screen.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_jogo_loading).visibility = View.GONE
                    Toast.makeText(this, e.message ?: "Erro.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.start()
    }

    /**
     * Copies the server fields into the form. Unknown values fall back to defaults instead of
     * failing.
     */
    private fun preencherForm(j: JSONObject) {
        findViewById<EditText>(R.id.criar_jogo_nome).setText(j.optString("nome", ""))

        val tipo = j.optString("tipo_jogo", "paintball").lowercase()
        // An unrecognised type falls back to index 0, which is paintball.
        val ti = tipoValores.indexOf(tipo).let { if (it < 0) 0 else it }
        findViewById<Spinner>(R.id.criar_jogo_tipo).setSelection(ti)

        val data = j.optString("data_inicio", "").trim()
        // Only a value that is exactly yyyy-MM-dd is shown. For example, "2025-03-15" becomes
        // "15/03/2025", while a value with a time suffix leaves the field empty.
        if (data.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            val (y, m, d) = data.split("-")
            findViewById<EditText>(R.id.criar_jogo_data).setText(
                String.format("%02d/%02d/%04d", d.toInt(), m.toInt(), y.toInt()),
            )
        }

        findViewById<EditText>(R.id.criar_jogo_hora_inicio).setText(
            normHora(j.optString("hora_inicio", "")),
        )
        findViewById<EditText>(R.id.criar_jogo_hora_fim).setText(
            normHora(j.optString("hora_fim", "")),
        )

        val st = j.optString("status", "planejado").lowercase()
        // An unrecognised status falls back to index 0, which is planejado.
        val si = statusValores.indexOf(st).let { if (it < 0) 0 else it }
        findViewById<Spinner>(R.id.criar_jogo_status).setSelection(si)

        findViewById<EditText>(R.id.criar_jogo_endereco).setText(j.optString("endereco", ""))
        findViewById<EditText>(R.id.criar_jogo_local_nome).setText(j.optString("local_nome", ""))
        // optString turns a numeric latitude or longitude into its text form, and an absent one
        // into an empty field.
        findViewById<EditText>(R.id.criar_jogo_latitude).setText(j.optString("latitude", ""))
        findViewById<EditText>(R.id.criar_jogo_longitude).setText(j.optString("longitude", ""))
    }

    /**
     * Cuts seconds off a server time when the hour has two digits: "14:30:00" becomes "14:30". Any
     * other input is returned trimmed and unchanged.
     */
    private fun normHora(s: String): String {
        val t = s.trim()
        if (t.length >= 5 && t[2] == ':') return t.substring(0, 5)
        return t
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast, so no request is
     * sent for invalid input.
     */
    private fun enviar() {
        val nome = findViewById<EditText>(R.id.criar_jogo_nome).text.toString().trim()
        val dataDisplay = findViewById<EditText>(R.id.criar_jogo_data).text.toString().trim()
        val horaIni = findViewById<EditText>(R.id.criar_jogo_hora_inicio).text.toString().trim()
        val horaFim = findViewById<EditText>(R.id.criar_jogo_hora_fim).text.toString().trim()
        val endereco = findViewById<EditText>(R.id.criar_jogo_endereco).text.toString().trim()
        val localNome = findViewById<EditText>(R.id.criar_jogo_local_nome).text.toString().trim()
        val latS = findViewById<EditText>(R.id.criar_jogo_latitude).text.toString().trim()
        val lngS = findViewById<EditText>(R.id.criar_jogo_longitude).text.toString().trim()

        if (nome.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_jogo_name_required), Toast.LENGTH_SHORT).show()
            return
        }
        if (dataDisplay.isEmpty() || horaIni.isEmpty() || horaFim.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_jogo_datetime_required), Toast.LENGTH_SHORT).show()
            return
        }
        // run with return leaves enviar entirely when the date does not convert.
        val dataApi = converterDataParaApi(dataDisplay) ?: run {
            Toast.makeText(this, getString(R.string.gm_jogo_date_invalid), Toast.LENGTH_SHORT).show()
            return
        }

        val mi = parseHora(horaIni)
        val mf = parseHora(horaFim)
        if (mi == null || mf == null) {
            Toast.makeText(this, getString(R.string.gm_jogo_time_invalid), Toast.LENGTH_SHORT).show()
            return
        }
        // Times are compared as minutes since midnight. An end equal to the start is rejected, and
        // so is a game crossing midnight: for 22:00 to 01:00, 60 <= 1320.
        if (mf <= mi) {
            Toast.makeText(this, getString(R.string.gm_jogo_end_before_start), Toast.LENGTH_SHORT).show()
            return
        }

        val ti = findViewById<Spinner>(R.id.criar_jogo_tipo).selectedItemPosition
        val si = findViewById<Spinner>(R.id.criar_jogo_status).selectedItemPosition
        // The guards keep an out-of-range position, such as -1 when nothing is selected, from
        // indexing past the arrays.
        val tipoJogo = if (ti in tipoValores.indices) tipoValores[ti] else "paintball"
        val statusJogo = if (si in statusValores.indices) statusValores[si] else "planejado"

        val pref = getSharedPreferences("havok", MODE_PRIVATE)
        // The token is read again at save time, so a session cleared while the form was open stops
        // the save.
        val token = pref.getString("token", null)?.takeIf { it.isNotEmpty() } ?: run {
            Toast.makeText(this, getString(R.string.gm_common_session_invalid), Toast.LENGTH_SHORT).show()
            return
        }

        findViewById<ProgressBar>(R.id.criar_jogo_loading).visibility = View.VISIBLE
        // Disabling the button blocks a second submit while this request is in flight. Every path
        // below enables it again.
        findViewById<Button>(R.id.criar_jogo_btn_submit).isEnabled = false

        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val url = URL("$base/api/jogo/atualizar_jogo.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                conn.connectTimeout = 20_000
                conn.readTimeout = 20_000

                // The id is sent as "jogo_id", unlike the "id_jogo" used when loading. Times go as
                // typed, and coordinates go as raw strings.
                val json = JSONObject().apply {
                    put("token", token)
                    put("jogo_id", idJogo)
                    put("nome", nome)
                    put("tipo_jogo", tipoJogo)
                    put("data_inicio", dataApi)
                    put("hora_inicio", horaIni)
                    put("hora_fim", horaFim)
                    put("status", statusJogo)
                    put("endereco", endereco)
                    put("local_nome", localNome)
                    put("latitude", latS)
                    put("longitude", lngS)
                }

                // The finally block disconnects even when writing or reading throws. That
                // exception then reaches the outer catch.
                val (code, rawBody) = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }

                    conn.responseCode to HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    conn.disconnect()
                }

                // The loading bar and button are reset before the outcome is known. After an error
                // the user can retry, and on success the activity finishes anyway.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_jogo_loading).visibility = View.GONE
                    findViewById<Button>(R.id.criar_jogo_btn_submit).isEnabled = true
                }

                val trimmed = rawBody.trim()
                // A JSON body decides the outcome by "ok". Any other body falls back to the HTTP
                // status: for example, an empty 204 counts as saved, while an HTML 500 shows the
                // code.
                if (trimmed.startsWith("{")) {
                    val root = JSONObject(trimmed)
                    runOnUiThread {
                        if (root.optBoolean("ok", false)) {
                            Toast.makeText(
                                this,
                                getString(R.string.gm_jogo_updated),
                                Toast.LENGTH_SHORT,
                            ).show()
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            Toast.makeText(
                                this,
                                root.optString("erro", "Erro ao guardar."),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                } else {
                    runOnUiThread {
                        if (code in 200..299) {
                            Toast.makeText(
                                this,
                                getString(R.string.gm_jogo_updated),
                                Toast.LENGTH_SHORT,
                            ).show()
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            Toast.makeText(
                                this,
                                getString(R.string.gm_erro_ao_guardar_c_digo_code, code),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Unlike a load failure, a save failure keeps the screen open. The button is
                // enabled again here because the reset at 301 may not have run.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.criar_jogo_loading).visibility = View.GONE
                    findViewById<Button>(R.id.criar_jogo_btn_submit).isEnabled = true
                    Toast.makeText(this, e.message ?: "Erro de rede.", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * Turns dd/MM/yyyy into yyyy-MM-dd, returning null for the wrong shape. The month must be in
     * 1..12 and the day in 1..31. For example, "25/12/2024" becomes "2024-12-25".
     */
    private fun converterDataParaApi(ddMmYyyy: String): String? {
        if (!ddMmYyyy.matches(Regex("\\d{2}/\\d{2}/\\d{4}"))) return null
        val (dd, mm, yyyy) = ddMmYyyy.split("/")
        val day = dd.toIntOrNull() ?: return null
        val month = mm.toIntOrNull() ?: return null
        val year = yyyy.toIntOrNull() ?: return null
        if (month !in 1..12 || day !in 1..31) return null
        return String.format("%04d-%02d-%02d", year, month, day)
    }

    /**
     * Returns minutes since midnight, or null. For example, "9:05" gives 9 * 60 + 5 = 545, while
     * "24:00" and "12:60" fail the range check.
     */
    private fun parseHora(hhMm: String): Int? {
        if (!hhMm.matches(Regex("\\d{1,2}:\\d{2}"))) return null
        val parts = hhMm.split(":")
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }
}
