package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of ProcessingTaskDao over processing_task. A claim is a RUNNING row holding a
 * lease token and a leaseUntil in the future.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ProcessingTaskDao_Impl(
  __db: RoomDatabase,
) : ProcessingTaskDao() {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfProcessingTaskEntity: EntityInsertAdapter<ProcessingTaskEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfProcessingTaskEntity = object : EntityInsertAdapter<ProcessingTaskEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `processing_task` (`leaseToken`,`id`,`mediaId`,`taskType`,`state`,`priority`,`attemptCount`,`leaseUntil`,`nextAttemptAt`,`lastError`,`createdAt`,`updatedAt`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProcessingTaskEntity) {
        statement.bindText(1, entity.leaseToken)
        statement.bindLong(2, entity.id)
        statement.bindLong(3, entity.mediaId)
        statement.bindText(4, __roomConverters.fromTaskType(entity.taskType))
        statement.bindText(5, __roomConverters.fromTaskState(entity.state))
        statement.bindLong(6, entity.priority.toLong())
        statement.bindLong(7, entity.attemptCount.toLong())
        statement.bindLong(8, entity.leaseUntil)
        statement.bindLong(9, entity.nextAttemptAt)
        statement.bindText(10, entity.lastError)
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
      }
    }
  }

  // Active means PENDING or RUNNING. Cloud tasks are CLOUD_AI and HISTORICAL_CLOUD_AI; the primary local
  // tasks are CLASSIFY, OCR and DOCUMENT_PARSE, of which CLASSIFY and OCR run first.
  public override suspend fun activeCloudBlockingLocalForMedia(mediaId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE mediaId = ? AND state IN ('PENDING', 'RUNNING') AND taskType IN ('CLOUD_AI', 'HISTORICAL_CLOUD_AI')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeCount(type: TaskType): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeCountAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeCountAtOrAbove(type: TaskType, minPriority: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND priority >= ? AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeCountForMedia(mediaId: Long, type: TaskType): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE mediaId = ? AND taskType = ? AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeLeasedMediaIds(now: Long): List<Long> {
    val _sql: String = "SELECT DISTINCT mediaId FROM processing_task WHERE state = 'RUNNING' AND leaseUntil > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeLocalFirstAtOrAbove(minPriority: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType IN ('CLASSIFY', 'OCR') AND priority >= ? AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeLocalFirstCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType IN ('CLASSIFY', 'OCR') AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeLocalFirstForMedia(mediaId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE mediaId = ? AND taskType IN ('CLASSIFY', 'OCR') AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeLocalReprocessCount(mediaId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE mediaId = ? AND taskType IN ('RECEIPT_SEMANTIC_AUDIT', 'ACCOUNT_MAP', 'ASSOCIATE') AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activePrimaryLocalAtOrAbove(minPriority: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType IN ('CLASSIFY', 'OCR', 'DOCUMENT_PARSE') AND priority >= ? AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activePrimaryLocalCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType IN ('CLASSIFY', 'OCR', 'DOCUMENT_PARSE') AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activePrimaryLocalMediaIds(mediaIds: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT DISTINCT mediaId FROM processing_task WHERE mediaId IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(") AND taskType IN ('CLASSIFY', 'OCR', 'DOCUMENT_PARSE') AND state IN ('PENDING', 'RUNNING')")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activePrimaryLocalMediaIdsAtOrAbove(mediaIds: List<Long>, minPriority: Int): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT DISTINCT mediaId FROM processing_task WHERE mediaId IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(") AND priority >= ? AND taskType IN ('CLASSIFY', 'OCR', 'DOCUMENT_PARSE') AND state IN ('PENDING', 'RUNNING')")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // A priority is only ever raised here, never lowered.
  public override suspend fun boostPriorityUnfenced(mediaIds: List<Long>, priority: Int, now: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE processing_task SET priority = MAX(priority, ?), updatedAt = ? WHERE mediaId IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(") AND state = 'PENDING'")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, priority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        for (_item in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun cacheProtectedMediaIds(): List<Long> {
    val _sql: String = "SELECT DISTINCT mediaId FROM processing_task WHERE state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteForMediaUnfenced(mediaId: Long): Unit {
    val _sql: String = "DELETE FROM processing_task WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOldDoneUnfenced(before: Long): Unit {
    val _sql: String = "DELETE FROM processing_task WHERE state IN ('DONE', 'FAILED') AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun demoteLegacyHistoricalPrioritiesUnfenced(now: Long): Int {
    val _sql: String = "UPDATE processing_task SET priority = 20, updatedAt = ? WHERE taskType = 'HISTORICAL_CLOUD_AI' AND state = 'PENDING' AND priority > 20"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // OR IGNORE on the unique (mediaId, taskType) index keeps a task that already exists for the pair.
  public override suspend fun enqueueUnfenced(items: List<ProcessingTaskEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProcessingTaskEntity.insert(_connection, items)
  }

  public override suspend fun expiredRunningCount(type: TaskType, now: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state = 'RUNNING' AND leaseUntil <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // True only while the claim in the named queue is RUNNING, holds this token and its lease ends
  // strictly after now (TaskWriteFence.OWNERSHIP_SQL).
  public override suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean {
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, queue)
        _argIndex++
        _stmt.bindLong(_argIndex, taskId)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindText(_argIndex, queue)
        _argIndex++
        _stmt.bindLong(_argIndex, taskId)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: Boolean
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt() != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finishActiveByTypeUnfenced(type: TaskType, reason: String, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET state = 'DONE', lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE taskType = ? AND state IN ('PENDING', 'RUNNING')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun finishActiveForMediaTypesUnfenced(mediaId: Long, types: List<TaskType>, reason: String, now: Long, exceptId: Long): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE processing_task SET state = 'DONE', lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE mediaId = ? AND taskType IN (")
    val _inputSizeTypes: Int = types.size
    appendPlaceholders(_stringBuilder, _inputSizeTypes)
    _stringBuilder.append(") AND id != ? AND state IN ('PENDING', 'RUNNING')")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        for (_item in types) {
          _stmt.bindText(_argIndex, __roomConverters.fromTaskType(_item))
          _argIndex++
        }
        _stmt.bindLong(_argIndex, exceptId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // Media not imported or deleted is no longer processed.
  public override suspend fun finishIneligibleMediaTasksUnfenced(reason: String, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET state = 'DONE', lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE state IN ('PENDING', 'RUNNING') AND mediaId IN (SELECT id FROM media_file WHERE isImported = 0 OR isDeleted = 1)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // Hard stale: the lease is still live but the row has not been touched since cutoff.
  public override suspend fun hardStaleLiveRunningCount(type: TaskType, cutoff: Long, now: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state = 'RUNNING' AND leaseUntil > ? AND updatedAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ineligibleActiveCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE state IN ('PENDING', 'RUNNING') AND mediaId IN (SELECT id FROM media_file WHERE isImported = 0 OR isDeleted = 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun liveRunningCount(type: TaskType, now: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state = 'RUNNING' AND leaseUntil > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun liveRunningCountAtOrAbove(type: TaskType, minPriority: Int, now: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND priority >= ? AND state = 'RUNNING' AND leaseUntil > ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // The terminal writes below match only the RUNNING row that still holds this token, so a
  // write after a lost lease changes no row and TaskWriteFence.flushCompletion refuses it.
  public override suspend fun markDoneUnfenced(id: Long, now: Long, token: String): Int {
    val _sql: String = "UPDATE processing_task SET state = 'DONE', lastError = '', leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markFailedOrPendingUnfenced(id: Long, state: TaskState, error: String?, now: Long, token: String): Int {
    val _sql: String = "UPDATE processing_task SET state = ?, lastError = COALESCE(?, lastError), leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskState(state))
        _argIndex++
        val _tmpError: String? = error
        if (_tmpError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpError)
        }
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markRunning(ids: List<Long>, leaseUntil: Long, now: Long, token: String): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE processing_task SET state = 'RUNNING', leaseUntil = ?, leaseToken = ?, attemptCount = attemptCount + 1, updatedAt = ? WHERE id IN (")
    val _inputSizeIds: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSizeIds)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, leaseUntil)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        for (_item in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveCount(type: TaskType): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state IN ('PENDING', 'RUNNING')"
    return createFlow(__db, false, arrayOf("processing_task")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveCountAtOrAbove(type: TaskType, minPriority: Int): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND priority >= ? AND state IN ('PENDING', 'RUNNING')"
    return createFlow(__db, false, arrayOf("processing_task")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun oldestReadyCreatedAt(type: TaskType, now: Long): Long? {
    val _sql: String = "SELECT MIN(createdAt) FROM processing_task WHERE taskType = ? AND state = 'PENDING' AND nextAttemptAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: Long?
        if (_stmt.step()) {
          _result = if (_stmt.isNull(0)) null else _stmt.getLong(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // nextAttemptAt is left alone, so a task waiting for a retry keeps waiting.
  public override suspend fun promotePendingManyPreservingRetryUnfenced(mediaIds: List<Long>, type: TaskType, priority: Int, now: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE processing_task SET priority = MAX(priority, ?), updatedAt = ? WHERE mediaId IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(") AND taskType = ? AND state = 'PENDING'")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, priority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        for (_item in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun readyCount(type: TaskType, now: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE taskType = ? AND state = 'PENDING' AND nextAttemptAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun releaseAllRunningUnfenced(now: Long): Unit {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Gives back a claim that ended without a terminal write; a finished row no longer matches.
  public override suspend fun releaseOwned(id: Long, token: String, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renewLeaseUnfenced(id: Long, leaseUntil: Long, now: Long, token: String): Int {
    val _sql: String = "UPDATE processing_task SET leaseUntil = ?, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, leaseUntil)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun requeueHardStaleRunningForTypeUnfenced(type: TaskType, cutoff: Long, now: Long, reason: String): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE taskType = ? AND state = 'RUNNING' AND leaseUntil > ? AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // Creates the task for an existing media row, or puts an idle one back to PENDING from scratch;
  // a RUNNING task is left to its owner.
  public override suspend fun requeueHistoricalUnfenced(mediaId: Long, type: TaskType, priority: Int, now: Long): Unit {
    val _sql: String = "INSERT INTO processing_task (mediaId, taskType, state, priority, attemptCount, leaseUntil, nextAttemptAt, lastError, createdAt, updatedAt) SELECT id, ?, 'PENDING', ?, 0, 0, 0, '', ?, ? FROM media_file WHERE id = ? ON CONFLICT(mediaId, taskType) DO UPDATE SET state = 'PENDING', priority = excluded.priority, attemptCount = 0, leaseToken = '', leaseUntil = 0, nextAttemptAt = 0, lastError = '', updatedAt = excluded.updatedAt WHERE processing_task.state != 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, priority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun requeueManyUnfenced(mediaIds: List<Long>, type: TaskType, priority: Int, now: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("INSERT INTO processing_task (mediaId, taskType, state, priority, attemptCount, leaseUntil, nextAttemptAt, lastError, createdAt, updatedAt) SELECT id, ?, 'PENDING', ?, 0, 0, 0, '', ?, ? FROM media_file WHERE id IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(") ON CONFLICT(mediaId, taskType) DO UPDATE SET state = 'PENDING', priority = MAX(processing_task.priority, excluded.priority), attemptCount = 0, leaseToken = '', leaseUntil = 0, nextAttemptAt = 0, lastError = '', updatedAt = excluded.updatedAt WHERE processing_task.state != 'RUNNING'")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, priority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        for (_item in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun requeueRunningByHeartbeatUnfenced(before: Long, now: Long, reason: String): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE state = 'RUNNING' AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, before)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun requeueRunningOlderThanUnfenced(cutoff: Long, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE state = 'RUNNING' AND updatedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun requeueStaleRunningForTypeUnfenced(type: TaskType, cutoff: Long, now: Long, reason: String): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE taskType = ? AND state = 'RUNNING' AND leaseUntil < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun requeueUnfenced(mediaId: Long, type: TaskType, priority: Int, now: Long): Unit {
    val _sql: String = "INSERT INTO processing_task (mediaId, taskType, state, priority, attemptCount, leaseUntil, nextAttemptAt, lastError, createdAt, updatedAt) SELECT id, ?, 'PENDING', ?, 0, 0, 0, '', ?, ? FROM media_file WHERE id = ? ON CONFLICT(mediaId, taskType) DO UPDATE SET state = 'PENDING', priority = MAX(processing_task.priority, excluded.priority), attemptCount = 0, leaseToken = '', leaseUntil = 0, nextAttemptAt = 0, lastError = '', updatedAt = excluded.updatedAt WHERE processing_task.state != 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, priority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetStaleRunning(now: Long): Unit {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', leaseToken = '', leaseUntil = 0 WHERE state = 'RUNNING' AND leaseUntil <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun returnToPendingAfterUnfenced(id: Long, nextAttemptAt: Long, reason: String, now: Long, token: String): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', nextAttemptAt = ?, lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, nextAttemptAt)
        _argIndex++
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun returnToPendingUnfenced(id: Long, reason: String, now: Long, token: String): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', lastError = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun runningOlderThanCount(cutoff: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE state = 'RUNNING' AND updatedAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoff)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun scheduleRetryUnfenced(id: Long, error: String?, nextAttemptAt: Long, now: Long, token: String): Int {
    val _sql: String = "UPDATE processing_task SET state = 'PENDING', lastError = COALESCE(?, lastError), nextAttemptAt = ?, leaseToken = '', leaseUntil = 0, updatedAt = ? WHERE id = ? AND leaseToken = ? AND state = 'RUNNING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmpError: String? = error
        if (_tmpError == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmpError)
        }
        _argIndex++
        _stmt.bindLong(_argIndex, nextAttemptAt)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun selectOldestPending(type: TaskType, limit: Int, now: Long): List<ProcessingTaskEntity> {
    val _sql: String = "SELECT * FROM processing_task WHERE taskType = ? AND state = 'PENDING' AND nextAttemptAt <= ? ORDER BY createdAt ASC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<ProcessingTaskEntity> = mutableListOf()
        val _columnIndexOfLeaseToken: Int = getColumnIndexOrThrow(_stmt, "leaseToken")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "taskType")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLeaseUntil: Int = getColumnIndexOrThrow(_stmt, "leaseUntil")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        while (_stmt.step()) {
          val _tmpLeaseToken: String = _stmt.getText(_columnIndexOfLeaseToken)
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpTaskType: TaskType = __roomConverters.toTaskType(_stmt.getText(_columnIndexOfTaskType))
          val _tmpState: TaskState = __roomConverters.toTaskState(_stmt.getText(_columnIndexOfState))
          val _tmpPriority: Int = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpAttemptCount: Int = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLeaseUntil: Long = _stmt.getLong(_columnIndexOfLeaseUntil)
          val _tmpNextAttemptAt: Long = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastError: String = _stmt.getText(_columnIndexOfLastError)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _item: ProcessingTaskEntity = ProcessingTaskEntity(_tmpLeaseToken,_tmpId,_tmpMediaId,_tmpTaskType,_tmpState,_tmpPriority,_tmpAttemptCount,_tmpLeaseUntil,_tmpNextAttemptAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun selectPendingAtOrAbove(type: TaskType, minPriority: Int, limit: Int, now: Long): List<ProcessingTaskEntity> {
    val _sql: String = "SELECT * FROM processing_task WHERE taskType = ? AND priority >= ? AND state = 'PENDING' AND nextAttemptAt <= ? ORDER BY priority DESC, updatedAt ASC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<ProcessingTaskEntity> = mutableListOf()
        val _columnIndexOfLeaseToken: Int = getColumnIndexOrThrow(_stmt, "leaseToken")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "taskType")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLeaseUntil: Int = getColumnIndexOrThrow(_stmt, "leaseUntil")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        while (_stmt.step()) {
          val _tmpLeaseToken: String = _stmt.getText(_columnIndexOfLeaseToken)
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpTaskType: TaskType = __roomConverters.toTaskType(_stmt.getText(_columnIndexOfTaskType))
          val _tmpState: TaskState = __roomConverters.toTaskState(_stmt.getText(_columnIndexOfState))
          val _tmpPriority: Int = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpAttemptCount: Int = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLeaseUntil: Long = _stmt.getLong(_columnIndexOfLeaseUntil)
          val _tmpNextAttemptAt: Long = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastError: String = _stmt.getText(_columnIndexOfLastError)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _item: ProcessingTaskEntity = ProcessingTaskEntity(_tmpLeaseToken,_tmpId,_tmpMediaId,_tmpTaskType,_tmpState,_tmpPriority,_tmpAttemptCount,_tmpLeaseUntil,_tmpNextAttemptAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun selectPriorityPending(type: TaskType, limit: Int, now: Long): List<ProcessingTaskEntity> {
    val _sql: String = "SELECT * FROM processing_task WHERE taskType = ? AND state = 'PENDING' AND nextAttemptAt <= ? ORDER BY priority DESC, createdAt ASC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTaskType(type))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<ProcessingTaskEntity> = mutableListOf()
        val _columnIndexOfLeaseToken: Int = getColumnIndexOrThrow(_stmt, "leaseToken")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTaskType: Int = getColumnIndexOrThrow(_stmt, "taskType")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfLeaseUntil: Int = getColumnIndexOrThrow(_stmt, "leaseUntil")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        while (_stmt.step()) {
          val _tmpLeaseToken: String = _stmt.getText(_columnIndexOfLeaseToken)
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpTaskType: TaskType = __roomConverters.toTaskType(_stmt.getText(_columnIndexOfTaskType))
          val _tmpState: TaskState = __roomConverters.toTaskState(_stmt.getText(_columnIndexOfState))
          val _tmpPriority: Int = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpAttemptCount: Int = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpLeaseUntil: Long = _stmt.getLong(_columnIndexOfLeaseUntil)
          val _tmpNextAttemptAt: Long = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLastError: String = _stmt.getText(_columnIndexOfLastError)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _item: ProcessingTaskEntity = ProcessingTaskEntity(_tmpLeaseToken,_tmpId,_tmpMediaId,_tmpTaskType,_tmpState,_tmpPriority,_tmpAttemptCount,_tmpLeaseUntil,_tmpNextAttemptAt,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun staleActiveCount(before: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM processing_task WHERE state IN ('PENDING', 'RUNNING') AND updatedAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // ASSOCIATE tasks waiting for another task become due at once.
  public override suspend fun wakeAssociationDependencyWaitsUnfenced(minPriority: Int, now: Long): Int {
    val _sql: String = "UPDATE processing_task SET nextAttemptAt = ?, priority = MAX(priority, ?), updatedAt = ? WHERE taskType = 'ASSOCIATE' AND state = 'PENDING' AND nextAttemptAt > ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, minPriority.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // The @Transaction members run the class body inside one transaction.

  public override suspend fun claim(type: TaskType, limit: Int, leaseMs: Long): List<ProcessingTaskEntity> = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.claim(type, limit, leaseMs)
  }

  public override suspend fun claimAtOrAbove(type: TaskType, minPriority: Int, limit: Int, leaseMs: Long): List<ProcessingTaskEntity> = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.claimAtOrAbove(type, minPriority, limit, leaseMs)
  }

  public override suspend fun deleteForMedia(mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.deleteForMedia(mediaId)
  }

  public override suspend fun finishIneligibleMediaTasks(reason: String, now: Long): Int = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.finishIneligibleMediaTasks(reason, now)
  }

  public override suspend fun promotePendingManyPreservingRetry(mediaIds: List<Long>, type: TaskType, priority: Int, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.promotePendingManyPreservingRetry(mediaIds, type, priority, now)
  }

  public override suspend fun requeue(mediaId: Long, type: TaskType, priority: Int, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.requeue(mediaId, type, priority, now)
  }

  public override suspend fun requeueHardStaleRunningForType(type: TaskType, cutoff: Long, now: Long, reason: String): Int = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.requeueHardStaleRunningForType(type, cutoff, now, reason)
  }

  public override suspend fun requeueMany(mediaIds: List<Long>, type: TaskType, priority: Int, now: Long): Unit = performInTransactionSuspending(__db) {
    super@ProcessingTaskDao_Impl.requeueMany(mediaIds, type, priority, now)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
