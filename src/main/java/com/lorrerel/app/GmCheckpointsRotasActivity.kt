/*
 * Lists the checkpoints of the map tied to the game, one row per entry showing its name, order and
 * line id. The class provides the title, subtitle and API path to GmSecaoComJogoActivity and
 * renders the parsed reply it receives.
 */
package com.lorrerel.app

import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** GM — checkpoints_listar.php (mapa vinculado ao jogo). */
class GmCheckpointsRotasActivity : GmSecaoComJogoActivity() {
    override fun tituloBar() = getString(R.string.gm_checkpoints_rotas)
    override fun subtitulo() = getString(R.string.gm_pontos_do_mapa_vinculados_ao_jogo)
    override fun apiPath() = "/api/mapa/checkpoints_listar.php"

    override fun renderConteudo(json: JSONObject, idJogo: Int) {
        // A missing array is treated as empty, which shows "0 checkpoint(s)" and the no-checkpoint
        // message.
        val cp = json.optJSONArray("checkpoints") ?: JSONArray()
        findViewById<TextView>(R.id.gm_secao_total).text = "${cp.length()} checkpoint(s)"
        if (cp.length() == 0) {
            findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.VISIBLE
            findViewById<TextView>(R.id.gm_secao_msg_lista).text = getString(R.string.gm_nenhum_checkpoint)
            return
        }
        findViewById<TextView>(R.id.gm_secao_msg_lista).visibility = View.GONE
        for (i in 0 until cp.length()) {
            // Entries that are not objects are skipped, but they still count in the total shown
            // above.
            val o = cp.optJSONObject(i) ?: continue
            val nome = o.optString("nome", "Checkpoint")
            val ord = o.optString("ordem", "—")
            val lin = o.optString("id_linha", "—")
            addRow(nome, "Ordem $ord · linha $lin")
        }
    }
}
