/*
 * On each app start, this records why the previous process ended as one "process_exit" metric.
 * recordStartup reads the last stored start time and saves the current one right away, on the
 * calling thread. It then hands the system query to a background coroutine. On API 30 and later it
 * reads recent exit records and reports the newest one that came before this start, or NO_HISTORY,
 * or QUERY_FAILED. Older devices get LEGACY_UNAVAILABLE. reasonName turns the platform's exit
 * codes into the labels used for the metric.
 */
package com.prinefen.ezledger.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ProcessExitDiagnostics {
    /**
     * Name of the preferences file; this object stores only "last_start_at" in it.
     */
    private const val PREFS = "ezledger_process_exit_v351"

    /**
     * SupervisorJob keeps the scope usable after one launched query fails, and Dispatchers.IO
     * keeps the system call off the caller's thread.
     */
    private val diagnosticScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun recordStartup(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Read the old value before overwriting it; it is 0 on the first run.
        val previousStart = prefs.getLong("last_start_at", 0L)
        prefs.edit().putLong("last_start_at", now).apply()
        diagnosticScope.launch {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                runCatching {
                    val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // pid 0 asks for every process of this package, capped at the five newest
                    // records, newest first.
                    val exits = activityManager.getHistoricalProcessExitReasons(app.packageName, 0, 5)
                    // Most recent exit that happened before this start.
                    val last = exits.firstOrNull { it.timestamp > 0L && it.timestamp < now }
                    // The metric key is the mapped reason label; the raw reason, status, memory
                    // figures and timestamps go into lastValue.
                    if (last != null) {
                        RuntimeMetrics.record(
                            app,
                            "process_exit",
                            reasonName(last.reason),
                            1,
                            lastValue = "reason=${last.reason};status=${last.status};importance=${last.importance};pss=${last.pss};rss=${last.rss};at=${last.timestamp};previousStart=$previousStart"
                        )
                    } else {
                        // Covers an empty history and the case where every record is timestamped
                        // at or after this start.
                        RuntimeMetrics.record(app, "process_exit", "NO_HISTORY", 1, lastValue = "previousStart=$previousStart")
                    }
                }.onFailure { error ->
                    RuntimeMetrics.record(app, "process_exit", "QUERY_FAILED", 1, lastValue = error.javaClass.simpleName)
                }
            } else {
                // getHistoricalProcessExitReasons does not exist below API 30, so only the
                // previous start time is reported.
                RuntimeMetrics.record(
                    app,
                    "process_exit",
                    "LEGACY_UNAVAILABLE",
                    1,
                    lastValue = "previousStart=$previousStart"
                )
            }
        }
    }

    /**
     * Any code not listed here becomes "UNKNOWN_" followed by the number, so new platform reasons
     * are still told apart.
     */
    private fun reasonName(reason: Int): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            when (reason) {
                ApplicationExitInfo.REASON_ANR -> "ANR"
                ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
                ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE"
                ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
                ApplicationExitInfo.REASON_OTHER -> "OTHER"
                ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
                ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
                ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
                ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
                else -> "UNKNOWN_$reason"
            }
        } else {
            "LEGACY"
        }
    }
}
