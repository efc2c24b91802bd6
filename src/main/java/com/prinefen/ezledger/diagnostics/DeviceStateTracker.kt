/*
 * Records screen on/off transitions in a private preferences file, together with the pipeline
 * progress time and backlog that PipelineRuntimeState held at each transition. initialize must run
 * before any transition is recorded: it stores the current screen state, then registers a receiver
 * on the application context. On screen off with a pending backlog, the receiver also starts the
 * keep-alive service and enqueues the pipeline watchdog. snapshot reads the stored values back for
 * diagnostics.
 */
package com.prinefen.ezledger.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.prinefen.ezledger.work.PipelineKeepAliveService
import com.prinefen.ezledger.work.WorkScheduler

object DeviceStateTracker {
    private const val PREFS = "ezledger_device_state"
    /**
     * Timestamps read as 0 when never stored; the backlog fields read as -1 when no transition of
     * that kind has been stored, which keeps "not recorded" apart from a real backlog of zero.
     */
    data class Snapshot(
        val state: String,
        val lastOnAt: Long,
        val lastOffAt: Long,
        val progressAtScreenOff: Long,
        val progressAtScreenOn: Long,
        val backlogAtScreenOff: Long,
        val backlogAtScreenOn: Long
    )

    /**
     * Volatile so that the lock-free check at the top of initialize sees the write made inside the
     * lock.
     */
    @Volatile
    private var initialized = false

    /**
     * Double-checked: the second check inside the lock stops two threads that both passed the
     * first check from registering two receivers. The flag lives only in memory, so registration
     * happens once per process.
     */
    fun initialize(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val app = context.applicationContext
            val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            val now = System.currentTimeMillis()
            // Screen broadcasts report only changes, so the current state is stored up front; only
            // one of the two timestamp keys is written, and the other keeps whatever value it had
            // before.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("screen_state", if (power.isInteractive) "ON" else "OFF")
                .putLong(if (power.isInteractive) "last_screen_on_at" else "last_screen_off_at", now)
                .apply()
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    val at = System.currentTimeMillis()
                    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    // Progress and backlog are whatever the coordinator last persisted, read at
                    // the moment of the event, not a live count.
                    val runtime = PipelineRuntimeState.snapshot(app)
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_OFF -> {
                            prefs.edit()
                                .putString("screen_state", "OFF")
                                .putLong("last_screen_off_at", at)
                                .putLong("pipeline_progress_at_screen_off", runtime.lastProgressAt)
                                .putLong("pipeline_backlog_at_screen_off", runtime.lastBacklog.toLong())
                                .apply()
                            // For example, a backlog of 3 at screen off starts keep-alive with
                            // reason "screen_off" and enqueues the watchdog, while a backlog of 0
                            // only records the transition; screen on triggers no work.
                            if (runtime.lastBacklog > 0) {
                                PipelineKeepAliveService.startIfAllowed(app, "screen_off")
                                WorkScheduler.enqueuePipelineWatchdog(app)
                            }
                        }
                        Intent.ACTION_SCREEN_ON -> {
                            prefs.edit()
                                .putString("screen_state", "ON")
                                .putLong("last_screen_on_at", at)
                                .putLong("pipeline_progress_at_screen_on", runtime.lastProgressAt)
                                .putLong("pipeline_backlog_at_screen_on", runtime.lastBacklog.toLong())
                                .apply()
                        }
                    }
                }
            }
            // Screen on/off broadcasts reach only receivers registered at runtime, not ones
            // declared in the manifest.
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            // The receiver is held in no field, so it stays registered for the life of the
            // process.
            app.registerReceiver(receiver, filter)
            // Set only after registration succeeds, so if any earlier step throws, a later call
            // retries.
            initialized = true
        }
    }

    fun snapshot(context: Context): Snapshot {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // "UNKNOWN" appears only if initialize never ran; orEmpty only narrows the nullable return
        // type.
        return Snapshot(
            state = prefs.getString("screen_state", "UNKNOWN").orEmpty(),
            lastOnAt = prefs.getLong("last_screen_on_at", 0L),
            lastOffAt = prefs.getLong("last_screen_off_at", 0L),
            progressAtScreenOff = prefs.getLong("pipeline_progress_at_screen_off", 0L),
            progressAtScreenOn = prefs.getLong("pipeline_progress_at_screen_on", 0L),
            backlogAtScreenOff = prefs.getLong("pipeline_backlog_at_screen_off", -1L),
            backlogAtScreenOn = prefs.getLong("pipeline_backlog_at_screen_on", -1L)
        )
    }

}
