/*
 * Reads and writes the file_change_log table through the RoomDatabase held in __db. Writes go
 * through one insert adapter, built once in init and used by insertUnfenced, while insert runs the
 * interface's own default body inside a transaction. Every read prepares its SQL on a read-only
 * connection and binds its parameters by position. It then maps each row into a
 * FileChangeLogEntity by looking up column indexes by name, and closes the statement in finally
 * whether mapping succeeds or throws. fenceOwnsClaim reads other tables to test whether a lease
 * token still holds a running claim.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.FileChangeLogEntity
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class FileChangeLogDao_Impl(
  __db: RoomDatabase,
) : FileChangeLogDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused for every insert, so its SQL and bind order stay fixed for the
   * lifetime of this DAO.
   */
  private val __insertAdapterOfFileChangeLogEntity: EntityInsertAdapter<FileChangeLogEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFileChangeLogEntity = object : EntityInsertAdapter<FileChangeLogEntity>() {
      // INSERT OR ABORT makes a constraint conflict abort this statement and throw, rather than
      // replace or skip the row. nullif(?, 0) turns an id of 0 into NULL, so an entity left at id
      // 0 gets its id from the table, while an entity with id 42 is stored as 42.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `file_change_log` (`id`,`mediaId`,`fileUid`,`changeType`,`fieldName`,`oldValue`,`newValue`,`actor`,`reason`,`receiptId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Binds positions 1 to 11 in the same order as the column list in createQuery; changing one
      // side without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaId)
        statement.bindText(3, entity.fileUid)
        statement.bindText(4, entity.changeType)
        statement.bindText(5, entity.fieldName)
        statement.bindText(6, entity.oldValue)
        statement.bindText(7, entity.newValue)
        statement.bindText(8, entity.actor)
        statement.bindText(9, entity.reason)
        // receiptId is the only nullable field, so it alone needs an explicit NULL bind.
        val _tmpReceiptId: Long? = entity.receiptId
        if (_tmpReceiptId == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpReceiptId)
        }
        statement.bindLong(11, entity.createdAt)
      }
    }
  }

  /**
   * Runs the adapter on a writable connection inside a transaction and returns the id the adapter
   * reports for the new row.
   */
  public override suspend fun insertUnfenced(row: FileChangeLogEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileChangeLogEntity.insertAndReturnId(_connection, row)
  }

  /**
   * Runs the interface's own default insert body inside one suspending transaction, so everything
   * that body writes commits together, or rolls back together if it throws.
   */
  public override suspend fun insert(row: FileChangeLogEntity): Long = performInTransactionSuspending(__db) {
    super@FileChangeLogDao_Impl.insert(row)
  }

  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // Picks the table by queue name and reports whether a row with this id and lease token is
    // RUNNING with a lease that ends after now. Each CASE branch has its own four placeholders, so
    // the same four values are bound twice. Example: with queue 'processing' and leaseUntil 1000,
    // now 999 gives true, but now 1000 gives false because the comparison is strict. Any queue
    // name other than the two listed gives 0, so false.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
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
        // A SELECT without FROM yields one row, so the false branch is reached only if no row
        // comes back; any nonzero value maps to true.
        if (_stmt.step()) {
          val _result: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
          _result
        } else  {
          false
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recentForMedia(mediaId: Long, limit: Int): List<FileChangeLogEntity> {
    // Lists the newest entries for one media id first. Rows that share a createdAt are ordered by
    // id descending, so the order is stable between calls. A limit of 0 returns an empty list, and
    // SQLite treats a negative LIMIT as no limit.
    val _sql: String = "SELECT * FROM file_change_log WHERE mediaId = ? ORDER BY createdAt DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved by name once, before the loop; a missing column throws
        // instead of reading the wrong slot.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfChangeType: Int = getColumnIndexOrThrow(_stmt, "changeType")
        val _columnIndexOfFieldName: Int = getColumnIndexOrThrow(_stmt, "fieldName")
        val _columnIndexOfOldValue: Int = getColumnIndexOrThrow(_stmt, "oldValue")
        val _columnIndexOfNewValue: Int = getColumnIndexOrThrow(_stmt, "newValue")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FileChangeLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileChangeLogEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpFileUid: String
          // Text fields are read without a null check because the entity declares them non-null;
          // only receiptId is tested with isNull first.
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpChangeType: String
          _tmpChangeType = _stmt.getText(_columnIndexOfChangeType)
          val _tmpFieldName: String
          _tmpFieldName = _stmt.getText(_columnIndexOfFieldName)
          val _tmpOldValue: String
          _tmpOldValue = _stmt.getText(_columnIndexOfOldValue)
          val _tmpNewValue: String
          _tmpNewValue = _stmt.getText(_columnIndexOfNewValue)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FileChangeLogEntity(_tmpId,_tmpMediaId,_tmpFileUid,_tmpChangeType,_tmpFieldName,_tmpOldValue,_tmpNewValue,_tmpActor,_tmpReason,_tmpReceiptId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun recent(limit: Int): List<FileChangeLogEntity> {
    // Uses the same ordering and limit rules as recentForMedia, but across every media id.
    val _sql: String = "SELECT * FROM file_change_log ORDER BY createdAt DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfChangeType: Int = getColumnIndexOrThrow(_stmt, "changeType")
        val _columnIndexOfFieldName: Int = getColumnIndexOrThrow(_stmt, "fieldName")
        val _columnIndexOfOldValue: Int = getColumnIndexOrThrow(_stmt, "oldValue")
        val _columnIndexOfNewValue: Int = getColumnIndexOrThrow(_stmt, "newValue")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FileChangeLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileChangeLogEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpFileUid: String
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpChangeType: String
          _tmpChangeType = _stmt.getText(_columnIndexOfChangeType)
          val _tmpFieldName: String
          _tmpFieldName = _stmt.getText(_columnIndexOfFieldName)
          val _tmpOldValue: String
          _tmpOldValue = _stmt.getText(_columnIndexOfOldValue)
          val _tmpNewValue: String
          _tmpNewValue = _stmt.getText(_columnIndexOfNewValue)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FileChangeLogEntity(_tmpId,_tmpMediaId,_tmpFileUid,_tmpChangeType,_tmpFieldName,_tmpOldValue,_tmpNewValue,_tmpActor,_tmpReason,_tmpReceiptId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Long {
    val _sql: String = "SELECT COUNT(*) FROM file_change_log"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) returns one row even on an empty table, giving 0; the 0L branch covers only a
        // missing row.
        if (_stmt.step()) {
          val _result: Long
          _result = _stmt.getLong(0)
          _result
        } else  {
          0L
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun userCorrectionsAfter(afterId: Long, limit: Int): List<FileChangeLogEntity> {
    // Pages through entries whose actor is exactly 'USER' in ascending id order, keyed on id
    // rather than an offset. Example: afterId 0 with limit 50 returns up to 50 rows. Passing the
    // last returned id as afterId fetches the next page, and an empty list means no newer rows are
    // left.
    val _sql: String = "SELECT * FROM file_change_log WHERE actor='USER' AND id > ? ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfChangeType: Int = getColumnIndexOrThrow(_stmt, "changeType")
        val _columnIndexOfFieldName: Int = getColumnIndexOrThrow(_stmt, "fieldName")
        val _columnIndexOfOldValue: Int = getColumnIndexOrThrow(_stmt, "oldValue")
        val _columnIndexOfNewValue: Int = getColumnIndexOrThrow(_stmt, "newValue")
        val _columnIndexOfActor: Int = getColumnIndexOrThrow(_stmt, "actor")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<FileChangeLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileChangeLogEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpFileUid: String
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpChangeType: String
          _tmpChangeType = _stmt.getText(_columnIndexOfChangeType)
          val _tmpFieldName: String
          _tmpFieldName = _stmt.getText(_columnIndexOfFieldName)
          val _tmpOldValue: String
          _tmpOldValue = _stmt.getText(_columnIndexOfOldValue)
          val _tmpNewValue: String
          _tmpNewValue = _stmt.getText(_columnIndexOfNewValue)
          val _tmpActor: String
          _tmpActor = _stmt.getText(_columnIndexOfActor)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = FileChangeLogEntity(_tmpId,_tmpMediaId,_tmpFileUid,_tmpChangeType,_tmpFieldName,_tmpOldValue,_tmpNewValue,_tmpActor,_tmpReason,_tmpReceiptId,_tmpCreatedAt)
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
     * Returns an empty list because every mapped field is a Long, a String or a nullable Long, and
     * none of these needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
