/*
 * Keeps the pipeline alive with an AlarmManager broadcast. schedule arms a wake-up alarm; when it
 * fires, onReceive records a metric, asks the keep-alive service to start, and enqueues the
 * pipeline watchdog and drain work. Normal reschedules share one timestamp, so repeated normal
 * calls within a minute arm only the first. cancel clears both the alarm and that timestamp.
 * Metrics are written on a background scope, and their failures are swallowed.
 */
package com.prinefen.ezledger.work

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

class PipelineKeepAliveAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val appContext = context.applicationContext
        // runCatching discards telemetry exceptions, and the launch does not block, so the restart
        // steps below run whether or not recording succeeds.
        telemetryScope.launch {
            runCatching {
                RuntimeMetrics.record(
                    context = appContext,
                    metricKey = "pipeline_keepalive",
                    dimension = "RECOVERY_ALARM_FIRED",
                    count = 1,
                )
            }
        }
        PipelineKeepAliveService.startIfAllowed(appContext, "recovery_alarm")
        WorkScheduler.enqueuePipelineWatchdog(appContext)
        WorkScheduler.enqueuePipelineDrain(appContext, false)
    }

    companion object {
        private const val ACTION = "com.prinefen.ezledger.PIPELINE_KEEPALIVE_ALARM"
        private const val REQUEST_CODE = 0xCB5
        private const val NORMAL_RESCHEDULE_COALESCE_MS = 60_000L
        /**
         * SupervisorJob stops one failed metric coroutine from cancelling later ones on this
         * shared scope.
         */
        private val telemetryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Elapsed realtime of the last accepted normal schedule; 0 means none since the process
         * started or since the last cancel.
         */
        private val lastNormalScheduleElapsed = AtomicLong(0L)

        private fun pendingIntent(context: Context): PendingIntent {
            val appContext = context.applicationContext
            // The request code, action and target never change, so every call yields the same
            // PendingIntent, and a newly set alarm replaces the pending one.
            return PendingIntent.getBroadcast(
                appContext,
                REQUEST_CODE,
                Intent(appContext, PipelineKeepAliveAlarmReceiver::class.java).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        fun schedule(context: Context, delayMs: Long) {
            // Normal (non-urgent) reschedules within the coalesce window are skipped.
            if (delayMs >= NORMAL_RESCHEDULE_COALESCE_MS) {
                val now = SystemClock.elapsedRealtime()
                val previous = lastNormalScheduleElapsed.get()
                // Example: a normal call at 100000 ms elapsed followed by another at 130000 ms
                // leaves a 30000 ms gap, which is under 60000, so the second call returns without
                // arming.
                if (previous > 0L && now >= previous && now - previous < NORMAL_RESCHEDULE_COALESCE_MS) {
                    return
                }
                // If another thread changed the timestamp after it was read, this call gives way
                // and leaves the alarm to that thread.
                if (!lastNormalScheduleElapsed.compareAndSet(previous, now)) return
            }
            val appContext = context.applicationContext
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Delays below 15 s are raised to 15 s, so 5000 ms becomes a trigger 15000 ms from
            // now; wall-clock time matches RTC_WAKEUP.
            val triggerAt = System.currentTimeMillis() + delayMs.coerceAtLeast(15_000L)
            val pendingIntent = pendingIntent(appContext)
            // On Android 12 and later, exact alarms need permission; without it, an inexact alarm
            // that may still fire while idle is set instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
            telemetryScope.launch {
                runCatching {
                    RuntimeMetrics.record(
                        context = appContext,
                        metricKey = "pipeline_keepalive",
                        dimension = "RECOVERY_ALARM_SCHEDULED",
                        count = 1,
                        lastValue = delayMs.toString(),
                    )
                }
            }
        }

        fun cancel(context: Context) {
            val appContext = context.applicationContext
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent(appContext))
            // Clearing the timestamp lets the next normal schedule arm at once instead of being
            // coalesced.
            lastNormalScheduleElapsed.set(0L)
        }
    }
}
