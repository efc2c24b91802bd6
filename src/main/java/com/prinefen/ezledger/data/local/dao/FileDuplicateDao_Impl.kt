/*
 * Stores and reads duplicate-detection records for media files in the file_duplicate table through
 * Room over SQLite, and checks task leases in two queue tables. Every query method prepares one
 * statement, binds its arguments by 1-based index, steps it and closes it in a finally block.
 * Reads run with a read-only connection; each write runs in its own transaction. The unfenced
 * writes run their SQL directly, while each fenced method wraps the interface's own body in a
 * transaction. Enum columns are stored as text and pass through one shared RoomConverters instance
 * both when binding and when reading rows back.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlin.reflect.KClass

/**
 * Silences lint and compiler warnings triggered by the double-underscore and underscore-prefixed
 * names and by the unchecked casts used throughout the class.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "LocalVariableName",
    "RemoveRedundantQualifierName",
    "UNCHECKED_CAST",
)
/**
 * Implements FileDuplicateDao against the RoomDatabase it is constructed with; it holds no mutable
 * state of its own beyond the database handle, the converter instance and the insert adapter, so
 * concurrent calls share only those.
 */
public class FileDuplicateDao_Impl(
  __db: RoomDatabase,
) : FileDuplicateDao {
  /**
   * The database every method opens connections and transactions on; assigned once in init from
   * the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Created here rather than supplied by the database, which is why getRequiredConverters at the
   * bottom can return an empty list.
   */
  private val __roomConverters: RoomConverters = RoomConverters()

  /**
   * Built once in init and reused by every upsertUnfenced call, so the INSERT text and binding
   * order are fixed for the lifetime of the DAO.
   */
  private val __insertAdapterOfFileDuplicateEntity: EntityInsertAdapter<FileDuplicateEntity>
  init {
    this.__db = __db
    // The adapter pairs a fixed SQL string with a bind step; insert prepares that SQL on the given
    // connection, calls bind with the entity, and executes it.
    this.__insertAdapterOfFileDuplicateEntity = object : EntityInsertAdapter<FileDuplicateEntity>() {
      // OR REPLACE means that on a uniqueness conflict with an existing row, SQLite deletes the
      // old row and inserts this one, so every column is overwritten from the entity rather than
      // merged with what was stored.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `file_duplicate` (`mediaId`,`kind`,`sizeBytes`,`quickHash`,`contentHash`,`duplicateGroupKey`,`duplicateState`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 8 follow the column list in createQuery exactly; reordering
      // either side without the other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FileDuplicateEntity) {
        statement.bindLong(1, entity.mediaId)
        // kind and duplicateState are written as converter text, so later lookups must convert
        // their enum arguments the same way to match, as sameQuick and the update methods do.
        val _tmp: String = __roomConverters.fromMediaKind(entity.kind)
        statement.bindText(2, _tmp)
        statement.bindLong(3, entity.sizeBytes)
        statement.bindText(4, entity.quickHash)
        statement.bindText(5, entity.contentHash)
        statement.bindText(6, entity.duplicateGroupKey)
        val _tmp_1: String = __roomConverters.fromDuplicateState(entity.duplicateState)
        statement.bindText(7, _tmp_1)
        statement.bindLong(8, entity.updatedAt)
      }
    }
  }

  /**
   * Writes one record with no lease check; the flags request a writable connection inside a
   * transaction, so even this unfenced insert commits or rolls back as a unit.
   */
  public override suspend fun upsertUnfenced(item: FileDuplicateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileDuplicateEntity.insert(_connection, item)
  }

  // The fenced variants run the interface's default implementation inside a transaction.
  public override suspend fun upsert(item: FileDuplicateEntity): Unit = performInTransactionSuspending(__db) {
    // Runs the interface's default upsert body, not this class's override, so the work happens
    // inside the transaction opened just above; calling upsert here instead would recurse forever.
    super@FileDuplicateDao_Impl.upsert(item)
  }

  /**
   * Same parameters as groupExactContentUnfenced; the transaction makes whatever the interface
   * default body does with them commit or roll back together.
   */
  public override suspend fun groupExactContent(
    kind: MediaKind,
    quickHash: String,
    contentHash: String,
    groupKey: String,
    preferredId: Long,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@FileDuplicateDao_Impl.groupExactContent(kind, quickHash, contentHash, groupKey, preferredId, now)
  }

  /**
   * Transactional wrapper around the interface default for normalizing a group; it passes the four
   * arguments through unchanged.
   */
  public override suspend fun normalizeGroup(
    groupKey: String,
    preferredId: Long,
    preferredState: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@FileDuplicateDao_Impl.normalizeGroup(groupKey, preferredId, preferredState, now)
  }

  /**
   * Transactional wrapper around the interface default for setting one record's state; arguments
   * pass through unchanged.
   */
  public override suspend fun updateState(
    mediaId: Long,
    state: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@FileDuplicateDao_Impl.updateState(mediaId, state, now)
  }

  /**
   * Transactional wrapper around the interface default for removing one record by media id.
   */
  public override suspend fun delete(mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@FileDuplicateDao_Impl.delete(mediaId)
  }

  // Checks that the given queue task is still RUNNING under this lease token and lease time.
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // The queue name picks the table: 'processing' checks processing_task, 'media_change' checks
    // media_change_queue, and any other value yields 0, so an unknown queue always reports false.
    // A lease whose leaseUntil equals now counts as expired because the test is strictly greater.
    // Example: queue 'processing', taskId 7, token abc, now 1000 gives true only if row 7 holds
    // leaseToken abc, state RUNNING and leaseUntil of 1001 or more.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    // Read-only and outside a transaction, so the answer reflects the moment of the query and can
    // change as soon as it returns unless the caller holds a surrounding transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Each CASE branch has its own placeholders, so the same four values are bound twice, at 1
        // to 4 and again at 5 to 8; the two groups must stay identical.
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
        // A scalar SELECT without FROM always yields one row, so the else branch only covers an
        // unexpected empty result and reports no ownership.
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS and the ELSE 0 both produce 0 or 1, so any nonzero value means the claim is
          // held.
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

  /**
   * Lists non-deleted media files of the eight listed kinds that still need hashing, meaning they
   * have no file_duplicate row or have one whose quickHash is empty. The LEFT JOIN keeps files
   * with no record, whose d columns come back NULL. Results run oldest discovered first with id
   * breaking ties, so repeated calls see a stable order. A limit of 0 returns nothing; in SQLite a
   * negative LIMIT means no limit.
   */
  public override suspend fun pending(limit: Int): List<MediaFileEntity> {
    val _sql: String = """
        |
        |        SELECT m.* FROM media_file m
        |        LEFT JOIN file_duplicate d ON d.mediaId = m.id
        |        WHERE m.isDeleted = 0
        |          AND m.kind IN ('VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        |          AND (d.mediaId IS NULL OR d.quickHash = '')
        |        ORDER BY m.discoveredAt ASC, m.id ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    // Read-only and outside a transaction; a file can be hashed and recorded by another caller
    // between this read and whatever the caller does with the list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once before the loop; if media_file lacks any of
        // these columns the lookup throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(_stmt, "identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt, "fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt, "importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt, "relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(_stmt, "importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(_stmt, "candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(_stmt, "classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(_stmt, "ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt, "ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt, "manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(_stmt, "isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(_stmt, "sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt, "lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(_stmt, "lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt, "missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(_stmt, "missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(_stmt, "sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(_stmt, "trackedByScan")
        // Rows are copied into a new list as they are stepped, so the statement can be closed
        // before the list is returned.
        val _result: MutableList<MediaFileEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MediaFileEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String
          _tmpIdentityHash = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String
          _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          // Stored kind text is turned back into a MediaKind by the shared converter; how unknown
          // text is handled depends on that converter.
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long
          _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          // importSessionId is the only column here read with a NULL check, so it is the only
          // field that can come back null; every other column is read directly as a non-null
          // value.
          val _tmpImportSessionId: Long?
          if (_stmt.isNull(_columnIndexOfImportSessionId)) {
            _tmpImportSessionId = null
          } else {
            _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
          }
          val _tmpCandidateState: CandidateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCandidateState)
          _tmpCandidateState = __roomConverters.toCandidateState(_tmp_1)
          val _tmpCandidateScore: Float
          // Stored as a floating-point column and read as a double, then narrowed to Float, so
          // very precise values lose digits.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Integer columns are read as Long and truncated to Int; values outside the Int range
          // would wrap.
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = __roomConverters.toOcrState(_tmp_2)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          // Booleans are stored as integers; any nonzero value reads as true, so 2 or -1 are also
          // true.
          _tmpManualKindOverride = _tmp_3 != 0
          val _tmpIsImported: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsImported).toInt()
          _tmpIsImported = _tmp_4 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_5 != 0
          val _tmpSourceStableId: String
          _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long
          _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long
          _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long
          _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int
          _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String
          _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
          _tmpTrackedByScan = _tmp_6 != 0
          // Arguments are positional and must follow MediaFileEntity's constructor order; a new or
          // reordered field there needs the same change here.
          _item =
              MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every record of the given kind sharing one quick hash, lowest mediaId first; an empty
   * list means no other file has that quick hash yet.
   */
  public override suspend fun sameQuick(kind: MediaKind, quickHash: String):
      List<FileDuplicateEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM file_duplicate
        |        WHERE kind = ? AND quickHash = ?
        |        ORDER BY mediaId ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The kind argument goes through the same converter used when writing, so it matches the
        // stored text exactly.
        val _tmp: String = __roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, quickHash)
        // Column positions are resolved by name once per call; a missing column throws before any
        // row is read.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        // Each row becomes a new FileDuplicateEntity built from all eight columns; this mapping is
        // repeated unchanged in sameContent, get, getByMediaIds and groupMembers.
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp_1)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_2)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must follow FileDuplicateEntity's constructor order, the
          // same order the insert adapter binds.
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrows sameQuick by also requiring an equal contentHash, giving the set of records whose kind
   * and both hashes match, lowest mediaId first; this is the same row set
   * groupExactContentUnfenced updates for the same three values.
   */
  public override suspend fun sameContent(
    kind: MediaKind,
    quickHash: String,
    contentHash: String,
  ): List<FileDuplicateEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM file_duplicate
        |        WHERE kind = ? AND quickHash = ? AND contentHash = ?
        |        ORDER BY mediaId ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // kind is bound as converter text at position 1, followed by the two hashes at 2 and 3,
        // matching the WHERE clause order.
        val _tmp: String = __roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, quickHash)
        _argIndex = 3
        _stmt.bindText(_argIndex, contentHash)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp_1)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_2)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the record for one media file, or null when none exists; LIMIT 1 stops after the first
   * match.
   */
  public override suspend fun `get`(mediaId: Long): FileDuplicateEntity? {
    val _sql: String = "SELECT * FROM file_duplicate WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: FileDuplicateEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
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
   * Loads records for many media ids in one query. Ids with no record are simply absent from the
   * result, and since there is no ORDER BY the result order is whatever SQLite returns. An id
   * listed twice still yields its row once, because IN tests membership per row.
   */
  public override suspend fun getByMediaIds(mediaIds: List<Long>): List<FileDuplicateEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM file_duplicate WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    // Adds one comma-separated placeholder per list element, so the SQL text depends on the list
    // size and is rebuilt on every call; for three ids it reads IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Ids are bound in list order starting at position 1, matching the placeholders added
        // above one for one.
        for (_item_1: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item_1)
          _argIndex++
        }
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns each non-empty group key shared by at least two records. Example: rows with keys A, A,
   * B and an empty key return only A, because B has one member and empty keys are excluded. The
   * result carries no ORDER BY, so key order is not fixed.
   */
  public override suspend fun duplicateGroupKeys(): List<String> {
    val _sql: String = """
        |
        |        SELECT duplicateGroupKey FROM file_duplicate
        |        WHERE duplicateGroupKey != ''
        |        GROUP BY duplicateGroupKey
        |        HAVING COUNT(*) > 1
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so the key is read from position 0 rather than by
          // name.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every record carrying the given group key, lowest mediaId first; a key that no record
   * holds gives an empty list.
   */
  public override suspend fun groupMembers(groupKey: String): List<FileDuplicateEntity> {
    val _sql: String =
        "SELECT * FROM file_duplicate WHERE duplicateGroupKey = ? ORDER BY mediaId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // _argIndex is declared inside the try here, unlike most methods, but the single binding
        // still goes to position 1.
        _stmt.bindText(_argIndex, groupKey)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfQuickHash: Int = getColumnIndexOrThrow(_stmt, "quickHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FileDuplicateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileDuplicateEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpQuickHash: String
          _tmpQuickHash = _stmt.getText(_columnIndexOfQuickHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              FileDuplicateEntity(_tmpMediaId,_tmpKind,_tmpSizeBytes,_tmpQuickHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts with exactly the same filter as pending but with no ordering or limit, so the count is
   * the total pending could page through; the two WHERE clauses must be kept in step.
   */
  public override suspend fun pendingCount(): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM media_file m
        |        LEFT JOIN file_duplicate d ON d.mediaId = m.id
        |        WHERE m.isDeleted = 0
        |          AND m.kind IN ('VIDEO','PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        |          AND (d.mediaId IS NULL OR d.quickHash = '')
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT always returns one row, so the else branch only guards an unexpected empty result.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Puts every record matching kind, quickHash and contentHash into one group under groupKey and
   * stamps updatedAt with now. The preferred row becomes PREFERRED unless it is already KEEP,
   * which is left as is; every other matching row becomes DISCARDED, even one that was KEEP.
   * Example: rows 3 (KEEP), 5 and 9 match and preferredId is 5, giving 3 DISCARDED, 5 PREFERRED, 9
   * DISCARDED. If preferredId is not among the matches, all of them become DISCARDED.
   */
  public override suspend fun groupExactContentUnfenced(
    kind: MediaKind,
    quickHash: String,
    contentHash: String,
    groupKey: String,
    preferredId: Long,
    now: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE file_duplicate SET
        |          duplicateGroupKey = ?,
        |          duplicateState = CASE
        |            WHEN mediaId = ? AND duplicateState = 'KEEP' THEN 'KEEP'
        |            WHEN mediaId = ? THEN 'PREFERRED'
        |            ELSE 'DISCARDED'
        |          END,
        |          updatedAt = ?
        |        WHERE kind = ? AND quickHash = ? AND contentHash = ?
        |    
        """.trimMargin()
    // Writable connection inside its own transaction, so all matching rows change together or not
    // at all.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, groupKey)
        _argIndex = 2
        // preferredId fills both WHEN tests, at positions 2 and 3; both must carry the same value
        // or the KEEP and PREFERRED cases would test different rows.
        _stmt.bindLong(_argIndex, preferredId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, preferredId)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        val _tmp: String = __roomConverters.fromMediaKind(kind)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 6
        _stmt.bindText(_argIndex, quickHash)
        _argIndex = 7
        _stmt.bindText(_argIndex, contentHash)
        // One step executes the UPDATE; the number of rows changed is not reported back to the
        // caller.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Within one group, sets the preferred record to preferredState and every other member to
   * DISCARDED, stamping all of them with now. Example: group G holds 4, 6 and 8, preferredId is 6
   * and preferredState is KEEP, giving 4 DISCARDED, 6 KEEP, 8 DISCARDED. Records outside the group
   * are untouched, and a preferredId outside the group leaves every member DISCARDED.
   */
  public override suspend fun normalizeGroupUnfenced(
    groupKey: String,
    preferredId: Long,
    preferredState: DuplicateState,
    now: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE file_duplicate SET
        |          duplicateState = CASE WHEN mediaId = ? THEN ? ELSE 'DISCARDED' END,
        |          updatedAt = ?
        |        WHERE duplicateGroupKey = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, preferredId)
        _argIndex = 2
        // The state is bound as converter text so the CASE result is stored in the same form the
        // rest of the table uses.
        val _tmp: String = __roomConverters.fromDuplicateState(preferredState)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, groupKey)
        // Runs the UPDATE once; how many rows changed is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets one record's state and updatedAt, bypassing the group rules, so other members of its
   * group keep their states. An id with no record changes nothing and raises no error.
   */
  public override suspend fun updateStateUnfenced(
    mediaId: Long,
    state: DuplicateState,
    now: Long,
  ) {
    val _sql: String = """
        |
        |        UPDATE file_duplicate SET duplicateState = ?, updatedAt = ?
        |        WHERE mediaId = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The new state is bound first, then now, then the id, matching the order of the
        // placeholders in the SQL.
        val _tmp: String = __roomConverters.fromDuplicateState(state)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the record for one media file without a lease check; an id with no record deletes
   * nothing. Once removed, the file again matches the pending filter if it is not deleted and is
   * of a listed kind.
   */
  public override suspend fun deleteUnfenced(mediaId: Long) {
    val _sql: String = "DELETE FROM file_duplicate WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports which type converters the database must supply to this DAO.
   */
  public companion object {
    /**
     * Empty because the converters instance is created inside the class instead of being supplied
     * from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
