/*
 * Exercises the Room database from `OfflineDbProvider` directly through its two DAOs, with fixed
 * epoch values instead of the clock. The cache half checks that a write for the same game and data
 * type replaces the earlier one, that expiry is decided by each row's `expiraEmEpoch` against the
 * time passed in, and that clearing a game removes its rows. The queue half checks the order
 * actions come out for sync, how a repeated request id replaces its payload, and how the status
 * moves from pending to syncing to failed.
 */
package com.lorrerel.app

import com.lorrerel.app.offline.OfflineCacheEntity
import com.lorrerel.app.offline.OfflineDbProvider
import com.lorrerel.app.offline.OfflinePolicy
import com.lorrerel.app.offline.PendingActionEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Room store OfflineDbProvider opens: the cache with its expiry per data type, and the pending-action queue. */
@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {

    @Test
    fun cacheExpiresPerTypeAndTheQueueGoesPendingSyncingFailed() = runBlocking {
        val db = OfflineDbProvider.get(RuntimeEnvironment.getApplication())
        val cache = db.offlineCacheDao()
        val t0 = 1_000_000L
        // Expiry is t0 plus the type's TTL, so `clearExpired(now)` only depends on the `now`
        // passed in.
        fun entrada(tipo: String, ttl: Long, payload: String) = OfflineCacheEntity(idJogo = 7, tipoDado = tipo, payloadJson = payload, atualizadoEmEpoch = t0, expiraEmEpoch = t0 + ttl)
        cache.upsert(entrada(OfflinePolicy.TIPO_OPERADORES, OfflinePolicy.TTL_OPERADORES_MS, "[1]"))
        cache.upsert(entrada(OfflinePolicy.TIPO_MISSOES, OfflinePolicy.TTL_CAMADAS_MS, "[1]"))
        // Same game and type as the line above, so the upsert replaces the row rather than adding
        // one.
        cache.upsert(entrada(OfflinePolicy.TIPO_MISSOES, OfflinePolicy.TTL_CAMADAS_MS, "[1,2]"))
        assertEquals("[1,2]", cache.getByGameAndType(7, OfflinePolicy.TIPO_MISSOES)!!.payloadJson)
        // A minute later the operators (30 s) are stale, the map layers (5 min) are not.
        cache.clearExpired(t0 + 60_000)
        assertNull(cache.getByGameAndType(7, OfflinePolicy.TIPO_OPERADORES))
        assertEquals("[1,2]", cache.getByGameAndType(7, OfflinePolicy.TIPO_MISSOES)!!.payloadJson)
        cache.clearByGame(7)
        assertNull(cache.getByGameAndType(7, OfflinePolicy.TIPO_MISSOES))

        val fila = db.pendingActionDao()
        fun acao(req: String, em: Long, payload: String = "{}") = PendingActionEntity(requestId = req, idJogo = 7, acaoTipo = "comunicar", payloadJson = payload, criadoEmEpoch = em, atualizadoEmEpoch = em)
        fila.enqueue(acao("b", t0 + 2))
        fila.enqueue(acao("a", t0 + 1))
        // Re-enqueuing request id "b" keeps a single "b", now with the newer payload.
        fila.enqueue(acao("b", t0 + 2, "{\"v\":2}"))
        // Rows come out by creation time, "a" (t0 + 1) before "b" (t0 + 2), not in insertion
        // order.
        assertEquals(listOf("a" to "{}", "b" to "{\"v\":2}"), fila.listForSync(10).map { it.requestId to it.payloadJson })
        val a = fila.listForSync(10).first()
        // A row marked syncing drops out of the list for sync.
        fila.updateStatus(a.id, PendingActionEntity.STATUS_SYNCING, 1, null, t0 + 3)
        assertEquals(listOf("b"), fila.listForSync(10).map { it.requestId })
        // A failed row is listed again, carrying its attempt count and last error.
        fila.updateStatus(a.id, PendingActionEntity.STATUS_FAILED, 1, "HTTP 500", t0 + 4)
        val falhou = fila.listForSync(10).first()
        assertEquals(Triple("a", 1, "HTTP 500"), Triple(falhou.requestId, falhou.tentativas, falhou.erroUltimaTentativa))
        fila.deleteById(falhou.id)
        assertEquals(listOf("b"), fila.listForSync(10).map { it.requestId })
        fila.clearByGame(7)
        assertEquals(0, fila.listForSync(10).size)
    }
}
