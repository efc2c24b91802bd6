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
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of ReceiptDao. Reads run read-only without a transaction; each *Unfenced
 * write is one statement in its own write transaction.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReceiptDao_Impl(
  __db: RoomDatabase,
) : ReceiptDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfReceiptEntity: EntityInsertAdapter<ReceiptEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfReceiptEntity = object : EntityInsertAdapter<ReceiptEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `receipt` (`id`,`sourceMediaId`,`receiptNumber`,`receiptDate`,`vendor`,`amountMinor`,`currency`,`taxMinor`,`subtotalMinor`,`paymentMethod`,`cardLast4`,`invoiceNumber`,`subject`,`reviewState`,`ocrText`,`ocrAccuracy`,`createdAt`,`updatedAt`,`completedAt`,`newBadgeClearedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReceiptEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.sourceMediaId)
        statement.bindText(3, entity.receiptNumber)
        statement.bindLong(4, entity.receiptDate)
        statement.bindText(5, entity.vendor)
        statement.bindLong(6, entity.amountMinor)
        statement.bindText(7, entity.currency)
        val _tmpTaxMinor: Long? = entity.taxMinor
        if (_tmpTaxMinor == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpTaxMinor)
        }
        val _tmpSubtotalMinor: Long? = entity.subtotalMinor
        if (_tmpSubtotalMinor == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSubtotalMinor)
        }
        statement.bindText(10, entity.paymentMethod)
        statement.bindText(11, entity.cardLast4)
        statement.bindText(12, entity.invoiceNumber)
        statement.bindText(13, entity.subject)
        statement.bindText(14, __roomConverters.fromReviewState(entity.reviewState))
        statement.bindText(15, entity.ocrText)
        statement.bindLong(16, entity.ocrAccuracy.toLong())
        statement.bindLong(17, entity.createdAt)
        statement.bindLong(18, entity.updatedAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(19)
        } else {
          statement.bindLong(19, _tmpCompletedAt)
        }
        val _tmpNewBadgeClearedAt: Long? = entity.newBadgeClearedAt
        if (_tmpNewBadgeClearedAt == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpNewBadgeClearedAt)
        }
      }
    }
  }

  public override suspend fun getBySourceMediaId(mediaId: Long): ReceiptEntity? {
    val _sql: String = "SELECT * FROM receipt WHERE sourceMediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceMediaId: Int = getColumnIndexOrThrow(_stmt, "sourceMediaId")
        val _columnIndexOfReceiptNumber: Int = getColumnIndexOrThrow(_stmt, "receiptNumber")
        val _columnIndexOfReceiptDate: Int = getColumnIndexOrThrow(_stmt, "receiptDate")
        val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfTaxMinor: Int = getColumnIndexOrThrow(_stmt, "taxMinor")
        val _columnIndexOfSubtotalMinor: Int = getColumnIndexOrThrow(_stmt, "subtotalMinor")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfCardLast4: Int = getColumnIndexOrThrow(_stmt, "cardLast4")
        val _columnIndexOfInvoiceNumber: Int = getColumnIndexOrThrow(_stmt, "invoiceNumber")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfReviewState: Int = getColumnIndexOrThrow(_stmt, "reviewState")
        val _columnIndexOfOcrText: Int = getColumnIndexOrThrow(_stmt, "ocrText")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt, "ocrAccuracy")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfNewBadgeClearedAt: Int = getColumnIndexOrThrow(_stmt, "newBadgeClearedAt")
        val _result: ReceiptEntity?
        if (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceMediaId: Long = _stmt.getLong(_columnIndexOfSourceMediaId)
          val _tmpReceiptNumber: String = _stmt.getText(_columnIndexOfReceiptNumber)
          val _tmpReceiptDate: Long = _stmt.getLong(_columnIndexOfReceiptDate)
          val _tmpVendor: String = _stmt.getText(_columnIndexOfVendor)
          val _tmpAmountMinor: Long = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrency: String = _stmt.getText(_columnIndexOfCurrency)
          val _tmpTaxMinor: Long? = if (_stmt.isNull(_columnIndexOfTaxMinor)) null else _stmt.getLong(_columnIndexOfTaxMinor)
          val _tmpSubtotalMinor: Long? = if (_stmt.isNull(_columnIndexOfSubtotalMinor)) null else _stmt.getLong(_columnIndexOfSubtotalMinor)
          val _tmpPaymentMethod: String = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpCardLast4: String = _stmt.getText(_columnIndexOfCardLast4)
          val _tmpInvoiceNumber: String = _stmt.getText(_columnIndexOfInvoiceNumber)
          val _tmpSubject: String = _stmt.getText(_columnIndexOfSubject)
          val _tmpReviewState: ReviewState = __roomConverters.toReviewState(_stmt.getText(_columnIndexOfReviewState))
          val _tmpOcrText: String = _stmt.getText(_columnIndexOfOcrText)
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpCompletedAt: Long? = if (_stmt.isNull(_columnIndexOfCompletedAt)) null else _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpNewBadgeClearedAt: Long? = if (_stmt.isNull(_columnIndexOfNewBadgeClearedAt)) null else _stmt.getLong(_columnIndexOfNewBadgeClearedAt)
          _result = ReceiptEntity(_tmpId,_tmpSourceMediaId,_tmpReceiptNumber,_tmpReceiptDate,_tmpVendor,_tmpAmountMinor,_tmpCurrency,_tmpTaxMinor,_tmpSubtotalMinor,_tmpPaymentMethod,_tmpCardLast4,_tmpInvoiceNumber,_tmpSubject,_tmpReviewState,_tmpOcrText,_tmpOcrAccuracy,_tmpCreatedAt,_tmpUpdatedAt,_tmpCompletedAt,_tmpNewBadgeClearedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Only COMPLETED receipts count; an empty table gives 0.
  public override fun observeTotalExpense(currency: String): Flow<Long> {
    val _sql: String = "SELECT COALESCE(SUM(amountMinor), 0) FROM receipt WHERE currency = ? AND reviewState = 'COMPLETED'"
    return createFlow(__db, false, arrayOf("receipt")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, currency)
        _argIndex++
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Every receipt not marked NOT_RECEIPT counts, whether or not it is completed.
  public override fun observeRecognizedTotalExpense(currency: String): Flow<Long> {
    val _sql: String = "SELECT COALESCE(SUM(amountMinor), 0) FROM receipt WHERE currency = ? AND reviewState != 'NOT_RECEIPT'"
    return createFlow(__db, false, arrayOf("receipt")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, currency)
        _argIndex++
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // id 0 becomes NULL through nullif, so SQLite assigns the id. OR IGNORE on the unique
  // sourceMediaId returns -1 when the media already backs a receipt.
  public override suspend fun insertUnfenced(receipt: ReceiptEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfReceiptEntity.insertAndReturnId(_connection, receipt)
    _result
  }

  public override suspend fun updateAndCompleteUnfenced(receiptId: Long, occurredAtUtcMillis: Long, vendor: String, amountMinor: Long, currencyCode: String, subjectCode: String, reviewState: ReviewState, nowUtcMillis: Long, updatedAtUtcMillis: Long): Unit {
    val _sql: String = "UPDATE receipt SET receiptDate = ?, vendor = ?, amountMinor = ?, currency = ?, subject = ?, reviewState = ?, completedAt = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, occurredAtUtcMillis)
        _argIndex++
        _stmt.bindText(_argIndex, vendor)
        _argIndex++
        _stmt.bindLong(_argIndex, amountMinor)
        _argIndex++
        _stmt.bindText(_argIndex, currencyCode)
        _argIndex++
        _stmt.bindText(_argIndex, subjectCode)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromReviewState(reviewState))
        _argIndex++
        _stmt.bindLong(_argIndex, nowUtcMillis)
        _argIndex++
        _stmt.bindLong(_argIndex, updatedAtUtcMillis)
        _argIndex++
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateReviewStateUnfenced(id: Long, state: ReviewState, now: Long): Unit {
    val _sql: String = "UPDATE receipt SET reviewState = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromReviewState(state))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateSubjectBySourceMediaIdUnfenced(mediaId: Long, subject: String, now: Long): Unit {
    val _sql: String = "UPDATE receipt SET subject = ?, updatedAt = ? WHERE sourceMediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subject)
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

  public override suspend fun markMigratedCompletedUnfenced(id: Long, now: Long): Unit {
    val _sql: String = "UPDATE receipt SET reviewState = 'COMPLETED', completedAt = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activateNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE receipt SET newBadgeClearedAt = NULL WHERE sourceMediaId IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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

  public override suspend fun clearNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>, now: Long): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE receipt SET newBadgeClearedAt = ? WHERE sourceMediaId IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(") AND newBadgeClearedAt IS NULL")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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

  public override suspend fun clearAllActiveNewBadgesUnfenced(now: Long): Unit {
    val _sql: String = "UPDATE receipt SET newBadgeClearedAt = ? WHERE newBadgeClearedAt IS NULL"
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

  public override suspend fun deleteBySourceMediaIdUnfenced(mediaId: Long): Unit {
    val _sql: String = "DELETE FROM receipt WHERE sourceMediaId = ?"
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
