package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.WorkerTaskRowOutcome

@Dao
abstract class ProcessingTaskDao {
    // Checks that the caller still owns the claim, then renews the lease with the fence token.
    open suspend fun renewLease(id: Long, leaseUntil: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        // Unlike the other writes, renewal is not deferred; it runs immediately with this id's
        // fence token passed through.
        return renewLeaseUnfenced(id, leaseUntil, now, TaskWriteFence.token(id))
    }

    open suspend fun markDone(id: Long, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // Ownership is checked before the write is handed to defer, tagged as a completed outcome
        // for this id under "processing".
        TaskWriteFence.defer(id, "processing", WorkerTaskRowOutcome.COMPLETED) {
            markDoneUnfenced(id, now)
        }
    }

    open suspend fun markFailedOrPending(
        id: Long,
        state: TaskState,
        error: String?,
        now: Long = System.currentTimeMillis()
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // A failed state ends the task; anything else is recorded as a retry.
        val outcome = if (state == TaskState.FAILED) {
            WorkerTaskRowOutcome.TERMINAL_FAILURE
        } else {
            WorkerTaskRowOutcome.RETRY
        }
        // Any non-failed state, including pending, is reported as RETRY, the same outcome
        // scheduleRetry uses.
        TaskWriteFence.defer(id, "processing", outcome) {
            markFailedOrPendingUnfenced(id, state, error, now)
        }
    }

    open suspend fun scheduleRetry(
        id: Long,
        error: String?,
        nextAttemptAt: Long,
        now: Long = System.currentTimeMillis()
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        TaskWriteFence.defer(id, "processing", WorkerTaskRowOutcome.RETRY) {
            scheduleRetryUnfenced(id, error, nextAttemptAt, now)
        }
    }
}
