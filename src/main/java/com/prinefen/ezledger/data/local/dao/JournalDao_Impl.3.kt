package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import kotlinx.coroutines.flow.Flow

/**
 * Implements JournalDao over the given RoomDatabase. Every statement uses positional ? parameters
 * bound by index, and each statement is closed in a finally block even when binding or reading
 * throws.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class JournalDao_Impl(
  __db: RoomDatabase,
) : JournalDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfEventRecordEntity: EntityUpsertAdapter<EventRecordEntity>

  init {
    this.__db = __db
    // The insert and update halves share one bind layout. Changing a column here means changing
    // both SQL strings and both bind methods together.
    this.__upsertAdapterOfEventRecordEntity = EntityUpsertAdapter<EventRecordEntity>(object :
        EntityInsertAdapter<EventRecordEntity>() {
      // The placeholders map by position to the bind indices below, so column order here and in
      // bind must match.
      protected override fun createQuery(): String =
          "INSERT INTO `event_record` (`id`,`jobId`,`mediaId`,`eventType`,`eventDate`,`description`,`receiptIds`,`customerId`,`projectId`,`schemaVersion`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EventRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.jobId)
        // Nullable columns bind SQL NULL explicitly, while eventType and receiptIds are bound as
        // text and are never null.
        if (entity.mediaId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, entity.mediaId)
        }
        statement.bindText(4, entity.eventType)
        statement.bindLong(5, entity.eventDate)
        if (entity.description == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, entity.description)
        }
        statement.bindText(7, entity.receiptIds)
        if (entity.customerId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, entity.customerId)
        }
        if (entity.projectId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, entity.projectId)
        }
        // schemaVersion is an Int and is widened to Long, because SQLite integers are bound
        // through bindLong.
        statement.bindLong(10, entity.schemaVersion.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<EventRecordEntity>() {
      protected override fun createQuery(): String = "UPDATE `event_record` SET `id` = ?,`jobId` = ?,`mediaId` = ?,`eventType` = ?,`eventDate` = ?,`description` = ?,`receiptIds` = ?,`customerId` = ?,`projectId` = ?,`schemaVersion` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EventRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.jobId)
        if (entity.mediaId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, entity.mediaId)
        }
        statement.bindText(4, entity.eventType)
        statement.bindLong(5, entity.eventDate)
        if (entity.description == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, entity.description)
        }
        statement.bindText(7, entity.receiptIds)
        if (entity.customerId == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, entity.customerId)
        }
        if (entity.projectId == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, entity.projectId)
        }
        statement.bindLong(10, entity.schemaVersion.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        // The 13th parameter is the WHERE id. It gets the same value as the SET id, so an update
        // never moves a row to another primary key.
        statement.bindLong(13, entity.id)
      }
    })
  }

  // The transactional members run the interface's default implementation inside a transaction.
  public override suspend fun replaceReceiptCustomerId(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // The whole default body runs in the transaction opened above. If it throws, every statement
    // it ran is rolled back together.
    super@JournalDao_Impl.replaceReceiptCustomerId(oldId, newId, now)
  }

  public override suspend fun replaceMediaCustomerId(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.replaceMediaCustomerId(oldId, newId, now)
  }

  public override suspend fun clearReceiptProjectId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearReceiptProjectId(id, now)
  }

  public override suspend fun clearMediaProjectId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearMediaProjectId(id, now)
  }

  public override suspend fun clearReceiptCustomerId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearReceiptCustomerId(id, now)
  }

  public override suspend fun clearMediaCustomerId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearMediaCustomerId(id, now)
  }

  public override suspend fun sanitizeScreenshotEvents(mediaId: Long, now: Long): Int =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.sanitizeScreenshotEvents(mediaId, now)
  }

  /**
   * An upsert tries the INSERT first and runs the UPDATE on a conflict, both on one writable
   * connection in a transaction.
   */
  public override suspend fun upsertEventUnfenced(item: EventRecordEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfEventRecordEntity.upsertAndReturnId(_connection, item)
  }

  /**
   * Checks that the claim on a task is still held: the row with this id in the named queue must
   * carry this lease token, be RUNNING and have leaseUntil strictly after now. With leaseUntil
   * 1000 and now 1000 the result is false. A queue name other than 'processing' or 'media_change'
   * always yields false.
   */
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    val _sql: String =
        "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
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
        // The same four values are bound again at 5 to 8 because each CASE branch has its own
        // placeholders. The order here must follow the placeholder order in the SQL.
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // The CASE returns a single 0 or 1 row, so the else branch only guards against a missing
        // row, and that also counts as false.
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

  public override fun observeDirectoryMetadata(type: String): Flow<List<DirectoryMetadataEntity>> {
    // Rows come newest startDate first, and rows with the same startDate come newest createdAt
    // first.
    val _sql: String =
        "SELECT * FROM directory_metadata WHERE optionType = ? ORDER BY startDate DESC, createdAt DESC"
    // The flow watches directory_metadata and re-runs the query whenever that table changes. It
    // emits an empty list when no row has this type.
    return createFlow(__db, false, arrayOf("directory_metadata")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        // Because the query is SELECT *, columns are looked up by name once before the loop. A
        // renamed or dropped column throws here, not as a wrong read.
        val _columnIndexOfOptionId: Int = getColumnIndexOrThrow(_stmt, "optionId")
        val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
        val _columnIndexOfRecordUid: Int = getColumnIndexOrThrow(_stmt, "recordUid")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfAdvisor: Int = getColumnIndexOrThrow(_stmt, "advisor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DirectoryMetadataEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DirectoryMetadataEntity
          val _tmpOptionId: Long
          _tmpOptionId = _stmt.getLong(_columnIndexOfOptionId)
          val _tmpOptionType: String
          _tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
          val _tmpRecordUid: String
          _tmpRecordUid = _stmt.getText(_columnIndexOfRecordUid)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpEndDate: Long
          _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          val _tmpAdvisor: String
          _tmpAdvisor = _stmt.getText(_columnIndexOfAdvisor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              DirectoryMetadataEntity(_tmpOptionId,_tmpOptionType,_tmpRecordUid,_tmpStartDate,_tmpEndDate,_tmpAdvisor,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this optionId. LIMIT 1 stops after the first match.
   */
  public override suspend fun getDirectoryMetadata(optionId: Long): DirectoryMetadataEntity? {
    val _sql: String = "SELECT * FROM directory_metadata WHERE optionId = ? LIMIT 1"
    // This runs as a read on its own, with no transaction opened.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, optionId)
        val _columnIndexOfOptionId: Int = getColumnIndexOrThrow(_stmt, "optionId")
        val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
        val _columnIndexOfRecordUid: Int = getColumnIndexOrThrow(_stmt, "recordUid")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfAdvisor: Int = getColumnIndexOrThrow(_stmt, "advisor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DirectoryMetadataEntity?
        if (_stmt.step()) {
          val _tmpOptionId: Long
          _tmpOptionId = _stmt.getLong(_columnIndexOfOptionId)
          val _tmpOptionType: String
          _tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
          val _tmpRecordUid: String
          _tmpRecordUid = _stmt.getText(_columnIndexOfRecordUid)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpEndDate: Long
          _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          val _tmpAdvisor: String
          _tmpAdvisor = _stmt.getText(_columnIndexOfAdvisor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              DirectoryMetadataEntity(_tmpOptionId,_tmpOptionType,_tmpRecordUid,_tmpStartDate,_tmpEndDate,_tmpAdvisor,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
