/*
 * Room DAO for classification feedback records. It inserts feedback behind a task ownership check,
 * lists pending user corrections oldest first, returns one media item's feedback newest first, and
 * marks batches as synced.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ClassificationFeedbackEntity

@Dao
interface ClassificationFeedbackDao {
    /**
     * insert first passes fenceOwnsClaim to TaskWriteFence.check and writes only after that
     * returns; insertUnfenced writes directly without the check.
     */
    @Deprecated(TaskWriteFence.BARE_METHOD_DEPRECATION)
    @Insert
    suspend fun insert(item: ClassificationFeedbackEntity): Long {
        // Confirm the current task still owns its claim before writing.
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertUnfenced(item)
    }

    @Insert
    suspend fun insertUnfenced(item: ClassificationFeedbackEntity): Long

    @Query(TaskWriteFence.OWNERSHIP_SQL)
    suspend fun fenceOwnsClaim(
        queue: String,
        taskId: Long,
        token: String,
        now: Long,
    ): Boolean

    @Query(
        """
    SELECT * FROM classification_feedback
    WHERE syncState = 'PENDING_REVIEW' AND feedbackType = 'USER_CORRECTION'
    ORDER BY createdAt ASC LIMIT :limit
    """,
    )
    /**
     * Only rows still in PENDING_REVIEW with type USER_CORRECTION qualify, at most limit of them
     * and 100 by default.
     */
    suspend fun pendingUserCorrections(limit: Int = 100): List<ClassificationFeedbackEntity>

    @Query("SELECT * FROM classification_feedback WHERE mediaId = :mediaId ORDER BY createdAt DESC")
    suspend fun getForMedia(mediaId: Long): List<ClassificationFeedbackEntity>

    /**
     * Returns the number of rows changed; ids with no matching row are skipped, and an empty list
     * updates nothing.
     */
    @Query("UPDATE classification_feedback SET syncState = 'SYNCED', syncedAt = :syncedAt WHERE id IN (:ids)")
    suspend fun markSynced(
        ids: List<Long>,
        syncedAt: Long,
    ): Int
}
