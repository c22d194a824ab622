package com.nordenor.wispasurvey.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * RoutePointDao over the route_points table; it serves FieldWorkDatabase and AppDatabase alike,
 * which create that table in the same way.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class RoutePointDao_FieldWorkDatabase_Impl(
  __db: RoomDatabase,
) : RoutePointDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRoutePoint: EntityInsertAdapter<RoutePoint>
  init {
    this.__db = __db
    this.__insertAdapterOfRoutePoint = object : EntityInsertAdapter<RoutePoint>() {
      // id is bound as NULL when it is 0, so SQLite assigns the next autoincrement value.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `route_points` (`id`,`fieldWorkId`,`latitude`,`longitude`,`altitude`,`accuracy`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RoutePoint) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.fieldWorkId)
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        statement.bindDouble(5, entity.altitude)
        statement.bindDouble(6, entity.accuracy.toDouble())
        statement.bindLong(7, entity.timestamp)
      }
    }
  }

  public override suspend fun insert(point: RoutePoint): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRoutePoint.insertAndReturnId(_connection, point)
    _result
  }

  public override fun getPointsForWorkFlow(workId: String): Flow<List<RoutePoint>> {
    val _sql: String = "SELECT * FROM route_points WHERE fieldWorkId = ? ORDER BY timestamp, id"
    return createFlow(__db, false, arrayOf("route_points")) { _connection ->
      readList(_connection.prepare(_sql)) { _stmt -> _stmt.bindText(1, workId) }
    }
  }

  public override suspend fun getRouteForWork(workId: String): List<RoutePoint> {
    val _sql: String = "SELECT * FROM route_points WHERE fieldWorkId = ? ORDER BY timestamp, id"
    return performSuspending(__db, true, false) { _connection ->
      readList(_connection.prepare(_sql)) { _stmt -> _stmt.bindText(1, workId) }
    }
  }

  public override suspend fun getAllRoutePointsForUser(userId: Int): List<RoutePoint> {
    val _sql: String = "SELECT route_points.* FROM route_points INNER JOIN field_works ON route_points.fieldWorkId = field_works.id WHERE field_works.userId = ? AND field_works.isDeleted = 0 ORDER BY route_points.timestamp, route_points.id"
    return performSuspending(__db, true, false) { _connection ->
      readList(_connection.prepare(_sql)) { _stmt -> _stmt.bindLong(1, userId.toLong()) }
    }
  }

  public override suspend fun getLastPoint(userId: Int): RoutePoint? {
    val _sql: String = "SELECT route_points.* FROM route_points INNER JOIN field_works ON route_points.fieldWorkId = field_works.id WHERE field_works.userId = ? ORDER BY route_points.timestamp DESC, route_points.id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      readList(_connection.prepare(_sql)) { _stmt -> _stmt.bindLong(1, userId.toLong()) }.firstOrNull()
    }
  }

  /**
   * Binds the arguments, then reads every row by column name; the statement is always closed.
   */
  private fun readList(_stmt: SQLiteStatement, bind: (SQLiteStatement) -> Unit): List<RoutePoint> {
    try {
      bind(_stmt)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfFieldWorkId: Int = getColumnIndexOrThrow(_stmt, "fieldWorkId")
      val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
      val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
      val _columnIndexOfAltitude: Int = getColumnIndexOrThrow(_stmt, "altitude")
      val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
      val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
      val _result: MutableList<RoutePoint> = mutableListOf()
      while (_stmt.step()) {
        _result.add(RoutePoint(
          id = _stmt.getLong(_columnIndexOfId),
          fieldWorkId = _stmt.getText(_columnIndexOfFieldWorkId),
          latitude = _stmt.getDouble(_columnIndexOfLatitude),
          longitude = _stmt.getDouble(_columnIndexOfLongitude),
          altitude = _stmt.getDouble(_columnIndexOfAltitude),
          accuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat(),
          timestamp = _stmt.getLong(_columnIndexOfTimestamp)
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/** AppDatabase creates route_points in the same way, so the same DAO serves it. */
public typealias RoutePointDao_AppDatabase_Impl = RoutePointDao_FieldWorkDatabase_Impl
