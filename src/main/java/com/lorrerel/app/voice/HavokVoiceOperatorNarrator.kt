package com.lorrerel.app.voice

import com.lorrerel.app.guidance.HavokMapGuidanceMath

/**
 * Narrativa pura para anúncio de operador em foco,
 * incluindo dados de navegação quando possível (distância + azimute + cardinal).
 */
object HavokVoiceOperatorNarrator {

    /** Snapshot de navegação calculado via HavokMapGuidanceMath. */
    data class GuidanceInfo(
        val distanceM: Int,
        val azimuth: Int,
        val cardinal: String,
    )

    /**
     * Deriva metros/azimute/cardinal via [HavokMapGuidanceMath] a partir da
     * localização atual do usuário e do destino. Retorna null se a posição
     * atual for desconhecida (NaN).
     */
    fun guidanceFromCoords(
        myLat: Double,
        myLng: Double,
        destLat: Double,
        destLng: Double,
    ): GuidanceInfo? {
        /**
         * Only the user's own position is tested. NaN in either coordinate means no position, and
         * the null result selects the no-GPS wording in the speech functions.
         */
        if (myLat.isNaN() || myLng.isNaN()) return null
        val metros = HavokMapGuidanceMath.distanciaMetros(myLat, myLng, destLat, destLng)
        val azim = HavokMapGuidanceMath.calcularAzimute(myLat, myLng, destLat, destLng)
        /**
         * Both numbers are truncated toward zero for speech, e.g. 149.9 m becomes 149 and 359.8°
         * becomes 359. The cardinal is taken from the unrounded azimuth.
         */
        return GuidanceInfo(
            distanceM = metros.toInt(),
            azimuth = azim.toInt(),
            cardinal = HavokMapGuidanceMath.cardinal(azim),
        )
    }

    /** Tipo de faceta de operador solicitada. */
    enum class Facet { DISTANCE, DIRECTION, DISTANCE_AND_DIRECTION, NAME }

    /**
     * Retorna a string narrativa de localização para um operador encontrado.
     *
     * @param name nome de exibição
     * @param guidance navegação opcional (null = GPS indisponível ou desconhecido)
     */
    fun locatedSpeech(name: String, guidance: GuidanceInfo?): String {
        val base = "Operador $name localizado."
        return if (guidance != null) {
            val dist = guidance.distanceM
            val az = guidance.azimuth
            val card = guidance.cardinal
            "$base Distância $dist metros, azimute $az graus, rumo $card."
        } else {
            "$base GPS indisponível para distância."
        }
    }

    /** Constrói resposta narrativa para uma faceta específica. */
    fun answer(facet: Facet, name: String, guidance: GuidanceInfo?): String = when (facet) {
        // The name facet never needs guidance, so it has no GPS fallback. This when is exhaustive
        // over Facet, so a new facet fails to compile until it gets a branch.
        Facet.NAME -> "Operador em foco: $name."
        Facet.DISTANCE -> when {
            guidance == null -> "Não consigo calcular a distância até $name. Verifique o GPS."
            else -> "Distância até $name: ${guidance.distanceM} metros."
        }
        Facet.DIRECTION -> when {
            guidance == null -> "Não consigo calcular a direção até $name. Verifique o GPS."
            else -> "Direção para $name: azimute ${guidance.azimuth} graus, rumo ${guidance.cardinal}."
        }
        Facet.DISTANCE_AND_DIRECTION -> when {
            guidance == null -> "Não consigo calcular distância e direção até $name."
            else -> "Até $name: ${guidance.distanceM} metros, azimute ${guidance.azimuth} graus, rumo ${guidance.cardinal}."
        }
    }
}
