/*
 * Implements FieldWorkDao on a Room database: it writes FieldWork rows to the field_works table,
 * reads them back into objects, and edits route_points rows by work id. Each write runs inside
 * performSuspending with a write transaction. Each one-shot read runs read-only without a
 * transaction, and the two Flow methods re-run their query whenever Room reports a change to
 * field_works. Dates and the observation list pass to and from the database only through one
 * shared Converters instance, used both when binding on insert and when rebuilding objects on
 * read. Most reads skip rows whose isDeleted flag is 1, so markAsDeleted hides a work from them
 * while the row itself stays in the table.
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
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "ENUM_ENTRY_AS_TYPE", "LocalVariableName",
    "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER", "PackageDirectoryMismatch",
    "ClassName", "REDUNDANT_PROJECTION", "REMOVAL_OF_NULLABLE_ON_PRIMARY_CONSTRUCTOR_PROPERTY",
    "DEPRECATION", "REDUNDANT_NULLABLE", "FINAL_UPPER_BOUND")
/**
 * Receives the RoomDatabase whose connections run every statement here and whose change tracking
 * drives the two Flow queries.
 */
public class FieldWorkDao_AppDatabase_Impl(
  __db: RoomDatabase,
) : FieldWorkDao {
  /**
   * Kept so each call can get a connection through performSuspending or createFlow; no connection
   * is held between calls.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance serves every read and write, so a Date or observation list is encoded
   * on insert by the same object that decodes it on read. It is created here rather than supplied
   * by the database, which fits the empty list from getRequiredConverters.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init. Its SQL lists the sixteen columns in the same order that its bind method
   * fills placeholders 1 to 16.
   */
  private val __insertAdapterOfFieldWork: EntityInsertAdapter<FieldWork>

  /**
   * Deletes by the id column only, so the other fields of the FieldWork passed to deleteFieldWork
   * play no part.
   */
  private val __deleteAdapterOfFieldWork: EntityDeleteOrUpdateAdapter<FieldWork>

  init {
    // The adapters are built after the database is stored. Neither one touches the database until
    // a method passes it a connection.
    this.__db = __db
    this.__insertAdapterOfFieldWork = object : EntityInsertAdapter<FieldWork>() {
      // OR REPLACE means that when the new row clashes with an existing one on a primary or unique
      // key, SQLite removes the old row and inserts this one. Re-inserting a FieldWork with an
      // existing key therefore overwrites it instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `field_works` (`id`,`serverId`,`userId`,`isSynced`,`isDeleted`,`country`,`deleted`,`startDate`,`startTime`,`performer`,`observations`,`endDate`,`endTime`,`distanceTraveled`,`animalCount`,`vegetationCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers are 1-based and must stay aligned with the column list above. For
      // example, placeholder 7 is `deleted`, a nullable Int kept apart from the Boolean isDeleted
      // at placeholder 5; swapping them would write each value into the other column.
      protected override fun bind(statement: SQLiteStatement, entity: FieldWork) {
        statement.bindText(1, entity.id)
        // Nullable fields are checked first because bindLong and bindText take non-null values. A
        // null serverId is stored as SQL NULL, which keeps the row out of
        // getPendingDeletionFieldWorks through its serverId IS NOT NULL test.
        val _tmpServerId: Int? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpServerId.toLong())
        }
        statement.bindLong(3, entity.userId.toLong())
        // SQLite has no boolean type, so flags are stored as 1 or 0. The readers below turn any
        // non-zero value back into true.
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
        // The converter decides how a Date is stored, and a null result becomes SQL NULL. Every
        // reader below throws on a startDate the converter turns into null, so such a row would
        // make later reads fail rather than this insert.
        val _tmp_2: Long? = __converters.dateToTimestamp(entity.startDate)
        if (_tmp_2 == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmp_2)
        }
        // startTime and performer are bound without a null check, and the readers fetch them with
        // getText, also without one.
        statement.bindText(9, entity.startTime)
        statement.bindText(10, entity.performer)
        // The observation list is stored as one text column; toObservationList performs the
        // reverse step when rows are read.
        val _tmp_3: String = __converters.fromObservationList(entity.observations)
        statement.bindText(11, _tmp_3)
        // A null endDate marks a work as still running: the active-work queries select endDate IS
        // NULL, and the list queries require it to be set.
        val _tmpEndDate: Date? = entity.endDate
        val _tmp_4: Long? = __converters.dateToTimestamp(_tmpEndDate)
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
        // distanceTraveled is stored as a floating-point value, while the two counts are widened
        // from Int to Long for binding.
        statement.bindDouble(14, entity.distanceTraveled)
        statement.bindLong(15, entity.animalCount.toLong())
        statement.bindLong(16, entity.vegetationCount.toLong())
      }
    }
    // Built once in init and reused on each deleteFieldWork call.
    this.__deleteAdapterOfFieldWork = object : EntityDeleteOrUpdateAdapter<FieldWork>() {
      protected override fun createQuery(): String =
          "DELETE FROM `field_works` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FieldWork) {
        // Binds only the id, matching the single placeholder in the DELETE statement.
        statement.bindText(1, entity.id)
      }
    }
  }

  /**
   * Returns the SQLite rowid of the inserted row, which is a Long, not the FieldWork id string.
   */
  public override suspend fun insertFieldWork(fieldWork: FieldWork): Long {
    // The flags ask for a writable connection and wrap the block in a transaction, so a failing
    // insert is rolled back. insertAndReturnId runs the prepared INSERT with values bound by the
    // adapter above.
    return performSuspending(__db, false, true) { _connection ->
      val _result: Long = __insertAdapterOfFieldWork.insertAndReturnId(_connection, fieldWork)
      _result
    }
  }

  /**
   * Removes the row outright, unlike markAsDeleted, which only sets the flag. Route points of the
   * same work are not touched here; deleteRoutePointsForWork handles them.
   */
  public override suspend fun deleteFieldWork(fieldWork: FieldWork) {
    // The row count returned by handle is dropped, so deleting a FieldWork whose id matches no row
    // completes silently.
    performSuspending(__db, false, true) { _connection ->
      __deleteAdapterOfFieldWork.handle(_connection, fieldWork)
    }
  }

  /**
   * Returns a Flow that runs the query when collected and again after each change Room records on
   * field_works, emitting the full list every time. It covers finished works only, newest
   * startDate first.
   */
  public override fun getAllFieldWorksFlow(userId: Int): Flow<List<FieldWork>> {
    // endDate IS NOT NULL leaves out the running work, and isDeleted = 0 leaves out soft-deleted
    // ones.
    val _sql: String = "SELECT * FROM field_works WHERE userId = ? AND isDeleted = 0 AND endDate IS NOT NULL ORDER BY startDate DESC"
    // Only field_works is observed, so writes that touch only route_points do not cause a new
    // emission.
    return createFlow(__db, false, arrayOf("field_works")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex holds the placeholder being bound; this query has a single one, at index 1.
      var _argIndex: Int = 1
      try {
        // The Int user id is widened to Long, since SQLite integers are bound as 64-bit values.
        _stmt.bindLong(_argIndex, userId.toLong())
        // Column positions are looked up by name once per query, not once per row.
        // getColumnIndexOrThrow throws if the result lacks a column, so a table without one of
        // these names fails here before any row is read.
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
        // step() moves to the next row and returns false after the last, so a user with no
        // matching works gets an empty list, never null.
        while (_stmt.step()) {
          val _item: FieldWork
          // A fresh object is made per row and filled field by field, which requires FieldWork to
          // have a no-argument constructor and writable properties.
          _item = FieldWork()
          _item.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null
          } else {
            _item.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          // toInt keeps only the low 32 bits of the stored Long, so a value outside the Int range
          // would come back changed.
          _item.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          // Example: a stored isSynced of 1 gives true, and 0 gives false.
          _item.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp_1 != 0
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
          // The timestamp is read as a nullable Long so that a NULL column reaches the converter
          // as null rather than being read as a number.
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfStartDate)
          }
          val _tmp_3: Date? = __converters.fromTimestamp(_tmp_2)
          // startDate cannot be null on FieldWork. A row whose converter result is null makes
          // error() throw IllegalStateException, which ends the whole query, including the rows
          // already read.
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.util.Date', but it was NULL.")
          } else {
            _item.startDate = _tmp_3
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          // The observations column is read without a null check. Its text goes through the
          // converter, and a null list result throws the same way startDate does.
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          // For this query the endDate column is never NULL, yet the converter result is stored as
          // is without a check.
          _item.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _item.endTime = null
          } else {
            _item.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          // Distance and counts are read without null checks; a NULL column there would read as
          // zero.
          _item.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _item.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _item.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
          // Rows are appended in the order SQLite returns them, which the ORDER BY fixes for this
          // query.
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a missing column or a
        // null startDate throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of the finished-works query for one user. It has no ORDER BY, so unlike
   * getAllFieldWorksFlow the list order is whatever SQLite produces.
   */
  public override suspend fun getAllFieldWorks(userId: Int): List<FieldWork> {
    // Same filter as the Flow query: the user's finished works that are not soft-deleted.
    val _sql: String = "SELECT * FROM field_works WHERE userId = ? AND isDeleted = 0 AND endDate IS NOT NULL"
    // Read-only and without a transaction, since a single SELECT needs no transaction to see a
    // consistent result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _item.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp_1 != 0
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
            _item.startDate = _tmp_3
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _item.endDate = __converters.fromTimestamp(_tmp_6)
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
   * Looks up one work by id, limited to the given user, so an id that belongs to another user
   * returns null. There is no endDate filter, so both running and finished works are found, but
   * soft-deleted ones are not.
   */
  public override suspend fun getById(id: String, userId: Int): FieldWork? {
    val _sql: String = "SELECT * FROM field_works WHERE id = ? AND userId = ? AND isDeleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // The id goes to index 1 and the user to index 2, following the order of the ? marks in
        // the SQL.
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
        // Only the first row is read. Any further matching rows are left unread when the statement
        // closes.
        val _result: FieldWork?
        if (_stmt.step()) {
          _result = FieldWork()
          _result.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _result.serverId = null
          } else {
            _result.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _result.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _result.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _result.isDeleted = _tmp_1 != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _result.country = null
          } else {
            _result.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _result.deleted = null
          } else {
            _result.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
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
            _result.startDate = _tmp_3
          }
          _result.startTime = _stmt.getText(_columnIndexOfStartTime)
          _result.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _result.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _result.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _result.endTime = null
          } else {
            _result.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _result.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _result.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _result.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
        } else {
          // When no row matches, the result is null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a work by serverId for one user. LIMIT 1 with no ORDER BY means that if several live
   * rows share a serverId, which one is returned is not fixed.
   */
  public override suspend fun getWorkByServerId(serverId: Int, userId: Int): FieldWork? {
    val _sql: String = "SELECT * FROM field_works WHERE serverId = ? AND userId = ? AND isDeleted = 0 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // serverId is a non-null parameter, and an = comparison never matches a NULL column, so
        // rows without a serverId can never be returned here.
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
          _result = FieldWork()
          _result.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _result.serverId = null
          } else {
            _result.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _result.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _result.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _result.isDeleted = _tmp_1 != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _result.country = null
          } else {
            _result.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _result.deleted = null
          } else {
            _result.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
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
            _result.startDate = _tmp_3
          }
          _result.startTime = _stmt.getText(_columnIndexOfStartTime)
          _result.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _result.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _result.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _result.endTime = null
          } else {
            _result.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _result.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _result.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _result.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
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
   * Returns the user's running work, the one with a NULL endDate, or null when none exists. LIMIT
   * 1 without ORDER BY returns one of them, in no set order, if more than one is open.
   */
  public override suspend fun getActiveFieldWork(userId: Int): FieldWork? {
    val _sql: String = "SELECT * FROM field_works WHERE endDate IS NULL AND userId = ? AND isDeleted = 0 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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
          _result = FieldWork()
          _result.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _result.serverId = null
          } else {
            _result.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _result.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _result.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _result.isDeleted = _tmp_1 != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _result.country = null
          } else {
            _result.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _result.deleted = null
          } else {
            _result.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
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
            _result.startDate = _tmp_3
          }
          _result.startTime = _stmt.getText(_columnIndexOfStartTime)
          _result.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _result.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          // Every row this query returns has a NULL endDate, so the converter always receives null
          // at this point.
          _result.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _result.endTime = null
          } else {
            _result.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _result.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _result.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _result.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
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
   * Flow form of getActiveFieldWork. It emits null while no work is running and emits again on
   * each change to field_works, including when the running work gets its endDate.
   */
  public override fun getActiveFieldWorkFlow(userId: Int): Flow<FieldWork?> {
    val _sql: String = "SELECT * FROM field_works WHERE endDate IS NULL AND userId = ? AND isDeleted = 0 LIMIT 1"
    // false runs each re-query outside a transaction; the table array decides which changes
    // trigger a new emission.
    return createFlow(__db, false, arrayOf("field_works")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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
          _result = FieldWork()
          _result.id = _stmt.getText(_columnIndexOfId)
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _result.serverId = null
          } else {
            _result.serverId = _stmt.getLong(_columnIndexOfServerId).toInt()
          }
          _result.userId = _stmt.getLong(_columnIndexOfUserId).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _result.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _result.isDeleted = _tmp_1 != 0
          if (_stmt.isNull(_columnIndexOfCountry)) {
            _result.country = null
          } else {
            _result.country = _stmt.getText(_columnIndexOfCountry)
          }
          if (_stmt.isNull(_columnIndexOfDeleted)) {
            _result.deleted = null
          } else {
            _result.deleted = _stmt.getLong(_columnIndexOfDeleted).toInt()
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
            _result.startDate = _tmp_3
          }
          _result.startTime = _stmt.getText(_columnIndexOfStartTime)
          _result.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _result.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _result.endDate = __converters.fromTimestamp(_tmp_6)
          if (_stmt.isNull(_columnIndexOfEndTime)) {
            _result.endTime = null
          } else {
            _result.endTime = _stmt.getText(_columnIndexOfEndTime)
          }
          _result.distanceTraveled = _stmt.getDouble(_columnIndexOfDistanceTraveled)
          _result.animalCount = _stmt.getLong(_columnIndexOfAnimalCount).toInt()
          _result.vegetationCount = _stmt.getLong(_columnIndexOfVegetationCount).toInt()
        } else {
          // Emitted when no running work exists, so collectors receive null and the Flow keeps
          // going.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the user's finished works whose isSynced is 0. A running work is left out even when
   * unsynced, and no order is set.
   */
  public override suspend fun getUnsyncedFieldWorks(userId: Int): List<FieldWork> {
    // Example: a live row with isSynced 0 and a set endDate is returned. The same row with a NULL
    // endDate, or with isDeleted 1, is not.
    val _sql: String = "SELECT * FROM field_works WHERE isSynced = 0 AND endDate IS NOT NULL AND userId = ? AND isDeleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _item.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp_1 != 0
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
            _item.startDate = _tmp_3
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _item.endDate = __converters.fromTimestamp(_tmp_6)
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
        // Each call builds and returns a new list, so callers can change it without affecting
        // later results.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the user's soft-deleted works that have a serverId, the rows markAsDeleted flagged that
   * carry one. Rows without a serverId never appear here, and there is no endDate filter, so
   * unfinished works can be included.
   */
  public override suspend fun getPendingDeletionFieldWorks(userId: Int): List<FieldWork> {
    val _sql: String = "SELECT * FROM field_works WHERE isDeleted = 1 AND serverId IS NOT NULL AND userId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSynced).toInt()
          _item.isSynced = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _item.isDeleted = _tmp_1 != 0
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
            _item.startDate = _tmp_3
          }
          _item.startTime = _stmt.getText(_columnIndexOfStartTime)
          _item.performer = _stmt.getText(_columnIndexOfPerformer)
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfObservations)
          val _tmp_5: MutableList<Observation>? = __converters.toObservationList(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'kotlin.collections.MutableList<com.nordenor.wispasurvey.`data`.Observation>', but it was NULL.")
          } else {
            _item.observations = _tmp_5
          }
          val _tmp_6: Long?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfEndDate)
          }
          _item.endDate = __converters.fromTimestamp(_tmp_6)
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
   * Counts every row whose id matches a LIKE pattern, deleted or not and for all users. The
   * argument is used as the pattern itself, so any wildcard has to be part of it.
   */
  public override suspend fun countWorksByPrefix(prefix: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM field_works WHERE id LIKE ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Example: "AB%" counts ids beginning with AB, while "AB" counts only ids equal to AB.
        // SQLite's default LIKE ignores ASCII case and treats _ as a one-character wildcard, so a
        // prefix containing % or _ matches more than its literal text.
        _stmt.bindText(_argIndex, prefix)
        val _result: Int
        // COUNT(*) returns exactly one row even when nothing matches, with the value 0; the else
        // branch returns 0 as a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // Result columns are 0-based, unlike the 1-based parameter index used in bindText.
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
   * Removes every route_points row tied to a work id in one write transaction. The work row itself
   * is handled separately, by deleteFieldWork or markAsDeleted.
   */
  public override suspend fun deleteRoutePointsForWork(workId: String) {
    val _sql: String = "DELETE FROM route_points WHERE fieldWorkId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workId)
        // A single step() executes the DELETE. No rows are produced, and the number of removed
        // rows is not passed back to the caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft delete: the row stays, with isDeleted set to 1. That hides it from the live queries and,
   * if it has a serverId, puts it in getPendingDeletionFieldWorks. An unknown id changes nothing
   * and raises no error.
   */
  public override suspend fun markAsDeleted(id: String) {
    val _sql: String = "UPDATE field_works SET isDeleted = 1 WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Renames a work's id in field_works only. Route points still reference oldId until
   * updateRoutePointsWorkId runs with the same pair, and each method commits in its own
   * transaction, so the two updates do not commit together.
   */
  public override suspend fun updateWorkId(oldId: String, newId: String) {
    val _sql: String = "UPDATE field_works SET id = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // newId fills the first placeholder (the SET value) and oldId the second (the WHERE
        // value). Swapping them would instead rename rows that currently hold newId.
        _stmt.bindText(_argIndex, newId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldId)
        // If id carries a primary or unique key and newId already belongs to another row, SQLite
        // rejects the UPDATE and the exception propagates out of performSuspending.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every route point from oldId to newId in one statement. Rows already under newId stay as
   * they are, so afterwards both sets share newId.
   */
  public override suspend fun updateRoutePointsWorkId(oldId: String, newId: String) {
    val _sql: String = "UPDATE route_points SET fieldWorkId = ? WHERE fieldWorkId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, newId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no converter classes, so the database builder needs no converter instances for this
     * DAO; the Converters field above is created directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
