/*
 * Stores and reads per-media attribute rows in the material_attribute table through Room, keyed by
 * mediaId. Whole rows are written with one reusable insert-or-replace adapter, while reads, the
 * observable query and the two targeted UPDATEs each prepare a statement per call and close it in
 * a finally block. upsert, markReviewedExisting and clearAutoMaterialTypeOverride run the
 * interface's default bodies inside performInTransactionSuspending, so every statement those
 * bodies issue commits or rolls back together. fenceOwnsClaim checks whether a lease token still
 * holds a RUNNING, unexpired claim in one of two queue tables.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ArrayInDataClass", "EnumEntryName", "RedundantVisibilityModifier", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RedundantSuppression", "DEPRECATION")
public class MaterialAttributeDao_Impl(
  __db: RoomDatabase,
) : MaterialAttributeDao {
  /**
   * The database every call goes through: performSuspending, performInTransactionSuspending and
   * createFlow all receive it, so they share its connections and invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsertUnfenced call, so the SQL text and binding logic
   * live in one place.
   */
  private val __insertAdapterOfMaterialAttributeEntity: EntityInsertAdapter<MaterialAttributeEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMaterialAttributeEntity = object : EntityInsertAdapter<MaterialAttributeEntity>() {
      // With OR REPLACE, SQLite deletes any row that conflicts on a uniqueness constraint and
      // inserts the new one, so all fourteen columns are overwritten rather than merged,
      // manualReviewedAt included.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `material_attribute` (`mediaId`,`materialTypeOverride`,`amountMinor`,`currency`,`categoryCode`,`project`,`seller`,`payee`,`contacts`,`documentDate`,`fileNameOverride`,`note`,`manualReviewedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 14 must follow the column order in createQuery exactly; changing one
      // without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: MaterialAttributeEntity) {
        statement.bindLong(1, entity.mediaId)
        statement.bindText(2, entity.materialTypeOverride)
        statement.bindLong(3, entity.amountMinor)
        statement.bindText(4, entity.currency)
        statement.bindText(5, entity.categoryCode)
        statement.bindText(6, entity.project)
        statement.bindText(7, entity.seller)
        statement.bindText(8, entity.payee)
        statement.bindText(9, entity.contacts)
        statement.bindLong(10, entity.documentDate)
        statement.bindText(11, entity.fileNameOverride)
        statement.bindText(12, entity.note)
        statement.bindLong(13, entity.manualReviewedAt)
        statement.bindLong(14, entity.updatedAt)
      }
    }
  }

  /**
   * The flags request a writable connection (isReadOnly false) and a transaction (true), so this
   * single insert is atomic even when called outside upsert.
   */
  public override suspend fun upsertUnfenced(item: MaterialAttributeEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMaterialAttributeEntity.insert(_connection, item)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun upsert(item: MaterialAttributeEntity): Unit = performInTransactionSuspending(__db) {
    // If the default body throws, the transaction rolls back any writes it already made.
    super@MaterialAttributeDao_Impl.upsert(item)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun markReviewedExisting(mediaId: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@MaterialAttributeDao_Impl.markReviewedExisting(mediaId, now)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun clearAutoMaterialTypeOverride(mediaId: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@MaterialAttributeDao_Impl.clearAutoMaterialTypeOverride(mediaId, now)
  }

  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // The queue argument chooses the table. For example, queue "processing", taskId 7, token "abc"
    // and now 1000 give true only if processing_task row 7 has leaseToken "abc", state RUNNING and
    // leaseUntil above 1000. "media_change" checks media_change_queue the same way, and any other
    // queue value yields 0, which maps to false.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    // Read-only connection with no transaction, since the query only reads lease columns.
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
        // Each plain ? takes its own index, so the media_change branch needs the same four values
        // bound again at positions 5 to 8.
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
          // EXISTS yields 0 or 1 as an integer, so any nonzero value is read as an owned claim.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // No row is treated the same as a lost claim.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(mediaId: Long): MaterialAttributeEntity? {
    // LIMIT 1 stops the scan after the first match; the method returns null when mediaId has no
    // row.
    val _sql: String = "SELECT * FROM material_attribute WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        // Columns are looked up by name because the order of SELECT * follows the table
        // definition; a missing column throws here instead of misreading data.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfMaterialTypeOverride: Int = getColumnIndexOrThrow(_stmt, "materialTypeOverride")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfCategoryCode: Int = getColumnIndexOrThrow(_stmt, "categoryCode")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfSeller: Int = getColumnIndexOrThrow(_stmt, "seller")
        val _columnIndexOfPayee: Int = getColumnIndexOrThrow(_stmt, "payee")
        val _columnIndexOfContacts: Int = getColumnIndexOrThrow(_stmt, "contacts")
        val _columnIndexOfDocumentDate: Int = getColumnIndexOrThrow(_stmt, "documentDate")
        val _columnIndexOfFileNameOverride: Int = getColumnIndexOrThrow(_stmt, "fileNameOverride")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfManualReviewedAt: Int = getColumnIndexOrThrow(_stmt, "manualReviewedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MaterialAttributeEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpMaterialTypeOverride: String
          // Read with getText into non-null String, so these columns are assumed to hold text
          // rather than NULL.
          _tmpMaterialTypeOverride = _stmt.getText(_columnIndexOfMaterialTypeOverride)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpCategoryCode: String
          _tmpCategoryCode = _stmt.getText(_columnIndexOfCategoryCode)
          val _tmpProject: String
          _tmpProject = _stmt.getText(_columnIndexOfProject)
          val _tmpSeller: String
          _tmpSeller = _stmt.getText(_columnIndexOfSeller)
          val _tmpPayee: String
          _tmpPayee = _stmt.getText(_columnIndexOfPayee)
          val _tmpContacts: String
          _tmpContacts = _stmt.getText(_columnIndexOfContacts)
          val _tmpDocumentDate: Long
          _tmpDocumentDate = _stmt.getLong(_columnIndexOfDocumentDate)
          val _tmpFileNameOverride: String
          _tmpFileNameOverride = _stmt.getText(_columnIndexOfFileNameOverride)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpManualReviewedAt: Long
          _tmpManualReviewedAt = _stmt.getLong(_columnIndexOfManualReviewedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must match the order of the entity constructor's
          // parameters.
          _result = MaterialAttributeEntity(_tmpMediaId,_tmpMaterialTypeOverride,_tmpAmountMinor,_tmpCurrency,_tmpCategoryCode,_tmpProject,_tmpSeller,_tmpPayee,_tmpContacts,_tmpDocumentDate,_tmpFileNameOverride,_tmpNote,_tmpManualReviewedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(mediaId: Long): Flow<MaterialAttributeEntity?> {
    val _sql: String = "SELECT * FROM material_attribute WHERE mediaId = ? LIMIT 1"
    // The flow re-runs this block whenever material_attribute is invalidated, so it emits again
    // after a change to any row of the table, not only this mediaId's row, and emits null while
    // the row is absent.
    return createFlow(__db, false, arrayOf("material_attribute")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfMaterialTypeOverride: Int = getColumnIndexOrThrow(_stmt, "materialTypeOverride")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfCategoryCode: Int = getColumnIndexOrThrow(_stmt, "categoryCode")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfSeller: Int = getColumnIndexOrThrow(_stmt, "seller")
        val _columnIndexOfPayee: Int = getColumnIndexOrThrow(_stmt, "payee")
        val _columnIndexOfContacts: Int = getColumnIndexOrThrow(_stmt, "contacts")
        val _columnIndexOfDocumentDate: Int = getColumnIndexOrThrow(_stmt, "documentDate")
        val _columnIndexOfFileNameOverride: Int = getColumnIndexOrThrow(_stmt, "fileNameOverride")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfManualReviewedAt: Int = getColumnIndexOrThrow(_stmt, "manualReviewedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MaterialAttributeEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpMaterialTypeOverride: String
          _tmpMaterialTypeOverride = _stmt.getText(_columnIndexOfMaterialTypeOverride)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpCategoryCode: String
          _tmpCategoryCode = _stmt.getText(_columnIndexOfCategoryCode)
          val _tmpProject: String
          _tmpProject = _stmt.getText(_columnIndexOfProject)
          val _tmpSeller: String
          _tmpSeller = _stmt.getText(_columnIndexOfSeller)
          val _tmpPayee: String
          _tmpPayee = _stmt.getText(_columnIndexOfPayee)
          val _tmpContacts: String
          _tmpContacts = _stmt.getText(_columnIndexOfContacts)
          val _tmpDocumentDate: Long
          _tmpDocumentDate = _stmt.getLong(_columnIndexOfDocumentDate)
          val _tmpFileNameOverride: String
          _tmpFileNameOverride = _stmt.getText(_columnIndexOfFileNameOverride)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpManualReviewedAt: Long
          _tmpManualReviewedAt = _stmt.getLong(_columnIndexOfManualReviewedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = MaterialAttributeEntity(_tmpMediaId,_tmpMaterialTypeOverride,_tmpAmountMinor,_tmpCurrency,_tmpCategoryCode,_tmpProject,_tmpSeller,_tmpPayee,_tmpContacts,_tmpDocumentDate,_tmpFileNameOverride,_tmpNote,_tmpManualReviewedAt,_tmpUpdatedAt)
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
   * Sets manualReviewedAt and updatedAt to the same now value. The UPDATE never creates a row, so
   * a missing mediaId returns 0.
   */
  public override suspend fun markReviewedExistingUnfenced(mediaId: Long, now: Long): Int {
    val _sql: String = "UPDATE material_attribute SET manualReviewedAt = ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, mediaId)
        // step executes the UPDATE, and getTotalChangedRows then reads the change count on the
        // same connection, which reports the rows touched by this statement.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAutoMaterialTypeOverrideUnfenced(mediaId: Long, now: Long): Int {
    // The manualReviewedAt = 0 condition protects reviewed rows. A row with manualReviewedAt 0
    // gets an empty materialTypeOverride and a new updatedAt and returns 1; a row with
    // manualReviewedAt 5000 is left unchanged and returns 0.
    val _sql: String = "\n        UPDATE material_attribute\n        SET materialTypeOverride = '', updatedAt = ?\n        WHERE mediaId = ? AND manualReviewedAt = 0\n    "
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column binds directly as Long or String, with no custom type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
