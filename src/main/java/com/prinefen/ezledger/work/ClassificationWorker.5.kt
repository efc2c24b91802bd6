package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkSpatialEvidencePolicy

/** Classifies media locally and enqueues OCR only for photos that deserve text parsing. */
class ClassificationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Stores a photo with a confirmed watermark overlay, resolves its duplicate group against the matching peer
     * and returns whether an OCR task was queued for it.
     */
    private suspend fun persistWatermarkFirstClassification(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaUri: String,
        displayName: String,
        sourceCreatedAt: Long,
        visualHash: String,
        contentHash: String,
        qualityScore: Int,
        taskPriority: Int,
        imported: Boolean,
        duplicateTimeWindowEnabled: Boolean,
        duplicateTimeWindowHours: Int,
        overlay: WatermarkOverlayOcrEngine.Result?,
        now: Long,
    ): Boolean {
        val db = repository.database
        val analysisDao = db.imageAnalysisDao()
        val mediaDao = db.mediaDao()
        val taskDao = db.processingTaskDao()
        val nearDuplicate = EzLedgerRuleConfig.current().classification.nearDuplicate
        val duplicate = findDuplicate(
            mediaId,
            sourceCreatedAt,
            visualHash,
            contentHash,
            false,
            true,
            nearDuplicate,
            duplicateTimeWindowEnabled,
            duplicateTimeWindowHours,
            analysisDao,
        )
        var groupKey = ""
        var currentState = DuplicateState.UNIQUE
        if (duplicate != null) {
            // The fallback key orders the two ids, so media 7 and 3 give "dup-3-7" whichever one
            // is processed first.
            groupKey = duplicate.duplicateGroupKey.ifBlank {
                "dup-${minOf(mediaId, duplicate.mediaId)}-${maxOf(mediaId, duplicate.mediaId)}"
            }
            val peerMedia = mediaDao.getById(duplicate.mediaId)
            val peerIsConfirmedWatermark = db.watermarkEvidenceDao().get(duplicate.mediaId) != null
            // A missing (non-positive) capture time sorts after every known one.
            val peerCreatedAt = peerMedia?.sourceCreatedAt?.takeIf { it > 0L } ?: Long.MAX_VALUE
            val currentCreatedAt = sourceCreatedAt.takeIf { it > 0L } ?: Long.MAX_VALUE
            // Current wins only if the peer is not KEEP and has confirmed watermark evidence; then
            // the earlier capture time wins, and a tie goes to the lower media id. For example,
            // with peer time unknown (MAX_VALUE) and current at 1000, current is PREFERRED.
            val currentPreferred = when {
                duplicate.duplicateState == DuplicateState.KEEP -> false
                !peerIsConfirmedWatermark -> false
                currentCreatedAt < peerCreatedAt -> true
                currentCreatedAt > peerCreatedAt -> false
                else -> mediaId < duplicate.mediaId
            }
            currentState = if (currentPreferred) DuplicateState.PREFERRED else DuplicateState.DISCARDED
            // The peer always takes the opposite role, except that a KEEP peer stays KEEP while
            // current is DISCARDED.
            val peerState = if (currentPreferred) {
                DuplicateState.DISCARDED
            } else if (duplicate.duplicateState == DuplicateState.KEEP) {
                DuplicateState.KEEP
            } else {
                DuplicateState.PREFERRED
            }
            analysisDao.updateDuplicateGroup(duplicate.mediaId, groupKey, peerState, now)
        }
        analysisDao.upsert(
            ImageAnalysisEntity(
                mediaId,
                ImageCategory.PHOTO,
                visualHash,
                contentHash,
                groupKey,
                currentState,
                true,
                qualityScore,
                now,
            ),
        )
        if (overlay != null && overlay.confirmed) {
            repository.applyWatermarkBusinessEvidence(
                mediaId,
                overlay.rawText,
                true,
                overlay.confidence,
                overlay.reason,
            )
        }
        // Evidence is read after the overlay may have been applied, so an overlay confirmed here
        // counts.
        val watermarkEvidenceExists = db.watermarkEvidenceDao().get(mediaId) != null
        if (WatermarkSpatialEvidencePolicy.shouldClearAutomaticOverride(watermarkEvidenceExists)) {
            db.materialAttributeDao().clearAutoMaterialTypeOverride(mediaId, now)
        }
        // Any receipt from this media is marked NOT_RECEIPT, and the update is skipped when it
        // already is.
        db.receiptDao().getBySourceMediaId(mediaId)
            ?.takeIf { it.reviewState != ReviewState.NOT_RECEIPT }
            ?.let { receipt ->
                db.receiptDao().updateReviewState(receipt.id, ReviewState.NOT_RECEIPT, now)
            }
        val currentDocument = db.documentAnalysisDao().get(mediaId)
        val baseDocument = currentDocument ?: DocumentAnalysisEntity(mediaId = mediaId, updatedAt = now)
        // Text parsing and OCR use the same rule: only imported media that did not lose its
        // duplicate group.
        val needsTextParse = imported && currentState != DuplicateState.DISCARDED
        // Confidence never drops below what was stored. With no overlay it is at least 80, so a
        // stored 90 and an overlay of 70 keep 90.
        db.documentAnalysisDao().upsert(
            baseDocument.copy(
                textParseState = if (needsTextParse) TextParseState.PENDING else TextParseState.NOT_REQUIRED,
                documentType = DocumentType.PERSONAL_PHOTO,
                manualOverride = false,
                manualOverrideAt = 0L,
                contentType = ContentType.PHOTO,
                contentSubtype = "PHOTO_WATERMARKED",
                classificationSource = ClassificationSource.LOCAL_RULE,
                classificationConfidence = maxOf(
                    currentDocument?.classificationConfidence ?: 0,
                    overlay?.confidence ?: 80,
                ),
                updatedAt = now,
            ),
        )
        val shouldRunOcr = imported && currentState != DuplicateState.DISCARDED
        mediaDao.updateClassification(
            mediaId,
            CandidateState.LIKELY_NON_RECEIPT,
            0.99f,
            32,
            if (shouldRunOcr) OcrState.PENDING else OcrState.NOT_REQUIRED,
        )
        // A discarded copy is detached only after its analysis, document and classification rows
        // are written.
        if (currentState == DuplicateState.DISCARDED) {
            repository.detachHiddenMedia(listOf(mediaId))
        }
        if (shouldRunOcr) {
            // Priority is clamped to 45..49, so 60 becomes 49 and 10 becomes 45.
            val priority = maxOf(45, minOf(taskPriority, 49))
            taskDao.enqueue(
                listOf(
                    ProcessingTaskEntity(
                        mediaId = mediaId,
                        taskType = TaskType.OCR,
                        priority = priority,
                        createdAt = now,
                        updatedAt = now,
                    ),
                ),
            )
            taskDao.requeue(mediaId, TaskType.OCR, priority, now)
        }
        if (imported) {
            repository.syncDerivedDuplicateMaterialAttributes(mediaId)
        }
        RuntimeMetrics.record(
            context = applicationContext,
            metricKey = "watermark_preflight",
            dimension = "CONFIRMED_FIRST",
            count = 1L,
            lastValue = "media=$mediaId;file=$displayName;dup=${currentState.name}",
        )
        // True only when an OCR task was enqueued, which never happens for a DISCARDED or
        // non-imported photo.
        return shouldRunOcr
    }
}
