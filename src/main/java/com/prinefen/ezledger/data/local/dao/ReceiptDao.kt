package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlinx.coroutines.flow.Flow

/**
 * Each fenced writer passes [fenceOwnsClaim] to [TaskWriteFence.check] before its `...Unfenced`
 * variant runs; reads are not fenced.
 */
@Dao
interface ReceiptDao {
    suspend fun getBySourceMediaId(mediaId: Long): ReceiptEntity?

    /** Sum of amountMinor over COMPLETED receipts in this currency. */
    fun observeTotalExpense(currency: String): Flow<Long>

    /** Sum of amountMinor over every receipt in this currency that is not NOT_RECEIPT. */
    fun observeRecognizedTotalExpense(currency: String): Flow<Long>

    /**
     * sourceMediaId is unique: a second receipt for the same media is ignored and -1 returned.
     */
    suspend fun insert(receipt: ReceiptEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertUnfenced(receipt)
    }

    suspend fun updateAndComplete(
        receiptId: Long,
        occurredAtUtcMillis: Long,
        vendor: String,
        amountMinor: Long,
        currencyCode: String,
        subjectCode: String,
        reviewState: ReviewState,
        nowUtcMillis: Long,
        updatedAtUtcMillis: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateAndCompleteUnfenced(receiptId, occurredAtUtcMillis, vendor, amountMinor, currencyCode, subjectCode, reviewState, nowUtcMillis, updatedAtUtcMillis)
    }

    suspend fun updateReviewState(id: Long, state: ReviewState, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateReviewStateUnfenced(id, state, now)
    }

    suspend fun updateSubjectBySourceMediaId(mediaId: Long, subject: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateSubjectBySourceMediaIdUnfenced(mediaId, subject, now)
    }

    suspend fun markMigratedCompleted(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markMigratedCompletedUnfenced(id, now)
    }

    /** A null newBadgeClearedAt shows the NEW badge; these set or clear it. */
    suspend fun activateNewBadgesForMediaIds(mediaIds: List<Long>) {
        TaskWriteFence.check(::fenceOwnsClaim)
        activateNewBadgesForMediaIdsUnfenced(mediaIds)
    }

    suspend fun clearNewBadgesForMediaIds(mediaIds: List<Long>, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearNewBadgesForMediaIdsUnfenced(mediaIds, now)
    }

    suspend fun clearAllActiveNewBadges(now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearAllActiveNewBadgesUnfenced(now)
    }

    suspend fun deleteBySourceMediaId(mediaId: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteBySourceMediaIdUnfenced(mediaId)
    }

    suspend fun insertUnfenced(receipt: ReceiptEntity): Long

    suspend fun updateAndCompleteUnfenced(
        receiptId: Long,
        occurredAtUtcMillis: Long,
        vendor: String,
        amountMinor: Long,
        currencyCode: String,
        subjectCode: String,
        reviewState: ReviewState,
        nowUtcMillis: Long,
        updatedAtUtcMillis: Long
    )

    suspend fun updateReviewStateUnfenced(id: Long, state: ReviewState, now: Long)

    suspend fun updateSubjectBySourceMediaIdUnfenced(mediaId: Long, subject: String, now: Long)

    suspend fun markMigratedCompletedUnfenced(id: Long, now: Long)

    suspend fun activateNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>)

    suspend fun clearNewBadgesForMediaIdsUnfenced(mediaIds: List<Long>, now: Long)

    suspend fun clearAllActiveNewBadgesUnfenced(now: Long)

    suspend fun deleteBySourceMediaIdUnfenced(mediaId: Long)

    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
