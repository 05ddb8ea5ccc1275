/*
 * Shows a game's active weather events as list rows. It supplies the parent section screen's
 * hooks: a title, a subtitle, an endpoint path and a renderer for the parsed response.
 */
package com.lorrerel.app

import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class GmClimaGmActivity : GmSecaoComJogoActivity() {
    override fun tituloBar(): String = getString(R.string.gm_common_climate_link)
    override fun subtitulo(): String = getString(R.string.gm_eventos_ativos_do_jogo_clima_zonas)
    override fun apiPath(): String = "/api/clima/listar_eventos.php"

    override fun renderConteudo(json: JSONObject, idJogo: Int) {
        // A missing "eventos" array is treated as empty, so the screen shows "0 evento(s)" and the
        // empty-list message instead of failing.
        val arr = json.optJSONArray("eventos") ?: JSONArray()
        findViewById<TextView>(R.id.gm_secao_total).text = "${arr.length()} evento(s)"
        if (arr.length() == 0) {
            findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gm_secao_msg_lista).text = getString(R.string.gm_nenhum_evento_ativo)
            return
        }
        // Hides the empty-list message, which the empty branch above may have made visible on an
        // earlier render.
        findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.GONE
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so fewer rows than the count shown can
            // appear.
            val o = arr.optJSONObject(i) ?: continue
            addRow(
                o.optString("tipo_evento", "Evento") + " · " + o.optString("status", ""),
                o.optString("tipo_clima", "") + " · raio " + o.optString("raio_metros", "—") + " m",
            )
        }
    }
}
