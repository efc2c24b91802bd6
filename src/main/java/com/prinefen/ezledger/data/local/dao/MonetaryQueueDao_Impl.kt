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
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MonetaryQueueEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of MonetaryQueueDao: one queue row per media file in monetary_queue.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MonetaryQueueDao_Impl(
  __db: RoomDatabase,
) : MonetaryQueueDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfMonetaryQueueEntity: EntityInsertAdapter<MonetaryQueueEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfMonetaryQueueEntity = object : EntityInsertAdapter<MonetaryQueueEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `monetary_queue` (`mediaId`,`enteredAt`,`source`,`updatedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MonetaryQueueEntity) {
        statement.bindLong(1, entity.mediaId)
        statement.bindLong(2, entity.enteredAt)
        statement.bindText(3, entity.source)
        statement.bindLong(4, entity.updatedAt)
      }
    }
  }

  // OR IGNORE keeps an existing queue entry of the same mediaId; the insert then returns -1.
  public override suspend fun insertIgnoreUnfenced(item: MonetaryQueueEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMonetaryQueueEntity.insertAndReturnId(_connection, item)
    _result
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
