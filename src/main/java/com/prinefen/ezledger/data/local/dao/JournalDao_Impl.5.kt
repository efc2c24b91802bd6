package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import kotlinx.coroutines.flow.Flow

/**
 * Implements JournalDao over __db. Every query prepares its own statement on the connection it is
 * handed and closes it in finally, so a throwing read does not leak the statement.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class JournalDao_Impl(
  private val __db: RoomDatabase,
) : JournalDao {
  override suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity? {
    val _sql: String = "SELECT * FROM receipt_link_context WHERE receiptId = ? LIMIT 1"
    // Runs on a read-only connection (true) without wrapping the read in a transaction (false).
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Statement parameters are 1-based.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        // Throws if the result set lacks a named column. A schema change that renames or drops one
        // fails here instead of reading the wrong column.
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
        val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "confirmedDate")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Only the first row is read. With no match the result is null rather than an exception.
        val _result: ReceiptLinkContextEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          // getLong returns 0 for a SQL NULL, so each nullable id is checked first. Otherwise an
          // absent link would read as id 0.
          val _tmpProjectId: Long?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          }
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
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
          // These columns are read without a NULL check, so they are expected never to hold NULL.
          val _tmpActivityContent: String
          _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpConfirmedDate: Long
          _tmpConfirmedDate = _stmt.getLong(_columnIndexOfConfirmedDate)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ReceiptLinkContextEntity(_tmpReceiptId,_tmpProjectId,_tmpCustomerId,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpConfirmedDate,_tmpSource,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement on both the return and the throw paths.
        _stmt.close()
      }
    }
  }

  override fun observeReceiptContext(receiptId: Long): Flow<ReceiptLinkContextEntity?> {
    val _sql: String = "SELECT * FROM receipt_link_context WHERE receiptId = ? LIMIT 1"
    // The flow re-runs the query whenever receipt_link_context is invalidated. Changes to other
    // tables do not trigger a new emission, even if they affect what a caller derives from the
    // result.
    return createFlow(__db, false, arrayOf("receipt_link_context")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
        val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "confirmedDate")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Row mapping matches getReceiptContext; each emission is null while no row exists for
        // receiptId.
        val _result: ReceiptLinkContextEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpProjectId: Long?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          }
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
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
          val _tmpActivityContent: String
          _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpConfirmedDate: Long
          _tmpConfirmedDate = _stmt.getLong(_columnIndexOfConfirmedDate)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ReceiptLinkContextEntity(_tmpReceiptId,_tmpProjectId,_tmpCustomerId,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpConfirmedDate,_tmpSource,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun autoReceiptContextIdsForLocationRepair(repairSource: String, limit: Int): List<Long> {
    // Picks receipt contexts for location repair. Rows where either the context or its event came
    // from 'USER' are skipped, as are events already carrying repairSource and events timed from
    // 'SCREENSHOT_FILE_DATE'. The inner join drops contexts whose eventId is NULL or has no
    // matching event.
    val _sql: String = """
        |
        |        SELECT rc.receiptId
        |        FROM receipt_link_context rc
        |        JOIN event_record ev ON ev.id = rc.eventId
        |        WHERE rc.source != 'USER' AND ev.source != 'USER' AND ev.source != ?
        |          AND ev.eventTimeSource <> 'SCREENSHOT_FILE_DATE'
        |        ORDER BY rc.updatedAt ASC, rc.receiptId ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, repairSource)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no cap; a limit of 0 returns an empty list. For
        // example, limit = 50 yields at most 50 ids.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Column 0 is the single selected id column.
          _item = _stmt.getLong(0)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun autoMediaContextIdsForLocationRepair(repairSource: String, limit: Int): List<Long> {
    // Same selection as the receipt version, but keyed by mediaId. It also requires the joined
    // media_file to be a non-deleted 'IMAGE', so contexts for other kinds or deleted files never
    // come back.
    val _sql: String = """
        |
        |        SELECT mc.mediaId
        |        FROM media_link_context mc
        |        JOIN event_record ev ON ev.id = mc.eventId
        |        JOIN media_file m ON m.id = mc.mediaId
        |        WHERE mc.source != 'USER' AND ev.source != 'USER' AND ev.source != ?
        |          AND ev.eventTimeSource <> 'SCREENSHOT_FILE_DATE'
        |          AND m.isDeleted = 0 AND m.kind = 'IMAGE'
        |        ORDER BY mc.updatedAt ASC, mc.mediaId ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, repairSource)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun getJournalById(journalId: Long): JournalRecordEntity? {
    val _sql: String = "SELECT * FROM journal_record WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, journalId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJournalUid: Int = getColumnIndexOrThrow(_stmt, "journalUid")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfJournalDate: Int = getColumnIndexOrThrow(_stmt, "journalDate")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfWeatherLocation: Int = getColumnIndexOrThrow(_stmt, "weatherLocation")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: JournalRecordEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJournalUid: String
          _tmpJournalUid = _stmt.getText(_columnIndexOfJournalUid)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpJournalDate: Long
          _tmpJournalDate = _stmt.getLong(_columnIndexOfJournalDate)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // participants and weatherLocation are read as non-null text, like title.
          val _tmpParticipants: String
          _tmpParticipants = _stmt.getText(_columnIndexOfParticipants)
          val _tmpWeatherLocation: String
          _tmpWeatherLocation = _stmt.getText(_columnIndexOfWeatherLocation)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = JournalRecordEntity(_tmpId,_tmpJournalUid,_tmpJournalType,_tmpJournalDate,_tmpTitle,_tmpParticipants,_tmpWeatherLocation,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity? {
    val _sql: String = "SELECT * FROM media_link_context WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfSourceReceiptId: Int = getColumnIndexOrThrow(_stmt, "sourceReceiptId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
        val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "confirmedDate")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MediaLinkContextEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          // sourceReceiptId is optional on a media context, so it gets the same NULL check as the
          // other ids.
          val _tmpSourceReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfSourceReceiptId)) {
            _tmpSourceReceiptId = null
          } else {
            _tmpSourceReceiptId = _stmt.getLong(_columnIndexOfSourceReceiptId)
          }
          val _tmpProjectId: Long?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          }
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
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
          val _tmpActivityContent: String
          _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpConfirmedDate: Long
          _tmpConfirmedDate = _stmt.getLong(_columnIndexOfConfirmedDate)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = MediaLinkContextEntity(_tmpMediaId,_tmpSourceReceiptId,_tmpProjectId,_tmpCustomerId,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpConfirmedDate,_tmpRelationType,_tmpSource,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun receiptIdsMissingJournalContext(limit: Int): List<Long> {
    // A receipt is listed when no context row joins to both an existing event and an existing
    // journal. So a context row whose eventId or journalId is NULL or points at a missing row
    // still counts as missing. Receipts marked NOT_RECEIPT, deleted or unimported media, and media
    // whose sourceState is 'MISSING' are left out.
    val _sql: String = """
        |
        |        SELECT r.id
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
        |        ORDER BY r.updatedAt DESC, r.id DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite treats a negative LIMIT as no cap; 0 gives an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
