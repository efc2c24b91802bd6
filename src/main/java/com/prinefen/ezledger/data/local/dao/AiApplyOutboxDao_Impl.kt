package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.`data`.local.entity.AiApplyOutboxEntity

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AiApplyOutboxDao_Impl(
  private val __db: RoomDatabase,
) : AiApplyOutboxDao() {
  private val __insertAdapterOfAiApplyOutboxEntity: EntityInsertAdapter<AiApplyOutboxEntity>
  init {
    this.__insertAdapterOfAiApplyOutboxEntity = object : EntityInsertAdapter<AiApplyOutboxEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `ai_apply_outbox` (`receiptKey`,`ownerUserId`,`requestUid`,`endpoint`,`payload`,`state`,`attemptCount`,`nextAttemptAt`,`leaseToken`,`leaseUntil`,`lastHttpStatus`,`lastError`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AiApplyOutboxEntity) {
        statement.bindText(1, entity.receiptKey)
        statement.bindLong(2, entity.ownerUserId)
        statement.bindText(3, entity.requestUid)
        statement.bindText(4, entity.endpoint)
        statement.bindText(5, entity.payload)
        statement.bindText(6, entity.state)
        statement.bindLong(7, entity.attemptCount.toLong())
        statement.bindLong(8, entity.nextAttemptAt)
        statement.bindText(9, entity.leaseToken)
        statement.bindLong(10, entity.leaseUntil)
        statement.bindLong(11, entity.lastHttpStatus.toLong())
        statement.bindText(12, entity.lastError)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
      }
    }
  }

  protected override suspend fun insertRaw(row: AiApplyOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result = __insertAdapterOfAiApplyOutboxEntity.insertAndReturnId(_connection, row)
    _result
  }

  public override suspend fun enqueue(row: AiApplyOutboxEntity): Unit = performInTransactionSuspending(__db) {
    super@AiApplyOutboxDao_Impl.enqueue(row)
  }

  public override suspend fun claim(owner: Long, now: Long): List<AiApplyOutboxEntity> = performInTransactionSuspending(__db) {
    super@AiApplyOutboxDao_Impl.claim(owner, now)
  }

  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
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

  public override suspend fun `get`(key: String): AiApplyOutboxEntity? {
    val _sql: String = "SELECT * FROM ai_apply_outbox WHERE receiptKey=? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfReceiptKey: Int = getColumnIndexOrThrow(_stmt, "receiptKey")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfRequestUid: Int = getColumnIndexOrThrow(_stmt, "requestUid")
        val _columnIndexOfEndpoint: Int = getColumnIndexOrThrow(_stmt, "endpoint")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfLeaseToken: Int = getColumnIndexOrThrow(_stmt, "leaseToken")
        val _columnIndexOfLeaseUntil: Int = getColumnIndexOrThrow(_stmt, "leaseUntil")
        val _columnIndexOfLastHttpStatus: Int = getColumnIndexOrThrow(_stmt, "lastHttpStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: AiApplyOutboxEntity?
        if (_stmt.step()) {
          val _tmpReceiptKey: String
          _tmpReceiptKey = _stmt.getText(_columnIndexOfReceiptKey)
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpRequestUid: String
          _tmpRequestUid = _stmt.getText(_columnIndexOfRequestUid)
          val _tmpEndpoint: String
          _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLeaseToken: String
          _tmpLeaseToken = _stmt.getText(_columnIndexOfLeaseToken)
          val _tmpLeaseUntil: Long
          _tmpLeaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil)
          val _tmpLastHttpStatus: Int
          _tmpLastHttpStatus = _stmt.getLong(_columnIndexOfLastHttpStatus).toInt()
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = AiApplyOutboxEntity(_tmpReceiptKey,_tmpOwnerUserId,_tmpRequestUid,_tmpEndpoint,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLeaseToken,_tmpLeaseUntil,_tmpLastHttpStatus,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun ready(
    owner: Long,
    now: Long,
  ): List<AiApplyOutboxEntity> {
    val _sql: String = "SELECT * FROM ai_apply_outbox WHERE ownerUserId=? AND state='PENDING' AND nextAttemptAt<=? ORDER BY createdAt, receiptKey LIMIT 8"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfReceiptKey: Int = getColumnIndexOrThrow(_stmt, "receiptKey")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfRequestUid: Int = getColumnIndexOrThrow(_stmt, "requestUid")
        val _columnIndexOfEndpoint: Int = getColumnIndexOrThrow(_stmt, "endpoint")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
        val _columnIndexOfLeaseToken: Int = getColumnIndexOrThrow(_stmt, "leaseToken")
        val _columnIndexOfLeaseUntil: Int = getColumnIndexOrThrow(_stmt, "leaseUntil")
        val _columnIndexOfLastHttpStatus: Int = getColumnIndexOrThrow(_stmt, "lastHttpStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<AiApplyOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AiApplyOutboxEntity
          val _tmpReceiptKey: String
          _tmpReceiptKey = _stmt.getText(_columnIndexOfReceiptKey)
          val _tmpOwnerUserId: Long
          _tmpOwnerUserId = _stmt.getLong(_columnIndexOfOwnerUserId)
          val _tmpRequestUid: String
          _tmpRequestUid = _stmt.getText(_columnIndexOfRequestUid)
          val _tmpEndpoint: String
          _tmpEndpoint = _stmt.getText(_columnIndexOfEndpoint)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAt: Long
          _tmpNextAttemptAt = _stmt.getLong(_columnIndexOfNextAttemptAt)
          val _tmpLeaseToken: String
          _tmpLeaseToken = _stmt.getText(_columnIndexOfLeaseToken)
          val _tmpLeaseUntil: Long
          _tmpLeaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil)
          val _tmpLastHttpStatus: Int
          _tmpLastHttpStatus = _stmt.getLong(_columnIndexOfLastHttpStatus).toInt()
          val _tmpLastError: String
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AiApplyOutboxEntity(_tmpReceiptKey,_tmpOwnerUserId,_tmpRequestUid,_tmpEndpoint,_tmpPayload,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLeaseToken,_tmpLeaseUntil,_tmpLastHttpStatus,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countForOwner(owner: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM ai_apply_outbox WHERE ownerUserId=? AND state IN ('PENDING','SENDING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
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

  public override suspend fun stateCounts(): List<NameCount> {
    val _sql: String = "SELECT state AS name, COUNT(*) AS count FROM ai_apply_outbox GROUP BY state"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<NameCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: NameCount
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          _item = NameCount(_tmpName,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun recover(owner: Long, now: Long) {
    val _sql: String = "UPDATE ai_apply_outbox SET state='PENDING', leaseUntil=0 WHERE ownerUserId=? AND state='SENDING' AND leaseUntil<=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun markSending(
    keys: List<String>,
    token: String,
    until: Long,
    now: Long,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE ai_apply_outbox SET state='SENDING', leaseToken=")
    _stringBuilder.append("?")
    _stringBuilder.append(", leaseUntil=")
    _stringBuilder.append("?")
    _stringBuilder.append(", updatedAt=")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE receiptKey IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND state='PENDING'")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, token)
        _argIndex = 2
        _stmt.bindLong(_argIndex, until)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun acknowledgeOwned(key: String, token: String): Int {
    val _sql: String = "DELETE FROM ai_apply_outbox WHERE receiptKey=? AND leaseToken=? AND state='SENDING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        _argIndex = 2
        _stmt.bindText(_argIndex, token)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun retryOwned(
    key: String,
    token: String,
    state: String,
    next: Long,
    http: Int,
    error: String,
    now: Long,
  ): Int {
    val _sql: String = "UPDATE ai_apply_outbox SET state=?, leaseUntil=0, nextAttemptAt=?, attemptCount=attemptCount+1, lastHttpStatus=?, lastError=?, updatedAt=? WHERE receiptKey=? AND leaseToken=? AND state='SENDING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex = 2
        _stmt.bindLong(_argIndex, next)
        _argIndex = 3
        _stmt.bindLong(_argIndex, http.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, error)
        _argIndex = 5
        _stmt.bindLong(_argIndex, now)
        _argIndex = 6
        _stmt.bindText(_argIndex, key)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
