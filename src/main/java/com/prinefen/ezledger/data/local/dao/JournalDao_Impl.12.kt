package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class JournalDao_Impl(
  __db: RoomDatabase,
) : JournalDao {
  private val db: RoomDatabase

  override suspend fun updateJournalDetailsUnfenced(
    journalType: String,
    journalDate: Long,
    title: String,
    participants: String,
    weatherLocation: String,
    updatedAt: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE journal_record
        |        SET title = ?,
        |            participants = ?,
        |            weatherLocation = ?,
        |            updatedAt = ?
        |        WHERE journalType = ? AND journalDate = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, participants)
      _argIndex = 3
      _stmt.bindText(_argIndex, weatherLocation)
      _argIndex = 4
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 5
      _stmt.bindText(_argIndex, journalType)
      _argIndex = 6
      _stmt.bindLong(_argIndex, journalDate)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun updateJournalWeatherLocationIfBlankUnfenced(
    journalType: String,
    journalDate: Long,
    weatherLocation: String,
    updatedAt: Long,
  ): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE journal_record
        |        SET weatherLocation = ?, updatedAt = ?
        |        WHERE journalType = ? AND journalDate = ?
        |          AND TRIM(COALESCE(weatherLocation, '')) = ''
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, weatherLocation)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, journalType)
      _argIndex = 4
      _stmt.bindLong(_argIndex, journalDate)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun updateJournalWeatherLocationUnfenced(
    journalType: String,
    journalDate: Long,
    weatherLocation: String,
    updatedAt: Long,
  ): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE journal_record
        |        SET weatherLocation = ?, updatedAt = ?
        |        WHERE journalType = ? AND journalDate = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, weatherLocation)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, journalType)
      _argIndex = 4
      _stmt.bindLong(_argIndex, journalDate)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun clearAutoScreenshotLocationsUnfenced(now: Long): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE event_record
        |        SET location='', geoCity='', geoAddress='', ocrAddress='',
        |            locationSource='NONE', locationSemantic='NONE', updatedAt=?
        |        WHERE source!='USER' AND id IN (
        |            SELECT mc.eventId FROM media_link_context mc
        |            JOIN media_file m ON m.id=mc.mediaId
        |            LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        |            WHERE mc.source!='USER' AND m.kind='IMAGE' AND ia.imageCategory='SCREENSHOT'
        |              AND mc.eventId IS NOT NULL
        |        )
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun deleteMediaContextUnfenced(mediaId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM media_link_context WHERE mediaId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun repairUnrecognizedDocumentActivitiesUnfenced(archiveLabel: String, now: Long): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_link_context
        |        SET activityContent = ?, updatedAt = ?
        |        WHERE source != 'USER'
        |          AND sourceReceiptId IS NULL
        |          AND TRIM(COALESCE(activityContent, '')) IN ('', '???', '?????')
        |          AND mediaId IN (
        |              SELECT id FROM media_file
        |              WHERE isDeleted = 0 AND isImported = 1
        |                AND kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        |          )
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, archiveLabel)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun deleteOrphanGeneratedEventsUnfenced(): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM event_record
        |        WHERE source != 'USER'
        |          AND id NOT IN (SELECT eventId FROM receipt_link_context WHERE eventId IS NOT NULL)
        |          AND id NOT IN (SELECT eventId FROM media_link_context WHERE eventId IS NOT NULL)
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  override suspend fun replaceReceiptProjectIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE receipt_link_context SET projectId = ?, updatedAt = ? WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun replaceMediaProjectIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE media_link_context SET projectId = ?, updatedAt = ? WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun replaceReceiptCustomerIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE receipt_link_context SET customerId = ?, updatedAt = ? WHERE customerId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun replaceMediaCustomerIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE media_link_context SET customerId = ?, updatedAt = ? WHERE customerId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  override suspend fun clearReceiptProjectIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE receipt_link_context SET projectId = NULL, updatedAt = ? WHERE projectId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun clearMediaProjectIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE media_link_context SET projectId = NULL, updatedAt = ? WHERE projectId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun clearReceiptCustomerIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE receipt_link_context SET customerId = NULL, updatedAt = ? WHERE customerId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun clearMediaCustomerIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE media_link_context SET customerId = NULL, updatedAt = ? WHERE customerId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override suspend fun sanitizeScreenshotEventsUnfenced(mediaId: Long, now: Long): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = """UPDATE event_record SET location='', geoCity='', geoAddress='', ocrAddress='',
        latitude=NULL, longitude=NULL, locationSource='NONE', locationSemantic='NONE',
        eventTimeSource='SCREENSHOT_FILE_DATE', updatedAt=?
        WHERE source<>'USER' AND id IN (
            SELECT mc.eventId FROM media_link_context mc WHERE mc.mediaId=? AND mc.source<>'USER'
            UNION SELECT rc.eventId FROM receipt_link_context rc JOIN receipt r ON r.id=rc.receiptId
                WHERE r.sourceMediaId=? AND rc.source<>'USER')
          AND NOT EXISTS (SELECT 1 FROM media_link_context other WHERE other.eventId=event_record.id AND other.mediaId<>?)
          AND NOT EXISTS (SELECT 1 FROM receipt_link_context other JOIN receipt r ON r.id=other.receiptId
              WHERE other.eventId=event_record.id AND r.sourceMediaId<>?)""".trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, mediaId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, mediaId)
      _argIndex = 4
      _stmt.bindLong(_argIndex, mediaId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
