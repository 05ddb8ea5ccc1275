/*
 * Lists spoken Portuguese phrases for five voice command ids: saying the current quadrant's name,
 * and the operator's distance, direction, distance plus direction, and name.
 * HavokVoicePhraseCatalogData appends this list after chunks 0 to 8, so these entries end the
 * combined catalog. Each phrase list mixes accented and unaccented spellings, such as "distância"
 * and "distancia", with colloquial forms like "pro", "ta" and a trailing "ai". A transcript is
 * therefore covered whether or not its accents were kept.
 */
package com.lorrerel.app.voice

/**
 * Holds only data, and each command id appears once in this chunk. The object is initialized on
 * first access, which happens when the catalog's lazy list is built.
 */
object HavokVoicePhraseCatalogChunk9 {

    /**
     * listOf keeps entries and phrases in the order written. Several phrases are prefixes or
     * substrings of others. For example, "quanto falta pro operador" sits inside "quanto falta pro
     * operador ai". Also, "distancia operador" belongs to the distance entry while "distancia e
     * direcao operador" belongs to the combined entry. Before adding a phrase, check which
     * existing phrases already contain it or are contained by it, in every entry.
     */
    val entries: List<VoicePhraseEntry> = listOf(
        VoicePhraseEntry(HavokVoiceCommandId.QUADRANT_SPEAK_NAME, listOf(
            "falar quadrante", "fala quadrante", "fale quadrante", "dizer quadrante", "diga quadrante",
            "qual quadrante", "qual o quadrante", "qual quadrante e esse", "qual quadrante é esse",
            "nome do quadrante", "nome quadrante", "quadrante atual", "quadrante em destaque",
            "quadrante selecionado", "quadrante destacado", "quadrante ativo", "quadrante activo",
            "ler quadrante", "leia quadrante", "informar quadrante", "informe quadrante", "falar quadrante ai",
            "qual quadrante ai", "nome quadrante ai",
            "quadrante ai", "que quadrante e esse", "que quadrante é esse", "quadrante marcado",
            "quadrante focado", "identificar quadrante", "identifica quadrante", "codigo quadrante atual",
            "código quadrante atual"
        )),
        VoicePhraseEntry(HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE, listOf(
            "distancia do operador", "distância do operador", "qual distancia do operador",
            "qual a distancia do operador", "quanto falta pro operador", "quanto falta para operador",
            "quao longe esta o operador", "quão longe está o operador", "metros do operador",
            "distancia operador", "distância operador", "quanto falta operador", "operador distancia",
            "operador distância", "perguntar distancia operador", "informar distancia operador",
            "distancia do operador ai", "quanto falta pro operador ai", "cadê distancia operador",
            "cade distancia operador", "quanto falta ate operador", "quanto falta até operador",
            "distancia ate operador", "distância até operador", "operador ta longe", "operador tá longe",
            "quanto falta caminhar operador", "metragem operador", "quantos metros operador"
        )),
        VoicePhraseEntry(HavokVoiceCommandId.OPERATOR_CONTEXT_DIRECTION, listOf(
            "direcao do operador", "direção do operador", "qual direcao do operador", "qual a direcao do operador",
            "qual azimute do operador", "azimute operador", "rumo do operador", "pra onde operador",
            "para onde operador", "sentido operador", "lado operador", "direcao operador", "direção operador",
            "perguntar direcao operador", "informar direcao operador", "direcao do operador ai",
            "rumo operador ai", "pra onde ta operador", "para onde está operador", "qual rumo operador",
            "qual o azimute operador", "operador direcao", "operador direção", "operador rumo"
        )),
        VoicePhraseEntry(HavokVoiceCommandId.OPERATOR_CONTEXT_DISTANCE_DIRECTION, listOf(
            "distancia e direcao operador", "distância e direção operador", "distancia e azimute operador",
            "quanto falta e direcao operador", "quanto falta e pra onde operador", "distancia direcao operador",
            "distância direção operador", "metros e direcao operador", "distancia rumo operador",
            "distância rumo operador", "informar distancia e direcao operador", "operador distancia e direcao",
            "operador distância e direção", "quanto falta e azimute operador", "distancia e direcao do operador ai",
            "quanto falta e pra onde operador ai"
        )),
        VoicePhraseEntry(HavokVoiceCommandId.OPERATOR_CONTEXT_NAME, listOf(
            "nome do operador", "qual operador", "qual o operador", "quem e operador", "quem é operador",
            "operador em foco", "operador localizado", "qual operador localizado", "nome operador",
            "quem e o operador", "quem é o operador", "operador nome", "informar nome operador",
            "dizer nome operador", "falar nome operador", "nome do operador ai", "qual operador ai",
            "operador focado", "operador selecionado", "operador destacado", "identificar operador"
        ))
    )
}
