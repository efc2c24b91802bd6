/*
 * Declares the Room access interface for media file rows: lookups by id or uri, candidate queries
 * used to match moved or duplicate sources, queue queries that return batches of ids, and many
 * state-changing writes. Each write that has a body runs TaskWriteFence.check with a reference to
 * fenceOwnsClaim and then passes its arguments, in the same order, to an abstract ...Unfenced
 * method declared near the end. Reads take no fence step. List queries have default limits that
 * callers may override.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

/**
 * Every fenced writer first passes [fenceOwnsClaim] to [TaskWriteFence.check] and only then
 * runs its matching `...Unfenced` variant.
 */
@Dao
interface MediaDao {
    /**
     * Has no body and calls no fence, so TaskWriteFence.check can invoke it through the
     * ::fenceOwnsClaim reference without looping back into a fenced method.
     */
    suspend fun fenceOwnsClaim(
        owner: String,
        taskId: Long,
        claimToken: String,
        generation: Long
    ): Boolean

    /**
     * Nullable return: a missing id gives null, and like every read here it skips the fence.
     */
    suspend fun getById(id: Long): MediaFileEntity?

    suspend fun getByUri(uri: String): MediaFileEntity?

    suspend fun insertIgnore(items: List<MediaFileEntity>): List<Long> {
        // Because check runs first, an exception thrown by it stops the insert before any row is
        // written; the id list comes straight from the unfenced insert.
        TaskWriteFence.check(::fenceOwnsClaim)
        return insertIgnoreUnfenced(items)
    }

    /**
     * Replaces the whole entity in one fenced call; the narrower writers below change only the
     * fields they take.
     */
    suspend fun update(item: MediaFileEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateUnfenced(item)
    }

    /**
     * Takes only id, localUri and sizeBytes, so the remaining columns are left to the unfenced
     * variant.
     */
    suspend fun updateMaterializedUri(id: Long, localUri: String, sizeBytes: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateMaterializedUriUnfenced(id, localUri, sizeBytes)
    }

    /**
     * A read with no fence step; limit defaults to 4, the same as confirmedMissingMoveCandidates,
     * while activePhysicalCandidates defaults to 3.
     */
    suspend fun sourceMoveCandidates(
        kind: MediaKind,
        sizeBytes: Long,
        displayName: String,
        sourceCreatedAt: Long,
        relativePath: String,
        excludeStableId: String,
        limit: Int = 4
    ): List<MediaFileEntity>

    /**
     * Takes the same match keys as sourceMoveCandidates except sourceCreatedAt.
     */
    suspend fun confirmedMissingMoveCandidates(
        kind: MediaKind,
        sizeBytes: Long,
        displayName: String,
        relativePath: String,
        excludeStableId: String,
        limit: Int = 4
    ): List<MediaFileEntity>

    /**
     * Has no excludeStableId parameter, unlike the two move-candidate queries above.
     */
    suspend fun activePhysicalCandidates(
        kind: MediaKind,
        sizeBytes: Long,
        displayName: String,
        relativePath: String,
        limit: Int = 3
    ): List<MediaFileEntity>

    /**
     * trackedByScan defaults to true only on this fenced form; refreshScannedSourceUnfenced has no
     * default, so a direct caller must pass it.
     */
    suspend fun refreshScannedSource(
        id: Long,
        sourceStableId: String,
        sourceUri: String,
        displayName: String,
        mimeType: String,
        kind: MediaKind,
        sizeBytes: Long,
        sourceCreatedAt: Long,
        relativePath: String,
        seenAt: Long,
        scanId: Long,
        trackedByScan: Boolean = true
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        refreshScannedSourceUnfenced(
            id, sourceStableId, sourceUri, displayName, mimeType, kind,
            sizeBytes, sourceCreatedAt, relativePath, seenAt, scanId, trackedByScan
        )
    }

    /**
     * The default now is System.currentTimeMillis(), evaluated on each call before the body runs,
     * so an omitted timestamp is taken just before the fence check.
     */
    suspend fun activateChangedSource(
        id: Long,
        sourceUri: String,
        sizeBytes: Long,
        now: Long = System.currentTimeMillis()
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        activateChangedSourceUnfenced(id, sourceUri, sizeBytes, now)
    }

    /**
     * Unlike activateChangedSource, now has no default here, so the caller always picks the
     * timestamp.
     */
    suspend fun markSnapshotOnly(id: Long, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markSnapshotOnlyUnfenced(id, now)
    }

    /**
     * Returns the Int from the unfenced variant unchanged; now defaults to the call time, as in
     * activateChangedSource.
     */
    suspend fun markSourceMissingById(id: Long, now: Long = System.currentTimeMillis()): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markSourceMissingByIdUnfenced(id, now)
    }

    /**
     * None of the three arguments has a default, so the scan id, the time and the generation start
     * all come from the caller.
     */
    suspend fun markUnseenMediaStoreSourcesMissing(
        scanId: Long,
        now: Long,
        generationStartedAt: Long
    ): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markUnseenMediaStoreSourcesMissingUnfenced(scanId, now, generationStartedAt)
    }

    /**
     * Returns ids only, with two separate caps that default to 3 and 500.
     */
    suspend fun staleMissingOrphanIds(
        scanId: Long,
        missingLimit: Int = 3,
        orphanLimit: Int = 500
    ): List<Long>

    /**
     * Returns nothing, unlike markDeletedByIds, which passes back the unfenced Int.
     */
    suspend fun deleteByIds(ids: List<Long>) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteByIdsUnfenced(ids)
    }

    /**
     * A read with no fence step; limit defaults to 100.
     */
    suspend fun appSyncCandidates(id: Long, limit: Int = 100): List<MediaFileEntity>

    /**
     * Media backing a receipt whose time (the receipt date, else the capture time) lies between
     * fromTime and toTime, nearest to centerTime first; NOT_RECEIPT receipts are left out.
     */
    suspend fun findNearbyReceiptSourceCandidates(
        fromTime: Long, toTime: Long, centerTime: Long, excludeMediaId: Long, limit: Int
    ): List<MediaFileEntity>

    /** As findNearbyReceiptSourceCandidates, for receipts still open (not COMPLETED). */
    suspend fun findNearbyReceiptSourcesForCloudVisualEvidence(
        fromTime: Long, toTime: Long, centerTime: Long, excludeMediaId: Long, limit: Int
    ): List<MediaFileEntity>

    /**
     * Rows whose uri is a copy under one of the two legacy public roots (uri prefixes) while their
     * own source lies elsewhere.
     */
    suspend fun legacyMaterializedSourceRows(rootAPrefix: String, rootBPrefix: String, limit: Int): List<MediaFileEntity>

    /** Rows the scanner took from the legacy backup folders under Documents, the app's own copies. */
    suspend fun generatedSourceRows(limit: Int): List<MediaFileEntity>

    /**
     * Returns a count rather than rows, so there is no limit parameter.
     */
    suspend fun generatedSourceCount(): Int

    /**
     * The id-batch queues from here down return ids only, and each default limit sets the batch
     * size: here 200, 120 for the next method.
     */
    suspend fun recognizedReceiptWithoutReceiptIds(id: Long, limit: Int = 200): List<Long>

    suspend fun receiptRescueOcrCandidateIds(id: Long, limit: Int = 120): List<Long>

    suspend fun importedManagedWithoutReceiptIds(limit: Int = 200): List<Long>

    /**
     * kinds is a list, so one read covers several kinds; the limit default of 240 matches the
     * session variant and pendingReceiptCandidateIds.
     */
    suspend fun pendingUnimportedIdsByKinds(
        kinds: List<MediaKind>,
        limit: Int = 240
    ): List<Long>

    /**
     * Same as pendingUnimportedIdsByKinds, with an added sessionId filter.
     */
    suspend fun pendingUnimportedIdsForSessionByKinds(
        sessionId: Long,
        kinds: List<MediaKind>,
        limit: Int = 240
    ): List<Long>

    suspend fun pendingReceiptCandidateIds(limit: Int = 240): List<Long>

    /**
     * Writes state, score, classifierVersion and ocrState through one fence check, so the five
     * fields move together or the write does not run.
     */
    suspend fun updateClassification(
        id: Long,
        state: CandidateState,
        score: Float,
        classifierVersion: Int,
        ocrState: OcrState
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateClassificationUnfenced(id, state, score, classifierVersion, ocrState)
    }

    /**
     * Sets an OCR state together with an accuracy, while updateOcrState further down sets the
     * state alone.
     */
    suspend fun updateOcrOutcome(
        id: Long,
        state: OcrState,
        accuracy: Int
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateOcrOutcomeUnfenced(id, state, accuracy)
    }

    /**
     * The single-id form and markImportedByIds each check the fence once per call, so a list of n
     * ids costs one check instead of n.
     */
    suspend fun markImported(id: Long, now: Long, sessionId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markImportedUnfenced(id, now, sessionId)
    }

    suspend fun markImportedByIds(ids: List<Long>, now: Long, sessionId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markImportedByIdsUnfenced(ids, now, sessionId)
    }

    /**
     * Takes only a sessionId; which rows count as pending is decided inside the unfenced variant.
     */
    suspend fun assignPendingImagesToImportSession(sessionId: Long): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return assignPendingImagesToImportSessionUnfenced(sessionId)
    }

    /**
     * A read with no fence step; limit defaults to 500, the largest default for a single limit
     * here.
     */
    suspend fun activeForFormatAudit(id: Long, limit: Int = 500): List<MediaFileEntity>

    /**
     * Returns the Int from the unfenced variant, while deleteByIds returns nothing.
     */
    suspend fun markDeletedByIds(ids: List<Long>): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        return markDeletedByIdsUnfenced(ids)
    }

    suspend fun importedImageIdsForExifBackfill(id: Long, limit: Int = 100): List<Long>

    suspend fun historicalImportedIdsBefore(
        id: Long,
        beforeMillis: Long,
        limit: Int = 400
    ): List<Long>

    suspend fun pendingImageIdsForSecondLayer(limit: Int = 96): List<Long>

    /**
     * Takes only the id; any other columns it sets are decided by the unfenced variant.
     */
    suspend fun markClassificationFailed(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markClassificationFailedUnfenced(id)
    }

    suspend fun updateOcrState(id: Long, state: OcrState) {
        TaskWriteFence.check(::fenceOwnsClaim)
        updateOcrStateUnfenced(id, state)
    }

    /**
     * Carries an accuracy but no score, unlike the two cloud markers below.
     */
    suspend fun markNotReceipt(id: Long, accuracy: Int) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markNotReceiptUnfenced(id, accuracy)
    }

    /**
     * markCloudReceipt and markCloudNonReceipt take the same id, score and accuracy; they differ
     * only in their delegate.
     */
    suspend fun markCloudReceipt(id: Long, score: Float, accuracy: Int) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markCloudReceiptUnfenced(id, score, accuracy)
    }

    suspend fun markCloudNonReceipt(
        id: Long,
        score: Float,
        accuracy: Int
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        markCloudNonReceiptUnfenced(id, score, accuracy)
    }

    /**
     * forceReceipt and forceReceiptManual both take only an id and reach different unfenced
     * delegates.
     */
    suspend fun forceReceipt(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        forceReceiptUnfenced(id)
    }

    suspend fun forceReceiptManual(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        forceReceiptManualUnfenced(id)
    }

    /**
     * Takes only the id; the columns it changes are set inside the unfenced variant.
     */
    suspend fun convertReceiptToImage(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        convertReceiptToImageUnfenced(id)
    }

    /**
     * The argument order must match replaceSourceUnfenced; several parameters are Strings, so
     * swapping two of them would still compile.
     */
    suspend fun replaceSource(
        id: Long,
        uri: String,
        sourceStableId: String,
        displayName: String,
        mimeType: String,
        sizeBytes: Long,
        sourceCreatedAt: Long
    ) {
        TaskWriteFence.check(::fenceOwnsClaim)
        replaceSourceUnfenced(id, uri, sourceStableId, displayName, mimeType, sizeBytes, sourceCreatedAt)
    }

    /**
     * Takes only the id; the soft-delete columns are set inside softDeleteUnfenced.
     */
    suspend fun softDelete(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        softDeleteUnfenced(id)
    }

    /**
     * From here on the ...Unfenced methods have no check of their own, so every fenced method
     * above must keep calling check before it reaches one of them.
     */
    suspend fun insertIgnoreUnfenced(items: List<MediaFileEntity>): List<Long>

    suspend fun updateUnfenced(item: MediaFileEntity)

    suspend fun updateMaterializedUriUnfenced(id: Long, localUri: String, sizeBytes: Long)

    /**
     * trackedByScan has no default here, unlike refreshScannedSource.
     */
    suspend fun refreshScannedSourceUnfenced(
        id: Long,
        sourceStableId: String,
        sourceUri: String,
        displayName: String,
        mimeType: String,
        kind: MediaKind,
        sizeBytes: Long,
        sourceCreatedAt: Long,
        relativePath: String,
        seenAt: Long,
        scanId: Long,
        trackedByScan: Boolean
    )

    /**
     * now has no default here, unlike activateChangedSource.
     */
    suspend fun activateChangedSourceUnfenced(id: Long, sourceUri: String, sizeBytes: Long, now: Long)

    suspend fun markSnapshotOnlyUnfenced(id: Long, now: Long)

    suspend fun markSourceMissingByIdUnfenced(id: Long, now: Long): Int

    suspend fun markUnseenMediaStoreSourcesMissingUnfenced(
        scanId: Long,
        now: Long,
        generationStartedAt: Long
    ): Int

    suspend fun deleteByIdsUnfenced(ids: List<Long>)

    suspend fun updateClassificationUnfenced(
        id: Long,
        state: CandidateState,
        score: Float,
        classifierVersion: Int,
        ocrState: OcrState
    )

    suspend fun updateOcrOutcomeUnfenced(id: Long, state: OcrState, accuracy: Int)

    suspend fun markImportedUnfenced(id: Long, now: Long, sessionId: Long): Int

    suspend fun markImportedByIdsUnfenced(ids: List<Long>, now: Long, sessionId: Long): Int

    suspend fun assignPendingImagesToImportSessionUnfenced(sessionId: Long): Int

    /**
     * Target of markDeletedByIds; its Int result is passed up unchanged.
     */
    suspend fun markDeletedByIdsUnfenced(ids: List<Long>): Int

    suspend fun markClassificationFailedUnfenced(id: Long)

    suspend fun updateOcrStateUnfenced(id: Long, state: OcrState)

    suspend fun markNotReceiptUnfenced(id: Long, accuracy: Int)

    suspend fun markCloudReceiptUnfenced(id: Long, score: Float, accuracy: Int)

    suspend fun markCloudNonReceiptUnfenced(id: Long, score: Float, accuracy: Int)

    suspend fun forceReceiptUnfenced(id: Long)

    suspend fun forceReceiptManualUnfenced(id: Long)

    suspend fun convertReceiptToImageUnfenced(id: Long)

    suspend fun replaceSourceUnfenced(
        id: Long,
        uri: String,
        sourceStableId: String,
        displayName: String,
        mimeType: String,
        sizeBytes: Long,
        sourceCreatedAt: Long
    )

    /**
     * Target of softDelete, which adds only the fence check before calling it.
     */
    suspend fun softDeleteUnfenced(id: Long)
}
