package com.prinefen.ezledger.data.local.entity

/**
 * Keyed by (bucketStart, metricKey, dimension); bucketStart 0 holds the running totals.
 */
data class RuntimeMetricBucketEntity(
    val bucketStart: Long,
    val metricKey: String,
    val dimension: String,
    val count: Long = 0L,
    val durationTotalMs: Long = 0L,
    val durationMaxMs: Long = 0L,
    val lastValue: String = "",
    val updatedAt: Long = 0L,
)
