/*
 * Stores and reads file change log rows through Room. Writes go through insert, which hands
 * fenceOwnsClaim to TaskWriteFence.check before calling insertUnfenced. Reads return the newest
 * rows by descending id, or user corrections in ascending id after a cursor.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.FileChangeLogEntity

@Dao
interface FileChangeLogDao {
    // Checks the write fence for the current task claim before writing.
    suspend fun insert(row: FileChangeLogEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertUnfenced(row)
    }

    /**
     * Inserts with no fence check; insert reaches it only once TaskWriteFence.check returns.
     */
    @Insert
    suspend fun insertUnfenced(row: FileChangeLogEntity): Long

    /**
     * True only for an uncompleted claim with a matching token and claimedAt within 600000 of now,
     * so now 1000000 accepts claimedAt 400000 or later.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM task_queue WHERE queue = :queue AND taskId = :taskId AND claimToken = :token AND completedAt IS NULL AND claimedAt >= :now - 600000)")
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    @Query(
        """
        SELECT * FROM file_change_log
        WHERE mediaId = :mediaId
        ORDER BY id DESC
        LIMIT :limit
        """
    )
    suspend fun recentForMedia(mediaId: Long, limit: Int = 100): List<FileChangeLogEntity>

    @Query(
        """
        SELECT * FROM file_change_log
        ORDER BY id DESC
        LIMIT :limit
        """
    )
    suspend fun recent(limit: Int = 100): List<FileChangeLogEntity>

    @Query(
        """
        SELECT * FROM file_change_log
        WHERE actor = 'USER_CORRECTION' AND id > :afterId
        ORDER BY id ASC
        LIMIT :limit
        """
    )
    /**
     * To page forward, pass the largest id from the previous page as afterId.
     */
    suspend fun userCorrectionsAfter(afterId: Long, limit: Int = 200): List<FileChangeLogEntity>

    @Query("SELECT COUNT(*) FROM file_change_log")
    suspend fun count(): Long
}
