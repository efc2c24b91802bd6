package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import kotlinx.coroutines.withTimeoutOrNull

class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    // Runs the watermark overlay check that precedes semantic classification.
    private suspend fun inspectWatermarkBeforeSemanticClassification(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaUri: String?,
        visualPrior: Boolean,
        existingSource: String?,
        watermarkEngine: WatermarkOverlayOcrEngine?,
    ): WatermarkFirstGate {
        // Results sourced from USER or CLOUD_AI pass the gate without running the engine or
        // touching stored data.
        if (existingSource in setOf("USER", "CLOUD_AI")) {
            return WatermarkFirstGate(true)
        }
        val policy = EzLedgerRuleConfig.current().recognition.watermark
        // The engine runs only when the policy is enabled and there is either a visual prior or an
        // earlier LOCAL_SPATIAL_OCR result to recheck.
        if (!policy.enabled || (!visualPrior && existingSource != "LOCAL_SPATIAL_OCR")) {
            return WatermarkFirstGate(false)
        }
        PipelineWorkerHeartbeat.beat(
            applicationContext,
            javaClass.simpleName,
            mediaId,
            "WATERMARK_PREFLIGHT",
        )
        // Bounded at 12 seconds; a timeout and a null engine both yield a null overlay.
        val overlay = withTimeoutOrNull(12_000L) {
            watermarkEngine?.inspect(mediaUri, visualPrior, existingSource)
        }
        if (overlay?.confirmed == true) {
            RuntimeMetrics.record(
                context = applicationContext,
                metricKey = "watermark_spatial_ocr",
                dimension = "DETECTOR_CONFIRMED",
                count = 1,
                lastValue = "media=$mediaId;reason=${overlay.reason};confidence=${overlay.confidence}",
            )
            return WatermarkFirstGate(true, overlay)
        }
        // A LOCAL_SPATIAL_OCR result the engine did not confirm has its unverified evidence
        // discarded.
        if (existingSource == "LOCAL_SPATIAL_OCR") {
            repository.discardUnverifiedWatermarkEvidence(mediaId)
        }
        // Clear the stale watermark flag on the stored analysis.
        repository.database.imageAnalysisDao().get(mediaId)
            ?.takeIf { it.timestampWatermarkLikely }
            ?.let { previous ->
                repository.database.imageAnalysisDao().upsert(
                    previous.copy(
                        timestampWatermarkLikely = false,
                        updatedAt = System.currentTimeMillis(),
                    )
                )
            }
        // A null overlay is reported separately from an explicit rejection.
        RuntimeMetrics.record(
            context = applicationContext,
            metricKey = "watermark_preflight",
            dimension = if (overlay == null) "TIMEOUT_OR_NO_RESULT" else "REJECTED",
            count = 1,
            lastValue = "media=$mediaId;reason=${overlay?.reason.orEmpty()}",
        )
        return WatermarkFirstGate(false, overlay)
    }
}
