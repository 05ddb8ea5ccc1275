/*
 * Builds Portuguese sentences for text-to-speech from a mission held as a JSONObject, one sentence
 * per requested facet. answer resolves the title once, then picks a branch by facet: text facets
 * read JSON fields through missionTitle, textoPontuacao and textoEspecialistas, and the distance
 * and direction facets read a GuidanceInfo. The caller gets that GuidanceInfo from
 * guidanceFromCoords and may pass null. The helpers return the dash "—" when they find no value,
 * and both answer and buildFullNarration compare against it to choose a different sentence or skip
 * a part. Nothing is stored between calls, so calls can come in any order.
 */
package com.lorrerel.app.voice

import com.lorrerel.app.guidance.HavokMapGuidanceMath
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gera textos offline para TTS (missao + navegação dentro do popup de missão).
 */
object HavokVoiceMissionNarrator {

    /**
     * Distance and azimuth are whole numbers already truncated by guidanceFromCoords, and cardinal
     * is whatever HavokMapGuidanceMath.cardinal returns for that azimuth.
     */
    data class GuidanceInfo(
        val distanceM: Int,
        val azimuth: Int,
        val cardinal: String,
    )

    /**
     * Only the FULL facet is requested, and it never reads guidance, so null is passed.
     */
    fun narrate(m: JSONObject, mercenary: Boolean = false): String =
        answer(HavokVoiceMissionFacet.FULL, m, mercenary, null)

    /**
     * The when is an expression over the enum, so it must be exhaustive, and a new
     * HavokVoiceMissionFacet value needs its own branch here before this compiles.
     */
    internal fun answer(
        facet: HavokVoiceMissionFacet,
        m: JSONObject,
        mercenary: Boolean,
        guidance: GuidanceInfo?,
    ): String {
        val titulo = missionTitle(m, mercenary)
        /**
         * This must match the literal returned by textoPontuacao and textoEspecialistas, because
         * those helpers signal "no value" with it; if they differ, the dash would be spoken as if
         * it were a value.
         */
        val dash = "—"
        return when (facet) {
            HavokVoiceMissionFacet.TITLE ->
                "Missão $titulo."

            HavokVoiceMissionFacet.DESCRIPTION -> {
                val desc = m.optString("descricao", "").trim()
                if (desc.isEmpty()) "A missão $titulo não tem descrição registada."
                else "Missão $titulo. Descrição: $desc"
            }

            HavokVoiceMissionFacet.SPECIALIST -> {
                val esp = textoEspecialistas(m)
                // For example, a mission with no "especialistas" array and a blank "especialista"
                // gets the dash, so this "não exige" sentence is spoken.
                if (esp == dash) "A missão $titulo não exige especialista definido."
                else "Missão $titulo. Especialistas: $esp."
            }

            HavokVoiceMissionFacet.STATUS -> {
                // A blank status is spoken as the dash inside the same sentence rather than as a
                // separate "no status" sentence.
                val status = m.optString("status", "").trim()
                "Status da missão $titulo: ${status.ifEmpty { dash }}."
            }

            HavokVoiceMissionFacet.TYPE -> {
                val tipo = m.optString("tipo", "").trim()
                val cat = m.optString("categoria", "").trim()
                // For example, tipo "resgate" with categoria "normal" leaves one part and gives
                // "Missão X: tipo resgate.", because "normal" is treated as not worth saying.
                val parts = listOfNotNull(
                    tipo.takeIf { it.isNotEmpty() }?.let { "tipo $it" },
                    cat.takeIf { it.isNotEmpty() && it != "normal" }?.let { "categoria $it" },
                )
                if (parts.isEmpty()) "A missão $titulo não tem tipo definido."
                else "Missão $titulo: ${parts.joinToString(", ")}."
            }

            HavokVoiceMissionFacet.PRIORITY -> {
                val prioridade = m.optString("prioridade", "").trim()
                "Prioridade da missão $titulo: ${prioridade.ifEmpty { dash }}."
            }

            HavokVoiceMissionFacet.SCORE -> {
                val pts = textoPontuacao(m)
                if (pts == dash) "A missão $titulo não tem pontuação definida."
                else "Missão $titulo. Pontuação base: $pts."
            }

            // With null guidance, these three branches speak the "Verifique o GPS" fallback
            // instead of numbers.
            HavokVoiceMissionFacet.DISTANCE ->
                guidanceTextDistance(titulo, guidance)

            HavokVoiceMissionFacet.DIRECTION ->
                guidanceTextDirection(titulo, guidance)

            HavokVoiceMissionFacet.DISTANCE_AND_DIRECTION ->
                guidanceTextBoth(titulo, guidance)

            HavokVoiceMissionFacet.NAVIGATE ->
                "A abrir navegação para a missão $titulo."

            HavokVoiceMissionFacet.FULL ->
                buildFullNarration(m, mercenary, titulo)

            HavokVoiceMissionFacet.CLOSE ->
                "Missão $titulo. Popup fechado."
        }
    }

    /**
     * Returns null only when the own position has a NaN, which the guidance text helpers turn into
     * the GPS fallback sentence. toInt truncates toward zero, so 152.9 m becomes 152.
     */
    fun guidanceFromCoords(myLat: Double, myLng: Double, destLat: Double, destLng: Double): GuidanceInfo? {
        if (myLat.isNaN() || myLng.isNaN()) return null
        val m = HavokMapGuidanceMath.distanciaMetros(myLat, myLng, destLat, destLng)
        val az = HavokMapGuidanceMath.calcularAzimute(myLat, myLng, destLat, destLng)
        val cardinal = HavokMapGuidanceMath.cardinal(az)
        return GuidanceInfo(
            distanceM = m.toInt(),
            azimuth = az.toInt(),
            cardinal = cardinal,
        )
    }

    /**
     * Mercenary missions prefer "titulo" over "nome", and others the reverse. The inner lookup
     * only applies when the outer key is absent, so a present but blank "nome" becomes "Missão"
     * through ifEmpty rather than falling back to "titulo".
     */
    private fun missionTitle(m: JSONObject, mercenary: Boolean): String {
        val t = if (mercenary) {
            m.optString("titulo", m.optString("nome", "Missão"))
        } else {
            m.optString("nome", m.optString("titulo", "Missão"))
        }
        return t.trim().ifEmpty { "Missão" }
    }

    /**
     * Parts follow a fixed order and are joined with spaces. Each field is skipped when empty or
     * when it holds a value treated as none: "normal" for category, "Sem exército" for army, the
     * dash for score and specialists, and "-" for priority and status.
     */
    private fun buildFullNarration(m: JSONObject, mercenary: Boolean, titulo: String): String {
        val parts = mutableListOf<String>()
        parts.add("Missão $titulo.")
        // The mercenary flag adds a sentence only in this full narration; the other facets use it
        // just to choose the title key.
        if (mercenary) parts.add("Missão mercenário.")
        val tipo = m.optString("tipo", "").trim()
        if (tipo.isNotEmpty()) parts.add("Tipo: $tipo.")
        val cat = m.optString("categoria", "").trim()
        if (cat.isNotEmpty() && cat != "normal") parts.add("Categoria: $cat.")
        val exercito = m.optString("exercito", "").trim()
        if (exercito.isNotEmpty() && exercito != "Sem exército") {
            parts.add("Exército: $exercito.")
        }
        val pontuacao = textoPontuacao(m)
        if (pontuacao != "—") parts.add("Pontuação base: $pontuacao.")
        val esp = textoEspecialistas(m)
        if (esp != "—") parts.add("Especialistas: $esp.")
        val prioridade = m.optString("prioridade", "").trim()
        if (prioridade.isNotEmpty() && prioridade != "-") parts.add("Prioridade: $prioridade.")
        val status = m.optString("status", "").trim()
        if (status.isNotEmpty() && status != "-") parts.add("Status: $status.")
        val desc = m.optString("descricao", "").trim()
        if (desc.isNotEmpty()) parts.add("Descrição: $desc.")
        return parts.joinToString(" ")
    }

    private fun guidanceTextDistance(titulo: String, guidance: GuidanceInfo?): String =
        if (guidance == null) "Não consigo calcular a distância até a missão $titulo. Verifique o GPS."
        else "Até a missão $titulo faltam ${guidance.distanceM} metros."

    private fun guidanceTextDirection(titulo: String, guidance: GuidanceInfo?): String =
        if (guidance == null) "Não consigo calcular a direção até a missão $titulo. Verifique o GPS."
        else "Direção para a missão $titulo: azimute ${guidance.azimuth} graus, rumo ${guidance.cardinal}."

    private fun guidanceTextBoth(titulo: String, guidance: GuidanceInfo?): String =
        if (guidance == null) "Não consigo calcular distância e direção até a missão $titulo. Verifique o GPS."
        else "Missão $titulo: faltam ${guidance.distanceM} metros, " +
            "azimute ${guidance.azimuth} graus, rumo ${guidance.cardinal}."

    /**
     * "pontuacao" wins over "pontuacao_base". The has and isNull checks skip missing keys and JSON
     * null, and numbers go through toString, so 50 becomes "50". If neither key is usable, the
     * dash is returned.
     */
    private fun textoPontuacao(m: JSONObject): String {
        if (m.has("pontuacao") && !m.isNull("pontuacao")) {
            val v = m.opt("pontuacao")
            if (v != null && v.toString().isNotBlank()) return v.toString().trim()
        }
        if (m.has("pontuacao_base") && !m.isNull("pontuacao_base")) {
            val v = m.opt("pontuacao_base")
            if (v != null && v.toString().isNotBlank()) return v.toString().trim()
        }
        return "—"
    }

    /**
     * Nonblank array entries are joined with ", ". The single "especialista" string is used only
     * when the array is missing, empty or all blank, and the dash is returned when that string is
     * blank too.
     */
    private fun textoEspecialistas(m: JSONObject): String {
        val arr = m.optJSONArray("especialistas")
        if (arr != null && arr.length() > 0) {
            val names = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                // Blank entries are dropped, so ["A", "", "B"] gives "A, B".
                val x = arr.optString(i, "").trim()
                if (x.isNotEmpty()) names.add(x)
            }
            if (names.isNotEmpty()) return names.joinToString(", ")
        }
        val esp = m.optString("especialista", "").trim()
        return esp.ifEmpty { "—" }
    }
}
