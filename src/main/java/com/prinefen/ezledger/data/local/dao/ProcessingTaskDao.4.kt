package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence

/**
 * Fenced wrappers that check the write fence before running the unfenced queries for
 * requeueing running tasks, finishing active tasks by media type, and demoting
 * legacy historical priorities.
 */
@Dao
abstract class ProcessingTaskDao {
    open suspend fun requeueRunningByHeartbeat(before: Long, now: Long, reason: String): Int {
        // The fence check comes before the unfenced query, so it runs before any running task is
        // requeued.
        TaskWriteFence.check(::fenceOwnsClaim)
        return requeueRunningByHeartbeatUnfenced(before, now, reason)
    }

    /**
     * now defaults to the wall clock at each call; pass it explicitly to keep related writes on
     * one timestamp.
     */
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

    open suspend fun demoteLegacyHistoricalPriorities(now: Long = System.currentTimeMillis()): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return demoteLegacyHistoricalPrioritiesUnfenced(now)
    }

}
