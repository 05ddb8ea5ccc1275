/*
 * Concatenates the ten phrase chunks into one list of command-to-phrase entries.
 */
package com.lorrerel.app.voice

object HavokVoicePhraseCatalogData {

    /**
     * Built once, on first read, under Kotlin's default synchronized lazy mode. Chunk order 0 to 9
     * is kept, so chunk 9 ends the list.
     */
    val entries: List<VoicePhraseEntry> by lazy {
        buildList {
            addAll(HavokVoicePhraseCatalogChunk0.entries)
            addAll(HavokVoicePhraseCatalogChunk1.entries)
            addAll(HavokVoicePhraseCatalogChunk2.entries)
            addAll(HavokVoicePhraseCatalogChunk3.entries)
            addAll(HavokVoicePhraseCatalogChunk4.entries)
            addAll(HavokVoicePhraseCatalogChunk5.entries)
            addAll(HavokVoicePhraseCatalogChunk6.entries)
            addAll(HavokVoicePhraseCatalogChunk7.entries)
            addAll(HavokVoicePhraseCatalogChunk8.entries)
            addAll(HavokVoicePhraseCatalogChunk9.entries)
        }
    }
}
