/*
 * Loads pages of import rows for a paged list: Room's LimitOffsetPagingSource wraps the
 * special-imports query with LIMIT and OFFSET and hands it to convertRows for each page load. Each
 * page runs on a read-only connection of the DAO's database. The statement is prepared, its
 * arguments are bound, and every result row is read by fixed column position into an ImportItemRow
 * that wraps a MediaFileEntity. Enum-like text columns go through the DAO's shared Room
 * converters. The statement is closed whether or not reading succeeds.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending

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
 * The tables passed to the superclass are the ones Room watches; a write to any of them
 * invalidates this source so the pager reloads. The dao supplies both the database connection and
 * the type converters used while reading rows.
 */
internal class SpecialImportsPagingSource(
    query: RoomRawQuery,
    private val dao: MediaDao_Impl,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<ImportItemRow>(query, db, *tables) {
    /**
     * The superclass calls this once per page load, with the query already limited to that page.
     * itemCount is the total row count the superclass computed; it is not used when reading the
     * rows.
     */
    override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> {
      return internalPerformConvertRows(limitOffsetQuery, itemCount)
    }

      /**
       * The flags run the block as read-only and outside a transaction. It uses the dao's
       * database, so the prepared statement lives on that connection for the length of the block.
       */
      private suspend fun internalPerformConvertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> = performSuspending(dao.__db, true, false) { _connection ->
        val _stmt = _connection.prepare(limitOffsetQuery.sql)
        // Binds the original query arguments plus the page's limit and offset; it must run before
        // the first step or the statement would run unbound.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        // Column positions follow the fixed projection of the special-imports query
        val _columnIndexOfId = 0
        val _columnIndexOfIdentityHash = 1
        val _columnIndexOfFileUid = 2
        val _columnIndexOfUri = 3
        val _columnIndexOfDisplayName = 4
        val _columnIndexOfMimeType = 5
        val _columnIndexOfKind = 6
        val _columnIndexOfSizeBytes = 7
        val _columnIndexOfSourceCreatedAt = 8
        val _columnIndexOfDiscoveredAt = 9
        val _columnIndexOfImportedAt = 10
        val _columnIndexOfRelativePath = 11
        val _columnIndexOfImportSessionId = 12
        val _columnIndexOfCandidateState = 13
        val _columnIndexOfCandidateScore = 14
        val _columnIndexOfClassifierVersion = 15
        val _columnIndexOfOcrState = 16
        val _columnIndexOfOcrAccuracy = 17
        val _columnIndexOfManualKindOverride = 18
        val _columnIndexOfIsImported = 19
        val _columnIndexOfIsDeleted = 20
        val _columnIndexOfSourceStableId = 21
        val _columnIndexOfSourceUri = 22
        val _columnIndexOfLastSeenAt = 23
        val _columnIndexOfLastSeenScanId = 24
        val _columnIndexOfMissingSince = 25
        val _columnIndexOfMissingScanCount = 26
        val _columnIndexOfSourceState = 27
        val _columnIndexOfTrackedByScan = 28
        // Columns 29 to 51 (23 columns) are the extra ImportItemRow fields, in the same order as
        // that class's parameters after the media entity.
        val _columnIndexOfReceiptId = 29
        val _columnIndexOfVendor = 30
        val _columnIndexOfAmountMinor = 31
        val _columnIndexOfCurrency = 32
        val _columnIndexOfReceiptDate = 33
        val _columnIndexOfReviewState = 34
        val _columnIndexOfNewBadgeClearedAt = 35
        val _columnIndexOfAssociationCount = 36
        val _columnIndexOfAiAssociationCount = 37
        val _columnIndexOfFirstAssociationUri = 38
        val _columnIndexOfFirstAssociationName = 39
        val _columnIndexOfFirstAssociationKind = 40
        val _columnIndexOfNeedsManual = 41
        val _columnIndexOfManualReasonMask = 42
        val _columnIndexOfUserCorrected = 43
        val _columnIndexOfManualReviewResolvedBy = 44
        val _columnIndexOfDocumentType = 45
        val _columnIndexOfPrimaryAccountingCategory = 46
        val _columnIndexOfImageCategory = 47
        val _columnIndexOfDuplicateState = 48
        val _columnIndexOfDuplicateGroupKey = 49
        val _columnIndexOfTimestampWatermarkLikely = 50
        val _columnIndexOfEffectiveDate = 51
        // Rows are appended in the order the statement returns them, so the page keeps the query's
        // sort order; a page past the end yields an empty list.
        val _result = mutableListOf<ImportItemRow>()
        // The finally block closes the statement even when a converter or a column read throws
        // partway through a page.
        try {
          // Each step advances to the next row and returns false once the page's rows are
          // exhausted.
          while (_stmt.step()) {
            val _item: ImportItemRow
            // Nullable columns are checked with isNull before reading, because a SQLite integer
            // read of NULL returns 0 and would turn a missing receipt id into 0 instead of null.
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
            // Enum columns are read in two steps, text first and then conversion, so a NULL column
            // stays null and the converter only ever receives non-null text.
            val _tmp: String?
            if (_stmt.isNull(_columnIndexOfReviewState)) {
              _tmp = null
            } else {
              _tmp = _stmt.getText(_columnIndexOfReviewState)
            }
            val _tmpReviewState: ReviewState?
            if (_tmp == null) {
              _tmpReviewState = null
            } else {
              // This is the converter instance owned by the dao and shared by every row and page.
              _tmpReviewState = dao.__roomConverters.toReviewState(_tmp)
            }
            val _tmpNewBadgeClearedAt: Long?
            if (_stmt.isNull(_columnIndexOfNewBadgeClearedAt)) {
              _tmpNewBadgeClearedAt = null
            } else {
              _tmpNewBadgeClearedAt = _stmt.getLong(_columnIndexOfNewBadgeClearedAt)
            }
            val _tmpAssociationCount: Int
            // Counts are stored as 64-bit integers and narrowed with toInt, which keeps the low 32
            // bits; for example 2147483648 would become -2147483648.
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
            val _tmp_1: String?
            if (_stmt.isNull(_columnIndexOfFirstAssociationKind)) {
              _tmp_1 = null
            } else {
              _tmp_1 = _stmt.getText(_columnIndexOfFirstAssociationKind)
            }
            val _tmpFirstAssociationKind: MediaKind?
            if (_tmp_1 == null) {
              _tmpFirstAssociationKind = null
            } else {
              _tmpFirstAssociationKind = dao.__roomConverters.toMediaKind(_tmp_1)
            }
            val _tmp_2: Int
            // Flags are stored as integers, and any non-zero value counts as true: 1 or 2 gives
            // true, 0 gives false.
            _tmp_2 = _stmt.getLong(_columnIndexOfNeedsManual).toInt()
            val _tmpNeedsManual: Boolean
            _tmpNeedsManual = _tmp_2 != 0
            val _tmpManualReasonMask: Long
            // The reason mask keeps the full 64-bit value with no narrowing, so bits above 31 are
            // preserved.
            _tmpManualReasonMask = _stmt.getLong(_columnIndexOfManualReasonMask)
            val _tmp_3: Int
            _tmp_3 = _stmt.getLong(_columnIndexOfUserCorrected).toInt()
            val _tmpUserCorrected: Boolean
            _tmpUserCorrected = _tmp_3 != 0
            val _tmpManualReviewResolvedBy: String
            // This and the following non-null text columns are read without an isNull check, so
            // the query must always produce a value for them.
            _tmpManualReviewResolvedBy = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
            val _tmp_4: String
            _tmp_4 = _stmt.getText(_columnIndexOfDocumentType)
            val _tmpDocumentType: DocumentType
            // Unlike the optional enums, the document type is converted directly and must always
            // be present.
            _tmpDocumentType = dao.__roomConverters.toDocumentType(_tmp_4)
            val _tmpPrimaryAccountingCategory: String
            _tmpPrimaryAccountingCategory = _stmt.getText(_columnIndexOfPrimaryAccountingCategory)
            val _tmp_5: String?
            if (_stmt.isNull(_columnIndexOfImageCategory)) {
              _tmp_5 = null
            } else {
              _tmp_5 = _stmt.getText(_columnIndexOfImageCategory)
            }
            val _tmpImageCategory: ImageCategory?
            if (_tmp_5 == null) {
              _tmpImageCategory = null
            } else {
              _tmpImageCategory = dao.__roomConverters.toImageCategory(_tmp_5)
            }
            val _tmp_6: String?
            if (_stmt.isNull(_columnIndexOfDuplicateState)) {
              _tmp_6 = null
            } else {
              _tmp_6 = _stmt.getText(_columnIndexOfDuplicateState)
            }
            val _tmpDuplicateState: DuplicateState?
            if (_tmp_6 == null) {
              _tmpDuplicateState = null
            } else {
              _tmpDuplicateState = dao.__roomConverters.toDuplicateState(_tmp_6)
            }
            val _tmpDuplicateGroupKey: String?
            if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) {
              _tmpDuplicateGroupKey = null
            } else {
              _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
            }
            val _tmp_7: Int
            _tmp_7 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
            val _tmpTimestampWatermarkLikely: Boolean
            _tmpTimestampWatermarkLikely = _tmp_7 != 0
            val _tmpEffectiveDate: Long
            // The effective date is read as a plain Long, so the query has to supply a value for
            // it on every row.
            _tmpEffectiveDate = _stmt.getLong(_columnIndexOfEffectiveDate)
            // The media entity is built after the extra fields have been read. Read order does not
            // matter, because every access is by index on the current row.
            val _tmpMedia: MediaFileEntity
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
            val _tmp_8: String
            _tmp_8 = _stmt.getText(_columnIndexOfKind)
            val _tmpKind: MediaKind
            // The same MediaKind converter as for the first association kind is used here, but
            // this column is not nullable.
            _tmpKind = dao.__roomConverters.toMediaKind(_tmp_8)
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
            // The import session id is the only media column that may be NULL.
            val _tmpImportSessionId: Long?
            if (_stmt.isNull(_columnIndexOfImportSessionId)) {
              _tmpImportSessionId = null
            } else {
              _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
            }
            val _tmp_9: String
            _tmp_9 = _stmt.getText(_columnIndexOfCandidateState)
            val _tmpCandidateState: CandidateState
            _tmpCandidateState = dao.__roomConverters.toCandidateState(_tmp_9)
            val _tmpCandidateScore: Float
            // The score is stored as a double-precision REAL and narrowed to Float, so precision
            // beyond a Float's range is lost.
            _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
            val _tmpClassifierVersion: Int
            _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
            val _tmp_10: String
            _tmp_10 = _stmt.getText(_columnIndexOfOcrState)
            val _tmpOcrState: OcrState
            _tmpOcrState = dao.__roomConverters.toOcrState(_tmp_10)
            val _tmpOcrAccuracy: Int
            _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
            val _tmp_11: Int
            _tmp_11 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
            val _tmpManualKindOverride: Boolean
            _tmpManualKindOverride = _tmp_11 != 0
            val _tmp_12: Int
            _tmp_12 = _stmt.getLong(_columnIndexOfIsImported).toInt()
            val _tmpIsImported: Boolean
            _tmpIsImported = _tmp_12 != 0
            val _tmp_13: Int
            _tmp_13 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
            val _tmpIsDeleted: Boolean
            _tmpIsDeleted = _tmp_13 != 0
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
            val _tmp_14: Int
            _tmp_14 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
            val _tmpTrackedByScan: Boolean
            _tmpTrackedByScan = _tmp_14 != 0
            // Arguments are positional. Swapping two same-typed values, such as uri and
            // displayName, would still compile but would put values in the wrong fields.
            _tmpMedia = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
            // The media entity comes first, followed by the 23 extras in column order from
            // position 29 to position 51.
            _item = ImportItemRow(_tmpMedia,_tmpReceiptId,_tmpVendor,_tmpAmountMinor,_tmpCurrency,_tmpReceiptDate,_tmpReviewState,_tmpNewBadgeClearedAt,_tmpAssociationCount,_tmpAiAssociationCount,_tmpFirstAssociationUri,_tmpFirstAssociationName,_tmpFirstAssociationKind,_tmpNeedsManual,_tmpManualReasonMask,_tmpUserCorrected,_tmpManualReviewResolvedBy,_tmpDocumentType,_tmpPrimaryAccountingCategory,_tmpImageCategory,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpTimestampWatermarkLikely,_tmpEffectiveDate)
            _result.add(_item)
          }
        } finally {
          // Closing releases the prepared statement before the connection is returned.
          _stmt.close()
        }
        // The list becomes the page's data and is then paged with the superclass's limit and
        // offset keys.
        _result
      }
}
