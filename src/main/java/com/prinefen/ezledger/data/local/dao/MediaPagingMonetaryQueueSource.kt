/*
 * Turns each page of a raw SQL query into ImportItemRow objects for Room paging. The
 * LimitOffsetPagingSource base class handles page sizing and invalidation on the tables it is
 * given, and calls convertRows with a query for one page. That method reads every result row by
 * fixed column position. It builds a MediaFileEntity from the first block of columns and fills the
 * row's receipt, association, review and duplicate fields from the rest. Enum-like text columns
 * are mapped through the DAO's Room converters.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending

import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * Columns are read by position, not by name, so sourceQuery must project exactly the 52 columns
 * below in this order. The table names are passed to the base class so the page reloads when any
 * of those tables changes.
 */
class MediaPagingMonetaryQueueSource(
  sourceQuery: RoomRawQuery,
  private val dao: MediaDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<ImportItemRow>(sourceQuery, db, *tables) {
  
	/**
	 * The base class provides a query that already carries this page's LIMIT and OFFSET. The
	 * returned list is the page's content, in cursor order.
	 */
	protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<ImportItemRow> {
	// Runs the read on the DAO's database as a read-only operation outside a transaction. The
	// block's last expression, the built list, becomes the return value.
	return performSuspending(dao.__db, true, false) { _connection ->
		val _stmt = _connection.prepare(limitOffsetQuery.sql)
		// Binds the query's arguments to the prepared statement before stepping through it.
		// Without this, any placeholders would stay unbound.
		limitOffsetQuery.getBindingFunction().invoke(_stmt)
		// Column positions are fixed by the query's projection order
		val _cursorIndexOfId = 0
		// Indices 0 to 28 fill the nested MediaFileEntity, one column for each of its constructor
		// arguments.
		val _cursorIndexOfIdentityHash = 1
		val _cursorIndexOfFileUid = 2
		val _cursorIndexOfUri = 3
		val _cursorIndexOfDisplayName = 4
		val _cursorIndexOfMimeType = 5
		val _cursorIndexOfKind = 6
		val _cursorIndexOfSizeBytes = 7
		val _cursorIndexOfSourceCreatedAt = 8
		val _cursorIndexOfDiscoveredAt = 9
		val _cursorIndexOfImportedAt = 10
		val _cursorIndexOfRelativePath = 11
		val _cursorIndexOfImportSessionId = 12
		val _cursorIndexOfCandidateState = 13
		val _cursorIndexOfCandidateScore = 14
		val _cursorIndexOfClassifierVersion = 15
		val _cursorIndexOfOcrState = 16
		val _cursorIndexOfOcrAccuracy = 17
		val _cursorIndexOfManualKindOverride = 18
		val _cursorIndexOfIsImported = 19
		val _cursorIndexOfIsDeleted = 20
		val _cursorIndexOfSourceStableId = 21
		val _cursorIndexOfSourceUri = 22
		val _cursorIndexOfLastSeenAt = 23
		val _cursorIndexOfLastSeenScanId = 24
		val _cursorIndexOfMissingSince = 25
		val _cursorIndexOfMissingScanCount = 26
		val _cursorIndexOfSourceState = 27
		val _cursorIndexOfTrackedByScan = 28
		// From index 29 on, the columns belong to the outer row rather than the media entity. They
		// come from receipt and association data and from computed columns such as the counts and
		// the effective date.
		val _cursorIndexOfReceiptId = 29
		val _cursorIndexOfVendor = 30
		val _cursorIndexOfAmountMinor = 31
		val _cursorIndexOfCurrency = 32
		val _cursorIndexOfReceiptDate = 33
		val _cursorIndexOfReviewState = 34
		val _cursorIndexOfNewBadgeClearedAt = 35
		val _cursorIndexOfAssociationCount = 36
		val _cursorIndexOfAiAssociationCount = 37
		val _cursorIndexOfFirstAssociationUri = 38
		val _cursorIndexOfFirstAssociationName = 39
		val _cursorIndexOfFirstAssociationKind = 40
		val _cursorIndexOfNeedsManual = 41
		val _cursorIndexOfManualReasonMask = 42
		val _cursorIndexOfUserCorrected = 43
		val _cursorIndexOfManualReviewResolvedBy = 44
		val _cursorIndexOfDocumentType = 45
		val _cursorIndexOfPrimaryAccountingCategory = 46
		val _cursorIndexOfImageCategory = 47
		val _cursorIndexOfDuplicateState = 48
		val _cursorIndexOfDuplicateGroupKey = 49
		val _cursorIndexOfTimestampWatermarkLikely = 50
		val _cursorIndexOfEffectiveDate = 51
		// The try/finally closes the statement whether or not mapping throws, for example if a
		// converter rejects a stored value.
		try {
			val _result = mutableListOf<ImportItemRow>()
			// Each step() moves to the next result row and returns false after the last one. An
			// empty page therefore yields an empty list.
			while (_stmt.step()) {
				// Fields read through an isNull check become null for SQL NULL. The others are
				// read directly. Integer flag columns become true for any nonzero value, so 1 maps
				// to true and 0 to false. candidateScore is read as a double and narrowed to
				// Float. Integer counts are read as Long and narrowed to Int. Converter-backed
				// columns such as kind, documentType and reviewState are turned from stored text
				// into their types through dao.__roomConverters.
				val _item = ImportItemRow(
					media = MediaFileEntity(
						id = _stmt.getLong(_cursorIndexOfId),
						identityHash = _stmt.getText(_cursorIndexOfIdentityHash),
						fileUid = _stmt.getText(_cursorIndexOfFileUid),
						uri = _stmt.getText(_cursorIndexOfUri),
						displayName = _stmt.getText(_cursorIndexOfDisplayName),
						mimeType = _stmt.getText(_cursorIndexOfMimeType),
						kind = dao.__roomConverters.toMediaKind(_stmt.getText(_cursorIndexOfKind)),
						sizeBytes = _stmt.getLong(_cursorIndexOfSizeBytes),
						sourceCreatedAt = _stmt.getLong(_cursorIndexOfSourceCreatedAt),
						discoveredAt = _stmt.getLong(_cursorIndexOfDiscoveredAt),
						importedAt = _stmt.getLong(_cursorIndexOfImportedAt),
						relativePath = _stmt.getText(_cursorIndexOfRelativePath),
						importSessionId = if (_stmt.isNull(_cursorIndexOfImportSessionId)) null else _stmt.getLong(_cursorIndexOfImportSessionId),
						candidateState = dao.__roomConverters.toCandidateState(_stmt.getText(_cursorIndexOfCandidateState)),
						candidateScore = _stmt.getDouble(_cursorIndexOfCandidateScore).toFloat(),
						classifierVersion = _stmt.getLong(_cursorIndexOfClassifierVersion).toInt(),
						ocrState = dao.__roomConverters.toOcrState(_stmt.getText(_cursorIndexOfOcrState)),
						ocrAccuracy = _stmt.getLong(_cursorIndexOfOcrAccuracy).toInt(),
						manualKindOverride = _stmt.getLong(_cursorIndexOfManualKindOverride).toInt() != 0,
						isImported = _stmt.getLong(_cursorIndexOfIsImported).toInt() != 0,
						isDeleted = _stmt.getLong(_cursorIndexOfIsDeleted).toInt() != 0,
						sourceStableId = _stmt.getText(_cursorIndexOfSourceStableId),
						sourceUri = _stmt.getText(_cursorIndexOfSourceUri),
						lastSeenAt = _stmt.getLong(_cursorIndexOfLastSeenAt),
						lastSeenScanId = _stmt.getLong(_cursorIndexOfLastSeenScanId),
						missingSince = _stmt.getLong(_cursorIndexOfMissingSince),
						missingScanCount = _stmt.getLong(_cursorIndexOfMissingScanCount).toInt(),
						sourceState = _stmt.getText(_cursorIndexOfSourceState),
						trackedByScan = _stmt.getLong(_cursorIndexOfTrackedByScan).toInt() != 0,
					),
					receiptId = if (_stmt.isNull(_cursorIndexOfReceiptId)) null else _stmt.getLong(_cursorIndexOfReceiptId),
					vendor = if (_stmt.isNull(_cursorIndexOfVendor)) null else _stmt.getText(_cursorIndexOfVendor),
					amountMinor = if (_stmt.isNull(_cursorIndexOfAmountMinor)) null else _stmt.getLong(_cursorIndexOfAmountMinor),
					currency = if (_stmt.isNull(_cursorIndexOfCurrency)) null else _stmt.getText(_cursorIndexOfCurrency),
					receiptDate = if (_stmt.isNull(_cursorIndexOfReceiptDate)) null else _stmt.getLong(_cursorIndexOfReceiptDate),
					reviewState = if (_stmt.isNull(_cursorIndexOfReviewState)) null else dao.__roomConverters.toReviewState(_stmt.getText(_cursorIndexOfReviewState)),
					newBadgeClearedAt = if (_stmt.isNull(_cursorIndexOfNewBadgeClearedAt)) null else _stmt.getLong(_cursorIndexOfNewBadgeClearedAt),
					associationCount = _stmt.getLong(_cursorIndexOfAssociationCount).toInt(),
					aiAssociationCount = _stmt.getLong(_cursorIndexOfAiAssociationCount).toInt(),
					firstAssociationUri = if (_stmt.isNull(_cursorIndexOfFirstAssociationUri)) null else _stmt.getText(_cursorIndexOfFirstAssociationUri),
					firstAssociationName = if (_stmt.isNull(_cursorIndexOfFirstAssociationName)) null else _stmt.getText(_cursorIndexOfFirstAssociationName),
					firstAssociationKind = if (_stmt.isNull(_cursorIndexOfFirstAssociationKind)) null else dao.__roomConverters.toMediaKind(_stmt.getText(_cursorIndexOfFirstAssociationKind)),
					needsManual = _stmt.getLong(_cursorIndexOfNeedsManual).toInt() != 0,
					manualReasonMask = _stmt.getLong(_cursorIndexOfManualReasonMask),
					userCorrected = _stmt.getLong(_cursorIndexOfUserCorrected).toInt() != 0,
					manualReviewResolvedBy = _stmt.getText(_cursorIndexOfManualReviewResolvedBy),
					documentType = dao.__roomConverters.toDocumentType(_stmt.getText(_cursorIndexOfDocumentType)),
					primaryAccountingCategory = _stmt.getText(_cursorIndexOfPrimaryAccountingCategory),
					imageCategory = if (_stmt.isNull(_cursorIndexOfImageCategory)) null else dao.__roomConverters.toImageCategory(_stmt.getText(_cursorIndexOfImageCategory)),
					duplicateState = if (_stmt.isNull(_cursorIndexOfDuplicateState)) null else dao.__roomConverters.toDuplicateState(_stmt.getText(_cursorIndexOfDuplicateState)),
					duplicateGroupKey = if (_stmt.isNull(_cursorIndexOfDuplicateGroupKey)) null else _stmt.getText(_cursorIndexOfDuplicateGroupKey),
					timestampWatermarkLikely = _stmt.getLong(_cursorIndexOfTimestampWatermarkLikely).toInt() != 0,
					effectiveDate = _stmt.getLong(_cursorIndexOfEffectiveDate),
				)
				// Rows are appended in the order the cursor returns them, so the query's ORDER BY
				// sets the page order.
				_result.add(_item)
			}
			// This is the block's value, and performSuspending passes it back as the page's items.
			_result
		} finally {
			// The statement is closed here because it is prepared inside the block and owned by
			// it.
			_stmt.close()
		}
	}
	}
}
