package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MonetaryQueueEntity

@Dao
interface MonetaryQueueDao {
    /**
     * A media row already queued keeps its entry; the insert then returns -1.
     */
    suspend fun insertIgnore(item: MonetaryQueueEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertIgnoreUnfenced(item)
    }

    suspend fun insertIgnoreUnfenced(item: MonetaryQueueEntity): Long

    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
