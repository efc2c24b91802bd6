package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Room implementation of JournalDao: suspending queries that look up media, receipt and screenshot ids for journal context and repair.
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "LocalVariableName",
    "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName",
    "UNNECESSARY_SAFE_CALL",
    "NAME_SHADOWING",
    "LocalVariableName",
    "RemoveUnnecessaryParentheses"
)
public class JournalDao_Impl(
    __db: RoomDatabase,
) : JournalDao {
    private val __db: RoomDatabase

    /**
     * Newest source date first, with id breaking ties so the order is stable. Media that already
     * has a receipt other than NOT_RECEIPT is left out, since that receipt's context is counted
     * separately.
     */
    public override suspend fun mediaIdsMissingJournalContext(limit: Int): List<Long> {
        // A context counts only if its event and journal rows still exist. This WHERE clause
        // matches missingMediaJournalContextCount, so the count equals the number of ids this can
        // return.
        val _sql: String =
            """
                |
                |        SELECT m.id
                |        FROM media_file m
                |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
                |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
                |        WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState,'ACTIVE') != 'MISSING'
                |          AND COALESCE(ia.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND COALESCE(fd.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND NOT EXISTS (
                |              SELECT 1 FROM media_link_context mc
                |              JOIN event_record ev ON ev.id = mc.eventId
                |              JOIN journal_record jr ON jr.id = mc.journalId
                |              WHERE mc.mediaId = m.id
                |          )
                |          AND NOT EXISTS (
                |              SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
                |          )
                |        ORDER BY m.sourceCreatedAt DESC, m.id DESC
                |        LIMIT ?
                |    
                """.trimMargin()
        // Runs as a read-only query outside a transaction.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // SQLite treats a negative LIMIT as no limit, and 0 as an empty result.
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                // The statement is closed even when stepping throws.
                _stmt.close()
            }
        }
    }

    /**
     * Counts receipts, other than NOT_RECEIPT, whose source media is live and not a pending or
     * discarded duplicate, and which have no context row with an existing event and journal.
     */
    public override suspend fun missingReceiptJournalContextCount(): Int {
        val _sql: String =
            """
                |
                |        SELECT COUNT(*)
                |        FROM receipt r
                |        JOIN media_file m ON m.id = r.sourceMediaId
                |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
                |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
                |        WHERE r.reviewState != 'NOT_RECEIPT'
                |          AND m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState,'ACTIVE') != 'MISSING'
                |          AND COALESCE(ia.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND COALESCE(fd.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND NOT EXISTS (
                |              SELECT 1 FROM receipt_link_context rc
                |              JOIN event_record ev ON ev.id = rc.eventId
                |              JOIN journal_record jr ON jr.id = rc.journalId
                |              WHERE rc.receiptId = r.id
                |          )
                |    
                """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                // COUNT(*) always yields one row, so the 0 branch is only a fallback.
                if (_stmt.step()) {
                    // toInt() keeps the low 32 bits of the count.
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same filter as mediaIdsMissingJournalContext without LIMIT, so it gives the total
     * backlog.
     */
    public override suspend fun missingMediaJournalContextCount(): Int {
        val _sql: String =
            """
                |
                |        SELECT COUNT(*)
                |        FROM media_file m
                |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
                |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
                |        WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState,'ACTIVE') != 'MISSING'
                |          AND COALESCE(ia.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND COALESCE(fd.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND NOT EXISTS (
                |              SELECT 1 FROM media_link_context mc
                |              JOIN event_record ev ON ev.id = mc.eventId
                |              JOIN journal_record jr ON jr.id = mc.journalId
                |              WHERE mc.mediaId = m.id
                |          )
                |          AND NOT EXISTS (
                |              SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
                |          )
                |    
                """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Keyset paging. Pass the last id of the previous page as afterMediaId, e.g. 0 first, then 812
     * if the page ended at 812. ORDER BY mediaId ASC keeps pages from overlapping.
     */
    public override suspend fun watermarkHiddenOriginalIdsNeedingCaptureAddress(
        afterMediaId: Long,
        limit: Int,
    ): List<Long> {
        // Selects a non-watermarked copy that is PENDING_REVIEW or DISCARDED in a non-empty
        // duplicate group, has EXIF coordinates but a blank geoAddress, and shares its group with
        // a kept (PREFERRED or KEEP) watermarked copy that is imported, not deleted and not
        // MISSING.
        val _sql: String =
            """
                |
                |        SELECT DISTINCT plain.mediaId
                |        FROM image_analysis plain
                |        JOIN media_file pm ON pm.id = plain.mediaId
                |        JOIN file_metadata pfm ON pfm.mediaId = plain.mediaId
                |        LEFT JOIN pipeline_state pps ON pps.mediaId = plain.mediaId
                |        WHERE plain.mediaId > ?
                |          AND COALESCE(plain.timestampWatermarkLikely, 0) = 0
                |          AND COALESCE(plain.duplicateGroupKey, '') != ''
                |          AND plain.duplicateState IN ('PENDING_REVIEW','DISCARDED')
                |          AND pm.isDeleted = 0 AND pm.isImported = 1 AND COALESCE(pm.sourceState,'ACTIVE') != 'MISSING'
                |          AND pfm.exifLatitude IS NOT NULL AND pfm.exifLongitude IS NOT NULL
                |          AND TRIM(COALESCE(pps.geoAddress, '')) = ''
                |          AND EXISTS (
                |              SELECT 1
                |              FROM image_analysis wm
                |              JOIN media_file wmm ON wmm.id = wm.mediaId
                |              WHERE wm.duplicateGroupKey = plain.duplicateGroupKey
                |                AND wm.mediaId != plain.mediaId
                |                AND COALESCE(wm.timestampWatermarkLikely, 0) = 1
                |                AND wm.duplicateState IN ('PREFERRED','KEEP')
                |                AND wmm.isDeleted = 0 AND wmm.isImported = 1
                |                AND COALESCE(wmm.sourceState,'ACTIVE') != 'MISSING'
                |          )
                |        ORDER BY plain.mediaId ASC
                |        LIMIT ?
                |    
                """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, afterMediaId)
                // The bind order follows the placeholders: the id bound first, the limit second.
                _argIndex = 2
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Result order is unspecified, and an unknown receipt id gives an empty list.
     */
    public override suspend fun mediaIdsForSourceReceipt(receiptId: Long): List<Long> {
        val _sql: String = "SELECT mediaId FROM media_link_context WHERE sourceReceiptId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, receiptId)
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Every matching link row yields an id, so repeats in receipt_link_context come back as
     * repeats.
     */
    public override suspend fun receiptIdsForProject(projectId: Long): List<Long> {
        val _sql: String = "SELECT receiptId FROM receipt_link_context WHERE projectId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, projectId)
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Like receiptIdsForProject but keyed on customerId, and returns an empty list when nothing
     * matches.
     */
    public override suspend fun receiptIdsForCustomer(customerId: Long): List<Long> {
        val _sql: String = "SELECT receiptId FROM receipt_link_context WHERE customerId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, customerId)
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Ids are media marked as screenshots (by override, image category, pipeline source type, name
     * prefix or path segment) whose date, location or linked event still carries something other
     * than the plain screenshot file date. A location source of NONE or USER is left alone, and
     * links or events whose source is USER stop the event checks.
     */
    public override suspend fun screenshotEvidenceRepairIds(limit: Int): List<Long> {
        // There is no DISTINCT, so a media id joined to several receipt or media contexts can come
        // back more than once, and each copy counts toward LIMIT.
        val _sql: String =
            """SELECT m.id FROM media_file m
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        LEFT JOIN pipeline_state ps ON ps.mediaId=m.id
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState<>'NOT_RECEIPT'
        LEFT JOIN receipt_link_context rc ON rc.receiptId=r.id
        LEFT JOIN media_link_context mc ON mc.mediaId=m.id
        LEFT JOIN event_record ev ON ev.id=COALESCE(rc.eventId,mc.eventId)
        WHERE m.isImported=1 AND m.isDeleted=0 AND COALESCE(m.sourceState,'ACTIVE')<>'MISSING'
          AND (
        COALESCE(ma.materialTypeOverride,'')='SCREENSHOT' OR COALESCE(ia.imageCategory,'')='SCREENSHOT'
        OR COALESCE(ps.sourceType,'')='SCREENSHOT'
        OR LOWER(COALESCE(m.displayName,'')) LIKE 'screenshot%'
        OR COALESCE(m.displayName,'') LIKE '截图%'
        OR COALESCE(m.displayName,'') LIKE '截屏%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshot/%'
        OR COALESCE(m.relativePath,'') LIKE '%/截图/%'
        OR COALESCE(m.relativePath,'') LIKE '截图/%'
        OR COALESCE(m.relativePath,'') LIKE '%/截屏/%'
        OR COALESCE(m.relativePath,'') LIKE '截屏/%'
    )
          AND (COALESCE(ps.sourceDateSource,'') <> 'SCREENSHOT_FILE_DATE'
               OR COALESCE(ps.locationSource,'NONE') NOT IN ('NONE','USER')
               OR (COALESCE(rc.source,mc.source,'') <> 'USER' AND COALESCE(ev.source,'') <> 'USER' AND (
                   COALESCE(ev.eventTimeSource,'') <> 'SCREENSHOT_FILE_DATE'
                   OR COALESCE(ev.location,'') <> '' OR COALESCE(ev.geoAddress,'') <> ''
                   OR COALESCE(ev.ocrAddress,'') <> '')))
        ORDER BY m.id LIMIT ?"""
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }
}
