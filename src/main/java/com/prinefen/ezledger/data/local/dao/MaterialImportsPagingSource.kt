/*
 * Loads pages of material imports from the database. The base LimitOffsetPagingSource builds each
 * page's LIMIT/OFFSET query from the given raw query and table names, and this subclass only turns
 * that page's result rows into MaterialImportRow objects. Each row is read column by column from a
 * prepared statement: first the media_-prefixed columns go into an embedded MediaFileEntity, then
 * the remaining columns fill the row's own fields. Text columns that hold enum values pass through
 * the converters held by the dao, and integer flags become booleans. The dao also supplies the
 * database handle used for the read.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.MaterialImportRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * Constructor arguments go straight to the base class, which watches the named tables and
 * invalidates this source when they change so the pager reloads. The dao is kept only for its
 * database handle and converters, which convertRows uses.
 */
class MaterialImportsPagingSource(
    private val dao: MediaDao_Impl,
    rawQuery: RoomRawQuery,
    database: RoomDatabase,
    tableNames: Array<String>,
) : LimitOffsetPagingSource<MaterialImportRow>(rawQuery, database, *tableNames) {
  /**
   * Called by the base class with the query already limited to one page. itemCount is not read
   * here: the page size comes from the LIMIT bound into the statement, so the list holds at most
   * that many rows and is empty when the offset passes the end.
   */
  override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
      List<MaterialImportRow> {
    // Runs the block on a read-only connection outside any transaction and suspends until it
    // returns, so the list built inside is what the caller receives.
    return performSuspending(dao.__db, true, false) { _connection ->
      val _sql: String = limitOffsetQuery.sql
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Binds the page's arguments, including limit and offset, into the statement. This must
      // happen before the first step(), or the query would run with unbound parameters.
      limitOffsetQuery.getBindingFunction().invoke(_stmt)
      // The finally below closes the statement even when a column lookup or a converter throws, so
      // no prepared statement is left open on the connection.
      try {
        // Column positions are looked up once by name before the loop. getColumnIndexOrThrow
        // throws when the result has no column of that name, so the SQL must alias every embedded
        // media column with the media_ prefix, and a renamed column fails here rather than partway
        // through the rows.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "media_id")
        val _columnIndexOfIdentityHash: Int = getColumnIndexOrThrow(_stmt,
            "media_identityHash")
        val _columnIndexOfFileUid: Int = getColumnIndexOrThrow(_stmt,
            "media_fileUid")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "media_uri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt,
            "media_displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt,
            "media_mimeType")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt,
            "media_kind")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt,
            "media_sizeBytes")
        val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt,
            "media_sourceCreatedAt")
        val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt,
            "media_discoveredAt")
        val _columnIndexOfImportedAt: Int = getColumnIndexOrThrow(_stmt,
            "media_importedAt")
        val _columnIndexOfRelativePath: Int = getColumnIndexOrThrow(_stmt,
            "media_relativePath")
        val _columnIndexOfImportSessionId: Int = getColumnIndexOrThrow(_stmt,
            "media_importSessionId")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt,
            "media_candidateState")
        val _columnIndexOfCandidateScore: Int = getColumnIndexOrThrow(_stmt,
            "media_candidateScore")
        val _columnIndexOfClassifierVersion: Int = getColumnIndexOrThrow(_stmt,
            "media_classifierVersion")
        val _columnIndexOfOcrState: Int = getColumnIndexOrThrow(_stmt,
            "media_ocrState")
        val _columnIndexOfOcrAccuracy: Int = getColumnIndexOrThrow(_stmt,
            "media_ocrAccuracy")
        val _columnIndexOfManualKindOverride: Int = getColumnIndexOrThrow(_stmt,
            "media_manualKindOverride")
        val _columnIndexOfIsImported: Int = getColumnIndexOrThrow(_stmt,
            "media_isImported")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt,
            "media_isDeleted")
        val _columnIndexOfSourceStableId: Int = getColumnIndexOrThrow(_stmt,
            "media_sourceStableId")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt,
            "media_sourceUri")
        val _columnIndexOfLastSeenAt: Int = getColumnIndexOrThrow(_stmt,
            "media_lastSeenAt")
        val _columnIndexOfLastSeenScanId: Int = getColumnIndexOrThrow(_stmt,
            "media_lastSeenScanId")
        val _columnIndexOfMissingSince: Int = getColumnIndexOrThrow(_stmt,
            "media_missingSince")
        val _columnIndexOfMissingScanCount: Int = getColumnIndexOrThrow(_stmt,
            "media_missingScanCount")
        val _columnIndexOfSourceState: Int = getColumnIndexOrThrow(_stmt,
            "media_sourceState")
        val _columnIndexOfTrackedByScan: Int = getColumnIndexOrThrow(_stmt,
            "media_trackedByScan")
        // From here on the names carry no prefix: these are the MaterialImportRow's own columns,
        // which the query must expose under exactly these names.
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt,
            "receiptId")
        val _columnIndexOfPhysicalSourceType: Int = getColumnIndexOrThrow(_stmt,
            "physicalSourceType")
        val _columnIndexOfMaterialType: Int = getColumnIndexOrThrow(_stmt,
            "materialType")
        val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt,
            "amountMinor")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt,
            "currency")
        val _columnIndexOfCategoryCode: Int = getColumnIndexOrThrow(_stmt,
            "categoryCode")
        val _columnIndexOfSeller: Int = getColumnIndexOrThrow(_stmt, "seller")
        val _columnIndexOfPayee: Int = getColumnIndexOrThrow(_stmt, "payee")
        val _columnIndexOfContacts: Int = getColumnIndexOrThrow(_stmt,
            "contacts")
        val _columnIndexOfDocumentDate: Int = getColumnIndexOrThrow(_stmt,
            "documentDate")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt,
            "fileName")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAssociationCount: Int = getColumnIndexOrThrow(_stmt,
            "associationCount")
        val _columnIndexOfNeedsManual: Int = getColumnIndexOrThrow(_stmt,
            "needsManual")
        val _columnIndexOfUserCorrected: Int = getColumnIndexOrThrow(_stmt,
            "userCorrected")
        val _columnIndexOfManualReviewedAt: Int = getColumnIndexOrThrow(_stmt,
            "manualReviewedAt")
        val _columnIndexOfManualReviewResolvedBy: Int = getColumnIndexOrThrow(_stmt,
            "manualReviewResolvedBy")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt,
            "confidence")
        val _columnIndexOfDocumentType: Int = getColumnIndexOrThrow(_stmt,
            "documentType")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt,
            "imageCategory")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt,
            "duplicateState")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt,
            "duplicateGroupKey")
        val _columnIndexOfEffectiveDate: Int = getColumnIndexOrThrow(_stmt,
            "effectiveDate")
        val _result: MutableList<MaterialImportRow> = mutableListOf()
        // step() advances one row and returns false after the last, so a page past the end yields
        // an empty list.
        while (_stmt.step()) {
          val _item: MaterialImportRow
          val _tmpMedia: MediaFileEntity
          val _tmpId: Long
          // Media fields are read in the order MediaFileEntity takes them. Only importSessionId is
          // null-checked; the other media columns are read straight as non-null values.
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
          // The kind is stored as text and turned into the enum by the dao's converter, so that
          // converter decides what happens to text it does not recognise.
          _tmpKind = dao.__roomConverters.toMediaKind(_tmp)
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
          _tmpCandidateState = dao.__roomConverters.toCandidateState(_tmp_1)
          val _tmpCandidateScore: Float
          // SQLite keeps reals as doubles, so the score is read as a Double and narrowed to a
          // Float; for example, 0.8500000001 becomes about 0.85f.
          _tmpCandidateScore = _stmt.getDouble(_columnIndexOfCandidateScore).toFloat()
          val _tmpClassifierVersion: Int
          // Integer columns come back as Long, and toInt() keeps the low 32 bits, so values within
          // Int range pass through unchanged.
          _tmpClassifierVersion = _stmt.getLong(_columnIndexOfClassifierVersion).toInt()
          val _tmpOcrState: OcrState
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfOcrState)
          _tmpOcrState = dao.__roomConverters.toOcrState(_tmp_2)
          val _tmpOcrAccuracy: Int
          _tmpOcrAccuracy = _stmt.getLong(_columnIndexOfOcrAccuracy).toInt()
          val _tmpManualKindOverride: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfManualKindOverride).toInt()
          // Flags are stored as integers and any nonzero value means true: 1 or 2 gives true, and
          // 0 gives false.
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
          // Arguments are positional, so their order has to follow MediaFileEntity's constructor
          // exactly. A swap of two same-typed fields, such as two Long timestamps, would still
          // compile and would quietly mix up the values.
          _tmpMedia = MediaFileEntity(_tmpId,_tmpIdentityHash,_tmpFileUid,_tmpUri,_tmpDisplayName,_tmpMimeType,_tmpKind,_tmpSizeBytes,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpImportedAt,_tmpRelativePath,_tmpImportSessionId,_tmpCandidateState,_tmpCandidateScore,_tmpClassifierVersion,_tmpOcrState,_tmpOcrAccuracy,_tmpManualKindOverride,_tmpIsImported,_tmpIsDeleted,_tmpSourceStableId,_tmpSourceUri,_tmpLastSeenAt,_tmpLastSeenScanId,_tmpMissingSince,_tmpMissingScanCount,_tmpSourceState,_tmpTrackedByScan)
          val _tmpReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          }
          val _tmpPhysicalSourceType: String
          _tmpPhysicalSourceType = _stmt.getText(_columnIndexOfPhysicalSourceType)
          val _tmpMaterialType: String
          _tmpMaterialType = _stmt.getText(_columnIndexOfMaterialType)
          val _tmpAmountMinor: Long
          // The amount is kept as a whole Long with no conversion, exactly as the column stores
          // it.
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpCategoryCode: String
          _tmpCategoryCode = _stmt.getText(_columnIndexOfCategoryCode)
          val _tmpSeller: String
          _tmpSeller = _stmt.getText(_columnIndexOfSeller)
          val _tmpPayee: String
          _tmpPayee = _stmt.getText(_columnIndexOfPayee)
          val _tmpContacts: String
          _tmpContacts = _stmt.getText(_columnIndexOfContacts)
          val _tmpDocumentDate: Long
          _tmpDocumentDate = _stmt.getLong(_columnIndexOfDocumentDate)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpAssociationCount: Int
          // The count is narrowed with toInt() like the other integer columns.
          _tmpAssociationCount = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
          val _tmpNeedsManual: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfNeedsManual).toInt()
          // Same integer-to-boolean rule as the media flags: only 0 reads as false.
          _tmpNeedsManual = _tmp_7 != 0
          val _tmpUserCorrected: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfUserCorrected).toInt()
          _tmpUserCorrected = _tmp_8 != 0
          val _tmpManualReviewedAt: Long
          _tmpManualReviewedAt = _stmt.getLong(_columnIndexOfManualReviewedAt)
          val _tmpManualReviewResolvedBy: String
          _tmpManualReviewResolvedBy = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
          val _tmpConfidence: Int
          _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpDocumentType: DocumentType
          val _tmp_9: String
          _tmp_9 = _stmt.getText(_columnIndexOfDocumentType)
          // Like the media enums, the document type is text in the result and an enum in the row,
          // produced by the dao's converter.
          _tmpDocumentType = dao.__roomConverters.toDocumentType(_tmp_9)
          val _tmpImageCategory: ImageCategory?
          val _tmp_10: String?
          if (_stmt.isNull(_columnIndexOfImageCategory)) {
            _tmp_10 = null
          } else {
            _tmp_10 = _stmt.getText(_columnIndexOfImageCategory)
          }
          _tmpImageCategory = _tmp_10?.let { dao.__roomConverters.toImageCategory(it) }
          val _tmpDuplicateState: DuplicateState
          val _tmp_11: String
          _tmp_11 = _stmt.getText(_columnIndexOfDuplicateState)
          // duplicateState is read without a null check, unlike imageCategory, and is handed
          // straight to its converter.
          _tmpDuplicateState = dao.__roomConverters.toDuplicateState(_tmp_11)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpEffectiveDate: Long
          _tmpEffectiveDate = _stmt.getLong(_columnIndexOfEffectiveDate)
          // Same positional rule as for the media entity: the media object goes first, then the
          // remaining fields in MaterialImportRow's constructor order.
          _item = MaterialImportRow(_tmpMedia,_tmpReceiptId,_tmpPhysicalSourceType,_tmpMaterialType,_tmpAmountMinor,_tmpCurrency,_tmpCategoryCode,_tmpSeller,_tmpPayee,_tmpContacts,_tmpDocumentDate,_tmpFileName,_tmpNote,_tmpAssociationCount,_tmpNeedsManual,_tmpUserCorrected,_tmpManualReviewedAt,_tmpManualReviewResolvedBy,_tmpConfidence,_tmpDocumentType,_tmpImageCategory,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpEffectiveDate)
          _result.add(_item)
        }
        // The list is the block's value and is handed back through performSuspending as the page's
        // items.
        _result
      } finally {
        // Closing here releases the prepared statement whatever the outcome: a full page, an empty
        // page or an exception.
        _stmt.close()
      }
    }
  }
}
