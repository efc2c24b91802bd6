/*
 * Implements the accounting mapping DAO on a Room database, storing each mapping as a seven-column
 * row in accounting_mapping and turning rows back into AccountingMappingEntity objects. Writes go
 * through two insert adapters that differ only in how they handle conflicts: the seeding path
 * keeps existing rows, and the upsert path overwrites them. seed and upsert run the interface's
 * own default bodies inside one transaction, while the Unfenced variants do the raw insert.
 * fenceOwnsClaim is a read-only check of whether a lease token still holds a running claim in one
 * of two task queues. The reads return either a one-shot list or a Flow that queries again when
 * the table changes.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.AccountingMappingEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNUSED_VARIABLE")
public class AccountingMappingDao_Impl(
  __db: RoomDatabase,
) : AccountingMappingDao {
  private val __db: RoomDatabase

  /**
   * Adapter for seeding: INSERT OR IGNORE skips any row that would break a uniqueness or
   * primary-key constraint, so rows already present keep their values.
   */
  private val __insertAdapterOfAccountingMappingEntity: EntityInsertAdapter<AccountingMappingEntity>

  /**
   * Adapter for upserts: INSERT OR REPLACE removes a conflicting row and writes the new one, so
   * the latest values win.
   */
  private val __insertAdapterOfAccountingMappingEntity_1: EntityInsertAdapter<AccountingMappingEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAccountingMappingEntity = object : EntityInsertAdapter<AccountingMappingEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `accounting_mapping` (`userCategoryCode`,`canonicalAccountCode`,`software`,`externalAccountId`,`externalAccountName`,`isCustom`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      // Binding positions 1 to 7 must follow the column list in createQuery; reordering one
      // without the other stores values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: AccountingMappingEntity) {
        statement.bindText(1, entity.userCategoryCode)
        statement.bindText(2, entity.canonicalAccountCode)
        statement.bindText(3, entity.software)
        statement.bindText(4, entity.externalAccountId)
        statement.bindText(5, entity.externalAccountName)
        // SQLite has no boolean type, so isCustom is stored as 1 for true and 0 for false; the
        // readers below map any nonzero value back to true.
        val _tmp: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.updatedAt)
      }
    }
    this.__insertAdapterOfAccountingMappingEntity_1 = object : EntityInsertAdapter<AccountingMappingEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `accounting_mapping` (`userCategoryCode`,`canonicalAccountCode`,`software`,`externalAccountId`,`externalAccountName`,`isCustom`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AccountingMappingEntity) {
        statement.bindText(1, entity.userCategoryCode)
        statement.bindText(2, entity.canonicalAccountCode)
        statement.bindText(3, entity.software)
        statement.bindText(4, entity.externalAccountId)
        statement.bindText(5, entity.externalAccountName)
        val _tmp: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.updatedAt)
      }
    }
  }

  /**
   * Inserts the whole list through the ignore adapter on a writable connection inside a
   * transaction; an empty list inserts nothing, and rows that clash with existing keys are dropped
   * without error.
   */
  public override suspend fun seedUnfenced(items: List<AccountingMappingEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountingMappingEntity.insert(_connection, items)
  }

  /**
   * Writes one row through the replace adapter, overwriting any row it conflicts with.
   */
  public override suspend fun upsertUnfenced(item: AccountingMappingEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountingMappingEntity_1.insert(_connection, item)
  }

  /**
   * Runs the interface's default seed inside a single transaction, so every read and write it
   * makes commits or rolls back together.
   */
  public override suspend fun seed(items: List<AccountingMappingEntity>): Unit = performInTransactionSuspending(__db) {
    super@AccountingMappingDao_Impl.seed(items)
  }

  /**
   * Same transactional wrapping for the interface's default upsert.
   */
  public override suspend fun upsert(item: AccountingMappingEntity): Unit = performInTransactionSuspending(__db) {
    super@AccountingMappingDao_Impl.upsert(item)
  }

  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // The CASE picks the queue table from the queue name, and any other name yields 0, so an
    // unknown queue never owns a claim. Example: queue 'processing', taskId 7, token 'abc' and now
    // 1000 give true only if processing_task row 7 has leaseToken 'abc', state 'RUNNING' and
    // leaseUntil above 1000; a lease ending exactly at 1000 counts as expired.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    // Runs on a read-only connection without opening a transaction.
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
        // Each CASE branch has its own placeholders, so positions 5 to 8 repeat the values of
        // positions 1 to 4 in the same order.
        _argIndex = 5
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // EXISTS yields 1 or 0; if no row comes back, the result is read as false.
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

  public override suspend fun getForCategory(categoryCode: String): List<AccountingMappingEntity> {
    // There is no ORDER BY, so callers cannot rely on the order of a category's mappings; a
    // category with no rows gives an empty list.
    val _sql: String = "SELECT * FROM accounting_mapping WHERE userCategoryCode = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, categoryCode)
        // Column positions are looked up by name once before the loop, so the column order
        // returned by SELECT * does not matter; a missing column throws instead of reading the
        // wrong one.
        val _columnIndexOfUserCategoryCode: Int = getColumnIndexOrThrow(_stmt, "userCategoryCode")
        val _columnIndexOfCanonicalAccountCode: Int = getColumnIndexOrThrow(_stmt, "canonicalAccountCode")
        val _columnIndexOfSoftware: Int = getColumnIndexOrThrow(_stmt, "software")
        val _columnIndexOfExternalAccountId: Int = getColumnIndexOrThrow(_stmt, "externalAccountId")
        val _columnIndexOfExternalAccountName: Int = getColumnIndexOrThrow(_stmt, "externalAccountName")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<AccountingMappingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccountingMappingEntity
          val _tmpUserCategoryCode: String
          _tmpUserCategoryCode = _stmt.getText(_columnIndexOfUserCategoryCode)
          val _tmpCanonicalAccountCode: String
          _tmpCanonicalAccountCode = _stmt.getText(_columnIndexOfCanonicalAccountCode)
          val _tmpSoftware: String
          _tmpSoftware = _stmt.getText(_columnIndexOfSoftware)
          val _tmpExternalAccountId: String
          _tmpExternalAccountId = _stmt.getText(_columnIndexOfExternalAccountId)
          val _tmpExternalAccountName: String
          _tmpExternalAccountName = _stmt.getText(_columnIndexOfExternalAccountName)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments follow the entity constructor's parameter order, which matches the column
          // reads above.
          _item = AccountingMappingEntity(_tmpUserCategoryCode,_tmpCanonicalAccountCode,_tmpSoftware,_tmpExternalAccountId,_tmpExternalAccountName,_tmpIsCustom,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<AccountingMappingEntity>> {
    // Rows are sorted by category code, then by software, so each category's mappings appear
    // together.
    val _sql: String = "SELECT * FROM accounting_mapping ORDER BY userCategoryCode, software"
    // The Flow runs the query again and emits a fresh list whenever a write invalidates
    // accounting_mapping, including writes made through seed and upsert.
    return createFlow(__db, false, arrayOf("accounting_mapping")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUserCategoryCode: Int = getColumnIndexOrThrow(_stmt, "userCategoryCode")
        val _columnIndexOfCanonicalAccountCode: Int = getColumnIndexOrThrow(_stmt, "canonicalAccountCode")
        val _columnIndexOfSoftware: Int = getColumnIndexOrThrow(_stmt, "software")
        val _columnIndexOfExternalAccountId: Int = getColumnIndexOrThrow(_stmt, "externalAccountId")
        val _columnIndexOfExternalAccountName: Int = getColumnIndexOrThrow(_stmt, "externalAccountName")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<AccountingMappingEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AccountingMappingEntity
          val _tmpUserCategoryCode: String
          _tmpUserCategoryCode = _stmt.getText(_columnIndexOfUserCategoryCode)
          val _tmpCanonicalAccountCode: String
          _tmpCanonicalAccountCode = _stmt.getText(_columnIndexOfCanonicalAccountCode)
          val _tmpSoftware: String
          _tmpSoftware = _stmt.getText(_columnIndexOfSoftware)
          val _tmpExternalAccountId: String
          _tmpExternalAccountId = _stmt.getText(_columnIndexOfExternalAccountId)
          val _tmpExternalAccountName: String
          _tmpExternalAccountName = _stmt.getText(_columnIndexOfExternalAccountName)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AccountingMappingEntity(_tmpUserCategoryCode,_tmpCanonicalAccountCode,_tmpSoftware,_tmpExternalAccountId,_tmpExternalAccountName,_tmpIsCustom,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps directly to String, Boolean or
     * Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
