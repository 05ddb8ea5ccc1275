/*
 * Collects the rest of a user's profile (blood type, birth date, emergency contact, team, role,
 * country, tax document, modality and address) and posts it as JSON, with the session token, to
 * the completar_cadastro endpoint. The country spinner sets the document hint and decides whether
 * the postal-code field is enabled. When that field is enabled, entering eight digits starts a
 * background GET to the CEP lookup endpoint, which fills street, district, city and state on the
 * UI thread. Saving runs salvarCadastro on a worker thread. On success, the "tipo" preference
 * picks the next home screen, and for "comando" with a game id a context sync must finish before
 * navigating. The "havok" SharedPreferences and lastCepConsultado are the state shared across
 * these callbacks.
 */
package com.lorrerel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

class CompleteCadastroActivity : AppCompatActivity() {

    /**
     * Digits of the last CEP sent to the lookup, used to skip a repeat query for the same value.
     * It is reset to empty whenever the field holds fewer than eight digits, so retyping the same
     * CEP queries again.
     */
    private var lastCepConsultado: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_cadastro)

        val tipoSanguineoSpinner = findViewById<Spinner>(R.id.complete_tipo_sanguineo)
        val dataNascimentoEditText = findViewById<EditText>(R.id.complete_data_nascimento)
        val contatoNomeEditText = findViewById<EditText>(R.id.complete_contato_nome)
        val contatoTelefoneEditText = findViewById<EditText>(R.id.complete_contato_tel)
        val equipeEditText = findViewById<EditText>(R.id.complete_equipe)
        val funcaoEditText = findViewById<EditText>(R.id.complete_funcao)
        val paisCadastroSpinner = findViewById<Spinner>(R.id.complete_pais_cadastro)
        val cpfEditText = findViewById<EditText>(R.id.complete_cpf)
        val cepEditText = findViewById<EditText>(R.id.complete_cep)
        val enderecoEditText = findViewById<EditText>(R.id.complete_endereco)
        val numeroEditText = findViewById<EditText>(R.id.complete_numero)
        val complementoEditText = findViewById<EditText>(R.id.complete_complemento)
        val bairroEditText = findViewById<EditText>(R.id.complete_bairro)
        val cidadeEditText = findViewById<EditText>(R.id.complete_cidade)
        val estadoEditText = findViewById<EditText>(R.id.complete_estado)
        val regiaoEditText = findViewById<EditText>(R.id.complete_regiao)
        val modalidadeSpinner = findViewById<Spinner>(R.id.complete_modalidade)
        val saveButton = findViewById<Button>(R.id.complete_save_btn)
        val statusText = findViewById<TextView>(R.id.complete_status)
        val authLogo = findViewById<ImageView>(R.id.auth_logo)
        val facebookIcon = findViewById<ImageView>(R.id.auth_facebook)
        val instagramIcon = findViewById<ImageView>(R.id.auth_instagram)
        LogoLoader.load(this, authLogo)
        facebookIcon.setOnClickListener {
            abrirLink("https://facebook.example/exampleteam?locale=pt_BR")
        }
        instagramIcon.setOnClickListener {
            abrirLink("https://instagram.example/exampleteam/")
        }

        val bloodTypes = resources.getStringArray(R.array.complete_blood_types)
        val bloodAdapter = ArrayAdapter(this, R.layout.spinner_item_havok, bloodTypes)
        bloodAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        tipoSanguineoSpinner.adapter = bloodAdapter

        val modalityLabels = resources.getStringArray(R.array.complete_modality_labels)
        // Modality values are looked up by spinner position, so the label array must list its
        // entries in this order. Position 0 maps to an empty string, which the save check rejects
        // as "not selected".
        val modalidadesVal = arrayOf("", "paintball", "airsoft")
        val modalidadeAdapter = ArrayAdapter(this, R.layout.spinner_item_havok, modalityLabels)
        modalidadeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        modalidadeSpinner.adapter = modalidadeAdapter

        // These three arrays are indexed by the same spinner position: labels are displayed, codes
        // are sent as pais_cadastro and hints go on the document field.
        val countryCodes = resources.getStringArray(R.array.complete_country_codes)
        val countryLabels = resources.getStringArray(R.array.complete_country_labels)
        val docHints = resources.getStringArray(R.array.complete_doc_hints)
        val paisAdapter = ArrayAdapter(this, R.layout.spinner_item_havok, countryLabels)
        paisAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_havok)
        paisCadastroSpinner.adapter = paisAdapter

        paisCadastroSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>, view: android.view.View?, position: Int, id: Long) {
                // Falls back to the generic CPF hint when the hint array has no entry at this
                // position.
                val hint = if (position in docHints.indices) docHints[position] else getString(R.string.complete_cpf_hint)
                cpfEditText.hint = hint
                // Each selection clears the document field, so a number typed for one country's
                // format is not carried over to another.
                cpfEditText.setText("")
                // An out-of-range position is treated as Brazil, the same default the save handler
                // uses.
                val country = if (position in countryCodes.indices) countryCodes[position] else "BR"
                val useViaCep = country == "BR"
                // Only Brazil enables the CEP field. For other countries, clearing it fires
                // afterTextChanged with zero digits, which also resets lastCepConsultado.
                cepEditText.isEnabled = useViaCep
                if (!useViaCep) {
                    cepEditText.setText("")
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>) {}
        }
        // Initial hint, set before any selection event, taken from the first entry or the generic
        // string if the array is empty.
        cpfEditText.hint = docHints.firstOrNull() ?: getString(R.string.complete_cpf_hint)

        // Autofill CEP -> endereço/bairro/cidade/estado
        cepEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Non-digits are stripped before counting, so "01310-100" becomes "01310100",
                // which has 8 digits and triggers a lookup.
                val raw = s?.toString()?.filter { it.isDigit() } ?: ""
                if (raw.length < 8) {
                    lastCepConsultado = ""
                    return
                }
                // More than eight digits never queries. Going 8 → 9 → 8 with the same digits
                // doesn't query again either, because nine digits leaves the memo untouched.
                if (raw.length != 8 || raw == lastCepConsultado) return
                // Recorded before the request starts, so a failed lookup is not retried until the
                // digit count drops below eight.
                lastCepConsultado = raw
                // Network I/O cannot run on the main thread, so the request runs on a new thread
                // and results are posted back with runOnUiThread.
                Thread {
                    try {
                        val baseUrl = ApiConfig.getBaseUrl(this@CompleteCadastroActivity)
                        val url = URL("$baseUrl/api/cep/consulta.php?cep=$raw")
                        val conn = (url.openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            connectTimeout = 8000
                            readTimeout = 8000
                        }
                        // The connection is disconnected in finally, even when reading the body
                        // throws.
                        val text = try {
                            HavokHttp.readResponseBodyUtf8(conn)
                        } finally {
                            conn.disconnect()
                        }
                        val obj = JSONObject(text)
                        // A response without ok=true leaves the address fields untouched.
                        if (!obj.optBoolean("ok", false)) return@Thread

                        // Overwrites whatever the user typed in these four fields. Keys missing
                        // from the response become empty strings.
                        runOnUiThread {
                            enderecoEditText.setText(obj.optString("logradouro", ""))
                            bairroEditText.setText(obj.optString("bairro", ""))
                            cidadeEditText.setText(obj.optString("localidade", ""))
                            estadoEditText.setText(obj.optString("uf", ""))
                        }
                    } catch (_: Exception) {
                        // silenciosamente ignora
                    }
                }.start()
            }
        })

        saveButton.setOnClickListener {
            // The token must be present and non-empty; otherwise the save stops with an
            // invalid-session message before any network call.
            val prefs = getSharedPreferences("havok", MODE_PRIVATE)
            val token = prefs.getString("token", null)
            if (token.isNullOrEmpty()) {
                statusText.text = getString(R.string.complete_invalid_session)
                return@setOnClickListener
            }

            // Position 0 of the blood-type spinner is treated as an unselected placeholder by the
            // check below.
            val selectedBlood = tipoSanguineoSpinner.selectedItem.toString()
            val selectedModalidade = if (modalidadeSpinner.selectedItemPosition in modalidadesVal.indices) {
                modalidadesVal[modalidadeSpinner.selectedItemPosition]
            } else {
                ""
            }
            if (tipoSanguineoSpinner.selectedItemPosition == 0 || selectedModalidade.isEmpty()) {
                statusText.text = getString(R.string.complete_select_blood_modality)
                return@setOnClickListener
            }

            statusText.text = getString(R.string.complete_saving)
            // Resolves the country code the same way the selection listener does, defaulting to
            // "BR".
            val selectedCountry = if (paisCadastroSpinner.selectedItemPosition in countryCodes.indices) {
                countryCodes[paisCadastroSpinner.selectedItemPosition]
            } else "BR"
            // salvarCadastro blocks on HTTP, so it runs on a worker thread and its (success,
            // message) pair is handled back on the UI thread.
            Thread {
                val result = salvarCadastro(
                    token = token,
                    tipoSanguineo = selectedBlood,
                    dataNascimento = dataNascimentoEditText.text.toString().trim(),
                    contatoNome = contatoNomeEditText.text.toString().trim(),
                    contatoTelefone = contatoTelefoneEditText.text.toString().trim(),
                    equipe = equipeEditText.text.toString().trim(),
                    funcao = funcaoEditText.text.toString().trim(),
                    paisCadastro = selectedCountry,
                    documentoFiscal = cpfEditText.text.toString().trim(),
                    modalidade = selectedModalidade,
                    cep = cepEditText.text.toString().trim(),
                    endereco = enderecoEditText.text.toString().trim(),
                    numero = numeroEditText.text.toString().trim(),
                    complemento = complementoEditText.text.toString().trim(),
                    bairro = bairroEditText.text.toString().trim(),
                    cidade = cidadeEditText.text.toString().trim(),
                    estado = estadoEditText.text.toString().trim(),
                    regiao = regiaoEditText.text.toString().trim()
                )

                runOnUiThread {
                    if (result.first) {
                        statusText.text = getString(R.string.complete_saved)
                        // "comando" opens ComandoHomeActivity and "staff" opens StaffHomeActivity.
                        // Any other value, including a missing one, opens OperatorHomeActivity.
                        val tipo = prefs.getString("tipo", "operador") ?: "operador"
                        val nextIntent = if (tipo == "comando") {
                            Intent(this, ComandoHomeActivity::class.java)
                        } else if (tipo == "staff") {
                            Intent(this, StaffHomeActivity::class.java)
                        } else {
                            Intent(this, OperatorHomeActivity::class.java)
                        }
                        if (tipo == "comando") {
                            // The sync is attempted only when a positive jogo_id and a non-empty
                            // token are stored; otherwise "comando" users navigate straight away.
                            val gid = prefs.getInt("jogo_id", 0)
                            val tk = prefs.getString("token", null) ?: ""
                            if (gid > 0 && tk.isNotEmpty()) {
                                statusText.text = getString(R.string.auth_shell_syncing_command)
                                // Navigation waits for the sync callback. A failure still
                                // navigates but first shows a toast: code "rede" shows the network
                                // message, and other codes are shown with underscores turned into
                                // spaces.
                                ComandoContextoAppSync.postEmBackground(this@CompleteCadastroActivity, tk, gid) { ok, code ->
                                    if (!ok) {
                                        val msg = if (code == "rede") {
                                            getString(R.string.auth_shell_network_misaligned)
                                        } else code.replace("_", " ")
                                        Toast.makeText(this@CompleteCadastroActivity, msg, Toast.LENGTH_LONG).show()
                                    }
                                    startActivity(nextIntent)
                                    finish()
                                }
                                // Returning here skips the immediate navigation below, so the next
                                // activity is not started twice.
                                return@runOnUiThread
                            }
                        }
                        startActivity(nextIntent)
                        finish()
                    } else {
                        // On failure the message already chosen by salvarCadastro is shown as-is.
                        statusText.text = result.second
                    }
                }
            }.start()
        }
    }

    /**
     * Sends every field as one JSON POST and reduces the outcome to a pair: (true, "OK") only when
     * the parsed response has ok=true. Otherwise the second value is a user-facing message mapped
     * from the server's erro code or from the exception type.
     */
    private fun salvarCadastro(
        token: String,
        tipoSanguineo: String,
        dataNascimento: String,
        contatoNome: String,
        contatoTelefone: String,
        equipe: String,
        funcao: String,
        paisCadastro: String,
        documentoFiscal: String,
        modalidade: String,
        cep: String,
        endereco: String,
        numero: String,
        complemento: String,
        bairro: String,
        cidade: String,
        estado: String,
        regiao: String
    ): Pair<Boolean, String> {
        try {
            val baseUrl = ApiConfig.getBaseUrl(this)
            val url = URL("$baseUrl/api/auth/completar_cadastro.php")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // Ten-second connect and read timeouts, longer than the eight seconds used for the CEP
            // lookup.
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            val body = JSONObject()
            body.put("token", token)
            body.put("tipo_sanguineo", tipoSanguineo)
            body.put("data_nascimento", dataNascimento)
            body.put("contato_emergencia_nome", contatoNome)
            body.put("contato_emergencia_telefone", contatoTelefone)
            body.put("equipe", equipe)
            body.put("funcao_cargo", funcao)
            body.put("pais_cadastro", paisCadastro)
            body.put("documento_fiscal", documentoFiscal)
            // The same document value is sent under both documento_fiscal and cpf.
            body.put("cpf", documentoFiscal)
            body.put("modalidade", modalidade)
            body.put("cep", cep)
            body.put("endereco", endereco)
            body.put("numero", numero)
            body.put("complemento", complemento)
            body.put("bairro", bairro)
            body.put("cidade", cidade)
            body.put("estado", estado)
            body.put("regiao", regiao)

            val text = try {
                // use closes the writer, which flushes the body before the response is read.
                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(body.toString())
                }

                // Reading responseCode completes the request; the value itself is not checked, and
                // the body is read regardless of status.
                conn.responseCode
                HavokHttp.readResponseBodyUtf8(conn)
            } finally {
                conn.disconnect()
            }

            // If the body can't be parsed into a JSON object, the readable form of the raw body
            // becomes the error message.
            val obj = parseJSONObjectLenient(text)
                ?: return Pair(false, humanReadableNonJsonBody(text))
            // A missing "ok" key counts as failure.
            if (!obj.optBoolean("ok", false)) {
                val errCode = obj.optString("erro", "")
                val errMsg = when (errCode) {
                    "CAMPOS_OBRIGATORIOS" -> {
                        // For missing fields the server's list is joined with ", ", so
                        // ["cpf","cep"] becomes "cpf, cep" inside the format string. An absent or
                        // empty list gives the generic message.
                        val missing = obj.optJSONArray("campos_faltando")
                        if (missing != null && missing.length() > 0) {
                            val fields = (0 until missing.length()).joinToString(", ") { missing.optString(it) }
                            getString(R.string.complete_err_missing_list, fields)
                        } else getString(R.string.complete_err_missing_fields)
                    }
                    "CPF_INVALIDO" -> getString(R.string.complete_err_invalid_cpf)
                    "CPF_DUPLICADO" -> getString(R.string.complete_err_cpf_duplicate)
                    "TAX_ID_DUPLICADO" -> getString(R.string.complete_err_tax_id_duplicate)
                    "TAX_ID_INVALIDO" -> getString(R.string.complete_err_invalid_tax_id)
                    "PAIS_INVALIDO" -> getString(R.string.complete_err_save_failed)
                    "ERRO_INTERNO" -> getString(R.string.register_err_internal)
                    "BANCO_DESATUALIZADO" -> getString(R.string.complete_err_db_outdated)
                    "TOKEN_INVALIDO" -> getString(R.string.complete_err_invalid_token)
                    else -> errCode.ifEmpty { getString(R.string.complete_err_save_failed) }
                }
                return Pair(false, errMsg)
            }

            return Pair(true, "OK")
        } catch (_: SocketTimeoutException) {
            return Pair(false, getString(R.string.complete_err_timeout))
        } catch (_: IOException) {
            return Pair(false, getString(R.string.auth_network_error))
        } catch (_: Exception) {
            // Any remaining exception, such as a JSON error, ends up here.
            return Pair(false, getString(R.string.complete_err_parse))
        }
    }

    private fun abrirLink(url: String) {
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
