/*
 * Room data access for the processing_tasks queue: read-only counts and flows over active, running
 * and ready tasks, lease-based claiming, and state-changing writes. Claiming runs in one
 * transaction: it returns lapsed RUNNING leases to PENDING, picks ready rows, then stamps the
 * picked rows RUNNING with one shared claim token and a lease end. Fenced writers call
 * TaskWriteFence.check with fenceOwnsClaim and then their *Unfenced query. The per-task finishers
 * markDone, markFailedOrPending, scheduleRetry, returnToPending and returnToPendingAfter wrap that
 * query in TaskWriteFence.defer, which hands the lambda the token it writes with. claim,
 * claimAtOrAbove and releaseOwned do not call the fence.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.WorkerTaskRowOutcome
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.coroutines.flow.Flow

// Public write operations pass through TaskWriteFence, which verifies via fenceOwnsClaim that the
// calling worker still owns its claim, before delegating to the matching *Unfenced query.
@Dao
abstract class ProcessingTaskDao {

    abstract suspend fun activeCloudBlockingLocalForMedia(mediaId: Long): Int

    abstract suspend fun activeCount(type: TaskType): Int

    abstract suspend fun activeCountAll(): Int

    abstract suspend fun activeCountAtOrAbove(type: TaskType, minPriority: Int): Int

    abstract suspend fun activeCountForMedia(mediaId: Long, type: TaskType): Int

    abstract suspend fun activeLeasedMediaIds(now: Long): List<Long>

    abstract suspend fun activeLocalFirstAtOrAbove(minPriority: Int): Int

    abstract suspend fun activeLocalFirstCount(): Int

    abstract suspend fun activeLocalFirstForMedia(mediaId: Long): Int

    abstract suspend fun activeLocalReprocessCount(mediaId: Long): Int

    abstract suspend fun activePrimaryLocalAtOrAbove(minPriority: Int): Int

    abstract suspend fun activePrimaryLocalCount(): Int

    abstract suspend fun activePrimaryLocalMediaIds(mediaIds: List<Long>): List<Long>

    abstract suspend fun activePrimaryLocalMediaIdsAtOrAbove(mediaIds: List<Long>, minPriority: Int): List<Long>

    open suspend fun boostPriority(mediaIds: List<Long>, priority: Int, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        boostPriorityUnfenced(mediaIds, priority, now)
    }

    protected abstract suspend fun boostPriorityUnfenced(mediaIds: List<Long>, priority: Int, now: Long)

    abstract suspend fun cacheProtectedMediaIds(): List<Long>

    /**
     * Claims up to limit pending tasks of one type and marks them running under a single fresh
     * random token shared by the whole batch. The lease ends leaseMs after the claim: now 1000
     * with leaseMs 30000 gives leaseUntil 31000. Returns the claimed rows with that state, token and
     * lease, and an empty list when nothing is ready, in which case no row is touched.
     */
    /**
     * claim 自带防饿死：保留约三分之一名额给最老的待处理项，剩余名额才给按优先级排序的项；
     * 名额仍未填满时，再按优先级补足。
     */
    @Transaction
    open suspend fun claim(type: TaskType, limit: Int, leaseMs: Long): List<ProcessingTaskEntity> {
        // A single timestamp drives the stale reset, the readiness filters, updatedAt and the
        // lease end, so every row in the batch gets identical values.
        val now = System.currentTimeMillis()
        // Runs before any selection, so rows whose lease has lapsed are PENDING again with a null
        // claimToken when the selects read the table.
        resetStaleRunning(now)
        // A limit of 0 or less still allows one row.
        val safeLimit = limit.coerceAtLeast(1)
        // Worked values: limit 10 gives fairSlots 3 and prioritySlots 7; limit 2 gives 1 and 1;
        // limit 1 gives 1 and 0, so that single slot goes to the oldest-row pass.
        val fairSlots = if (safeLimit >= 3) (safeLimit / 3).coerceAtLeast(1) else 1
        val prioritySlots = (safeLimit - fairSlots).coerceAtLeast(0)
        // Keyed by id, so a row returned by more than one select is kept once. Insertion order is
        // preserved, and that order is the order of the returned list: priority picks first, then
        // oldest rows, then the top-up.
        val selectedById = LinkedHashMap<Long, ProcessingTaskEntity>(safeLimit)
        if (prioritySlots > 0) {
            selectPriorityPending(type, prioritySlots, now).forEach { selectedById[it.id] = it }
        }
        // Asks for safeLimit rows but adds only while the map is under the cap. At most
        // prioritySlots of those rows can already be present, so when this query returns safeLimit
        // rows, at least fairSlots new ones are added.
        selectOldestPending(type, safeLimit, now).forEach { task ->
            if (selectedById.size < safeLimit) selectedById[task.id] = task
        }
        // Top-up for when the oldest pass added too few new rows. Example with limit 6: four
        // priority picks, then two oldest rows that were both already picked, leaves size 4; this
        // call asks for six priority rows and adds the first two unseen ones.
        if (selectedById.size < safeLimit) {
            selectPriorityPending(type, safeLimit, now).forEach { task ->
                if (selectedById.size < safeLimit) selectedById[task.id] = task
            }
        }
        val ids = selectedById.values.toList()
        // A token is generated even when nothing was selected; it is written only when ids is
        // non-empty.
        val claimToken = java.util.UUID.randomUUID().toString()
        if (ids.isNotEmpty()) {
            // Writes one lease end, now + leaseMs, for the whole batch. With an empty selection no
            // row is updated and the method returns an empty list.
            markRunning(ids.map { it.id }, now + leaseMs, now, claimToken)
        }
        // The copies carry the same state, token and lease end that markRunning just wrote, so
        // callers can use the token without reading the rows again.
        return ids.map { task ->
            task.copy(
                state = TaskState.RUNNING,
                leaseUntil = now + leaseMs,
                leaseToken = claimToken
            )
        }
    }

    /**
     * Narrower claim: it takes only rows at or above minPriority, in selectPendingAtOrAbove's
     * order, with no reserved slots for old rows. It uses the same stale reset and markRunning
     * steps as claim.
     */
    @Transaction
    open suspend fun claimAtOrAbove(
        type: TaskType,
        minPriority: Int,
        limit: Int,
        leaseMs: Long
    ): List<ProcessingTaskEntity> {
        val now = System.currentTimeMillis()
        resetStaleRunning(now)
        // As in claim, a limit of 0 or less becomes 1.
        val pending = selectPendingAtOrAbove(type, minPriority, limit.coerceAtLeast(1), now)
        val token = UUID.randomUUID().toString()
        if (pending.isNotEmpty()) {
            markRunning(pending.map { it.id }, now + leaseMs, now, token)
        }
        return pending.map { it.copy(state = TaskState.RUNNING, leaseToken = token, leaseUntil = now + leaseMs) }
    }

    /**
     * The fence check and the delete run inside one Room transaction.
     */
    @Transaction
    open suspend fun deleteForMedia(mediaId: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteForMediaUnfenced(mediaId)
    }

    protected abstract suspend fun deleteForMediaUnfenced(mediaId: Long)

    open suspend fun deleteOldDone(before: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteOldDoneUnfenced(before)
    }

    protected abstract suspend fun deleteOldDoneUnfenced(before: Long)

    open suspend fun demoteLegacyHistoricalPriorities(now: Long = System.currentTimeMillis()): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return demoteLegacyHistoricalPrioritiesUnfenced(now)
    }

    protected abstract suspend fun demoteLegacyHistoricalPrioritiesUnfenced(now: Long): Int

    open suspend fun enqueue(items: List<ProcessingTaskEntity>) {
        // The write fence checks claim ownership before the insert goes through.
        TaskWriteFence.check(::fenceOwnsClaim)
        enqueueUnfenced(items)
    }

    protected abstract suspend fun enqueueUnfenced(items: List<ProcessingTaskEntity>)

    abstract suspend fun expiredRunningCount(type: TaskType, now: Long): Int

    /** Row still owned by this claim, not finished, not in retry backoff, not retired. */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM processing_tasks WHERE :queue = 'processing' AND id = :taskId AND claimToken = :token" +
            " AND state NOT IN ('DONE', 'RETIRED') AND nextAttemptAtEpochMs <= :now)",
    )
    /**
     * Its shape (queue, taskId, token, now) is what TaskWriteFence.check receives as a function
     * reference. It returns false for any queue other than 'processing'. A lapsed lease reset by
     * resetStaleRunning has a NULL claimToken, so the old holder fails here. A row with
     * nextAttemptAtEpochMs 5000 fails at now 4000.
     */
    abstract suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    open suspend fun finishActiveByType(type: TaskType, reason: String, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return finishActiveByTypeUnfenced(type, reason, now)
    }

    protected abstract suspend fun finishActiveByTypeUnfenced(type: TaskType, reason: String, now: Long): Int

    open suspend fun finishActiveForMediaTypes(
        mediaId: Long,
        types: List<TaskType>,
        reason: String,
        now: Long = System.currentTimeMillis()
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        // The task currently holding the fence is excluded; -1 when there is none.
        return finishActiveForMediaTypesUnfenced(mediaId, types, reason, now, TaskWriteFence.currentTaskId() ?: -1L)
    }

    protected abstract suspend fun finishActiveForMediaTypesUnfenced(
        mediaId: Long,
        types: List<TaskType>,
        reason: String,
        now: Long,
        exceptId: Long
    ): Int

    /**
     * 先通过写入栅栏校验，再结束已失去资格的媒体任务，返回受影响的任务数。
     */
    @Transaction
    open suspend fun finishIneligibleMediaTasks(
        reason: String = "v0346_unimported_or_deleted_gate",
        now: Long = System.currentTimeMillis(),
    ): Int {
        // The qualified reference points to the same fenceOwnsClaim that the other writers pass.
        TaskWriteFence.check(this@ProcessingTaskDao::fenceOwnsClaim)
        return finishIneligibleMediaTasksUnfenced(reason, now)
    }

    protected abstract suspend fun finishIneligibleMediaTasksUnfenced(reason: String, now: Long): Int

    abstract suspend fun hardStaleLiveRunningCount(type: TaskType, cutoff: Long, now: Long): Int

    /**
     * Reuses the claim query with limit 1, so true means the same filter (type, priority, PENDING
     * or FAILED_RETRYABLE, nextAttemptAtEpochMs <= now) matches at least one row. Nothing is
     * written.
     */
    open suspend fun hasReadyPendingAtOrAbove(
        type: TaskType,
        minPriority: Int,
        now: Long = System.currentTimeMillis(),
    ): Boolean = selectPendingAtOrAbove(type, minPriority, 1, now).isNotEmpty()

    abstract suspend fun ineligibleActiveCount(): Int

    abstract suspend fun liveRunningCount(type: TaskType, now: Long): Int

    abstract suspend fun liveRunningCountAtOrAbove(type: TaskType, minPriority: Int, now: Long): Int

    open suspend fun markDone(id: Long, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // Tags the deferred write with queue 'processing' and outcome COMPLETED. The update runs
        // with the token t that the fence passes to the lambda, not one supplied by the caller.
        TaskWriteFence.defer(id, "processing", WorkerTaskRowOutcome.COMPLETED) { t ->
            markDoneUnfenced(id, now, t)
        }
    }

    protected abstract suspend fun markDoneUnfenced(id: Long, now: Long, token: String): Int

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
        // The same deferred path as markDone; only the outcome differs. For example,
        // TaskState.FAILED is recorded as TERMINAL_FAILURE.
        TaskWriteFence.defer(id, "processing", outcome) { t ->
            markFailedOrPendingUnfenced(id, state, error, now, t)
        }
    }

    protected abstract suspend fun markFailedOrPendingUnfenced(
        id: Long,
        state: TaskState,
        error: String?,
        now: Long,
        token: String
    ): Int

    @Query(
        "UPDATE processing_tasks SET state = 'RUNNING', leaseUntilEpochMs = :leaseUntil, updatedAtEpochMs = :now, claimToken = :token WHERE id IN (:ids)",
    )
    /**
     * Updates by id alone without re-checking state, so the ids must come from a select in the
     * same transaction, as claim and claimAtOrAbove do. Every listed row gets the same token and
     * lease end, and any earlier claimToken is overwritten.
     */
    protected abstract suspend fun markRunning(ids: List<Long>, leaseUntil: Long, now: Long, token: String)

    abstract fun observeActiveCount(type: TaskType): Flow<Int>

    abstract fun observeActiveCountAtOrAbove(type: TaskType, minPriority: Int): Flow<Int>

    abstract suspend fun oldestReadyCreatedAt(type: TaskType, now: Long): Long?

    @Transaction
    open suspend fun promotePendingManyPreservingRetry(
        mediaIds: List<Long>,
        type: TaskType,
        priority: Int,
        now: Long = System.currentTimeMillis(),
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        promotePendingManyPreservingRetryUnfenced(mediaIds, type, priority, now)
    }

    protected abstract suspend fun promotePendingManyPreservingRetryUnfenced(
        mediaIds: List<Long>,
        type: TaskType,
        priority: Int,
        now: Long
    )

    abstract suspend fun readyCount(type: TaskType, now: Long): Int

    open suspend fun releaseAllRunning(now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        releaseAllRunningUnfenced(now)
    }

    protected abstract suspend fun releaseAllRunningUnfenced(now: Long)

    /**
     * Takes the token from the caller rather than from TaskWriteFence, and no fence check runs
     * before it.
     */
    abstract suspend fun releaseOwned(id: Long, token: String, now: Long): Int

    /**
     * Unlike markDone, this returns the unfenced row count to the caller.
     */
    // Checks that the caller still owns the claim, then renews the lease with the fence token.
    open suspend fun renewLease(id: Long, leaseUntil: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return renewLeaseUnfenced(id, leaseUntil, now, TaskWriteFence.token(id))
    }

    protected abstract suspend fun renewLeaseUnfenced(id: Long, leaseUntil: Long, now: Long, token: String): Int

    @Transaction
    open suspend fun requeue(mediaId: Long, type: TaskType, priority: Int, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        requeueUnfenced(mediaId, type, priority, now)
    }

    /**
     * The reason defaults to "hard_stale_live_requeue" when the caller gives none. The returned
     * count is whatever the unfenced query reports.
     */
    @Transaction
    open suspend fun requeueHardStaleRunningForType(
        type: TaskType,
        cutoff: Long,
        now: Long = System.currentTimeMillis(),
        reason: String = "hard_stale_live_requeue",
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return requeueHardStaleRunningForTypeUnfenced(type, cutoff, now, reason)
    }

    protected abstract suspend fun requeueHardStaleRunningForTypeUnfenced(
        type: TaskType,
        cutoff: Long,
        now: Long,
        reason: String
    ): Int

    open suspend fun requeueHistorical(
        mediaId: Long,
        type: TaskType,
        priority: Int,
        now: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        requeueHistoricalUnfenced(mediaId, type, priority, now)
    }

    protected abstract suspend fun requeueHistoricalUnfenced(mediaId: Long, type: TaskType, priority: Int, now: Long)

    @Transaction
    open suspend fun requeueMany(
        mediaIds: List<Long>,
        type: TaskType,
        priority: Int,
        now: Long = System.currentTimeMillis(),
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        requeueManyUnfenced(mediaIds, type, priority, now)
    }

    protected abstract suspend fun requeueManyUnfenced(mediaIds: List<Long>, type: TaskType, priority: Int, now: Long)

    open suspend fun requeueRunningByHeartbeat(before: Long, now: Long, reason: String): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return requeueRunningByHeartbeatUnfenced(before, now, reason)
    }

    protected abstract suspend fun requeueRunningByHeartbeatUnfenced(before: Long, now: Long, reason: String): Int

    open suspend fun requeueRunningOlderThan(cutoff: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return requeueRunningOlderThanUnfenced(cutoff, now)
    }

    protected abstract suspend fun requeueRunningOlderThanUnfenced(cutoff: Long, now: Long): Int

    open suspend fun requeueStaleRunningForType(type: TaskType, cutoff: Long, now: Long, reason: String): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return requeueStaleRunningForTypeUnfenced(type, cutoff, now, reason)
    }

    protected abstract suspend fun requeueStaleRunningForTypeUnfenced(
        type: TaskType,
        cutoff: Long,
        now: Long,
        reason: String
    ): Int

    protected abstract suspend fun requeueUnfenced(mediaId: Long, type: TaskType, priority: Int, now: Long)

    /**
     * A lease ending exactly at now counts as expired because the comparison is <=. Clearing
     * claimToken makes fenceOwnsClaim fail for the worker that held the row.
     */
    @Query("UPDATE processing_tasks SET state = 'PENDING', claimToken = NULL WHERE state = 'RUNNING' AND leaseUntilEpochMs <= :now")
    protected abstract suspend fun resetStaleRunning(now: Long)

    /**
     * Uses the short defer(id) form with no queue name or outcome, unlike markDone,
     * markFailedOrPending and scheduleRetry.
     */
    open suspend fun returnToPending(id: Long, reason: String, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        TaskWriteFence.defer(id) { t -> returnToPendingUnfenced(id, reason, now, t) }
    }

    /**
     * The same short defer form as returnToPending, with nextAttemptAt passed through unchanged to
     * the unfenced update.
     */
    open suspend fun returnToPendingAfter(id: Long, nextAttemptAt: Long, reason: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        TaskWriteFence.defer(id) { t -> returnToPendingAfterUnfenced(id, nextAttemptAt, reason, now, t) }
    }

    protected abstract suspend fun returnToPendingAfterUnfenced(
        id: Long,
        nextAttemptAt: Long,
        reason: String,
        now: Long,
        token: String
    ): Int

    protected abstract suspend fun returnToPendingUnfenced(id: Long, reason: String, now: Long, token: String): Int

    abstract suspend fun runningOlderThanCount(cutoff: Long): Int

    open suspend fun scheduleRetry(
        id: Long,
        error: String?,
        nextAttemptAt: Long,
        now: Long = System.currentTimeMillis()
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // Records outcome RETRY, the same outcome markFailedOrPending uses for any state other
        // than FAILED.
        TaskWriteFence.defer(id, "processing", WorkerTaskRowOutcome.RETRY) { t ->
            scheduleRetryUnfenced(id, error, nextAttemptAt, now, t)
        }
    }

    protected abstract suspend fun scheduleRetryUnfenced(
        id: Long,
        error: String?,
        nextAttemptAt: Long,
        now: Long,
        token: String
    ): Int

    /**
     * Called by claim with limit safeLimit. The order of the returned list decides which old rows
     * get in before the cap is reached.
     */
    protected abstract suspend fun selectOldestPending(type: TaskType, limit: Int, now: Long): List<ProcessingTaskEntity>

    /**
     * Ties on priority go to the row updated longest ago. For example, two priority-50 rows
     * updated at 100 and 200 are returned in that order, ahead of any priority-40 row.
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

    /**
     * Called by claim twice: first with prioritySlots, then with safeLimit for the top-up. Rows
     * already kept from the first call are skipped by id in the second.
     */
    protected abstract suspend fun selectPriorityPending(type: TaskType, limit: Int, now: Long): List<ProcessingTaskEntity>

    abstract suspend fun staleActiveCount(before: Long): Int

    /**
     * minPriority defaults to 50 and is passed unchanged to the unfenced query, whose row count is
     * returned.
     */
    open suspend fun wakeAssociationDependencyWaits(
        minPriority: Int = 50,
        now: Long = System.currentTimeMillis()
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return wakeAssociationDependencyWaitsUnfenced(minPriority, now)
    }

    protected abstract suspend fun wakeAssociationDependencyWaitsUnfenced(minPriority: Int, now: Long): Int
}
