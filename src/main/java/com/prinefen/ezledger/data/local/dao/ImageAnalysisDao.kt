/*
 * Stores and queries per-media image analysis rows in a Room DAO, including duplicate-group keys
 * and states, content and visual fingerprints, and category counts. Reads look up single rows,
 * find capture-time neighbours, match fingerprints, and list duplicate groups. Most writes come in
 * pairs: a @Transaction wrapper passes fenceOwnsClaim to TaskWriteFence.check and then runs the
 * matching "Unfenced" query, so the claim check and the write happen in one transaction. The
 * group-level updates all select rows by duplicateClusterKey, and each one also stamps
 * analyzedAtMillis with the caller's now.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.data.local.DuplicateRepairRow
import com.prinefen.ezledger.data.local.DuplicateStateCount
import com.prinefen.ezledger.data.local.ImageCategoryCount
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ImageAnalysisDao {
    @Query("SELECT * FROM image_analysis WHERE mediaId = :mediaId LIMIT 1")
    suspend fun get(mediaId: Long): ImageAnalysisEntity?

    // True while the task's claim token is still held by the caller.
    @Query("SELECT EXISTS(SELECT 1 FROM sync_queue WHERE id = :taskId AND queue = :queue AND claimToken = :token AND claimExpiresAtMillis > :now)")
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    /**
     * The claim check and the replace-insert share one Room transaction, so the claim is checked
     * against the same database state the write lands in; upsertUnfenced skips that check.
     */
    @Transaction suspend fun upsert(item: ImageAnalysisEntity) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        upsertUnfenced(item)
    }

    /**
     * With REPLACE, a conflicting row is deleted and then inserted again, so every column takes
     * its value from item and nothing from the old row survives.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertUnfenced(item: ImageAnalysisEntity)

    @Transaction suspend fun upsertAll(items: List<ImageAnalysisEntity>) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        upsertAllUnfenced(items)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAllUnfenced(items: List<ImageAnalysisEntity>)

    /**
     * Ids that have no analysis row are simply missing from the result, and the order is
     * unspecified because there is no ORDER BY.
     */
    @Query("SELECT * FROM image_analysis WHERE mediaId IN (:mediaIds)")
    suspend fun getByMediaIds(mediaIds: List<Long>): List<ImageAnalysisEntity>

    @Query(
        """
        SELECT * FROM image_analysis
        WHERE mediaId != :excludeMediaId AND capturedAtMillis BETWEEN :fromTime AND :toTime
            AND isVideo = 0 AND isScreenshot = 0
        ORDER BY ABS(capturedAtMillis - :centerTime) ASC
        LIMIT :limit
    """
    )
    /**
     * BETWEEN includes both ends, and videos and screenshots are excluded. Rows are sorted by
     * distance from centerTime: with centerTime 1000, a row at 900 (distance 100) comes before one
     * at 1200 (distance 200).
     */
    suspend fun findNearbyAnalyzed(
        excludeMediaId: Long, fromTime: Long, toTime: Long, centerTime: Long, limit: Int
    ): List<ImageAnalysisEntity>

    @Query(
        """
        SELECT ia.* FROM image_analysis ia
        INNER JOIN local_media lm ON lm.id = ia.mediaId
        WHERE ia.mediaId != :excludeMediaId
            AND ia.contentHash != ''
            AND (ia.visualHash = :visualHash OR ia.contentHash = :contentHash)
            AND NOT EXISTS (
                SELECT 1 FROM review_item ri
                WHERE ri.mediaId = ia.mediaId AND ri.action = 'KEEP'
                    AND ri.ruleSnapshotJson LIKE '%"duplicateCleanup":"not_duplicate"%'
            )
        LIMIT :limit
    """
    )
    /**
     * The inner join drops analysis rows whose media no longer exists in local_media. A row
     * matches if either hash is equal, but only when its contentHash is non-empty. Media that the
     * user kept with a not_duplicate rule snapshot is skipped, found by a substring match on the
     * JSON text.
     */
    suspend fun findExactFingerprintMatches(
        excludeMediaId: Long, visualHash: String, contentHash: String, limit: Int = 24
    ): List<ImageAnalysisEntity>

    @Query(
        """
        SELECT ia.* FROM image_analysis ia
        INNER JOIN local_media lm ON lm.id = ia.mediaId
        WHERE ia.mediaId != :excludeMediaId AND ia.isVideo = 0
            AND ia.contentHash != ''
            AND (ia.visualHash = :visualHash OR ia.contentHash = :contentHash)
        ORDER BY CASE WHEN ia.visualHash = :visualHash THEN 0 ELSE 1 END, lm.dateTakenMillis ASC
        LIMIT :limit
    """
    )
    /**
     * Unlike findExactFingerprintMatches, this skips videos and does not apply the user's
     * not_duplicate exclusion. Visual-hash matches come first, then the oldest dateTakenMillis, so
     * a content-only match is listed only after every visual match.
     */
    suspend fun findGlobalFingerprintCandidates(
        excludeMediaId: Long, visualHash: String, contentHash: String, limit: Int = 800
    ): List<ImageAnalysisEntity>

    @Query(
        """
        SELECT ri.mediaId FROM review_item ri
        LEFT JOIN image_analysis ia ON ia.mediaId = ri.mediaId
        WHERE ri.mediaId != :excludeMediaId AND ri.action = 'KEEP'
            AND ri.ruleSnapshotJson LIKE '%"duplicateCleanup":"not_duplicate"%'
            AND (:sizeBytes <= 0 OR ri.sizeBytes <= 0 OR ri.sizeBytes = :sizeBytes)
            AND ((ia.mediaId IS NOT NULL AND ia.contentHash != '' AND ia.contentHash = :contentHash)
                OR ((ia.mediaId IS NULL OR ia.visualHash = '') AND ri.visualHash != '' AND ri.visualHash = :visualHash)
                OR ((ia.mediaId IS NULL OR ia.contentHash = '') AND ri.contentHash != '' AND ri.contentHash = :contentHash))
        LIMIT 1
    """
    )
    /**
     * Returns the mediaId of one kept not_duplicate review item whose fingerprint matches, or
     * null. The size filter applies only when both sizes are positive: sizeBytes 0 lets any size
     * through. The analysis row's contentHash wins whenever it is non-empty. If the analysis row
     * is missing, or its own hash is empty, the hashes stored on the review item are compared
     * instead.
     */
    suspend fun userExcludedFingerprintSource(
        excludeMediaId: Long, sizeBytes: Long, visualHash: String, contentHash: String
    ): Long?

    @Query(
        """
        SELECT * FROM image_analysis
        WHERE isScreenshot = 0
            AND (duplicateClusterKey != '' OR duplicateState != 'NONE' OR nearDuplicateClusterKey != '')
        ORDER BY duplicateClusterKey DESC, nearDuplicateClusterKey DESC, mediaId ASC
        LIMIT :limit
    """
    )
    /**
     * A row qualifies if it has any duplicate marker. Sorting the keys DESC puts non-empty keys
     * before empty ones and keeps rows with the same key together, and mediaId breaks ties so the
     * order is stable.
     */
    suspend fun rowsForNearDuplicateRepair(limit: Int): List<DuplicateRepairRow>

    @Query("SELECT * FROM image_analysis WHERE isScreenshot = 0")
    suspend fun findAllAnalyzedForDuplicate(): List<ImageAnalysisEntity>

    /**
     * Room re-emits the list whenever image_analysis changes, with the largest category first.
     */
    @Query("SELECT category, COUNT(*) AS count FROM image_analysis GROUP BY category ORDER BY count DESC")
    fun observeCategoryCounts(): Flow<List<ImageCategoryCount>>

    @Query("SELECT duplicateState, COUNT(*) AS count FROM image_analysis GROUP BY duplicateState ORDER BY count DESC")
    fun observeDuplicateStateCounts(): Flow<List<DuplicateStateCount>>

    /**
     * Members whose state is NONE are left out even if they still carry groupKey.
     */
    @Query("SELECT * FROM image_analysis WHERE mediaId IN (SELECT mediaId FROM image_analysis WHERE duplicateClusterKey = :groupKey AND duplicateState != 'NONE')")
    suspend fun groupMembers(groupKey: String): List<ImageAnalysisEntity>

    /**
     * A key is listed only if at least one member holding it is in a state other than NONE.
     */
    @Query("SELECT DISTINCT duplicateClusterKey FROM image_analysis WHERE duplicateClusterKey != '' AND duplicateState != 'NONE'")
    suspend fun duplicateGroupKeys(): List<String>

    /**
     * If no row has this mediaId, nothing is updated and no error is raised.
     */
    @Query("UPDATE image_analysis SET category = :category, analyzedAtMillis = :now WHERE mediaId = :mediaId")
    suspend fun updateCategoryUnfenced(mediaId: Long, category: ImageCategory, now: Long)

    @Transaction
    suspend fun updateCategory(mediaId: Long, category: ImageCategory, now: Long) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        updateCategoryUnfenced(mediaId, category, now)
    }

    @Query("UPDATE image_analysis SET duplicateState = :state, analyzedAtMillis = :now WHERE mediaId = :mediaId")
    suspend fun updateDuplicateStateUnfenced(mediaId: Long, state: DuplicateState, now: Long)

    @Transaction
    suspend fun updateDuplicateState(mediaId: Long, state: DuplicateState, now: Long) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        updateDuplicateStateUnfenced(mediaId, state, now)
    }

    @Query(
        """
        UPDATE image_analysis SET duplicateClusterKey = :groupKey, duplicateState = :state, nearDuplicateClusterKey = '',
            analyzedAtMillis = :now
        WHERE mediaId = :mediaId
    """
    )
    /**
     * Also clears nearDuplicateClusterKey, and unlike updateDuplicateGroupUnfenced it has no
     * isVideo filter, so video rows are updated as well.
     */
    suspend fun repairDuplicateAssignmentUnfenced(mediaId: Long, groupKey: String, state: DuplicateState, now: Long)

    @Query(
        """
        UPDATE image_analysis SET duplicateClusterKey = :groupKey, duplicateState = :state, analyzedAtMillis = :now
        WHERE mediaId = :mediaId AND isVideo = 0
    """
    )
    /**
     * For a video row, isVideo = 0 makes this update touch nothing.
     */
    suspend fun updateDuplicateGroupUnfenced(mediaId: Long, groupKey: String, state: DuplicateState, now: Long)

    @Transaction
    suspend fun updateDuplicateGroup(mediaId: Long, groupKey: String, state: DuplicateState, now: Long) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        updateDuplicateGroupUnfenced(mediaId, groupKey, state, now)
    }

    @Query(
        """
        UPDATE image_analysis SET duplicateClusterKey = '', duplicateState = :state, analyzedAtMillis = :now
        WHERE duplicateClusterKey = :groupKey AND mediaId != :keepMediaId
    """
    )
    /**
     * Every other member loses the key, so it drops out of groupMembers and duplicateGroupKeys for
     * this group. The keepMediaId row keeps both its key and its state.
     */
    suspend fun updateOtherGroupMembersUnfenced(groupKey: String, keepMediaId: Long, state: DuplicateState, now: Long)

    @Transaction
    suspend fun updateOtherGroupMembers(groupKey: String, keepMediaId: Long, state: DuplicateState, now: Long) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        updateOtherGroupMembersUnfenced(groupKey, keepMediaId, state, now)
    }

    /**
     * Every row holding the key gets the same state, including members that are currently NONE.
     */
    @Query("UPDATE image_analysis SET duplicateState = :state, analyzedAtMillis = :now WHERE duplicateClusterKey = :groupKey")
    suspend fun updateWholeGroupUnfenced(groupKey: String, state: DuplicateState, now: Long)

    @Transaction
    suspend fun updateWholeGroup(groupKey: String, state: DuplicateState, now: Long) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        updateWholeGroupUnfenced(groupKey, state, now)
    }

    /**
     * Example: if group g holds ids 1, 2 and 3 and preferredId is 2, then id 2 takes
     * preferredState, and ids 1 and 3 become DUPLICATE_CANDIDATE, whatever state they had before.
     */
    @Transaction
    suspend fun normalizeGroup(groupKey: String, preferredId: Long, preferredState: DuplicateState, now: Long) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        normalizeGroupUnfenced(groupKey, preferredId, preferredState, now)
    }

    // The preferred member takes the preferred state, every other member of the group becomes a candidate.
    @Query(
        """
        UPDATE image_analysis
        SET duplicateState = CASE WHEN mediaId = :preferredId THEN :preferredState ELSE 'DUPLICATE_CANDIDATE' END,
            analyzedAtMillis = :now
        WHERE duplicateClusterKey = :groupKey
    """
    )
    /**
     * One UPDATE statement sets every member's state at once, so no reader sees the group half
     * normalized.
     */
    suspend fun normalizeGroupUnfenced(groupKey: String, preferredId: Long, preferredState: DuplicateState, now: Long)
}
