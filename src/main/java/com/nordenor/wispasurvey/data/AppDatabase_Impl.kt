/*
 * Provides the concrete database behind AppDatabase. Room calls createOpenDelegate when opening
 * the file. That delegate creates the two tables and Room's bookkeeping table for a new file,
 * checks the columns on disk against the expected ones, and starts the invalidation tracker. The
 * tracker and clearAllTables name the same two tables as the create statements. Any schema change
 * must therefore be made in the create SQL, in validation and in those lists together. DAOs are
 * built on first request and reused after that.
 */
package com.nordenor.wispasurvey.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy, so each DAO is built at most once on first access and then shared; Kotlin's default lazy
   * is synchronized across threads.
   */
  private val _fieldWorkDao: Lazy<FieldWorkDao> = lazy {
    FieldWorkDao_AppDatabase_Impl(this)
  }

  private val _routePointDao: Lazy<RoutePointDao> = lazy {
    RoutePointDao_AppDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash equals the one written into room_master_table below, so an existing file that
    // stored a different hash is seen as a different schema.
    val _openDelegate = object : RoomOpenDelegate(7, "d7e146a1b46836285598858a6613dc7c",
        "0dbb33e794be2fcb12e2d4baa9dc8c27") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Booleans such as isSynced and dates such as startDate are stored as INTEGER; endDate,
        // endTime, serverId, country and deleted are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `field_works` (`id` TEXT NOT NULL, `serverId` INTEGER, `userId` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `country` TEXT, `deleted` INTEGER, `startDate` INTEGER NOT NULL, `startTime` TEXT NOT NULL, `performer` TEXT NOT NULL, `observations` TEXT NOT NULL, `endDate` INTEGER, `endTime` TEXT, `distanceTraveled` REAL NOT NULL, `animalCount` INTEGER NOT NULL, `vegetationCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // fieldWorkId is matched to field_works.id by value only: no foreign key or index is
        // declared, so the database neither cascades deletes nor rejects unknown ids.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fieldWorkId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 is replaced on every create, so the table only ever holds one identity row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd7e146a1b46836285598858a6613dc7c')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `field_works`")
        connection.execSQL("DROP TABLE IF EXISTS `route_points`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on each open so observers of these tables hear of writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Runs before any migration to remove full-text sync triggers; neither table here is a
        // full-text table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the connection,
      // and returns a failed result with both descriptions at the first mismatch, so route_points
      // is checked only when field_works passes.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsFieldWorks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, not-null, primary key position, default and origin; id
        // is the only key column (position 1), and every other column uses 0 there.
        _columnsFieldWorks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFieldWorks.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null,
            1))
        _columnsFieldWorks.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, 1))
        _columnsFieldWorks.put("isSynced", TableInfo.Column("isSynced", "INTEGER", true, 0, null,
            1))
        _columnsFieldWorks.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null,
            1))
        _columnsFieldWorks.put("country", TableInfo.Column("country", "TEXT", false, 0, null, 1))
        _columnsFieldWorks.put("deleted", TableInfo.Column("deleted", "INTEGER", false, 0, null, 1))
        _columnsFieldWorks.put("startDate", TableInfo.Column("startDate", "INTEGER", true, 0, null,
            1))
        _columnsFieldWorks.put("startTime", TableInfo.Column("startTime", "TEXT", true, 0, null, 1))
        _columnsFieldWorks.put("performer", TableInfo.Column("performer", "TEXT", true, 0, null, 1))
        _columnsFieldWorks.put("observations", TableInfo.Column("observations", "TEXT", true, 0,
            null, 1))
        _columnsFieldWorks.put("endDate", TableInfo.Column("endDate", "INTEGER", false, 0, null, 1))
        _columnsFieldWorks.put("endTime", TableInfo.Column("endTime", "TEXT", false, 0, null, 1))
        _columnsFieldWorks.put("distanceTraveled", TableInfo.Column("distanceTraveled", "REAL",
            true, 0, null, 1))
        _columnsFieldWorks.put("animalCount", TableInfo.Column("animalCount", "INTEGER", true, 0,
            null, 1))
        _columnsFieldWorks.put("vegetationCount", TableInfo.Column("vegetationCount", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysFieldWorks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFieldWorks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFieldWorks: TableInfo = TableInfo("field_works", _columnsFieldWorks,
            _foreignKeysFieldWorks, _indicesFieldWorks)
        // Reads columns, foreign keys and indices from the live table; both expected sets are
        // empty, so any foreign key or index on disk fails the comparison.
        val _existingFieldWorks: TableInfo = read(connection, "field_works")
        if (!_infoFieldWorks.equals(_existingFieldWorks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |field_works(com.nordenor.wispasurvey.data.FieldWork).
              | Expected:
              |""".trimMargin() + _infoFieldWorks + """
              |
              | Found:
              |""".trimMargin() + _existingFieldWorks)
        }
        // Same check for route_points, whose integer id is the key at position 1.
        val _columnsRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRoutePoints.put("fieldWorkId", TableInfo.Column("fieldWorkId", "TEXT", true, 0,
            null, 1))
        _columnsRoutePoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            1))
        _columnsRoutePoints.put("altitude", TableInfo.Column("altitude", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        val _foreignKeysRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoutePoints: TableInfo = TableInfo("route_points", _columnsRoutePoints,
            _foreignKeysRoutePoints, _indicesRoutePoints)
        val _existingRoutePoints: TableInfo = read(connection, "route_points")
        if (!_infoRoutePoints.equals(_existingRoutePoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |route_points(com.nordenor.wispasurvey.data.RoutePoint).
              | Expected:
              |""".trimMargin() + _infoRoutePoints + """
              |
              | Found:
              |""".trimMargin() + _existingRoutePoints)
        }
        // Reached only when both tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because no view or full-text shadow table exists.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "field_works", "route_points")
  }

  public override fun clearAllTables() {
    // The false argument tells the clear that no foreign keys exist, which matches the empty
    // foreign key sets above.
    super.performClear(false, "field_works", "route_points")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    // Maps each DAO interface to the converter classes its implementation reports needing, so Room
    // can check they were supplied.
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FieldWorkDao::class, FieldWorkDao_AppDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(RoutePointDao::class, RoutePointDao_AppDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migration specs are declared, so this set is always empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // Always empty: moving between schema versions relies on migrations added to the builder, not
    // on automatic ones.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both getters return the cached lazy value, so repeated calls give the same DAO object.
   */
  public override fun fieldWorkDao(): FieldWorkDao = _fieldWorkDao.value

  public override fun routePointDao(): RoutePointDao = _routePointDao.value
}
