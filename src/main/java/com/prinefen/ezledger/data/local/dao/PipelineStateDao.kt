package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.PipelineStateEntity

@Dao
interface PipelineStateDao {

    @Query("SELECT * FROM pipeline_state WHERE media_id = :mediaId")
    suspend fun get(mediaId: Long): PipelineStateEntity?

    /** Checks the current task's claim through the write fence, then writes the row. */
    suspend fun upsert(row: PipelineStateEntity) {
        // The write runs only once the fence check has returned.
        TaskWriteFence.check(this::fenceOwnsClaim)
        return upsertUnfenced(row)
    }

    /**
     * An existing row for the same key is replaced whole, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertUnfenced(row: PipelineStateEntity)

    /** True while the given claim token still owns the task at [now]. */
    @Query(
        "SELECT EXISTS(SELECT 1 FROM task_queue WHERE queue = :queue AND id = :taskId " +
            "AND claim_token = :token AND lease_expires_at > :now)"
    )
    /**
     * The lease must expire strictly after now; a lease ending exactly at now no longer counts,
     * and the token must match the stored one.
     */
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    /** Read-only OCR usage distribution. */
    @Query("SELECT source_type AS name, COUNT(*) AS count FROM pipeline_state GROUP BY source_type")
    suspend fun sourceTypeCounts(): List<NameCount>

    /** Read-only location distribution. */
    @Query("SELECT location_source AS name, COUNT(*) AS count FROM pipeline_state GROUP BY location_source")
    suspend fun locationSourceCounts(): List<NameCount>

    /** Read-only distribution of semantic types. */
    @Query("SELECT semantic_type AS name, COUNT(*) AS count FROM pipeline_state WHERE semantic_type IS NOT NULL GROUP BY semantic_type")
    suspend fun semanticTypeCounts(): List<NameCount>

    /** Removes OCR locations, after the write fence confirms the claim. */
    suspend fun clearScreenshotTextLocations(now: Long): Int {
        TaskWriteFence.check(this::fenceOwnsClaim)
        return clearScreenshotTextLocationsUnfenced(now)
    }

    /**
     * Only rows with a merchant are touched; their geo fields reset to 'pending_remote' so they
     * are looked up again, while rows without a merchant keep their geo state. Returns the number
     * of rows changed.
     */
    @Query(
        "UPDATE pipeline_state SET merchant = NULL, location_source = 'unknown', " +
            "geo_lat = NULL, geo_lng = NULL, geo_status = 'pending_remote', geo_updated_at = NULL, " +
            "geo_last_error = NULL, updated_at = :now WHERE merchant IS NOT NULL"
    )
    suspend fun clearScreenshotTextLocationsUnfenced(now: Long): Int

    /** Removes state rows whose media item no longer exists, after the write fence confirms the claim. */
    suspend fun pruneOrphans(): Int {
        TaskWriteFence.check(this::fenceOwnsClaim)
        return pruneOrphansUnfenced()
    }

    /**
     * If media_file is empty, every row is deleted.
     */
    @Query("DELETE FROM pipeline_state WHERE media_id NOT IN (SELECT id FROM media_file)")
    suspend fun pruneOrphansUnfenced(): Int
}
