/*
 * Room data access for analysis revision rows, each with a media id, stage, status and creation
 * time. Queries move rows from PENDING to COMMITTED or FAILED, count pending rows and read the
 * newest committed revision. Each write has a wrapper that first calls TaskWriteFence with the
 * fenceOwnsClaim query and then runs the matching unfenced statement. Reads are not wrapped.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.AnalysisRevisionEntity

@Dao
interface AnalysisRevisionDao {
    /**
     * The bare SELECT calls a SQL function named fenceOwnsClaim, so that function must exist on
     * the connection.
     */
    @Query("SELECT fenceOwnsClaim(:queue, :taskId, :token, :now)")
    suspend fun fenceOwnsClaim(
        queue: String,
        taskId: Long,
        token: String,
        now: Long,
    ): Boolean

    /**
     * Uses a strict comparison: with cutoff 1000, a pending row created at 999 fails but one
     * created at 1000 stays pending. Returns the number of rows changed.
     */
    @Query("UPDATE analysis_revisions SET status = 'FAILED' WHERE status = 'PENDING' AND createdAt < :cutoff")
    suspend fun failStalePendingUnfenced(cutoff: Long): Int

    @Query("SELECT COUNT(*) FROM analysis_revisions WHERE status = 'PENDING'")
    suspend fun pendingCount(): Int

    @Insert
    suspend fun insertUnfenced(item: AnalysisRevisionEntity): Long

    @Query("UPDATE analysis_revisions SET status = 'COMMITTED', errorMessage = NULL WHERE id = :id")
    suspend fun markCommittedUnfenced(id: Long, now: Long)

    @Query("UPDATE analysis_revisions SET status = 'FAILED', errorMessage = :error WHERE id = :id")
    suspend fun markFailedUnfenced(id: Long, error: String)

    /**
     * The highest id wins among committed rows for the same media and stage. Returns null when
     * none exists.
     */
    @Query("SELECT * FROM analysis_revisions WHERE mediaId = :mediaId AND stage = :stage AND status = 'COMMITTED' ORDER BY id DESC LIMIT 1")
    suspend fun latestCommitted(mediaId: Long, stage: String): AnalysisRevisionEntity?

    @Query("DELETE FROM analysis_revisions WHERE status IN ('FAILED', 'SUPERSEDED') AND createdAt < :cutoff")
    suspend fun pruneHistoryUnfenced(cutoff: Long): Int

    // Fenced writes: the write fence checks claim ownership before the unfenced write runs.
    suspend fun insert(item: AnalysisRevisionEntity): Long {
        // Passes a function reference, which leaves the fence to supply the four query arguments.
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertUnfenced(item)
    }

    suspend fun markCommitted(id: Long, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markCommittedUnfenced(id, now)
    }

    suspend fun markFailed(id: Long, error: String) {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markFailedUnfenced(id, error)
    }

    /**
     * Keeps the same fence-then-write order and returns the unfenced row count.
     */
    suspend fun failStalePending(cutoff: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return failStalePendingUnfenced(cutoff)
    }

    suspend fun pruneHistory(cutoff: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return pruneHistoryUnfenced(cutoff)
    }
}
