/*
 * Fills the scoring section of a game screen. The overrides give the shared section base its
 * title, subtitle and endpoint, and the renderer shows the overall scoring status and one row per
 * operator.
 */
package com.lorrerel.app

import android.view.View
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

class GmPontuacaoActivity : GmSecaoComJogoActivity() {
    override fun tituloBar() = getString(R.string.gm_pontua_o)
    override fun subtitulo() = getString(R.string.gm_xp_n_vel_e_status_da_pontua_o)
    override fun apiPath() = "/api/gm/pontuacao_resumo_app.php"

    /**
     * The status text goes to the total view, defaulting to "—" when absent.
     */
    override fun renderConteudo(json: JSONObject, @Suppress("UNUSED_PARAMETER") idJogo: Int) {
        findViewById<TextView>(R.id.gm_secao_total).text =
            json.optString("status_pontuacao", "—")
        val arr = json.optJSONArray("operadores") ?: JSONArray()
        // With no operators the list message is shown and no rows are added; otherwise the message
        // is hidden.
        if (arr.length() == 0) {
            findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gm_secao_msg_lista).text =
                getString(R.string.gm_nenhum_operador_com_pontuacao)
            return
        }
        findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.GONE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val xp = o.optString("xp_total", "0")
            val nivel = o.optString("nivel", "1")
            val nome = o.optString("nome_operador", "—")
            val ex = o.optString("exercito", "")
            // Values are read as strings with defaults, e.g. xp "1200", nivel "3", exercito "Azul"
            // give "XP 1200 · Nível 3 · Azul"; a missing army leaves a trailing " · ".
            addRow(nome, "XP $xp · Nível $nivel · $ex")
        }
    }
}
