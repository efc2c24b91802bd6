package com.prinefen.ezledger.data.local.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.RoomConverters

/**
 * Room DAO implementation that reads rows straight from a SQLiteConnection. The shared
 * RoomConverters instance turns stored text back into MediaKind, ImageCategory, ReviewState,
 * DocumentType and DuplicateState values.
 */
public class JournalDao_Impl(
    private val roomConverters: RoomConverters,
) : JournalDao {

    // Runs the diagnostic source query bound to [start, endExclusive) and the row limit,
    // and maps every result row into a JournalSourceRow.
    private fun readDiagnosticSourceRows(
        _sql: String,
        start: Long,
        endExclusive: Long,
        limit: Int,
        _connection: SQLiteConnection,
    ): List<JournalSourceRow> {
        // The statement is closed in the finally block, so it is released even if binding, a
        // column lookup, a converter or row mapping throws.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        // SQLite parameters are 1-based. Indices 1, 2 and 3 must match the order of the
        // placeholders in _sql: start, then endExclusive, then limit.
        var _argIndex = 1
        try {
            _stmt.bindLong(_argIndex, start)
            _argIndex = 2
            _stmt.bindLong(_argIndex, endExclusive)
            _argIndex = 3
            // The Int limit is widened to Long for binding, so no value is lost.
            _stmt.bindLong(_argIndex, limit.toLong())
            // All column indices are resolved by name once, before stepping. If the result set of
            // _sql lacks any alias listed here, the call throws before any row is read, even when
            // the query would return no rows. Renaming an alias in the SQL therefore needs a
            // matching change here.
            val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
            val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
            val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
            val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
            val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
            val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
            val _columnIndexOfMaterialType: Int = getColumnIndexOrThrow(_stmt, "materialType")
            val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
            val _columnIndexOfReceiptDate: Int = getColumnIndexOrThrow(_stmt, "receiptDate")
            val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
            val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
            val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
            val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
            val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
            val _columnIndexOfReviewState: Int = getColumnIndexOrThrow(_stmt, "reviewState")
            val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
            val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
            val _columnIndexOfExifTakenAt: Int = getColumnIndexOrThrow(_stmt, "exifTakenAt")
            val _columnIndexOfCaptureTimeSource: Int = getColumnIndexOrThrow(_stmt, "captureTimeSource")
            val _columnIndexOfMaterialDocumentDate: Int = getColumnIndexOrThrow(_stmt, "materialDocumentDate")
            val _columnIndexOfFileCreatedAt: Int = getColumnIndexOrThrow(_stmt, "fileCreatedAt")
            val _columnIndexOfFileModifiedAt: Int = getColumnIndexOrThrow(_stmt, "fileModifiedAt")
            val _columnIndexOfExifLatitude: Int = getColumnIndexOrThrow(_stmt, "exifLatitude")
            val _columnIndexOfExifLongitude: Int = getColumnIndexOrThrow(_stmt, "exifLongitude")
            val _columnIndexOfDuplicateOriginalMediaId: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalMediaId")
            val _columnIndexOfDuplicateOriginalExifTakenAt: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalExifTakenAt")
            val _columnIndexOfDuplicateOriginalCaptureTimeSource: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalCaptureTimeSource")
            val _columnIndexOfDuplicateOriginalExifLatitude: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalExifLatitude")
            val _columnIndexOfDuplicateOriginalExifLongitude: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalExifLongitude")
            val _columnIndexOfDuplicateOriginalGeoCity: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalGeoCity")
            val _columnIndexOfDuplicateOriginalGeoAddress: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalGeoAddress")
            val _columnIndexOfDuplicateOriginalLocationSource: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalLocationSource")
            val _columnIndexOfDuplicateOriginalLocationSemantic: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalLocationSemantic")
            val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
            val _columnIndexOfProjectName: Int = getColumnIndexOrThrow(_stmt, "projectName")
            val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
            val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
            val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
            val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
            val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
            val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
            val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
            val _columnIndexOfSourceReceiptId: Int = getColumnIndexOrThrow(_stmt, "sourceReceiptId")
            val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
            val _columnIndexOfContextConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "contextConfirmedDate")
            val _columnIndexOfAssociationCount: Int = getColumnIndexOrThrow(_stmt, "associationCount")
            val _columnIndexOfDocumentType: Int = getColumnIndexOrThrow(_stmt, "documentType")
            val _columnIndexOfBusinessCategoryCode: Int = getColumnIndexOrThrow(_stmt, "businessCategoryCode")
            val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extractedText")
            val _columnIndexOfLocalVisualLabels: Int = getColumnIndexOrThrow(_stmt, "localVisualLabels")
            val _columnIndexOfTimestampWatermarkLikely: Int =
                getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
            val _columnIndexOfWatermarkVerified: Int = getColumnIndexOrThrow(_stmt, "watermarkVerified")
            val _columnIndexOfWatermarkRawText: Int = getColumnIndexOrThrow(_stmt, "watermarkRawText")
            val _columnIndexOfWatermarkDateText: Int = getColumnIndexOrThrow(_stmt, "watermarkDateText")
            val _columnIndexOfWatermarkTimeText: Int = getColumnIndexOrThrow(_stmt, "watermarkTimeText")
            val _columnIndexOfWatermarkLocationText: Int = getColumnIndexOrThrow(_stmt, "watermarkLocationText")
            val _columnIndexOfWatermarkResolvedLocation: Int =
                getColumnIndexOrThrow(_stmt, "watermarkResolvedLocation")
            val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
            val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
            val _columnIndexOfSemanticAnalysisPending: Int =
                getColumnIndexOrThrow(_stmt, "semanticAnalysisPending")
            val _columnIndexOfPipelineSourceType: Int = getColumnIndexOrThrow(_stmt, "pipelineSourceType")
            val _columnIndexOfPipelineSourceDate: Int = getColumnIndexOrThrow(_stmt, "pipelineSourceDate")
            val _columnIndexOfPipelineSourceDateSource: Int =
                getColumnIndexOrThrow(_stmt, "pipelineSourceDateSource")
            val _columnIndexOfPipelineGeoCity: Int = getColumnIndexOrThrow(_stmt, "pipelineGeoCity")
            val _columnIndexOfPipelineGeoAddress: Int = getColumnIndexOrThrow(_stmt, "pipelineGeoAddress")
            val _columnIndexOfPipelineOcrAddress: Int = getColumnIndexOrThrow(_stmt, "pipelineOcrAddress")
            val _columnIndexOfPipelineLocationSource: Int = getColumnIndexOrThrow(_stmt, "pipelineLocationSource")
            val _columnIndexOfPipelineLocationSemantic: Int =
                getColumnIndexOrThrow(_stmt, "pipelineLocationSemantic")
            val _columnIndexOfEventGeoCity: Int = getColumnIndexOrThrow(_stmt, "eventGeoCity")
            val _columnIndexOfEventGeoAddress: Int = getColumnIndexOrThrow(_stmt, "eventGeoAddress")
            val _columnIndexOfEventOcrAddress: Int = getColumnIndexOrThrow(_stmt, "eventOcrAddress")
            val _columnIndexOfEventLocationSource: Int = getColumnIndexOrThrow(_stmt, "eventLocationSource")
            val _columnIndexOfEventLocationSemantic: Int = getColumnIndexOrThrow(_stmt, "eventLocationSemantic")
            val _columnIndexOfReceiptPurchaseAddress: Int = getColumnIndexOrThrow(_stmt, "receiptPurchaseAddress")
            val _columnIndexOfReceiptUseAddress: Int = getColumnIndexOrThrow(_stmt, "receiptUseAddress")
            val _columnIndexOfRelatedReceiptAddress: Int = getColumnIndexOrThrow(_stmt, "relatedReceiptAddress")
            val _columnIndexOfContextSource: Int = getColumnIndexOrThrow(_stmt, "contextSource")
            val _columnIndexOfEventAt: Int = getColumnIndexOrThrow(_stmt, "eventAt")
            val _columnIndexOfSourceRelativePath: Int = getColumnIndexOrThrow(_stmt, "sourceRelativePath")
            // An empty result yields an empty list, never null.
            val _result: MutableList<JournalSourceRow> = mutableListOf()
            // step() returns false once the rows are exhausted. Rows are mapped in the order the
            // SQL returns them, and the limit bound above caps how many come back.
            while (_stmt.step()) {
                // mediaId, uri, displayName, kind, sizeBytes, materialType, sourceCreatedAt,
                // discoveredAt and sourceRelativePath are read without isNull checks. They are
                // non-null fields and the query must always supply them.
                val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
                val _tmpReceiptId: Long? =
                    if (_stmt.isNull(_columnIndexOfReceiptId)) null else _stmt.getLong(_columnIndexOfReceiptId)
                val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
                val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
                // The kind text is handed to the converter as-is. What happens on text it does not
                // recognise depends on RoomConverters.
                val _tmp: String = _stmt.getText(_columnIndexOfKind)
                val _tmpKind: MediaKind = roomConverters.toMediaKind(_tmp)
                val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
                val _tmpMaterialType: String = _stmt.getText(_columnIndexOfMaterialType)
                // A NULL imageCategory stays null and never reaches the converter, so
                // toImageCategory only sees non-null text. The same pattern applies to
                // reviewState, documentType and duplicateState below.
                val _tmp_1: String? =
                    if (_stmt.isNull(_columnIndexOfImageCategory)) null else _stmt.getText(_columnIndexOfImageCategory)
                val _tmpImageCategory: ImageCategory? =
                    if (_tmp_1 == null) null else roomConverters.toImageCategory(_tmp_1)
                val _tmpReceiptDate: Long? =
                    if (_stmt.isNull(_columnIndexOfReceiptDate)) null else _stmt.getLong(_columnIndexOfReceiptDate)
                // A NULL amount stays null rather than becoming 0, which keeps a missing amount
                // distinct from a zero amount.
                val _tmpAmountMinor: Long? =
                    if (_stmt.isNull(_columnIndexOfAmountMinor)) null else _stmt.getLong(_columnIndexOfAmountMinor)
                val _tmpCurrency: String? =
                    if (_stmt.isNull(_columnIndexOfCurrency)) null else _stmt.getText(_columnIndexOfCurrency)
                val _tmpVendor: String? =
                    if (_stmt.isNull(_columnIndexOfVendor)) null else _stmt.getText(_columnIndexOfVendor)
                val _tmpSubject: String? =
                    if (_stmt.isNull(_columnIndexOfSubject)) null else _stmt.getText(_columnIndexOfSubject)
                val _tmpPaymentMethod: String? =
                    if (_stmt.isNull(_columnIndexOfPaymentMethod)) null else _stmt.getText(_columnIndexOfPaymentMethod)
                val _tmp_2: String? =
                    if (_stmt.isNull(_columnIndexOfReviewState)) null else _stmt.getText(_columnIndexOfReviewState)
                val _tmpReviewState: ReviewState? =
                    if (_tmp_2 == null) null else roomConverters.toReviewState(_tmp_2)
                val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
                val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
                // Each timestamp column maps NULL to null independently. A row can carry
                // exifTakenAt without file times, or the reverse.
                val _tmpExifTakenAt: Long? =
                    if (_stmt.isNull(_columnIndexOfExifTakenAt)) null else _stmt.getLong(_columnIndexOfExifTakenAt)
                val _tmpCaptureTimeSource: String? =
                    if (_stmt.isNull(_columnIndexOfCaptureTimeSource)) null
                    else _stmt.getText(_columnIndexOfCaptureTimeSource)
                val _tmpMaterialDocumentDate: Long? =
                    if (_stmt.isNull(_columnIndexOfMaterialDocumentDate)) null
                    else _stmt.getLong(_columnIndexOfMaterialDocumentDate)
                val _tmpFileCreatedAt: Long? =
                    if (_stmt.isNull(_columnIndexOfFileCreatedAt)) null else _stmt.getLong(_columnIndexOfFileCreatedAt)
                val _tmpFileModifiedAt: Long? =
                    if (_stmt.isNull(_columnIndexOfFileModifiedAt)) null
                    else _stmt.getLong(_columnIndexOfFileModifiedAt)
                // Coordinates keep NULL as null instead of 0.0. Zero is a real latitude or
                // longitude, so collapsing NULL to 0.0 would place missing locations on the
                // equator or prime meridian. The duplicate-original coordinates below follow the
                // same rule.
                val _tmpExifLatitude: Double? =
                    if (_stmt.isNull(_columnIndexOfExifLatitude)) null else _stmt.getDouble(_columnIndexOfExifLatitude)
                val _tmpExifLongitude: Double? =
                    if (_stmt.isNull(_columnIndexOfExifLongitude)) null
                    else _stmt.getDouble(_columnIndexOfExifLongitude)
                // The duplicateOriginal* columns describe another media row. All of them are null
                // together when the query finds no original, and individually null when the
                // original lacks that value.
                val _tmpDuplicateOriginalMediaId: Long? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalMediaId)) null
                    else _stmt.getLong(_columnIndexOfDuplicateOriginalMediaId)
                val _tmpDuplicateOriginalExifTakenAt: Long? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifTakenAt)) null
                    else _stmt.getLong(_columnIndexOfDuplicateOriginalExifTakenAt)
                val _tmpDuplicateOriginalCaptureTimeSource: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalCaptureTimeSource)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalCaptureTimeSource)
                val _tmpDuplicateOriginalExifLatitude: Double? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLatitude)) null
                    else _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLatitude)
                val _tmpDuplicateOriginalExifLongitude: Double? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLongitude)) null
                    else _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLongitude)
                val _tmpDuplicateOriginalGeoCity: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoCity)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalGeoCity)
                val _tmpDuplicateOriginalGeoAddress: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoAddress)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalGeoAddress)
                val _tmpDuplicateOriginalLocationSource: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSource)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalLocationSource)
                val _tmpDuplicateOriginalLocationSemantic: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSemantic)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalLocationSemantic)
                // Project, customer, event and journal ids are nullable because a media row may
                // have no such association; the query yields NULL for these columns in that case.
                val _tmpProjectId: Long? =
                    if (_stmt.isNull(_columnIndexOfProjectId)) null else _stmt.getLong(_columnIndexOfProjectId)
                val _tmpProjectName: String? =
                    if (_stmt.isNull(_columnIndexOfProjectName)) null else _stmt.getText(_columnIndexOfProjectName)
                val _tmpCustomerId: Long? =
                    if (_stmt.isNull(_columnIndexOfCustomerId)) null else _stmt.getLong(_columnIndexOfCustomerId)
                val _tmpCustomerName: String? =
                    if (_stmt.isNull(_columnIndexOfCustomerName)) null else _stmt.getText(_columnIndexOfCustomerName)
                val _tmpEventId: Long? =
                    if (_stmt.isNull(_columnIndexOfEventId)) null else _stmt.getLong(_columnIndexOfEventId)
                val _tmpJournalId: Long? =
                    if (_stmt.isNull(_columnIndexOfJournalId)) null else _stmt.getLong(_columnIndexOfJournalId)
                val _tmpActivityContent: String? =
                    if (_stmt.isNull(_columnIndexOfActivityContent)) null
                    else _stmt.getText(_columnIndexOfActivityContent)
                val _tmpJournalType: String? =
                    if (_stmt.isNull(_columnIndexOfJournalType)) null else _stmt.getText(_columnIndexOfJournalType)
                val _tmpLocation: String? =
                    if (_stmt.isNull(_columnIndexOfLocation)) null else _stmt.getText(_columnIndexOfLocation)
                val _tmpSourceReceiptId: Long? =
                    if (_stmt.isNull(_columnIndexOfSourceReceiptId)) null
                    else _stmt.getLong(_columnIndexOfSourceReceiptId)
                val _tmpRelationType: String? =
                    if (_stmt.isNull(_columnIndexOfRelationType)) null else _stmt.getText(_columnIndexOfRelationType)
                val _tmpContextConfirmedDate: Long? =
                    if (_stmt.isNull(_columnIndexOfContextConfirmedDate)) null
                    else _stmt.getLong(_columnIndexOfContextConfirmedDate)
                // Read with no isNull check, so the query must always yield a value here; the
                // field is a non-null Int. The Long is narrowed with toInt(), which keeps only the
                // low 32 bits, so counts are expected to stay within Int range.
                val _tmpAssociationCount: Int = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
                val _tmp_3: String? =
                    if (_stmt.isNull(_columnIndexOfDocumentType)) null else _stmt.getText(_columnIndexOfDocumentType)
                val _tmpDocumentType: DocumentType? =
                    if (_tmp_3 == null) null else roomConverters.toDocumentType(_tmp_3)
                val _tmpBusinessCategoryCode: String? =
                    if (_stmt.isNull(_columnIndexOfBusinessCategoryCode)) null
                    else _stmt.getText(_columnIndexOfBusinessCategoryCode)
                val _tmpExtractedText: String? =
                    if (_stmt.isNull(_columnIndexOfExtractedText)) null else _stmt.getText(_columnIndexOfExtractedText)
                val _tmpLocalVisualLabels: String? =
                    if (_stmt.isNull(_columnIndexOfLocalVisualLabels)) null
                    else _stmt.getText(_columnIndexOfLocalVisualLabels)
                // The boolean is stored as an integer, and any nonzero value counts as true. For
                // example, 1 and 2 both map to true, and 0 maps to false. There is no null check,
                // so the column must be non-null.
                val _tmpTimestampWatermarkLikely: Boolean =
                    _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt() != 0
                // Same integer-to-boolean rule as timestampWatermarkLikely: nonzero means
                // verified.
                val _tmp_5: Int = _stmt.getLong(_columnIndexOfWatermarkVerified).toInt()
                val _tmpWatermarkVerified: Boolean = _tmp_5 != 0
                val _tmpWatermarkRawText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkRawText)) null
                    else _stmt.getText(_columnIndexOfWatermarkRawText)
                val _tmpWatermarkDateText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkDateText)) null
                    else _stmt.getText(_columnIndexOfWatermarkDateText)
                val _tmpWatermarkTimeText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkTimeText)) null
                    else _stmt.getText(_columnIndexOfWatermarkTimeText)
                val _tmpWatermarkLocationText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkLocationText)) null
                    else _stmt.getText(_columnIndexOfWatermarkLocationText)
                val _tmpWatermarkResolvedLocation: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkResolvedLocation)) null
                    else _stmt.getText(_columnIndexOfWatermarkResolvedLocation)
                val _tmp_6: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateState)) null else _stmt.getText(_columnIndexOfDuplicateState)
                val _tmpDuplicateState: DuplicateState? =
                    if (_tmp_6 == null) null else roomConverters.toDuplicateState(_tmp_6)
                val _tmpDuplicateGroupKey: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) null
                    else _stmt.getText(_columnIndexOfDuplicateGroupKey)
                // Same integer-to-boolean rule: nonzero means analysis is still pending. The
                // column is read without a null check.
                val _tmp_7: Int = _stmt.getLong(_columnIndexOfSemanticAnalysisPending).toInt()
                val _tmpSemanticAnalysisPending: Boolean = _tmp_7 != 0
                val _tmpPipelineSourceType: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineSourceType)) null
                    else _stmt.getText(_columnIndexOfPipelineSourceType)
                val _tmpPipelineSourceDate: Long? =
                    if (_stmt.isNull(_columnIndexOfPipelineSourceDate)) null
                    else _stmt.getLong(_columnIndexOfPipelineSourceDate)
                val _tmpPipelineSourceDateSource: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineSourceDateSource)) null
                    else _stmt.getText(_columnIndexOfPipelineSourceDateSource)
                val _tmpPipelineGeoCity: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineGeoCity)) null else _stmt.getText(_columnIndexOfPipelineGeoCity)
                val _tmpPipelineGeoAddress: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineGeoAddress)) null
                    else _stmt.getText(_columnIndexOfPipelineGeoAddress)
                val _tmpPipelineOcrAddress: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineOcrAddress)) null
                    else _stmt.getText(_columnIndexOfPipelineOcrAddress)
                val _tmpPipelineLocationSource: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineLocationSource)) null
                    else _stmt.getText(_columnIndexOfPipelineLocationSource)
                val _tmpPipelineLocationSemantic: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineLocationSemantic)) null
                    else _stmt.getText(_columnIndexOfPipelineLocationSemantic)
                val _tmpEventGeoCity: String? =
                    if (_stmt.isNull(_columnIndexOfEventGeoCity)) null else _stmt.getText(_columnIndexOfEventGeoCity)
                val _tmpEventGeoAddress: String? =
                    if (_stmt.isNull(_columnIndexOfEventGeoAddress)) null else _stmt.getText(_columnIndexOfEventGeoAddress)
                val _tmpEventOcrAddress: String? =
                    if (_stmt.isNull(_columnIndexOfEventOcrAddress)) null else _stmt.getText(_columnIndexOfEventOcrAddress)
                val _tmpEventLocationSource: String? =
                    if (_stmt.isNull(_columnIndexOfEventLocationSource)) null
                    else _stmt.getText(_columnIndexOfEventLocationSource)
                val _tmpEventLocationSemantic: String? =
                    if (_stmt.isNull(_columnIndexOfEventLocationSemantic)) null
                    else _stmt.getText(_columnIndexOfEventLocationSemantic)
                val _tmpReceiptPurchaseAddress: String? =
                    if (_stmt.isNull(_columnIndexOfReceiptPurchaseAddress)) null
                    else _stmt.getText(_columnIndexOfReceiptPurchaseAddress)
                val _tmpReceiptUseAddress: String? =
                    if (_stmt.isNull(_columnIndexOfReceiptUseAddress)) null
                    else _stmt.getText(_columnIndexOfReceiptUseAddress)
                val _tmpRelatedReceiptAddress: String? =
                    if (_stmt.isNull(_columnIndexOfRelatedReceiptAddress)) null
                    else _stmt.getText(_columnIndexOfRelatedReceiptAddress)
                val _tmpContextSource: String? =
                    if (_stmt.isNull(_columnIndexOfContextSource)) null else _stmt.getText(_columnIndexOfContextSource)
                val _tmpEventAt: Long? =
                    if (_stmt.isNull(_columnIndexOfEventAt)) null else _stmt.getLong(_columnIndexOfEventAt)
                val _tmpSourceRelativePath: String = _stmt.getText(_columnIndexOfSourceRelativePath)
                // Arguments are positional, so their order must follow the JournalSourceRow
                // constructor, not the column read order above. For example, materialDocumentDate
                // is read right after captureTimeSource but is passed in the slot after
                // contextSource, just before eventAt. Inserting or reordering a column means
                // checking both lists against each other.
                val _item = JournalSourceRow(
                    _tmpMediaId, _tmpReceiptId, _tmpUri, _tmpDisplayName,
                    _tmpKind, _tmpSizeBytes, _tmpMaterialType, _tmpImageCategory, _tmpReceiptDate, _tmpAmountMinor,
                    _tmpCurrency, _tmpVendor, _tmpSubject, _tmpPaymentMethod, _tmpReviewState, _tmpSourceCreatedAt,
                    _tmpDiscoveredAt, _tmpExifTakenAt, _tmpCaptureTimeSource, _tmpFileCreatedAt, _tmpFileModifiedAt,
                    _tmpExifLatitude, _tmpExifLongitude, _tmpDuplicateOriginalMediaId,
                    _tmpDuplicateOriginalExifTakenAt, _tmpDuplicateOriginalCaptureTimeSource,
                    _tmpDuplicateOriginalExifLatitude, _tmpDuplicateOriginalExifLongitude,
                    _tmpDuplicateOriginalGeoCity, _tmpDuplicateOriginalGeoAddress,
                    _tmpDuplicateOriginalLocationSource, _tmpDuplicateOriginalLocationSemantic, _tmpProjectId,
                    _tmpProjectName, _tmpCustomerId, _tmpCustomerName, _tmpEventId, _tmpJournalId,
                    _tmpActivityContent, _tmpJournalType, _tmpLocation, _tmpSourceReceiptId, _tmpRelationType,
                    _tmpContextConfirmedDate, _tmpAssociationCount, _tmpDocumentType, _tmpBusinessCategoryCode,
                    _tmpExtractedText, _tmpLocalVisualLabels, _tmpTimestampWatermarkLikely, _tmpWatermarkVerified,
                    _tmpWatermarkRawText, _tmpWatermarkDateText, _tmpWatermarkTimeText, _tmpWatermarkLocationText,
                    _tmpWatermarkResolvedLocation, _tmpDuplicateState, _tmpDuplicateGroupKey,
                    _tmpSemanticAnalysisPending, _tmpPipelineSourceType, _tmpPipelineSourceDate,
                    _tmpPipelineSourceDateSource, _tmpPipelineGeoCity, _tmpPipelineGeoAddress,
                    _tmpPipelineOcrAddress, _tmpPipelineLocationSource, _tmpPipelineLocationSemantic,
                    _tmpEventGeoCity, _tmpEventGeoAddress, _tmpEventOcrAddress, _tmpEventLocationSource,
                    _tmpEventLocationSemantic, _tmpReceiptPurchaseAddress, _tmpReceiptUseAddress,
                    _tmpRelatedReceiptAddress, _tmpContextSource, _tmpMaterialDocumentDate, _tmpEventAt,
                    _tmpSourceRelativePath,
                )
                // Items are appended in step order, so the returned list preserves the query's
                // ordering.
                _result.add(_item)
            }
            // Returning from inside try still runs the finally block, so the statement is closed
            // before the list reaches the caller.
            return _result
        } finally {
            _stmt.close()
        }
    }
}
