/*
 * Shows a game's XP ranking in the shared section layout. The overrides give title, subtitle and
 * endpoint, and renderConteudo writes the entry count and one row per ranked player.
 */
package com.lorrerel.app

import android.view.View
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

class GmRankingActivity : GmSecaoComJogoActivity() {
    override fun tituloBar() = getString(R.string.gm_ranking)
    override fun subtitulo() = getString(R.string.gm_classifica_o_por_xp_no_jogo)
    override fun apiPath() = "/api/ranking/listar_por_jogo.php"

    override fun renderConteudo(json: JSONObject, @Suppress("UNUSED_PARAMETER") idJogo: Int) {
        val arr = json.optJSONArray("ranking") ?: JSONArray()
        findViewById<TextView>(R.id.gm_secao_total).text = "${arr.length()} no ranking"
        // An empty ranking shows the list message and adds no rows.
        if (arr.length() == 0) {
            findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gm_secao_msg_lista).text =
                getString(R.string.gm_sem_dados_de_ranking)
            return
        }
        findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.GONE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Without "posicao" the rank falls back to the 1-based array index, so the third entry
            // shows "#3".
            val pos = o.optInt("posicao", i + 1)
            val nome = o.optString("nome", "—")
            val pontos = o.optString("pontos", "0")
            val nivel = o.optString("nivel", "1")
            val ex = o.optString("exercito", "")
            // For example, pontos "850", nivel "4" and exercito "Verde" produce "850 pts · Nv 4 ·
            // Verde"; points and level are read as strings with defaults "0" and "1".
            addRow("#$pos $nome", "$pontos pts · Nv $nivel · $ex")
        }
    }
}
