/*
 * Stores FieldWork objects in the field_works table of a Room database, reads them back, and runs
 * a few statements on route_points rows keyed by a field work's id. Writes go either through two
 * adapters built once in init (insert-or-replace of a whole entity, delete by id) or through plain
 * UPDATE and DELETE statements; each write runs in performSuspending inside a read-write
 * transaction. Each read prepares a SELECT, finds every column index by name, steps through the
 * rows and rebuilds FieldWork objects, using one shared Converters instance for the dates and the
 * observation list. Two methods return Flows that run their query again whenever Room records a
 * write to field_works. Every read except countWorksByPrefix filters by userId, and each of those
 * except getPendingDeletionFieldWorks skips rows whose isDeleted flag is set.
 */
package com.nordenor.wispasurvey.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.util.Date
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements FieldWorkDao against one RoomDatabase. Every field is a val set during construction,
 * and the methods share only those references, never state from an earlier call.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class FieldWorkDao_FieldWorkDatabase_Impl(
  __db: RoomDatabase,
) : FieldWorkDao {
  /**
   * Database every statement runs against; performSuspending uses it to get a connection, and
   * createFlow also uses it to learn when field_works changes.
   */
  private val __db: RoomDatabase

  /**
   * Prepares and binds the INSERT OR REPLACE statement that insertFieldWork runs; the SQL text and
   * the binding order are fixed once here and reused on every insert.
   */
  private val __insertAdapterOfFieldWork: EntityInsertAdapter<FieldWork>

  /**
   * Binds only the entity's id, so deleteFieldWork removes whichever row has that id, whatever
   * values the entity's other fields hold.
   */
  private val __deleteAdapterOfFieldWork: EntityDeleteOrUpdateAdapter<FieldWork>

  /**
   * One converter instance shared by the insert binding and all eight row-mapping blocks below;
   * its conversions decide how startDate, endDate and observations are stored and how they are
   * read back.
   */
  private val __converters: Converters = Converters()
  init {
    this.__db = __db
    this.__insertAdapterOfFieldWork = object : EntityInsertAdapter<FieldWork>() {
      // With OR REPLACE, a new row that would break a uniqueness constraint replaces the
      // conflicting row instead of raising an error, so calling insertFieldWork again with the
      // same key values overwrites the stored row rather than failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `field_works` (`id`,`serverId`,`userId`,`isSynced`,`isDeleted`,`country`,`deleted`,`startDate`,`startTime`,`performer`,`observations`,`endDate`,`endTime`,`distanceTraveled`,`animalCount`,`vegetationCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions follow the column list in the INSERT above, 1 for id through 16 for
      // vegetationCount; adding or reordering a column means changing both that list and every
      // index here.
      protected override fun bind(statement: SQLiteStatement, entity: FieldWork) {
        statement.bindText(1, entity.id)
        val _tmpServerId: Int? = entity.serverId
        // A null serverId is stored as SQL NULL, and getPendingDeletionFieldWorks tests exactly
        // that with serverId IS NOT NULL.
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpServerId.toLong())
        }
        // userId is widened to a long here, and each reader narrows it back with toInt.
        statement.bindLong(3, entity.userId.toLong())
        // Booleans are written as exactly 1 or 0, which is what the isSynced = 0, isDeleted = 0
        // and isDeleted = 1 filters in the queries compare against.
        val _tmp: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmp_1: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        val _tmpCountry: String? = entity.country
        if (_tmpCountry == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCountry)
        }
        val _tmpDeleted: Int? = entity.deleted
        if (_tmpDeleted == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDeleted.toLong())
        }
        // The converter may turn startDate into a null Long, which is then bound as NULL, but
        // every reader throws on a startDate that converts to null, so a stored row needs a
        // non-null value here to be readable.
        val _tmp_2: Long? = __converters.dateToTimestamp(entity.startDate)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_2)
        }
        // startTime and performer are bound with bindText and no null branch, since bindText takes
        // a non-null String.
        statement.bindText(9, entity.startTime)
        statement.bindText(10, entity.performer)
        // observations are always converted to a String and bound with no null branch; readers
        // pass that same text back through toObservationList.
        val _tmp_3: String = __converters.fromObservationList(entity.observations)
        statement.bindText(11, _tmp_3)
        val _tmpEndDate: Date? = entity.endDate
        val _tmp_4: Long? = __converters.dateToTimestamp(_tmpEndDate)
        // A null endDate is stored as NULL. That NULL marks the work as open: getActiveFieldWork
        // and its Flow select it, while getAllFieldWorks, getAllFieldWorksFlow and
        // getUnsyncedFieldWorks leave it out.
        if (_tmp_4 == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmp_4)
        }
        val _tmpEndTime: String? = entity.endTime
        if (_tmpEndTime == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpEndTime)
        }
        // distanceTraveled is bound as a double, so fractional distances are stored as they are.
        statement.bindDouble(14, entity.distanceTraveled)
        statement.bindLong(15, entity.animalCount.toLong())
        statement.bindLong(16, entity.vegetationCount.toLong())
      }
    }
    this.__deleteAdapterOfFieldWork = object : EntityDeleteOrUpdateAdapter<FieldWork>() {
      // Matches on id alone; if no row has that id the statement changes nothing and raises no
      // error.
      protected override fun createQuery(): String = "DELETE FROM `field_works` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FieldWork) {
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Runs in a read-write transaction (isReadOnly false, inTransaction true). insertAndReturnId
   * returns SQLite's rowid for the inserted row, not the String id. When OR REPLACE removes a
   * conflicting row and inserts the new one, that rowid can differ from the old row's.
   */
  public override suspend fun insertFieldWork(fieldWork: FieldWork): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFieldWork.insertAndReturnId(_connection, fieldWork)
    _result
  }

  /**
   * Removes the row for good, unlike markAsDeleted, which keeps it with isDeleted = 1 so
   * getPendingDeletionFieldWorks can still find it. This statement touches only field_works;
   * deleteRoutePointsForWork deletes the route_points rows.
   */
  public override suspend fun deleteFieldWork(fieldWork: FieldWork): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfFieldWork.handle(_connection, fieldWork)
  }

  /**
   * Lists one user's finished works that are not marked deleted, newest startDate first. The Flow
   * runs the query when collected and again after each write Room records against field_works.
   */
  public override fun getAllFieldWorksFlow(userId: Int): Flow<List<FieldWork>> {
    val _sql: String = "SELECT * FROM field_works WHERE userId = ? AND isDeleted = 0 AND endDate IS NOT NULL ORDER BY startDate DESC"
    // false means the query runs outside a transaction; the array names the only table whose
    // changes re-run it, so writes to route_points never trigger a new emission.
    return createFlow(__db, false, arrayOf("field_works")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single ? placeholder is userId, bound as a long.
        _stmt.bindLong(_argIndex, userId.toLong())
        // Columns are looked up by name because the query uses SELECT *, so their position in the
        // table does not matter; a missing column makes getColumnIndexOrThrow throw before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        // Stays empty when no row matches, so the method returns an empty list and never null.
        val _result: MutableList<FieldWork> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldWork
          // Each row gets a fresh FieldWork built with no arguments, and its fields are then set
          // one by one from the row.
          _item = FieldWork()
          _item.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null
          } else {
            // toInt keeps only the low 32 bits of the stored long, so a value outside the Int
            // range would wrap; for example, 4294967297 reads back as 1.
            _item.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _item.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          // Any nonzero stored value reads as true; for example, a stored 2 gives isSynced = true,
          // although bind only ever writes 1 or 0.
          _item.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.country = null
          } else {
            _item.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _item.deleted = null
          } else {
            _item.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          // A NULL startDate column becomes a null Long before conversion, so the converter
          // decides whether the row can be read.
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_2: Date? = __converters.fromTimestamp(_tmp_1)
          // If the converter returns null, error() throws IllegalStateException, and the whole
          // query fails instead of skipping that one row.
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _item.startDate = _tmp_2
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_3: String
          // The observations column is read with getText and no isNull check, unlike the nullable
          // columns above.
          _tmp_3 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_4: MutableList<Observation>? = __converters.toObservationList(_tmp_3)
          // A null list from the converter aborts the read with IllegalStateException, in the same
          // way as a missing startDate.
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_4
          }
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfEndDate)
          }
          // endDate may be null on FieldWork, so no check is made here, although this query's
          // endDate IS NOT NULL filter means the column always holds a value.
          _item.endDate = __converters.fromTimestamp(_tmp_5)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _item.endTime = null
          } else {
            _item.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _item.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _item.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _item.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          // Rows are appended in the order SQLite returns them, which here is the ORDER BY
          // startDate DESC order.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter as getAllFieldWorksFlow, but a one-off read with no ORDER BY, so SQLite promises
   * no row order; a caller that wants newest first must sort the list itself.
   */
  public override suspend fun getAllFieldWorks(userId: Int): List<FieldWork> {
    val _sql: String = "SELECT * FROM field_works WHERE userId = ? AND isDeleted = 0 AND endDate IS NOT NULL"
    // (__db, true, false) means a read-only connection and no transaction; every one-off read in
    // this class uses this pattern.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        val _result: MutableList<FieldWork> = mutableListOf()
        // This row mapping matches getAllFieldWorksFlow's line for line; if FieldWork's columns
        // change, all eight mapping blocks in this class must change together.
        while (_stmt.step()) {
          val _item: FieldWork
          _item = FieldWork()
          _item.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null
          } else {
            _item.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _item.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _item.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.country = null
          } else {
            _item.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _item.deleted = null
          } else {
            _item.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_2: Date? = __converters.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _item.startDate = _tmp_2
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_4: MutableList<Observation>? = __converters.toObservationList(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_4
          }
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _item.endDate = __converters.fromTimestamp(_tmp_5)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _item.endTime = null
          } else {
            _item.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _item.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _item.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _item.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on both id and userId, so an id that belongs to another user gives null. There is no
   * endDate filter, so open and finished works are both returned; a row marked deleted gives null.
   */
  public override suspend fun getById(id: String, userId: Int): FieldWork? {
    val _sql: String = "SELECT * FROM field_works WHERE id = ? AND userId = ? AND isDeleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The index moves from 1 to 2 in the order of the placeholders, id first and then userId;
      // binding them the other way round would find nothing.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        val _result: FieldWork?
        if (_stmt.step()) {
          val _tmp_1: FieldWork
          _tmp_1 = FieldWork()
          _tmp_1.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmp_1.serverId = null
          } else {
            _tmp_1.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _tmp_1.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _tmp_1.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmp_1.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmp_1.country = null
          } else {
            _tmp_1.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _tmp_1.deleted = null
          } else {
            _tmp_1.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_3: Date? = __converters.fromTimestamp(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmp_1.startDate = _tmp_3
          }
          _tmp_1.startTime = _stmt.getText(_columnIndexOfStartTime)
          _tmp_1.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _tmp_1.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _tmp_1.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmp_1.endTime = null
          } else {
            _tmp_1.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _tmp_1.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _tmp_1.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _tmp_1.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          // The fully built FieldWork becomes the lambda's value, which performSuspending returns
          // to the caller.
          _result = _tmp_1
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a local work by the number held in its serverId column. With LIMIT 1, if several
   * non-deleted rows of this user share that serverId, one of them is returned, and SQL does not
   * fix which one.
   */
  public override suspend fun getWorkByServerId(serverId: Int, userId: Int): FieldWork? {
    val _sql: String = "SELECT * FROM field_works WHERE serverId = ? AND userId = ? AND isDeleted = 0 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // serverId fills the first placeholder and userId the second, in the order they appear in
        // the WHERE clause.
        _stmt.bindLong(_argIndex, serverId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        val _result: FieldWork?
        if (_stmt.step()) {
          val _tmp_1: FieldWork
          _tmp_1 = FieldWork()
          _tmp_1.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmp_1.serverId = null
          } else {
            _tmp_1.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _tmp_1.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _tmp_1.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmp_1.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmp_1.country = null
          } else {
            _tmp_1.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _tmp_1.deleted = null
          } else {
            _tmp_1.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_3: Date? = __converters.fromTimestamp(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmp_1.startDate = _tmp_3
          }
          _tmp_1.startTime = _stmt.getText(_columnIndexOfStartTime)
          _tmp_1.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _tmp_1.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _tmp_1.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmp_1.endTime = null
          } else {
            _tmp_1.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _tmp_1.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _tmp_1.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _tmp_1.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          _result = _tmp_1
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Treats a work as active when its endDate is NULL. With LIMIT 1 and no ORDER BY, if a user has
   * more than one open work, SQLite returns one of them in no defined order.
   */
  public override suspend fun getActiveFieldWork(userId: Int): FieldWork? {
    val _sql: String = "SELECT * FROM field_works WHERE endDate IS NULL AND userId = ? AND isDeleted = 0 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        val _result: FieldWork?
        if (_stmt.step()) {
          val _tmp_1: FieldWork
          _tmp_1 = FieldWork()
          _tmp_1.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmp_1.serverId = null
          } else {
            _tmp_1.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _tmp_1.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _tmp_1.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmp_1.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmp_1.country = null
          } else {
            _tmp_1.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _tmp_1.deleted = null
          } else {
            _tmp_1.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_3: Date? = __converters.fromTimestamp(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmp_1.startDate = _tmp_3
          }
          _tmp_1.startTime = _stmt.getText(_columnIndexOfStartTime)
          _tmp_1.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _tmp_1.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _tmp_1.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmp_1.endTime = null
          } else {
            _tmp_1.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _tmp_1.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _tmp_1.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _tmp_1.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          _result = _tmp_1
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getActiveFieldWork. For example, once insertFieldWork stores the open work again
   * with an endDate set, the query runs again and emits null, unless the user has another open
   * work.
   */
  public override fun getActiveFieldWorkFlow(userId: Int): Flow<FieldWork?> {
    val _sql: String = "SELECT * FROM field_works WHERE endDate IS NULL AND userId = ? AND isDeleted = 0 LIMIT 1"
    // Watches field_works only and runs the query outside a transaction, the same as
    // getAllFieldWorksFlow.
    return createFlow(__db, false, arrayOf("field_works")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        val _result: FieldWork?
        if (_stmt.step()) {
          val _tmp_1: FieldWork
          _tmp_1 = FieldWork()
          _tmp_1.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmp_1.serverId = null
          } else {
            _tmp_1.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _tmp_1.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _tmp_1.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmp_1.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _tmp_1.country = null
          } else {
            _tmp_1.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _tmp_1.deleted = null
          } else {
            _tmp_1.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_3: Date? = __converters.fromTimestamp(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _tmp_1.startDate = _tmp_3
          }
          _tmp_1.startTime = _stmt.getText(_columnIndexOfStartTime)
          _tmp_1.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _tmp_1.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _tmp_1.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _tmp_1.endTime = null
          } else {
            _tmp_1.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _tmp_1.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _tmp_1.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _tmp_1.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          _result = _tmp_1
        } else {
          // When no row matches, the Flow emits null rather than skipping the emission, so
          // collectors see the active work disappear.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects finished works that are not marked deleted and whose isSynced is 0. The = 0 test
   * matches only rows stored with exactly 0, which is the value bind writes for false.
   */
  public override suspend fun getUnsyncedFieldWorks(userId: Int): List<FieldWork> {
    val _sql: String = "SELECT * FROM field_works WHERE isSynced = 0 AND endDate IS NOT NULL AND userId = ? AND isDeleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        // Empty when everything for this user is synced, still open or marked deleted.
        val _result: MutableList<FieldWork> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldWork
          _item = FieldWork()
          _item.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null
          } else {
            _item.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _item.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _item.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.country = null
          } else {
            _item.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _item.deleted = null
          } else {
            _item.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_2: Date? = __converters.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _item.startDate = _tmp_2
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_4: MutableList<Observation>? = __converters.toObservationList(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_4
          }
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _item.endDate = __converters.fromTimestamp(_tmp_5)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _item.endTime = null
          } else {
            _item.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _item.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _item.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _item.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns works marked deleted (isDeleted = 1, as markAsDeleted sets) that have a serverId. Rows
   * marked deleted before they got a serverId are left out, and no endDate filter applies.
   */
  public override suspend fun getPendingDeletionFieldWorks(userId: Int): List<FieldWork> {
    val _sql: String = "SELECT * FROM field_works WHERE isDeleted = 1 AND serverId IS NOT NULL AND userId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfPerformer: Int = getColumnIndexOrThrow(_stmt, "performer")
        val _columnIndexOfObservations: Int = getColumnIndexOrThrow(_stmt, "observations")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
        val _columnIndexOfDistanceTraveled: Int = getColumnIndexOrThrow(_stmt, "distanceTraveled")
        val _columnIndexOfAnimalCount: Int = getColumnIndexOrThrow(_stmt, "animalCount")
        val _columnIndexOfVegetationCount: Int = getColumnIndexOrThrow(_stmt, "vegetationCount")
        // Rows here have isDeleted set, so the mapped objects come back with isDeleted = true.
        val _result: MutableList<FieldWork> = mutableListOf()
        while (_stmt.step()) {
          val _item: FieldWork
          _item = FieldWork()
          _item.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null
          } else {
            _item.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _item.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          _item.isSynced = _stmt.getLong(_columnIndexOfIsSynced).toInt() != 0
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _item.country = null
          } else {
            _item.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _item.deleted = null
          } else {
            _item.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
          }
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_2: Date? = __converters.fromTimestamp(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _item.startDate = _tmp_2
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_4: MutableList<Observation>? = __converters.toObservationList(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_4
          }
          val _tmp_5: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _item.endDate = __converters.fromTimestamp(_tmp_5)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _item.endTime = null
          } else {
            _item.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _item.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _item.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _item.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The argument is bound as the whole LIKE pattern, so the caller must add % for a prefix match.
   * For example, "FW-2%" counts ids that start with FW-2, while "FW-2" alone counts only ids equal
   * to it, ignoring ASCII case. An _ or % inside the prefix also acts as a wildcard. No userId or
   * isDeleted filter applies, so other users' rows and rows marked deleted are counted too.
   */
  public override suspend fun countWorksByPrefix(prefix: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM field_works WHERE id LIKE ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _result: Int
        // COUNT(*) without GROUP BY always gives one row, so the 0 branch only guards against
        // step() finding none.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column in the result and holds the count.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works on route_points, not field_works, in its own write transaction; deleting zero rows is
   * not an error. The Flows in this class watch only field_works, so this delete does not make
   * them emit again.
   */
  public override suspend fun deleteRoutePointsForWork(workId: String) {
    val _sql: String = "DELETE FROM route_points WHERE fieldWorkId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, workId)
        // step() runs the DELETE; its Boolean result is ignored because the statement returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes softly: the row stays but gets isDeleted = 1, which hides it from every read that
   * requires isDeleted = 0 and shows it to getPendingDeletionFieldWorks if it has a serverId. It
   * does not filter by userId, and an unknown id changes nothing.
   */
  public override suspend fun markAsDeleted(id: String) {
    val _sql: String = "UPDATE field_works SET isDeleted = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Because this runs in a write transaction on field_works, any collected Flow from this
        // class runs its query again afterwards.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames one field work's id. newId is bound first and oldId second, matching SET id = ? WHERE
   * id = ?; swapping them would rename in the opposite direction. If a uniqueness constraint
   * covers id and newId is already taken, the UPDATE fails instead of replacing the row.
   */
  public override suspend fun updateWorkId(oldId: String, newId: String) {
    val _sql: String = "UPDATE field_works SET id = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // After this call, route_points rows still carry oldId until updateRoutePointsWorkId runs
        // with the same pair; the two calls commit as separate transactions.
        _stmt.bindText(_argIndex, newId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every route point from oldId to newId; called with the same pair as updateWorkId, it
   * keeps the points attached to the renamed work. An oldId with no points changes nothing.
   */
  public override suspend fun updateRoutePointsWorkId(oldId: String, newId: String) {
    val _sql: String = "UPDATE route_points SET fieldWorkId = ? WHERE fieldWorkId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldId)
        // Like the other writes here, step() runs the statement once and the transaction commits
        // when the lambda returns.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters lists converter classes that must be handed to the database builder; the
   * list is empty because __converters is created inside this class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
