/*
 * Stores and reads per-collection scan checkpoints in the media_scan_checkpoint table through a
 * RoomDatabase, implementing MediaScanCheckpointDao. Writes go through one insert adapter (INSERT
 * OR REPLACE) or through raw UPDATE and DELETE statements, each run by performSuspending with a
 * writable connection inside a transaction. The fenced methods (upsert, upsertAll,
 * abandonGeneration, deleteOlderThan) run the interface's own default bodies inside a single
 * transaction, while the matching Unfenced methods do the bare write. fenceOwnsClaim looks up
 * whether a lease on a processing or media-change task is still held, and the remaining queries
 * read checkpoints and per-generation totals.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.MediaScanCheckpointEntity
import kotlin.reflect.KClass

/**
 * Implements the DAO over the database handed in, which every query and write below runs against.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class MediaScanCheckpointDao_Impl(
  __db: RoomDatabase,
) : MediaScanCheckpointDao {
  private val __db: RoomDatabase

  /**
   * Writes one entity per row; the column list and the bind positions 1 to 11 must stay in the
   * same order, or values land in the wrong columns.
   */
  private val __insertAdapterOfMediaScanCheckpointEntity:
      EntityInsertAdapter<MediaScanCheckpointEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMediaScanCheckpointEntity = object :
        EntityInsertAdapter<MediaScanCheckpointEntity>() {
      // OR REPLACE means a row that hits a uniqueness conflict is removed and the new row takes
      // its place, so saving a checkpoint again overwrites it rather than failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `media_scan_checkpoint` (`generationId`,`collectionName`,`lastMediaStoreId`,`lastSourceKey`,`processedCount`,`matchedCount`,`startedAt`,`updatedAt`,`completed`,`querySucceeded`,`error`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: MediaScanCheckpointEntity) {
        statement.bindLong(1, entity.generationId)
        statement.bindText(2, entity.collectionName)
        statement.bindLong(3, entity.lastMediaStoreId)
        statement.bindText(4, entity.lastSourceKey)
        statement.bindLong(5, entity.processedCount.toLong())
        statement.bindLong(6, entity.matchedCount.toLong())
        statement.bindLong(7, entity.startedAt)
        statement.bindLong(8, entity.updatedAt)
        // SQLite has no boolean type, so completed is stored as 1 or 0; the readers below turn any
        // non-zero value back into true.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = if (entity.querySucceeded) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        statement.bindText(11, entity.error)
      }
    }
  }

  /**
   * Runs on a writable connection (first flag false) inside a transaction (second flag true) and
   * takes no lease check of its own.
   */
  public override suspend fun upsertUnfenced(item: MediaScanCheckpointEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaScanCheckpointEntity.insert(_connection, item)
  }

  /**
   * Writes the whole list in one transaction, so a failure partway rolls back the rows already
   * written; an empty list writes nothing.
   */
  public override suspend fun upsertAllUnfenced(items: List<MediaScanCheckpointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaScanCheckpointEntity.insert(_connection, items)
  }

  /**
   * Runs the interface's default upsert inside one transaction, so every statement that body
   * issues commits or rolls back together.
   */
  public override suspend fun upsert(item: MediaScanCheckpointEntity): Unit = performInTransactionSuspending(__db) {
    super@MediaScanCheckpointDao_Impl.upsert(item)
  }

  /**
   * Same transactional wrapping as upsert, applied to the interface's list version.
   */
  public override suspend fun upsertAll(items: List<MediaScanCheckpointEntity>): Unit = performInTransactionSuspending(__db) {
    super@MediaScanCheckpointDao_Impl.upsertAll(items)
  }

  /**
   * Wraps the interface's default abandonGeneration in one transaction and returns whatever count
   * that body returns.
   */
  public override suspend fun abandonGeneration(
    generationId: Long,
    reason: String,
    now: Long,
  ): Int = performInTransactionSuspending(__db) {
    super@MediaScanCheckpointDao_Impl.abandonGeneration(generationId, reason, now)
  }

  /**
   * Wraps the interface's default deleteOlderThan in one transaction and returns its count.
   */
  public override suspend fun deleteOlderThan(cutoff: Long, keepGeneration: Long): Int = performInTransactionSuspending(__db) {
    super@MediaScanCheckpointDao_Impl.deleteOlderThan(cutoff, keepGeneration)
  }

  /**
   * Answers whether the named queue still has a live lease for taskId held under token at time
   * now, by reading the task row directly.
   */
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // Each ? is positional, so queue, taskId, token and now are bound twice, once for each WHEN
    // branch; for example, queue "media_change" with id 7 checks media_change_queue for row 7
    // whose leaseToken matches, whose state is RUNNING and whose leaseUntil is later than now, and
    // any queue name other than the two listed yields 0.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    // The first flag marks the connection read-only and the second skips a transaction, since this
    // is a single SELECT.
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
        // EXISTS gives 0 or 1, so a non-zero value means the lease is held; the else branch
        // returns false if no row comes back.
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

  /**
   * Fetches the checkpoint for one generation and collection, or null if there is none.
   */
  public override suspend fun get(generationId: Long, collectionName: String):
      MediaScanCheckpointEntity? {
    val _sql: String = "SELECT * FROM media_scan_checkpoint WHERE generationId = ? AND collectionName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, generationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, collectionName)
        // Each column is looked up by name and fails at once if the result set lacks it, before
        // any value is read.
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _columnIndexOfCollectionName: Int = getColumnIndexOrThrow(_stmt, "collectionName")
        val _columnIndexOfLastMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "lastMediaStoreId")
        val _columnIndexOfLastSourceKey: Int = getColumnIndexOrThrow(_stmt, "lastSourceKey")
        val _columnIndexOfProcessedCount: Int = getColumnIndexOrThrow(_stmt, "processedCount")
        val _columnIndexOfMatchedCount: Int = getColumnIndexOrThrow(_stmt, "matchedCount")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfQuerySucceeded: Int = getColumnIndexOrThrow(_stmt, "querySucceeded")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MediaScanCheckpointEntity?
        if (_stmt.step()) {
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          val _tmpCollectionName: String
          _tmpCollectionName = _stmt.getText(_columnIndexOfCollectionName)
          val _tmpLastMediaStoreId: Long
          _tmpLastMediaStoreId = _stmt.getLong(_columnIndexOfLastMediaStoreId)
          val _tmpLastSourceKey: String
          _tmpLastSourceKey = _stmt.getText(_columnIndexOfLastSourceKey)
          val _tmpProcessedCount: Int
          // Counts are read as 64-bit values and narrowed to Int to fit the entity.
          _tmpProcessedCount = _stmt.getLong(_columnIndexOfProcessedCount).toInt()
          val _tmpMatchedCount: Int
          _tmpMatchedCount = _stmt.getLong(_columnIndexOfMatchedCount).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpQuerySucceeded: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfQuerySucceeded).toInt()
          _tmpQuerySucceeded = _tmp_1 != 0
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          // Arguments are passed by position, so this order must match the entity's constructor.
          _result = MediaScanCheckpointEntity(_tmpGenerationId,_tmpCollectionName,_tmpLastMediaStoreId,_tmpLastSourceKey,_tmpProcessedCount,_tmpMatchedCount,_tmpStartedAt,_tmpUpdatedAt,_tmpCompleted,_tmpQuerySucceeded,_tmpError)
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
   * Returns every checkpoint of one generation sorted by collection name; an unknown generation
   * gives an empty list, not null.
   */
  public override suspend fun getForGeneration(generationId: Long):
      List<MediaScanCheckpointEntity> {
    val _sql: String = "SELECT * FROM media_scan_checkpoint WHERE generationId = ? ORDER BY collectionName ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, generationId)
        val _columnIndexOfGenerationId: Int = getColumnIndexOrThrow(_stmt, "generationId")
        val _columnIndexOfCollectionName: Int = getColumnIndexOrThrow(_stmt, "collectionName")
        val _columnIndexOfLastMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "lastMediaStoreId")
        val _columnIndexOfLastSourceKey: Int = getColumnIndexOrThrow(_stmt, "lastSourceKey")
        val _columnIndexOfProcessedCount: Int = getColumnIndexOrThrow(_stmt, "processedCount")
        val _columnIndexOfMatchedCount: Int = getColumnIndexOrThrow(_stmt, "matchedCount")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfQuerySucceeded: Int = getColumnIndexOrThrow(_stmt, "querySucceeded")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _result: MutableList<MediaScanCheckpointEntity> = mutableListOf()
        // Steps through all matching rows, building one entity per row in query order.
        while (_stmt.step()) {
          val _item: MediaScanCheckpointEntity
          val _tmpGenerationId: Long
          _tmpGenerationId = _stmt.getLong(_columnIndexOfGenerationId)
          val _tmpCollectionName: String
          _tmpCollectionName = _stmt.getText(_columnIndexOfCollectionName)
          val _tmpLastMediaStoreId: Long
          _tmpLastMediaStoreId = _stmt.getLong(_columnIndexOfLastMediaStoreId)
          val _tmpLastSourceKey: String
          _tmpLastSourceKey = _stmt.getText(_columnIndexOfLastSourceKey)
          val _tmpProcessedCount: Int
          _tmpProcessedCount = _stmt.getLong(_columnIndexOfProcessedCount).toInt()
          val _tmpMatchedCount: Int
          _tmpMatchedCount = _stmt.getLong(_columnIndexOfMatchedCount).toInt()
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          val _tmpQuerySucceeded: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfQuerySucceeded).toInt()
          _tmpQuerySucceeded = _tmp_1 != 0
          val _tmpError: String
          _tmpError = _stmt.getText(_columnIndexOfError)
          _item = MediaScanCheckpointEntity(_tmpGenerationId,_tmpCollectionName,_tmpLastMediaStoreId,_tmpLastSourceKey,_tmpProcessedCount,_tmpMatchedCount,_tmpStartedAt,_tmpUpdatedAt,_tmpCompleted,_tmpQuerySucceeded,_tmpError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the generation of the most recently updated checkpoint that is not yet completed, or
   * null when every row is completed or the table is empty.
   */
  public override suspend fun latestIncompleteGeneration(): Long? {
    val _sql: String = "SELECT generationId FROM media_scan_checkpoint WHERE completed = 0 ORDER BY updatedAt DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Adds up processedCount over all collections of one generation; for example, rows of 40 and 60
   * give 100.
   */
  public override suspend fun processedCount(generationId: Long): Int {
    // COALESCE turns the NULL that SUM gives over zero rows into 0, so an unknown generation
    // reports 0.
    val _sql: String = "SELECT COALESCE(SUM(processedCount),0) FROM media_scan_checkpoint WHERE generationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, generationId)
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

  /**
   * Adds up matchedCount over one generation in the same way, with 0 when no rows match.
   */
  public override suspend fun matchedCount(generationId: Long): Int {
    val _sql: String = "SELECT COALESCE(SUM(matchedCount),0) FROM media_scan_checkpoint WHERE generationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, generationId)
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

  /**
   * Counts the collections of one generation still marked incomplete; COUNT always returns a row,
   * so the zero fallback only covers an empty step.
   */
  public override suspend fun incompleteCount(generationId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM media_scan_checkpoint WHERE generationId = ? AND completed = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, generationId)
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

  /**
   * Counts the collections of one generation whose query did not succeed, which includes rows
   * marked by an abandon.
   */
  public override suspend fun failedCount(generationId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM media_scan_checkpoint WHERE generationId = ? AND querySucceeded = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, generationId)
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

  /**
   * Closes out every still-open checkpoint of a generation as finished but failed, recording
   * reason and now, and returns how many rows changed.
   */
  public override suspend fun abandonGenerationUnfenced(
    generationId: Long,
    reason: String,
    now: Long,
  ): Int {
    // The completed = 0 filter leaves already finished rows and their results untouched; for a
    // generation with three collections, one finished, the call changes and returns 2, and a
    // second call returns 0.
    val _sql: String = "UPDATE media_scan_checkpoint SET completed = 1, querySucceeded = 0, error = ?, updatedAt = ? WHERE generationId = ? AND completed = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Placeholders are bound in SQL order: error text, then updatedAt, then the generation
        // filter.
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, generationId)
        _stmt.step()
        // The returned count is read on the same connection right after the step, so it reflects
        // this UPDATE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes checkpoints last updated before cutoff from every generation except keepGeneration,
   * completed or not, and returns how many rows went.
   */
  public override suspend fun deleteOlderThanUnfenced(cutoff: Long, keepGeneration: Long): Int {
    // The comparison is strict, so with cutoff 1000 a row updated at 999 is deleted and one at
    // 1000 stays; rows of keepGeneration survive however old they are.
    val _sql: String = "DELETE FROM media_scan_checkpoint WHERE updatedAt < ? AND generationId != ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex = 2
        _stmt.bindLong(_argIndex, keepGeneration)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are listed, since every column maps to a Long, Int, String or Boolean
   * handled directly in the binding and reading code above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
