/*
 * Reads, writes and purges cached JSON payloads in offline_cache_entries, where each game and data
 * type pair has at most one row.
 */
package com.lorrerel.app.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OfflineCacheDao {
    @Query("SELECT * FROM offline_cache_entries WHERE id_jogo = :idJogo AND tipo_dado = :tipoDado LIMIT 1")
    suspend fun getByGameAndType(idJogo: Int, tipoDado: String): OfflineCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(cache: OfflineCacheEntity)

    @Query("DELETE FROM offline_cache_entries WHERE id_jogo = :idJogo")
    suspend fun clearByGame(idJogo: Int)

    /**
     * The comparison is strict, so a row whose expiry equals nowEpoch survives this purge.
     */
    @Query("DELETE FROM offline_cache_entries WHERE expira_em_epoch < :nowEpoch")
    suspend fun clearExpired(nowEpoch: Long)
}
