/*
 * Loads pages of import list rows from the local database and turns each row into an
 * ImportItemRow. LimitOffsetPagingSource builds the limited query for each page and calls
 * convertRows. That method runs on a database connection through performSuspending, binds the
 * query arguments, steps through the result and reads every column by its fixed position. Columns
 * 0 to 28 become the MediaFileEntity. Columns 29 to 51 become the remaining ImportItemRow fields.
 * Text columns for enum-like types are converted through the DAO's shared converters, and the
 * statement is closed whether mapping finishes or throws.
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
 * Paging source for ImportItemRow. The raw query and table names are handed to
 * LimitOffsetPagingSource, which invalidates the source when any of those tables change. The impl
 * reference supplies the database and converters used during row mapping.
 */
class MediaPagingOtherSource(
    rawQuery: RoomRawQuery,
    private val impl: MediaDao_Impl,
    db: RoomDatabase,
    vararg table: String
) : LimitOffsetPagingSource<ImportItemRow>(rawQuery, db, *table) {
    /**
     * Maps one page of results into rows, one ImportItemRow per result row and in query order. An
     * empty page returns an empty list.
     */
    override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
        List<ImportItemRow> {
      // The block runs with the read-only flag set and the transaction flag off. It gets a
      // connection from the DAO's database and returns whatever the lambda returns.
      return performSuspending(impl.__db, true, false, { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Arguments must be bound before the first step, or the placeholders would be read with no
        // values.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
          // The try/finally makes sure the prepared statement is released on every exit path.
          try {
            // Column positions are fixed by the order of the paging query's result columns.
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
            // Positions 0 to 28 hold the media row in MediaFileEntity constructor order. This
            // index and everything after it are the joined and derived fields that ImportItemRow
            // holds beside the entity.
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
            // Filled in step order, so the page keeps the order the query sorted it in.
            val _result: MutableList<ImportItemRow> = mutableListOf()
            // step advances to the next row and returns false once the page's rows are used up,
            // which ends the loop.
            while (_stmt.step()) {
              val _tmpMedia: MediaFileEntity
              // Every nullable numeric column is checked with isNull first, so that SQL NULL stays
              // null and is not read as a number such as 0.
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
              // Converted columns use two steps: the raw text is read into a temp, and the
              // converter is called only when that text is non-null. A NULL review state gives a
              // null ReviewState without ever calling the converter.
              val _tmpReviewState: ReviewState?
              val _tmp: String?
              if (_stmt.isNull(_columnIndexOfReviewState)) {
                _tmp = null
              } else {
                _tmp = _stmt.getText(_columnIndexOfReviewState)
              }
              if (_tmp == null) {
                _tmpReviewState = null
              } else {
                _tmpReviewState = impl.__roomConverters.toReviewState(_tmp)
              }
              val _tmpNewBadgeClearedAt: Long?
              if (_stmt.isNull(_columnIndexOfNewBadgeClearedAt)) {
                _tmpNewBadgeClearedAt = null
              } else {
                _tmpNewBadgeClearedAt = _stmt.getLong(_columnIndexOfNewBadgeClearedAt)
              }
              // Counts are stored as integers and read as Long, then narrowed with toInt, which
              // keeps only the low 32 bits.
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
              // Same null-guarded conversion as the review state, using the MediaKind converter
              // that the entity's own kind column also uses.
              val _tmpFirstAssociationKind: MediaKind?
              val _tmp_1: String?
              if (_stmt.isNull(_columnIndexOfFirstAssociationKind)) {
                _tmp_1 = null
              } else {
                _tmp_1 = _stmt.getText(_columnIndexOfFirstAssociationKind)
              }
              if (_tmp_1 == null) {
                _tmpFirstAssociationKind = null
              } else {
                _tmpFirstAssociationKind = impl.__roomConverters.toMediaKind(_tmp_1)
              }
              // Booleans are stored as integers, and any non-zero value counts as true. For
              // example, 1 gives true, 0 gives false and 2 also gives true.
              val _tmpNeedsManual: Boolean
              val _tmp_2: Int
              _tmp_2 = _stmt.getLong(_columnIndexOfNeedsManual).toInt()
              _tmpNeedsManual = _tmp_2 != 0
              // The reason mask is kept as a full Long with no narrowing, so bits above the 32nd
              // stay intact.
              val _tmpManualReasonMask: Long
              _tmpManualReasonMask = _stmt.getLong(_columnIndexOfManualReasonMask)
              val _tmpUserCorrected: Boolean
              val _tmp_3: Int
              _tmp_3 = _stmt.getLong(_columnIndexOfUserCorrected).toInt()
              _tmpUserCorrected = _tmp_3 != 0
              // This column is read with no isNull check, so the code treats it as always holding
              // text.
              val _tmpManualReviewResolvedBy: String
              _tmpManualReviewResolvedBy = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
              // The document type is converted without a null guard, unlike the image category and
              // duplicate state below, so it is expected to be non-null for every row.
              val _tmpDocumentType: DocumentType
              val _tmp_4: String
              _tmp_4 = _stmt.getText(_columnIndexOfDocumentType)
              _tmpDocumentType = impl.__roomConverters.toDocumentType(_tmp_4)
              val _tmpPrimaryAccountingCategory: String
              // The category is passed through as raw text and is not converted to a typed value.
              _tmpPrimaryAccountingCategory =
                  _stmt.getText(_columnIndexOfPrimaryAccountingCategory)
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
                _tmpImageCategory = impl.__roomConverters.toImageCategory(_tmp_5)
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
                _tmpDuplicateState = impl.__roomConverters.toDuplicateState(_tmp_6)
              }
              val _tmpDuplicateGroupKey: String?
              if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) {
                _tmpDuplicateGroupKey = null
              } else {
                _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
              }
              // The flag is decoded from an integer in the same way as the other booleans: zero is
              // false and anything else is true.
              val _tmpTimestampWatermarkLikely: Boolean
              val _tmp_7: Int
              _tmp_7 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
              _tmpTimestampWatermarkLikely = _tmp_7 != 0
              // Read as a plain Long with no null check, so this column is expected to be present
              // on every row.
              val _tmpEffectiveDate: Long
              _tmpEffectiveDate = _stmt.getLong(_columnIndexOfEffectiveDate)
              // The entity's columns are read after the row-level fields. This order does not
              // matter because every getter uses an explicit index, not the cursor position.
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
              _tmpKind = impl.__roomConverters.toMediaKind(_tmp_8)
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
              // The session id is the only nullable entity column here, so it alone gets the
              // isNull guard among positions 0 to 28.
              val _tmpImportSessionId: Long?
              if (_stmt.isNull(_columnIndexOfImportSessionId)) {
                _tmpImportSessionId = null
              } else {
                _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
              }
              val _tmpCandidateState: CandidateState
              val _tmp_9: String
              _tmp_9 = _stmt.getText(_columnIndexOfCandidateState)
              _tmpCandidateState = impl.__roomConverters.toCandidateState(_tmp_9)
              val _tmpCandidateScore: Float
              // The score is stored as a double and narrowed to Float, so it keeps only float
              // precision. For example, 0.1 becomes the nearest float to 0.1.
              _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
              val _tmpClassifierVersion: Int
              // The version is read as Long and narrowed to Int like the other integer fields.
              _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
              val _tmpOcrState: OcrState
              val _tmp_10: String
              _tmp_10 = _stmt.getText(_columnIndexOfOcrState)
              // The OCR state is converted without a null guard, the same as the candidate state
              // above.
              _tmpOcrState = impl.__roomConverters.toOcrState(_tmp_10)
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
              // The last-seen and missing timestamps and the scan id are read as plain Longs, so a
              // stored 0 and any other value come back exactly as stored.
              val _tmpLastSeenAt: Long
              _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
              val _tmpLastSeenScanId: Long
              _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
              val _tmpMissingSince: Long
              _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
              val _tmpMissingScanCount: Int
              _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
              // The source state stays raw text, unlike the candidate and OCR states, which go
              // through converters.
              val _tmpSourceState: String
              _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
              // This is the last entity column, at position 28, and it is decoded with the usual
              // non-zero-is-true rule.
              val _tmpTrackedByScan: Boolean
              val _tmp_14: Int
              _tmp_14 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
              _tmpTrackedByScan = _tmp_14 != 0
              // The arguments are positional and must follow MediaFileEntity's parameter order. If
              // that order changes, neighbouring values of the same type could land in the wrong
              // fields without any compile error.
              _tmpMedia =
                  MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
              val _item: ImportItemRow
              // The entity goes first, followed by the 23 row-level values in the same order as
              // columns 29 to 51.
              _item =
                  ImportItemRow(_tmpMedia,_tmpReceiptId,_tmpVendor,_tmpAmountMinor,_tmpCurrency,_tmpReceiptDate,_tmpReviewState,_tmpNewBadgeClearedAt,_tmpAssociationCount,_tmpAiAssociationCount,_tmpFirstAssociationUri,_tmpFirstAssociationName,_tmpFirstAssociationKind,_tmpNeedsManual,_tmpManualReasonMask,_tmpUserCorrected,_tmpManualReviewResolvedBy,_tmpDocumentType,_tmpPrimaryAccountingCategory,_tmpImageCategory,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpTimestampWatermarkLikely,_tmpEffectiveDate)
              _result.add(_item)
            }
            // The filled list is the value of the try block, which the lambda returns and
            // performSuspending hands back as the page.
            _result
          } finally {
            // The statement is closed even when a converter or getter throws partway through a
            // page. In that case the partial list is dropped and the exception propagates to the
            // paging source.
            _stmt.close()
          }
      })
    }
}
