package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.domain.ai.ImageFingerprintEngine
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import com.prinefen.ezledger.rules.NearDuplicateRules

class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    private data class WatermarkFirstGate(
        val confirmed: Boolean,
        val overlay: WatermarkOverlayOcrEngine.Result? = null
    )

    private companion object {

        // Picks the accepted candidate with the lowest score (content distance weighted double).
        private fun findDuplicateBestMatch(
            currentMediaId: Long,
            visualHash: String,
            contentHash: String,
            currentIsScreenshot: Boolean,
            rules: NearDuplicateRules,
            currentWatermarkLikely: Boolean,
            candidates: List<ImageAnalysisEntity>,
            allowBurstTolerance: Boolean = false,
            allowWatermarkTolerance: Boolean = false
        ): ImageAnalysisEntity? {
            // Skips the current image itself and rows with a blank content hash; returns null when
            // no candidate passes any rule.
            return candidates.asSequence()
                .filter { it.mediaId != currentMediaId && it.contentHash.isNotBlank() }
                .mapNotNull { existing ->
                    val fullDistance = ImageFingerprintEngine.hammingDistance(visualHash, existing.visualHash)
                    val contentDistance = ImageFingerprintEngine.hammingDistance(contentHash, existing.contentHash)
                    val existingIsScreenshot = existing.imageCategory == ImageCategory.SCREENSHOT
                    // A screenshot compared with a non-screenshot qualifies only through the
                    // combined bound below. Watermark and burst tolerances never apply to such a
                    // pair.
                    val crossScreenshotPhoto = currentIsScreenshot != existingIsScreenshot
                    // Either distance alone within its ordinary bound is enough.
                    val ordinaryDuplicate =
                        fullDistance <= rules.ordinaryFullHashMaxDistance ||
                            contentDistance <= rules.ordinaryContentHashMaxDistance ||
                            (
                                crossScreenshotPhoto &&
                                    contentDistance <= rules.screenshotCrossContentHashMaxDistance &&
                                    fullDistance <= rules.screenshotCrossFullHashMaxDistance
                                )
                    // Needs the caller's flag and either image marked watermark-likely, with both
                    // distances within bounds.
                    val watermarkDuplicate =
                        allowWatermarkTolerance &&
                            !crossScreenshotPhoto &&
                            (currentWatermarkLikely || existing.timestampWatermarkLikely) &&
                            contentDistance <= rules.watermarkContentHashMaxDistance &&
                            fullDistance <= rules.watermarkFullHashMaxDistance
                    val burstDuplicate =
                        allowBurstTolerance &&
                            !crossScreenshotPhoto &&
                            contentDistance <= rules.burstContentHashMaxDistance &&
                            fullDistance <= rules.burstFullHashMaxDistance
                    if (ordinaryDuplicate || watermarkDuplicate || burstDuplicate) {
                        // Lower is closer, with content distance counted twice: content 3 and full
                        // 5 score 3*2+5 = 11. On a tied score, minByOrNull keeps the earlier
                        // candidate.
                        existing to (contentDistance * 2 + fullDistance)
                    } else {
                        null
                    }
                }
                .minByOrNull { it.second }
                ?.first
        }

    }
}
