/*
 * Collects a new game's details from a form, checks them locally and posts them as JSON. onCreate
 * sets up two spinners whose labels map by position to the API codes in tipoValores and
 * statusValores. It also wires date and time pickers that write dd/MM/yyyy and HH:mm text back
 * into their fields. enviarFormulario reads every field, converts the date with
 * converterDataParaApi, compares the times through parseHora and then sends the request on a
 * background thread. All UI updates return to the main thread, and on success the screen sets
 * RESULT_OK and closes.
 */
package com.lorrerel.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/**
 * Tela GM: criação de novo jogo via /api/jogo/criar_jogo_app.php.
 */
class GmCriarJogoActivity : HavokBaseActivity() {

    /**
     * Position i of the type spinner's labels maps to tipoValores[i], so both arrays must keep the
     * same order and length.
     */
    private val tipoValores = arrayOf("paintball", "airsoft")
    /**
     * The status spinner follows the same positional rule, so "Ativo" at position 1 sends "ativo".
     */
    private val statusValores = arrayOf("planejado", "ativo", "finalizado", "cancelado")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_criar_jogo)

        findViewById<ImageButton>(R.id.criar_jogo_back).setOnClickListener { finish() }

        val spTipo = findViewById<Spinner>(R.id.criar_jogo_tipo)
        spTipo.adapter = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            arrayOf("Paintball Milsim", "Airsoft Milsim")
        ).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        // Index 0 preselects the same code that enviarFormulario uses as its fallback.
        spTipo.setSelection(0)

        val spStatus = findViewById<Spinner>(R.id.criar_jogo_status)
        spStatus.adapter = ArrayAdapter(
            this,
            R.layout.spinner_item_havok,
            arrayOf("Planejado", "Ativo", "Finalizado", "Cancelado")
        ).apply { setDropDownViewResource(R.layout.spinner_dropdown_item_havok) }
        spStatus.setSelection(0)

        val etData = findViewById<EditText>(R.id.criar_jogo_data)
        etData.setOnClickListener { mostrarSeletorData(etData) }

        findViewById<EditText>(R.id.criar_jogo_hora_inicio).setOnClickListener { mostrarSeletorHora(it as EditText) }
        findViewById<EditText>(R.id.criar_jogo_hora_fim).setOnClickListener { mostrarSeletorHora(it as EditText) }

        findViewById<Button>(R.id.criar_jogo_btn_submit).setOnClickListener { enviarFormulario() }
    }

    /**
     * Opens the picker at the field's current date when it holds dd/MM/yyyy, and at today
     * otherwise.
     */
    private fun mostrarSeletorData(ed: EditText) {
        val cal = Calendar.getInstance()
        val parts = ed.text.toString().trim().let {
            if (Regex("\\d{2}/\\d{2}/\\d{4}").matches(it)) it.split("/") else listOf()
        }
        if (parts.size == 3) {
            val y = parts[2].toIntOrNull() ?: cal.get(Calendar.YEAR)
            // Calendar months are zero-based, so a typed "05" becomes 4.
            val m = (parts[1].toIntOrNull() ?: cal.get(Calendar.MONTH)) - 1
            val d = parts[0].toIntOrNull() ?: cal.get(Calendar.DAY_OF_MONTH)
            // The Calendar is lenient by default, so an impossible date such as 31/02/2024 rolls
            // over to 2 March 2024 before the picker opens.
            cal.set(y, m, d)
        }
        DatePickerDialog(
            this,
            { _, year, month, day ->
                ed.setText(String.format("%02d/%02d/%04d", day, month + 1, year))
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * The picker starts at 08:00 when the field is empty or not in H:MM or HH:MM form, and it runs
     * in 24-hour mode.
     */
    private fun mostrarSeletorHora(ed: EditText) {
        var h = 8
        var min = 0
        val t = ed.text.toString().trim()
        if (Regex("\\d{1,2}:\\d{2}").matches(t)) {
            val parts = t.split(":")
            h = parts[0].toIntOrNull() ?: h
            min = parts[1].toIntOrNull() ?: min
        }
        TimePickerDialog(
            this,
            { _, hour, minute ->
                ed.setText(String.format("%02d:%02d", hour, minute))
            },
            h,
            min,
            true
        ).show()
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a single toast. Only after
     * every check passes and a token is found does the button get disabled and the request start.
     */
    private fun enviarFormulario() {
        val nome = findViewById<EditText>(R.id.criar_jogo_nome).text.toString().trim()
        val dataBr = findViewById<EditText>(R.id.criar_jogo_data).text.toString().trim()
        val horaIni = findViewById<EditText>(R.id.criar_jogo_hora_inicio).text.toString().trim()
        val horaFim = findViewById<EditText>(R.id.criar_jogo_hora_fim).text.toString().trim()
        val endereco = findViewById<EditText>(R.id.criar_jogo_endereco).text.toString().trim()
        val localNome = findViewById<EditText>(R.id.criar_jogo_local_nome).text.toString().trim()
        val lat = findViewById<EditText>(R.id.criar_jogo_latitude).text.toString().trim()
        val lng = findViewById<EditText>(R.id.criar_jogo_longitude).text.toString().trim()

        if (nome.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_jogo_name_required), Toast.LENGTH_SHORT).show()
            return
        }
        if (dataBr.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_informe_a_data_do_jogo), Toast.LENGTH_SHORT).show()
            return
        }
        if (horaIni.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_informe_o_horario_de_inicio), Toast.LENGTH_SHORT).show()
            return
        }
        if (horaFim.isEmpty()) {
            Toast.makeText(this, getString(R.string.gm_informe_o_horario_de_termino), Toast.LENGTH_SHORT).show()
            return
        }

        // Produces yyyy-MM-dd, or null when the text fails the format or range checks.
        val dataInicioApi = converterDataParaApi(dataBr)
        if (dataInicioApi == null) {
            Toast.makeText(this, getString(R.string.gm_jogo_date_invalid), Toast.LENGTH_SHORT).show()
            return
        }

        val minIni = parseHora(horaIni)
        val minFim = parseHora(horaFim)
        if (minIni == null || minFim == null) {
            Toast.makeText(this, getString(R.string.gm_horarios_invalidos_use_hhmm), Toast.LENGTH_SHORT).show()
            return
        }
        // Times are compared as minutes since midnight, so a game cannot cross midnight. For
        // example, 22:00 to 01:00 gives 1320 against 60 and is rejected, and equal times are
        // rejected too.
        if (minFim <= minIni) {
            Toast.makeText(this, getString(R.string.gm_jogo_end_before_start), Toast.LENGTH_SHORT).show()
            return
        }

        // If nothing is selected, the spinner returns position -1, which falls back to the first
        // code.
        val tipo = findViewById<Spinner>(R.id.criar_jogo_tipo).selectedItemPosition.let { pos ->
            if (pos in tipoValores.indices) tipoValores[pos] else "paintball"
        }
        val status = findViewById<Spinner>(R.id.criar_jogo_status).selectedItemPosition.let { pos ->
            if (pos in statusValores.indices) statusValores[pos] else "planejado"
        }

        // A missing or empty token stops the method before any network work starts.
        val token = getSharedPreferences("havok", Context.MODE_PRIVATE).getString("token", null)
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.gm_common_session_invalid_login), Toast.LENGTH_SHORT).show()
            return
        }

        val loading = findViewById<ProgressBar>(R.id.criar_jogo_loading)
        val btn = findViewById<Button>(R.id.criar_jogo_btn_submit)
        // The button stays disabled until a response or an error comes back, so repeated taps
        // cannot send the form twice in the meantime.
        loading.visibility = View.VISIBLE
        btn.isEnabled = false

        // The request runs off the main thread because Android throws NetworkOnMainThreadException
        // for network calls made on it.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/jogo/criar_jogo_app.php")
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                val body = JSONObject().apply {
                    put("token", token)
                    put("nome", nome)
                    put("tipo_jogo", tipo)
                    put("data_inicio", dataInicioApi)
                    put("hora_inicio", horaIni)
                    put("hora_fim", horaFim)
                    put("status", status)
                    put("endereco", endereco)
                    put("local_nome", localNome)
                    // Latitude and longitude are sent as the raw field text, possibly empty, not
                    // as parsed numbers.
                    put("latitude", lat)
                    put("longitude", lng)
                }
                // The body is written first and the status read after it. A 2xx reply reads
                // inputStream; any other reads errorStream, and if that is null the body becomes
                // empty. disconnect runs even when writing or reading throws, and the exception
                // then reaches the outer catch.
                val (code, resposta) = try {
                    OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

                    val code = conn.responseCode
                    code to if (code in 200..299) {
                        conn.inputStream.bufferedReader().readText()
                    } else conn.errorStream?.bufferedReader()?.readText().orEmpty()
                } finally {
                    conn.disconnect()
                }

                // The loading state is reset before the body is inspected, so it is already
                // cleared in every branch that follows.
                runOnUiThread {
                    loading.visibility = View.GONE
                    btn.isEnabled = true
                }

                // A blank body, or one starting with "<", is treated as not JSON. The message then
                // depends on the code: 404 suggests the base URL lacks a subfolder, 2xx reports an
                // invalid reply, and any other code is shown to the user.
                if (resposta.isNullOrBlank() || resposta.trim().startsWith("<")) {
                    runOnUiThread {
                        val msg = when (code) {
                            404 -> "URL do servidor pode estar incompleta. Ex.: se o projeto está em uma subpasta (XAMPP: htdocs/lorrerel), use http://SEU_IP/lorrerel"
                            in 200..299 -> "Resposta inválida."
                            else -> "Erro na conexão (código $code). Verifique a URL em Configurar servidor na tela de Login."
                        }
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    }
                    // Leaves only the thread's lambda; nothing more is sent to the UI.
                    return@Thread
                }

                // Text that is neither blank, nor starting with "<", nor valid JSON makes this
                // throw, and the catch below then shows the connection-failure toast.
                val json = JSONObject(resposta)
                val ok = json.optBoolean("ok", false)
                runOnUiThread {
                    if (ok) {
                        Toast.makeText(this, getString(R.string.gm_jogo_created_ok), Toast.LENGTH_SHORT).show()
                        // RESULT_OK tells the calling screen that a game was created.
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        // Shows the server's "erro" text when present and a fixed message
                        // otherwise.
                        val erro = json.optString("erro", "Erro ao criar jogo.")
                        Toast.makeText(this, erro, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (_: Exception) {
                // Any exception, whether a timeout, an I/O failure or a JSON parse error,
                // re-enables the button and shows a generic toast.
                runOnUiThread {
                    loading.visibility = View.GONE
                    btn.isEnabled = true
                    Toast.makeText(
                        this,
                        "Falha na conexão. Verifique sua conexão.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Example: "07/03/2025" becomes "2025-03-07". Only month 1..12 and day 1..31 are checked, not
     * the length of each month, so "31/02/2025" is returned as "2025-02-31".
     */
    private fun converterDataParaApi(ddMmYyyy: String): String? {
        if (!Regex("\\d{2}/\\d{2}/\\d{4}").matches(ddMmYyyy)) return null
        val p = ddMmYyyy.split("/")
        val d = p[0].toIntOrNull() ?: return null
        val m = p[1].toIntOrNull() ?: return null
        val y = p[2].toIntOrNull() ?: return null
        if (m !in 1..12 || d !in 1..31) return null
        return String.format("%04d-%02d-%02d", y, m, d)
    }

    /**
     * Returns minutes since midnight. For example, "9:05" gives 545, while "24:00" or "12:60"
     * gives null.
     */
    private fun parseHora(hhMm: String): Int? {
        if (!Regex("\\d{1,2}:\\d{2}").matches(hhMm)) return null
        val p = hhMm.split(":")
        val h = p[0].toIntOrNull() ?: return null
        val m = p[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }
}
