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
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of MediaDao over media_file. The paging sources in this package read
 * __db and __roomConverters, so both are internal.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MediaDao_Impl(
  __db: RoomDatabase,
) : MediaDao {
  internal val __db: RoomDatabase

  internal val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfMediaFileEntity: EntityInsertAdapter<MediaFileEntity>

  private val __updateAdapterOfMediaFileEntity: EntityDeleteOrUpdateAdapter<MediaFileEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfMediaFileEntity = object : EntityInsertAdapter<MediaFileEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `media_file` (`id`,`identityHash`,`fileUid`,`uri`,`displayName`,`mimeType`,`kind`,`sizeBytes`,`sourceCreatedAt`,`discoveredAt`,`importedAt`,`relativePath`,`importSessionId`,`candidateState`,`candidateScore`,`classifierVersion`,`ocrState`,`ocrAccuracy`,`manualKindOverride`,`isImported`,`isDeleted`,`sourceStableId`,`sourceUri`,`lastSeenAt`,`lastSeenScanId`,`missingSince`,`missingScanCount`,`sourceState`,`trackedByScan`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.identityHash)
        statement.bindText(3, entity.fileUid)
        statement.bindText(4, entity.uri)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mimeType)
        statement.bindText(7, __roomConverters.fromMediaKind(entity.kind))
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.sourceCreatedAt)
        statement.bindLong(10, entity.discoveredAt)
        statement.bindLong(11, entity.importedAt)
        statement.bindText(12, entity.relativePath)
        val _tmpImportSessionId: Long? = entity.importSessionId
        if (_tmpImportSessionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpImportSessionId)
        }
        statement.bindText(14, __roomConverters.fromCandidateState(entity.candidateState))
        statement.bindDouble(15, entity.candidateScore.toDouble())
        statement.bindLong(16, entity.classifierVersion.toLong())
        statement.bindText(17, __roomConverters.fromOcrState(entity.ocrState))
        statement.bindLong(18, entity.ocrAccuracy.toLong())
        statement.bindLong(19, if (entity.manualKindOverride) 1L else 0L)
        statement.bindLong(20, if (entity.isImported) 1L else 0L)
        statement.bindLong(21, if (entity.isDeleted) 1L else 0L)
        statement.bindText(22, entity.sourceStableId)
        statement.bindText(23, entity.sourceUri)
        statement.bindLong(24, entity.lastSeenAt)
        statement.bindLong(25, entity.lastSeenScanId)
        statement.bindLong(26, entity.missingSince)
        statement.bindLong(27, entity.missingScanCount.toLong())
        statement.bindText(28, entity.sourceState)
        statement.bindLong(29, if (entity.trackedByScan) 1L else 0L)
      }
    }
    this.__updateAdapterOfMediaFileEntity = object : EntityDeleteOrUpdateAdapter<MediaFileEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `media_file` SET `id` = ?,`identityHash` = ?,`fileUid` = ?,`uri` = ?,`displayName` = ?,`mimeType` = ?,`kind` = ?,`sizeBytes` = ?,`sourceCreatedAt` = ?,`discoveredAt` = ?,`importedAt` = ?,`relativePath` = ?,`importSessionId` = ?,`candidateState` = ?,`candidateScore` = ?,`classifierVersion` = ?,`ocrState` = ?,`ocrAccuracy` = ?,`manualKindOverride` = ?,`isImported` = ?,`isDeleted` = ?,`sourceStableId` = ?,`sourceUri` = ?,`lastSeenAt` = ?,`lastSeenScanId` = ?,`missingSince` = ?,`missingScanCount` = ?,`sourceState` = ?,`trackedByScan` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MediaFileEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.identityHash)
        statement.bindText(3, entity.fileUid)
        statement.bindText(4, entity.uri)
        statement.bindText(5, entity.displayName)
        statement.bindText(6, entity.mimeType)
        statement.bindText(7, __roomConverters.fromMediaKind(entity.kind))
        statement.bindLong(8, entity.sizeBytes)
        statement.bindLong(9, entity.sourceCreatedAt)
        statement.bindLong(10, entity.discoveredAt)
        statement.bindLong(11, entity.importedAt)
        statement.bindText(12, entity.relativePath)
        val _tmpImportSessionId: Long? = entity.importSessionId
        if (_tmpImportSessionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpImportSessionId)
        }
        statement.bindText(14, __roomConverters.fromCandidateState(entity.candidateState))
        statement.bindDouble(15, entity.candidateScore.toDouble())
        statement.bindLong(16, entity.classifierVersion.toLong())
        statement.bindText(17, __roomConverters.fromOcrState(entity.ocrState))
        statement.bindLong(18, entity.ocrAccuracy.toLong())
        statement.bindLong(19, if (entity.manualKindOverride) 1L else 0L)
        statement.bindLong(20, if (entity.isImported) 1L else 0L)
        statement.bindLong(21, if (entity.isDeleted) 1L else 0L)
        statement.bindText(22, entity.sourceStableId)
        statement.bindText(23, entity.sourceUri)
        statement.bindLong(24, entity.lastSeenAt)
        statement.bindLong(25, entity.lastSeenScanId)
        statement.bindLong(26, entity.missingSince)
        statement.bindLong(27, entity.missingScanCount.toLong())
        statement.bindText(28, entity.sourceState)
        statement.bindLong(29, if (entity.trackedByScan) 1L else 0L)
        statement.bindLong(30, entity.id)
      }
    }
  }

  // True only while the claim in the named queue is RUNNING, holds this token and its lease ends
  // strictly after now (TaskWriteFence.OWNERSHIP_SQL).
  public override suspend fun fenceOwnsClaim(owner: String, taskId: Long, claimToken: String, generation: Long): Boolean {
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex++
        _stmt.bindLong(_argIndex, taskId)
        _argIndex++
        _stmt.bindText(_argIndex, claimToken)
        _argIndex++
        _stmt.bindLong(_argIndex, generation)
        _argIndex++
        _stmt.bindText(_argIndex, owner)
        _argIndex++
        _stmt.bindLong(_argIndex, taskId)
        _argIndex++
        _stmt.bindText(_argIndex, claimToken)
        _argIndex++
        _stmt.bindLong(_argIndex, generation)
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

  public override suspend fun getById(id: Long): MediaFileEntity? {
    val _sql: String = "SELECT * FROM media_file WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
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
        val _result: MediaFileEntity?
        if (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          _result = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByUri(uri: String): MediaFileEntity? {
    val _sql: String = "SELECT * FROM media_file WHERE uri = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uri)
        _argIndex++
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
        val _result: MediaFileEntity?
        if (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          _result = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // A moved file keeps kind, size, name and creation time; rows in the same folder come first.
  public override suspend fun sourceMoveCandidates(kind: MediaKind, sizeBytes: Long, displayName: String, sourceCreatedAt: Long, relativePath: String, excludeStableId: String, limit: Int): List<MediaFileEntity> {
    val _sql: String = "SELECT * FROM media_file WHERE kind = ? AND sizeBytes = ? AND displayName = ? AND sourceCreatedAt = ? AND sourceStableId != ? AND isDeleted = 0 ORDER BY (relativePath = ?) DESC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromMediaKind(kind))
        _argIndex++
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex++
        _stmt.bindText(_argIndex, displayName)
        _argIndex++
        _stmt.bindLong(_argIndex, sourceCreatedAt)
        _argIndex++
        _stmt.bindText(_argIndex, excludeStableId)
        _argIndex++
        _stmt.bindText(_argIndex, relativePath)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          val _item: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmedMissingMoveCandidates(kind: MediaKind, sizeBytes: Long, displayName: String, relativePath: String, excludeStableId: String, limit: Int): List<MediaFileEntity> {
    val _sql: String = "SELECT * FROM media_file WHERE kind = ? AND sizeBytes = ? AND displayName = ? AND sourceStableId != ? AND sourceState = 'MISSING' AND isDeleted = 0 ORDER BY (relativePath = ?) DESC, missingSince DESC, id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromMediaKind(kind))
        _argIndex++
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex++
        _stmt.bindText(_argIndex, displayName)
        _argIndex++
        _stmt.bindText(_argIndex, excludeStableId)
        _argIndex++
        _stmt.bindText(_argIndex, relativePath)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          val _item: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activePhysicalCandidates(kind: MediaKind, sizeBytes: Long, displayName: String, relativePath: String, limit: Int): List<MediaFileEntity> {
    val _sql: String = "SELECT * FROM media_file WHERE kind = ? AND sizeBytes = ? AND displayName = ? AND relativePath = ? AND sourceState = 'ACTIVE' AND isDeleted = 0 ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromMediaKind(kind))
        _argIndex++
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex++
        _stmt.bindText(_argIndex, displayName)
        _argIndex++
        _stmt.bindText(_argIndex, relativePath)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          val _item: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Unimported rows missing from at least missingLimit scans, not seen in this one.
  public override suspend fun staleMissingOrphanIds(scanId: Long, missingLimit: Int, orphanLimit: Int): List<Long> {
    val _sql: String = "SELECT id FROM media_file WHERE sourceState = 'MISSING' AND missingScanCount >= ? AND lastSeenScanId != ? AND isImported = 0 ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, missingLimit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, scanId)
        _argIndex++
        _stmt.bindLong(_argIndex, orphanLimit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // The id-keyed reads below page forward from the last id seen.
  public override suspend fun appSyncCandidates(id: Long, limit: Int): List<MediaFileEntity> {
    val _sql: String = "SELECT * FROM media_file WHERE id > ? AND isImported = 1 AND isDeleted = 0 ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          val _item: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun legacyMaterializedSourceRows(rootAPrefix: String, rootBPrefix: String, limit: Int): List<MediaFileEntity> {
    val _sql: String = "SELECT * FROM media_file WHERE (substr(uri, 1, length(?)) = ? OR substr(uri, 1, length(?)) = ?) AND sourceUri != '' AND sourceUri != uri ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rootAPrefix)
        _argIndex++
        _stmt.bindText(_argIndex, rootAPrefix)
        _argIndex++
        _stmt.bindText(_argIndex, rootBPrefix)
        _argIndex++
        _stmt.bindText(_argIndex, rootBPrefix)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          val _item: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun generatedSourceRows(limit: Int): List<MediaFileEntity> {
    val _sql: String = "SELECT * FROM media_file WHERE (relativePath LIKE 'Documents/.ezledger_local_backup/%' OR relativePath LIKE 'Documents/ezledger_local_backup/%') ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          val _item: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun generatedSourceCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM media_file WHERE (relativePath LIKE 'Documents/.ezledger_local_backup/%' OR relativePath LIKE 'Documents/ezledger_local_backup/%')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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

  public override suspend fun findNearbyReceiptSourceCandidates(fromTime: Long, toTime: Long, centerTime: Long, excludeMediaId: Long, limit: Int): List<MediaFileEntity> =
      nearbyReceiptSources("r.reviewState != 'NOT_RECEIPT'", fromTime, toTime, centerTime, excludeMediaId, limit)

  public override suspend fun findNearbyReceiptSourcesForCloudVisualEvidence(fromTime: Long, toTime: Long, centerTime: Long, excludeMediaId: Long, limit: Int): List<MediaFileEntity> =
      nearbyReceiptSources("r.reviewState NOT IN ('NOT_RECEIPT', 'COMPLETED')", fromTime, toTime, centerTime, excludeMediaId, limit)

  private suspend fun nearbyReceiptSources(reviewFilter: String, fromTime: Long, toTime: Long, centerTime: Long, excludeMediaId: Long, limit: Int): List<MediaFileEntity> {
    val _time = "COALESCE(NULLIF(r.receiptDate, 0), m.sourceCreatedAt)"
    val _sql: String = "SELECT m.id FROM media_file m JOIN receipt r ON r.sourceMediaId = m.id WHERE m.id != ? AND m.isImported = 1 AND m.isDeleted = 0 AND $reviewFilter AND $_time BETWEEN ? AND ? ORDER BY ABS($_time - ?) ASC, m.id ASC LIMIT ?"
    val _ids: List<Long> = performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        listOf(excludeMediaId, fromTime, toTime, centerTime, limit.toLong()).forEachIndexed { _index, _value -> _stmt.bindLong(_index + 1, _value) }
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
    return _ids.mapNotNull { getById(it) }
  }

  public override suspend fun recognizedReceiptWithoutReceiptIds(id: Long, limit: Int): List<Long> {
    val _sql: String = "SELECT m.id FROM media_file m WHERE m.id > ? AND m.isImported = 1 AND m.isDeleted = 0 AND m.candidateState = 'LIKELY_RECEIPT' AND NOT EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id) ORDER BY m.id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun receiptRescueOcrCandidateIds(id: Long, limit: Int): List<Long> {
    val _sql: String = "SELECT m.id FROM media_file m WHERE m.id > ? AND m.isImported = 1 AND m.isDeleted = 0 AND m.kind IN ('IMAGE', 'RECEIPT') AND m.candidateState IN ('UNCERTAIN', 'FAILED') AND m.ocrState != 'SUCCESS' AND NOT EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id) ORDER BY m.id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun importedManagedWithoutReceiptIds(limit: Int): List<Long> {
    val _sql: String = "SELECT m.id FROM media_file m WHERE m.isImported = 1 AND m.isDeleted = 0 AND m.kind = 'RECEIPT' AND NOT EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id) ORDER BY m.id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingUnimportedIdsByKinds(kinds: List<MediaKind>, limit: Int): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id FROM media_file WHERE isImported = 0 AND isDeleted = 0 AND candidateState = 'PENDING' AND kind IN (")
    val _inputSizeKinds: Int = kinds.size
    appendPlaceholders(_stringBuilder, _inputSizeKinds)
    _stringBuilder.append(") ORDER BY sourceCreatedAt DESC, id DESC LIMIT ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in kinds) {
          _stmt.bindText(_argIndex, __roomConverters.fromMediaKind(_item))
          _argIndex++
        }
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingUnimportedIdsForSessionByKinds(sessionId: Long, kinds: List<MediaKind>, limit: Int): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT id FROM media_file WHERE importSessionId = ? AND isImported = 0 AND isDeleted = 0 AND candidateState = 'PENDING' AND kind IN (")
    val _inputSizeKinds: Int = kinds.size
    appendPlaceholders(_stringBuilder, _inputSizeKinds)
    _stringBuilder.append(") ORDER BY sourceCreatedAt DESC, id DESC LIMIT ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex++
        for (_item in kinds) {
          _stmt.bindText(_argIndex, __roomConverters.fromMediaKind(_item))
          _argIndex++
        }
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingReceiptCandidateIds(limit: Int): List<Long> {
    val _sql: String = "SELECT id FROM media_file WHERE isDeleted = 0 AND candidateState = 'PENDING' AND kind IN ('IMAGE', 'RECEIPT') ORDER BY sourceCreatedAt DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeForFormatAudit(id: Long, limit: Int): List<MediaFileEntity> {
    val _sql: String = "SELECT * FROM media_file WHERE id > ? AND isDeleted = 0 ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<MediaFileEntity> = mutableListOf()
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
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpIdentityHash: String = _stmt.getText(_columnIndexOfIdentityHash)
          val _tmpFileUid: String = _stmt.getText(_columnIndexOfFileUid)
          val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String = _stmt.getText(_columnIndexOfMimeType)
          val _tmpKind: MediaKind = __roomConverters.toMediaKind(_stmt.getText(_columnIndexOfKind))
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpImportedAt: Long = _stmt.getLong(_columnIndexOfImportedAt)
          val _tmpRelativePath: String = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImportSessionId: Long? = if (_stmt.isNull(_columnIndexOfImportSessionId)) null else _stmt.getLong(_columnIndexOfImportSessionId)
          val _tmpCandidateState: CandidateState = __roomConverters.toCandidateState(_stmt.getText(_columnIndexOfCandidateState))
          val _tmpCandidateScore: Float = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState = __roomConverters.toOcrState(_stmt.getText(_columnIndexOfOcrState))
          val _tmpOcrAccuracy: Int = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean = _stmt.getLong(_columnIndexOfManualKindOverride).toInt() != 0
          val _tmpIsImported: Boolean = _stmt.getLong(_columnIndexOfIsImported).toInt() != 0
          val _tmpIsDeleted: Boolean = _stmt.getLong(_columnIndexOfIsDeleted).toInt() != 0
          val _tmpSourceStableId: String = _stmt.getText(_columnIndexOfSourceStableId)
          val _tmpSourceUri: String = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpLastSeenAt: Long = _stmt.getLong(_columnIndexOfLastSeenAt)
          val _tmpLastSeenScanId: Long = _stmt.getLong(_columnIndexOfLastSeenScanId)
          val _tmpMissingSince: Long = _stmt.getLong(_columnIndexOfMissingSince)
          val _tmpMissingScanCount: Int = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
          val _tmpSourceState: String = _stmt.getText(_columnIndexOfSourceState)
          val _tmpTrackedByScan: Boolean = _stmt.getLong(_columnIndexOfTrackedByScan).toInt() != 0
          val _item: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun importedImageIdsForExifBackfill(id: Long, limit: Int): List<Long> {
    val _sql: String = "SELECT m.id FROM media_file m WHERE m.id > ? AND m.kind = 'IMAGE' AND m.isImported = 1 AND m.isDeleted = 0 AND NOT EXISTS (SELECT 1 FROM file_metadata f WHERE f.mediaId = m.id AND f.exifTakenAt > 0) ORDER BY m.id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun historicalImportedIdsBefore(id: Long, beforeMillis: Long, limit: Int): List<Long> {
    val _sql: String = "SELECT id FROM media_file WHERE id > ? AND isImported = 1 AND isDeleted = 0 AND importedAt < ? ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.bindLong(_argIndex, beforeMillis)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingImageIdsForSecondLayer(limit: Int): List<Long> {
    val _sql: String = "SELECT id FROM media_file WHERE kind = 'IMAGE' AND isDeleted = 0 AND candidateState = 'UNCERTAIN' ORDER BY sourceCreatedAt DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // OR IGNORE: a row clashing on a unique key is skipped and its id comes back as -1.
  public override suspend fun insertIgnoreUnfenced(items: List<MediaFileEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfMediaFileEntity.insertAndReturnIdsList(_connection, items)
    _result
  }

  public override suspend fun updateUnfenced(item: MediaFileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMediaFileEntity.handle(_connection, item)
  }

  public override suspend fun updateMaterializedUriUnfenced(id: Long, localUri: String, sizeBytes: Long): Unit {
    val _sql: String = "UPDATE media_file SET uri = ?, sizeBytes = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, localUri)
        _argIndex++
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // A source seen again is ACTIVE and its missing counters start over.
  public override suspend fun refreshScannedSourceUnfenced(id: Long, sourceStableId: String, sourceUri: String, displayName: String, mimeType: String, kind: MediaKind, sizeBytes: Long, sourceCreatedAt: Long, relativePath: String, seenAt: Long, scanId: Long, trackedByScan: Boolean): Unit {
    val _sql: String = "UPDATE media_file SET sourceStableId = ?, sourceUri = ?, displayName = ?, mimeType = ?, kind = ?, sizeBytes = ?, sourceCreatedAt = ?, relativePath = ?, lastSeenAt = ?, lastSeenScanId = ?, trackedByScan = ?, sourceState = 'ACTIVE', missingSince = 0, missingScanCount = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceStableId)
        _argIndex++
        _stmt.bindText(_argIndex, sourceUri)
        _argIndex++
        _stmt.bindText(_argIndex, displayName)
        _argIndex++
        _stmt.bindText(_argIndex, mimeType)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromMediaKind(kind))
        _argIndex++
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex++
        _stmt.bindLong(_argIndex, sourceCreatedAt)
        _argIndex++
        _stmt.bindText(_argIndex, relativePath)
        _argIndex++
        _stmt.bindLong(_argIndex, seenAt)
        _argIndex++
        _stmt.bindLong(_argIndex, scanId)
        _argIndex++
        _stmt.bindLong(_argIndex, if (trackedByScan) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activateChangedSourceUnfenced(id: Long, sourceUri: String, sizeBytes: Long, now: Long): Unit {
    val _sql: String = "UPDATE media_file SET sourceUri = ?, sizeBytes = ?, lastSeenAt = ?, sourceState = 'ACTIVE', missingSince = 0, missingScanCount = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceUri)
        _argIndex++
        _stmt.bindLong(_argIndex, sizeBytes)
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

  // missingSince keeps the first time the source went away.
  public override suspend fun markSnapshotOnlyUnfenced(id: Long, now: Long): Unit {
    val _sql: String = "UPDATE media_file SET sourceState = 'SNAPSHOT_ONLY', missingSince = CASE WHEN missingSince = 0 THEN ? ELSE missingSince END WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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

  public override suspend fun markSourceMissingByIdUnfenced(id: Long, now: Long): Int {
    val _sql: String = "UPDATE media_file SET sourceState = 'MISSING', missingSince = CASE WHEN missingSince = 0 THEN ? ELSE missingSince END, missingScanCount = missingScanCount + 1 WHERE id = ? AND isDeleted = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // Rows the scan tracks but did not see, discovered before this scan generation began.
  public override suspend fun markUnseenMediaStoreSourcesMissingUnfenced(scanId: Long, now: Long, generationStartedAt: Long): Int {
    val _sql: String = "UPDATE media_file SET sourceState = 'MISSING', missingSince = CASE WHEN missingSince = 0 THEN ? ELSE missingSince END, missingScanCount = missingScanCount + 1 WHERE trackedByScan = 1 AND isDeleted = 0 AND lastSeenScanId != ? AND discoveredAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, scanId)
        _argIndex++
        _stmt.bindLong(_argIndex, generationStartedAt)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByIdsUnfenced(ids: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM media_file WHERE id IN (")
    val _inputSizeIds: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSizeIds)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateClassificationUnfenced(id: Long, state: CandidateState, score: Float, classifierVersion: Int, ocrState: OcrState): Unit {
    val _sql: String = "UPDATE media_file SET candidateState = ?, candidateScore = ?, classifierVersion = ?, ocrState = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromCandidateState(state))
        _argIndex++
        _stmt.bindDouble(_argIndex, score.toDouble())
        _argIndex++
        _stmt.bindLong(_argIndex, classifierVersion.toLong())
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromOcrState(ocrState))
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateOcrOutcomeUnfenced(id: Long, state: OcrState, accuracy: Int): Unit {
    val _sql: String = "UPDATE media_file SET ocrState = ?, ocrAccuracy = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromOcrState(state))
        _argIndex++
        _stmt.bindLong(_argIndex, accuracy.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markImportedUnfenced(id: Long, now: Long, sessionId: Long): Int {
    val _sql: String = "UPDATE media_file SET isImported = 1, importedAt = ?, importSessionId = ? WHERE id = ? AND isImported = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markImportedByIdsUnfenced(ids: List<Long>, now: Long, sessionId: Long): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE media_file SET isImported = 1, importedAt = ?, importSessionId = ? WHERE id IN (")
    val _inputSizeIds: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSizeIds)
    _stringBuilder.append(") AND isImported = 0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex++
        for (_item in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun assignPendingImagesToImportSessionUnfenced(sessionId: Long): Int {
    val _sql: String = "UPDATE media_file SET importSessionId = ? WHERE kind = 'IMAGE' AND isImported = 0 AND isDeleted = 0 AND importSessionId IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markDeletedByIdsUnfenced(ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE media_file SET isDeleted = 1 WHERE id IN (")
    val _inputSizeIds: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSizeIds)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markClassificationFailedUnfenced(id: Long): Unit {
    val _sql: String = "UPDATE media_file SET candidateState = 'FAILED' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateOcrStateUnfenced(id: Long, state: OcrState): Unit {
    val _sql: String = "UPDATE media_file SET ocrState = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromOcrState(state))
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markNotReceiptUnfenced(id: Long, accuracy: Int): Unit {
    val _sql: String = "UPDATE media_file SET candidateState = 'LIKELY_NON_RECEIPT', ocrAccuracy = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, accuracy.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markCloudReceiptUnfenced(id: Long, score: Float, accuracy: Int): Unit {
    val _sql: String = "UPDATE media_file SET candidateState = 'LIKELY_RECEIPT', candidateScore = ?, ocrAccuracy = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, score.toDouble())
        _argIndex++
        _stmt.bindLong(_argIndex, accuracy.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markCloudNonReceiptUnfenced(id: Long, score: Float, accuracy: Int): Unit {
    val _sql: String = "UPDATE media_file SET candidateState = 'LIKELY_NON_RECEIPT', candidateScore = ?, ocrAccuracy = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, score.toDouble())
        _argIndex++
        _stmt.bindLong(_argIndex, accuracy.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forceReceiptUnfenced(id: Long): Unit {
    val _sql: String = "UPDATE media_file SET kind = 'RECEIPT', candidateState = 'LIKELY_RECEIPT', candidateScore = 1.0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun forceReceiptManualUnfenced(id: Long): Unit {
    val _sql: String = "UPDATE media_file SET kind = 'RECEIPT', candidateState = 'LIKELY_RECEIPT', candidateScore = 1.0, manualKindOverride = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun convertReceiptToImageUnfenced(id: Long): Unit {
    val _sql: String = "UPDATE media_file SET kind = 'IMAGE', candidateState = 'LIKELY_NON_RECEIPT', manualKindOverride = 1 WHERE id = ? AND kind = 'RECEIPT'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun replaceSourceUnfenced(id: Long, uri: String, sourceStableId: String, displayName: String, mimeType: String, sizeBytes: Long, sourceCreatedAt: Long): Unit {
    val _sql: String = "UPDATE media_file SET uri = ?, sourceUri = ?, sourceStableId = ?, displayName = ?, mimeType = ?, sizeBytes = ?, sourceCreatedAt = ?, sourceState = 'ACTIVE', missingSince = 0, missingScanCount = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uri)
        _argIndex++
        _stmt.bindText(_argIndex, uri)
        _argIndex++
        _stmt.bindText(_argIndex, sourceStableId)
        _argIndex++
        _stmt.bindText(_argIndex, displayName)
        _argIndex++
        _stmt.bindText(_argIndex, mimeType)
        _argIndex++
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex++
        _stmt.bindLong(_argIndex, sourceCreatedAt)
        _argIndex++
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun softDeleteUnfenced(id: Long): Unit {
    val _sql: String = "UPDATE media_file SET isDeleted = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
