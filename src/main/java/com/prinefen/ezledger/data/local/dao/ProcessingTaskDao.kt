package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import java.util.UUID

@Dao
abstract class ProcessingTaskDao {

    open suspend fun enqueue(items: List<ProcessingTaskEntity>) {
        // The write fence checks claim ownership before the insert goes through.
        TaskWriteFence.check(::fenceOwnsClaim)
        enqueueUnfenced(items)
    }

    open suspend fun hasReadyPendingAtOrAbove(
        type: TaskType,
        minPriority: Int,
        now: Long = System.currentTimeMillis(),
    ): Boolean = selectPendingAtOrAbove(type, minPriority, 1, now).isNotEmpty()

    /**
     * The reset, select and mark steps run in one transaction, so two concurrent claims cannot
     * mark the same rows.
     */
    @Transaction
    open suspend fun claimAtOrAbove(
        type: TaskType,
        minPriority: Int,
        limit: Int,
        leaseMs: Long
    ): List<ProcessingTaskEntity> {
        val now = System.currentTimeMillis()
        // Expired leases go back to PENDING first, so this same claim can pick them up again.
        resetStaleRunning(now)
        // Limit is at least 1, because a zero LIMIT returns nothing and a negative one is
        // unbounded in SQLite.
        val pending = selectPendingAtOrAbove(type, minPriority, limit.coerceAtLeast(1), now)
        // All rows in this batch share one token.
        val token = UUID.randomUUID().toString()
        // With no rows found, the update is skipped.
        if (pending.isNotEmpty()) {
            markRunning(pending.map { it.id }, now + leaseMs, now, token)
        }
        // The returned copies carry the new state, token and lease without re-reading the rows.
        return pending.map { it.copy(state = TaskState.RUNNING, claimToken = token, leaseUntilEpochMs = now + leaseMs) }
    }

    protected abstract suspend fun enqueueUnfenced(items: List<ProcessingTaskEntity>)

    /** Row still owned by this claim, not finished, not in retry backoff, not retired. */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM processing_tasks WHERE type = :queue AND importTaskId = :taskId AND claimToken = :token" +
            " AND state NOT IN ('DONE', 'RETIRED') AND nextAttemptAtEpochMs <= :now)",
    )
    abstract suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    /**
     * Highest priority first; within one priority, the least recently updated comes first.
     */
    @Query(
        """
        SELECT * FROM processing_tasks
        WHERE type = :type
          AND priority >= :minPriority
          AND state IN ('PENDING', 'FAILED_RETRYABLE')
          AND nextAttemptAtEpochMs <= :now
        ORDER BY priority DESC, updatedAtEpochMs ASC
        LIMIT :limit
        """,
    )
    protected abstract suspend fun selectPendingAtOrAbove(
        type: TaskType,
        minPriority: Int,
        limit: Int,
        now: Long,
    ): List<ProcessingTaskEntity>

    @Query(
        "UPDATE processing_tasks SET state = 'RUNNING', leaseUntilEpochMs = :leaseUntil, updatedAtEpochMs = :now, claimToken = :token WHERE id IN (:ids)",
    )
    protected abstract suspend fun markRunning(ids: List<Long>, leaseUntil: Long, now: Long, token: String)

    @Query("UPDATE processing_tasks SET state = 'PENDING' WHERE state = 'RUNNING' AND leaseUntilEpochMs <= :now")
    protected abstract suspend fun resetStaleRunning(now: Long)

}
