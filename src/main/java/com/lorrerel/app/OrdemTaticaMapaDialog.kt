package com.lorrerel.app

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import java.util.Locale

import org.json.JSONObject

/**
 * Popup of a tactical order that arrived through mapa_alertas while the map is open.
 */
object OrdemTaticaMapaDialog {

    fun show(activity: Activity, ordem: JSONObject, meuSquad: JSONObject?) {
        if (activity.isFinishing || activity.isDestroyed) return
        val linhas = mutableListOf<String>()
        val texto = ordem.optString("texto", "").trim()
        if (texto.isNotEmpty()) linhas.add(texto)
        val tipo = ordem.optString("tipo_ordem_rapida", "").replace("_", " ")
        if (tipo.isNotBlank()) linhas.add("Tipo: $tipo")
        val prioridade = ordem.optString("prioridade", "")
        if (prioridade.isNotBlank()) linhas.add("Prioridade: $prioridade")
        val quadrante = ordem.optString("quadrante", "")
        if (quadrante.isNotBlank()) linhas.add("Quadrante: $quadrante")
        val idMissao = ordem.optInt("id_missao", 0)
        if (idMissao > 0) linhas.add("Missão: #$idMissao")
        val lat = if (ordem.has("lat") && !ordem.isNull("lat")) ordem.optDouble("lat", Double.NaN) else Double.NaN
        val lng = if (ordem.has("lng") && !ordem.isNull("lng")) ordem.optDouble("lng", Double.NaN) else Double.NaN
        if (!lat.isNaN() && !lng.isNaN()) linhas.add("Ponto: ${"%.5f".format(Locale.US, lat)}, ${"%.5f".format(Locale.US, lng)}")
        val squadNome = meuSquad?.optString("nome", "").orEmpty()
        if (squadNome.isNotBlank()) linhas.add("Squad: $squadNome")
        linhas.add("De: ${ordem.optString("remetente_nome", "Comando")}")
        AlertDialog.Builder(activity)
            .setTitle("Nova ordem tática")
            .setMessage(linhas.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .showWithHavokMapStyle()
    }
}
