package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence

// Requeue, delete and promotion operations. Each one first checks the task write fence
// against fenceOwnsClaim and then calls its unfenced counterpart.
@Dao
abstract class ProcessingTaskDao {
    /**
     * The fence check and the write run inside one Room transaction, so an exception from either
     * rolls back the whole call.
     */
    @Transaction
    open suspend fun deleteForMedia(mediaId: Long) {
        // If the check throws, the delete below never runs; the other methods follow the same
        // order.
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteForMediaUnfenced(mediaId)
    }

    @Transaction
    open suspend fun requeue(mediaId: Long, type: TaskType, priority: Int, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        requeueUnfenced(mediaId, type, priority, now)
    }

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

    /**
     * Returns the unfenced query's Int result unchanged; now defaults to the wall clock at each
     * call.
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

}
