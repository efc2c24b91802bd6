/*
 * Stores and reads analysis revision rows in SQLite through Room, and checks whether a worker
 * still holds a task lease. Each query goes through the shared `__db`. Reads open a read-only
 * connection without a transaction; writes use a writable connection inside a transaction. Inserts
 * go through one insert adapter built in `init`. The "Unfenced" methods run single statements.
 * `insert`, `markCommitted`, `markFailed`, `failStalePending` and `pruneHistory` run the
 * interface's default bodies inside `performInTransactionSuspending`, so everything those bodies
 * do commits or rolls back together.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.AnalysisRevisionEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AnalysisRevisionDao_Impl(
  __db: RoomDatabase,
) : AnalysisRevisionDao {
  /**
   * Every method reaches SQLite through this database via `performSuspending(db, isReadOnly,
   * inTransaction)`: reads pass `(true, false)` and writes pass `(false, true)`.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfAnalysisRevisionEntity: EntityInsertAdapter<AnalysisRevisionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAnalysisRevisionEntity = object : EntityInsertAdapter<AnalysisRevisionEntity>() {
      // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns a new rowid. For example,
      // id=0 gets the next free id, while id=5 is stored as 5. Reusing an existing id aborts the
      // insert with a constraint error.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `analysis_revision` (`id`,`mediaId`,`generation`,`stage`,`sourceFingerprint`,`proposedDocumentType`,`proposedFieldsJson`,`confidence`,`status`,`createdAt`,`committedAt`,`error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AnalysisRevisionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaId)
        statement.bindLong(3, entity.generation)
        statement.bindText(4, entity.stage)
        statement.bindText(5, entity.sourceFingerprint)
        statement.bindText(6, entity.proposedDocumentType)
        statement.bindText(7, entity.proposedFieldsJson)
        // The entity's Int confidence is widened to Long for binding, and `latestCommitted`
        // narrows it back with `toInt()`.
        statement.bindLong(8, entity.confidence.toLong())
        statement.bindText(9, entity.status)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.committedAt)
        statement.bindText(12, entity.error)
      }
    }
  }

  /**
   * `insertAndReturnId` returns the rowid SQLite chose, so callers that passed id=0 learn the
   * assigned id here.
   */
  public override suspend fun insertUnfenced(item: AnalysisRevisionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfAnalysisRevisionEntity.insertAndReturnId(_connection, item)
    _result
  }

  // The following run the interface's default implementations inside a transaction.
  public override suspend fun insert(item: AnalysisRevisionEntity): Long = performInTransactionSuspending(__db) {
    // If the default body throws, the surrounding transaction rolls back and the exception
    // propagates to the caller.
    super@AnalysisRevisionDao_Impl.insert(item)
  }

  public override suspend fun markCommitted(id: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@AnalysisRevisionDao_Impl.markCommitted(id, now)
  }

  public override suspend fun markFailed(id: Long, error: String): Unit = performInTransactionSuspending(__db) {
    super@AnalysisRevisionDao_Impl.markFailed(id, error)
  }

  /**
   * The Int returned by the default body is passed through unchanged as the result of the
   * transaction block.
   */
  public override suspend fun failStalePending(cutoff: Long): Int = performInTransactionSuspending(__db) {
    super@AnalysisRevisionDao_Impl.failStalePending(cutoff)
  }

  public override suspend fun pruneHistory(cutoff: Long): Int = performInTransactionSuspending(__db) {
    super@AnalysisRevisionDao_Impl.pruneHistory(cutoff)
  }

  // True when the given queue's task is still RUNNING under this lease token and the lease has not expired.
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // The `queue` string selects which table is checked, and any other value yields 0, meaning
    // false. Both branches carry their own placeholders, so the same four arguments are bound
    // twice, at 1–4 and 5–8. `leaseUntil > now` is strict: with leaseUntil=1000 and now=1000 the
    // lease counts as expired and the result is false.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, queue)
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // A `SELECT CASE` without FROM yields one row, and any nonzero value in column 0 means the
        // claim is still owned.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestCommitted(mediaId: Long, stage: String): AnalysisRevisionEntity? {
    // For several committed rows, the highest generation wins and the larger id breaks ties. With
    // (gen 3, id 7), (gen 3, id 9) and (gen 2, id 12), the row with id 9 is returned.
    val _sql: String = "SELECT * FROM analysis_revision WHERE mediaId = ? AND stage = ? AND status = 'COMMITTED' ORDER BY generation DESC, id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex = 2
        _stmt.bindText(_argIndex, stage)
        // Columns are looked up by name, so the order in which `SELECT *` returns them does not
        // matter. A column missing from the table makes this throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
        val _columnIndexOfProposedDocumentType: Int = getColumnIndexOrThrow(_stmt, "proposedDocumentType")
        val _columnIndexOfProposedFieldsJson: Int = getColumnIndexOrThrow(_stmt, "proposedFieldsJson")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCommittedAt: Int = getColumnIndexOrThrow(_stmt, "committedAt")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: AnalysisRevisionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpProposedDocumentType: String
          _tmpProposedDocumentType = _stmt.getText(_columnIndexOfProposedDocumentType)
          val _tmpProposedFieldsJson: String
          _tmpProposedFieldsJson = _stmt.getText(_columnIndexOfProposedFieldsJson)
          val _tmpConfidence: Int
          _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCommittedAt: Long
          _tmpCommittedAt = _stmt.getLong(_columnIndexOfCommittedAt)
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          // Arguments are passed by position and must follow the entity constructor's parameter
          // order. Swapping two same-typed fields, such as `createdAt` and `committedAt`, would
          // compile and silently mix up the values.
          _result = AnalysisRevisionEntity(_tmpId,_tmpMediaId,_tmpGeneration,_tmpStage,_tmpSourceFingerprint,_tmpProposedDocumentType,_tmpProposedFieldsJson,_tmpConfidence,_tmpStatus,_tmpCreatedAt,_tmpCommittedAt,_tmpError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingCount(): Int {
    // `COUNT(*)` always returns exactly one row, so the fallback of 0 only covers a statement that
    // yields no row.
    val _sql: String = "SELECT COUNT(*) FROM analysis_revision WHERE status = 'PENDING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun markCommittedUnfenced(
    id: Long,
    now: Long,
  ) {
    // This sets the commit time and clears `error` to an empty string. An id that matches no row
    // changes nothing and raises no error.
    val _sql: String = "UPDATE analysis_revision SET status = 'COMMITTED', committedAt = ?, error = '' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markFailedUnfenced(id: Long, error: String) {
    // This resets `committedAt` to 0 so a failed row carries no commit time, and stores the given
    // error text.
    val _sql: String = "UPDATE analysis_revision SET status = 'FAILED', committedAt = 0, error = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, error)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun failStalePendingUnfenced(cutoff: Long): Int {
    // Only PENDING rows with `createdAt` strictly before the cutoff are touched, and `committedAt`
    // is left as it was. A row created exactly at the cutoff stays PENDING.
    val _sql: String = "UPDATE analysis_revision SET status = 'FAILED', error = 'STALE_PENDING_RECOVERED' WHERE status = 'PENDING' AND createdAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
        // This reads SQLite's changed-row count for the statement just stepped on this connection.
        // It must run after `step()` and on the same connection to report this UPDATE's rows.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pruneHistoryUnfenced(cutoff: Long): Int {
    // Rows older than cutoff in COMMITTED or FAILED are removed, but the committed row with the
    // highest generation (higher id on a tie) for each (mediaId, stage) is always kept, however
    // old. PENDING rows are never removed here.
    val _sql: String = "DELETE FROM analysis_revision WHERE status IN ('COMMITTED','FAILED') AND createdAt < ? AND id NOT IN (SELECT a.id FROM analysis_revision a WHERE a.status = 'COMMITTED' AND NOT EXISTS (SELECT 1 FROM analysis_revision b WHERE b.mediaId = a.mediaId AND b.stage = a.stage AND b.status = 'COMMITTED' AND (b.generation > a.generation OR (b.generation = a.generation AND b.id > a.id))))"
    // Example for one (mediaId, stage) with cutoff=100: committed gen 1 (id 1, createdAt 10),
    // committed gen 2 (id 2, createdAt 20) and failed (id 3, createdAt 5). Ids 1 and 3 are deleted
    // and id 2 survives as the newest commit, so the method returns 2.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list means no type converters are involved, because every column maps directly to a
     * Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
