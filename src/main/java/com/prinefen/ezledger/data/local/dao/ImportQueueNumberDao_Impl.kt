package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.ImportQueueNumberRow
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ImportQueueNumberDao_Impl(
  private val __db: RoomDatabase,
) : ImportQueueNumberDao {
  public override fun observeActiveCount(): Flow<Int> {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM import_queue_number q
        |        JOIN media_file m ON m.id=q.mediaId
        |        WHERE m.isDeleted=0 AND m.isImported=1
        |          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
        |          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("import_queue_number", "media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: Int
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
          _result
        } else  {
          val _result: Int = 0
          _result
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeCountSnapshot(): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM import_queue_number q
        |        JOIN media_file m ON m.id=q.mediaId
        |        WHERE m.isDeleted=0 AND m.isImported=1
        |          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
        |          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: Int
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
          _result
        } else  {
          val _result: Int = 0
          _result
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeActiveNumbers(): Flow<List<ImportQueueNumberRow>> {
    val _sql: String = """
        |
        |        SELECT q.mediaId AS mediaId, q.queueNumber AS queueNumber
        |        FROM import_queue_number q
        |        JOIN media_file m ON m.id=q.mediaId
        |        WHERE m.isDeleted=0 AND m.isImported=1
        |          AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
        |          AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
        |          AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
        |        ORDER BY q.queueNumber DESC
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("import_queue_number", "media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMediaId: Int = 0
        val _columnIndexOfQueueNumber: Int = 1
        val _result: MutableList<ImportQueueNumberRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImportQueueNumberRow
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpQueueNumber: Long
          _tmpQueueNumber = _stmt.getLong(_columnIndexOfQueueNumber)
          _item = ImportQueueNumberRow(_tmpMediaId,_tmpQueueNumber)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun maxAllocatedQueueNumber(): Long {
    val _sql: String = "SELECT COALESCE(MAX(queueNumber),0) FROM import_queue_number"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: Long
          _result = _stmt.getLong(0)
          _result
        } else  {
          val _result: Long = 0L
          _result
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeReceiptMissingQueueNumberCount(): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*)
        |        FROM receipt r
        |        JOIN media_file m ON m.id=r.sourceMediaId
        |        LEFT JOIN import_queue_number q ON q.mediaId=m.id
        |        WHERE r.reviewState!='NOT_RECEIPT' AND m.isDeleted=0 AND m.isImported=1
        |          AND q.mediaId IS NULL
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) {
          val _result: Int
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
          _result
        } else  {
          val _result: Int = 0
          _result
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
