/*
 * One queued offline action: a unique request id, game, action type and JSON payload, plus the
 * status, attempt count, last error and timestamps that PendingActionDao changes while syncing.
 */
package com.lorrerel.app.offline

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "offline_pending_actions",
    indices = [Index(value = ["request_id"], unique = true)],
)
/**
 * New rows start as pending with zero attempts and no error, and an id of 0 lets Room assign the
 * key on insert.
 */
data class PendingActionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "request_id") val requestId: String,
    @ColumnInfo(name = "id_jogo") val idJogo: Int,
    @ColumnInfo(name = "acao_tipo") val acaoTipo: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "status") val status: String = STATUS_PENDING,
    @ColumnInfo(name = "tentativas") val tentativas: Int = 0,
    @ColumnInfo(name = "erro_ultima_tentativa") val erroUltimaTentativa: String? = null,
    @ColumnInfo(name = "criado_em_epoch") val criadoEmEpoch: Long,
    @ColumnInfo(name = "atualizado_em_epoch") val atualizadoEmEpoch: Long,
) {
    /**
     * listForSync selects only pending and failed, so a row left in syncing is never picked up
     * again.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_SYNCING = "syncing"
        const val STATUS_FAILED = "failed"
    }
}
