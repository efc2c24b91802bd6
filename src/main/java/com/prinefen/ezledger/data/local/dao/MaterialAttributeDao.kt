/*
 * Reads and writes one material attribute row per media id through Room. Each write wrapper passes
 * fenceOwnsClaim to TaskWriteFence.check, then calls its Unfenced query, which can also be called
 * directly without that check. Reads are not fenced.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MaterialAttributeDao {
    @Query("SELECT * FROM material_attributes WHERE mediaId = :mediaId LIMIT 1")
    fun observe(mediaId: Long): Flow<MaterialAttributeEntity?>

    @Query("SELECT * FROM material_attributes WHERE mediaId = :mediaId LIMIT 1")
    suspend fun get(mediaId: Long): MaterialAttributeEntity?

    // Fenced write: the current task must still own its claim before writing.
    suspend fun upsert(item: MaterialAttributeEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertUnfenced(item)
    }

    /**
     * REPLACE swaps out any row that conflicts on a key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertUnfenced(item: MaterialAttributeEntity)

    suspend fun clearAutoMaterialTypeOverride(mediaId: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return clearAutoMaterialTypeOverrideUnfenced(mediaId, now)
    }

    /**
     * Only unreviewed rows are cleared, so this returns 0 once the row is reviewed or if no row
     * exists.
     */
    @Query("UPDATE material_attributes SET manualLabels = NULL, updatedAt = :now WHERE mediaId = :mediaId AND reviewedAt IS NULL")
    suspend fun clearAutoMaterialTypeOverrideUnfenced(mediaId: Long, now: Long): Int

    suspend fun markReviewedExisting(mediaId: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markReviewedExistingUnfenced(mediaId, now)
    }

    /**
     * Updates only; returns 0 and inserts nothing when no row has this mediaId.
     */
    @Query("UPDATE material_attributes SET reviewedAt = :now, updatedAt = :now WHERE mediaId = :mediaId")
    suspend fun markReviewedExistingUnfenced(mediaId: Long, now: Long): Int

    /**
     * True only for a running task whose token matches and whose lease has not expired; a lease
     * ending exactly at now still counts.
     */
    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM write_queue_tasks
            WHERE id = :taskId
                AND status = 'running'
                AND claimToken = :token
                AND leaseUntilAt >= :now
        )
        """
    )
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
