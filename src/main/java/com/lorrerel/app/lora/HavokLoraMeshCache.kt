/*
 * Keeps the last device list from the API in memory, along with the caller's operator id and the
 * army id derived from that list, and turns it into map marker objects. updateFromApi replaces the
 * list, aplicarPosicaoMesh patches positions in place from mesh reports, and
 * toLocalizacoesJsonArray reads the result. Each method is synchronized on the object, so an
 * update and a read never interleave.
 */
package com.lorrerel.app.lora

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Cache em memória dos dispositivos LoRa (lista da API).
 * Outros operadores só entram nas localizações quando são do mesmo exército.
 */
object HavokLoraMeshCache {
    @Volatile
    private var meuOperadorId: Int = 0

    @Volatile
    private var meuExercitoId: Int = 0

    @Volatile
    private var dispositivos: JSONArray = JSONArray()

    @Synchronized
    fun updateFromApi(arr: JSONArray?, operadorId: Int) {
        meuOperadorId = operadorId
        // The army id is reset each time, so an operator missing from the new list leaves it at 0,
        // which turns off army filtering below.
        meuExercitoId = 0
        dispositivos = arr ?: JSONArray()
        for (i in 0 until dispositivos.length()) {
            val o = dispositivos.optJSONObject(i) ?: continue
            // The first matching entry decides the army.
            if (o.optInt("operador_id", 0) == operadorId) {
                meuExercitoId = o.optInt("exercito_id", 0)
                break
            }
        }
    }

    /** Converte o cache em lista de localizações de operadores para o mapa. */
    @Synchronized
    fun toLocalizacoesJsonArray(): JSONArray {
        val out = JSONArray()
        for (i in 0 until dispositivos.length()) {
            val o = dispositivos.optJSONObject(i) ?: continue
            val oid = o.optInt("operador_id", 0)
            if (oid <= 0) continue
            val dispEx = o.optInt("exercito_id", 0)
            val eMeu = oid == meuOperadorId
            // A device is skipped only when both army ids are known and differ. For example, with
            // my army 3, a device in army 5 is skipped, while a device in army 0 is kept.
            if (!eMeu && meuExercitoId > 0 && dispEx > 0 && dispEx != meuExercitoId) continue
            val lat = o.optDouble("ultima_lat", Double.NaN)
            val lng = o.optDouble("ultima_lng", Double.NaN)
            // Entries without a last known position are left out.
            if (lat.isNaN() || lng.isNaN()) continue
            val nome = when {
                // The operator's own marker gets an empty display name.
                eMeu -> ""
                else -> {
                    val ap = o.optString("apelido", "").trim()
                    val op = o.optString("operador_nome", "").trim()
                    when {
                        ap.isNotEmpty() -> ap
                        op.isNotEmpty() -> op
                        else -> "Operador (LoRa)"
                    }
                }
            }
            out.put(
                JSONObject().apply {
                    put("usuario_id", oid)
                    put("lat", lat)
                    put("lng", lng)
                    put("nome_exibicao", nome)
                    put("cor_marcador", "")
                    put("origem_lora", true)
                }
            )
        }
        return out
    }

    @Synchronized
    @Throws(JSONException::class)
    fun aplicarPosicaoMesh(operadorId: Int, lat: Double, lng: Double, bateria: Int?) {
        for (i in 0 until dispositivos.length()) {
            val o = dispositivos.optJSONObject(i) ?: continue
            if (o.optInt("operador_id", 0) != operadorId) continue
            // This mutates the object inside the cached array, so the next toLocalizacoesJsonArray
            // shows the new position. An operator not in the list is ignored, and only the first
            // match is updated.
            o.put("ultima_lat", lat)
            o.put("ultima_lng", lng)
            if (bateria != null) {
                o.put("ultima_bateria", bateria)
            }
            return
        }
    }
}
