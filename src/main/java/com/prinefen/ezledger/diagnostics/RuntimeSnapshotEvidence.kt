/*
 * Merges cumulative pipeline counters into a diagnostics payload as exact per-window deltas
 * against a baseline stored in private SharedPreferences. attach reads that baseline, flattens the
 * totals into a "metric/dimension" snapshot and writes a throughput_window into the payload, but
 * it never saves anything. commit stores the prepared snapshot as the next baseline, so it must
 * run after attach for later windows to be comparable. A baseline is only used when its generation
 * marker matches and its timestamp is not later than the new sample.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import com.prinefen.ezledger.data.local.entity.RuntimeMetricBucketEntity
import org.json.JSONObject

object RuntimeSnapshotEvidence {
    private const val PREFS = "runtime_snapshot_evidence_v348"
    data class Prepared(val encoded: String, val recordedAt: Long)

    fun attach(context: Context, payload: JSONObject, totals: List<RuntimeMetricBucketEntity>, sampledAt: Long): Prepared {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        /**
         * An unreadable stored baseline is treated as empty, so this run reports
         * BASELINE_ESTABLISHED instead of failing.
         */
        val previous = try { JSONObject(prefs.getString("baseline", "{}").orEmpty()) } catch (_: Throwable) { JSONObject() }
        /**
         * The generation marker row carries its identity in lastValue rather than count, and it is
         * left out of the counter values below.
         */
        val generation = totals.firstOrNull { it.metricKey == "__generation__" }?.lastValue.orEmpty()
        val values = JSONObject()
        totals.filterNot { it.metricKey == "__generation__" }
            .forEach { values.put("${it.metricKey}/${it.dimension}", it.count) }
        val current = JSONObject()
            .put("generation", generation)
            .put("sampled_at", sampledAt)
            .put("values", values)
        /**
         * For example, a baseline sampled at 1000 with a new sample at 900 is not comparable;
         * neither is a missing baseline, whose sampled_at reads as 0.
         */
        val comparable = generation.isNotBlank() && previous.optString("generation") == generation &&
            previous.optLong("sampled_at") in 1..sampledAt
        /**
         * The nested objects are created in place when absent, so the caller's payload is modified
         * directly.
         */
        val flow = payload.optJSONObject("pipeline_flow") ?: JSONObject().also { payload.put("pipeline_flow", it) }
        val window = flow.optJSONObject("throughput_window") ?: JSONObject().also { flow.put("throughput_window", it) }
        fun delta(key: String): Any {
            val old = previous.optJSONObject("values")
            // When not comparable, no previous value is passed; a key missing from either side
            // counts as 0.
            val exact = RuntimeReliabilityPolicy.exactDelta(values.optLong(key, 0L), if (comparable) old?.optLong(key, 0L) else null, comparable)
            return exact ?: JSONObject.NULL
        }
        window.put("precision", "CUMULATIVE_COUNTER_DIFFERENCE")
            .put("baseline_status", if (comparable) "COMPARABLE" else "BASELINE_ESTABLISHED")
            .put("start", if (comparable) previous.optLong("sampled_at") else JSONObject.NULL)
            .put("end", sampledAt)
            .put("classification_processed", delta("classification/PROCESSED"))
            .put("classification_failed", delta("classification/FAILED"))
            .put("ocr_processed", delta("ocr/PROCESSED"))
            .put("ocr_failed", delta("ocr/FAILED"))
            .put("document_parse_processed", delta("document_parse/PROCESSED"))
            .put("document_parse_failed", delta("document_parse/FAILED"))
        /**
         * Any earlier new_confirmed_links value is read before it is overwritten with null, so it
         * survives under the renamed key.
         */
        val confirmedUpdateRows = window.opt("new_confirmed_links") ?: JSONObject.NULL
        window.put("confirmed_links_updated_rows", confirmedUpdateRows)
            .put("new_confirmed_links", JSONObject.NULL)
            .put("new_confirmed_links_status", "NOT_MEASURED_AS_TRANSITIONS")
        payload.put("metric_generation", generation).put("counter_snapshot", current)
            .put("legacy_window_precision", "OVERLAPPING_HOUR_BUCKETS_NOT_EXACT_DO_NOT_SUM_REPORTS")
        return Prepared(current.toString(), sampledAt)
    }

    /**
     * The write is synchronous and returns whether it succeeded.
     */
    fun commit(context: Context, prepared: Prepared): Boolean = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString("baseline", prepared.encoded)
        .putLong("sampled_at", prepared.recordedAt)
        .commit()
}
