/*
 * Lists visitor records fetched from the server as one panel per visitor. Each panel shows a name
 * and a line with the game name and phone. There is no action button here; the one request posts
 * only the saved session token on a background thread and passes the reply to the shared trial-403
 * helper. The UI thread then either rebuilds the list or shows the server's error text.
 */
package com.lorrerel.app

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class GmVisitantesActivity : HavokBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gm_simple_list)
        findViewById<TextView>(R.id.simple_title).text = getString(R.string.gm_visitantes)
        findViewById<TextView>(R.id.simple_subtitle).text = getString(R.string.gm_registros_e_v_nculo_com_jogos)
        findViewById<ImageButton>(R.id.simple_back).setOnClickListener { finish() }
        // A Button is a TextView, so it can be looked up as one here; it is hidden because this
        // screen has no action.
        findViewById<TextView>(R.id.simple_btn_action).visibility = View.GONE
        carregar()
    }

    /**
     * Clears the list, fetches visitors and adds one panel per returned object, with the count or
     * the error shown in the message view.
     */
    private fun carregar() {
        val sp = getSharedPreferences("havok", MODE_PRIVATE)
        // Without a saved session token nothing is requested and the screen stays empty.
        val token = sp.getString("token", null) ?: return
        val loading = findViewById<ProgressBar>(R.id.simple_loading)
        loading.visibility = View.VISIBLE
        findViewById<TextView>(R.id.simple_msg).text = getString(R.string.gm_common_loading)
        findViewById<LinearLayout>(R.id.simple_lista_container).removeAllViews()
        Thread {
            try {
                val base = ApiConfig.getBaseUrl(this).trimEnd('/')
                val conn = (URL("$base/api/gm/visitantes_listar_app.php").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    doOutput = true
                    connectTimeout = 20000
                    readTimeout = 20000
                }
                // The body carries only the session token, and closing the writer sends it before
                // the status is read.
                OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("token", token).toString()) }
                val code = conn.responseCode
                // A blank reply becomes "{}", so it falls into the ok=false branch and shows
                // "Erro." instead of throwing.
                val raw = HavokHttp.readResponseBodyUtf8(conn).ifBlank { "{}" }
                conn.disconnect()
                // A true result from the helper ends the thread before parsing; the lambda it gets
                // hides the spinner.
                if (GamemasterRegraHelper.handleTrial403FromBackground(this, code, raw) {
                        findViewById<ProgressBar>(R.id.simple_loading).visibility = View.GONE
                    }) return@Thread
                // A non-JSON reply throws here and is reported by the catch below as a toast.
                val j = JSONObject(raw.trim())
                runOnUiThread {
                    loading.visibility = View.GONE
                    if (!j.optBoolean("ok", false)) {
                        findViewById<TextView>(R.id.simple_msg).text = j.optString("erro", "Erro.")
                        return@runOnUiThread
                    }
                    val arr = j.optJSONArray("visitantes") ?: JSONArray()
                    // The count comes from the raw array length, so entries skipped as non-objects
                    // are still counted.
                    findViewById<TextView>(R.id.simple_msg).text = "${arr.length()} visitante(s)."
                    val cont = findViewById<LinearLayout>(R.id.simple_lista_container)
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            setBackgroundResource(R.drawable.havok_panel_bg)
                            setPadding(12, 12, 12, 12)
                        }
                        row.addView(TextView(this).apply {
                            // The name falls back to the "apelido" value when the "nome" key is
                            // absent, and to an empty string when both are missing.
                            text = o.optString("nome", o.optString("apelido", ""))
                            setTextColor(ContextCompat.getColor(this@GmVisitantesActivity, R.color.havok_text))
                            textSize = 14f
                        })
                        row.addView(TextView(this).apply {
                            // Missing fields leave their parts empty, so a visitor with neither
                            // field shows "Jogo:  · ".
                            text = "Jogo: " + o.optString("jogo_nome", "") +
                                " · " + o.optString("telefone", "")
                            setTextColor(ContextCompat.getColor(this@GmVisitantesActivity, R.color.havok_text_muted))
                            textSize = 11f
                        })
                        cont.addView(row)
                    }
                }
            } catch (e: Exception) {
                // Any failure hides the spinner and toasts the exception message, falling back to
                // "Erro" when it has none.
                runOnUiThread {
                    loading.visibility = View.GONE
                    Toast.makeText(this, e.message ?: "Erro", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }
}
