/*
 * Mapping DAO whose default upsert and seed run TaskWriteFence.check with this DAO's
 * fenceOwnsClaim before delegating to the abstract unfenced writes.
 */
package com.prinefen.ezledger.data.local.dao

import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.AccountingMappingEntity
import kotlinx.coroutines.flow.Flow

interface AccountingMappingDao {

    suspend fun getForCategory(categoryCode: String): List<AccountingMappingEntity>

    fun observeAll(): Flow<List<AccountingMappingEntity>>

    suspend fun upsert(item: AccountingMappingEntity) {
        // The lambda forwards queue, task id, token and time to fenceOwnsClaim, and the upsert
        // proceeds only if check returns normally.
        TaskWriteFence.check { q, t, s, n -> fenceOwnsClaim(q, t, s, n) }
        upsertUnfenced(item)
    }

    /**
     * Performs the write with no ownership check of its own.
     */
    suspend fun upsertUnfenced(item: AccountingMappingEntity)

    suspend fun seed(items: List<AccountingMappingEntity>) {
        TaskWriteFence.check { q, t, s, n -> fenceOwnsClaim(q, t, s, n) }
        seedUnfenced(items)
    }

    suspend fun seedUnfenced(items: List<AccountingMappingEntity>)

    /** Ownership check handed to TaskWriteFence before fenced mapping writes. */
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
