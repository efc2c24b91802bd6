/*
 * Room-backed data access for the watermark_evidence table: one insert adapter writes entities,
 * and each query method prepares its own SQL statement, binds arguments, maps rows back into
 * WatermarkEvidenceEntity and closes the statement in a finally block. Reads run through
 * performSuspending as read-only work and writes as transactional work. The two observe methods
 * wrap the same mapping in createFlow, so they re-query whenever watermark_evidence changes. Most
 * reads see only rows whose source is LOCAL_SPATIAL_OCR, USER or CLOUD_AI, while getAny skips that
 * filter. missingEvidenceIds joins other tables to find media that still lack such a row, and
 * deleteAutomatic removes rows not from USER or CLOUD_AI.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ArtificialStackFrame", "KotlinRedundantDiagnosticSuppress", "LocalVariableName", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "UNCHECKED_CAST", "UnusedImport", "UNUSED_VARIABLE", "REDUNDANT_VISIBILITY_MODIFIER")
public class WatermarkEvidenceDao_Impl(
  __db: RoomDatabase,
) : WatermarkEvidenceDao {
  /**
   * Database handle shared by every method; it supplies the connections that performSuspending and
   * createFlow pass to each statement block.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsert, so the INSERT text and bind order stay fixed for the
   * life of this DAO.
   */
  private val __insertAdapterOfWatermarkEvidenceEntity: EntityInsertAdapter<WatermarkEvidenceEntity>
  init {
    this.__db = __db
    // The anonymous adapter supplies only the SQL text and the binding; EntityInsertAdapter.insert
    // prepares, binds and executes it on the given connection.
    this.__insertAdapterOfWatermarkEvidenceEntity = object : EntityInsertAdapter<WatermarkEvidenceEntity>() {
      // OR REPLACE means that a row clashing on a primary key or unique constraint is deleted and
      // the new one inserted, so upsert overwrites instead of failing. The fifteen column names
      // here must stay in the same order as the bind indexes below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `watermark_evidence` (`mediaId`,`rawText`,`dateText`,`timeText`,`locationText`,`resolvedLocation`,`project`,`person`,`customer`,`purpose`,`normalizedTokens`,`normalizedSearchText`,`confidence`,`source`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based: index 1 is mediaId and 15 is updatedAt, matching the column list
      // in createQuery one for one.
      protected override fun bind(statement: SQLiteStatement, entity: WatermarkEvidenceEntity) {
        statement.bindLong(1, entity.mediaId)
        statement.bindText(2, entity.rawText)
        statement.bindText(3, entity.dateText)
        statement.bindText(4, entity.timeText)
        statement.bindText(5, entity.locationText)
        statement.bindText(6, entity.resolvedLocation)
        statement.bindText(7, entity.project)
        statement.bindText(8, entity.person)
        statement.bindText(9, entity.customer)
        statement.bindText(10, entity.purpose)
        statement.bindText(11, entity.normalizedTokens)
        statement.bindText(12, entity.normalizedSearchText)
        // confidence is widened from Int to a 64-bit integer here and narrowed back with toInt()
        // on every read, so values written through this adapter round-trip unchanged.
        statement.bindLong(13, entity.confidence.toLong())
        statement.bindText(14, entity.source)
        statement.bindLong(15, entity.updatedAt)
      }
    }
  }

  /**
   * isReadOnly false and inTransaction true run the insert as a write inside a transaction; there
   * is no source check, so any source value is stored even if the filtered reads will later hide
   * it.
   */
  public override suspend fun upsert(value: WatermarkEvidenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWatermarkEvidenceEntity.insert(_connection, value)
  }

  public override suspend fun get(mediaId: Long): WatermarkEvidenceEntity? {
    // Only rows from the three listed sources count, so a row with any other source makes this
    // return null as if no row existed. LIMIT 1 caps the result at one row.
    val _sql: String = "SELECT * FROM watermark_evidence WHERE mediaId = ? AND source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI') LIMIT 1"
    // Read-only, non-transactional connection; the lambda's last expression, _result, becomes the
    // method's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        // Indexes are looked up by name rather than by position, and a missing column throws
        // instead of silently mapping the wrong field.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfDateText: Int = getColumnIndexOrThrow(_stmt, "dateText")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfResolvedLocation: Int = getColumnIndexOrThrow(_stmt, "resolvedLocation")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfCustomer: Int = getColumnIndexOrThrow(_stmt, "customer")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfNormalizedTokens: Int = getColumnIndexOrThrow(_stmt, "normalizedTokens")
        val _columnIndexOfNormalizedSearchText: Int = getColumnIndexOrThrow(_stmt, "normalizedSearchText")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: WatermarkEvidenceEntity?
        if (_stmt.step()) {
          _result = WatermarkEvidenceEntity(_stmt.getLong(_columnIndexOfMediaId),
              _stmt.getText(_columnIndexOfRawText),
              _stmt.getText(_columnIndexOfDateText),
              _stmt.getText(_columnIndexOfTimeText),
              _stmt.getText(_columnIndexOfLocationText),
              _stmt.getText(_columnIndexOfResolvedLocation),
              _stmt.getText(_columnIndexOfProject),
              _stmt.getText(_columnIndexOfPerson),
              _stmt.getText(_columnIndexOfCustomer),
              _stmt.getText(_columnIndexOfPurpose),
              _stmt.getText(_columnIndexOfNormalizedTokens),
              _stmt.getText(_columnIndexOfNormalizedSearchText),
              _stmt.getLong(_columnIndexOfConfidence).toInt(),
              _stmt.getText(_columnIndexOfSource),
              _stmt.getLong(_columnIndexOfUpdatedAt))
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when binding, a column lookup or
        // the mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as get but drops the source filter, so rows from any source are
   * returned. Example: for a mediaId whose only row has a source outside the three listed ones,
   * get returns null while this returns that row.
   */
  public override suspend fun getAny(mediaId: Long): WatermarkEvidenceEntity? {
    val _sql: String = "SELECT * FROM watermark_evidence WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfDateText: Int = getColumnIndexOrThrow(_stmt, "dateText")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfResolvedLocation: Int = getColumnIndexOrThrow(_stmt, "resolvedLocation")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfCustomer: Int = getColumnIndexOrThrow(_stmt, "customer")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfNormalizedTokens: Int = getColumnIndexOrThrow(_stmt, "normalizedTokens")
        val _columnIndexOfNormalizedSearchText: Int = getColumnIndexOrThrow(_stmt, "normalizedSearchText")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: WatermarkEvidenceEntity?
        if (_stmt.step()) {
          _result = WatermarkEvidenceEntity(_stmt.getLong(_columnIndexOfMediaId),
              _stmt.getText(_columnIndexOfRawText),
              _stmt.getText(_columnIndexOfDateText),
              _stmt.getText(_columnIndexOfTimeText),
              _stmt.getText(_columnIndexOfLocationText),
              _stmt.getText(_columnIndexOfResolvedLocation),
              _stmt.getText(_columnIndexOfProject),
              _stmt.getText(_columnIndexOfPerson),
              _stmt.getText(_columnIndexOfCustomer),
              _stmt.getText(_columnIndexOfPurpose),
              _stmt.getText(_columnIndexOfNormalizedTokens),
              _stmt.getText(_columnIndexOfNormalizedSearchText),
              _stmt.getLong(_columnIndexOfConfidence).toInt(),
              _stmt.getText(_columnIndexOfSource),
              _stmt.getLong(_columnIndexOfUpdatedAt))
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of get with the same SQL and mapping, emitted again whenever Room sees
   * watermark_evidence change.
   */
  public override fun observe(mediaId: Long): Flow<WatermarkEvidenceEntity?> {
    val _sql: String = "SELECT * FROM watermark_evidence WHERE mediaId = ? AND source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI') LIMIT 1"
    // Only watermark_evidence is watched, so changes to other tables never trigger a new emission;
    // an emitted null means no qualifying row existed at that moment.
    return createFlow(__db, false, arrayOf("watermark_evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfDateText: Int = getColumnIndexOrThrow(_stmt, "dateText")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfResolvedLocation: Int = getColumnIndexOrThrow(_stmt, "resolvedLocation")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfCustomer: Int = getColumnIndexOrThrow(_stmt, "customer")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfNormalizedTokens: Int = getColumnIndexOrThrow(_stmt, "normalizedTokens")
        val _columnIndexOfNormalizedSearchText: Int = getColumnIndexOrThrow(_stmt, "normalizedSearchText")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: WatermarkEvidenceEntity?
        if (_stmt.step()) {
          _result = WatermarkEvidenceEntity(_stmt.getLong(_columnIndexOfMediaId),
              _stmt.getText(_columnIndexOfRawText),
              _stmt.getText(_columnIndexOfDateText),
              _stmt.getText(_columnIndexOfTimeText),
              _stmt.getText(_columnIndexOfLocationText),
              _stmt.getText(_columnIndexOfResolvedLocation),
              _stmt.getText(_columnIndexOfProject),
              _stmt.getText(_columnIndexOfPerson),
              _stmt.getText(_columnIndexOfCustomer),
              _stmt.getText(_columnIndexOfPurpose),
              _stmt.getText(_columnIndexOfNormalizedTokens),
              _stmt.getText(_columnIndexOfNormalizedSearchText),
              _stmt.getLong(_columnIndexOfConfidence).toInt(),
              _stmt.getText(_columnIndexOfSource),
              _stmt.getLong(_columnIndexOfUpdatedAt))
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on every call because the number of placeholders depends on ids.size.
   */
  public override suspend fun getByIds(ids: List<Long>): List<WatermarkEvidenceEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM watermark_evidence WHERE mediaId IN (")
    val _inputSize: Int = ids.size
    // Appends one ? per id, separated by commas; for example, three ids give IN (?,?,?). An empty
    // list gives IN (), which SQLite accepts and which matches no rows. A very long list can
    // exceed SQLite's host parameter limit and make prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    // The source filter comes after the IN list and uses literals, so the only placeholders are
    // the ids and binding starts at index 1.
    _stringBuilder.append(") AND source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound in list order; a duplicate id is bound twice, but IN still matches each
        // row only once.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfDateText: Int = getColumnIndexOrThrow(_stmt, "dateText")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfResolvedLocation: Int = getColumnIndexOrThrow(_stmt, "resolvedLocation")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfCustomer: Int = getColumnIndexOrThrow(_stmt, "customer")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfNormalizedTokens: Int = getColumnIndexOrThrow(_stmt, "normalizedTokens")
        val _columnIndexOfNormalizedSearchText: Int = getColumnIndexOrThrow(_stmt, "normalizedSearchText")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // There is no ORDER BY, so the result order is whatever SQLite returns rather than the
        // order of ids, and ids with no qualifying row are simply absent.
        val _result: MutableList<WatermarkEvidenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: WatermarkEvidenceEntity
          _item_1 = WatermarkEvidenceEntity(_stmt.getLong(_columnIndexOfMediaId),
              _stmt.getText(_columnIndexOfRawText),
              _stmt.getText(_columnIndexOfDateText),
              _stmt.getText(_columnIndexOfTimeText),
              _stmt.getText(_columnIndexOfLocationText),
              _stmt.getText(_columnIndexOfResolvedLocation),
              _stmt.getText(_columnIndexOfProject),
              _stmt.getText(_columnIndexOfPerson),
              _stmt.getText(_columnIndexOfCustomer),
              _stmt.getText(_columnIndexOfPurpose),
              _stmt.getText(_columnIndexOfNormalizedTokens),
              _stmt.getText(_columnIndexOfNormalizedSearchText),
              _stmt.getLong(_columnIndexOfConfidence).toInt(),
              _stmt.getText(_columnIndexOfSource),
              _stmt.getLong(_columnIndexOfUpdatedAt))
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAll(): Flow<List<WatermarkEvidenceEntity>> {
    // Newest updatedAt comes first, and rows from sources other than the three listed ones are
    // left out.
    val _sql: String = "SELECT * FROM watermark_evidence WHERE source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI') ORDER BY updatedAt DESC"
    // Re-runs the whole query and emits a fresh list after each change to watermark_evidence; an
    // empty table emits an empty list rather than nothing.
    return createFlow(__db, false, arrayOf("watermark_evidence")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfDateText: Int = getColumnIndexOrThrow(_stmt, "dateText")
        val _columnIndexOfTimeText: Int = getColumnIndexOrThrow(_stmt, "timeText")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfResolvedLocation: Int = getColumnIndexOrThrow(_stmt, "resolvedLocation")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfPerson: Int = getColumnIndexOrThrow(_stmt, "person")
        val _columnIndexOfCustomer: Int = getColumnIndexOrThrow(_stmt, "customer")
        val _columnIndexOfPurpose: Int = getColumnIndexOrThrow(_stmt, "purpose")
        val _columnIndexOfNormalizedTokens: Int = getColumnIndexOrThrow(_stmt, "normalizedTokens")
        val _columnIndexOfNormalizedSearchText: Int = getColumnIndexOrThrow(_stmt, "normalizedSearchText")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<WatermarkEvidenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatermarkEvidenceEntity
          _item = WatermarkEvidenceEntity(_stmt.getLong(_columnIndexOfMediaId),
              _stmt.getText(_columnIndexOfRawText),
              _stmt.getText(_columnIndexOfDateText),
              _stmt.getText(_columnIndexOfTimeText),
              _stmt.getText(_columnIndexOfLocationText),
              _stmt.getText(_columnIndexOfResolvedLocation),
              _stmt.getText(_columnIndexOfProject),
              _stmt.getText(_columnIndexOfPerson),
              _stmt.getText(_columnIndexOfCustomer),
              _stmt.getText(_columnIndexOfPurpose),
              _stmt.getText(_columnIndexOfNormalizedTokens),
              _stmt.getText(_columnIndexOfNormalizedSearchText),
              _stmt.getLong(_columnIndexOfConfidence).toInt(),
              _stmt.getText(_columnIndexOfSource),
              _stmt.getLong(_columnIndexOfUpdatedAt))
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Imported photos with OCR text that look like timestamp-watermark shots but have no evidence row yet.
  public override suspend fun missingEvidenceIds(limit: Int): List<Long> {
    // The LEFT JOIN with we.mediaId IS NULL keeps only media lacking an evidence row. The source
    // filter sits in the ON clause, so a row from another source still counts as missing. Media
    // must be imported and not deleted and must have non-blank OCR text. Each must then be flagged
    // timestampWatermarkLikely, or be a photo whose text has a colon plus a date, weekday or
    // camera marker. Example: '%20__-%' matches '2024-05-01' because each _ takes exactly one
    // character.
    val _sql: String =
        "\n        SELECT ia.mediaId FROM image_analysis ia\n        JOIN document_analysis da ON da.mediaId = ia.mediaId\n        JOIN media_file m ON m.id = ia.mediaId\n        LEFT JOIN watermark_evidence we ON we.mediaId = ia.mediaId\n          AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')\n        WHERE m.isDeleted = 0 AND m.isImported = 1\n          AND TRIM(da.extractedText) != '' AND we.mediaId IS NULL\n          AND (\n            ia.timestampWatermarkLikely = 1\n            OR (\n              (COALESCE(da.contentType,'UNKNOWN') = 'PHOTO' OR COALESCE(da.documentType,'UNKNOWN') = 'PERSONAL_PHOTO')\n              AND da.extractedText LIKE '%:%'\n              AND (\n                da.extractedText LIKE '%20__-%' OR da.extractedText LIKE '%20__/%'\n                OR da.extractedText LIKE '%星期%' OR da.extractedText LIKE '%周_%'\n                OR LOWER(da.extractedText) LIKE '%monday%' OR LOWER(da.extractedText) LIKE '%tuesday%'\n                OR LOWER(da.extractedText) LIKE '%wednesday%' OR LOWER(da.extractedText) LIKE '%thursday%'\n                OR LOWER(da.extractedText) LIKE '%friday%' OR LOWER(da.extractedText) LIKE '%saturday%'\n                OR LOWER(da.extractedText) LIKE '%sunday%'\n                OR da.extractedText LIKE '%水印相机%' OR LOWER(da.extractedText) LIKE '%timestamp camera%'\n              )\n            )\n          )\n        ORDER BY m.sourceCreatedAt DESC LIMIT ?\n    "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit fills the only placeholder, the one in LIMIT; SQLite treats a negative value as no
        // limit, and 0 returns an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Column 0 is ia.mediaId, the only selected column, so no name lookup is needed.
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
   * Removes the rows for mediaId unless they came from USER or CLOUD_AI, so manual and cloud
   * results survive while LOCAL_SPATIAL_OCR rows or rows from any other source are deleted.
   */
  public override suspend fun deleteAutomatic(mediaId: Long): Int {
    val _sql: String = "DELETE FROM watermark_evidence WHERE mediaId = ? AND source NOT IN ('USER','CLOUD_AI')"
    // Runs as a transactional write, so the delete and the changed-row count come from the same
    // connection.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
        // Reads how many rows this DELETE removed before any other statement runs on the
        // connection. Example: it gives 1 when a LOCAL_SPATIAL_OCR row existed, and 0 when only a
        // USER row existed or when there was no row at all.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column here binds directly as text or a 64-bit integer, so no Room type
     * converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
