/*
 * Runs a lease-based work queue of media source URIs in the `media_change_queue` SQLite table
 * through Room. Rows move between the states 'PENDING', 'RUNNING' and 'DONE'. A claim stamps
 * `leaseToken` and `leaseUntil` on a row, and later writes only land while that same token still
 * holds a 'RUNNING' row. The overridden public methods and `insertIgnore`/`refreshExisting` run
 * the abstract superclass's own body inside one suspending transaction, so the statements it
 * issues commit or roll back together. The `*Unfenced` and other single-statement methods each
 * prepare, bind, step and close one statement. Reads use a read-only connection, and writes run in
 * a write transaction.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity

import kotlin.reflect.KClass

/**
 * Supplies the SQL and row mapping for `MediaChangeQueueDao`; the queue logic itself stays in the
 * superclass and is reached through the `super` calls below.
 */
@Suppress("ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class MediaChangeQueueDao_Impl(
  private val __db: RoomDatabase,
) : MediaChangeQueueDao() {
  /**
   * Uses INSERT OR IGNORE, so a row that would break a table constraint is skipped without an
   * error. `nullif(?, 0)` turns an `id` of 0 into NULL, which lets SQLite assign a fresh rowid to
   * new entities.
   */
  private val __insertAdapterOfMediaChangeQueueEntity: EntityInsertAdapter<MediaChangeQueueEntity> =
      object : EntityInsertAdapter<MediaChangeQueueEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `media_change_queue` (`leaseToken`,`id`,`sourceUri`,`observedAt`,`state`,`attemptCount`,`leaseUntil`,`lastError`,`updatedAt`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?)"

    // Bind positions follow the column list in `createQuery` exactly: position 2 is `id`, which
    // feeds the `nullif`, so reordering either side would misplace values.
    protected override fun bind(statement: SQLiteStatement, entity: MediaChangeQueueEntity) {
      statement.bindText(1, entity.leaseToken)
      statement.bindLong(2, entity.id)
      statement.bindText(3, entity.sourceUri)
      statement.bindLong(4, entity.observedAt)
      statement.bindText(5, entity.state)
      statement.bindLong(6, entity.attemptCount.toLong())
      statement.bindLong(7, entity.leaseUntil)
      statement.bindText(8, entity.lastError)
      statement.bindLong(9, entity.updatedAt)
    }
  }

  /**
   * Runs in a write transaction and returns one row id per item, in input order, taken from the
   * insert adapter.
   */
  protected override suspend fun insertIgnoreUnfenced(items: List<MediaChangeQueueEntity>):
      List<Long> {
    return performSuspending(__db, false, true) { _connection ->
      val _result: List<Long> = __insertAdapterOfMediaChangeQueueEntity.insertAndReturnIdsList(_connection, items)
      _result
    }
  }

  /**
   * The superclass body runs inside a single transaction, so all of its inserts and follow-up
   * statements succeed or fail as one unit.
   */
  protected override suspend fun insertIgnore(items: List<MediaChangeQueueEntity>): List<Long> =
      performInTransactionSuspending(__db) {
    super@MediaChangeQueueDao_Impl.insertIgnore(items)
  }

  /**
   * Wrapped in a transaction like `insertIgnore`, so the superclass's steps for one URI are
   * applied atomically.
   */
  protected override suspend fun refreshExisting(
    sourceUri: String,
    observedAt: Long,
    now: Long,
  ) {
    performInTransactionSuspending(__db) {
      super@MediaChangeQueueDao_Impl.refreshExisting(sourceUri,observedAt,now)
    }
  }

  /**
   * Returns the superclass's Int result after all of its work for the batch of URIs has committed
   * together.
   */
  public override suspend fun enqueueUris(uris: Collection<String>, observedAt: Long): Int =
      performInTransactionSuspending(__db) {
    super@MediaChangeQueueDao_Impl.enqueueUris(uris,observedAt)
  }

  /**
   * The superclass's claim runs in one write transaction, so whatever rows it reads and leases are
   * settled before another writer can touch them.
   */
  public override suspend fun claim(limit: Int, leaseMs: Long):
      List<MediaChangeQueueEntity> = performInTransactionSuspending(__db) {
    super@MediaChangeQueueDao_Impl.claim(limit,leaseMs)
  }

  /**
   * Transaction wrapper; the superclass decides how to reach the token-checked
   * `completeClaimUnfenced`.
   */
  public override suspend fun completeClaim(
    id: Long,
    claimedObservedAt: Long,
    now: Long,
  ) {
    performInTransactionSuspending(__db) {
      super@MediaChangeQueueDao_Impl.completeClaim(id,claimedObservedAt,now)
    }
  }

  /**
   * Transaction wrapper around the superclass's update of several ids to a caller-chosen state.
   */
  public override suspend fun markFailedOrPending(
    ids: List<Long>,
    state: String,
    error: String,
    now: Long,
  ) {
    performInTransactionSuspending(__db) {
      super@MediaChangeQueueDao_Impl.markFailedOrPending(ids,state,error,now)
    }
  }

  /**
   * Returns the superclass's count after its deletion work commits.
   */
  public override suspend fun deleteDoneBefore(cutoff: Long): Int =
      performInTransactionSuspending(__db) {
    super@MediaChangeQueueDao_Impl.deleteDoneBefore(cutoff)
  }

  /**
   * `queue` picks the table: 'processing' checks `processing_task`, 'media_change' checks this
   * queue, and any other value yields 0, which becomes false. Ownership needs a matching id and
   * token, state 'RUNNING', and a lease strictly in the future. With `leaseUntil` = 1000 and `now`
   * = 1000 the result is false.
   */
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // Each CASE branch has its own four placeholders, so the same four values are bound twice, at
    // positions 1–4 and 5–8.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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
        // A scalar SELECT yields one row; the else branch treats a missing row as not owning.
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

  protected override suspend fun selectPending(limit: Int): List<MediaChangeQueueEntity> {
    // Returns the oldest observations first, with ties broken by id. In SQLite a negative LIMIT
    // means no upper bound.
    val _sql: String = "SELECT * FROM media_change_queue WHERE state = 'PENDING' ORDER BY observedAt ASC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name because `SELECT *` fixes no order; a missing column throws
        // before any row is read.
        val _columnIndexOfLeaseToken: Int = getColumnIndexOrThrow(_stmt, "leaseToken")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfObservedAt: Int = getColumnIndexOrThrow(_stmt, "observedAt")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLeaseUntil: Int = getColumnIndexOrThrow(_stmt, "leaseUntil")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<MediaChangeQueueEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaChangeQueueEntity
          val _tmpLeaseToken: String
          _tmpLeaseToken = _stmt.getText(_columnIndexOfLeaseToken)
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpObservedAt: Long
          _tmpObservedAt = _stmt.getLong(_columnIndexOfObservedAt)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          // `attemptCount` is stored as an SQLite integer and narrowed to Int here.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLeaseUntil: Long
          _tmpLeaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil)
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              MediaChangeQueueEntity(_tmpLeaseToken,_tmpId,_tmpSourceUri,_tmpObservedAt,_tmpState,_tmpAttemptCount,_tmpLeaseUntil,_tmpLastError,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeCount(): Int {
    // Counts work that is queued or leased. 'DONE' rows and any state passed through
    // `markFailedOrPendingUnfenced` other than these two are left out.
    val _sql: String = "SELECT COUNT(*) FROM media_change_queue WHERE state IN ('PENDING','RUNNING')"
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

  public override suspend fun readyCount(): Int {
    // Counts only rows a claim could pick up now; leased 'RUNNING' rows are excluded.
    val _sql: String = "SELECT COUNT(*) FROM media_change_queue WHERE state = 'PENDING'"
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

  public override suspend fun releaseOwned(
    id: Long,
    token: String,
    now: Long,
  ): Int {
    // Hands a lease back early, but only while the caller's token still matches a 'RUNNING' row.
    // `attemptCount` and `leaseToken` are left as they are.
    val _sql: String = "UPDATE media_change_queue SET state='PENDING', leaseUntil=0, updatedAt=? WHERE id=? AND leaseToken=? AND state='RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _stmt.step()
        // Yields SQLite's changed-row count for this UPDATE: 1 when released, 0 when the id is
        // unknown or the lease was lost or finished.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun refreshExistingUnfenced(
    sourceUri: String,
    observedAt: Long,
    now: Long,
  ) {
    // In an SQLite UPDATE every SET expression sees the old row, so each `state = 'RUNNING'` test
    // checks the pre-update state. `observedAt` only moves forward: stored 500 with 700 gives 700,
    // and with 300 it stays 500. A 'RUNNING' row keeps its lease and counters but still gets the
    // newer `observedAt`, which `completeClaimUnfenced` later detects. Every other row is reset to
    // 'PENDING' with zero attempts and an empty error.
    val _sql: String = """
        UPDATE media_change_queue SET
            observedAt = CASE WHEN observedAt < ? THEN ? ELSE observedAt END,
            state = CASE WHEN state = 'RUNNING' THEN state ELSE 'PENDING' END,
            attemptCount = CASE WHEN state = 'RUNNING' THEN attemptCount ELSE 0 END,
            leaseUntil = CASE WHEN state = 'RUNNING' THEN leaseUntil ELSE 0 END,
            lastError = CASE WHEN state = 'RUNNING' THEN lastError ELSE '' END,
            updatedAt = ?
        WHERE sourceUri = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, observedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, observedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, sourceUri)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns expired leases to the queue. With `now` = 2000, a row with `leaseUntil` 1999 is
   * released, while 2000 and 0 are not. The released row is no longer 'RUNNING', so the former
   * holder's token-checked writes stop matching.
   */
  protected override suspend fun releaseStale(now: Long) {
    val _sql: String = "UPDATE media_change_queue SET state = 'PENDING', leaseUntil = 0, updatedAt = ? WHERE state = 'RUNNING' AND leaseUntil > 0 AND leaseUntil < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Three fixed parameters come first, then one placeholder per id. For ids [4, 9] the SQL ends
   * `id IN (?,?)`, and 4 and 9 are bound at positions 4 and 5. Each leased row gets the new token
   * and expiry and adds 1 to `attemptCount`.
   */
  protected override suspend fun markRunning(
    ids: List<Long>,
    leaseUntil: Long,
    now: Long,
    token: String,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE media_change_queue SET state = 'RUNNING', leaseToken = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", attemptCount = attemptCount + 1, leaseUntil = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", updatedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, token)
        _argIndex = 2
        _stmt.bindLong(_argIndex, leaseUntil)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ends a claim. If `observedAt` has moved past the value seen at claim time, the row goes back
   * to 'PENDING' for another pass; otherwise it becomes 'DONE'. Claimed at 500 and refreshed to
   * 700 gives 'PENDING'. The token and 'RUNNING' filter make a stale holder's call change 0 rows,
   * and that count is the return value.
   */
  protected override suspend fun completeClaimUnfenced(
    id: Long,
    claimedObservedAt: Long,
    now: Long,
    token: String,
  ): Int {
    val _sql: String = """
        UPDATE media_change_queue SET
            state = CASE WHEN observedAt > ? THEN 'PENDING' ELSE 'DONE' END,
            leaseUntil = 0,
            lastError = '',
            updatedAt = ?
        WHERE id = ? AND leaseToken=? AND state='RUNNING'
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, claimedObservedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _argIndex = 4
        _stmt.bindText(_argIndex, token)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets whatever state string the caller passes on the listed ids still leased under `token`,
   * clears the lease, records the error, and returns how many rows changed.
   */
  protected override suspend fun markFailedOrPendingUnfenced(
    ids: List<Long>,
    state: String,
    error: String,
    now: Long,
    token: String,
  ): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE media_change_queue SET state = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", leaseUntil = 0, lastError = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", updatedAt = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND leaseToken=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND state='RUNNING'")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindText(_argIndex, error)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // The token placeholder comes right after the id list. With 3 ids it is at position 7, the
        // same index the loop has already reached.
        _argIndex = 4 + _inputSize
        _stmt.bindText(_argIndex, token)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes finished rows last touched strictly before `cutoff` and returns how many were deleted.
   * Rows in other states are kept whatever their age.
   */
  protected override suspend fun deleteDoneBeforeUnfenced(cutoff: Long): Int {
    val _sql: String = "DELETE FROM media_change_queue WHERE state = 'DONE' AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The entity needs no Room type converters, so the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
