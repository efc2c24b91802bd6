package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.data.local.entity.PipelineStateEntity

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
public class PipelineStateDao_Impl(
  private val __db: RoomDatabase,
) : PipelineStateDao {
  private val __insertAdapterOfPipelineStateEntity:
      EntityInsertAdapter<PipelineStateEntity> = object : EntityInsertAdapter<PipelineStateEntity>()
      {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `pipeline_state` (`mediaId`,`sourceType`,`semanticType`,`embeddedDocumentType`,`stage`,`stageReason`,`sourceDate`,`sourceDateSource`,`latitude`,`longitude`,`geoCity`,`geoAddress`,`ocrAddress`,`locationSource`,`locationSemantic`,`eventLocalDate`,`classificationReason`,`classificationConfidence`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PipelineStateEntity) {
      statement.bindLong(1, entity.mediaId)
      statement.bindText(2, entity.sourceType)
      statement.bindText(3, entity.semanticType)
      statement.bindText(4, entity.embeddedDocumentType)
      statement.bindText(5, entity.stage)
      statement.bindText(6, entity.stageReason)
      statement.bindLong(7, entity.sourceDate)
      statement.bindText(8, entity.sourceDateSource)
      val _tmpLatitude: Double? = entity.latitude
      if (_tmpLatitude == null) {
        statement.bindNull(9)
      } else {
        statement.bindDouble(9, _tmpLatitude)
      }
      val _tmpLongitude: Double? = entity.longitude
      if (_tmpLongitude == null) {
        statement.bindNull(10)
      } else {
        statement.bindDouble(10, _tmpLongitude)
      }
      statement.bindText(11, entity.geoCity)
      statement.bindText(12, entity.geoAddress)
      statement.bindText(13, entity.ocrAddress)
      statement.bindText(14, entity.locationSource)
      statement.bindText(15, entity.locationSemantic)
      statement.bindText(16, entity.eventLocalDate)
      statement.bindText(17, entity.classificationReason)
      statement.bindLong(18, entity.classificationConfidence.toLong())
      statement.bindLong(19, entity.updatedAt)
    }
  }

  public override suspend fun upsertUnfenced(row: PipelineStateEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfPipelineStateEntity.insert(_connection, row)
  }

  public override suspend fun upsert(row: PipelineStateEntity): Unit =
      performInTransactionSuspending(__db) {
    super@PipelineStateDao_Impl.upsert(row)
  }

  public override suspend fun clearScreenshotTextLocations(now: Long): Int =
      performInTransactionSuspending(__db) {
    super@PipelineStateDao_Impl.clearScreenshotTextLocations(now)
  }

  public override suspend fun pruneOrphans(): Int = performInTransactionSuspending(__db) {
    super@PipelineStateDao_Impl.pruneOrphans()
  }

  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    val _sql: String =
        "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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

  public override suspend fun get(mediaId: Long): PipelineStateEntity? {
    val _sql: String = "SELECT * FROM pipeline_state WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSemanticType: Int = getColumnIndexOrThrow(_stmt, "semanticType")
        val _columnIndexOfEmbeddedDocumentType: Int = getColumnIndexOrThrow(_stmt,
            "embeddedDocumentType")
        val _columnIndexOfStage: Int = getColumnIndexOrThrow(_stmt, "stage")
        val _columnIndexOfStageReason: Int = getColumnIndexOrThrow(_stmt, "stageReason")
        val _columnIndexOfSourceDate: Int = getColumnIndexOrThrow(_stmt, "sourceDate")
        val _columnIndexOfSourceDateSource: Int = getColumnIndexOrThrow(_stmt, "sourceDateSource")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfGeoCity: Int = getColumnIndexOrThrow(_stmt, "geoCity")
        val _columnIndexOfGeoAddress: Int = getColumnIndexOrThrow(_stmt, "geoAddress")
        val _columnIndexOfOcrAddress: Int = getColumnIndexOrThrow(_stmt, "ocrAddress")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationSemantic: Int = getColumnIndexOrThrow(_stmt, "locationSemantic")
        val _columnIndexOfEventLocalDate: Int = getColumnIndexOrThrow(_stmt, "eventLocalDate")
        val _columnIndexOfClassificationReason: Int = getColumnIndexOrThrow(_stmt,
            "classificationReason")
        val _columnIndexOfClassificationConfidence: Int = getColumnIndexOrThrow(_stmt,
            "classificationConfidence")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: PipelineStateEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpSemanticType: String
          _tmpSemanticType = _stmt.getText(_columnIndexOfSemanticType)
          val _tmpEmbeddedDocumentType: String
          _tmpEmbeddedDocumentType = _stmt.getText(_columnIndexOfEmbeddedDocumentType)
          val _tmpStage: String
          _tmpStage = _stmt.getText(_columnIndexOfStage)
          val _tmpStageReason: String
          _tmpStageReason = _stmt.getText(_columnIndexOfStageReason)
          val _tmpSourceDate: Long
          _tmpSourceDate = _stmt.getLong(_columnIndexOfSourceDate)
          val _tmpSourceDateSource: String
          _tmpSourceDateSource = _stmt.getText(_columnIndexOfSourceDateSource)
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpGeoCity: String
          _tmpGeoCity = _stmt.getText(_columnIndexOfGeoCity)
          val _tmpGeoAddress: String
          _tmpGeoAddress = _stmt.getText(_columnIndexOfGeoAddress)
          val _tmpOcrAddress: String
          _tmpOcrAddress = _stmt.getText(_columnIndexOfOcrAddress)
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationSemantic: String
          _tmpLocationSemantic = _stmt.getText(_columnIndexOfLocationSemantic)
          val _tmpEventLocalDate: String
          _tmpEventLocalDate = _stmt.getText(_columnIndexOfEventLocalDate)
          val _tmpClassificationReason: String
          _tmpClassificationReason = _stmt.getText(_columnIndexOfClassificationReason)
          val _tmpClassificationConfidence: Int
          _tmpClassificationConfidence = _stmt.getLong(_columnIndexOfClassificationConfidence).toInt()
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              PipelineStateEntity(_tmpMediaId,_tmpSourceType,_tmpSemanticType,_tmpEmbeddedDocumentType,_tmpStage,_tmpStageReason,_tmpSourceDate,_tmpSourceDateSource,_tmpLatitude,_tmpLongitude,_tmpGeoCity,_tmpGeoAddress,_tmpOcrAddress,_tmpLocationSource,_tmpLocationSemantic,_tmpEventLocalDate,_tmpClassificationReason,_tmpClassificationConfidence,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun locationSourceCounts(): List<NameCount> {
    val _sql: String = "SELECT locationSource AS name, COUNT(*) AS count FROM pipeline_state GROUP BY locationSource"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<NameCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: NameCount
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          _item = NameCount(_tmpName,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sourceTypeCounts(): List<NameCount> {
    val _sql: String = "SELECT sourceType AS name, COUNT(*) AS count FROM pipeline_state GROUP BY sourceType"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<NameCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: NameCount
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          _item = NameCount(_tmpName,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun semanticTypeCounts(): List<NameCount> {
    val _sql: String = "SELECT semanticType AS name, COUNT(*) AS count FROM pipeline_state GROUP BY semanticType"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<NameCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: NameCount
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          _item = NameCount(_tmpName,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearScreenshotTextLocationsUnfenced(now: Long): Int {
    val _sql: String =
        "\n        UPDATE pipeline_state\n        SET geoCity='', geoAddress='', ocrAddress='', locationSource='NONE', locationSemantic='NONE', updatedAt=?\n        WHERE mediaId IN (\n            SELECT m.id FROM media_file m\n            JOIN image_analysis ia ON ia.mediaId=m.id\n            WHERE m.kind='IMAGE' AND ia.imageCategory='SCREENSHOT'\n        )\n    "
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pruneOrphansUnfenced(): Int {
    val _sql: String =
        "DELETE FROM pipeline_state WHERE mediaId NOT IN (SELECT id FROM media_file)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
