/*
 * Stores the time, media id and detail of each worker's latest beat under keys prefixed with the
 * worker name; snapshot reads them back for the names given, in the same order.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context

object PipelineWorkerHeartbeat {
    private const val PREFS = "ezledger_worker_heartbeat_v52"

    data class Entry(
        val worker: String,
        val at: Long,
        val mediaId: Long,
        val detail: String
    )

    /**
     * Each call overwrites the worker's previous values, so only the latest beat is kept; the
     * detail is cut to 120 characters.
     */
    fun beat(context: Context, worker: String, mediaId: Long = 0L, detail: String = "") {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("${worker}_at", System.currentTimeMillis())
            .putLong("${worker}_media", mediaId)
            .putString("${worker}_detail", detail.take(120))
            .apply()
    }

    /**
     * Yields one entry per name passed in, including duplicates; a worker that has never beaten
     * gets at = 0, mediaId = 0 and an empty detail.
     */
    fun snapshot(context: Context, workers: Collection<String>): List<Entry> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return workers.map { worker ->
            Entry(
                worker = worker,
                at = prefs.getLong("${worker}_at", 0L),
                mediaId = prefs.getLong("${worker}_media", 0L),
                detail = prefs.getString("${worker}_detail", "").orEmpty()
            )
        }
    }
}
