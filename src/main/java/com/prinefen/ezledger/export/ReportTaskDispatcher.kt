/*
 * Provides one shared coroutine dispatcher backed by a single low-priority daemon thread, so
 * report tasks run one at a time in submission order.
 */
package com.prinefen.ezledger.export

import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object ReportTaskDispatcher {
    private val sequence = AtomicInteger(1)
    private val threadFactory = ThreadFactory { task ->
        Thread({
            // Set inside the new thread because Process.setThreadPriority changes the priority of
            // the thread that calls it.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            task.run()
        }, "ezledger-report-${sequence.getAndIncrement()}").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    val dispatcher: ExecutorCoroutineDispatcher = Executors
        .newSingleThreadExecutor(threadFactory)
        .asCoroutineDispatcher()
}
