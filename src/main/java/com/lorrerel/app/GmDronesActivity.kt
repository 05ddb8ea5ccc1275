/*
 * Lists a game's active drone sessions through the parent section screen's hooks. Each row shows a
 * session's drone name, start time and raw GPS coordinates.
 */
package com.lorrerel.app

import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import android.view.View

class GmDronesActivity : GmSecaoComJogoActivity() {
    override fun tituloBar(): String = getString(R.string.gm_drones)
    override fun subtitulo(): String = getString(R.string.gm_sess_es_de_drone_ativas)
    override fun apiPath(): String = "/api/gm/drone_sessoes_ativas.php"

    /**
     * Accepts every response as successful without reading any flag in it. A response without a
     * "sessoes" array then renders as an empty list.
     */
    override fun extrairOk(json: JSONObject): Boolean = true

    override fun renderConteudo(json: JSONObject, idJogo: Int) {
        val arr = json.optJSONArray("sessoes") ?: JSONArray()
        // The count includes every array entry, even entries later skipped because they are not
        // objects.
        findViewById<TextView>(R.id.gm_secao_total).text = "${arr.length()} sessão(ões)"
        if (arr.length() == 0) {
            findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gm_secao_msg_lista).text =
                getString(R.string.gm_nenhuma_sess_o_ativa_ou_tabelas_de_drone_indispo)
            return
        }
        findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.GONE
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // opt returns the raw value or null, and the template prints a missing coordinate as
            // "null". For example, a session with no location shows "GPS: null , null".
            val lat = o.opt("lat")
            val lng = o.opt("lng")
            addRow(
                o.optString("drone_nome", "Drone"),
                "Início: " + o.optString("iniciada_em", "—") + " · GPS: $lat , $lng",
            )
        }
    }
}
