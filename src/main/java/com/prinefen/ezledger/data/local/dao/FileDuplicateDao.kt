/*
 * Keeps per-media duplicate-detection records in the file_duplicates table and feeds unchecked
 * media to a detection task. Every write is a @Transaction wrapper that calls TaskWriteFence.check
 * with fenceOwnsClaim and then runs the matching Unfenced statement inside that same transaction.
 * Hash lookups (sameQuick, sameContent) find candidate rows. groupExactContent gives matching rows
 * a group key, normalizeGroup re-settles states within a group, and the read queries list groups
 * and their members.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.FileDuplicateEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

@Dao
interface FileDuplicateDao {
    /**
     * Counts only file_duplicates rows, so media flagged PENDING solely on managed_files (which
     * pending also picks up) is not included.
     */
    @Query("SELECT COUNT(*) FROM file_duplicates WHERE state = 'PENDING'")
    suspend fun pendingCount(): Int

    // Fenced writes verify the task claim before touching the table.
    @Transaction
    suspend fun upsert(item: FileDuplicateEntity) {
        // The claim is checked inside this transaction, so the check and the write commit
        // together.
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertUnfenced(item)
    }

    /**
     * With REPLACE, a row clashing on a primary or unique key is removed and the new row is
     * inserted in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertUnfenced(item: FileDuplicateEntity)

    /**
     * Returns null when the media has no duplicate record.
     */
    @Query("SELECT * FROM file_duplicates WHERE mediaId = :mediaId")
    suspend fun get(mediaId: Long): FileDuplicateEntity?

    @Transaction
    suspend fun delete(mediaId: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteUnfenced(mediaId)
    }

    @Query("DELETE FROM file_duplicates WHERE mediaId = :mediaId")
    suspend fun deleteUnfenced(mediaId: Long)

    @Query(
        """
        SELECT * FROM file_duplicates
        WHERE kind = :kind AND quickSha256 = :quickHash AND quickSha256 <> ''
        """
    )
    /**
     * Matches on kind and quickSha256 alone, a wider net than sameContent; the non-empty guard
     * stops rows lacking a quick hash from matching an empty argument.
     */
    suspend fun sameQuick(kind: MediaKind, quickHash: String): List<FileDuplicateEntity>

    @Query(
        """
        SELECT * FROM file_duplicates
        WHERE kind = :kind
          AND quickSha256 = :quickHash
          AND contentSha256 = :contentHash
          AND quickSha256 <> ''
          AND contentSha256 <> ''
        """
    )
    /**
     * Both hashes must match and both must be non-empty, so rows missing either hash never match.
     */
    suspend fun sameContent(kind: MediaKind, quickHash: String, contentHash: String): List<FileDuplicateEntity>

    @Transaction
    suspend fun groupExactContent(
        kind: MediaKind,
        quickHash: String,
        contentHash: String,
        groupKey: String,
        preferredId: Long,
        now: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        groupExactContentUnfenced(kind, quickHash, contentHash, groupKey, preferredId, now)
    }

    /**
     * Overwrites every matching row's state, including MANUAL_DUPLICATE. For example, with
     * matching rows 5, 9 and 12 and preferredId 9, row 9 becomes PRESERVED and rows 5 and 12
     * become AUTO_DUPLICATE_NEEDS_REVIEW. If preferredId is not among the matches, every matching
     * row needs review.
     */
    @Query(
        """
        UPDATE file_duplicates
        SET duplicateGroupKey = :groupKey,
            state = CASE WHEN mediaId = :preferredId THEN 'PRESERVED' ELSE 'AUTO_DUPLICATE_NEEDS_REVIEW' END,
            updatedAt = :now
        WHERE kind = :kind
          AND quickSha256 = :quickHash
          AND contentSha256 = :contentHash
          AND quickSha256 <> ''
          AND contentSha256 <> ''
        """
    )
    suspend fun groupExactContentUnfenced(
        kind: MediaKind,
        quickHash: String,
        contentHash: String,
        groupKey: String,
        preferredId: Long,
        now: Long
    )

    @Transaction
    suspend fun normalizeGroup(
        groupKey: String,
        preferredId: Long,
        preferredState: DuplicateState,
        now: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        normalizeGroupUnfenced(groupKey, preferredId, preferredState, now)
    }

    /**
     * Existing review and manual marks survive; any other non-preferred state, such as an earlier
     * PRESERVED, is demoted. For example, with A PRESERVED, B MANUAL_DUPLICATE and C PENDING, and
     * B preferred as PRESERVED, B becomes PRESERVED and A and C become
     * AUTO_DUPLICATE_NEEDS_REVIEW.
     */
    @Query(
        """
        UPDATE file_duplicates
        SET state = CASE
                WHEN mediaId = :preferredId THEN :preferredState
                WHEN state IN ('AUTO_DUPLICATE_NEEDS_REVIEW', 'MANUAL_DUPLICATE') THEN state
                ELSE 'AUTO_DUPLICATE_NEEDS_REVIEW'
            END,
            updatedAt = :now
        WHERE duplicateGroupKey = :groupKey
        """
    )
    suspend fun normalizeGroupUnfenced(
        groupKey: String,
        preferredId: Long,
        preferredState: DuplicateState,
        now: Long
    )

    @Transaction
    suspend fun updateState(mediaId: Long, state: DuplicateState, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateStateUnfenced(mediaId, state, now)
    }

    @Query(
        """
        UPDATE file_duplicates
        SET state = :state,
            updatedAt = :now
        WHERE mediaId = :mediaId
        """
    )
    /**
     * An unknown mediaId changes no row.
     */
    suspend fun updateStateUnfenced(mediaId: Long, state: DuplicateState, now: Long)

    @Query(
        """
        SELECT * FROM file_duplicates
        WHERE duplicateGroupKey = :groupKey
          AND duplicateGroupKey <> ''
        ORDER BY createdAt ASC, mediaId ASC
        """
    )
    /**
     * Oldest first, with mediaId breaking ties for a stable order; an empty key returns no rows.
     */
    suspend fun groupMembers(groupKey: String): List<FileDuplicateEntity>

    @Query(
        """
        SELECT DISTINCT duplicateGroupKey FROM file_duplicates
        WHERE duplicateGroupKey <> ''
        ORDER BY duplicateGroupKey ASC
        """
    )
    /**
     * Lists each non-empty group key once, in ascending order.
     */
    suspend fun duplicateGroupKeys(): List<String>

    @Query("SELECT * FROM file_duplicates WHERE mediaId IN (:mediaIds)")
    suspend fun getByMediaIds(mediaIds: List<Long>): List<FileDuplicateEntity>

    @Query(
        """
        SELECT f.id, f.kind, f.originalPath, f.sha256
        FROM managed_files f
        LEFT JOIN file_duplicates d ON d.mediaId = f.id
        WHERE (f.duplicateState = 'PENDING' OR d.state = 'PENDING')
          AND f.kind IN ('TYPE_IMAGE', 'TYPE_RECEIPT', 'TYPE_VIDEO')
        ORDER BY f.createdAt ASC, f.id ASC
        LIMIT :limit
        """
    )
    /**
     * The LEFT JOIN keeps media that have no duplicate row, so a PENDING flag on either table
     * qualifies. Only image, receipt and video kinds are returned, oldest first and capped at
     * limit.
     */
    suspend fun pending(limit: Int): List<MediaFileEntity>

    // True while the given task still holds its claim on the queue.
    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM task_claims
            WHERE queue = :queue
              AND taskId = :taskId
              AND token = :token
              AND leaseUntil > :now
        )
        """
    )
    /**
     * The lease must still be strictly in the future, and queue, taskId and token must all match.
     */
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
