/*
 * Declares the Room database over the field work and route point tables. It hands out one shared
 * instance per process, built lazily on first request under double-checked locking.
 */
package com.nordenor.wispasurvey.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [FieldWork::class, RoutePoint::class], version = 7, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    // DAOs
    abstract fun fieldWorkDao(): FieldWorkDao
    abstract fun routePointDao(): RoutePointDao

    companion object {
        /**
         * Volatile, so that a thread reading outside the lock sees an instance another thread has
         * just published.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context is used so that the long-lived singleton holds no
                // activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "wispa_survey_db"
                )
                    .build()

                INSTANCE = instance
                instance
            }
        }
    }
}
