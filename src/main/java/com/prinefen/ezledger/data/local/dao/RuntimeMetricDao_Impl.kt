package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.RuntimeMetricBucketEntity
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RuntimeMetricDao_Impl(
  __db: RoomDatabase,
) : RuntimeMetricDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRuntimeMetricBucketEntity:
      EntityInsertAdapter<RuntimeMetricBucketEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRuntimeMetricBucketEntity = object :
        EntityInsertAdapter<RuntimeMetricBucketEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `runtime_metric_bucket` (`bucketStart`,`metricKey`,`dimension`,`count`,`durationTotalMs`,`durationMaxMs`,`lastValue`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RuntimeMetricBucketEntity) {
        statement.bindLong(1, entity.bucketStart)
        statement.bindText(2, entity.metricKey)
        statement.bindText(3, entity.dimension)
        statement.bindLong(4, entity.count)
        statement.bindLong(5, entity.durationTotalMs)
        statement.bindLong(6, entity.durationMaxMs)
        statement.bindText(7, entity.lastValue)
        statement.bindLong(8, entity.updatedAt)
      }
    }
  }

  public override suspend fun insertIfMissing(row: RuntimeMetricBucketEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result = __insertAdapterOfRuntimeMetricBucketEntity.insertAndReturnId(_connection, row)
    _result
  }


  public override suspend fun record(
    bucketStart: Long,
    metricKey: String,
    dimension: String,
    count: Long,
    durationMs: Long,
    lastValue: String,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
      super@RuntimeMetricDao_Impl.record(
        bucketStart = bucketStart,
        metricKey = metricKey,
        dimension = dimension,
        count = count,
        durationMs = durationMs,
        lastValue = lastValue,
        now = now,
      )
  }

  public override suspend fun cumulative(): List<RuntimeMetricBucketEntity> {
    val _sql: String = "SELECT * FROM runtime_metric_bucket WHERE bucketStart=0 ORDER BY metricKey,dimension"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfBucketStart: Int = getColumnIndexOrThrow(_stmt, "bucketStart")
        val _columnIndexOfMetricKey: Int = getColumnIndexOrThrow(_stmt, "metricKey")
        val _columnIndexOfDimension: Int = getColumnIndexOrThrow(_stmt, "dimension")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfDurationTotalMs: Int = getColumnIndexOrThrow(_stmt, "durationTotalMs")
        val _columnIndexOfDurationMaxMs: Int = getColumnIndexOrThrow(_stmt, "durationMaxMs")
        val _columnIndexOfLastValue: Int = getColumnIndexOrThrow(_stmt, "lastValue")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<RuntimeMetricBucketEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RuntimeMetricBucketEntity
          val _tmpBucketStart: Long
          _tmpBucketStart = _stmt.getLong(_columnIndexOfBucketStart)
          val _tmpMetricKey: String
          _tmpMetricKey = _stmt.getText(_columnIndexOfMetricKey)
          val _tmpDimension: String
          _tmpDimension = _stmt.getText(_columnIndexOfDimension)
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          val _tmpDurationTotalMs: Long
          _tmpDurationTotalMs = _stmt.getLong(_columnIndexOfDurationTotalMs)
          val _tmpDurationMaxMs: Long
          _tmpDurationMaxMs = _stmt.getLong(_columnIndexOfDurationMaxMs)
          val _tmpLastValue: String
          _tmpLastValue = _stmt.getText(_columnIndexOfLastValue)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = RuntimeMetricBucketEntity(_tmpBucketStart,_tmpMetricKey,_tmpDimension,_tmpCount,_tmpDurationTotalMs,_tmpDurationMaxMs,_tmpLastValue,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun since(since: Long): List<RuntimeMetricBucketEntity> {
    val _sql: String = "SELECT * FROM runtime_metric_bucket WHERE bucketStart > 0 AND bucketStart >= (? - (? % 3600000)) ORDER BY bucketStart ASC, metricKey ASC, dimension ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfBucketStart: Int = getColumnIndexOrThrow(_stmt, "bucketStart")
        val _columnIndexOfMetricKey: Int = getColumnIndexOrThrow(_stmt, "metricKey")
        val _columnIndexOfDimension: Int = getColumnIndexOrThrow(_stmt, "dimension")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfDurationTotalMs: Int = getColumnIndexOrThrow(_stmt, "durationTotalMs")
        val _columnIndexOfDurationMaxMs: Int = getColumnIndexOrThrow(_stmt, "durationMaxMs")
        val _columnIndexOfLastValue: Int = getColumnIndexOrThrow(_stmt, "lastValue")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<RuntimeMetricBucketEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RuntimeMetricBucketEntity
          val _tmpBucketStart: Long
          _tmpBucketStart = _stmt.getLong(_columnIndexOfBucketStart)
          val _tmpMetricKey: String
          _tmpMetricKey = _stmt.getText(_columnIndexOfMetricKey)
          val _tmpDimension: String
          _tmpDimension = _stmt.getText(_columnIndexOfDimension)
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          val _tmpDurationTotalMs: Long
          _tmpDurationTotalMs = _stmt.getLong(_columnIndexOfDurationTotalMs)
          val _tmpDurationMaxMs: Long
          _tmpDurationMaxMs = _stmt.getLong(_columnIndexOfDurationMaxMs)
          val _tmpLastValue: String
          _tmpLastValue = _stmt.getText(_columnIndexOfLastValue)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = RuntimeMetricBucketEntity(_tmpBucketStart,_tmpMetricKey,_tmpDimension,_tmpCount,_tmpDurationTotalMs,_tmpDurationMaxMs,_tmpLastValue,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun incrementExisting(
    bucketStart: Long,
    metricKey: String,
    dimension: String,
    count: Long,
    durationMs: Long,
    lastValue: String,
    now: Long,
  ): Int {
    val _sql: String = "\n" +
            "        UPDATE runtime_metric_bucket\n" +
            "        SET count = count + ?,\n" +
            "            durationTotalMs = durationTotalMs + ?,\n" +
            "            durationMaxMs = CASE WHEN durationMaxMs < ? THEN ? ELSE durationMaxMs END,\n" +
            "            lastValue = CASE WHEN ? = '' THEN lastValue ELSE ? END,\n" +
            "            updatedAt = ?\n" +
            "        WHERE bucketStart = ? AND metricKey = ? AND dimension = ?\n" +
            "        "
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count)
        _argIndex = 2
        _stmt.bindLong(_argIndex, durationMs)
        _argIndex = 3
        _stmt.bindLong(_argIndex, durationMs)
        _argIndex = 4
        _stmt.bindLong(_argIndex, durationMs)
        _argIndex = 5
        _stmt.bindText(_argIndex, lastValue)
        _argIndex = 6
        _stmt.bindText(_argIndex, lastValue)
        _argIndex = 7
        _stmt.bindLong(_argIndex, now)
        _argIndex = 8
        _stmt.bindLong(_argIndex, bucketStart)
        _argIndex = 9
        _stmt.bindText(_argIndex, metricKey)
        _argIndex = 10
        _stmt.bindText(_argIndex, dimension)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pruneBefore(before: Long): Int {
    val _sql: String = "DELETE FROM runtime_metric_bucket WHERE bucketStart > 0 AND bucketStart < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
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
