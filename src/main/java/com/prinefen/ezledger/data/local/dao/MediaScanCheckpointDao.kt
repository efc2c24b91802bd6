/*
 * Stores per-generation, per-collection media scan checkpoints in Room and answers progress
 * questions about a generation. Each write has a @Transaction wrapper that calls
 * TaskWriteFence.check with fenceOwnsClaim and then runs the matching Unfenced statement, so the
 * claim lookup and the write share one transaction. Reads and counts query the table directly.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MediaScanCheckpointEntity

@Dao
interface MediaScanCheckpointDao {
    /**
     * Returns null when no checkpoint exists for that generation and collection pair.
     */
    @Query("SELECT * FROM media_scan_checkpoints WHERE generationId = :generationId AND collectionName = :collectionName LIMIT 1")
    suspend fun get(generationId: Long, collectionName: String): MediaScanCheckpointEntity?

    @Query("SELECT * FROM media_scan_checkpoints WHERE generationId = :generationId")
    suspend fun getForGeneration(generationId: Long): List<MediaScanCheckpointEntity>

    // Tells whether the given task claim is still held, so fenced writes can be rejected after losing it.
    @Query("SELECT EXISTS(SELECT 1 FROM task_claims WHERE queue = :queue AND taskId = :taskId AND claimToken = :token AND leaseExpiresAt > :now)")
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    /**
     * With REPLACE, a row that conflicts on a key is removed and the new one inserted in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertUnfenced(item: MediaScanCheckpointEntity)

    @Transaction
    suspend fun upsert(item: MediaScanCheckpointEntity) {
        // The fence check runs first, so the write only follows once the check has returned.
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertUnfenced(item)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllUnfenced(items: List<MediaScanCheckpointEntity>)

    @Transaction
    suspend fun upsertAll(items: List<MediaScanCheckpointEntity>) {
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertAllUnfenced(items)
    }

    /**
     * Counts the pending and running rows; for example, the statuses pending, running and failed
     * give 2.
     */
    @Query("SELECT SUM(CASE WHEN status IN ('pending','running') THEN 1 ELSE 0 END) FROM media_scan_checkpoints WHERE generationId = :generationId")
    suspend fun incompleteCount(generationId: Long): Int

    @Query(
        """
        UPDATE media_scan_checkpoints
        SET status = 'abandoned', errorMessage = :reason, updatedAt = :now
        WHERE generationId = :generationId AND status IN ('pending','running')
        """
    )
    /**
     * Returns how many rows changed; rows already in any other status keep their status and
     * message.
     */
    suspend fun abandonGenerationUnfenced(generationId: Long, reason: String, now: Long): Int

    @Transaction
    suspend fun abandonGeneration(
        generationId: Long,
        reason: String,
        now: Long = System.currentTimeMillis(),
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return abandonGenerationUnfenced(generationId, reason, now)
    }

    @Query("DELETE FROM media_scan_checkpoints WHERE updatedAt < :cutoff AND generationId != :keepGeneration")
    suspend fun deleteOlderThanUnfenced(cutoff: Long, keepGeneration: Long): Int

    @Transaction
    suspend fun deleteOlderThan(cutoff: Long, keepGeneration: Long = -1L): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return deleteOlderThanUnfenced(cutoff, keepGeneration)
    }

    @Query("SELECT COUNT(*) FROM media_scan_checkpoints WHERE generationId = :generationId AND status = 'failed'")
    suspend fun failedCount(generationId: Long): Int

    /**
     * Running, failed and any other status besides pending and abandoned all count as processed.
     */
    @Query("SELECT COUNT(*) FROM media_scan_checkpoints WHERE generationId = :generationId AND status != 'pending' AND status != 'abandoned'")
    suspend fun processedCount(generationId: Long): Int

    @Query("SELECT COUNT(*) FROM media_scan_checkpoints WHERE generationId = :generationId AND matched = 1")
    suspend fun matchedCount(generationId: Long): Int

    /**
     * Returns null when no row is pending or running, because MAX over no rows gives NULL.
     */
    @Query("SELECT MAX(generationId) FROM media_scan_checkpoints WHERE status IN ('pending','running')")
    suspend fun latestIncompleteGeneration(): Long?
}
