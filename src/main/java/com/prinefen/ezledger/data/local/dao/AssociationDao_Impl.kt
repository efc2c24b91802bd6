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
import com.prinefen.ezledger.data.local.AssociationMediaRow
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of AssociationDao over file_association. Machine-owned links are those
 * not confirmed by the user (confirmedBy != USER).
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AssociationDao_Impl(
  __db: RoomDatabase,
) : AssociationDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfFileAssociationEntity: EntityInsertAdapter<FileAssociationEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfFileAssociationEntity = object : EntityInsertAdapter<FileAssociationEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `file_association` (`id`,`receiptId`,`mediaId`,`status`,`score`,`reason`,`createdAt`,`updatedAt`,`relationType`,`confirmedBy`,`createdBy`,`aiReviewStatus`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FileAssociationEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.receiptId)
        statement.bindLong(3, entity.mediaId)
        statement.bindText(4, __roomConverters.fromAssociationStatus(entity.status))
        statement.bindLong(5, entity.score.toLong())
        statement.bindText(6, entity.reason)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        statement.bindText(9, entity.relationType)
        statement.bindText(10, entity.confirmedBy)
        statement.bindText(11, entity.createdBy)
        statement.bindText(12, entity.aiReviewStatus)
      }
    }
  }

  public override suspend fun getForReceipt(receiptId: Long): List<FileAssociationEntity> {
    val _sql: String = "SELECT * FROM file_association WHERE receiptId = ? AND status != 'REJECTED' ORDER BY score DESC, id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        val _result: MutableList<FileAssociationEntity> = mutableListOf()
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfConfirmedBy: Int = getColumnIndexOrThrow(_stmt, "confirmedBy")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfAiReviewStatus: Int = getColumnIndexOrThrow(_stmt, "aiReviewStatus")
        while (_stmt.step()) {
          val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpStatus: AssociationStatus = __roomConverters.toAssociationStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpScore: Int = _stmt.getLong(_columnIndexOfScore).toInt()
          val _tmpReason: String = _stmt.getText(_columnIndexOfReason)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRelationType: String = _stmt.getText(_columnIndexOfRelationType)
          val _tmpConfirmedBy: String = _stmt.getText(_columnIndexOfConfirmedBy)
          val _tmpCreatedBy: String = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpAiReviewStatus: String = _stmt.getText(_columnIndexOfAiReviewStatus)
          val _item: FileAssociationEntity = FileAssociationEntity(_tmpId,_tmpReceiptId,_tmpMediaId,_tmpStatus,_tmpScore,_tmpReason,_tmpCreatedAt,_tmpUpdatedAt,_tmpRelationType,_tmpConfirmedBy,_tmpCreatedBy,_tmpAiReviewStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmedCount(receiptId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM file_association WHERE receiptId = ? AND status = 'CONFIRMED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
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

  // Deleted media are left out; the strongest link comes first.
  public override fun observeAssociatedMedia(receiptId: Long, status: AssociationStatus): Flow<List<MediaFileEntity>> {
    val _sql: String = "SELECT m.* FROM file_association a JOIN media_file m ON m.id = a.mediaId WHERE a.receiptId = ? AND a.status = ? AND m.isDeleted = 0 ORDER BY a.score DESC, m.sourceCreatedAt DESC, m.id DESC"
    return createFlow(__db, false, arrayOf("file_association", "media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromAssociationStatus(status))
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

  public override fun observeAssociationMediaRows(receiptId: Long, status: AssociationStatus): Flow<List<AssociationMediaRow>> {
    val _sql: String = "SELECT m.*, a.score AS associationScore, a.reason AS associationReason, a.relationType AS associationRelationType FROM file_association a JOIN media_file m ON m.id = a.mediaId WHERE a.receiptId = ? AND a.status = ? AND m.isDeleted = 0 ORDER BY a.score DESC, m.sourceCreatedAt DESC, m.id DESC"
    return createFlow(__db, false, arrayOf("file_association", "media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromAssociationStatus(status))
        _argIndex++
        val _result: MutableList<AssociationMediaRow> = mutableListOf()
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
        val _columnIndexOfAssociationScore: Int = getColumnIndexOrThrow(_stmt, "associationScore")
        val _columnIndexOfAssociationReason: Int = getColumnIndexOrThrow(_stmt, "associationReason")
        val _columnIndexOfAssociationRelationType: Int = getColumnIndexOrThrow(_stmt, "associationRelationType")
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
          val _tmpMedia: MediaFileEntity = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          val _tmpAssociationScore: Int = _stmt.getLong(_columnIndexOfAssociationScore).toInt()
          val _tmpAssociationReason: String = _stmt.getText(_columnIndexOfAssociationReason)
          val _tmpAssociationRelationType: String = _stmt.getText(_columnIndexOfAssociationRelationType)
          val _item: AssociationMediaRow = AssociationMediaRow(_tmpMedia,_tmpAssociationScore,_tmpAssociationReason,_tmpAssociationRelationType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // OR REPLACE on the unique (receiptId, mediaId) index replaces the existing link of the pair.
  public override suspend fun upsertAllUnfenced(items: List<FileAssociationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileAssociationEntity.insert(_connection, items)
  }

  public override suspend fun deleteForReceiptUnfenced(receiptId: Long, status: AssociationStatus): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND status = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.bindText(_argIndex, __roomConverters.fromAssociationStatus(status))
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteLocalSuggestionsForReceiptUnfenced(receiptId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteConfirmedMediaIdsUnfenced(receiptId: Long, mediaIds: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM file_association WHERE receiptId = ? AND status = 'CONFIRMED' AND mediaId IN (")
    val _inputSizeMediaIds: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSizeMediaIds)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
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

  public override suspend fun deleteAllForReceiptUnfenced(receiptId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOtherLocalSuggestionsForMediaUnfenced(mediaId: Long, keepReceiptId: Long): Int {
    val _sql: String = "DELETE FROM file_association WHERE mediaId = ? AND receiptId != ? AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.bindLong(_argIndex, keepReceiptId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun confirmSuggestedLocalOwnerUnfenced(associationId: Long, now: Long): Int {
    val _sql: String = "UPDATE file_association SET status = 'CONFIRMED', confirmedBy = 'LOCAL_RULE', updatedAt = ? WHERE id = ? AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, associationId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteWeakerLocalSuggestionsForMediaUnfenced(mediaId: Long, keepReceiptId: Long, maxScore: Int): Int {
    val _sql: String = "DELETE FROM file_association WHERE mediaId = ? AND receiptId != ? AND score <= ? AND status = 'SUGGESTED' AND createdBy = 'LOCAL_RULE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.bindLong(_argIndex, keepReceiptId)
        _argIndex++
        _stmt.bindLong(_argIndex, maxScore.toLong())
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateRelationTypeUnfenced(receiptId: Long, mediaId: Long, relationType: String, updatedAt: Long): Unit {
    val _sql: String = "UPDATE file_association SET relationType = ?, updatedAt = ? WHERE receiptId = ? AND mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, relationType)
        _argIndex++
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex++
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByMediaIdUnfenced(mediaId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE mediaId = ?"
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

  // A link whose media is the source of another receipt joins two receipts, not a receipt and
  // its evidence.
  public override suspend fun deleteReceiptToReceiptLinksUnfenced(): Int {
    val _sql: String = "DELETE FROM file_association WHERE mediaId IN (SELECT r.sourceMediaId FROM receipt r WHERE r.id != file_association.receiptId)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOneUnfenced(receiptId: Long, mediaId: Long): Unit {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOneMachineOwnedUnfenced(receiptId: Long, mediaId: Long): Int {
    val _sql: String = "DELETE FROM file_association WHERE receiptId = ? AND mediaId = ? AND confirmedBy != 'USER'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMachineLinksByMediaIdUnfenced(mediaId: Long): Int {
    val _sql: String = "DELETE FROM file_association WHERE mediaId = ? AND confirmedBy != 'USER'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteUnsafeLegacyLocalAutoLinksUnfenced(associationLockMask: Long): Int {
    val _sql: String = "DELETE FROM file_association WHERE createdBy = 'LOCAL_RULE' AND status = 'CONFIRMED' AND confirmedBy != 'USER' AND NOT EXISTS (SELECT 1 FROM receipt r JOIN document_analysis d ON d.mediaId = r.sourceMediaId WHERE r.id = file_association.receiptId AND (d.userAiLockMask & ?) != 0)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, associationLockMask)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun demoteMachineConfirmedToSuggestedUnfenced(associationId: Long, now: Long): Int {
    val _sql: String = "UPDATE file_association SET status = 'SUGGESTED', confirmedBy = 'NONE', updatedAt = ? WHERE id = ? AND status = 'CONFIRMED' AND confirmedBy != 'USER'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, associationId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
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
