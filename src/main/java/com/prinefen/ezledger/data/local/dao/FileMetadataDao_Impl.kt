package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of FileMetadataDao over file_metadata, keyed by mediaId.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FileMetadataDao_Impl(
  __db: RoomDatabase,
) : FileMetadataDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfFileMetadataEntity: EntityInsertAdapter<FileMetadataEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfFileMetadataEntity = object : EntityInsertAdapter<FileMetadataEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `file_metadata` (`mediaId`,`extension`,`detectedMimeType`,`sizeBytes`,`createdAt`,`modifiedAt`,`exifTakenAt`,`exifLatitude`,`exifLongitude`,`exifMake`,`exifModel`,`captureTimeSource`,`geoSource`,`pageCount`,`sha256`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FileMetadataEntity) {
        statement.bindLong(1, entity.mediaId)
        statement.bindText(2, entity.extension)
        statement.bindText(3, entity.detectedMimeType)
        statement.bindLong(4, entity.sizeBytes)
        statement.bindLong(5, entity.createdAt)
        statement.bindLong(6, entity.modifiedAt)
        statement.bindLong(7, entity.exifTakenAt)
        val _tmpExifLatitude: Double? = entity.exifLatitude
        if (_tmpExifLatitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpExifLatitude.toDouble())
        }
        val _tmpExifLongitude: Double? = entity.exifLongitude
        if (_tmpExifLongitude == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpExifLongitude.toDouble())
        }
        statement.bindText(10, entity.exifMake)
        statement.bindText(11, entity.exifModel)
        statement.bindText(12, entity.captureTimeSource)
        statement.bindText(13, entity.geoSource)
        statement.bindLong(14, entity.pageCount.toLong())
        statement.bindText(15, entity.sha256)
        statement.bindLong(16, entity.updatedAt)
      }
    }
  }

  public override suspend fun get(mediaId: Long): FileMetadataEntity? {
    val _sql: String = "SELECT * FROM file_metadata WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfExtension: Int = getColumnIndexOrThrow(_stmt, "extension")
        val _columnIndexOfDetectedMimeType: Int = getColumnIndexOrThrow(_stmt, "detectedMimeType")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfModifiedAt: Int = getColumnIndexOrThrow(_stmt, "modifiedAt")
        val _columnIndexOfExifTakenAt: Int = getColumnIndexOrThrow(_stmt, "exifTakenAt")
        val _columnIndexOfExifLatitude: Int = getColumnIndexOrThrow(_stmt, "exifLatitude")
        val _columnIndexOfExifLongitude: Int = getColumnIndexOrThrow(_stmt, "exifLongitude")
        val _columnIndexOfExifMake: Int = getColumnIndexOrThrow(_stmt, "exifMake")
        val _columnIndexOfExifModel: Int = getColumnIndexOrThrow(_stmt, "exifModel")
        val _columnIndexOfCaptureTimeSource: Int = getColumnIndexOrThrow(_stmt, "captureTimeSource")
        val _columnIndexOfGeoSource: Int = getColumnIndexOrThrow(_stmt, "geoSource")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "pageCount")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: FileMetadataEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpExtension: String = _stmt.getText(_columnIndexOfExtension)
          val _tmpDetectedMimeType: String = _stmt.getText(_columnIndexOfDetectedMimeType)
          val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpModifiedAt: Long = _stmt.getLong(_columnIndexOfModifiedAt)
          val _tmpExifTakenAt: Long = _stmt.getLong(_columnIndexOfExifTakenAt)
          val _tmpExifLatitude: Double? = if (_stmt.isNull(_columnIndexOfExifLatitude)) null else _stmt.getDouble(_columnIndexOfExifLatitude)
          val _tmpExifLongitude: Double? = if (_stmt.isNull(_columnIndexOfExifLongitude)) null else _stmt.getDouble(_columnIndexOfExifLongitude)
          val _tmpExifMake: String = _stmt.getText(_columnIndexOfExifMake)
          val _tmpExifModel: String = _stmt.getText(_columnIndexOfExifModel)
          val _tmpCaptureTimeSource: String = _stmt.getText(_columnIndexOfCaptureTimeSource)
          val _tmpGeoSource: String = _stmt.getText(_columnIndexOfGeoSource)
          val _tmpPageCount: Int = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpSha256: String = _stmt.getText(_columnIndexOfSha256)
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = FileMetadataEntity(_tmpMediaId,_tmpExtension,_tmpDetectedMimeType,_tmpSizeBytes,_tmpCreatedAt,_tmpModifiedAt,_tmpExifTakenAt,_tmpExifLatitude,_tmpExifLongitude,_tmpExifMake,_tmpExifModel,_tmpCaptureTimeSource,_tmpGeoSource,_tmpPageCount,_tmpSha256,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // OR REPLACE overwrites every column of the row with the same mediaId.
  public override suspend fun upsertUnfenced(item: FileMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileMetadataEntity.insert(_connection, item)
  }

  // True only while the claim in the named queue is RUNNING, holds this token and its lease ends
  // strictly after now (TaskWriteFence.OWNERSHIP_SQL).
  public override suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean {
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, queue)
        _argIndex++
        _stmt.bindLong(_argIndex, taskId)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindText(_argIndex, queue)
        _argIndex++
        _stmt.bindLong(_argIndex, taskId)
        _argIndex++
        _stmt.bindText(_argIndex, token)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        val _result: Boolean
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt() != 0
        } else {
          _result = false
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
