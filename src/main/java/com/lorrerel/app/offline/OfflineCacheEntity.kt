/*
 * One cached payload for a game and data type, with update and expiry times that the DAO's
 * clearExpired compares against.
 */
package com.lorrerel.app.offline

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Because of this unique pair index, a REPLACE insert deletes the existing entry for that game and
 * type instead of adding a second row.
 */
@Entity(
    tableName = "offline_cache_entries",
    indices = [Index(value = ["id_jogo", "tipo_dado"], unique = true)],
)
data class OfflineCacheEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "id_jogo") val idJogo: Int,
    @ColumnInfo(name = "tipo_dado") val tipoDado: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "atualizado_em_epoch") val atualizadoEmEpoch: Long,
    @ColumnInfo(name = "expira_em_epoch") val expiraEmEpoch: Long,
)
