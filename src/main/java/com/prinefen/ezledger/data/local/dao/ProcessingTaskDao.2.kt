package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import java.util.LinkedHashMap

@Dao
abstract class ProcessingTaskDao {

    /**
     * claim 自带防饿死：保留约三分之一名额给最老的待处理项，剩余名额才给按优先级排序的项；
     * 名额仍未填满时，再按优先级补足。
     */
    @Transaction
    open suspend fun claim(type: TaskType, limit: Int, leaseMs: Long): List<ProcessingTaskEntity> {
        val now = System.currentTimeMillis()
        // Expired leases reset first, so those tasks are claimable in this call.
        resetStaleRunning(now)
        val safeLimit = limit.coerceAtLeast(1)
        // Limit 10 gives 3 fair and 7 priority slots; limit 2 gives 1 and 1.
        val fairSlots = if (safeLimit >= 3) (safeLimit / 3).coerceAtLeast(1) else 1
        val prioritySlots = (safeLimit - fairSlots).coerceAtLeast(0)
        val selectedById = LinkedHashMap<Long, ProcessingTaskEntity>(safeLimit)
        if (prioritySlots > 0) {
            selectPriorityPending(type, prioritySlots, now).forEach { selectedById[it.id] = it }
        }
        // Oldest tasks fill the room left; an id already picked is overwritten, taking no extra
        // slot.
        selectOldestPending(type, safeLimit, now).forEach { task ->
            if (selectedById.size < safeLimit) selectedById[task.id] = task
        }
        if (selectedById.size < safeLimit) {
            selectPriorityPending(type, safeLimit, now).forEach { task ->
                if (selectedById.size < safeLimit) selectedById[task.id] = task
            }
        }
        val ids = selectedById.values.toList()
        val claimToken = java.util.UUID.randomUUID().toString()
        if (ids.isNotEmpty()) {
            // All claimed tasks share one lease end and claim token.
            markRunning(ids.map { it.id }, now + leaseMs, now, claimToken)
        }
        return ids.map { task ->
            task.copy(
                status = TaskState.RUNNING,
                leaseUntil = now + leaseMs,
                claimToken = claimToken
            )
        }
    }

/**
 * 先通过写入栅栏校验，再结束已失去资格的媒体任务，返回受影响的任务数。
 */
@Transaction
open suspend fun finishIneligibleMediaTasks(
    reason: String = "v0346_unimported_or_deleted_gate",
    now: Long = System.currentTimeMillis(),
): Int {
    // The fence check runs before any task is finished.
    TaskWriteFence.check(this@ProcessingTaskDao::fenceOwnsClaim)
    return finishIneligibleMediaTasksUnfenced(reason, now)
}

}
