/*
 * Room database over FieldWork and RoutePoint at schema version 22, giving one DAO each and
 * sharing Converters.
 */
package com.nordenor.wispasurvey.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [FieldWork::class, RoutePoint::class], version = 22, exportSchema = false)
@TypeConverters(Converters::class)
abstract class FieldWorkDatabase : RoomDatabase() {
    abstract fun fieldWorkDao(): FieldWorkDao
    abstract fun routePointDao(): RoutePointDao
}
