/*
 * Queue of actions recorded offline: rows are enqueued, read in the oldest-first batches that
 * listForSync returns, marked by updateStatus after each attempt, and removed by deleteById or
 * clearByGame.
 */
package com.lorrerel.app.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingActionDao {
    /**
     * With REPLACE and the unique request_id index, enqueuing the same requestId again replaces
     * the old row, and the returned rowid is the new row's.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(action: PendingActionEntity): Long

    /**
     * Rows in any status other than pending or failed, such as syncing, are not returned, and ties
     * on criado_em_epoch fall back to id so the batch order stays stable.
     */
    @Query(
        "SELECT * FROM offline_pending_actions " +
            "WHERE status IN (:statusPending, :statusFailed) " +
            "ORDER BY criado_em_epoch ASC, id ASC LIMIT :limit",
    )
    suspend fun listForSync(
        limit: Int,
        statusPending: String = PendingActionEntity.STATUS_PENDING,
        statusFailed: String = PendingActionEntity.STATUS_FAILED,
    ): List<PendingActionEntity>

    /**
     * All four columns are overwritten each time, so a null erro clears the previous error
     * message.
     */
    @Query(
        "UPDATE offline_pending_actions " +
            "SET status = :newStatus, tentativas = :tentativas, erro_ultima_tentativa = :erro, atualizado_em_epoch = :updatedAt " +
            "WHERE id = :id",
    )
    suspend fun updateStatus(
        id: Long,
        newStatus: String,
        tentativas: Int,
        erro: String?,
        updatedAt: Long,
    )

    @Query("DELETE FROM offline_pending_actions WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM offline_pending_actions WHERE id_jogo = :idJogo")
    suspend fun clearByGame(idJogo: Int)
}
