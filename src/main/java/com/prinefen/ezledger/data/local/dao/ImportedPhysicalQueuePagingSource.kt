/*
 * Maps each page of a paged import-queue query into ImportItemRow objects by reading the raw
 * columns of each result row by position. Room's LimitOffsetPagingSource appends LIMIT and OFFSET
 * to the source query for each page and hands the resulting query to convertRows. That method
 * opens a read-only connection, binds the query arguments, and steps through the rows. Columns 0
 * to 28 become a nested MediaFileEntity, and columns 29 to 51 fill the remaining ImportItemRow
 * fields. Enum-typed columns are converted through the DAO's converter instance, and the statement
 * is closed whether mapping succeeds or throws.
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
 * A paging source over an arbitrary raw query; the tables vararg is passed to
 * LimitOffsetPagingSource, which invalidates this source when any of those tables changes, so a
 * table the query reads but that is left off this list will not trigger a refresh. The mediaDao
 * reference is kept only to reach its database and type converters during row mapping.
 */
internal class ImportedPhysicalQueuePagingSource(
    private val mediaDao: MediaDao_Impl,
    sourceQuery: RoomRawQuery,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<ImportItemRow>(sourceQuery, db, *tables) {
    /**
     * Called once per page with the query already wrapped in LIMIT and OFFSET; it returns the rows
     * in the order SQLite yields them, so page order follows whatever ORDER BY the source query
     * carries.
     */
    override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> {
        // The flags ask Room for a read-only connection outside a transaction; the block runs on
        // that connection and its last expression, the row list, becomes the return value.
        return performSuspending(mediaDao.__db, true, false) { _connection ->
            val _stmt = _connection.prepare(limitOffsetQuery.sql)
            // Binds the page's query arguments, including the limit and offset, onto the freshly
            // prepared statement; it must happen before the first step call or the placeholders
            // stay unbound.
            limitOffsetQuery.getBindingFunction()(_stmt)
            // The try covers both mapping and stepping, so a converter that throws on an unknown
            // string still reaches the finally block and releases the statement.
            try {
                // Columns are read by position, in the query's select order.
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
                // Indices from here to 51 belong to ImportItemRow itself rather than the nested
                // media entity; inserting a column anywhere in the select list shifts every index
                // after it and silently misreads later fields.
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
                val _result = mutableListOf<ImportItemRow>()
                // Each step advances to the next row and returns false once the page is exhausted;
                // an empty page leaves the list empty rather than failing.
                while (_stmt.step()) {
                    val _item: ImportItemRow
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
                        _tmpReviewState = mediaDao.__roomConverters.toReviewState(_tmp)
                    }
                    val _tmpNewBadgeClearedAt: Long?
                    if (_stmt.isNull(_columnIndexOfNewBadgeClearedAt)) {
                        _tmpNewBadgeClearedAt = null
                    } else {
                        _tmpNewBadgeClearedAt = _stmt.getLong(_columnIndexOfNewBadgeClearedAt)
                    }
                    val _tmpAssociationCount: Int
                    // Counts are read as 64-bit and narrowed with toInt, which keeps only the low
                    // 32 bits: 7 stays 7, but 4294967297 would become 1.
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
                        _tmpFirstAssociationKind = mediaDao.__roomConverters.toMediaKind(_tmp_1)
                    }
                    val _tmpNeedsManual: Boolean
                    val _tmp_2: Int
                    // Booleans are stored as integers and any non-zero value counts as true: 1 and
                    // 2 both give true, 0 gives false.
                    _tmp_2 = _stmt.getLong(_columnIndexOfNeedsManual).toInt()
                    _tmpNeedsManual = _tmp_2 != 0
                    val _tmpManualReasonMask: Long
                    // The reason mask is kept as a full Long with no narrowing, so flags in bits
                    // above 31 survive.
                    _tmpManualReasonMask = _stmt.getLong(_columnIndexOfManualReasonMask)
                    val _tmpUserCorrected: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfUserCorrected).toInt()
                    _tmpUserCorrected = _tmp_3 != 0
                    val _tmpManualReviewResolvedBy: String
                    // This and the other non-null String fields are read with no isNull check,
                    // because the Kotlin types that receive them do not accept null.
                    _tmpManualReviewResolvedBy = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
                    val _tmpDocumentType: DocumentType
                    val _tmp_4: String
                    _tmp_4 = _stmt.getText(_columnIndexOfDocumentType)
                    // Document type is non-nullable, so unlike the review state its text goes
                    // straight to the converter without a null branch.
                    _tmpDocumentType = mediaDao.__roomConverters.toDocumentType(_tmp_4)
                    val _tmpPrimaryAccountingCategory: String
                    _tmpPrimaryAccountingCategory = _stmt.getText(_columnIndexOfPrimaryAccountingCategory)
                    val _tmpImageCategory: ImageCategory?
                    val _tmp_5: String?
                    if (_stmt.isNull(_columnIndexOfImageCategory)) {
                        _tmp_5 = null
                    } else {
                        _tmp_5 = _stmt.getText(_columnIndexOfImageCategory)
                    }
                    if (_tmp_5 == null) {
                        _tmpImageCategory = null
                    } else {
                        // Image category and duplicate state use the same two-step pattern as
                        // review state: nullable text first, and conversion only when text exists.
                        _tmpImageCategory = mediaDao.__roomConverters.toImageCategory(_tmp_5)
                    }
                    val _tmpDuplicateState: DuplicateState?
                    val _tmp_6: String?
                    if (_stmt.isNull(_columnIndexOfDuplicateState)) {
                        _tmp_6 = null
                    } else {
                        _tmp_6 = _stmt.getText(_columnIndexOfDuplicateState)
                    }
                    if (_tmp_6 == null) {
                        _tmpDuplicateState = null
                    } else {
                        _tmpDuplicateState = mediaDao.__roomConverters.toDuplicateState(_tmp_6)
                    }
                    val _tmpDuplicateGroupKey: String?
                    if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) {
                        _tmpDuplicateGroupKey = null
                    } else {
                        _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
                    }
                    val _tmpTimestampWatermarkLikely: Boolean
                    val _tmp_7: Int
                    _tmp_7 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
                    _tmpTimestampWatermarkLikely = _tmp_7 != 0
                    val _tmpEffectiveDate: Long
                    // The effective date is a plain Long here, so the query must produce a value
                    // for every row.
                    _tmpEffectiveDate = _stmt.getLong(_columnIndexOfEffectiveDate)
                    // The media fields are read after the row-level ones even though their columns
                    // come first; the order of reads does not matter because every read uses an
                    // explicit index.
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
                    val _tmpKind: MediaKind
                    val _tmp_8: String
                    _tmp_8 = _stmt.getText(_columnIndexOfKind)
                    // The media kind uses the same toMediaKind converter as the first association
                    // kind above, but here it is non-null and always converted.
                    _tmpKind = mediaDao.__roomConverters.toMediaKind(_tmp_8)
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
                    val _tmp_9: String
                    _tmp_9 = _stmt.getText(_columnIndexOfCandidateState)
                    _tmpCandidateState = mediaDao.__roomConverters.toCandidateState(_tmp_9)
                    val _tmpCandidateScore: Float
                    // The score is read as a double and narrowed to Float, so 0.875 stays exact
                    // while a value such as 0.1 is rounded to the nearest float.
                    _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
                    val _tmpClassifierVersion: Int
                    // Classifier version, OCR accuracy and missing scan count are narrowed to Int
                    // the same way as the association counts.
                    _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
                    val _tmpOcrState: OcrState
                    val _tmp_10: String
                    _tmp_10 = _stmt.getText(_columnIndexOfOcrState)
                    _tmpOcrState = mediaDao.__roomConverters.toOcrState(_tmp_10)
                    val _tmpOcrAccuracy: Int
                    _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
                    val _tmpManualKindOverride: Boolean
                    val _tmp_11: Int
                    _tmp_11 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
                    _tmpManualKindOverride = _tmp_11 != 0
                    val _tmpIsImported: Boolean
                    val _tmp_12: Int
                    _tmp_12 = _stmt.getLong(_columnIndexOfIsImported).toInt()
                    _tmpIsImported = _tmp_12 != 0
                    val _tmpIsDeleted: Boolean
                    val _tmp_13: Int
                    _tmp_13 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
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
                    // The missing-since and last-seen fields are non-nullable Longs, read with
                    // getLong directly rather than through an isNull branch.
                    _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
                    val _tmpMissingScanCount: Int
                    _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
                    val _tmpSourceState: String
                    _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
                    val _tmpTrackedByScan: Boolean
                    val _tmp_14: Int
                    _tmp_14 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
                    _tmpTrackedByScan = _tmp_14 != 0
                    // The constructor arguments are positional and must stay in MediaFileEntity's
                    // parameter order; swapping two same-typed values such as the uri and display
                    // name would still compile.
                    _tmpMedia = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
                    // The row is built from the nested media entity plus the 23 row-level values,
                    // again positionally, so the argument order has to match ImportItemRow's
                    // parameter order.
                    _item = ImportItemRow(_tmpMedia,_tmpReceiptId,_tmpVendor,_tmpAmountMinor,_tmpCurrency,_tmpReceiptDate,_tmpReviewState,_tmpNewBadgeClearedAt,_tmpAssociationCount,_tmpAiAssociationCount,_tmpFirstAssociationUri,_tmpFirstAssociationName,_tmpFirstAssociationKind,_tmpNeedsManual,_tmpManualReasonMask,_tmpUserCorrected,_tmpManualReviewResolvedBy,_tmpDocumentType,_tmpPrimaryAccountingCategory,_tmpImageCategory,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpTimestampWatermarkLikely,_tmpEffectiveDate)
                    _result.add(_item)
                }
                // The list is the value of the try block, so it becomes the result of
                // performSuspending and then of convertRows.
                _result
            } finally {
                // Closing in finally frees the prepared statement on both the normal and the
                // exception path, so failed pages do not leave statements open on the pooled
                // connection.
                _stmt.close()
            }
        }
    }
}
