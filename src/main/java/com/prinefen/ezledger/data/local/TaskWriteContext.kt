/*
 * Coroutine context element, retrieved by its companion Key, holding a database, claimed leases,
 * the prior Job, pending terminal writes and a finalized flag.
 */
package com.prinefen.ezledger.data.local

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

internal class TaskWriteContext(
    val db: AppDatabase,
    val claims: List<TaskLeaseRef>,
    val originalJob: Job?,
) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<TaskWriteContext>

    /**
     * Insertion-ordered, and putting an existing key again keeps its first position.
     */
    val terminals = linkedMapOf<String, TerminalWrite>()
    var finalized = false

    data class TerminalWrite(
        val outcome: WorkerTaskRowOutcome,
        val transition: suspend () -> Boolean,
    )
}
