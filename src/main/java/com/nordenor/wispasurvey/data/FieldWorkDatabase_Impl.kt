/*
 * Implements the Room database behind FieldWorkDatabase, with the schema for the field_works and
 * route_points tables and lazily built DAOs. Room calls createOpenDelegate when it opens the file.
 * createAllTables builds a fresh schema and stamps the identity hash. onOpen starts change
 * tracking, and onValidateSchema compares the live tables with the expected TableInfo. Both DAO
 * implementations receive this instance and share its connections and InvalidationTracker. No
 * auto-migrations are declared, so moving between schema versions relies only on whatever the
 * builder is configured with.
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

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
/**
 * Room database with two tables, field_works and route_points, at schema version 22; no foreign
 * keys or indices link them, so fieldWorkId in route_points is not enforced by SQLite.
 */
public class FieldWorkDatabase_Impl : FieldWorkDatabase() {
  /**
   * The DAO is built on the first fieldWorkDao() call and then reused. Kotlin's default lazy is
   * synchronized, so concurrent first calls still get one instance.
   */
  private val _fieldWorkDao: Lazy<FieldWorkDao> = lazy {
    FieldWorkDao_FieldWorkDatabase_Impl(this)
  }

  /**
   * Same pattern as the field-work DAO: one RoutePointDao per database instance, created on first
   * use.
   */
  private val _routePointDao: Lazy<RoutePointDao> = lazy {
    RoutePointDao_FieldWorkDatabase_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 22, the @Database version, and the identity hash must match the hash written into
    // room_master_table; a mismatch on open makes Room reject or migrate the existing file.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(22,
        "d7e146a1b46836285598858a6613dc7c", "0dbb33e794be2fcb12e2d4baa9dc8c27") {
      // This runs only for a brand-new file. field_works uses a TEXT primary key that callers must
      // supply, while route_points ids come from AUTOINCREMENT. Boolean-like fields such as
      // isSynced are stored as INTEGER.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `field_works` (`id` TEXT NOT NULL, `serverId` INTEGER, `userId` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `country` TEXT, `deleted` INTEGER, `startDate` INTEGER NOT NULL, `startTime` TEXT NOT NULL, `performer` TEXT NOT NULL, `observations` TEXT NOT NULL, `endDate` INTEGER, `endTime` TEXT, `distanceTraveled` REAL NOT NULL, `animalCount` INTEGER NOT NULL, `vegetationCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fieldWorkId` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id 42 with INSERT OR REPLACE keeps exactly one hash row. The hash must equal
        // the one passed to the delegate, or the next open treats the schema as foreign.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd7e146a1b46836285598858a6613dc7c')")
      }

      // Only the two entity tables are dropped; room_master_table stays. Room uses this when it
      // rebuilds the schema destructively.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `field_works`")
        connection.execSQL("DROP TABLE IF EXISTS `route_points`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // This must run on every open so that observers of field_works and route_points receive
      // change notifications.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // This removes Room's FTS sync triggers before migrations run. createAllTables creates none
      // here.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Expected tables are checked in order, and the first mismatch returns false with an
      // Expected/Found message. route_points is only read if field_works already matched.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsFieldWorks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, notNull, primary-key position, default value and
        // origin. Here "id" is TEXT NOT NULL at key position 1. serverId, by contrast, has notNull
        // false, matching its nullable INTEGER column.
        _columnsFieldWorks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsFieldWorks.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null, 1))
        _columnsFieldWorks.put("userId", TableInfo.Column("userId", "INTEGER", true, 0, null, 1))
        _columnsFieldWorks.put("isSynced", TableInfo.Column("isSynced", "INTEGER", true, 0, null, 1))
        _columnsFieldWorks.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, 1))
        _columnsFieldWorks.put("country", TableInfo.Column("country", "TEXT", false, 0, null, 1))
        _columnsFieldWorks.put("deleted", TableInfo.Column("deleted", "INTEGER", false, 0, null, 1))
        _columnsFieldWorks.put("startDate", TableInfo.Column("startDate", "INTEGER", true, 0, null, 1))
        _columnsFieldWorks.put("startTime", TableInfo.Column("startTime", "TEXT", true, 0, null, 1))
        _columnsFieldWorks.put("performer", TableInfo.Column("performer", "TEXT", true, 0, null, 1))
        _columnsFieldWorks.put("observations", TableInfo.Column("observations", "TEXT", true, 0, null, 1))
        _columnsFieldWorks.put("endDate", TableInfo.Column("endDate", "INTEGER", false, 0, null, 1))
        _columnsFieldWorks.put("endTime", TableInfo.Column("endTime", "TEXT", false, 0, null, 1))
        _columnsFieldWorks.put("distanceTraveled", TableInfo.Column("distanceTraveled", "REAL", true, 0, null, 1))
        _columnsFieldWorks.put("animalCount", TableInfo.Column("animalCount", "INTEGER", true, 0, null, 1))
        _columnsFieldWorks.put("vegetationCount", TableInfo.Column("vegetationCount", "INTEGER", true, 0, null, 1))
        // Empty sets mean the live table must also have no foreign keys or indices. Adding an
        // index to the CREATE statement without listing it here makes validation fail.
        val _foreignKeysFieldWorks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFieldWorks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFieldWorks: TableInfo = TableInfo("field_works", _columnsFieldWorks,
            _foreignKeysFieldWorks, _indicesFieldWorks)
        val _existingFieldWorks: TableInfo = read(connection, "field_works")
        // TableInfo equality compares the table name, column map, foreign keys and indices. Any
        // extra, missing or retyped column therefore fails.
        if (!_infoFieldWorks.equals(_existingFieldWorks)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |field_works(com.nordenor.wispasurvey.data.FieldWork).
              | Expected:
              |""".trimMargin() + _infoFieldWorks + """
              |
              | Found:
              |""".trimMargin() + _existingFieldWorks)
        }
        val _columnsRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The AUTOINCREMENT id is expected as INTEGER, not null, at primary-key position 1.
        _columnsRoutePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRoutePoints.put("fieldWorkId", TableInfo.Column("fieldWorkId", "TEXT", true, 0, null, 1))
        _columnsRoutePoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("altitude", TableInfo.Column("altitude", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRoutePoints: TableInfo = TableInfo("route_points", _columnsRoutePoints,
            _foreignKeysRoutePoints, _indicesRoutePoints)
        val _existingRoutePoints: TableInfo = read(connection, "route_points")
        if (!_infoRoutePoints.equals(_existingRoutePoints)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |route_points(com.nordenor.wispasurvey.data.RoutePoint).
              | Expected:
              |""".trimMargin() + _infoRoutePoints + """
              |
              | Found:
              |""".trimMargin() + _existingRoutePoints)
        }
        // This is reached only when both tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are mapped, so only direct writes to these two tables invalidate
   * observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "field_works", "route_points")
  }

  /**
   * This deletes rows from both tables. false declares that they have no foreign keys, consistent
   * with the empty foreign-key sets above.
   */
  public override fun clearAllTables(): Unit {
    super.performClear(false, "field_works", "route_points")
  }

  /**
   * Each DAO reports the converter classes its queries need, and Room checks that the builder
   * supplied them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FieldWorkDao::class,
        FieldWorkDao_FieldWorkDatabase_Impl.getRequiredConverters())
    _typeConvertersMap.put(RoutePointDao::class,
        RoutePointDao_FieldWorkDatabase_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The empty set means no AutoMigrationSpec has to be provided to the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The returned list is always empty, so schema upgrades get no generated migrations from this
   * class.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * This returns the cached DAO, building it on the first call.
   */
  public override fun fieldWorkDao(): FieldWorkDao = _fieldWorkDao.value

  public override fun routePointDao(): RoutePointDao = _routePointDao.value
}
