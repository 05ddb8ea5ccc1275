/*
 * Lazily builds a single Room database per process and hands the same instance to every caller.
 */
package com.lorrerel.app.offline

import android.content.Context
import androidx.room.Room

object OfflineDbProvider {
    @Volatile private var instance: HavokOfflineDatabase? = null

    fun get(context: Context): HavokOfflineDatabase {
        val current = instance
        // Double-checked locking: the volatile read skips the lock once the database is built, and
        // the null check inside synchronized keeps two threads from both building it.
        if (current != null) return current
        return synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                HavokOfflineDatabase::class.java,
                "havok_offline.db",
            ).build().also { instance = it }
        }
    }
}
