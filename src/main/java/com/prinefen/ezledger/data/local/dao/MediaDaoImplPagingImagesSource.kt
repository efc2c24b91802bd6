/*
 * Room paging source that turns each page of a limit/offset query into ImportItemRow objects. The
 * paging library calls convertRows with the page query. That method runs the query on the dao's
 * database and reads every row by fixed column position. Columns 0 to 28 build the nested
 * MediaFileEntity, and columns 29 to 51 fill the rest of the ImportItemRow. The dao supplies both
 * the database handle and the type converters, so this class holds no state of its own beyond what
 * the LimitOffsetPagingSource base keeps.
 */
package com.prinefen.ezledger.data.local.dao

/**
 * 分页读取图片导入行：将分页查询的结果行映射为 ImportItemRow（含 MediaFileEntity）。
 */
class MediaDaoImplPagingImagesSource(
  sourceQuery: androidx.room.RoomRawQuery,
  db: androidx.room.RoomDatabase,
  vararg tables: kotlin.String,
  private val dao: MediaDao_Impl,
) : androidx.room.paging.LimitOffsetPagingSource<com.prinefen.ezledger.data.local.ImportItemRow>(
  sourceQuery = sourceQuery,
  db = db,
  tables = *tables,
) {
  /**
   * Runs through performSuspending with the read-only flag true and the transaction flag false,
   * preparing the page SQL on the connection it is given. It steps through every result row, maps
   * each one, and returns them in cursor order. If the page has no rows, the loop never runs and
   * an empty list comes back. The itemCount argument is not read here.
   */
  override suspend fun convertRows(limitOffsetQuery: androidx.room.RoomRawQuery, itemCount: kotlin.Int): kotlin.collections.List<com.prinefen.ezledger.data.local.ImportItemRow> = androidx.room.util.performSuspending(dao.__db, true, false) { _connection ->
    val _stmt: androidx.sqlite.SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
    // Binds the limit/offset query's arguments onto the prepared statement before the first
    // step(), so its placeholders carry this page's values when the query executes.
    limitOffsetQuery.getBindingFunction().invoke(_stmt)
    // Indices are fixed positions, not looked up by column name, so the SELECT must list its
    // columns in exactly this order. Inserting or removing one column shifts every later read. For
    // example, a new column placed before vendor would make index 30 read that column as the
    // vendor.
    val _columnIndexOfId: kotlin.Int = 0
    val _columnIndexOfIdentityHash: kotlin.Int = 1
    val _columnIndexOfFileUid: kotlin.Int = 2
    val _columnIndexOfUri: kotlin.Int = 3
    val _columnIndexOfDisplayName: kotlin.Int = 4
    val _columnIndexOfMimeType: kotlin.Int = 5
    val _columnIndexOfKind: kotlin.Int = 6
    val _columnIndexOfSizeBytes: kotlin.Int = 7
    val _columnIndexOfSourceCreatedAt: kotlin.Int = 8
    val _columnIndexOfDiscoveredAt: kotlin.Int = 9
    val _columnIndexOfImportedAt: kotlin.Int = 10
    val _columnIndexOfRelativePath: kotlin.Int = 11
    val _columnIndexOfImportSessionId: kotlin.Int = 12
    val _columnIndexOfCandidateState: kotlin.Int = 13
    val _columnIndexOfCandidateScore: kotlin.Int = 14
    val _columnIndexOfClassifierVersion: kotlin.Int = 15
    val _columnIndexOfOcrState: kotlin.Int = 16
    val _columnIndexOfOcrAccuracy: kotlin.Int = 17
    val _columnIndexOfManualKindOverride: kotlin.Int = 18
    val _columnIndexOfIsImported: kotlin.Int = 19
    val _columnIndexOfIsDeleted: kotlin.Int = 20
    val _columnIndexOfSourceStableId: kotlin.Int = 21
    val _columnIndexOfSourceUri: kotlin.Int = 22
    val _columnIndexOfLastSeenAt: kotlin.Int = 23
    val _columnIndexOfLastSeenScanId: kotlin.Int = 24
    val _columnIndexOfMissingSince: kotlin.Int = 25
    val _columnIndexOfMissingScanCount: kotlin.Int = 26
    val _columnIndexOfSourceState: kotlin.Int = 27
    val _columnIndexOfTrackedByScan: kotlin.Int = 28
    val _columnIndexOfReceiptId: kotlin.Int = 29
    val _columnIndexOfVendor: kotlin.Int = 30
    val _columnIndexOfAmountMinor: kotlin.Int = 31
    val _columnIndexOfCurrency: kotlin.Int = 32
    val _columnIndexOfReceiptDate: kotlin.Int = 33
    val _columnIndexOfReviewState: kotlin.Int = 34
    val _columnIndexOfNewBadgeClearedAt: kotlin.Int = 35
    val _columnIndexOfAssociationCount: kotlin.Int = 36
    val _columnIndexOfAiAssociationCount: kotlin.Int = 37
    val _columnIndexOfFirstAssociationUri: kotlin.Int = 38
    val _columnIndexOfFirstAssociationName: kotlin.Int = 39
    val _columnIndexOfFirstAssociationKind: kotlin.Int = 40
    val _columnIndexOfNeedsManual: kotlin.Int = 41
    val _columnIndexOfManualReasonMask: kotlin.Int = 42
    val _columnIndexOfUserCorrected: kotlin.Int = 43
    val _columnIndexOfManualReviewResolvedBy: kotlin.Int = 44
    val _columnIndexOfDocumentType: kotlin.Int = 45
    val _columnIndexOfPrimaryAccountingCategory: kotlin.Int = 46
    val _columnIndexOfImageCategory: kotlin.Int = 47
    val _columnIndexOfDuplicateState: kotlin.Int = 48
    val _columnIndexOfDuplicateGroupKey: kotlin.Int = 49
    val _columnIndexOfTimestampWatermarkLikely: kotlin.Int = 50
    val _columnIndexOfEffectiveDate: kotlin.Int = 51
    // Grows by one item per stepped row, so its size equals the number of rows the page query
    // returned.
    val _result: kotlin.collections.MutableList<com.prinefen.ezledger.data.local.ImportItemRow> = kotlin.collections.ArrayList<com.prinefen.ezledger.data.local.ImportItemRow>()
    // The finally block closes the statement even when step() fails or a converter throws partway
    // through a row. In that case the rows mapped so far are discarded with the exception.
    try {
      while (_stmt.step()) {
        val _item: com.prinefen.ezledger.data.local.ImportItemRow
        val _tmp: com.prinefen.ezledger.data.local.entity.MediaFileEntity
        val _tmpId: kotlin.Long
        // Non-null columns such as this one are read without an isNull check, so the query has to
        // yield a value here for the Kotlin type to hold.
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpIdentityHash: kotlin.String
        _tmpIdentityHash = _stmt.getText(_columnIndexOfIdentityHash)
        val _tmpFileUid: kotlin.String
        _tmpFileUid = _stmt.getText(_columnIndexOfFileUid)
        val _tmpUri: kotlin.String
        _tmpUri = _stmt.getText(_columnIndexOfUri)
        val _tmpDisplayName: kotlin.String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpMimeType: kotlin.String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpKind: com.prinefen.ezledger.core.model.MediaKind
        val _tmp_1: kotlin.String
        _tmp_1 = _stmt.getText(_columnIndexOfKind)
        // The kind column is stored as text and turned into a MediaKind by the dao's shared
        // converters. This is the same converter used later for the first association's kind.
        _tmpKind = dao.__roomConverters.toMediaKind(_tmp_1)
        val _tmpSizeBytes: kotlin.Long
        _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
        val _tmpSourceCreatedAt: kotlin.Long
        _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
        val _tmpDiscoveredAt: kotlin.Long
        _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
        val _tmpImportedAt: kotlin.Long
        _tmpImportedAt = _stmt.getLong(_columnIndexOfImportedAt)
        val _tmpRelativePath: kotlin.String
        _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
        // This is nullable, so isNull is checked first; getLong alone has no way to report a SQL
        // NULL as Kotlin null.
        val _tmpImportSessionId: kotlin.Long?
        if (_stmt.isNull(_columnIndexOfImportSessionId)) {
          _tmpImportSessionId = null
        } else {
          _tmpImportSessionId = _stmt.getLong(_columnIndexOfImportSessionId)
        }
        val _tmpCandidateState: com.prinefen.ezledger.core.model.CandidateState
        val _tmp_2: kotlin.String
        _tmp_2 = _stmt.getText(_columnIndexOfCandidateState)
        _tmpCandidateState = dao.__roomConverters.toCandidateState(_tmp_2)
        val _tmpCandidateScore: kotlin.Float
        // The score is read as a Double and narrowed to Float, so digits beyond float precision
        // are dropped. For example, a stored 0.1 becomes the nearest float value.
        _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
        val _tmpClassifierVersion: kotlin.Int
        // Integer columns typed Int are read as Long and narrowed with toInt(), which keeps only
        // the low 32 bits. For example, a stored 4294967297 would come back as 1.
        _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
        val _tmpOcrState: com.prinefen.ezledger.core.model.OcrState
        val _tmp_3: kotlin.String
        _tmp_3 = _stmt.getText(_columnIndexOfOcrState)
        _tmpOcrState = dao.__roomConverters.toOcrState(_tmp_3)
        val _tmpOcrAccuracy: kotlin.Int
        _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
        val _tmpManualKindOverride: kotlin.Boolean
        val _tmp_4: kotlin.Int
        _tmp_4 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
        // Booleans are stored as integers, and any nonzero value counts as true. So 0 gives false,
        // while 1 or 2 give true.
        _tmpManualKindOverride = _tmp_4 != 0
        val _tmpIsImported: kotlin.Boolean
        val _tmp_5: kotlin.Int
        _tmp_5 = _stmt.getLong(_columnIndexOfIsImported).toInt()
        _tmpIsImported = _tmp_5 != 0
        val _tmpIsDeleted: kotlin.Boolean
        val _tmp_6: kotlin.Int
        _tmp_6 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp_6 != 0
        val _tmpSourceStableId: kotlin.String
        _tmpSourceStableId = _stmt.getText(_columnIndexOfSourceStableId)
        val _tmpSourceUri: kotlin.String
        _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
        val _tmpLastSeenAt: kotlin.Long
        _tmpLastSeenAt = _stmt.getLong(_columnIndexOfLastSeenAt)
        val _tmpLastSeenScanId: kotlin.Long
        _tmpLastSeenScanId = _stmt.getLong(_columnIndexOfLastSeenScanId)
        val _tmpMissingSince: kotlin.Long
        _tmpMissingSince = _stmt.getLong(_columnIndexOfMissingSince)
        val _tmpMissingScanCount: kotlin.Int
        _tmpMissingScanCount = _stmt.getLong(_columnIndexOfMissingScanCount).toInt()
        val _tmpSourceState: kotlin.String
        _tmpSourceState = _stmt.getText(_columnIndexOfSourceState)
        val _tmpTrackedByScan: kotlin.Boolean
        val _tmp_7: kotlin.Int
        _tmp_7 = _stmt.getLong(_columnIndexOfTrackedByScan).toInt()
        _tmpTrackedByScan = _tmp_7 != 0
        // Builds the entity positionally from the 29 values read from columns 0 to 28. The
        // argument order must match the MediaFileEntity constructor's parameter order, or values
        // of the same type, such as the String or Long fields, would silently swap.
        _tmp = com.prinefen.ezledger.data.local.entity.MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
        // From column 29 onward, values belong to ImportItemRow itself rather than the entity.
        // Each nullable one is guarded by isNull, so SQL NULL becomes Kotlin null instead of a
        // default value.
        val _tmpReceiptId: kotlin.Long?
        if (_stmt.isNull(_columnIndexOfReceiptId)) {
          _tmpReceiptId = null
        } else {
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
        }
        val _tmpReceiptVendor: kotlin.String?
        if (_stmt.isNull(_columnIndexOfVendor)) {
          _tmpReceiptVendor = null
        } else {
          _tmpReceiptVendor = _stmt.getText(_columnIndexOfVendor)
        }
        val _tmpReceiptAmountMinor: kotlin.Long?
        if (_stmt.isNull(_columnIndexOfAmountMinor)) {
          _tmpReceiptAmountMinor = null
        } else {
          _tmpReceiptAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
        }
        val _tmpReceiptCurrency: kotlin.String?
        if (_stmt.isNull(_columnIndexOfCurrency)) {
          _tmpReceiptCurrency = null
        } else {
          _tmpReceiptCurrency = _stmt.getText(_columnIndexOfCurrency)
        }
        val _tmpReceiptDate: kotlin.Long?
        if (_stmt.isNull(_columnIndexOfReceiptDate)) {
          _tmpReceiptDate = null
        } else {
          _tmpReceiptDate = _stmt.getLong(_columnIndexOfReceiptDate)
        }
        // Enum-like nullable columns take two steps. The text is read as nullable first, and the
        // converter runs only on a non-null string, so toReviewState is never passed null.
        val _tmpReviewState: com.prinefen.ezledger.core.model.ReviewState?
        val _tmp_8: kotlin.String?
        if (_stmt.isNull(_columnIndexOfReviewState)) {
          _tmp_8 = null
        } else {
          _tmp_8 = _stmt.getText(_columnIndexOfReviewState)
        }
        if (_tmp_8 == null) {
          _tmpReviewState = null
        } else {
          _tmpReviewState = dao.__roomConverters.toReviewState(_tmp_8)
        }
        val _tmpNewBadgeClearedAt: kotlin.Long?
        if (_stmt.isNull(_columnIndexOfNewBadgeClearedAt)) {
          _tmpNewBadgeClearedAt = null
        } else {
          _tmpNewBadgeClearedAt = _stmt.getLong(_columnIndexOfNewBadgeClearedAt)
        }
        // Both association counts are read without a null check and narrowed to Int. The query
        // must therefore produce a number for every row, for example zero when an item has no
        // associations.
        val _tmpAssociationCount: kotlin.Int
        _tmpAssociationCount = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
        val _tmpAiAssociationCount: kotlin.Int
        _tmpAiAssociationCount = _stmt.getLong(_columnIndexOfAiAssociationCount).toInt()
        val _tmpFirstAssociationUri: kotlin.String?
        if (_stmt.isNull(_columnIndexOfFirstAssociationUri)) {
          _tmpFirstAssociationUri = null
        } else {
          _tmpFirstAssociationUri = _stmt.getText(_columnIndexOfFirstAssociationUri)
        }
        val _tmpFirstAssociationName: kotlin.String?
        if (_stmt.isNull(_columnIndexOfFirstAssociationName)) {
          _tmpFirstAssociationName = null
        } else {
          _tmpFirstAssociationName = _stmt.getText(_columnIndexOfFirstAssociationName)
        }
        val _tmpFirstAssociationKind: com.prinefen.ezledger.core.model.MediaKind?
        val _tmp_9: kotlin.String?
        if (_stmt.isNull(_columnIndexOfFirstAssociationKind)) {
          _tmp_9 = null
        } else {
          _tmp_9 = _stmt.getText(_columnIndexOfFirstAssociationKind)
        }
        if (_tmp_9 == null) {
          _tmpFirstAssociationKind = null
        } else {
          _tmpFirstAssociationKind = dao.__roomConverters.toMediaKind(_tmp_9)
        }
        // Stored as an integer and turned into a Boolean by the same nonzero test used for the
        // entity flags.
        val _tmpNeedsManual: kotlin.Boolean
        val _tmp_10: kotlin.Int
        _tmp_10 = _stmt.getLong(_columnIndexOfNeedsManual).toInt()
        _tmpNeedsManual = _tmp_10 != 0
        val _tmpManualReasonMask: kotlin.Long
        // The reason mask is kept as a full Long with no toInt() narrowing, so bits above position
        // 31 survive.
        _tmpManualReasonMask = _stmt.getLong(_columnIndexOfManualReasonMask)
        val _tmpUserCorrected: kotlin.Boolean
        val _tmp_11: kotlin.Int
        _tmp_11 = _stmt.getLong(_columnIndexOfUserCorrected).toInt()
        _tmpUserCorrected = _tmp_11 != 0
        val _tmpManualReviewResolvedBy: kotlin.String
        // Read as non-null text even though neighbouring manual-review fields are nullable, so
        // this column must not be NULL in the query result.
        _tmpManualReviewResolvedBy = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
        val _tmpDocumentType: com.prinefen.ezledger.core.model.DocumentType
        val _tmp_12: kotlin.String
        _tmp_12 = _stmt.getText(_columnIndexOfDocumentType)
        _tmpDocumentType = dao.__roomConverters.toDocumentType(_tmp_12)
        val _tmpPrimaryAccountingCategory: kotlin.String
        _tmpPrimaryAccountingCategory = _stmt.getText(_columnIndexOfPrimaryAccountingCategory)
        val _tmpImageCategory: com.prinefen.ezledger.core.model.ImageCategory?
        val _tmp_13: kotlin.String?
        if (_stmt.isNull(_columnIndexOfImageCategory)) {
          _tmp_13 = null
        } else {
          _tmp_13 = _stmt.getText(_columnIndexOfImageCategory)
        }
        if (_tmp_13 == null) {
          _tmpImageCategory = null
        } else {
          // Runs only when the category text is present, so rows without a category keep a null
          // ImageCategory rather than reaching the converter.
          _tmpImageCategory = dao.__roomConverters.toImageCategory(_tmp_13)
        }
        val _tmpDuplicateState: com.prinefen.ezledger.core.model.DuplicateState?
        val _tmp_14: kotlin.String?
        if (_stmt.isNull(_columnIndexOfDuplicateState)) {
          _tmp_14 = null
        } else {
          _tmp_14 = _stmt.getText(_columnIndexOfDuplicateState)
        }
        if (_tmp_14 == null) {
          _tmpDuplicateState = null
        } else {
          // Follows the same guarded pattern: a NULL duplicate state stays null, and only present
          // text is converted.
          _tmpDuplicateState = dao.__roomConverters.toDuplicateState(_tmp_14)
        }
        val _tmpDuplicateGroupKey: kotlin.String?
        if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) {
          _tmpDuplicateGroupKey = null
        } else {
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
        }
        val _tmpTimestampWatermarkLikely: kotlin.Boolean
        val _tmp_15: kotlin.Int
        _tmp_15 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
        _tmpTimestampWatermarkLikely = _tmp_15 != 0
        val _tmpEffectiveDate: kotlin.Long
        // Read as a plain Long from the last column, index 51, without a null check.
        _tmpEffectiveDate = _stmt.getLong(_columnIndexOfEffectiveDate)
        // The row is assembled with the entity first, followed by the 23 values from columns 29 to
        // 51 in the same order the columns are read.
        _item = com.prinefen.ezledger.data.local.ImportItemRow(_tmp,_tmpReceiptId,_tmpReceiptVendor,_tmpReceiptAmountMinor,_tmpReceiptCurrency,_tmpReceiptDate,_tmpReviewState,_tmpNewBadgeClearedAt,_tmpAssociationCount,_tmpAiAssociationCount,_tmpFirstAssociationUri,_tmpFirstAssociationName,_tmpFirstAssociationKind,_tmpNeedsManual,_tmpManualReasonMask,_tmpUserCorrected,_tmpManualReviewResolvedBy,_tmpDocumentType,_tmpPrimaryAccountingCategory,_tmpImageCategory,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpTimestampWatermarkLikely,_tmpEffectiveDate)
        _result.add(_item)
      }
    } finally {
      // Only the statement is closed here. The connection is obtained and released by
      // performSuspending around this block.
      _stmt.close()
    }
    // As the lambda's last expression, this list is what performSuspending returns, and so it
    // becomes the items of the loaded page.
    _result
  }
}
