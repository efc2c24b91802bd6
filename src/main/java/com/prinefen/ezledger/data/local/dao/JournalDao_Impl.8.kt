package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.FlowUtil
import com.prinefen.ezledger.data.local.JournalSourceRow
import kotlinx.coroutines.flow.Flow

/**
 * Backs JournalDao with a single observable query and passes the open connection to a helper that
 * binds the bounds and reads the rows.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class JournalDao_Impl(
  private val __db: RoomDatabase,
) : JournalDao {
  // Streams source rows whose effective date lies in [start, endExclusive), newest first.
  public override fun observeSourceRowsBetween(start: Long, endExclusive: Long): Flow<List<JournalSourceRow>> {
    // The effective date picks the first value that is neither null nor zero, in a different order
    // by kind. IMAGE, RECEIPT and VIDEO rows prefer capture time: a user-confirmed context date,
    // then EXIF, source creation, pipeline date, file times, document date and receipt date. Other
    // kinds put document and receipt dates ahead of the file times. The same expression appears in
    // both bounds and in ORDER BY, so all three copies must be edited together, or rows can pass
    // the filter yet sort by a different date. The first placeholder is the inclusive start and
    // the second the exclusive end. discoveredAt is the last fallback and is not run through
    // NULLIF, so a row whose whole chain is null fails both comparisons and is dropped. Ties on
    // the date fall back to m.id DESC, which keeps the order stable.
    val _sql: String = """
            SELECT
                m.id AS mediaId,
                r.id AS receiptId,
                m.uri AS uri,
                m.displayName AS displayName,
                m.kind AS kind,
                m.sizeBytes AS sizeBytes,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ps.sourceType,'') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind = 'PDF' THEN 'PDF'
                    WHEN m.kind = 'WORD' THEN 'WORD'
                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                    ELSE 'OTHER'
                END AS materialType,
                ia.imageCategory AS imageCategory,
                r.receiptDate AS receiptDate,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    THEN COALESCE(NULLIF(ma.amountMinor, 0), NULLIF(r.amountMinor, 0), 0)
                    ELSE COALESCE(NULLIF(r.amountMinor, 0), NULLIF(ma.amountMinor, 0), 0)
                END AS amountMinor,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    THEN COALESCE(NULLIF(ma.currency, ''), NULLIF(r.currency, ''), '')
                    ELSE COALESCE(NULLIF(r.currency, ''), NULLIF(ma.currency, ''), '')
                END AS currency,
                COALESCE(NULLIF(r.vendor, ''), NULLIF(ma.seller, ''), NULLIF(ma.payee, '')) AS vendor,
                r.subject AS subject,
                r.paymentMethod AS paymentMethod,
                r.reviewState AS reviewState,
                m.sourceCreatedAt AS sourceCreatedAt,
                m.discoveredAt AS discoveredAt,
                fm.exifTakenAt AS exifTakenAt,
                NULLIF(fm.captureTimeSource, '') AS captureTimeSource,
                NULLIF(ma.documentDate, 0) AS materialDocumentDate,
                fm.createdAt AS fileCreatedAt,
                fm.modifiedAt AS fileModifiedAt,
                fm.exifLatitude AS exifLatitude,
                fm.exifLongitude AS exifLongitude,
                dia.mediaId AS duplicateOriginalMediaId,
                dfm.exifTakenAt AS duplicateOriginalExifTakenAt,
                NULLIF(dfm.captureTimeSource, '') AS duplicateOriginalCaptureTimeSource,
                dfm.exifLatitude AS duplicateOriginalExifLatitude,
                dfm.exifLongitude AS duplicateOriginalExifLongitude,
                NULLIF(dps.geoCity, '') AS duplicateOriginalGeoCity,
                NULLIF(dps.geoAddress, '') AS duplicateOriginalGeoAddress,
                NULLIF(dps.locationSource, '') AS duplicateOriginalLocationSource,
                NULLIF(dps.locationSemantic, '') AS duplicateOriginalLocationSemantic,
                COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AS projectId,
                p.value AS projectName,
                COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AS customerId,
                c.value AS customerName,
                COALESCE(rc.eventId, mc.eventId) AS eventId,
                COALESCE(rc.journalId, mc.journalId) AS journalId,
                COALESCE(NULLIF(rc.activityContent, ''), NULLIF(mc.activityContent, ''), NULLIF(ev.activityContent, ''), NULLIF(e.project, '')) AS activityContent,
                COALESCE(rc.journalType, mc.journalType) AS journalType,
                NULLIF(ev.location, '') AS location,
                mc.sourceReceiptId AS sourceReceiptId,
                mc.relationType AS relationType,
                COALESCE(
                    CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                    CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END
                ) AS contextConfirmedDate,
                CASE WHEN r.id IS NULL THEN 0 ELSE (
                    SELECT COUNT(DISTINCT fa.mediaId) FROM file_association fa
                    WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
                      AND fa.mediaId NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
                      AND fa.mediaId NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
                ) END AS associationCount,
                da.documentType AS documentType,
                da.businessCategoryCode AS businessCategoryCode,
                SUBSTR(COALESCE(NULLIF(r.ocrText, ''), NULLIF(da.extractedText, ''), ''), 1, 1200) AS extractedText,
                NULLIF(da.localVisualLabels, '') AS localVisualLabels,
                COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
                CASE WHEN we.mediaId IS NULL THEN 0 ELSE 1 END AS watermarkVerified,
                NULLIF(we.rawText, '') AS watermarkRawText,
                NULLIF(we.dateText, '') AS watermarkDateText,
                NULLIF(we.timeText, '') AS watermarkTimeText,
                NULLIF(we.locationText, '') AS watermarkLocationText,
                NULLIF(we.resolvedLocation, '') AS watermarkResolvedLocation,
                CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                    ELSE fd.duplicateState
                END AS duplicateState,
                COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,'')) AS duplicateGroupKey,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('PHOTO','SCREENSHOT') THEN 0
                    WHEN m.kind = 'IMAGE' AND COALESCE(m.candidateState,'PENDING') IN
                        ('PENDING','RUNNING','LIKELY_RECEIPT','UNCERTAIN','FAILED') THEN 1
                    WHEN EXISTS (
                        SELECT 1 FROM processing_task semantic_task
                        WHERE semantic_task.mediaId = m.id
                          AND semantic_task.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT')
                          AND semantic_task.state IN ('PENDING','RUNNING')
                    ) THEN 1
                    ELSE 0
                END AS semanticAnalysisPending,
                NULLIF(ps.sourceType, '') AS pipelineSourceType,
                NULLIF(ps.sourceDate, 0) AS pipelineSourceDate,
                NULLIF(ps.sourceDateSource, '') AS pipelineSourceDateSource,
                NULLIF(ps.geoCity, '') AS pipelineGeoCity,
                NULLIF(ps.geoAddress, '') AS pipelineGeoAddress,
                NULLIF(ps.ocrAddress, '') AS pipelineOcrAddress,
                NULLIF(ps.locationSource, '') AS pipelineLocationSource,
                NULLIF(ps.locationSemantic, '') AS pipelineLocationSemantic,
                NULLIF(ev.geoCity, '') AS eventGeoCity,
                NULLIF(ev.geoAddress, '') AS eventGeoAddress,
                NULLIF(ev.ocrAddress, '') AS eventOcrAddress,
                NULLIF(ev.locationSource, '') AS eventLocationSource,
                NULLIF(ev.locationSemantic, '') AS eventLocationSemantic,
                NULLIF(e.purchaseAddress, '') AS receiptPurchaseAddress,
                NULLIF(e.useAddress, '') AS receiptUseAddress,
                COALESCE(NULLIF(se.purchaseAddress, ''), NULLIF(se.useAddress, '')) AS relatedReceiptAddress,
                COALESCE(rc.source, mc.source, '') AS contextSource,
                ev.eventAt AS eventAt,
                COALESCE(m.relativePath,'') AS sourceRelativePath
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN expense_association e ON e.receiptId = r.id
            LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
            LEFT JOIN media_link_context mc ON mc.mediaId = m.id
            LEFT JOIN receipt sr ON sr.id = mc.sourceReceiptId
            LEFT JOIN expense_association se ON se.receiptId = sr.id
            LEFT JOIN custom_option p ON p.id = COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AND p.optionType = 'PROJECT'
            LEFT JOIN custom_option c ON c.id = COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AND c.optionType = 'CUSTOMER'
            LEFT JOIN event_record ev ON ev.id = COALESCE(rc.eventId, mc.eventId)
            LEFT JOIN journal_record j ON j.id = COALESCE(rc.journalId, mc.journalId)
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN watermark_evidence we ON we.mediaId = m.id
                AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
            LEFT JOIN image_analysis dia ON dia.mediaId = (
                SELECT ia2.mediaId
                FROM image_analysis ia2
                JOIN media_file dm ON dm.id = ia2.mediaId
                /* SQLite does not allow an outer-query column reference in this scalar
                   subquery's ORDER BY. Bind the current outer media row as a local alias so
                   KSP/Room can verify the query while preserving the nearest-capture rule. */
                JOIN media_file current_m ON current_m.id = m.id
                LEFT JOIN file_metadata dfm2 ON dfm2.mediaId = ia2.mediaId
                WHERE COALESCE(ia.timestampWatermarkLikely, 0) = 1
                  AND COALESCE(ia.duplicateGroupKey, '') != ''
                  AND ia2.duplicateGroupKey = ia.duplicateGroupKey
                  AND ia2.mediaId != m.id
                  AND COALESCE(ia2.timestampWatermarkLikely, 0) = 0
                  AND dm.isDeleted = 0 AND dm.isImported = 1
                  AND COALESCE(dm.sourceState, 'ACTIVE') != 'MISSING'
                ORDER BY
                  CASE WHEN dfm2.exifLatitude IS NOT NULL AND dfm2.exifLongitude IS NOT NULL THEN 0 ELSE 1 END,
                  ABS(COALESCE(dm.sourceCreatedAt, 0) - COALESCE(current_m.sourceCreatedAt, 0)),
                  ia2.mediaId ASC
                LIMIT 1
            )
            LEFT JOIN file_metadata dfm ON dfm.mediaId = dia.mediaId
            LEFT JOIN pipeline_state dps ON dps.mediaId = dia.mediaId
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
              AND COALESCE(ia.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
              AND COALESCE(fd.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END >= ?
              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END < ?
            ORDER BY CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END DESC, m.id DESC
        """
    // The flow re-runs the query whenever one of these tables changes. The list includes tables
    // read only inside subqueries, such as file_association and processing_task. Any table newly
    // read by the SQL must be added here, or edits to it will not refresh observers.
    return FlowUtil.createFlow(__db, false, arrayOf("custom_option", "file_association", "file_duplicate", "image_analysis", "processing_task", "media_file", "receipt", "expense_association", "receipt_link_context", "media_link_context", "event_record", "journal_record", "watermark_evidence", "file_metadata", "pipeline_state", "document_analysis", "material_attribute")) { _connection ->
      observeSourceRowsBetweenLambda0(_sql, start, endExclusive, this, _connection)
    }
  }
}
