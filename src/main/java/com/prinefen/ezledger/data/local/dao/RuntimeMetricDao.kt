/*
 * Keeps runtime metrics as rows keyed by bucket start, metric key and dimension, where bucket 0
 * holds running totals and other buckets hold per-period counts. Recording works as an upsert
 * inside one transaction: insert a zeroed row, skipped on conflict, then add to it. Readers fetch
 * either the buckets from a time on or the totals; pruning drops old period rows.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.data.local.entity.RuntimeMetricBucketEntity
import java.util.UUID

@Dao
interface RuntimeMetricDao {
    @Query(
        """
        SELECT * FROM runtime_metric_buckets
        WHERE bucket_start >= :since
        ORDER BY bucket_start, metric_key, metric_dimension
        """,
    )
    /**
     * A since of 0 or less also returns bucket 0, including the marker row.
     */
    suspend fun since(since: Long): List<RuntimeMetricBucketEntity>

    /**
     * Room returns -1 when the insert is skipped by IGNORE.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfMissing(row: RuntimeMetricBucketEntity): Long

    @Query(
        """
        UPDATE runtime_metric_buckets
        SET event_count = event_count + :count,
            total_duration_ms = total_duration_ms + :durationMs,
            last_value = :lastValue,
            updated_at = :now
        WHERE bucket_start = :bucketStart AND metric_key = :metricKey AND metric_dimension = :dimension
        """,
    )
    /**
     * Count and duration accumulate, but lastValue is replaced; returns the number of rows
     * changed, 0 when no row matches.
     */
    suspend fun incrementExisting(
        bucketStart: Long,
        metricKey: String,
        dimension: String,
        count: Long,
        durationMs: Long,
        lastValue: String,
        now: Long,
    ): Int

    // Ensures the generation marker row exists, then adds the event to both the given bucket and the cumulative bucket 0.
    @Transaction
    suspend fun record(
        bucketStart: Long,
        metricKey: String,
        dimension: String,
        count: Long = 1,
        durationMs: Long = 0,
        lastValue: String = "",
        now: Long = System.currentTimeMillis(),
    ) {
        // A fresh id is made on every call, but it is stored only when the marker insert is not
        // skipped.
        val generation = UUID.randomUUID().toString()
        insertIfMissing(
            RuntimeMetricBucketEntity(
                bucketStart = 0L,
                metricKey = "__generation__",
                dimension = "ID",
                lastValue = generation,
                updatedAt = now,
            ),
        )
        // distinct keeps a bucketStart of 0 from counting twice: listOf(0, 0) becomes [0], so
        // count is added once.
        listOf(bucketStart, 0L).distinct().forEach { bucket ->
            insertIfMissing(
                RuntimeMetricBucketEntity(
                    bucketStart = bucket,
                    metricKey = metricKey,
                    dimension = dimension,
                    updatedAt = now,
                ),
            )
            // lastValue is cut to its first 500 characters before being stored.
            incrementExisting(
                bucketStart = bucket,
                metricKey = metricKey,
                dimension = dimension,
                count = count,
                durationMs = durationMs,
                lastValue = lastValue.take(500),
                now = now,
            )
        }
    }

    @Query(
        """
        SELECT * FROM runtime_metric_buckets
        WHERE bucket_start = 0 AND metric_key != '__generation__'
        ORDER BY metric_key, metric_dimension
        """,
    )
    suspend fun cumulative(): List<RuntimeMetricBucketEntity>

    /**
     * Strict bounds never delete bucket 0 or rows starting exactly at before.
     */
    @Query("DELETE FROM runtime_metric_buckets WHERE bucket_start > 0 AND bucket_start < :before")
    suspend fun pruneBefore(before: Long): Int
}
