package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.domain.ai.ImageFingerprintEngine
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine

class ClassificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    // Handles a media item by its hidden watermark before semantic classification.
    // Returns true when the watermark path took over the item.
    private suspend fun handleWatermarkFirstCandidate(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaUri: String,
        displayName: String,
        sourceCreatedAt: Long,
        imported: Boolean,
        fingerprint: ImageFingerprintEngine.Fingerprint,
        taskPriority: Int,
        currentHasTypeLock: Boolean,
        visualPrior: Boolean,
        existingSource: String,
        screenshotHardGuard: Boolean,
        duplicateTimeWindowEnabled: Boolean,
        duplicateTimeWindowHours: Int,
        watermarkEngine: WatermarkOverlayOcrEngine,
        pipelineCoordinator: PipelineCoordinator
    ): Boolean {
        // With the screenshot guard set, the watermark is never inspected and the item goes to
        // semantic classification.
        if (screenshotHardGuard) return false
        val watermarkGate = inspectWatermarkBeforeSemanticClassification(
            repository,
            mediaId,
            mediaUri,
            visualPrior,
            existingSource,
            watermarkEngine
        )
        // An unconfirmed watermark leaves the item untouched for the regular path.
        if (!watermarkGate.confirmed) return false
        val needsFullOcr = persistWatermarkFirstClassification(
            repository,
            mediaId,
            mediaUri,
            displayName,
            sourceCreatedAt,
            fingerprint.visualHash,
            fingerprint.contentHash,
            fingerprint.qualityScore,
            taskPriority,
            imported,
            duplicateTimeWindowEnabled,
            duplicateTimeWindowHours,
            watermarkGate.overlay,
            System.currentTimeMillis()
        )
        // Non-imported items stop once the classification is stored, so EXIF refresh, pipeline
        // state and reconciliation run only for imported items; true still tells the caller the
        // item is handled.
        if (!imported) return true
        refreshExifWithTimeout(repository, mediaId)
        // The stored result decides the stage: OCR_PENDING when generic fields still need full
        // OCR, otherwise LOCAL_REVIEW_COMPLETE.
        pipelineCoordinator.refresh(
            mediaId,
            if (needsFullOcr) "OCR_PENDING" else "LOCAL_REVIEW_COMPLETE",
            if (needsFullOcr) {
                "confirmed watermark; generic field extraction pending"
            } else {
                "confirmed hidden watermark; fields inherit from original"
            }
        )
        // The flag is always true on this path.
        reconcileImportedClassification(
            repository = repository,
            mediaId = mediaId,
            likelyNonReceipt = true
        )
        return true
    }
}
