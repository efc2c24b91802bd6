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
        "SELECT CASE WHEN :queue = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=:taskId " +
            "AND leaseToken=:token AND state='RUNNING' AND leaseUntil>:now) WHEN :queue = 'media_change' THEN " +
            "EXISTS(SELECT 1 FROM media_change_queue WHERE id=:taskId AND leaseToken=:token AND state='RUNNING' " +
            "AND leaseUntil>:now) ELSE 0 END"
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
     * Only rows of screenshot images are touched; their city, address and OCR address are cleared
     * and their location source and semantic reset to 'NONE'. Returns the number of rows changed.
     */
    @Query(
        "UPDATE pipeline_state SET geoCity='', geoAddress='', ocrAddress='', locationSource='NONE', " +
            "locationSemantic='NONE', updatedAt=:now WHERE mediaId IN (SELECT m.id FROM media_file m " +
            "JOIN image_analysis ia ON ia.mediaId=m.id WHERE m.kind='IMAGE' AND ia.imageCategory='SCREENSHOT')"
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
