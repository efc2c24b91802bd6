/*
 * Reads import queue numbers from import_approval_item and leaves out OPERATION_AUDIT rows in
 * every query. An active row is in state CREATING or COMPLETE and has a positive queue number. The
 * two observe methods return Flows that emit again when the table changes, while
 * activeCountSnapshot returns the same count once.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import com.prinefen.ezledger.data.local.ImportQueueNumberRow
import kotlinx.coroutines.flow.Flow

@Dao
interface ImportQueueNumberDao {
    @Query(
        """
        SELECT collectionTaskId AS receiptId, importQueueNumber AS queueNumber
        FROM import_approval_item
        WHERE mediaType<>'OPERATION_AUDIT'
          AND importQueueNumber IS NOT NULL
          AND importQueueNumber>0
          AND approvalState IN ('CREATING', 'COMPLETE')
        """
    )
    fun observeActiveNumbers(): Flow<List<ImportQueueNumberRow>>

    @Query(
        """
        SELECT COUNT(*)
        FROM import_approval_item
        WHERE mediaType<>'OPERATION_AUDIT'
          AND importQueueNumber IS NOT NULL
          AND importQueueNumber>0
          AND approvalState IN ('CREATING', 'COMPLETE')
        """
    )
    fun observeActiveCount(): Flow<Int>

    @Query(
        """
        SELECT COUNT(*)
        FROM import_approval_item
        WHERE mediaType<>'OPERATION_AUDIT'
          AND importQueueNumber IS NOT NULL
          AND importQueueNumber>0
          AND approvalState IN ('CREATING', 'COMPLETE')
        """
    )
    suspend fun activeCountSnapshot(): Int

    /**
     * Takes the maximum over numbers held in any state except DISCARDED, not just the active
     * states. COALESCE returns 0 instead of NULL when no row qualifies.
     */
    @Query("SELECT COALESCE(MAX(importQueueNumber), 0) FROM import_approval_item WHERE mediaType<>'OPERATION_AUDIT' AND importQueueNumber IS NOT NULL AND importQueueNumber>0 AND approvalState<>'DISCARDED'")
    suspend fun maxAllocatedQueueNumber(): Long

    /**
     * Counts active rows whose number is NULL, zero or negative, which is the reverse of the
     * active count's number test.
     */
    @Query("SELECT COUNT(*) FROM import_approval_item WHERE mediaType<>'OPERATION_AUDIT' AND (importQueueNumber IS NULL OR importQueueNumber<=0) AND approvalState IN ('CREATING', 'COMPLETE')")
    suspend fun activeReceiptMissingQueueNumberCount(): Int
}
