/*
 * Coroutine context element that tallies committed rows in an AtomicInteger, so coroutines sharing
 * it add without lost updates.
 */
package com.prinefen.ezledger.data.local

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class WorkerRunAccounting : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<WorkerRunAccounting>

    private val processed = AtomicInteger(0)

    val rowsProcessed: Int get() = processed.get()

    internal fun recordCommitted(outcome: WorkerTaskRowOutcome, rows: Int = 1) {
        require(rows >= 0)
        /**
         * RETRY and DEFERRED add nothing, while COMPLETED with rows 3 adds 3.
         */
        if (outcome.countsAsProcessed && rows > 0) processed.addAndGet(rows)
    }
}
