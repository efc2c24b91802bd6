/*
 * Runs as a Hilt-built coroutine worker that wraps image fingerprinting and receipt classification
 * in time limits. Each private helper first records a heartbeat tagged with the worker's class
 * name, the media id and a stage label ("FINGERPRINT" or "CLASSIFIER"). It then runs its engine
 * call under withTimeoutOrNull and turns a null result, including a timeout, into an
 * IllegalStateException with a fixed message. Both limits come from the private companion object.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.repository.BillRepository
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.domain.ai.ImageFingerprintEngine
import com.prinefen.ezledger.domain.ai.QuickReceiptClassifier
import com.prinefen.ezledger.domain.model.ClassificationResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 后台识别任务。
 */
@HiltWorker
class ClassificationWorker @AssistedInject constructor(
    @ApplicationContext private val context: Context,
    @Assisted params: WorkerParameters,
    private val repository: BillRepository,
    private val imageClassifier: QuickReceiptClassifier,
    private val imageFingerprintEngine: ImageFingerprintEngine
) : CoroutineWorker(context, params) {

    // Records a heartbeat, then fingerprints the image; fails if it does not finish in time.
    private suspend fun fingerprintWithTimeout(
        engine: ImageFingerprintEngine,
        mediaId: Long,
        contentUri: String,
        displayName: String,
        sizeBytes: Long
    ): ImageFingerprintEngine.Fingerprint {
        // The heartbeat is written before the timed call, so it is recorded even when the
        // fingerprint step then times out.
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, mediaId, "FINGERPRINT")
        // Cancellation is cooperative, so the 20,000 ms limit only stops compute at a suspension
        // point.
        val fingerprint = withTimeoutOrNull(CLASSIFICATION_FINGERPRINT_TIMEOUT_MS) {
            engine.compute(contentUri, displayName, sizeBytes)
        } ?: throw IllegalStateException("classification_fingerprint_timeout")
        return fingerprint
    }

    // Records a heartbeat, then runs the classifier; fails if it does not finish in time.
    private suspend fun classifyWithTimeout(
        classifier: QuickReceiptClassifier,
        mediaId: Long,
        contentUri: String
    ): ClassificationResult {
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, mediaId, "CLASSIFIER")
        // The same pattern is used here with a 50,000 ms limit, so callers get either a result or
        // an exception, never null.
        return withTimeoutOrNull(CLASSIFICATION_MODEL_TIMEOUT_MS) {
            classifier.classifyUncertain(contentUri)
        } ?: throw IllegalStateException("classification_model_timeout")
    }

    private companion object {
        /**
         * Both values are milliseconds: 20 s for fingerprinting and 50 s for the model.
         */
        private const val CLASSIFICATION_FINGERPRINT_TIMEOUT_MS = 20_000L
        private const val CLASSIFICATION_MODEL_TIMEOUT_MS = 50_000L
    }
}
