/*
 * Builds the data behind the journal views with Room. One large SELECT flattens each active
 * imported media file into a JournalSourceRow for a date window, joining its receipt, analysis
 * results, file metadata and link contexts. Smaller queries read and write journal records,
 * events, link contexts and directory metadata. Each write exists as an Unfenced query plus a
 * same-named default method that forwards to it unchanged. Batch id queries feed repair jobs, and
 * the clear and replace statements keep media and receipt contexts consistent when a project or
 * customer option is removed or merged.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import kotlinx.coroutines.flow.Flow

/**
 * Room generates every abstract member, while the bodied default methods stay as written and call
 * those generated members. Read queries return either a Flow, which Room re-runs when a table it
 * reads changes, or a single suspend result.
 */
@Dao
interface JournalDao {
    companion object {
        /**
         * Each row's effective date is the first non-null value in a fixed cascade, with NULLIF
         * turning a stored 0 into missing. A user-confirmed context date wins first, receipt
         * context before media context. After that, IMAGE, RECEIPT and VIDEO files prefer capture
         * times (EXIF, source creation, pipeline date, file times) over document and receipt
         * dates, other kinds use the reverse order, and discoveredAt is the last resort. Example:
         * a photo with exifTakenAt 0 and sourceCreatedAt 1000 uses 1000, while a PDF with
         * documentDate 500 uses 500 even when EXIF is set.
         */
        const val SOURCE_ROWS_SQL = """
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
                  END >= :start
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
                  END < :endExclusive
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
    }

    /**
     * Emits a fresh list whenever Room sees a change in any table the query reads. In each row,
     * materialType takes the first rule that matches: a non-empty override, then the analysed
     * document type, then an existing receipt whose reviewState is not NOT_RECEIPT, then
     * screenshot evidence for images, then the file kind. Example: an IMAGE with no override and
     * no document analysis, but with a receipt in any other reviewState, comes out as RECEIPT, not
     * PHOTO.
     */
    @Query(SOURCE_ROWS_SQL)
    fun observeSourceRowsBetween(start: Long, endExclusive: Long): Flow<List<JournalSourceRow>>

    /**
     * One-shot read of the same rows. Amount and currency prefer the material attribute for bills
     * and quotes and the receipt otherwise, with 0 and '' counted as missing. Example: a receipt
     * with amountMinor 0 and a material amountMinor of 1250 yields 1250, and with both 0 it yields
     * 0. Files whose image or file duplicate state is PENDING_REVIEW or DISCARDED are left out.
     * associationCount counts distinct confirmed linked files outside those states, or is 0 when
     * there is no receipt.
     */
    @Query(SOURCE_ROWS_SQL)
    suspend fun getSourceRowsBetween(start: Long, endExclusive: Long): List<JournalSourceRow>

    /** The cap is applied by SQLite after ordering. */
    @Query("$SOURCE_ROWS_SQL\nLIMIT :limit")
    suspend fun diagnosticSourceRows(start: Long, endExclusive: Long, limit: Int): List<JournalSourceRow>

    /** True while the given task of the queue still holds the claim with this token. */
    @Query("""
        SELECT EXISTS(
            SELECT 1 FROM processing_task
            WHERE id = :taskId
              AND taskType = :queue
              AND claimToken = :token
              AND state = 'RUNNING'
              AND leaseUntil > :now
        )
    """)
    /**
     * The lease must end strictly after now, so at leaseUntil equal to now the claim already
     * counts as lost. A task in any state other than RUNNING, or claimed under another token, also
     * returns false.
     */
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    /**
     * Emits null while no journal exists for the pair. If more than one row matches, LIMIT 1
     * returns only the first.
     */
    @Query("SELECT * FROM journal_record WHERE journalType = :journalType AND journalDate = :journalDate LIMIT 1")
    fun observeJournal(journalType: String, journalDate: Long): Flow<JournalRecordEntity?>

    /**
     * One-shot form of the lookup above; returns null when no row matches.
     */
    @Query("SELECT * FROM journal_record WHERE journalType = :journalType AND journalDate = :journalDate LIMIT 1")
    suspend fun getJournal(journalType: String, journalDate: Long): JournalRecordEntity?

    suspend fun upsertJournal(item: JournalRecordEntity): Long = upsertJournalUnfenced(item)

    /**
     * REPLACE makes SQLite delete any row that clashes on the primary key or a unique index and
     * insert the new one, so every column takes the item's value. The returned Long is the
     * inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertJournalUnfenced(item: JournalRecordEntity): Long

    /**
     * This check and the two below return false for unknown ids and test existence only, not any
     * other column.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM journal_record WHERE id = :journalId)")
    suspend fun journalExistsForContext(journalId: Long): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM event_record WHERE id = :eventId)")
    suspend fun eventExistsForContext(eventId: Long): Boolean

    @Query("SELECT EXISTS(SELECT 1 FROM custom_option WHERE id = :optionId)")
    suspend fun customOptionExistsForContext(optionId: Long): Boolean

    /**
     * Forwards to the REPLACE insert with no prior read, so an incoming event fully replaces a
     * clashing stored one.
     */
    suspend fun upsertEvent(item: EventRecordEntity): Long = upsertEventUnfenced(item)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEventUnfenced(item: EventRecordEntity): Long

    /**
     * Returns null when no event has this uid.
     */
    @Query("SELECT * FROM event_record WHERE eventUid = :eventUid LIMIT 1")
    suspend fun getEventByUid(eventUid: String): EventRecordEntity?

    @Query("SELECT * FROM journal_record WHERE id = :journalId LIMIT 1")
    suspend fun getJournalById(journalId: Long): JournalRecordEntity?

    suspend fun updateJournalDetails(
        journalType: String,
        journalDate: Long,
        title: String,
        participants: String,
        weatherLocation: String,
        updatedAt: Long,
    ) {
        // Only rows already stored for the type and date are updated. When none exists nothing is
        // written and no error is raised, so creating the row is upsertJournal's job.
        updateJournalDetailsUnfenced(journalType, journalDate, title, participants, weatherLocation, updatedAt)
    }

    /**
     * All three text fields are overwritten together, so a caller changing one must pass the
     * current values of the other two.
     */
    @Query("UPDATE journal_record SET title = :title, participants = :participants, weatherLocation = :weatherLocation, updatedAt = :updatedAt WHERE journalType = :journalType AND journalDate = :journalDate")
    suspend fun updateJournalDetailsUnfenced(journalType: String, journalDate: Long, title: String, participants: String, weatherLocation: String, updatedAt: Long)

    /**
     * Fills the location only when the stored value is exactly ''. A NULL or whitespace-only value
     * does not match, and the count is 0 when a location is already set or the journal is absent.
     */
    @Query("""
        UPDATE journal_record
        SET weatherLocation = :weatherLocation,
            updatedAt = :updatedAt
        WHERE journalType = :journalType
          AND journalDate = :journalDate
          AND weatherLocation = ''
    """)
    suspend fun updateJournalWeatherLocationIfBlankUnfenced(
        journalType: String,
        journalDate: Long,
        weatherLocation: String,
        updatedAt: Long,
    ): Int

    /**
     * The returned count tells the caller whether the blank location was actually filled.
     */
    suspend fun updateJournalWeatherLocationIfBlank(
        journalType: String,
        journalDate: Long,
        weatherLocation: String,
        updatedAt: Long,
    ): Int = updateJournalWeatherLocationIfBlankUnfenced(journalType, journalDate, weatherLocation, updatedAt)

    /**
     * Updates the location only when the stored value differs, NULL included, so an unchanged
     * value returns 0.
     */
    @Query("""
        UPDATE journal_record
        SET weatherLocation = :weatherLocation,
            updatedAt = :updatedAt
        WHERE journalType = :journalType
          AND journalDate = :journalDate
          AND weatherLocation IS NOT :weatherLocation
    """)
    suspend fun updateJournalWeatherLocationUnfenced(
        journalType: String,
        journalDate: Long,
        weatherLocation: String,
        updatedAt: Long,
    ): Int

    /**
     * Forwards unchanged. Because of the NULL-safe IS NOT filter, repeating a call with the same
     * location returns 0 and leaves updatedAt alone.
     */
    suspend fun updateJournalWeatherLocation(
        journalType: String,
        journalDate: Long,
        weatherLocation: String,
        updatedAt: Long,
    ): Int = updateJournalWeatherLocationUnfenced(journalType, journalDate, weatherLocation, updatedAt)

    /**
     * The join drops contexts whose media row no longer exists. There is no cursor argument, so
     * repeated calls return the same first ids in mediaId order until those rows stop matching the
     * source or relation type.
     */
    @Query("""
        SELECT mc.mediaId FROM media_link_context mc
        JOIN media_file m ON m.id = mc.mediaId
        WHERE mc.source = :repairSource
          AND mc.relationType IN ('STANDALONE','GENERATED_BILL')
        ORDER BY mc.mediaId
        LIMIT :limit
    """)
    suspend fun autoMediaContextIdsForLocationRepair(repairSource: String, limit: Int): List<Long>

    /**
     * Returns null when the media has no context row.
     */
    @Query("SELECT * FROM media_link_context WHERE mediaId = :mediaId LIMIT 1")
    suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity?

    @Query("SELECT mediaId FROM media_link_context WHERE sourceReceiptId = :receiptId")
    suspend fun mediaIdsForSourceReceipt(receiptId: Long): List<Long>

    /**
     * Forwards to the unfenced delete with no extra check.
     */
    suspend fun deleteMediaContext(mediaId: Long) {
        deleteMediaContextUnfenced(mediaId)
    }

    /**
     * Deleting a context that does not exist changes nothing and raises no error.
     */
    @Query("DELETE FROM media_link_context WHERE mediaId = :mediaId")
    suspend fun deleteMediaContextUnfenced(mediaId: Long)

    /**
     * Receipt counterpart of the media repair batch. It returns only contexts whose receipt row
     * still exists, the first :limit in receiptId order, with no cursor.
     */
    @Query("""
        SELECT rc.receiptId FROM receipt_link_context rc
        JOIN receipt r ON r.id = rc.receiptId
        WHERE rc.source = :repairSource
        ORDER BY rc.receiptId
        LIMIT :limit
    """)
    suspend fun autoReceiptContextIdsForLocationRepair(repairSource: String, limit: Int): List<Long>

    suspend fun upsertMediaContext(item: MediaLinkContextEntity) {
        upsertMediaContextUnfenced(item)
    }

    /**
     * REPLACE deletes a stored context that clashes on its key and rewrites it entirely from the
     * item.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMediaContextUnfenced(item: MediaLinkContextEntity)

    suspend fun upsertReceiptContext(item: ReceiptLinkContextEntity) {
        upsertReceiptContextUnfenced(item)
    }

    /**
     * Same REPLACE rule as the media context insert: the item overwrites every column of a
     * clashing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReceiptContextUnfenced(item: ReceiptLinkContextEntity)

    suspend fun upsertDirectoryMetadata(item: DirectoryMetadataEntity) {
        upsertDirectoryMetadataUnfenced(item)
    }

    /**
     * Same REPLACE rule: the item overwrites any stored metadata row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDirectoryMetadataUnfenced(item: DirectoryMetadataEntity)

    /**
     * Looks up by option id and returns null when absent.
     */
    @Query("SELECT * FROM directory_metadata WHERE optionId = :optionId LIMIT 1")
    suspend fun getDirectoryMetadata(optionId: Long): DirectoryMetadataEntity?

    @Query("SELECT * FROM directory_metadata WHERE optionType = :type ORDER BY optionId ASC")
    fun observeDirectoryMetadata(type: String): Flow<List<DirectoryMetadataEntity>>

    /**
     * Same rows as observeDirectoryMetadata, read once, in ascending optionId order.
     */
    @Query("SELECT * FROM directory_metadata WHERE optionType = :type ORDER BY optionId ASC")
    suspend fun getDirectoryMetadataByType(type: String): List<DirectoryMetadataEntity>

    /**
     * Emits null while the receipt has no context, and a new value after each change to
     * receipt_link_context.
     */
    @Query("SELECT * FROM receipt_link_context WHERE receiptId = :receiptId LIMIT 1")
    fun observeReceiptContext(receiptId: Long): Flow<ReceiptLinkContextEntity?>

    @Query("SELECT * FROM receipt_link_context WHERE receiptId = :receiptId LIMIT 1")
    suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM receipt WHERE id = :receiptId)")
    suspend fun receiptExistsForContext(receiptId: Long): Boolean

    /**
     * Lists the receipt ids whose context links this project option; the list is empty when none
     * do.
     */
    @Query("SELECT receiptId FROM receipt_link_context WHERE projectId = :projectId")
    suspend fun receiptIdsForProject(projectId: Long): List<Long>

    /**
     * Customer form of the lookup above.
     */
    @Query("SELECT receiptId FROM receipt_link_context WHERE customerId = :customerId")
    suspend fun receiptIdsForCustomer(customerId: Long): List<Long>

    /**
     * Unlinks the project from every media context except AUTO_HIDDEN ones, and blanks the
     * activity only when no customer remains. Example: projectId 5, customerId NULL, activity
     * 'Site visit' becomes projectId NULL, activity ''. With customerId 7 the activity is kept.
     */
    @Query("UPDATE media_link_context SET projectId = NULL, activityContent = CASE WHEN customerId IS NULL THEN '' ELSE activityContent END, updatedAt = :now WHERE projectId = :id AND source != 'AUTO_HIDDEN'")
    suspend fun clearMediaProjectIdUnfenced(id: Long, now: Long)

    /**
     * Forwards with no extra check; the number of changed rows is not returned.
     */
    suspend fun clearMediaProjectId(id: Long, now: Long) {
        clearMediaProjectIdUnfenced(id, now)
    }

    /**
     * Mirror of the project clear: customerId becomes NULL, and activityContent is blanked only
     * when projectId is also NULL, so an activity still tied to a project survives.
     */
    @Query("UPDATE media_link_context SET customerId = NULL, activityContent = CASE WHEN projectId IS NULL THEN '' ELSE activityContent END, updatedAt = :now WHERE customerId = :id AND source != 'AUTO_HIDDEN'")
    suspend fun clearMediaCustomerIdUnfenced(id: Long, now: Long)

    suspend fun clearMediaCustomerId(id: Long, now: Long) {
        clearMediaCustomerIdUnfenced(id, now)
    }

    /**
     * Moves every non-AUTO_HIDDEN media context from oldId to newId. activityContent is kept, and
     * newId is not checked for existence.
     */
    @Query("UPDATE media_link_context SET projectId = :newId, updatedAt = :now WHERE projectId = :oldId AND source != 'AUTO_HIDDEN'")
    suspend fun replaceMediaProjectIdUnfenced(oldId: Long, newId: Long, now: Long)

    suspend fun replaceMediaProjectId(oldId: Long, newId: Long, now: Long) {
        replaceMediaProjectIdUnfenced(oldId, newId, now)
    }

    /**
     * Customer form of the move above, with the same AUTO_HIDDEN exclusion.
     */
    @Query("UPDATE media_link_context SET customerId = :newId, updatedAt = :now WHERE customerId = :oldId AND source != 'AUTO_HIDDEN'")
    suspend fun replaceMediaCustomerIdUnfenced(oldId: Long, newId: Long, now: Long)

    suspend fun replaceMediaCustomerId(oldId: Long, newId: Long, now: Long) {
        replaceMediaCustomerIdUnfenced(oldId, newId, now)
    }

    /**
     * Receipt form of clearMediaProjectIdUnfenced with no source filter, so every receipt context
     * on the project is cleared. Example: with customerId 7 the activity 'Fit-out' is kept; with
     * no customer it becomes ''.
     */
    @Query("UPDATE receipt_link_context SET projectId = NULL, activityContent = CASE WHEN customerId IS NULL THEN '' ELSE activityContent END, updatedAt = :now WHERE projectId = :id")
    suspend fun clearReceiptProjectIdUnfenced(id: Long, now: Long)

    suspend fun clearReceiptProjectId(id: Long, now: Long) {
        clearReceiptProjectIdUnfenced(id, now)
    }

    /**
     * Customer clear for receipt contexts; the activity is blanked only when no project remains.
     */
    @Query("UPDATE receipt_link_context SET customerId = NULL, activityContent = CASE WHEN projectId IS NULL THEN '' ELSE activityContent END, updatedAt = :now WHERE customerId = :id")
    suspend fun clearReceiptCustomerIdUnfenced(id: Long, now: Long)

    suspend fun clearReceiptCustomerId(id: Long, now: Long) {
        clearReceiptCustomerIdUnfenced(id, now)
    }

    /**
     * Moves every receipt context from project oldId to newId, whatever its source.
     */
    @Query("UPDATE receipt_link_context SET projectId = :newId, updatedAt = :now WHERE projectId = :oldId")
    suspend fun replaceReceiptProjectIdUnfenced(oldId: Long, newId: Long, now: Long)

    suspend fun replaceReceiptProjectId(oldId: Long, newId: Long, now: Long) {
        replaceReceiptProjectIdUnfenced(oldId, newId, now)
    }

    /**
     * Customer form of the receipt move above.
     */
    @Query("UPDATE receipt_link_context SET customerId = :newId, updatedAt = :now WHERE customerId = :oldId")
    suspend fun replaceReceiptCustomerIdUnfenced(oldId: Long, newId: Long, now: Long)

    suspend fun replaceReceiptCustomerId(oldId: Long, newId: Long, now: Long) {
        replaceReceiptCustomerIdUnfenced(oldId, newId, now)
    }

    /** Counts active imported source files that have no media-level context yet. */
    @Query("""
        SELECT COUNT(*)
        FROM media_file AS m
        LEFT JOIN media_link_context AS c ON c.mediaId = m.id
        WHERE m.isImported = 1
          AND m.isDeleted = 0
          AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
          AND c.mediaId IS NULL
    """)
    /**
     * The LEFT JOIN with c.mediaId IS NULL keeps only files that lack a context row. COALESCE lets
     * a NULL sourceState count as ACTIVE, so only an explicit MISSING excludes a file.
     */
    suspend fun missingMediaJournalContextCount(): Int

    /** Ids of the files counted by [missingMediaJournalContextCount], in batches. */
    @Query("""
        SELECT m.id
        FROM media_file AS m
        LEFT JOIN media_link_context AS c ON c.mediaId = m.id
        WHERE m.isImported = 1
          AND m.isDeleted = 0
          AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
          AND c.mediaId IS NULL
        ORDER BY m.id
        LIMIT :limit
    """)
    /**
     * Ordered by id with no offset, so the same first ids come back until each gains a context
     * row. A batch loop therefore advances only by creating contexts.
     */
    suspend fun mediaIdsMissingJournalContext(limit: Int): List<Long>

    /** Counts receipts of active imported files that have no receipt-level context yet. */
    @Query("""
        SELECT COUNT(*)
        FROM receipt AS r
        JOIN media_file AS m ON m.id = r.sourceMediaId
        LEFT JOIN receipt_link_context AS c ON c.receiptId = r.id
        WHERE m.isImported = 1
          AND m.isDeleted = 0
          AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
          AND c.receiptId IS NULL
    """)
    /**
     * Because of the inner join, receipts whose source media row is absent are not counted at all.
     */
    suspend fun missingReceiptJournalContextCount(): Int

    /** Ids of the receipts counted by [missingReceiptJournalContextCount], in batches. */
    @Query("""
        SELECT r.id
        FROM receipt AS r
        JOIN media_file AS m ON m.id = r.sourceMediaId
        LEFT JOIN receipt_link_context AS c ON c.receiptId = r.id
        WHERE m.isImported = 1
          AND m.isDeleted = 0
          AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
          AND c.receiptId IS NULL
        ORDER BY r.id
        LIMIT :limit
    """)
    /**
     * Same no-offset batching as mediaIdsMissingJournalContext: ids leave the set only once a
     * receipt context exists.
     */
    suspend fun receiptIdsMissingJournalContext(limit: Int): List<Long>

    /** Replaces the unrecognized-activity placeholder with the archive label; other text stays. */
    @Query("""
        UPDATE receipt_link_context
        SET activityContent = :archiveLabel,
            activityContentLanguage = 'DOCUMENT_ARCHIVE',
            updatedAt = :now
        WHERE activityContent IN ('未识别', '未识別')
    """)
    /**
     * Matches only the two exact placeholder spellings, so an empty activity or any other text is
     * left as is. The result is the number of contexts changed.
     */
    suspend fun repairUnrecognizedDocumentActivitiesUnfenced(
        archiveLabel: String,
        now: Long,
    ): Int

    /**
     * now defaults to the current wall-clock time in milliseconds.
     */
    suspend fun repairUnrecognizedDocumentActivities(
        archiveLabel: String,
        now: Long = System.currentTimeMillis(),
    ): Int = repairUnrecognizedDocumentActivitiesUnfenced(archiveLabel, now)

    /** Deletes events that no media or receipt context refers to. */
    @Query("""
        DELETE FROM event_record
        WHERE id NOT IN (SELECT eventId FROM media_link_context WHERE eventId IS NOT NULL)
          AND id NOT IN (SELECT eventId FROM receipt_link_context WHERE eventId IS NOT NULL)
    """)
    /**
     * The IS NOT NULL filters matter: if either subquery returned a NULL, NOT IN would yield NULL
     * for every row and nothing would be deleted. An unreferenced event is removed regardless of
     * which source created it.
     */
    suspend fun deleteOrphanGeneratedEventsUnfenced(): Int

    /**
     * Returns the number of events deleted.
     */
    suspend fun deleteOrphanGeneratedEvents(): Int = deleteOrphanGeneratedEventsUnfenced()

    /**
     * Forwards to the delete below and returns the number of events removed for this media.
     */
    suspend fun sanitizeScreenshotEvents(mediaId: Long, now: Long): Int =
        sanitizeScreenshotEventsUnfenced(mediaId, now)

    /** Deletes auto-linked events of this media that carry no project, customer, activity or journal. */
    @Query("""
        DELETE FROM event_record
        WHERE id IN (
            SELECT e.id
            FROM event_record e
            JOIN media_link_context c ON c.eventId = e.id AND c.mediaId = :mediaId
            WHERE c.source != 'USER'
              AND c.projectId IS NULL
              AND c.customerId IS NULL
              AND c.activityContent = ''
              AND c.journalId IS NULL
              AND e.project = ''
              AND e.customer = ''
              AND e.activityContent = ''
        )
    """)
    /**
     * Both the linking context and the event must be empty in every listed field, so an event that
     * still carries a project name or activity text is kept. Contexts with source USER never
     * qualify.
     */
    suspend fun sanitizeScreenshotEventsUnfenced(mediaId: Long, now: Long): Int

    /**
     * Media with screenshot or address evidence, or with an automatic standalone customer link,
     * skipping duplicates under review or discarded.
     */
    @Query("""
        SELECT DISTINCT mediaId FROM (
            SELECT mediaId FROM pipeline_state
            WHERE (
                   COALESCE(sourceType,'') = 'SCREENSHOT'
                OR COALESCE(geoAddress,'') != ''
                OR COALESCE(ocrAddress,'') != ''
                OR COALESCE(placeCandidatesJson,'') != ''
            )
            AND mediaId NOT IN (
                SELECT mediaId FROM file_duplicate
                WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
            )
            AND mediaId NOT IN (
                SELECT mediaId FROM image_analysis
                WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
            )
            UNION
            SELECT mc.mediaId FROM media_link_context mc
            JOIN media_file mf ON mf.id = mc.mediaId
            WHERE COALESCE(mc.source,'AUTO') != 'USER'
              AND COALESCE(mc.sourceReceiptId,0) = 0
              AND COALESCE(mc.journalType,'DAILY') = 'DAILY'
              AND COALESCE(mc.relationType,mf.relationType) = 'STANDALONE'
              AND COALESCE(mc.customerId,0) > 0
              AND mc.mediaId NOT IN (
                    SELECT mediaId FROM file_duplicate
                    WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
              )
              AND mc.mediaId NOT IN (
                    SELECT mediaId FROM image_analysis
                    WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED')
              )
        )
        LIMIT :limit
    """)
    /**
     * UNION drops repeats between the two branches. In the second branch a NULL source counts as
     * AUTO, a NULL journalType as DAILY, and a NULL relationType falls back to the media file's.
     * With no ORDER BY, the query does not fix which ids fill the :limit.
     */
    suspend fun screenshotEvidenceRepairIds(limit: Int): List<Long>

    /** Original photos of watermarked duplicates that still have no capture address, after the given id. */
    @Query("""
        SELECT DISTINCT ia2.mediaId
        FROM image_analysis ia2
        JOIN image_analysis ia ON ia.duplicateGroupKey = ia2.duplicateGroupKey
            AND ia.mediaId != ia2.mediaId
        LEFT JOIN pipeline_state ps ON ps.mediaId = ia2.mediaId
        WHERE ia2.mediaId > :afterMediaId
          AND COALESCE(ia2.duplicateGroupKey, '') != ''
          AND COALESCE(ia.timestampWatermarkLikely, 0) = 1
          AND COALESCE(ia2.timestampWatermarkLikely, 0) = 0
          AND COALESCE(ps.geoAddress, '') = ''
        ORDER BY ia2.mediaId
        LIMIT :limit
    """)
    /**
     * Keyset paging: pass the largest id of the previous batch as afterMediaId to get the next
     * batch in ascending order. A row qualifies when another member of its duplicate group is
     * watermarked while it is not, and its pipeline state has an empty geoAddress or no pipeline
     * row exists.
     */
    suspend fun watermarkHiddenOriginalIdsNeedingCaptureAddress(afterMediaId: Long, limit: Int): List<Long>

    /**
     * Returns the number of contexts changed.
     */
    suspend fun clearAutoScreenshotLocations(now: Long): Int = clearAutoScreenshotLocationsUnfenced(now)

    /** Detaches auto-linked events and location-only activity from screenshots. */
    @Query("""
        UPDATE media_link_context
        SET eventId = NULL,
            activityContent = CASE
                WHEN projectId IS NOT NULL OR customerId IS NOT NULL THEN activityContent
                ELSE ''
            END,
            updatedAt = :now
        WHERE source != 'USER'
          AND mediaId IN (
                SELECT mediaId FROM pipeline_state
                WHERE COALESCE(sourceType, '') = 'SCREENSHOT'
          )
    """)
    /**
     * Runs over every screenshot at once and skips contexts with source USER. Activity text
     * survives when a project or customer is still linked.
     */
    suspend fun clearAutoScreenshotLocationsUnfenced(now: Long): Int

}
