/*
 * Reads one page of media rows with their receipt, association, review and classification columns
 * from Room and turns each result row into an ImportItemRow that wraps a MediaFileEntity.
 * LimitOffsetPagingSource wraps the source query with LIMIT/OFFSET for each page and hands that
 * query to convertRows. convertRows prepares the query on a connection from the DAO's database,
 * binds its arguments and reads every row by fixed column position. Columns 0 to 28 build the
 * MediaFileEntity, and columns 29 to 51 fill the outer row. Text columns that hold enum-like
 * values are turned into model types through the DAO's shared converters.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * A Room paging source for ImportItemRow; the base class uses the given tables to invalidate the
 * source when any of them change, so a new page load follows writes to those tables.
 */
internal class MediaDaoImplPagingByKindSource(
  sourceQuery: RoomRawQuery,
  private val mediaDao: MediaDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ImportItemRow>(sourceQuery, db, *tables) {
  /**
   * Builds one page by running the limit/offset query through performSuspending with read-only set
   * to true and no transaction. The rows are read through mediaDao's database and converters, so
   * this source needs a DAO tied to the same database it pages over.
   */
  public override suspend
      fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> =
      performSuspending(mediaDao.__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
    // Binds the source query's arguments plus the page's limit and offset onto the prepared
    // statement. Without this step the placeholders stay unbound when step() runs.
    limitOffsetQuery.getBindingFunction()(_stmt)
    // The finally block closes the statement even when step() or a converter throws partway
    // through a page.
    try {
      // Positions are fixed rather than looked up by column name, so the SELECT must return
      // exactly these 52 columns in this order. Inserting a column shifts every later index and
      // silently misreads fields.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfIdentityHash: Int = 1
      val _columnIndexOfFileUid: Int = 2
      val _columnIndexOfUri: Int = 3
      val _columnIndexOfDisplayName: Int = 4
      val _columnIndexOfMimeType: Int = 5
      val _columnIndexOfKind: Int = 6
      val _columnIndexOfSizeBytes: Int = 7
      val _columnIndexOfSourceCreatedAt: Int = 8
      val _columnIndexOfDiscoveredAt: Int = 9
      val _columnIndexOfImportedAt: Int = 10
      val _columnIndexOfRelativePath: Int = 11
      val _columnIndexOfImportSessionId: Int = 12
      val _columnIndexOfCandidateState: Int = 13
      val _columnIndexOfCandidateScore: Int = 14
      val _columnIndexOfClassifierVersion: Int = 15
      val _columnIndexOfOcrState: Int = 16
      val _columnIndexOfOcrAccuracy: Int = 17
      val _columnIndexOfManualKindOverride: Int = 18
      val _columnIndexOfIsImported: Int = 19
      val _columnIndexOfIsDeleted: Int = 20
      val _columnIndexOfSourceStableId: Int = 21
      val _columnIndexOfSourceUri: Int = 22
      val _columnIndexOfLastSeenAt: Int = 23
      val _columnIndexOfLastSeenScanId: Int = 24
      val _columnIndexOfMissingSince: Int = 25
      val _columnIndexOfMissingScanCount: Int = 26
      val _columnIndexOfSourceState: Int = 27
      val _columnIndexOfTrackedByScan: Int = 28
      val _columnIndexOfReceiptId: Int = 29
      val _columnIndexOfVendor: Int = 30
      val _columnIndexOfAmountMinor: Int = 31
      val _columnIndexOfCurrency: Int = 32
      val _columnIndexOfReceiptDate: Int = 33
      val _columnIndexOfReviewState: Int = 34
      val _columnIndexOfNewBadgeClearedAt: Int = 35
      val _columnIndexOfAssociationCount: Int = 36
      val _columnIndexOfAiAssociationCount: Int = 37
      val _columnIndexOfFirstAssociationUri: Int = 38
      val _columnIndexOfFirstAssociationName: Int = 39
      val _columnIndexOfFirstAssociationKind: Int = 40
      val _columnIndexOfNeedsManual: Int = 41
      val _columnIndexOfManualReasonMask: Int = 42
      val _columnIndexOfUserCorrected: Int = 43
      val _columnIndexOfManualReviewResolvedBy: Int = 44
      val _columnIndexOfDocumentType: Int = 45
      val _columnIndexOfPrimaryAccountingCategory: Int = 46
      val _columnIndexOfImageCategory: Int = 47
      val _columnIndexOfDuplicateState: Int = 48
      val _columnIndexOfDuplicateGroupKey: Int = 49
      val _columnIndexOfTimestampWatermarkLikely: Int = 50
      val _columnIndexOfEffectiveDate: Int = 51
      val _result: MutableList<ImportItemRow> = mutableListOf()
      // Each step() moves to the next row and returns false once the page is exhausted. A page
      // with no rows leaves the loop at once and returns an empty list.
      while (_stmt.step()) {
        val _item: ImportItemRow
        val _tmpMedia: MediaFileEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpIdentityHash: String
        // Columns that map to non-nullable fields are read without an isNull check, so the query
        // must return a value for each of them.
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
        // The stored text is turned into a MediaKind by the shared converter. Whatever that
        // converter does with text it does not recognise happens here too.
        _tmpKind = mediaDao.__roomConverters.toMediaKind(_tmp)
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
        val _tmpImportSessionId: Long?
        if (_stmt.isNull(_columnIndexOfImportSessionId)) {
          _tmpImportSessionId = null
        } else {
          _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
        }
        val _tmpCandidateState: CandidateState
        val _tmp_1: String
        _tmp_1 = _stmt.getText(_columnIndexOfCandidateState)
        _tmpCandidateState = mediaDao.__roomConverters.toCandidateState(_tmp_1)
        val _tmpCandidateScore: Float
        // The REAL value is read as a Double and narrowed to Float, so precision can drop. For
        // example, 0.1 becomes the nearest float, about 0.100000001.
        _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
        val _tmpClassifierVersion: Int
        // Integers are read as Long and cut to Int with toInt(). A value outside the Int range
        // wraps: 4294967301 (2^32 + 5) becomes 5.
        _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
        val _tmpOcrState: OcrState
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
        _tmpOcrState = mediaDao.__roomConverters.toOcrState(_tmp_2)
        val _tmpOcrAccuracy: Int
        _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
        val _tmpManualKindOverride: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
        // Booleans are stored as integers, and any non-zero value counts as true. So 1 and 2 both
        // give true, and only 0 gives false.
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
        // The entity is built from positional arguments, so the order of these 29 values must
        // match MediaFileEntity's constructor parameter order. Two adjacent parameters of the same
        // type that are swapped would compile but hold each other's values.
        _tmpMedia =
            MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        // From column 29 on, the values belong to ImportItemRow itself. Nullable ones are guarded
        // with isNull so a NULL reaches the model as null instead of 0 or a default.
        val _tmpReceiptId: Long?
        if (_stmt.isNull(_columnIndexOfReceiptId)) {
          _tmpReceiptId = null
        } else {
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
        }
        val _tmpVendor: String?
        if (_stmt.isNull(_columnIndexOfVendor)) {
          _tmpVendor = null
        } else {
          _tmpVendor = _stmt.getText(_columnIndexOfVendor)
        }
        val _tmpAmountMinor: Long?
        if (_stmt.isNull(_columnIndexOfAmountMinor)) {
          _tmpAmountMinor = null
        } else {
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
        }
        val _tmpCurrency: String?
        if (_stmt.isNull(_columnIndexOfCurrency)) {
          _tmpCurrency = null
        } else {
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
        }
        val _tmpReceiptDate: Long?
        if (_stmt.isNull(_columnIndexOfReceiptDate)) {
          _tmpReceiptDate = null
        } else {
          _tmpReceiptDate = _stmt.getLong(_columnIndexOfReceiptDate)
        }
        // Nullable enum-like columns are read in two steps: first the raw text, possibly null,
        // then the converter, which runs only on non-null text. The converter therefore never
        // receives null, and a NULL column yields a null ReviewState.
        val _tmpReviewState: ReviewState?
        val _tmp_7: String?
        if (_stmt.isNull(_columnIndexOfReviewState)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getText(_columnIndexOfReviewState)
        }
        if (_tmp_7 == null) {
          _tmpReviewState = null
        } else {
          _tmpReviewState = mediaDao.__roomConverters.toReviewState(_tmp_7)
        }
        val _tmpNewBadgeClearedAt: Long?
        if (_stmt.isNull(_columnIndexOfNewBadgeClearedAt)) {
          _tmpNewBadgeClearedAt = null
        } else {
          _tmpNewBadgeClearedAt = _stmt.getLong(_columnIndexOfNewBadgeClearedAt)
        }
        // Both counts are read without a null check, so the query must produce a number here even
        // for media with no associations, for example 0.
        val _tmpAssociationCount: Int
        _tmpAssociationCount = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
        val _tmpAiAssociationCount: Int
        _tmpAiAssociationCount = _stmt.getLong(_columnIndexOfAiAssociationCount).toInt()
        val _tmpFirstAssociationUri: String?
        if (_stmt.isNull(_columnIndexOfFirstAssociationUri)) {
          _tmpFirstAssociationUri = null
        } else {
          _tmpFirstAssociationUri = _stmt.getText(_columnIndexOfFirstAssociationUri)
        }
        val _tmpFirstAssociationName: String?
        if (_stmt.isNull(_columnIndexOfFirstAssociationName)) {
          _tmpFirstAssociationName = null
        } else {
          _tmpFirstAssociationName = _stmt.getText(_columnIndexOfFirstAssociationName)
        }
        val _tmpFirstAssociationKind: MediaKind?
        val _tmp_8: String?
        if (_stmt.isNull(_columnIndexOfFirstAssociationKind)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getText(_columnIndexOfFirstAssociationKind)
        }
        if (_tmp_8 == null) {
          _tmpFirstAssociationKind = null
        } else {
          // The first association's kind goes through the same toMediaKind converter as the
          // media's own kind column, so both use the same text form.
          _tmpFirstAssociationKind = mediaDao.__roomConverters.toMediaKind(_tmp_8)
        }
        val _tmpNeedsManual: Boolean
        val _tmp_9: Int
        _tmp_9 = _stmt.getLong(_columnIndexOfNeedsManual).toInt()
        _tmpNeedsManual = _tmp_9 != 0
        val _tmpManualReasonMask: Long
        // The reason mask is kept as a full Long with no toInt() narrowing, so any bits above 32
        // survive. For example, a mask of 1 shl 40 still reads back as 1099511627776.
        _tmpManualReasonMask = _stmt.getLong(_columnIndexOfManualReasonMask)
        val _tmpUserCorrected: Boolean
        val _tmp_10: Int
        _tmp_10 = _stmt.getLong(_columnIndexOfUserCorrected).toInt()
        _tmpUserCorrected = _tmp_10 != 0
        val _tmpManualReviewResolvedBy: String
        // manualReviewResolvedBy and the two columns after it are read as non-null text, and
        // documentType is converted directly with no null branch. The query must therefore supply
        // values for these columns on every row.
        _tmpManualReviewResolvedBy = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
        val _tmpDocumentType: DocumentType
        val _tmp_11: String
        _tmp_11 = _stmt.getText(_columnIndexOfDocumentType)
        _tmpDocumentType = mediaDao.__roomConverters.toDocumentType(_tmp_11)
        val _tmpPrimaryAccountingCategory: String
        _tmpPrimaryAccountingCategory = _stmt.getText(_columnIndexOfPrimaryAccountingCategory)
        val _tmpImageCategory: ImageCategory?
        val _tmp_12: String?
        if (_stmt.isNull(_columnIndexOfImageCategory)) {
          _tmp_12 = null
        } else {
          _tmp_12 = _stmt.getText(_columnIndexOfImageCategory)
        }
        if (_tmp_12 == null) {
          _tmpImageCategory = null
        } else {
          // Image category and duplicate state follow the same null-then-convert pattern as review
          // state, so NULL in either column means the row carries no category or duplicate state.
          _tmpImageCategory = mediaDao.__roomConverters.toImageCategory(_tmp_12)
        }
        val _tmpDuplicateState: DuplicateState?
        val _tmp_13: String?
        if (_stmt.isNull(_columnIndexOfDuplicateState)) {
          _tmp_13 = null
        } else {
          _tmp_13 = _stmt.getText(_columnIndexOfDuplicateState)
        }
        if (_tmp_13 == null) {
          _tmpDuplicateState = null
        } else {
          _tmpDuplicateState = mediaDao.__roomConverters.toDuplicateState(_tmp_13)
        }
        val _tmpDuplicateGroupKey: String?
        if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) {
          _tmpDuplicateGroupKey = null
        } else {
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
        }
        val _tmpTimestampWatermarkLikely: Boolean
        val _tmp_14: Int
        _tmp_14 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
        _tmpTimestampWatermarkLikely = _tmp_14 != 0
        val _tmpEffectiveDate: Long
        _tmpEffectiveDate = _stmt.getLong(_columnIndexOfEffectiveDate)
        // The outer row also takes its arguments by position: the entity first, then the 23
        // remaining values in column order from 29 to 51.
        _item =
            ImportItemRow(_tmpMedia,_tmpReceiptId,_tmpVendor,_tmpAmountMinor,_tmpCurrency,_tmpReceiptDate,_tmpReviewState,_tmpNewBadgeClearedAt,_tmpAssociationCount,_tmpAiAssociationCount,_tmpFirstAssociationUri,_tmpFirstAssociationName,_tmpFirstAssociationKind,_tmpNeedsManual,_tmpManualReasonMask,_tmpUserCorrected,_tmpManualReviewResolvedBy,_tmpDocumentType,_tmpPrimaryAccountingCategory,_tmpImageCategory,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpTimestampWatermarkLikely,_tmpEffectiveDate)
        _result.add(_item)
      }
      // As the last expression of the try block, the list becomes the value that performSuspending
      // returns from convertRows.
      _result
    } finally {
      // Closing releases the prepared statement once the rows have been read or an exception has
      // ended the page.
      _stmt.close()
    }
  }
}
