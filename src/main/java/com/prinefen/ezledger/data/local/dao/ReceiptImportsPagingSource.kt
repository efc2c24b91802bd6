/*
 * Turns each page of a receipt-import query into ImportItemRow objects for a Paging list. The
 * LimitOffsetPagingSource base class supplies a query already bounded by LIMIT and OFFSET.
 * convertRows runs that query on a read-only connection borrowed from the dao's database, walks
 * the statement row by row and builds one MediaFileEntity plus the receipt fields for each row.
 * Columns are read by fixed position rather than by name, so the SELECT that feeds this source
 * must emit its columns in exactly the order the index constants list. Enum-like text columns are
 * decoded through the dao's __roomConverters, and integer flags become Booleans.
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

// Pages receipt import rows; columns 0-28 form the media entity, 29-51 the joined receipt fields.
class ReceiptImportsPagingSource(
    rawQuery: RoomRawQuery,
    private val dao: MediaDao_Impl,
    database: RoomDatabase,
    tables: Array<String>,
) : LimitOffsetPagingSource<ImportItemRow>(rawQuery, database, *tables) {
    /**
     * The base class calls this for every page load. limitOffsetQuery carries the page's SQL and
     * bindings, and itemCount is not consulted here, so the page size comes only from the LIMIT
     * bound in the query. Rows are returned in the order the statement yields them, and a page
     * past the end gives an empty list.
     */
    override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> {
        // The SQL text already includes the page bounds added by the base class, so it is prepared
        // as is.
        val _sql: String = limitOffsetQuery.sql
        // The arguments true and false ask for a read-only connection outside a transaction, and
        // the call suspends until one is free. The connection comes from dao.__db rather than the
        // database passed to the constructor, so both must be the same Room database for the page
        // to read the tables the base class watches.
        val _internalResult: List<ImportItemRow> = performSuspending(dao.__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            // Binds the original query arguments together with the page's limit and offset.
            // Without this call the statement's placeholders would stay unbound.
            limitOffsetQuery.getBindingFunction().invoke(_stmt)
            // Positions are hard-coded rather than looked up by column name. Adding, removing or
            // reordering a column in the SELECT shifts every later index, which can hand text to a
            // numeric read or put a value in the wrong field without any error.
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
            // Receipt-side columns begin here. Each nullable one is tested with isNull before its
            // typed read, so a row with no receipt keeps null in these fields while its media
            // fields are still filled.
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
            // The finally block closes the prepared statement on every exit, including when a
            // converter throws partway through a row.
            try {
                val _result: MutableList<ImportItemRow> = mutableListOf()
                // Each call to step() advances one row and returns false once the page is
                // exhausted, so an empty page skips the body and yields an empty list.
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
                    // Enum columns take two steps: the raw text is read first, and only non-null
                    // text is passed to the converter. A NULL review state therefore becomes a
                    // null ReviewState without the converter ever seeing it.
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
                        _tmpReviewState = dao.__roomConverters.toReviewState(_tmp)
                    }
                    val _tmpNewBadgeClearedAt: Long?
                    if (_stmt.isNull(_columnIndexOfNewBadgeClearedAt)) {
                        _tmpNewBadgeClearedAt = null
                    } else {
                        _tmpNewBadgeClearedAt = _stmt.getLong(_columnIndexOfNewBadgeClearedAt)
                    }
                    // Counts are read as 64-bit integers and narrowed with toInt, which keeps only
                    // the low 32 bits, so a count of 3 stays 3. These two columns have no isNull
                    // branch because the row type holds them as non-null Int.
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
                    // SQLite has no boolean type, so flags come back as integers and any non-zero
                    // value counts as true. For example, 1 or 2 give true and 0 gives false.
                    val _tmpNeedsManual: Boolean
                    val _tmp_2: Int
                    _tmp_2 = _stmt.getLong(_columnIndexOfNeedsManual).toInt()
                    _tmpNeedsManual = _tmp_2 != 0
                    // The reason mask stays a full Long, so all 64 bits of the column reach the
                    // row unchanged.
                    val _tmpManualReasonMask: Long
                    _tmpManualReasonMask = _stmt.getLong(_columnIndexOfManualReasonMask)
                    val _tmpUserCorrected: Boolean
                    val _tmp_3: Int
                    _tmp_3 = _stmt.getLong(_columnIndexOfUserCorrected).toInt()
                    _tmpUserCorrected = _tmp_3 != 0
                    val _tmpManualReviewResolvedBy: String?
                    _tmpManualReviewResolvedBy = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
                    val _tmp_4: String
                    _tmp_4 = _stmt.getText(_columnIndexOfDocumentType)
                    val _tmpDocumentType: DocumentType
                    _tmpDocumentType = dao.__roomConverters.toDocumentType(_tmp_4)
                    val _tmpPrimaryAccountingCategory: String
                    _tmpPrimaryAccountingCategory = _stmt.getText(_columnIndexOfPrimaryAccountingCategory)
                    // Image category and duplicate state follow the same read-then-convert pattern
                    // as review state, each yielding null when its column is NULL.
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
                    val _tmpTimestampWatermarkLikely: Boolean
                    val _tmp_7: Int
                    _tmp_7 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
                    _tmpTimestampWatermarkLikely = _tmp_7 != 0
                    // Effective date is read as a plain Long with no null branch, matching its
                    // non-null field in ImportItemRow.
                    val _tmpEffectiveDate: Long
                    _tmpEffectiveDate = _stmt.getLong(_columnIndexOfEffectiveDate)
                    // Media columns 0 to 28 are read after the receipt columns. The order of reads
                    // does not matter to the statement, since each getter addresses its column by
                    // index within the current row.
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
                    val _tmpImportSessionId: Long?
                    if (_stmt.isNull(_columnIndexOfImportSessionId)) {
                        _tmpImportSessionId = null
                    } else {
                        _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
                    }
                    // Candidate and OCR states are non-null enums, each converted from its text in
                    // a single step.
                    val _tmp_9: String
                    _tmp_9 = _stmt.getText(_columnIndexOfCandidateState)
                    val _tmpCandidateState: CandidateState
                    _tmpCandidateState = dao.__roomConverters.toCandidateState(_tmp_9)
                    // SQLite returns REAL values as 64-bit doubles, and toFloat narrows the score
                    // to the entity's Float. A stored 0.1, for example, comes back as the nearest
                    // Float, about 0.100000001.
                    val _tmpCandidateScore: Float
                    _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
                    val _tmpClassifierVersion: Int
                    _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
                    val _tmp_10: String
                    _tmp_10 = _stmt.getText(_columnIndexOfOcrState)
                    val _tmpOcrState: OcrState
                    _tmpOcrState = dao.__roomConverters.toOcrState(_tmp_10)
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
                    val _tmpSourceStableId: String?
                    _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
                    val _tmpSourceUri: String?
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
                    val _tmp_14: Int
                    _tmp_14 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
                    _tmpTrackedByScan = _tmp_14 != 0
                    // MediaFileEntity is built with positional arguments, so their order must
                    // match its constructor. Adjacent parameters of the same type, such as the
                    // Long timestamps, would still compile if swapped.
                    _tmpMedia =
                        MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
                    // The item nests the media entity first, then the receipt fields in column
                    // order 29 to 51. As with the entity, argument order is the only link between
                    // each value and its field.
                    _item =
                        ImportItemRow(_tmpMedia,_tmpReceiptId,_tmpVendor,_tmpAmountMinor,_tmpCurrency,_tmpReceiptDate,_tmpReviewState,_tmpNewBadgeClearedAt,_tmpAssociationCount,_tmpAiAssociationCount,_tmpFirstAssociationUri,_tmpFirstAssociationName,_tmpFirstAssociationKind,_tmpNeedsManual,_tmpManualReasonMask,_tmpUserCorrected,_tmpManualReviewResolvedBy,_tmpDocumentType,_tmpPrimaryAccountingCategory,_tmpImageCategory,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpTimestampWatermarkLikely,_tmpEffectiveDate)
                    _result.add(_item)
                }
                // This list is the lambda's value, which performSuspending hands back as
                // _internalResult.
                _result
            } finally {
                // Closing here releases the prepared statement before the connection is given
                // back.
                _stmt.close()
            }
        }
        return _internalResult
    }
}
