/*
 * Lists a game's props in the shared section layout. The overrides give the base its title,
 * subtitle and endpoint, and renderConteudo shows a count and one row per prop.
 */
package com.lorrerel.app

import android.view.View
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

class GmPropsGmActivity : GmSecaoComJogoActivity() {
    override fun tituloBar() = getString(R.string.gm_map_layer_props)
    override fun subtitulo() = getString(R.string.gm_objetos_props_cadastrados_no_jogo)
    override fun apiPath() = "/api/props/listar_gm.php"

    override fun renderConteudo(json: JSONObject, @Suppress("UNUSED_PARAMETER") idJogo: Int) {
        val arr = json.optJSONArray("props") ?: JSONArray()
        // The count includes every array entry, even ones later skipped for not being objects.
        findViewById<TextView>(R.id.gm_secao_total).text = "${arr.length()} prop(s)"
        if (arr.length() == 0) {
            findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gm_secao_msg_lista).text =
                getString(R.string.gm_nenhum_prop_neste_jogo)
            return
        }
        findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.GONE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The name falls back to "identificador" when "nome" is absent, then to "Prop" when
            // both are absent.
            val nome = o.optString("nome", o.optString("identificador", "Prop"))
            val tipo = o.optString("tipo", "—")
            val pid = o.optInt("id", 0)
            // Row example: tipo "caixa" and id 7 give "Tipo: caixa · ID 7"; a missing id shows 0.
            addRow(nome, "Tipo: $tipo · ID $pid")
        }
    }
}
