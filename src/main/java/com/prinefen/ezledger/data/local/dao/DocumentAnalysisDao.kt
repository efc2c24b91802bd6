/*
 * Room data access for document analysis rows. Its queries pick IDs for background work: parsing,
 * accounting suggestions, reclassification, manual-review policy and cloud AI. Its writes change
 * parse state, review flags, privacy, cloud AI fields and lock bits. Each write comes as an
 * Unfenced query plus a @Transaction wrapper. The wrapper hands fenceOwnsClaim to
 * TaskWriteFence.check and only then runs the Unfenced query, so the check and the write share one
 * transaction. The bitmask columns manualReviewReasonMask and userAiLocks are changed with SQL
 * bitwise OR and AND, so other bits are kept unless the query overwrites the whole column.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity

@Dao
interface DocumentAnalysisDao {
    // Ownership check handed to TaskWriteFence before every fenced write.
    @Query(
        """
            SELECT EXISTS(
                SELECT 1 FROM task_claims
                WHERE taskType = :taskType AND targetId = :targetId
                  AND ownerToken = :ownerToken AND claimEpoch = :claimEpoch
            )
            """
    )
    /**
     * Returns true only when a task_claims row matches all four values. A caller holding the right
     * token but an older claimEpoch, say 3 when the row holds 4, gets false.
     */
    suspend fun fenceOwnsClaim(taskType: String, targetId: Long, ownerToken: String, claimEpoch: Long): Boolean

    /**
     * Returns null when no row matches; LIMIT 1 keeps at most one row.
     */
    @Query("SELECT * FROM document_analysis WHERE mediaId = :mediaId LIMIT 1")
    suspend fun get(mediaId: Long): DocumentAnalysisEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertUnfenced(item: DocumentAnalysisEntity)

    /**
     * REPLACE makes SQLite delete a conflicting row and insert the new one. Every column therefore
     * takes the value in item, not the value in the old row.
     */
    @Transaction
    suspend fun upsert(item: DocumentAnalysisEntity) {
        // The ownership check runs before the insert and inside the same transaction, so the
        // insert follows only once check returns.
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertUnfenced(item)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllUnfenced(items: List<DocumentAnalysisEntity>)

    @Transaction
    suspend fun upsertAll(items: List<DocumentAnalysisEntity>) {
        // An empty list still goes through the check; Room then inserts nothing.
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertAllUnfenced(items)
    }

    /**
     * The LEFT JOIN keeps completed media items that have no analysis row yet. Their state reads
     * as NULL, so they count as pending. FAILED rows are offered again. The newest happened_at
     * comes first, up to 500 by default.
     */
    @Query(
        """
            SELECT m.id 
            FROM media_items m 
            LEFT JOIN document_analysis a ON m.id = a.media_item_id 
            WHERE m.status = 'COMPLETED'
              AND (a.text_parse_state IS NULL OR a.text_parse_state = 'PENDING' OR a.text_parse_state = 'FAILED')
            ORDER BY m.happened_at DESC 
            LIMIT :limit
            """
    )
    suspend fun pendingParseIds(limit: Int = 500): List<Long>

    /**
     * Selects parsed, matched rows where any of the four suggestion columns is an empty string. A
     * NULL in those columns does not satisfy = ''. The newest createdAt comes first.
     */
    @Query(
        """
            SELECT mediaItemId 
            FROM document_analysis 
            WHERE textParseState = 'PARSED' AND recordStatus = 'MATCHED'
            AND (assistantAccounting = '' OR quickbooksSuggestion = '' 
                 OR xeroSuggestion = '' OR zohoSuggestion = '')
            ORDER BY createdAt DESC LIMIT :limit
            """
    )
    suspend fun pendingAccountingIds(limit: Int = 500): List<Long>

    /**
     * Exact category match. With no ORDER BY, which rows come back when more than the limit match
     * is not fixed.
     */
    @Query("SELECT mediaItemId FROM document_analysis WHERE ledgerCategory = :category LIMIT :limit")
    suspend fun mediaIdsForCategory(category: String, limit: Int = 5000): List<Long>

    /**
     * A row qualifies by type, by category, or by rawModelJson lacking the extractionConfidence
     * key while holding one of two literal markers. It must also have no transaction date (0) and
     * no payment category code, and be PARSED or FAILED. No lock row in an applied, backup-applied
     * or manual-required state may exist for it.
     */
    @Query(
        """
            SELECT mediaItemId FROM document_analysis 
            WHERE (
                type = 'BUSINESS_RECEIPT' OR ledger_category = 'DOCUMENT' 
                OR (
                    rawModelJson NOT LIKE '%"extractionConfidence":%' ESCAPE '\'
                    AND (rawModelJson LIKE '%<供应商或客户>%' OR rawModelJson LIKE '%<银行名称简写>%')
                )
            )
            AND transactionDate = 0 
            AND paymentCategoryCode IS NULL
            AND (textParseState = 'PARSED' OR textParseState = 'FAILED')
            AND mediaItemId NOT IN (SELECT mediaItemId FROM media_review_operation_locks WHERE state IN ('APPLIED', 'BACKUP_APPLIED','MANUAL_REQUIRED'))
            LIMIT :limit
            """
    )
    suspend fun localBusinessReclassificationCandidates(limit: Int = 600): List<Long>

    /**
     * Touches only the row with that ID; a missing row changes nothing and raises no error.
     */
    @Query("UPDATE document_analysis SET textParseState = :state, updatedAt = :now WHERE mediaItemId = :mediaId")
    suspend fun updateParseStateUnfenced(mediaId: Long, state: TextParseState, now: Long)

    @Transaction
    suspend fun updateParseState(mediaId: Long, state: TextParseState, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateParseStateUnfenced(mediaId, state, now)
    }

    @Query(
        """
            UPDATE document_analysis
            SET assistantAccounting = :account,
                quickbooksSuggestion = :quickBooks,
                xeroSuggestion = :xero,
                zohoSuggestion = :zoho,
                updatedAt = :now
            WHERE mediaItemId = :mediaId
            """
    )
    suspend fun applyAccountingUnfenced(mediaId: Long, account: String, quickBooks: String, xero: String, zoho: String, now: Long)

    @Transaction
    suspend fun applyAccounting(mediaId: Long, account: String, quickBooks: String, xero: String, zoho: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        applyAccountingUnfenced(mediaId, account, quickBooks, xero, zoho, now)
    }

    /**
     * Flags rows dated at or after tomorrowStart and ORs futureMask into their existing reasons. A
     * mask of 0b0010 with futureMask 0b1000 becomes 0b1010. Rows that are already flagged are
     * skipped, so they do not gain the future bit. The method returns the number of rows changed.
     */
    @Query(
        """
                UPDATE document_analysis
                SET
                    requiresManualReview = 1,
                    manualReviewReasonMask = manualReviewReasonMask | :futureMask,
                    updatedAt = :now
                WHERE transactionDate >= :tomorrowStart
                  AND requiresManualReview = 0
                """,
    )
    suspend fun markFutureReceiptsManualUnfenced(tomorrowStart: Long, futureMask: Long, now: Long): Int

    @Transaction
    suspend fun markFutureReceiptsManual(tomorrowStart: Long, futureMask: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markFutureReceiptsManualUnfenced(tomorrowStart, futureMask, now)
    }

    /**
     * Parsed rows only, most recently updated first, 600 by default.
     */
    @Query(
        """
            SELECT mediaItemId FROM document_analysis
            WHERE textParseState = 'PARSED'
            ORDER BY updatedAt DESC LIMIT :limit
            """
    )
    suspend fun manualPolicyCandidateIds(limit: Int = 600): List<Long>

    /**
     * Unlike the OR in markFutureReceiptsManual, this replaces the whole reason mask with
     * reasonMask.
     */
    @Query(
        """
            UPDATE document_analysis
            SET requiresManualReview = :needsManual,
                manualReviewReasonMask = :reasonMask,
                updatedAt = :now
            WHERE mediaItemId = :mediaId
            """
    )
    suspend fun updateManualUnfenced(mediaId: Long, needsManual: Boolean, reasonMask: Long, now: Long)

    @Transaction
    suspend fun updateManual(mediaId: Long, needsManual: Boolean, reasonMask: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateManualUnfenced(mediaId, needsManual, reasonMask, now)
    }

    @Query("UPDATE document_analysis SET privacyLevel = :level, updatedAt = :now WHERE mediaItemId = :mediaId")
    suspend fun updatePrivacyLevelUnfenced(mediaId: Long, level: PrivacyLevel, now: Long)

    @Transaction
    suspend fun updatePrivacyLevel(mediaId: Long, level: PrivacyLevel, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updatePrivacyLevelUnfenced(mediaId, level, now)
    }

    /**
     * Clears the flag and every reason bit whatever their current values, and returns the number
     * of rows changed, which is 0 when no row exists.
     */
    @Query(
        """
            UPDATE document_analysis
            SET requiresManualReview = 0,
                manualReviewReasonMask = 0,
                updatedAt = :now
            WHERE mediaItemId = :mediaId
            """
    )
    suspend fun markReceiptHumanReviewedUnfenced(mediaId: Long, now: Long): Int

    @Transaction
    suspend fun markReceiptHumanReviewed(mediaId: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markReceiptHumanReviewedUnfenced(mediaId, now)
    }

    /**
     * The requiresManualReview = 1 guard makes the result 0 when the row was already clear, so
     * callers can tell whether anything changed.
     */
    @Query(
        """
            UPDATE document_analysis
            SET requiresManualReview = 0,
                manualReviewReasonMask = 0,
                updatedAt = :now
            WHERE mediaItemId = :mediaId AND requiresManualReview = 1
            """
    )
    suspend fun clearManualAfterAiReceiptValidationUnfenced(mediaId: Long, now: Long): Int

    @Transaction
    suspend fun clearManualAfterAiReceiptValidation(mediaId: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return clearManualAfterAiReceiptValidationUnfenced(mediaId, now)
    }

    /**
     * The state is stored as given; the query does no check on it.
     */
    @Query("UPDATE document_analysis SET aiAssociationReviewState = :state, updatedAt = :now WHERE mediaItemId = :mediaId")
    suspend fun updateAiAssociationReviewStateUnfenced(mediaId: Long, state: String, now: Long): Int

    @Transaction
    suspend fun updateAiAssociationReviewState(mediaId: Long, state: String, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return updateAiAssociationReviewStateUnfenced(mediaId, state, now)
    }

    /**
     * The oldest updatedAt comes first, so the rows waiting longest are handed out first, 100 by
     * default.
     */
    @Query(
        """
            SELECT mediaItemId FROM document_analysis
            WHERE cloudAiState = 'PENDING'
            ORDER BY updatedAt ASC LIMIT :limit
            """
    )
    suspend fun pendingCloudAiIds(limit: Int = 100): List<Long>

    @Query(
        """
            UPDATE document_analysis
            SET cloudAiState = :state,
                cloudAiModel = :model,
                cloudAiConfidence = :confidence,
                cloudAiRequestUid = :requestUid,
                cloudAiResultVersion = :resultVersion,
                cloudAiProcessedAt = :processedAt,
                cloudAiError = :error,
                updatedAt = :now
            WHERE mediaItemId = :mediaId
            """
    )
    suspend fun updateCloudStateUnfenced(
        mediaId: Long,
        state: CloudAiState,
        model: String,
        confidence: Int,
        requestUid: String,
        resultVersion: Int,
        processedAt: Long,
        error: String,
        now: Long,
    )

    /**
     * Defaults are empty strings and zeros, so a call giving only a state resets model,
     * confidence, request UID, result version, processed time and error. The value for now is
     * taken at call time.
     */
    @Transaction
    suspend fun updateCloudState(
        mediaId: Long,
        state: CloudAiState,
        model: String = "",
        confidence: Int = 0,
        requestUid: String = "",
        resultVersion: Int = 0,
        processedAt: Long = 0L,
        error: String = "",
        now: Long = System.currentTimeMillis(),
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateCloudStateUnfenced(mediaId, state, model, confidence, requestUid, resultVersion, processedAt, error, now)
    }

    /**
     * Resets the state and error only; model, confidence and the other cloud AI fields keep their
     * values.
     */
    @Query("UPDATE document_analysis SET cloudAiState = 'PENDING', cloudAiError = '', updatedAt = :now WHERE mediaItemId = :mediaId")
    suspend fun markCloudPendingUnfenced(mediaId: Long, now: Long)

    @Transaction
    suspend fun markCloudPending(mediaId: Long, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markCloudPendingUnfenced(mediaId, now)
    }

    /**
     * Resets only when no bit of typeLockMask is set in userAiLocks. With locks 0b0100 and mask
     * 0b0110, the AND gives 0b0100, so the row is skipped and 0 is returned.
     */
    @Query(
        """
            UPDATE document_analysis
            SET cloudAiState = 'PENDING',
                cloudAiError = '',
                updatedAt = :now
            WHERE mediaItemId = :mediaId AND (userAiLocks & :typeLockMask) = 0
            """
    )
    suspend fun resetAutoCloudForHistoricalReprocessUnfenced(mediaId: Long, typeLockMask: Long, now: Long): Int

    @Transaction
    suspend fun resetAutoCloudForHistoricalReprocess(
        mediaId: Long,
        typeLockMask: Long,
        now: Long = System.currentTimeMillis(),
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return resetAutoCloudForHistoricalReprocessUnfenced(mediaId, typeLockMask, now)
    }

    /**
     * OR only adds bits. Existing locks are never removed here, and adding the same locks again
     * leaves userAiLocks unchanged, though updatedAt still moves.
     */
    @Query("UPDATE document_analysis SET userAiLocks = userAiLocks | :locks, updatedAt = :now WHERE mediaItemId = :mediaId")
    suspend fun addUserAiLocksUnfenced(mediaId: Long, locks: Long, now: Long)

    @Transaction
    suspend fun addUserAiLocks(mediaId: Long, locks: Long, now: Long = System.currentTimeMillis()) {
        TaskWriteFence.check(::fenceOwnsClaim)
        addUserAiLocksUnfenced(mediaId, locks, now)
    }

    /**
     * Among flagged rows dated before futureCutoff, only the keepMask bits are kept, and the flag
     * stays 1 only if one of them remains. With keepMask 0b1000, mask 0b1010 becomes 0b1000 and
     * stays flagged, while 0b0010 becomes 0 and is cleared. SQLite evaluates both SET expressions
     * against the pre-update mask.
     */
    @Query(
        """
            UPDATE document_analysis
            SET requiresManualReview = ((manualReviewReasonMask & :keepMask) != 0),
                manualReviewReasonMask = manualReviewReasonMask & :keepMask,
                updatedAt = :now
            WHERE requiresManualReview = 1 AND transactionDate < :futureCutoff
            """
    )
    suspend fun clearLegacyReceiptSoftManualFlagsUnfenced(keepMask: Long, futureCutoff: Long, now: Long): Int

    @Transaction
    suspend fun clearLegacyReceiptSoftManualFlags(keepMask: Long, futureCutoff: Long, now: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return clearLegacyReceiptSoftManualFlagsUnfenced(keepMask, futureCutoff, now)
    }
}
