/*
 * Keeps a worker's database writes valid only while it still holds the lease on its claimed rows.
 * runClaims puts a TaskWriteContext holding the claims into the coroutine context, and check
 * re-verifies each lease through the DAO before writes. defer and deferMany queue terminal
 * transitions, which flushCompletion then applies in one transaction after the block. Leases are
 * released in finally on every path, and two counters tally rejected writes and finished claims.
 */
package com.prinefen.ezledger.data.local

import androidx.room.withTransaction
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object TaskWriteFence {
    /**
     * Yields 1 only when the row in the queue's table has the given token, is RUNNING and its
     * lease ends after :now; any other queue name yields 0.
     */
    const val OWNERSHIP_SQL =
        "SELECT CASE WHEN :queue = 'processing' THEN EXISTS(" +
            "SELECT 1 FROM processing_task WHERE id=:taskId AND leaseToken=:token " +
            "AND state='RUNNING' AND leaseUntil>:now) " +
            "WHEN :queue = 'media_change' THEN EXISTS(" +
            "SELECT 1 FROM media_change_queue WHERE id=:taskId AND leaseToken=:token " +
            "AND state='RUNNING' AND leaseUntil>:now) ELSE 0 END"
    const val BARE_METHOD_DEPRECATION = "Writes outside a task run skip the lease check; use the fenced method from a TaskWriteFence.run block."
    val rejectedWrites = AtomicLong()
    val completedClaims = AtomicLong()

    /**
     * Null outside a fence, or when no claim is on the processing queue.
     */
    suspend fun currentTaskId(): Long? = coroutineContext[TaskWriteContext.Key]?.claims?.firstOrNull {
        it.queue == "processing"
    }?.id

    // Throws when the write context is finalized or any claim's lease is no longer owned.
    suspend fun check(owns: suspend (queue: String, taskId: Long, token: String, now: Long) -> Boolean) {
        coroutineContext.ensureActive()
        // Outside a fence there are no claims to verify, so check returns without calling owns.
        val context = coroutineContext[TaskWriteContext.Key] ?: return
        // Also checks the job that was current when runClaims began.
        context.originalJob?.ensureActive()
        val now = System.currentTimeMillis()
        // The first claim that fails bumps rejectedWrites and throws with that claim's id.
        context.claims.forEach { claim ->
            if (context.finalized || claim.token.isBlank() ||
                !owns(claim.queue, claim.id, claim.token, now)
            ) {
                rejectedWrites.incrementAndGet()
                throw TaskLeaseLostException(claim.id)
            }
        }
    }

    suspend fun token(taskId: Long, queue: String = "processing"): String =
        coroutineContext[TaskWriteContext.Key]?.claims?.firstOrNull {
            it.queue == queue && it.id == taskId
        }?.token
            ?: throw TaskLeaseLostException(taskId)

    suspend fun defer(
        taskId: Long,
        queue: String = "processing",
        outcome: WorkerTaskRowOutcome = WorkerTaskRowOutcome.DEFERRED,
        transition: suspend (token: String) -> Int
    ) {
        val context = coroutineContext[TaskWriteContext.Key] ?: throw TaskLeaseLostException(taskId)
        check(context.db.processingTaskDao()::fenceOwnsClaim)
        val token = token(taskId, queue)
        // Keyed by queue and id, so a later defer for the same task replaces the earlier one. The
        // token is captured now, but transition only runs in flushCompletion and counts as success
        // only when exactly one row changed.
        context.terminals["$queue:$taskId"] = TaskWriteContext.TerminalWrite(outcome) {
            transition(token) == 1
        }
    }

    suspend fun deferMany(
        taskIds: List<Long>,
        queue: String,
        transition: suspend (taskIds: List<Long>, token: String) -> Int
    ) {
        val context = coroutineContext[TaskWriteContext.Key]
            ?: throw TaskLeaseLostException(taskIds.firstOrNull() ?: 0)
        check(context.db.processingTaskDao()::fenceOwnsClaim)
        taskIds.forEach { taskId ->
            val token = token(taskId, queue)
            context.terminals["$queue:$taskId"] = TaskWriteContext.TerminalWrite(
                WorkerTaskRowOutcome.DEFERRED
            ) {
                // Each id gets its own terminal, calling transition with a one-element list so the
                // one-row rule holds per task.
                transition(listOf(taskId), token) == 1
            }
        }
    }

    suspend fun run(
        database: AppDatabase,
        task: ProcessingTaskEntity,
        block: suspend () -> Unit
    ) {
        runClaims(database, listOf(TaskLeaseRef("processing", task.id, task.leaseToken)), block)
    }

    suspend fun runClaims(
        database: AppDatabase,
        claims: List<TaskLeaseRef>,
        block: suspend () -> Unit
    ) {
        // flushCompletion reports failures under the first claim's id.
        require(claims.isNotEmpty())
        val context = TaskWriteContext(database, claims, coroutineContext[Job])
        try {
            withContext(context) {
                check(database.processingTaskDao()::fenceOwnsClaim)
                block()
                flushCompletion()
            }
        } catch (error: TaskLeaseLostException) {
            // A lost lease ends the run quietly, but a cancelled caller still gets its
            // CancellationException here.
            coroutineContext.ensureActive()
        } finally {
            // Leases are released on every path, even when cancelled.
            withContext(NonCancellable) {
                claims.forEach {
                    if (it.queue == "processing") database.processingTaskDao().releaseOwned(it.id, it.token, System.currentTimeMillis())
                    else database.mediaChangeQueueDao().releaseOwned(it.id, it.token, System.currentTimeMillis())
                }
            }
        }
    }

    suspend fun flushCompletion() {
        val context = coroutineContext[TaskWriteContext.Key] ?: return
        if (context.finalized || context.terminals.isEmpty()) return
        // One failed transition throws inside the transaction, so all queued transitions roll back
        // together.
        context.db.withTransaction {
            check(context.db.processingTaskDao()::fenceOwnsClaim)
            context.terminals.values.forEach { terminal ->
                if (!terminal.transition()) throw TaskLeaseLostException(context.claims.first().id)
            }
        }
        // Outcomes are recorded only after the commit. Finalizing makes later checks throw and
        // later flushes no-ops.
        val accounting = coroutineContext[WorkerRunAccounting.Key]
        context.terminals.values.forEach { accounting?.recordCommitted(it.outcome) }
        context.terminals.clear()
        context.finalized = true
        completedClaims.addAndGet(context.claims.size.toLong())
    }
}
