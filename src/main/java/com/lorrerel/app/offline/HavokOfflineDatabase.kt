/*
 * Room database with two tables, a queue of pending offline actions and a per-game data cache,
 * each reached through its own DAO.
 */
package com.lorrerel.app.offline

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [PendingActionEntity::class, OfflineCacheEntity::class],
    version = 1,
    exportSchema = true,
)
abstract class HavokOfflineDatabase : RoomDatabase() {
    abstract fun pendingActionDao(): PendingActionDao
    abstract fun offlineCacheDao(): OfflineCacheDao
}
