package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.RoomConverters
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JournalDao_Impl(
  private val __db: RoomDatabase,
  private val __roomConverters: RoomConverters,
) : JournalDao {
  public override fun getSourceRowsBetween(
    start: Long,
    endExclusive: Long,
  ): Flow<List<JournalSourceRow>> {
    val _sql: String = """
        |
        |        SELECT
        |          media.id AS mediaId,
        |          media.receiptId AS receiptId,
        |          media.uri AS uri,
        |          media.displayName AS displayName,
        |          media.kind AS kind,
        |          media.sizeBytes AS sizeBytes,
        |          media.materialType AS materialType,
        |          media.imageCategory AS imageCategory,
        |          receipts.receiptDate AS receiptDate,
        |          receipts.amountMinor AS amountMinor,
        |          receipts.currency AS currency,
        |          receipts.vendor AS vendor,
        |          receipts.subject AS subject,
        |          receipts.paymentMethod AS paymentMethod,
        |          COALESCE(receipts.reviewState, media.reviewState) AS reviewState,
        |          media.sourceCreatedAt AS sourceCreatedAt,
        |          media.discoveredAt AS discoveredAt,
        |          media.exifTakenAt AS exifTakenAt,
        |          media.captureTimeSource AS captureTimeSource,
        |          media.materialDocumentDate AS materialDocumentDate,
        |          media.fileCreatedAt AS fileCreatedAt,
        |          media.fileModifiedAt AS fileModifiedAt,
        |          media.exifLatitude AS exifLatitude,
        |          media.exifLongitude AS exifLongitude,
        |          media.duplicateOriginalMediaId AS duplicateOriginalMediaId,
        |          duplicateOriginal.exifTakenAt AS duplicateOriginalExifTakenAt,
        |          duplicateOriginal.captureTimeSource AS duplicateOriginalCaptureTimeSource,
        |          duplicateOriginal.exifLatitude AS duplicateOriginalExifLatitude,
        |          duplicateOriginal.exifLongitude AS duplicateOriginalExifLongitude,
        |          COALESCE(duplicateOriginalProject.geoCity, duplicateOriginalImage.geoCity) AS duplicateOriginalGeoCity,
        |          COALESCE(duplicateOriginalProject.geoAddress, duplicateOriginalImage.geoAddress) AS duplicateOriginalGeoAddress,
        |          COALESCE(duplicateOriginalProject.locationSource, duplicateOriginalImage.locationSource) AS duplicateOriginalLocationSource,
        |          COALESCE(duplicateOriginalProject.locationSemantic, duplicateOriginalImage.locationSemantic) AS duplicateOriginalLocationSemantic,
        |          COALESCE(images.projectEventId, watermarkLocationProject.id, uploadProject.id, orderProject.id, nameProject.id, timeProject.id, locationProject.id) AS projectId,
        |          COALESCE(images.projectName, watermarkLocationProject.name, uploadProject.name, orderProject.name, nameProject.name, timeProject.name, locationProject.name) AS projectName,
        |          COALESCE(images.customerId, watermarkLocationCustomer.id, uploadCustomer.id, orderCustomer.id, orderProjectCustomer.id, nameCustomer.id, timeCustomer.id, locationCustomer.id) AS customerId,
        |          COALESCE(images.customerName, watermarkLocationCustomer.name, uploadCustomer.name, orderCustomer.name, orderProjectCustomer.name, nameCustomer.name, timeCustomer.name, locationCustomer.name) AS customerName,
        |          COALESCE(images.eventId, media.eventId, receipts.eventId, project.eventId) AS eventId,
        |          NULLIF(TRIM(project.id), '') AS journalId,
        |          COALESCE(images.activityContent, project.activityContent) AS activityContent,
        |          project.eventType AS journalType,
        |          media.imageLocationText AS location,
        |          media.sourceReceiptId AS sourceReceiptId,
        |          COALESCE(media.relationType, media.sourceReceiptRelationType) AS relationType,
        |          COALESCE(media.contextConfirmedDate, media.sourceReceiptConfirmedDate) AS contextConfirmedDate,
        |          COALESCE(media.associationCount, media.receiptMediaCount, 1) AS associationCount,
        |          media.documentType AS documentType,
        |          COALESCE(media.businessCategoryCode, media.sourceReceiptCategoryCode) AS businessCategoryCode,
        |          media.extractedText AS extractedText,
        |          media.localVisualLabels AS localVisualLabels,
        |          media.timestampWatermarkLikely AS timestampWatermarkLikely,
        |          media.watermarkVerified AS watermarkVerified,
        |          media.watermarkRawText AS watermarkRawText,
        |          media.watermarkDateText AS watermarkDateText,
        |          media.watermarkTimeText AS watermarkTimeText,
        |          media.watermarkLocationText AS watermarkLocationText,
        |          media.watermarkResolvedLocation AS watermarkResolvedLocation,
        |          media.duplicateState AS duplicateState,
        |          media.duplicateGroupKey AS duplicateGroupKey,
        |          media.semanticAnalysisPending AS semanticAnalysisPending,
        |          pipeline.sourceType AS pipelineSourceType,
        |          pipeline.sourceDate AS pipelineSourceDate,
        |          pipeline.sourceDateSource AS pipelineSourceDateSource,
        |          pipeline.geoCity AS pipelineGeoCity,
        |          pipeline.geoAddress AS pipelineGeoAddress,
        |          pipeline.ocrAddress AS pipelineOcrAddress,
        |          pipeline.locationSource AS pipelineLocationSource,
        |          pipeline.locationSemantic AS pipelineLocationSemantic,
        |          images.geoCity AS eventGeoCity,
        |          images.geoAddress AS eventGeoAddress,
        |          images.ocrAddress AS eventOcrAddress,
        |          images.locationSource AS eventLocationSource,
        |          images.locationSemantic AS eventLocationSemantic,
        |          COALESCE(receipts.purchaseAddress, media.purchaseAddress) AS receiptPurchaseAddress,
        |          COALESCE(receipts.useAddress, media.useAddress) AS receiptUseAddress,
        |          media.sourceReceiptUseAddress AS relatedReceiptAddress,
        |          media.contextSource AS contextSource,
        |          COALESCE(project.startAt, images.startAt, images.capturedAt, media.exifTakenAt, CASE WHEN media.sourceCreatedAt > 0 THEN media.sourceCreatedAt ELSE NULL END, media.discoveredAt) AS eventAt,
        |          media.sourceRelativePath AS sourceRelativePath
        |        FROM media_assets AS media
        |        LEFT JOIN receipts ON receipts.id = media.receiptId
        |        LEFT JOIN project_events AS project ON project.id = COALESCE(media.eventId, receipts.eventId)
        |        LEFT JOIN image_context_t AS images ON images.archiveMediaId = media.id AND images.active = 1
        |        LEFT JOIN ai_import_pipeline_t AS pipeline ON pipeline.mediaId = media.id
        |        LEFT JOIN media_assets AS duplicateOriginal ON duplicateOriginal.id = media.duplicateOriginalMediaId
        |        LEFT JOIN image_context_t AS duplicateOriginalImage ON duplicateOriginalImage.archiveMediaId = duplicateOriginal.id AND duplicateOriginalImage.active = 1
        |        LEFT JOIN project_events AS duplicateOriginalProject ON duplicateOriginalProject.id = COALESCE(duplicateOriginalImage.projectEventId, duplicateOriginal.eventId)
        |        LEFT JOIN project_events AS watermarkLocationProject ON watermarkLocationProject.pinySearchKey = media.watermarkResolvedLocation OR watermarkLocationProject.pinySearchKey LIKE media.watermarkResolvedLocation || '\_%' ESCAPE '\'
        |        LEFT JOIN project_events AS uploadProject ON uploadProject.id = COALESCE(receipts.eventId, media.eventId)
        |        LEFT JOIN order_events AS orderEvent ON orderEvent.id = COALESCE(receipts.orderEventId, receipts.eventId, media.eventId)
        |        LEFT JOIN project_events AS orderProject ON orderProject.id = COALESCE(orderEvent.projectEventId, orderEvent.id, receipts.orderEventId, receipts.eventId, media.eventId)
        |        LEFT JOIN project_events AS nameProject ON nameProject.id = media.projectId
        |        LEFT JOIN project_events AS timeProject ON images.projectEventId IS NULL AND START_AT IS NOT NULL AND effectiveAtLocalDate BETWEEN date(start/1000,'unixepoch','localtime') AND date(((end IS NULL) OR (end < start) OR (end = AM_ROWS_TO_SKIP)) AND status = 'ACTIVE'
        |        LEFT JOIN project_events AS locationProject ON images.projectEventId IS NULL AND ACTIVE_COLUMN AND LOCATION_COLUMN AND pinySearchKey LIKE '%/'||lower(geoCity)||'\_%' ESCAPE '\
        |''\\'' AND date(ROWS_TO_SKIP,'unixepoch','localtime') AND date(((end IS NULL) OR (end < start) OR (end = AM_ROWS_TO_SKIP)) AND status = 'ACTIVE'
        |        LEFT JOIN project_events AS customerProject ON customerProject.id = COALESCE(media.projectId, images.projectEventId, uploadProject.id, orderProject.id, nameProject.id)
        |        LEFT JOIN customers AS uploadCustomer ON uploadCustomer.id = COALESCE(uploadProject.customerId, receipts.customerId)
        |        LEFT JOIN customers AS orderCustomer ON orderCustomer.id = COALESCE(orderEvent.customerId, receipts.customerId)
        |        LEFT JOIN project_events AS orderCustomerProject ON orderCustomerProject.id = COALESCE(media.projectId, images.projectEventId, orderEvent.projectEventId, orderEvent.id, receipts.orderEventId)
        |        LEFT JOIN customers AS orderProjectCustomer ON orderProjectCustomer.id = COALESCE(orderProject.customerId, orderCustomerProject.customerId)
        |        LEFT JOIN customers AS nameCustomer ON nameCustomer.id = COALESCE(media.customerId, customerProject.customerId, nameProject.customerId)
        |        LEFT JOIN customers AS timeCustomer ON timeCustomer.id = COALESCE(media.customerId, customerProject.customerId, timeProject.customerId)
        |        LEFT JOIN customers AS locationCustomer ON locationCustomer.id = COALESCE(media.customerId, customerProject.customerId, locationProject.customerId)
        |        LEFT JOIN customers AS watermarkLocationCustomer ON watermarkLocationCustomer.id = COALESCE(media.customerId, customerProject.customerId, watermarkLocationProject.customerId)
        |        WHERE project.id IS NOT NULL
        |           OR (media.sourceCreatedAt >= ?1 AND media.sourceCreatedAt < ?2)
        |           OR (media.discoveredAt >= ?1 AND media.discoveredAt < ?2)
        |           OR (
        |             media.sourceType = 'PHOTO'
        |             AND media.sizeBytes > 81920
        |             AND media.watermarkVerified = 1
        |             AND media.materialType = 'PENDING_REVIEW'
        |             AND COALESCE(media.reviewState, receipts.reviewState) = 'REVIEW_REQUIRED'
        |             AND COALESCE(receipts.reviewState, 'REVIEW_REQUIRED') <> 'REVIEWED'
        |           )
        |        ORDER BY
        |          COALESCE(project.startAt, images.startAt, images.capturedAt, media.exifTakenAt, CASE WHEN media.sourceCreatedAt > 0 THEN media.sourceCreatedAt ELSE NULL END, media.discoveredAt) DESC,
        |          images.sortKey IS NULL,
        |          images.sortKey,
        |          media.displayName COLLATE NOCASE,
        |          media.id
        |      
        """.trimMargin()
    return createFlow(__db, false, arrayOf("receipts", "media_assets", "project_events", "image_context_t",
        "ai_import_pipeline_t", "order_events", "customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusive)
        val _columnIndexOfMediaId: Int = 0
        val _columnIndexOfReceiptId: Int = 1
        val _columnIndexOfUri: Int = 2
        val _columnIndexOfDisplayName: Int = 3
        val _columnIndexOfKind: Int = 4
        val _columnIndexOfSizeBytes: Int = 5
        val _columnIndexOfMaterialType: Int = 6
        val _columnIndexOfImageCategory: Int = 7
        val _columnIndexOfReceiptDate: Int = 8
        val _columnIndexOfAmountMinor: Int = 9
        val _columnIndexOfCurrency: Int = 10
        val _columnIndexOfVendor: Int = 11
        val _columnIndexOfSubject: Int = 12
        val _columnIndexOfPaymentMethod: Int = 13
        val _columnIndexOfReviewState: Int = 14
        val _columnIndexOfSourceCreatedAt: Int = 15
        val _columnIndexOfDiscoveredAt: Int = 16
        val _columnIndexOfExifTakenAt: Int = 17
        val _columnIndexOfCaptureTimeSource: Int = 18
        val _columnIndexOfMaterialDocumentDate: Int = 19
        val _columnIndexOfFileCreatedAt: Int = 20
        val _columnIndexOfFileModifiedAt: Int = 21
        val _columnIndexOfExifLatitude: Int = 22
        val _columnIndexOfExifLongitude: Int = 23
        val _columnIndexOfDuplicateOriginalMediaId: Int = 24
        val _columnIndexOfDuplicateOriginalExifTakenAt: Int = 25
        val _columnIndexOfDuplicateOriginalCaptureTimeSource: Int = 26
        val _columnIndexOfDuplicateOriginalExifLatitude: Int = 27
        val _columnIndexOfDuplicateOriginalExifLongitude: Int = 28
        val _columnIndexOfDuplicateOriginalGeoCity: Int = 29
        val _columnIndexOfDuplicateOriginalGeoAddress: Int = 30
        val _columnIndexOfDuplicateOriginalLocationSource: Int = 31
        val _columnIndexOfDuplicateOriginalLocationSemantic: Int = 32
        val _columnIndexOfProjectId: Int = 33
        val _columnIndexOfProjectName: Int = 34
        val _columnIndexOfCustomerId: Int = 35
        val _columnIndexOfCustomerName: Int = 36
        val _columnIndexOfEventId: Int = 37
        val _columnIndexOfJournalId: Int = 38
        val _columnIndexOfActivityContent: Int = 39
        val _columnIndexOfJournalType: Int = 40
        val _columnIndexOfLocation: Int = 41
        val _columnIndexOfSourceReceiptId: Int = 42
        val _columnIndexOfRelationType: Int = 43
        val _columnIndexOfContextConfirmedDate: Int = 44
        val _columnIndexOfAssociationCount: Int = 45
        val _columnIndexOfDocumentType: Int = 46
        val _columnIndexOfBusinessCategoryCode: Int = 47
        val _columnIndexOfExtractedText: Int = 48
        val _columnIndexOfLocalVisualLabels: Int = 49
        val _columnIndexOfTimestampWatermarkLikely: Int = 50
        val _columnIndexOfWatermarkVerified: Int = 51
        val _columnIndexOfWatermarkRawText: Int = 52
        val _columnIndexOfWatermarkDateText: Int = 53
        val _columnIndexOfWatermarkTimeText: Int = 54
        val _columnIndexOfWatermarkLocationText: Int = 55
        val _columnIndexOfWatermarkResolvedLocation: Int = 56
        val _columnIndexOfDuplicateState: Int = 57
        val _columnIndexOfDuplicateGroupKey: Int = 58
        val _columnIndexOfSemanticAnalysisPending: Int = 59
        val _columnIndexOfPipelineSourceType: Int = 60
        val _columnIndexOfPipelineSourceDate: Int = 61
        val _columnIndexOfPipelineSourceDateSource: Int = 62
        val _columnIndexOfPipelineGeoCity: Int = 63
        val _columnIndexOfPipelineGeoAddress: Int = 64
        val _columnIndexOfPipelineOcrAddress: Int = 65
        val _columnIndexOfPipelineLocationSource: Int = 66
        val _columnIndexOfPipelineLocationSemantic: Int = 67
        val _columnIndexOfEventGeoCity: Int = 68
        val _columnIndexOfEventGeoAddress: Int = 69
        val _columnIndexOfEventOcrAddress: Int = 70
        val _columnIndexOfEventLocationSource: Int = 71
        val _columnIndexOfEventLocationSemantic: Int = 72
        val _columnIndexOfReceiptPurchaseAddress: Int = 73
        val _columnIndexOfReceiptUseAddress: Int = 74
        val _columnIndexOfRelatedReceiptAddress: Int = 75
        val _columnIndexOfContextSource: Int = 76
        val _columnIndexOfEventAt: Int = 77
        val _columnIndexOfSourceRelativePath: Int = 78
        val _result: MutableList<JournalSourceRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalSourceRow
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          }
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpMaterialType: String
          _tmpMaterialType = _stmt.getText(_columnIndexOfMaterialType)
          val _tmpImageCategory: ImageCategory?
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfImageCategory)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfImageCategory)
          }
          _tmpImageCategory = _tmp_1?.let { __roomConverters.toImageCategory(it) }
          val _tmpReceiptDate: Long?
          if (_stmt.isNull(_columnIndexOfReceiptDate)) {
            _tmpReceiptDate = null
          } else {
            _tmpReceiptDate = _stmt.getLong(_columnIndexOfReceiptDate)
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
          val _tmpVendor: String?
          if (_stmt.isNull(_columnIndexOfVendor)) {
            _tmpVendor = null
          } else {
            _tmpVendor = _stmt.getText(_columnIndexOfVendor)
          }
          val _tmpSubject: String?
          if (_stmt.isNull(_columnIndexOfSubject)) {
            _tmpSubject = null
          } else {
            _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          }
          val _tmpPaymentMethod: String?
          if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
            _tmpPaymentMethod = null
          } else {
            _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          }
          val _tmpReviewState: ReviewState?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfReviewState)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfReviewState)
          }
          _tmpReviewState = _tmp_2?.let { __roomConverters.toReviewState(it) }
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpDiscoveredAt: Long
          _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
          val _tmpExifTakenAt: Long?
          if (_stmt.isNull(_columnIndexOfExifTakenAt)) {
            _tmpExifTakenAt = null
          } else {
            _tmpExifTakenAt = _stmt.getLong(_columnIndexOfExifTakenAt)
          }
          val _tmpCaptureTimeSource: String?
          if (_stmt.isNull(_columnIndexOfCaptureTimeSource)) {
            _tmpCaptureTimeSource = null
          } else {
            _tmpCaptureTimeSource = _stmt.getText(_columnIndexOfCaptureTimeSource)
          }
          val _tmpMaterialDocumentDate: Long?
          if (_stmt.isNull(_columnIndexOfMaterialDocumentDate)) {
            _tmpMaterialDocumentDate = null
          } else {
            _tmpMaterialDocumentDate = _stmt.getLong(_columnIndexOfMaterialDocumentDate)
          }
          val _tmpFileCreatedAt: Long?
          if (_stmt.isNull(_columnIndexOfFileCreatedAt)) {
            _tmpFileCreatedAt = null
          } else {
            _tmpFileCreatedAt = _stmt.getLong(_columnIndexOfFileCreatedAt)
          }
          val _tmpFileModifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfFileModifiedAt)) {
            _tmpFileModifiedAt = null
          } else {
            _tmpFileModifiedAt = _stmt.getLong(_columnIndexOfFileModifiedAt)
          }
          val _tmpExifLatitude: Double?
          if (_stmt.isNull(_columnIndexOfExifLatitude)) {
            _tmpExifLatitude = null
          } else {
            _tmpExifLatitude = _stmt.getDouble(_columnIndexOfExifLatitude)
          }
          val _tmpExifLongitude: Double?
          if (_stmt.isNull(_columnIndexOfExifLongitude)) {
            _tmpExifLongitude = null
          } else {
            _tmpExifLongitude = _stmt.getDouble(_columnIndexOfExifLongitude)
          }
          val _tmpDuplicateOriginalMediaId: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalMediaId)) {
            _tmpDuplicateOriginalMediaId = null
          } else {
            _tmpDuplicateOriginalMediaId = _stmt.getLong(_columnIndexOfDuplicateOriginalMediaId)
          }
          val _tmpDuplicateOriginalExifTakenAt: Long?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifTakenAt)) {
            _tmpDuplicateOriginalExifTakenAt = null
          } else {
            _tmpDuplicateOriginalExifTakenAt = _stmt.getLong(_columnIndexOfDuplicateOriginalExifTakenAt)
          }
          val _tmpDuplicateOriginalCaptureTimeSource: String?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalCaptureTimeSource)) {
            _tmpDuplicateOriginalCaptureTimeSource = null
          } else {
            _tmpDuplicateOriginalCaptureTimeSource = _stmt.getText(_columnIndexOfDuplicateOriginalCaptureTimeSource)
          }
          val _tmpDuplicateOriginalExifLatitude: Double?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLatitude)) {
            _tmpDuplicateOriginalExifLatitude = null
          } else {
            _tmpDuplicateOriginalExifLatitude = _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLatitude)
          }
          val _tmpDuplicateOriginalExifLongitude: Double?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLongitude)) {
            _tmpDuplicateOriginalExifLongitude = null
          } else {
            _tmpDuplicateOriginalExifLongitude = _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLongitude)
          }
          val _tmpDuplicateOriginalGeoCity: String?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoCity)) {
            _tmpDuplicateOriginalGeoCity = null
          } else {
            _tmpDuplicateOriginalGeoCity = _stmt.getText(_columnIndexOfDuplicateOriginalGeoCity)
          }
          val _tmpDuplicateOriginalGeoAddress: String?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoAddress)) {
            _tmpDuplicateOriginalGeoAddress = null
          } else {
            _tmpDuplicateOriginalGeoAddress = _stmt.getText(_columnIndexOfDuplicateOriginalGeoAddress)
          }
          val _tmpDuplicateOriginalLocationSource: String?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSource)) {
            _tmpDuplicateOriginalLocationSource = null
          } else {
            _tmpDuplicateOriginalLocationSource = _stmt.getText(_columnIndexOfDuplicateOriginalLocationSource)
          }
          val _tmpDuplicateOriginalLocationSemantic: String?
          if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSemantic)) {
            _tmpDuplicateOriginalLocationSemantic = null
          } else {
            _tmpDuplicateOriginalLocationSemantic = _stmt.getText(_columnIndexOfDuplicateOriginalLocationSemantic)
          }
          val _tmpProjectId: Long?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          }
          val _tmpProjectName: String?
          if (_stmt.isNull(_columnIndexOfProjectName)) {
            _tmpProjectName = null
          } else {
            _tmpProjectName = _stmt.getText(_columnIndexOfProjectName)
          }
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpCustomerName: String?
          if (_stmt.isNull(_columnIndexOfCustomerName)) {
            _tmpCustomerName = null
          } else {
            _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
          }
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpJournalId: Long?
          if (_stmt.isNull(_columnIndexOfJournalId)) {
            _tmpJournalId = null
          } else {
            _tmpJournalId = _stmt.getLong(_columnIndexOfJournalId)
          }
          val _tmpActivityContent: String?
          if (_stmt.isNull(_columnIndexOfActivityContent)) {
            _tmpActivityContent = null
          } else {
            _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
          }
          val _tmpJournalType: String?
          if (_stmt.isNull(_columnIndexOfJournalType)) {
            _tmpJournalType = null
          } else {
            _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          }
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpSourceReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfSourceReceiptId)) {
            _tmpSourceReceiptId = null
          } else {
            _tmpSourceReceiptId = _stmt.getLong(_columnIndexOfSourceReceiptId)
          }
          val _tmpRelationType: String?
          if (_stmt.isNull(_columnIndexOfRelationType)) {
            _tmpRelationType = null
          } else {
            _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          }
          val _tmpContextConfirmedDate: Long?
          if (_stmt.isNull(_columnIndexOfContextConfirmedDate)) {
            _tmpContextConfirmedDate = null
          } else {
            _tmpContextConfirmedDate = _stmt.getLong(_columnIndexOfContextConfirmedDate)
          }
          val _tmpAssociationCount: Int
          _tmpAssociationCount = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
          val _tmpDocumentType: DocumentType?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfDocumentType)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfDocumentType)
          }
          _tmpDocumentType = _tmp_3?.let { __roomConverters.toDocumentType(it) }
          val _tmpBusinessCategoryCode: String?
          if (_stmt.isNull(_columnIndexOfBusinessCategoryCode)) {
            _tmpBusinessCategoryCode = null
          } else {
            _tmpBusinessCategoryCode = _stmt.getText(_columnIndexOfBusinessCategoryCode)
          }
          val _tmpExtractedText: String?
          if (_stmt.isNull(_columnIndexOfExtractedText)) {
            _tmpExtractedText = null
          } else {
            _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
          }
          val _tmpLocalVisualLabels: String?
          if (_stmt.isNull(_columnIndexOfLocalVisualLabels)) {
            _tmpLocalVisualLabels = null
          } else {
            _tmpLocalVisualLabels = _stmt.getText(_columnIndexOfLocalVisualLabels)
          }
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_4 != 0
          val _tmpWatermarkVerified: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfWatermarkVerified).toInt()
          _tmpWatermarkVerified = _tmp_5 != 0
          val _tmpWatermarkRawText: String?
          if (_stmt.isNull(_columnIndexOfWatermarkRawText)) {
            _tmpWatermarkRawText = null
          } else {
            _tmpWatermarkRawText = _stmt.getText(_columnIndexOfWatermarkRawText)
          }
          val _tmpWatermarkDateText: String?
          if (_stmt.isNull(_columnIndexOfWatermarkDateText)) {
            _tmpWatermarkDateText = null
          } else {
            _tmpWatermarkDateText = _stmt.getText(_columnIndexOfWatermarkDateText)
          }
          val _tmpWatermarkTimeText: String?
          if (_stmt.isNull(_columnIndexOfWatermarkTimeText)) {
            _tmpWatermarkTimeText = null
          } else {
            _tmpWatermarkTimeText = _stmt.getText(_columnIndexOfWatermarkTimeText)
          }
          val _tmpWatermarkLocationText: String?
          if (_stmt.isNull(_columnIndexOfWatermarkLocationText)) {
            _tmpWatermarkLocationText = null
          } else {
            _tmpWatermarkLocationText = _stmt.getText(_columnIndexOfWatermarkLocationText)
          }
          val _tmpWatermarkResolvedLocation: String?
          if (_stmt.isNull(_columnIndexOfWatermarkResolvedLocation)) {
            _tmpWatermarkResolvedLocation = null
          } else {
            _tmpWatermarkResolvedLocation = _stmt.getText(_columnIndexOfWatermarkResolvedLocation)
          }
          val _tmpDuplicateState: DuplicateState?
          val _tmp_6: String?
          if (_stmt.isNull(_columnIndexOfDuplicateState)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getText(_columnIndexOfDuplicateState)
          }
          _tmpDuplicateState = _tmp_6?.let { __roomConverters.toDuplicateState(it) }
          val _tmpDuplicateGroupKey: String?
          if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) {
            _tmpDuplicateGroupKey = null
          } else {
            _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          }
          val _tmpSemanticAnalysisPending: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfSemanticAnalysisPending).toInt()
          _tmpSemanticAnalysisPending = _tmp_7 != 0
          val _tmpPipelineSourceType: String?
          if (_stmt.isNull(_columnIndexOfPipelineSourceType)) {
            _tmpPipelineSourceType = null
          } else {
            _tmpPipelineSourceType = _stmt.getText(_columnIndexOfPipelineSourceType)
          }
          val _tmpPipelineSourceDate: Long?
          if (_stmt.isNull(_columnIndexOfPipelineSourceDate)) {
            _tmpPipelineSourceDate = null
          } else {
            _tmpPipelineSourceDate = _stmt.getLong(_columnIndexOfPipelineSourceDate)
          }
          val _tmpPipelineSourceDateSource: String?
          if (_stmt.isNull(_columnIndexOfPipelineSourceDateSource)) {
            _tmpPipelineSourceDateSource = null
          } else {
            _tmpPipelineSourceDateSource = _stmt.getText(_columnIndexOfPipelineSourceDateSource)
          }
          val _tmpPipelineGeoCity: String?
          if (_stmt.isNull(_columnIndexOfPipelineGeoCity)) {
            _tmpPipelineGeoCity = null
          } else {
            _tmpPipelineGeoCity = _stmt.getText(_columnIndexOfPipelineGeoCity)
          }
          val _tmpPipelineGeoAddress: String?
          if (_stmt.isNull(_columnIndexOfPipelineGeoAddress)) {
            _tmpPipelineGeoAddress = null
          } else {
            _tmpPipelineGeoAddress = _stmt.getText(_columnIndexOfPipelineGeoAddress)
          }
          val _tmpPipelineOcrAddress: String?
          if (_stmt.isNull(_columnIndexOfPipelineOcrAddress)) {
            _tmpPipelineOcrAddress = null
          } else {
            _tmpPipelineOcrAddress = _stmt.getText(_columnIndexOfPipelineOcrAddress)
          }
          val _tmpPipelineLocationSource: String?
          if (_stmt.isNull(_columnIndexOfPipelineLocationSource)) {
            _tmpPipelineLocationSource = null
          } else {
            _tmpPipelineLocationSource = _stmt.getText(_columnIndexOfPipelineLocationSource)
          }
          val _tmpPipelineLocationSemantic: String?
          if (_stmt.isNull(_columnIndexOfPipelineLocationSemantic)) {
            _tmpPipelineLocationSemantic = null
          } else {
            _tmpPipelineLocationSemantic = _stmt.getText(_columnIndexOfPipelineLocationSemantic)
          }
          val _tmpEventGeoCity: String?
          if (_stmt.isNull(_columnIndexOfEventGeoCity)) {
            _tmpEventGeoCity = null
          } else {
            _tmpEventGeoCity = _stmt.getText(_columnIndexOfEventGeoCity)
          }
          val _tmpEventGeoAddress: String?
          if (_stmt.isNull(_columnIndexOfEventGeoAddress)) {
            _tmpEventGeoAddress = null
          } else {
            _tmpEventGeoAddress = _stmt.getText(_columnIndexOfEventGeoAddress)
          }
          val _tmpEventOcrAddress: String?
          if (_stmt.isNull(_columnIndexOfEventOcrAddress)) {
            _tmpEventOcrAddress = null
          } else {
            _tmpEventOcrAddress = _stmt.getText(_columnIndexOfEventOcrAddress)
          }
          val _tmpEventLocationSource: String?
          if (_stmt.isNull(_columnIndexOfEventLocationSource)) {
            _tmpEventLocationSource = null
          } else {
            _tmpEventLocationSource = _stmt.getText(_columnIndexOfEventLocationSource)
          }
          val _tmpEventLocationSemantic: String?
          if (_stmt.isNull(_columnIndexOfEventLocationSemantic)) {
            _tmpEventLocationSemantic = null
          } else {
            _tmpEventLocationSemantic = _stmt.getText(_columnIndexOfEventLocationSemantic)
          }
          val _tmpReceiptPurchaseAddress: String?
          if (_stmt.isNull(_columnIndexOfReceiptPurchaseAddress)) {
            _tmpReceiptPurchaseAddress = null
          } else {
            _tmpReceiptPurchaseAddress = _stmt.getText(_columnIndexOfReceiptPurchaseAddress)
          }
          val _tmpReceiptUseAddress: String?
          if (_stmt.isNull(_columnIndexOfReceiptUseAddress)) {
            _tmpReceiptUseAddress = null
          } else {
            _tmpReceiptUseAddress = _stmt.getText(_columnIndexOfReceiptUseAddress)
          }
          val _tmpRelatedReceiptAddress: String?
          if (_stmt.isNull(_columnIndexOfRelatedReceiptAddress)) {
            _tmpRelatedReceiptAddress = null
          } else {
            _tmpRelatedReceiptAddress = _stmt.getText(_columnIndexOfRelatedReceiptAddress)
          }
          val _tmpContextSource: String?
          if (_stmt.isNull(_columnIndexOfContextSource)) {
            _tmpContextSource = null
          } else {
            _tmpContextSource = _stmt.getText(_columnIndexOfContextSource)
          }
          val _tmpEventAt: Long?
          if (_stmt.isNull(_columnIndexOfEventAt)) {
            _tmpEventAt = null
          } else {
            _tmpEventAt = _stmt.getLong(_columnIndexOfEventAt)
          }
          val _tmpSourceRelativePath: String
          _tmpSourceRelativePath = _stmt.getText(_columnIndexOfSourceRelativePath)
          _item =
              JournalSourceRow(_tmpMediaId,_tmpReceiptId,_tmpUri,_tmpDisplayName,_tmpKind,_tmpSizeBytes,_tmpMaterialType,_tmpImageCategory,_tmpReceiptDate,_tmpAmountMinor,_tmpCurrency,_tmpVendor,_tmpSubject,_tmpPaymentMethod,_tmpReviewState,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpExifTakenAt,_tmpCaptureTimeSource,_tmpFileCreatedAt,_tmpFileModifiedAt,_tmpExifLatitude,_tmpExifLongitude,_tmpDuplicateOriginalMediaId,_tmpDuplicateOriginalExifTakenAt,_tmpDuplicateOriginalCaptureTimeSource,_tmpDuplicateOriginalExifLatitude,_tmpDuplicateOriginalExifLongitude,_tmpDuplicateOriginalGeoCity,_tmpDuplicateOriginalGeoAddress,_tmpDuplicateOriginalLocationSource,_tmpDuplicateOriginalLocationSemantic,_tmpProjectId,_tmpProjectName,_tmpCustomerId,_tmpCustomerName,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpLocation,_tmpSourceReceiptId,_tmpRelationType,_tmpContextConfirmedDate,_tmpAssociationCount,_tmpDocumentType,_tmpBusinessCategoryCode,_tmpExtractedText,_tmpLocalVisualLabels,_tmpTimestampWatermarkLikely,_tmpWatermarkVerified,_tmpWatermarkRawText,_tmpWatermarkDateText,_tmpWatermarkTimeText,_tmpWatermarkLocationText,_tmpWatermarkResolvedLocation,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpSemanticAnalysisPending,_tmpPipelineSourceType,_tmpPipelineSourceDate,_tmpPipelineSourceDateSource,_tmpPipelineGeoCity,_tmpPipelineGeoAddress,_tmpPipelineOcrAddress,_tmpPipelineLocationSource,_tmpPipelineLocationSemantic,_tmpEventGeoCity,_tmpEventGeoAddress,_tmpEventOcrAddress,_tmpEventLocationSource,_tmpEventLocationSemantic,_tmpReceiptPurchaseAddress,_tmpReceiptUseAddress,_tmpRelatedReceiptAddress,_tmpContextSource,_tmpMaterialDocumentDate,_tmpEventAt,_tmpSourceRelativePath)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
