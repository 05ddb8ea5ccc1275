/*
 * Handles a staff entry link. It reads a token from the launching intent's query string and posts
 * it as JSON to the staff entry API on a background thread. The result is shown on the UI thread.
 * On success it saves a staff session in the "havok" preferences and moves to StaffHomeActivity
 * after a short pause. On failure it shows the error and reveals a button that opens the same link
 * in a browser. A missing or short token stops before any network call.
 */
package com.lorrerel.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class StaffEntrarActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_staff_entrar)

        val logo     = findViewById<ImageView>(R.id.staff_entrar_logo)
        val card     = findViewById<LinearLayout>(R.id.staff_entrar_card)
        val jogo     = findViewById<TextView>(R.id.staff_entrar_jogo)
        val jogoLabel = findViewById<TextView>(R.id.staff_entrar_jogo_label)
        val titulo   = findViewById<TextView>(R.id.staff_entrar_titulo)
        val btnApp   = findViewById<Button>(R.id.staff_entrar_btn_app)
        val btnWeb   = findViewById<Button>(R.id.staff_entrar_btn_web)
        val status   = findViewById<TextView>(R.id.staff_entrar_status)
        val progress = findViewById<ProgressBar>(R.id.staff_entrar_progress)

        LogoLoader.load(this, logo)

        // extrairToken returns null when there is no data URI, no token parameter, or a token
        // shorter than 16 characters.
        val token = extrairToken(intent)
        if (token.isNullOrEmpty()) {
            status.text = "Link inválido. Use o link ou QR Code que o GM enviou."
            status.setTextColor(0xFFFFB3B3.toInt())
            progress.visibility = View.GONE
            // Returning here leaves the card hidden and neither button gets a click listener.
            return
        }

        // Mostrar card de carregamento
        card.visibility = View.VISIBLE
        titulo.text = "VALIDANDO ACESSO..."
        progress.visibility = View.VISIBLE

        val activity = this
        // "Abrir no app" enters the staff home now; "Abrir no navegador" opens the same link on the web.
        btnApp.setOnClickListener { startActivity(Intent(activity, StaffHomeActivity::class.java)); finish() }
        btnWeb.setOnClickListener {
            // The selector limits resolution to a browser app, while the data URI still carries
            // the token to entrar.php.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${ApiConfig.getBaseUrl(activity)}/staff/entrar.php?token=$token"))
                .apply { selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER) })
        }
        // The request runs off the main thread. Any exception, such as a timeout, an I/O error or
        // a body that is not a JSON object, becomes null and is shown as a connection error.
        Thread {
            val json = try {
                val base = ApiConfig.getBaseUrl(activity)
                val url  = URL("$base/api/auth/staff_entrar_app.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod  = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout    = 10000
                HavokHttp.prepareJsonApiRequest(conn)
                conn.doOutput = true
                try {
                    OutputStreamWriter(conn.outputStream).use { osw ->
                        osw.write(JSONObject().put("token", token).toString())
                    }
                    // Reading responseCode forces the request to complete before the body is read.
                    // Its value is not checked, so a server error body is still parsed below.
                    conn.responseCode
                    // A blank body becomes "{}", which has no "ok" field, so it ends in the denied
                    // branch with the default message.
                    val body = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                    JSONObject(body.trim())
                } finally {
                    // Runs whether writing, reading or parsing succeeded or threw.
                    conn.disconnect()
                }
            } catch (e: Exception) {
                null
            }

            runOnUiThread {
                progress.visibility = View.GONE

                if (json == null) {
                    titulo.text = "ERRO DE CONEXÃO"
                    titulo.setTextColor(0xFFFFB3B3.toInt())
                    status.text = "Verifique sua conexão e tente novamente."
                    status.setTextColor(0xFFFFB3B3.toInt())
                    btnWeb.visibility = View.VISIBLE
                    return@runOnUiThread
                }

                // A missing "ok" field counts as false.
                if (json.optBoolean("ok", false)) {
                    val staffId = json.optInt("staff_id", 0)
                    val jogoId  = json.optInt("jogo_id", 0)
                    val nome    = json.optString("nome", "")
                    // A token returned by the server replaces the one from the link; otherwise the
                    // link token is kept. Missing ids are saved as 0, which StaffHomeActivity
                    // shows as having no game.
                    val tokenResp = json.optString("token", token)

                    // Salva sessão de staff
                    salvarSessaoStaff(tokenResp, staffId, jogoId)

                    if (!nome.isBlank()) {
                        jogo.text = nome
                        jogo.visibility = View.VISIBLE
                        jogoLabel.visibility = View.VISIBLE
                    }

                    titulo.text = "ACESSO LIBERADO"
                    titulo.setTextColor(0xFFA4C26A.toInt())
                    status.text = "Redirecionando..."
                    btnApp.visibility = View.VISIBLE

                    // The 800 ms pause lets the success state show briefly. btnApp is revealed so
                    // the user can skip the wait.
                    status.postDelayed({
                        startActivity(Intent(activity, StaffHomeActivity::class.java))
                        finish()
                    }, 800)

                } else {
                    // The server's "erro" text is shown as is. The default message is used only
                    // when that field is absent.
                    val erro = json.optString("erro", "Acesso inválido ou expirado.")
                    titulo.text = "ACESSO NEGADO"
                    titulo.setTextColor(0xFFFFB3B3.toInt())
                    status.text = erro
                    status.setTextColor(0xFFFFB3B3.toInt())
                    btnWeb.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun extrairToken(intent: Intent): String? {
        val data = intent.data ?: return null
        return data.getQueryParameter("token")?.takeIf { it.length >= 16 }
    }

    /**
     * Replaces any earlier session in the same preferences. tipo is set to "staff" and usuario_id
     * to 0. apply() updates the in-memory values at once, so the next activity reads them even
     * before the disk write finishes.
     */
    private fun salvarSessaoStaff(token: String, staffId: Int, jogoId: Int) {
        getSharedPreferences("havok", MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("tipo", "staff")
            .putInt("usuario_id", 0)
            .putInt("staff_id", staffId)
            .putInt("jogo_id", jogoId)
            .apply()
    }
}
