/*
 * Stores and reads one log row per worker run in the `worker_run_log` table through a Room
 * database handed in at construction. A caller typically writes a row with upsert when a run
 * starts, closes it with finish keyed by workId, and reads it back with byWorkId or recent.
 * pruneBefore trims old rows by start time. Writes run with the read-only flag off and inside a
 * transaction; reads run read-only. Each query prepares its own statement and closes it in a
 * finally block, so a failed bind or step still releases it.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "REMOVAL")
public class WorkerRunDao_Impl(
    __db: RoomDatabase,
) : WorkerRunDao {
  /**
   * Shared by every method below as the target of performSuspending; each call opens and releases
   * its own connection scope.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call.
   */
  private val __insertAdapterOfWorkerRunEntity: EntityInsertAdapter<WorkerRunEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfWorkerRunEntity = object : EntityInsertAdapter<WorkerRunEntity>() {
      // nullif turns a bound id of 0 into NULL, so a new entity with id 0 gets a fresh rowid from
      // SQLite; any other id overwrites the row that has that key, because OR REPLACE deletes the
      // conflicting row first.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `worker_run_log` (`id`,`workId`,`workerName`,`startedAt`,`finishedAt`,`result`,`errorClass`,`errorMessage`,`runAttemptCount`,`rowsProcessed`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 10 must follow the column list in createQuery exactly; adding a field means
      // changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: WorkerRunEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.workId)
        statement.bindText(3, entity.workerName)
        statement.bindLong(4, entity.startedAt)
        statement.bindLong(5, entity.finishedAt)
        statement.bindText(6, entity.result)
        statement.bindText(7, entity.errorClass)
        statement.bindText(8, entity.errorMessage)
        // The Int counters are widened to Long because SQLiteStatement binds integers only as
        // Long.
        statement.bindLong(9, entity.runAttemptCount.toLong())
        statement.bindLong(10, entity.rowsProcessed.toLong())
      }
    }
  }

  /**
   * Returns the rowid of the written row. For example, an entity with id 0 on a table whose
   * highest rowid is 41 usually comes back as 42, and an entity with id 7 comes back as 7 after
   * replacing row 7.
   */
  public override suspend fun upsert(row: WorkerRunEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfWorkerRunEntity.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun byWorkId(workId: String): WorkerRunEntity? {
    // LIMIT 1 keeps only the first match if several rows share a workId; the order among them is
    // not fixed by this query.
    val _sql: String = "SELECT * FROM worker_run_log WHERE workId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, workId)
        // Columns are found by name rather than by position, so SELECT * still maps correctly if
        // the table's column order changes; a missing column throws instead of reading the wrong
        // field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfWorkerName: Int = getColumnIndexOrThrow(_stmt, "workerName")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfErrorClass: Int = getColumnIndexOrThrow(_stmt, "errorClass")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfRunAttemptCount: Int = getColumnIndexOrThrow(_stmt, "runAttemptCount")
        val _columnIndexOfRowsProcessed: Int = getColumnIndexOrThrow(_stmt, "rowsProcessed")
        val _result: WorkerRunEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpWorkerName: String
          _tmpWorkerName = _stmt.getText(_columnIndexOfWorkerName)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpErrorClass: String
          _tmpErrorClass = _stmt.getText(_columnIndexOfErrorClass)
          val _tmpErrorMessage: String
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          val _tmpRunAttemptCount: Int
          // Integer columns are read as Long and narrowed to Int to fit the entity fields.
          _tmpRunAttemptCount = _stmt.getLong(_columnIndexOfRunAttemptCount).toInt()
          val _tmpRowsProcessed: Int
          _tmpRowsProcessed = _stmt.getLong(_columnIndexOfRowsProcessed).toInt()
          _result = WorkerRunEntity(_tmpId,_tmpWorkId,_tmpWorkerName,_tmpStartedAt,_tmpFinishedAt,_tmpResult,_tmpErrorClass,_tmpErrorMessage,_tmpRunAttemptCount,_tmpRowsProcessed)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recent(since: Long, limit: Int): List<WorkerRunEntity> {
    // The lower bound is inclusive and the newest runs come first. For example, since = 500 and
    // limit = 20 returns up to 20 rows with startedAt of 500 or more. In SQLite a negative LIMIT
    // means no limit.
    val _sql: String = "SELECT * FROM worker_run_log WHERE startedAt >= ? ORDER BY startedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, since)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfWorkerName: Int = getColumnIndexOrThrow(_stmt, "workerName")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
        val _columnIndexOfResult: Int = getColumnIndexOrThrow(_stmt, "result")
        val _columnIndexOfErrorClass: Int = getColumnIndexOrThrow(_stmt, "errorClass")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfRunAttemptCount: Int = getColumnIndexOrThrow(_stmt, "runAttemptCount")
        val _columnIndexOfRowsProcessed: Int = getColumnIndexOrThrow(_stmt, "rowsProcessed")
        val _result: MutableList<WorkerRunEntity> = mutableListOf()
        // Rows are collected until step reports no more, so an empty match yields an empty list,
        // not null.
        while (_stmt.step()) {
          val _item: WorkerRunEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpWorkerName: String
          _tmpWorkerName = _stmt.getText(_columnIndexOfWorkerName)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpFinishedAt: Long
          _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
          val _tmpResult: String
          _tmpResult = _stmt.getText(_columnIndexOfResult)
          val _tmpErrorClass: String
          _tmpErrorClass = _stmt.getText(_columnIndexOfErrorClass)
          val _tmpErrorMessage: String
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          val _tmpRunAttemptCount: Int
          _tmpRunAttemptCount = _stmt.getLong(_columnIndexOfRunAttemptCount).toInt()
          val _tmpRowsProcessed: Int
          _tmpRowsProcessed = _stmt.getLong(_columnIndexOfRowsProcessed).toInt()
          _item =
              WorkerRunEntity(_tmpId,_tmpWorkId,_tmpWorkerName,_tmpStartedAt,_tmpFinishedAt,_tmpResult,_tmpErrorClass,_tmpErrorMessage,_tmpRunAttemptCount,_tmpRowsProcessed)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finish(
    workId: String,
    finishedAt: Long,
    result: String,
    errorClass: String,
    errorMessage: String,
    rowsProcessed: Int,
  ): Int {
    // Only the completion columns change; id, workerName, startedAt and runAttemptCount keep the
    // values from the original upsert.
    val _sql: String = "UPDATE worker_run_log SET finishedAt=?, result=?, errorClass=?, errorMessage=?, rowsProcessed=? WHERE workId=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, finishedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, result)
        _argIndex = 3
        _stmt.bindText(_argIndex, errorClass)
        _argIndex = 4
        _stmt.bindText(_argIndex, errorMessage)
        _argIndex = 5
        _stmt.bindLong(_argIndex, rowsProcessed.toLong())
        _argIndex = 6
        // workId is bound last because its placeholder sits in the WHERE clause after the five SET
        // values.
        _stmt.bindText(_argIndex, workId)
        _stmt.step()
        // Reports how many rows the UPDATE touched, so 0 means no row had this workId and nothing
        // was written.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pruneBefore(before: Long): Int {
    // The comparison is strict. With before = 1000, a row that started at 999 is deleted and one
    // that started at 1000 is kept.
    val _sql: String = "DELETE FROM worker_run_log WHERE startedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
        // The return value is the number of rows deleted, which is 0 when nothing is older than
        // the cutoff.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a Long or String binding, so no type converters
     * are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
