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
import com.prinefen.ezledger.data.local.entity.TranslationEntryEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of TranslationDao over translation_entry.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TranslationDao_Impl(
  __db: RoomDatabase,
) : TranslationDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfTranslationEntryEntity: EntityInsertAdapter<TranslationEntryEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfTranslationEntryEntity = object : EntityInsertAdapter<TranslationEntryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `translation_entry` (`id`,`namespace`,`businessCode`,`languageCode`,`displayName`,`description`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TranslationEntryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.namespace)
        statement.bindText(3, entity.businessCode)
        statement.bindText(4, entity.languageCode)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.description)
        statement.bindLong(7, entity.updatedAt)
      }
    }
  }

  public override suspend fun find(namespace: String, businessCode: String, languageCode: String): TranslationEntryEntity? {
    val _sql: String = "SELECT * FROM translation_entry WHERE namespace = ? AND businessCode = ? AND languageCode = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespace)
        _argIndex++
        _stmt.bindText(_argIndex, businessCode)
        _argIndex++
        _stmt.bindText(_argIndex, languageCode)
        _argIndex++
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfBusinessCode: Int = getColumnIndexOrThrow(_stmt, "businessCode")
        val _columnIndexOfLanguageCode: Int = getColumnIndexOrThrow(_stmt, "languageCode")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: TranslationEntryEntity?
        if (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpNamespace: String = _stmt.getText(_columnIndexOfNamespace)
          val _tmpBusinessCode: String = _stmt.getText(_columnIndexOfBusinessCode)
          val _tmpLanguageCode: String = _stmt.getText(_columnIndexOfLanguageCode)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDescription: String = _stmt.getText(_columnIndexOfDescription)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = TranslationEntryEntity(_tmpId,_tmpNamespace,_tmpBusinessCode,_tmpLanguageCode,_tmpDisplayName,_tmpDescription,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeLanguage(languageCode: String): Flow<List<TranslationEntryEntity>> {
    val _sql: String = "SELECT * FROM translation_entry WHERE languageCode = ?"
    return createFlow(__db, false, arrayOf("translation_entry")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, languageCode)
        _argIndex++
        val _result: MutableList<TranslationEntryEntity> = mutableListOf()
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfBusinessCode: Int = getColumnIndexOrThrow(_stmt, "businessCode")
        val _columnIndexOfLanguageCode: Int = getColumnIndexOrThrow(_stmt, "languageCode")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpNamespace: String = _stmt.getText(_columnIndexOfNamespace)
          val _tmpBusinessCode: String = _stmt.getText(_columnIndexOfBusinessCode)
          val _tmpLanguageCode: String = _stmt.getText(_columnIndexOfLanguageCode)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDescription: String = _stmt.getText(_columnIndexOfDescription)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _item: TranslationEntryEntity = TranslationEntryEntity(_tmpId,_tmpNamespace,_tmpBusinessCode,_tmpLanguageCode,_tmpDisplayName,_tmpDescription,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // OR REPLACE: a row clashing on a unique key is deleted and the new one inserted.
  public override suspend fun upsertAllUnfenced(rows: List<TranslationEntryEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTranslationEntryEntity.insert(_connection, rows)
  }

  public override suspend fun deleteLanguageUnfenced(languageCode: String): Unit {
    val _sql: String = "DELETE FROM translation_entry WHERE languageCode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, languageCode)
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
