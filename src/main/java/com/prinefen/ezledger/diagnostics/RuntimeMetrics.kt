/*
 * Records pipeline counters into hour-aligned rows in the database, and for processed stage counts
 * it also reports pipeline progress. Progress goes out whether or not logging is enabled; the
 * metric row is written only when RuntimeLoggingPolicy allows it.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.data.local.AppDatabase

object RuntimeMetrics {
    private const val HOUR_MS = 60L * 60L * 1000L

    suspend fun record(
        context: Context,
        metricKey: String,
        dimension: String = "ALL",
        count: Long = 1,
        durationMs: Long = 0,
        lastValue: String = ""
    ) {
        // This runs before the enabled check, so progress is reported even when logging is off.
        if (
            count > 0L &&
            dimension == "PROCESSED" &&
            metricKey in setOf("classification", "ocr", "document_parse", "association", "accounting_mapping")
        ) {
            // Passes the previous backlog unchanged and only adds a completion note.
            val previous = PipelineRuntimeState.snapshot(context).lastBacklog
            PipelineRuntimeState.progress(context, previous, "completed:$metricKey:$count")
        }
        if (!RuntimeLoggingPolicy.isEnabled(context)) return
        val now = System.currentTimeMillis()
        // Rounds down to the hour; now = 7,250,000 gives 7,250,000 − 50,000 = 7,200,000.
        val bucket = now - now % HOUR_MS
        AppDatabase.getInstance(context.applicationContext)
            .runtimeMetricDao()
            .record(
                bucketStart = bucket,
                metricKey = metricKey.take(80),
                dimension = dimension.take(120),
                count = count,
                durationMs = durationMs.coerceAtLeast(0L),
                lastValue = lastValue.take(500),
                now = now
            )
    }
}
