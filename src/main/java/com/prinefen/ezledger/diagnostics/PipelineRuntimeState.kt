/*
 * Persists the latest pipeline progress time, backlog and coordinator start/stop times in private
 * preferences, so that other components such as DeviceStateTracker can read them through snapshot.
 * Every write stamps the current wall-clock time and is saved asynchronously with apply.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context

object PipelineRuntimeState {
    private const val PREFS = "ezledger_pipeline_runtime_v23"

    data class Snapshot(
        val lastProgressAt: Long,
        val lastBacklog: Int,
        val progressSource: String,
        val coordinatorStartedAt: Long,
        val coordinatorStoppedAt: Long
    )

    /**
     * Start and stop both overwrite last_backlog but leave last_pipeline_progress_at untouched, so
     * they do not count as progress.
     */
    fun coordinatorStarted(context: Context, backlog: Int) {
        edit(context, "coordinator_started_at", backlog)
    }

    /**
     * The backlog is clamped at zero, so -2 is stored as 0, and the source is cut to 80
     * characters.
     */
    fun progress(context: Context, backlog: Int, source: String = "coordinator") {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("last_pipeline_progress_at", System.currentTimeMillis())
            .putInt("last_backlog", backlog.coerceAtLeast(0))
            .putString("last_progress_source", source.take(80))
            .apply()
    }

    fun coordinatorStopped(context: Context, backlog: Int) {
        edit(context, "coordinator_stopped_at", backlog)
    }

    /**
     * Shared by start and stop; key picks which timestamp is written.
     */
    private fun edit(context: Context, key: String, backlog: Int) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(key, System.currentTimeMillis())
            .putInt("last_backlog", backlog.coerceAtLeast(0))
            .apply()
    }

    /**
     * Values read as 0 or empty before any write, so a lastBacklog of 0 cannot be told apart from
     * a real empty backlog.
     */
    fun snapshot(context: Context): Snapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Snapshot(
            lastProgressAt = prefs.getLong("last_pipeline_progress_at", 0L),
            lastBacklog = prefs.getInt("last_backlog", 0),
            progressSource = prefs.getString("last_progress_source", "").orEmpty(),
            coordinatorStartedAt = prefs.getLong("coordinator_started_at", 0L),
            coordinatorStoppedAt = prefs.getLong("coordinator_stopped_at", 0L)
        )
    }
}
