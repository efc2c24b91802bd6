package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlinx.coroutines.withTimeoutOrNull

class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /** Refreshes the EXIF data of a media item, recording a metric when it does not finish within 12 seconds. */
    private suspend fun refreshExifWithTimeout(repository: EzLedgerRepository, mediaId: Long) {
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, mediaId, "EXIF")
        // The block yields true so a finished refresh is told apart from a timeout, which cancels
        // the refresh and gives null, mapped to false. A timeout is only recorded, never rethrown.
        val completed = withTimeoutOrNull(12_000L) {
            repository.refreshMediaExifDate(mediaId)
            true
        } ?: false
        if (completed) {
            return
        }
        RuntimeMetrics.record(
            applicationContext,
            "classification_stage",
            "EXIF_TIMEOUT",
            1L,
            lastValue = "media=$mediaId;timeoutMs=12000"
        )
    }

    /** Updates receipt eligibility when the media looks like a non-receipt or already backs a receipt. */
    private suspend fun reconcileImportedClassification(
        repository: EzLedgerRepository,
        mediaId: Long,
        likelyNonReceipt: Boolean
    ) {
        val dao: ReceiptDao = repository.database.receiptDao()
        val ownsCanonicalReceipt = dao.getBySourceMediaId(mediaId) != null
        // Media that looks like a receipt and backs none needs no change.
        if (!likelyNonReceipt && !ownsCanonicalReceipt) {
            return
        }
        // When the media is both likely non-receipt and already backs a receipt, the non-receipt
        // reason is used.
        repository.reconcileReceiptEligibility(
            mediaId,
            if (likelyNonReceipt) "CLASSIFICATION_NON_RECEIPT" else "CLASSIFICATION_EXISTING_RECEIPT"
        )
    }
}
