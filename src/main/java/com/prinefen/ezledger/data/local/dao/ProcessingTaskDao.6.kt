package com.prinefen.ezledger.data.local.dao

import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow

// Public write operations pass through TaskWriteFence, which verifies via fenceOwnsClaim that the
// calling worker still owns its claim, before delegating to the matching *Unfenced query.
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
        // The ownership check comes before the delegated write in every fenced method, so it is
        // made before any row changes.
        TaskWriteFence.check(::fenceOwnsClaim)
        boostPriorityUnfenced(mediaIds, priority, now)
    }

    protected abstract suspend fun boostPriorityUnfenced(mediaIds: List<Long>, priority: Int, now: Long)

    abstract suspend fun cacheProtectedMediaIds(): List<Long>

    /**
     * Claims up to limit pending tasks of one type and marks them running under a single fresh
     * random token shared by the whole batch. The lease ends leaseMs after the claim: now 1000
     * with leaseMs 30000 gives leaseUntil 31000. Returns the rows as selected, and an empty list
     * when nothing is ready, in which case no row is touched.
     */
    open suspend fun claim(type: TaskType, limit: Int, leaseMs: Long): List<ProcessingTaskEntity> {
        val now = System.currentTimeMillis()
        // Priority-pending rows win. The oldest-pending query is consulted only when the priority
        // query returns nothing, so the two sources are never mixed in one batch.
        val picked = selectPriorityPending(type, limit, now).ifEmpty { selectOldestPending(type, limit, now) }
        if (picked.isNotEmpty()) {
            // The token written here is the claim that the fenced writes later check through
            // fenceOwnsClaim and pass on through TaskWriteFence.currentToken().
            markRunning(picked.map { it.id }, now + leaseMs, now, UUID.randomUUID().toString())
        }
        return picked
    }

    /**
     * Unlike claim, this has no oldest-pending fallback. Rows below minPriority are never picked,
     * even when nothing at or above it is ready.
     */
    open suspend fun claimAtOrAbove(
        type: TaskType,
        minPriority: Int,
        limit: Int,
        leaseMs: Long
    ): List<ProcessingTaskEntity> {
        val now = System.currentTimeMillis()
        val picked = selectPendingAtOrAbove(type, minPriority, limit, now)
        if (picked.isNotEmpty()) {
            markRunning(picked.map { it.id }, now + leaseMs, now, UUID.randomUUID().toString())
        }
        return picked
    }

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

    open suspend fun demoteLegacyHistoricalPriorities(now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return demoteLegacyHistoricalPrioritiesUnfenced(now)
    }

    protected abstract suspend fun demoteLegacyHistoricalPrioritiesUnfenced(now: Long): Int

    open suspend fun enqueue(items: List<ProcessingTaskEntity>) {
        TaskWriteFence.check(::fenceOwnsClaim)
        enqueueUnfenced(items)
    }

    protected abstract suspend fun enqueueUnfenced(items: List<ProcessingTaskEntity>)

    abstract suspend fun expiredRunningCount(type: TaskType, now: Long): Int

    /**
     * This is the predicate that TaskWriteFence.check receives as a function reference from every
     * fenced write. It gets the queue, task id, token and time to decide ownership.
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
        now: Long
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        // The public form always passes -1L as exceptId, so callers cannot name a task to leave
        // out.
        return finishActiveForMediaTypesUnfenced(mediaId, types, reason, now, -1L)
    }

    protected abstract suspend fun finishActiveForMediaTypesUnfenced(
        mediaId: Long,
        types: List<TaskType>,
        reason: String,
        now: Long,
        exceptId: Long
    ): Int

    open suspend fun finishIneligibleMediaTasks(reason: String, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return finishIneligibleMediaTasksUnfenced(reason, now)
    }

    protected abstract suspend fun finishIneligibleMediaTasksUnfenced(reason: String, now: Long): Int

    abstract suspend fun hardStaleLiveRunningCount(type: TaskType, cutoff: Long, now: Long): Int

    /**
     * Runs the same selection as claimAtOrAbove with limit 1, but marks nothing running and issues
     * no token.
     */
    open suspend fun hasReadyPendingAtOrAbove(type: TaskType, minPriority: Int, now: Long): Boolean {
        return selectPendingAtOrAbove(type, minPriority, 1, now).isNotEmpty()
    }

    abstract suspend fun ineligibleActiveCount(): Int

    abstract suspend fun liveRunningCount(type: TaskType, now: Long): Int

    abstract suspend fun liveRunningCountAtOrAbove(type: TaskType, minPriority: Int, now: Long): Int

    open suspend fun markDone(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        // Every per-task write passes the current token along with the id, so the update can be
        // matched against the claim that set it. The row count returned by the unfenced query is
        // dropped here.
        markDoneUnfenced(id, now, TaskWriteFence.currentToken())
    }

    protected abstract suspend fun markDoneUnfenced(id: Long, now: Long, token: String): Int

    open suspend fun markFailedOrPending(
        id: Long,
        state: TaskState,
        error: String?,
        now: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markFailedOrPendingUnfenced(id, state, error, now, TaskWriteFence.currentToken())
    }

    protected abstract suspend fun markFailedOrPendingUnfenced(
        id: Long,
        state: TaskState,
        error: String?,
        now: Long,
        token: String
    ): Int

    /**
     * Only claim and claimAtOrAbove call this in this class, and only with a non-empty id list.
     */
    protected abstract suspend fun markRunning(ids: List<Long>, leaseUntil: Long, now: Long, token: String)

    abstract fun observeActiveCount(type: TaskType): Flow<Int>

    abstract fun observeActiveCountAtOrAbove(type: TaskType, minPriority: Int): Flow<Int>

    abstract suspend fun oldestReadyCreatedAt(type: TaskType, now: Long): Long?

    open suspend fun promotePendingManyPreservingRetry(
        mediaIds: List<Long>,
        type: TaskType,
        priority: Int,
        now: Long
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
     * Not fenced. The caller supplies the token explicitly instead of taking it from
     * TaskWriteFence.
     */
    abstract suspend fun releaseOwned(id: Long, token: String, now: Long): Int

    /**
     * Unlike markDone, this returns the unfenced row count to the caller.
     */
    open suspend fun renewLease(id: Long, leaseUntil: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return renewLeaseUnfenced(id, leaseUntil, now, TaskWriteFence.currentToken())
    }

    protected abstract suspend fun renewLeaseUnfenced(id: Long, leaseUntil: Long, now: Long, token: String): Int

    open suspend fun requeue(
        mediaId: Long,
        type: TaskType,
        priority: Int,
        now: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        requeueUnfenced(mediaId, type, priority, now)
    }

    open suspend fun requeueHardStaleRunningForType(type: TaskType, cutoff: Long, now: Long, reason: String): Int {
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

    open suspend fun requeueMany(
        mediaIds: List<Long>,
        type: TaskType,
        priority: Int,
        now: Long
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

    protected abstract suspend fun resetStaleRunning(now: Long)

    open suspend fun returnToPending(id: Long, reason: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        returnToPendingUnfenced(id, reason, now, TaskWriteFence.currentToken())
    }

    open suspend fun returnToPendingAfter(id: Long, nextAttemptAt: Long, reason: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        returnToPendingAfterUnfenced(id, nextAttemptAt, reason, now, TaskWriteFence.currentToken())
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

    open suspend fun scheduleRetry(id: Long, error: String, nextAttemptAt: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        scheduleRetryUnfenced(id, error, nextAttemptAt, now, TaskWriteFence.currentToken())
    }

    protected abstract suspend fun scheduleRetryUnfenced(
        id: Long,
        error: String,
        nextAttemptAt: Long,
        now: Long,
        token: String
    ): Int

    protected abstract suspend fun selectOldestPending(type: TaskType, limit: Int, now: Long): List<ProcessingTaskEntity>

    protected abstract suspend fun selectPendingAtOrAbove(
        type: TaskType,
        minPriority: Int,
        limit: Int,
        now: Long
    ): List<ProcessingTaskEntity>

    protected abstract suspend fun selectPriorityPending(type: TaskType, limit: Int, now: Long): List<ProcessingTaskEntity>

    abstract suspend fun staleActiveCount(before: Long): Int

    /**
     * minPriority defaults to 50. The default now is read at each call, not once.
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
