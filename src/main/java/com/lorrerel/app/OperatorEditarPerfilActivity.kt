/*
 * Lets an operator load and edit their profile: the current values come from the server into seven
 * text fields, and the user's edits are checked locally and sent back. Both requests run on a
 * plain background Thread and POST a JSON object carrying the stored session token. Every outcome
 * goes back through runOnUiThread, where the progress bar is hidden and either the form or a toast
 * is updated. The session check in onCreate must pass before either request can start, and a
 * successful save closes the screen with RESULT_OK.
 */
package com.lorrerel.app

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import org.json.JSONException
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class OperatorEditarPerfilActivity : HavokBaseActivity() {

    /**
     * A missing key yields an empty string, so an absent profile field shows blank instead of
     * throwing.
     */
    private fun optText(json: JSONObject, key: String): String = json.optString(key, "")

    /**
     * The save request sends these same key names back, so nome fills the civil-name field and
     * nome_operador fills the operator-name field.
     */
    private fun preencherFormulario(json: JSONObject) {
        findViewById<EditText>(R.id.editar_perfil_nome_civil).setText(optText(json, "nome"))
        findViewById<EditText>(R.id.editar_perfil_apelido).setText(optText(json, "apelido"))
        findViewById<EditText>(R.id.editar_perfil_nome).setText(optText(json, "nome_operador"))
        findViewById<EditText>(R.id.editar_perfil_funcao).setText(optText(json, "funcao_cargo"))
        findViewById<EditText>(R.id.editar_perfil_especialidade).setText(optText(json, "especialidade"))
        findViewById<EditText>(R.id.editar_perfil_equipe).setText(optText(json, "equipe"))
        findViewById<EditText>(R.id.editar_perfil_email).setText(optText(json, "email"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operator_editar_perfil)

        val prefs = getSharedPreferences("havok", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        // A missing id reads as 0 and fails the check below; the id is used only for that check
        // and is never sent, since both requests carry only the token.
        val usuarioId = prefs.getInt("usuario_id", 0)

        findViewById<ImageButton>(R.id.editar_perfil_back).setOnClickListener { finish() }

        // Neither request can be made without a session, so the screen closes after the toast, and
        // the return skips all further setup.
        if (token == null || usuarioId <= 0) {
            Toast.makeText(this, getString(R.string.operador_edit_perfil_session_invalid), Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Shown before the thread starts; every exit of the load thread hides it again.
        findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.VISIBLE
        // Network I/O cannot run on the main thread; inside this lambda, this still refers to the
        // activity.
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this)
                val url = URL("$base/api/perfil/obter_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.doOutput = true
                // A stalled server times out after 15 s in either phase and lands in the generic
                // Exception branch.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val body = try {
                    // use closes the writer, which flushes the body and closes the request stream
                    // before the response is read; the writer uses the platform default charset,
                    // which is UTF-8 on Android, as the header declares.
                    OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                    // Reading the status line completes the exchange; the code is discarded, so
                    // the result below depends only on the body, even for an error status.
                    conn.responseCode
                    HavokHttp.readResponseBodyUtf8(conn)
                } finally {
                    // Runs whether or not the write or read threw; any exception still reaches the
                    // catch blocks below.
                    conn.disconnect()
                }
                val raw = body.trim()

                // An empty body, or one starting with < such as an HTML error page, is never
                // parsed and gets the invalid-response toast.
                if (raw.isEmpty() || raw.startsWith("<")) {
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                        Toast.makeText(
                            this@OperatorEditarPerfilActivity,
                            getString(R.string.operador_edit_perfil_invalid_response),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return@Thread
                }

                // Malformed text throws JSONException, which the first catch handles; a missing ok
                // counts as failure.
                val json = JSONObject(raw)
                val obterOk = json.optBoolean("ok", false)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                    if (obterOk) preencherFormulario(json)
                    else Toast.makeText(
                        this@OperatorEditarPerfilActivity,
                        getString(R.string.operador_edit_perfil_load_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: JSONException) {
                // This catch must stay ahead of the Exception catch, because JSONException is its
                // subclass and would otherwise never reach here.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                    Toast.makeText(
                        this@OperatorEditarPerfilActivity,
                        getString(R.string.operador_edit_perfil_invalid_response),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Timeouts, unreachable hosts or a malformed URL built from the base address end
                // here, with their own load-error message.
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                    Toast.makeText(
                        this@OperatorEditarPerfilActivity,
                        getString(R.string.operador_perfil_load_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }.start()

        // Validation runs on the main thread before any request; each failed rule shows its toast
        // and returns without touching the button or the progress bar.
        findViewById<Button>(R.id.editar_perfil_salvar).setOnClickListener {
            val nomeCivil = findViewById<EditText>(R.id.editar_perfil_nome_civil).text.toString().trim()
            val apelido = findViewById<EditText>(R.id.editar_perfil_apelido).text.toString().trim()
            val nomeOp = findViewById<EditText>(R.id.editar_perfil_nome).text.toString().trim()
            val funcao = findViewById<EditText>(R.id.editar_perfil_funcao).text.toString().trim()
            val especialidade = findViewById<EditText>(R.id.editar_perfil_especialidade).text.toString().trim()
            val equipe = findViewById<EditText>(R.id.editar_perfil_equipe).text.toString().trim()
            val email = findViewById<EditText>(R.id.editar_perfil_email).text.toString().trim()
            // The trimmed length is checked, so " A " becomes "A" with length 1 and is rejected,
            // while "Al" passes.
            if (nomeCivil.length < 2) {
                Toast.makeText(this, getString(R.string.operador_edit_perfil_name_short), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Operator name, role and specialty are required; nickname and team may be empty.
            if (nomeOp.isEmpty() || funcao.isEmpty() || especialidade.isEmpty()) {
                Toast.makeText(this, getString(R.string.operador_edit_perfil_required_fields), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Email is optional, but any non-empty value must match the platform EMAIL_ADDRESS
            // pattern; "abc@", for example, is rejected.
            if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.operador_edit_perfil_email_invalid), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.VISIBLE
            // it is the save button; disabling it blocks a second submit while this request runs,
            // and every outcome below enables it again.
            it.isEnabled = false

            // This Runnable lambda has no parameter, so it inside refers to the button captured
            // from the click listener.
            Thread {
                try {
                    val base = ApiConfig.getBaseUrl(this)
                    val url = URL("$base/api/perfil/salvar_edicao_operador_app.php")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.doOutput = true
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    // The keys mirror those read by preencherFormulario, so a loaded value that
                    // was not edited goes back unchanged; empty optional fields are sent as empty
                    // strings.
                    val body = JSONObject().apply {
                        put("token", token)
                        put("nome", nomeCivil)
                        put("apelido", apelido)
                        put("nome_operador", nomeOp)
                        put("funcao_cargo", funcao)
                        put("especialidade", especialidade)
                        put("equipe", equipe)
                        put("email", email)
                    }
                    val (code, resBody) = try {
                        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                        conn.responseCode to HavokHttp.readResponseBodyUtf8(conn)
                    } finally {
                        conn.disconnect()
                    }
                    val txt = resBody.trim()

                    // For an unusable body, a status outside 200..299 gives the formatted code
                    // message, so a 502 is shown with 502, while a 200 with an empty body gives
                    // the invalid-response message.
                    if (txt.isEmpty() || txt.startsWith("<")) {
                        runOnUiThread {
                            findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                            it.isEnabled = true
                            val msg = when {
                                code !in 200..299 -> getString(R.string.operador_edit_perfil_connection_code, code)
                                else -> getString(R.string.operador_edit_perfil_invalid_response)
                            }
                            Toast.makeText(this@OperatorEditarPerfilActivity, msg, Toast.LENGTH_LONG).show()
                        }
                        return@Thread
                    }

                    val response = JSONObject(txt)
                    val salvarOk = response.optBoolean("ok", false)
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                        it.isEnabled = true
                        if (salvarOk) {
                            Toast.makeText(
                                this@OperatorEditarPerfilActivity,
                                getString(R.string.operador_edit_perfil_updated),
                                Toast.LENGTH_SHORT
                            ).show()
                            // RESULT_OK tells the launching screen that the profile changed before
                            // this one closes.
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            // Without an erro key, the local save-error text is used instead, and
                            // it also passes through the mapping below.
                            val err = response.optString("erro", getString(R.string.operador_edit_perfil_save_error))
                            // Known codes map to localized strings; any other code is shown with
                            // its underscores turned into spaces, so A_B becomes "A B".
                            val msg = when (err) {
                                "EMAIL_EM_USO" -> getString(R.string.operador_edit_perfil_email_in_use)
                                "EMAIL_INVALIDO" -> getString(R.string.operador_edit_perfil_email_invalid)
                                "NOME_CURTO" -> getString(R.string.operador_edit_perfil_name_short)
                                "CAMPOS_OBRIGATORIOS" -> getString(R.string.operador_edit_perfil_required_code)
                                else -> err.replace("_", " ")
                            }
                            Toast.makeText(this@OperatorEditarPerfilActivity, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: JSONException) {
                    // This catch is placed before the Exception catch for the same subclass reason
                    // as in the load thread.
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                        it.isEnabled = true
                        Toast.makeText(
                            this@OperatorEditarPerfilActivity,
                            getString(R.string.operador_edit_perfil_invalid_response),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {
                    // Timeouts and connection errors end here; the form keeps the user's input, so
                    // they can retry.
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.editar_perfil_loading).visibility = View.GONE
                        it.isEnabled = true
                        Toast.makeText(
                            this@OperatorEditarPerfilActivity,
                            getString(R.string.operador_edit_perfil_network),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }.start()
        }
    }
}
