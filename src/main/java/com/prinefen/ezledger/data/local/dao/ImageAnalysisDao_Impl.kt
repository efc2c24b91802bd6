package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.data.local.DuplicateRepairRow
import com.prinefen.ezledger.data.local.DuplicateStateCount
import com.prinefen.ezledger.data.local.ImageCategoryCount
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ImageAnalysisDao_Impl(
  __db: RoomDatabase,
) : ImageAnalysisDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfImageAnalysisEntity: EntityInsertAdapter<ImageAnalysisEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfImageAnalysisEntity = object : EntityInsertAdapter<ImageAnalysisEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `image_analysis` (`mediaId`,`imageCategory`,`visualHash`,`contentHash`,`duplicateGroupKey`,`duplicateState`,`timestampWatermarkLikely`,`qualityScore`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ImageAnalysisEntity) {
        statement.bindLong(1, entity.mediaId)
        val _tmp: String = __roomConverters.fromImageCategory(entity.imageCategory)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.visualHash)
        statement.bindText(4, entity.contentHash)
        statement.bindText(5, entity.duplicateGroupKey)
        val _tmp_1: String = __roomConverters.fromDuplicateState(entity.duplicateState)
        statement.bindText(6, _tmp_1)
        val _tmp_2: Int = if (entity.timestampWatermarkLikely) 1 else 0
        statement.bindLong(7, _tmp_2.toLong())
        statement.bindLong(8, entity.qualityScore.toLong())
        statement.bindLong(9, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsertUnfenced(item: ImageAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfImageAnalysisEntity.insert(_connection, item)
  }

  public override suspend fun upsertAllUnfenced(items: List<ImageAnalysisEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfImageAnalysisEntity.insert(_connection, items)
  }

  // The fenced variants run the interface's default implementation inside a transaction.
  public override suspend fun upsert(item: ImageAnalysisEntity): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.upsert(item)
  }

  public override suspend fun upsertAll(items: List<ImageAnalysisEntity>): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.upsertAll(items)
  }

  public override suspend fun updateCategory(
    mediaId: Long,
    category: ImageCategory,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.updateCategory(mediaId, category, now)
  }

  public override suspend fun updateDuplicateState(
    mediaId: Long,
    state: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.updateDuplicateState(mediaId, state, now)
  }

  public override suspend fun normalizeGroup(
    groupKey: String,
    preferredId: Long,
    preferredState: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.normalizeGroup(groupKey, preferredId, preferredState, now)
  }

  public override suspend fun updateOtherGroupMembers(
    groupKey: String,
    keepMediaId: Long,
    state: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.updateOtherGroupMembers(groupKey, keepMediaId, state, now)
  }

  public override suspend fun updateWholeGroup(
    groupKey: String,
    state: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.updateWholeGroup(groupKey, state, now)
  }

  public override suspend fun updateDuplicateGroup(
    mediaId: Long,
    groupKey: String,
    state: DuplicateState,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ImageAnalysisDao_Impl.updateDuplicateGroup(mediaId, groupKey, state, now)
  }

  public override suspend fun updateCategoryUnfenced(
    mediaId: Long,
    category: ImageCategory,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE image_analysis SET imageCategory = ?, updatedAt = ? WHERE mediaId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: String = __roomConverters.fromImageCategory(category)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    }
  }

  public override suspend fun repairDuplicateAssignmentUnfenced(
    mediaId: Long,
    groupKey: String,
    state: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE image_analysis SET duplicateGroupKey = ?, duplicateState = ?, updatedAt = ? WHERE mediaId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupKey)
      _argIndex = 2
      val _tmp: String = __roomConverters.fromDuplicateState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    }
  }

  public override suspend fun updateDuplicateStateUnfenced(
    mediaId: Long,
    state: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE image_analysis SET duplicateState = ?, updatedAt = ? WHERE mediaId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: String = __roomConverters.fromDuplicateState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    }
  }

  public override suspend fun normalizeGroupUnfenced(
    groupKey: String,
    preferredId: Long,
    preferredState: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE image_analysis SET
        |          duplicateState = CASE WHEN mediaId = ? THEN ? ELSE 'DISCARDED' END,
        |          updatedAt = ?
        |        WHERE duplicateGroupKey = ?
        |    
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, preferredId)
      _argIndex = 2
      val _tmp: String = __roomConverters.fromDuplicateState(preferredState)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindText(_argIndex, groupKey)
      _stmt.step()
    }
  }

  public override suspend fun updateOtherGroupMembersUnfenced(
    groupKey: String,
    keepMediaId: Long,
    state: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE image_analysis SET duplicateState = ?, updatedAt = ?
        |        WHERE duplicateGroupKey = ? AND mediaId != ?
        |    
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: String = __roomConverters.fromDuplicateState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, groupKey)
      _argIndex = 4
      _stmt.bindLong(_argIndex, keepMediaId)
      _stmt.step()
    }
  }

  public override suspend fun updateWholeGroupUnfenced(
    groupKey: String,
    state: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE image_analysis SET duplicateState = ?, updatedAt = ?
        |        WHERE duplicateGroupKey = ?
        |    
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      val _tmp: String = __roomConverters.fromDuplicateState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, groupKey)
      _stmt.step()
    }
  }

  public override suspend fun updateDuplicateGroupUnfenced(
    mediaId: Long,
    groupKey: String,
    state: DuplicateState,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE image_analysis SET
        |            duplicateGroupKey = ?,
        |            duplicateState = ?,
        |            updatedAt = ?
        |        WHERE mediaId = ? AND duplicateState NOT IN ('KEEP','DISCARDED')
        |    
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, groupKey)
      _argIndex = 2
      val _tmp: String = __roomConverters.fromDuplicateState(state)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 3
      _stmt.bindLong(_argIndex, now)
      _argIndex = 4
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    }
  }

  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, queue)
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(mediaId: Long): ImageAnalysisEntity? {
    val _sql: String = "SELECT * FROM image_analysis WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
        val _columnIndexOfVisualHash: Int = getColumnIndexOrThrow(_stmt, "visualHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfTimestampWatermarkLikely: Int = getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ImageAnalysisEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ImageAnalysisEntity(_tmpMediaId,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByMediaIds(mediaIds: List<Long>): List<ImageAnalysisEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM image_analysis WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
        val _columnIndexOfVisualHash: Int = getColumnIndexOrThrow(_stmt, "visualHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfTimestampWatermarkLikely: Int = getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ImageAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ImageAnalysisEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = ImageAnalysisEntity(_tmpMediaId,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun userExcludedFingerprintSource(
    excludeMediaId: Long,
    sizeBytes: Long,
    visualHash: String,
    contentHash: String,
  ): Long? {
    val _sql: String = """
        |
        |        SELECT ia.mediaId FROM image_analysis ia
        |        JOIN media_file m ON m.id = ia.mediaId
        |        JOIN document_analysis da ON da.mediaId = ia.mediaId
        |        JOIN material_attribute ma ON ma.mediaId = ia.mediaId
        |        WHERE ia.mediaId != ?
        |          AND m.isDeleted = 0
        |          AND m.sizeBytes = ?
        |          AND ia.visualHash = ? AND ia.visualHash != ''
        |          AND ia.contentHash = ? AND ia.contentHash != ''
        |          AND da.userCorrected = 1
        |          AND (da.userAiLockMask & 1) != 0
        |          AND ma.materialTypeOverride IN ('PHOTO','SCREENSHOT','OTHER')
        |        ORDER BY ia.mediaId ASC
        |        LIMIT 1
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, excludeMediaId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex = 3
        _stmt.bindText(_argIndex, visualHash)
        _argIndex = 4
        _stmt.bindText(_argIndex, contentHash)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCategoryCounts(): Flow<List<ImageCategoryCount>> {
    val _sql: String = "SELECT imageCategory, COUNT(*) AS count FROM image_analysis GROUP BY imageCategory"
    return createFlow(__db, false, arrayOf("image_analysis")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfImageCategory: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<ImageCategoryCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageCategoryCount
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = ImageCategoryCount(_tmpImageCategory,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeDuplicateStateCounts(): Flow<List<DuplicateStateCount>> {
    val _sql: String = "SELECT duplicateState, COUNT(*) AS count FROM image_analysis GROUP BY duplicateState"
    return createFlow(__db, false, arrayOf("image_analysis")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDuplicateState: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<DuplicateStateCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: DuplicateStateCount
          val _tmpDuplicateState: DuplicateState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = DuplicateStateCount(_tmpDuplicateState,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findNearbyAnalyzed(
    excludeMediaId: Long,
    fromTime: Long,
    toTime: Long,
    centerTime: Long,
    limit: Int,
  ): List<ImageAnalysisEntity> {
    val _sql: String = """
        |
        |        SELECT a.* FROM image_analysis a
        |        JOIN media_file m ON m.id = a.mediaId
        |        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE'
        |          AND a.mediaId != ?
        |          AND m.sourceCreatedAt BETWEEN ? AND ?
        |          AND a.contentHash != ''
        |          AND a.duplicateState != 'DISCARDED'
        |        ORDER BY ABS(m.sourceCreatedAt - ?) ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, excludeMediaId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, fromTime)
        _argIndex = 3
        _stmt.bindLong(_argIndex, toTime)
        _argIndex = 4
        _stmt.bindLong(_argIndex, centerTime)
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
        val _columnIndexOfVisualHash: Int = getColumnIndexOrThrow(_stmt, "visualHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfTimestampWatermarkLikely: Int = getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ImageAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageAnalysisEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ImageAnalysisEntity(_tmpMediaId,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findExactFingerprintMatches(
    excludeMediaId: Long,
    visualHash: String,
    contentHash: String,
    limit: Int,
  ): List<ImageAnalysisEntity> {
    val _sql: String = """
        |
        |        SELECT a.* FROM image_analysis a
        |        JOIN media_file m ON m.id = a.mediaId
        |        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE'
        |          AND a.mediaId != ?
        |          AND a.duplicateState != 'DISCARDED'
        |          AND a.contentHash != ''
        |          AND (a.contentHash = ? OR a.visualHash = ?)
        |        ORDER BY a.mediaId ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, excludeMediaId)
        _argIndex = 2
        _stmt.bindText(_argIndex, contentHash)
        _argIndex = 3
        _stmt.bindText(_argIndex, visualHash)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
        val _columnIndexOfVisualHash: Int = getColumnIndexOrThrow(_stmt, "visualHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfTimestampWatermarkLikely: Int = getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ImageAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageAnalysisEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ImageAnalysisEntity(_tmpMediaId,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findGlobalFingerprintCandidates(
    excludeMediaId: Long,
    visualHash: String,
    contentHash: String,
    limit: Int,
  ): List<ImageAnalysisEntity> {
    val _sql: String = """
        |
        |        SELECT a.* FROM image_analysis a
        |        JOIN media_file m ON m.id = a.mediaId
        |        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE'
        |          AND a.mediaId != ?
        |          AND a.duplicateState != 'DISCARDED'
        |          AND a.contentHash != ''
        |          AND (
        |            substr(a.contentHash, 1, 2) = substr(?, 1, 2)
        |            OR substr(a.visualHash, 1, 2) = substr(?, 1, 2)
        |          )
        |        ORDER BY a.mediaId DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, excludeMediaId)
        _argIndex = 2
        _stmt.bindText(_argIndex, contentHash)
        _argIndex = 3
        _stmt.bindText(_argIndex, visualHash)
        _argIndex = 4
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
        val _columnIndexOfVisualHash: Int = getColumnIndexOrThrow(_stmt, "visualHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfTimestampWatermarkLikely: Int = getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ImageAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageAnalysisEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ImageAnalysisEntity(_tmpMediaId,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun rowsForNearDuplicateRepair(limit: Int): List<DuplicateRepairRow> {
    val _sql: String = """
        |
        |        SELECT a.mediaId AS mediaId, m.sourceCreatedAt AS sourceCreatedAt, m.relativePath AS relativePath,
        |               a.imageCategory AS imageCategory, a.visualHash AS visualHash, a.contentHash AS contentHash,
        |               a.duplicateGroupKey AS duplicateGroupKey, a.duplicateState AS duplicateState,
        |               a.timestampWatermarkLikely AS timestampWatermarkLikely, a.qualityScore AS qualityScore,
        |               CASE
        |                 WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 3
        |                 WHEN COALESCE(ma.materialTypeOverride,'') IN ('RECEIPT','BILL','QUOTE') THEN 2
        |                 WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE','BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE') THEN 2
        |                 ELSE 0
        |               END AS businessDocumentRank
        |        FROM image_analysis a
        |        JOIN media_file m ON m.id = a.mediaId
        |        LEFT JOIN receipt r ON r.sourceMediaId = a.mediaId
        |        LEFT JOIN document_analysis da ON da.mediaId = a.mediaId
        |        LEFT JOIN material_attribute ma ON ma.mediaId = a.mediaId
        |        WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.kind = 'IMAGE'
        |          AND a.contentHash != ''
        |        ORDER BY m.sourceCreatedAt ASC, a.mediaId ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfMediaId: Int = 0
        val _columnIndexOfSourceCreatedAt: Int = 1
        val _columnIndexOfRelativePath: Int = 2
        val _columnIndexOfImageCategory: Int = 3
        val _columnIndexOfVisualHash: Int = 4
        val _columnIndexOfContentHash: Int = 5
        val _columnIndexOfDuplicateGroupKey: Int = 6
        val _columnIndexOfDuplicateState: Int = 7
        val _columnIndexOfTimestampWatermarkLikely: Int = 8
        val _columnIndexOfQualityScore: Int = 9
        val _columnIndexOfBusinessDocumentRank: Int = 10
        val _result: MutableList<DuplicateRepairRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: DuplicateRepairRow
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpSourceCreatedAt: Long
          _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
          val _tmpRelativePath: String
          _tmpRelativePath = _stmt.getText(_columnIndexOfRelativePath)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpBusinessDocumentRank: Int
          _tmpBusinessDocumentRank = _stmt.getLong(_columnIndexOfBusinessDocumentRank).toInt()
          _item =
              DuplicateRepairRow(_tmpMediaId,_tmpSourceCreatedAt,_tmpRelativePath,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpBusinessDocumentRank)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findAllAnalyzedForDuplicate(): List<ImageAnalysisEntity> {
    val _sql: String = """
        |
        |        SELECT a.* FROM image_analysis a
        |        JOIN media_file m ON m.id = a.mediaId
        |        WHERE m.isDeleted = 0 AND m.kind = 'IMAGE'
        |          AND a.contentHash != ''
        |          AND a.duplicateState != 'DISCARDED'
        |        ORDER BY a.mediaId ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
        val _columnIndexOfVisualHash: Int = getColumnIndexOrThrow(_stmt, "visualHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfTimestampWatermarkLikely: Int = getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ImageAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageAnalysisEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ImageAnalysisEntity(_tmpMediaId,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun duplicateGroupKeys(): List<String> {
    val _sql: String = """
        |
        |        SELECT duplicateGroupKey FROM image_analysis
        |        WHERE duplicateGroupKey != ''
        |        GROUP BY duplicateGroupKey
        |        HAVING COUNT(*) > 1
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun groupMembers(groupKey: String): List<ImageAnalysisEntity> {
    val _sql: String = "SELECT * FROM image_analysis WHERE duplicateGroupKey = ? ORDER BY mediaId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupKey)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
        val _columnIndexOfVisualHash: Int = getColumnIndexOrThrow(_stmt, "visualHash")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
        val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
        val _columnIndexOfTimestampWatermarkLikely: Int = getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
        val _columnIndexOfQualityScore: Int = getColumnIndexOrThrow(_stmt, "qualityScore")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ImageAnalysisEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImageAnalysisEntity
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpImageCategory: ImageCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfImageCategory)
          _tmpImageCategory = __roomConverters.toImageCategory(_tmp)
          val _tmpVisualHash: String
          _tmpVisualHash = _stmt.getText(_columnIndexOfVisualHash)
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpDuplicateGroupKey: String
          _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
          val _tmpDuplicateState: DuplicateState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDuplicateState)
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_1)
          val _tmpTimestampWatermarkLikely: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
          _tmpTimestampWatermarkLikely = _tmp_2 != 0
          val _tmpQualityScore: Int
          _tmpQualityScore = _stmt.getLong(_columnIndexOfQualityScore).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ImageAnalysisEntity(_tmpMediaId,_tmpImageCategory,_tmpVisualHash,_tmpContentHash,_tmpDuplicateGroupKey,_tmpDuplicateState,_tmpTimestampWatermarkLikely,_tmpQualityScore,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
