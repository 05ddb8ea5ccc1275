/*
 * Lists the voice phrases that show and hide fourteen map layers, as twenty-eight VoicePhraseEntry
 * values that pair each ACTIVATE_LAYER_* command with its DEACTIVATE_LAYER_* counterpart. Show
 * phrases use the verbs mostrar, ativar, exibir and ligar, and every list except those for rotulos
 * and clima also has a habilitar phrase. Hide phrases use only ocultar and esconder. All phrases
 * are lowercase words with no accents or punctuation. Some layers add a trailing word such as mapa
 * or layer to every phrase, others only to the habilitar phrase.
 */
package com.lorrerel.app.voice

/**
 * Under the longest-phrase rules of HavokVoicePhraseCatalog, the show and hide phrases of one
 * layer never match each other, because their verbs differ. Two phrases spoken together can still
 * tie on length. In "ocultar zonas e mostrar clima", "ocultar zonas" and "mostrar clima" both
 * match in the strict pass with 13 characters each, and the one met first in the scanned list
 * wins. The order of these entries can therefore decide such ties.
 */
object HavokVoicePhraseCatalogChunk7 {
    /**
     * For missions, operators, props and the quadrant grid, every phrase has three words. Speech
     * such as "ativar missoes" alone contains none of them, so it hits neither the whole-word test
     * nor the plain substring test. A phrase listed under two commands would match both with equal
     * length, and only entry order would settle it, so each phrase here names one command.
     */
    val entries: List<VoicePhraseEntry> =
            listOf(
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_ZONAS,
        listOf(
            "mostrar zonas",
            "ativar zonas",
            "exibir zonas",
            "ligar zonas",
            "habilitar zonas",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_ZONAS,
        listOf(
            "ocultar zonas",
            "esconder zonas",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_LABELS,
        listOf(
            "mostrar rotulos",
            "ativar rotulos",
            "exibir rotulos",
            "ligar rotulos",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_LABELS,
        listOf(
            "ocultar rotulos",
            "esconder rotulos",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_WEATHER,
        listOf(
            "mostrar clima",
            "ativar clima",
            "exibir clima",
            "ligar clima",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_WEATHER,
        listOf(
            "ocultar clima",
            "esconder clima",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_OPERATIONS,
        listOf(
            "mostrar operacoes",
            "ativar operacoes",
            "exibir operacoes",
            "ligar operacoes",
            "habilitar operacoes mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_OPERATIONS,
        listOf(
            "ocultar operacoes",
            "esconder operacoes",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_MISSIONS,
        listOf(
            "mostrar missoes mapa",
            "ativar missoes mapa",
            "exibir missoes mapa",
            "ligar missoes mapa",
            "habilitar missoes mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_MISSIONS,
        listOf(
            "ocultar missoes mapa",
            "esconder missoes mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_VIP,
        listOf(
            "mostrar vip",
            "ativar vip",
            "exibir vip",
            "ligar vip",
            "habilitar vip mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_VIP,
        listOf(
            "ocultar vip",
            "esconder vip",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_MERCENARIES,
        listOf(
            "mostrar mercenarios",
            "ativar mercenarios",
            "exibir mercenarios",
            "ligar mercenarios",
            "habilitar mercenarios mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_MERCENARIES,
        listOf(
            "ocultar mercenarios",
            "esconder mercenarios",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_OPERATORS,
        listOf(
            "mostrar operadores mapa",
            "ativar operadores mapa",
            "exibir operadores mapa",
            "ligar operadores mapa",
            "habilitar operadores mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_OPERATORS,
        listOf(
            "ocultar operadores mapa",
            "esconder operadores mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_CHECKPOINTS,
        listOf(
            "mostrar checkpoints",
            "ativar checkpoints",
            "exibir checkpoints",
            "ligar checkpoints",
            "habilitar checkpoints mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_CHECKPOINTS,
        listOf(
            "ocultar checkpoints",
            "esconder checkpoints",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_ROUTES,
        listOf(
            "mostrar rotas",
            "ativar rotas",
            "exibir rotas",
            "ligar rotas",
            "habilitar rotas mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_ROUTES,
        listOf(
            "ocultar rotas",
            "esconder rotas",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_SQUADS,
        listOf(
            "mostrar squads",
            "ativar squads",
            "exibir squads",
            "ligar squads",
            "habilitar squads mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_SQUADS,
        listOf(
            "ocultar squads",
            "esconder squads",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_PROPS,
        listOf(
            "mostrar props layer",
            "ativar props layer",
            "exibir props layer",
            "ligar props layer",
            "habilitar props layer",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_PROPS,
        listOf(
            "ocultar props layer",
            "esconder props layer",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_QUADRANT_GRID,
        listOf(
            "mostrar grid quadrantes",
            "ativar grid quadrantes",
            "exibir grid quadrantes",
            "ligar grid quadrantes",
            "habilitar grid quadrantes",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_QUADRANT_GRID,
        listOf(
            "ocultar grid quadrantes",
            "esconder grid quadrantes",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.ACTIVATE_LAYER_TRAJECTORY,
        listOf(
            "mostrar trajeto",
            "ativar trajeto",
            "exibir trajeto",
            "ligar trajeto",
            "habilitar trajeto mapa",
        ),
    ),
    VoicePhraseEntry(
        HavokVoiceCommandId.DEACTIVATE_LAYER_TRAJECTORY,
        listOf(
            "ocultar trajeto",
            "esconder trajeto",
        ),
    ),
    )
}
