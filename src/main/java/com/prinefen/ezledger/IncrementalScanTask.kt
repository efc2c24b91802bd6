/*
 * Runs one delayed pass over changes recorded in state shared with ScanTriggerObserver. After
 * waiting, it takes and clears the pending URI set and the fallback flag. It then queues an
 * incremental scan for the changed URIs and, if a fallback was requested, a drain limited to one
 * per minute.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.work.WorkScheduler

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal class IncrementalScanTask(
    private val delayMs: Long,
    private val pendingUris: LinkedHashSet<String>,
    private val fallbackRequested: Ref.BooleanRef,
    private val lastFallbackScanAt: Ref.LongRef,
    private val activity: MainActivity
) {
    suspend fun execute() {
        delay(delayMs)
        // Copying the set before clearing it keeps the queued list apart from later changes to the
        // shared set.
        val changed = pendingUris.toList()
        pendingUris.clear()
        val fallback = fallbackRequested.element
        fallbackRequested.element = false
        if (changed.isNotEmpty()) {
            runCatching { WorkScheduler.enqueueIncrementalScan(activity, changed) }
        }
        if (fallback) {
            val now = System.currentTimeMillis()
            // Fallback drains run at most once per minute
            if (now - lastFallbackScanAt.element >= 60000L) {
                lastFallbackScanAt.element = now
                WorkScheduler.enqueueIncrementalDrain(activity)
            }
        }
    }
}
