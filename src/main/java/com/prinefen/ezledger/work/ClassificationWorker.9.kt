package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.rules.NearDuplicateRules

class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    // Searches burst-nearby and watermark-pair candidates first, then either the configured
    // time window or, when that is off, exact and global fingerprint candidates.
    private suspend fun findDuplicate(
        currentMediaId: Long,
        sourceCreatedAt: Long,
        visualHash: String,
        contentHash: String,
        currentIsScreenshot: Boolean,
        currentWatermarkLikely: Boolean,
        nearDuplicateRules: NearDuplicateRules,
        timeWindowEnabled: Boolean,
        timeWindowHours: Int,
        analysisDao: ImageAnalysisDao
    ): ImageAnalysisEntity? {
        val stageRules = nearDuplicateRules.validated()
        // Staged passes need a real creation time to center their windows, so they run only when
        // sourceCreatedAt is positive and the validated rules are enabled.
        if (stageRules.enabled && sourceCreatedAt > 0L) {
            // Seconds to ms on each side of the anchor; for example, 3 s gives a 3000 ms span
            // before and after sourceCreatedAt.
            val burstWindowMs = stageRules.burstWindowSeconds * 1000L
            val burstCandidates = analysisDao.findNearbyAnalyzed(
                excludeId = currentMediaId,
                startAt = sourceCreatedAt - burstWindowMs,
                endAt = sourceCreatedAt + burstWindowMs,
                anchorCreatedAt = sourceCreatedAt,
                limit = 96
            )
            // The first match returns at once, so a burst or watermark-pair hit wins over anything
            // a wider later pass could find.
            findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                allowBurst = true,
                allowWatermarkPair = true,
                candidates = burstCandidates
            )?.let { return it }

            // Minutes to ms; for example, 10 min gives 600,000 ms on each side.
            val watermarkWindowMs = stageRules.watermarkPairWindowMinutes * 60_000L
            val watermarkCandidates = analysisDao.findNearbyAnalyzed(
                excludeId = currentMediaId,
                startAt = sourceCreatedAt - watermarkWindowMs,
                endAt = sourceCreatedAt + watermarkWindowMs,
                anchorCreatedAt = sourceCreatedAt,
                limit = 180
            )
            // This wider pass sets only allowWatermarkPair, not allowBurst.
            findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                allowWatermarkPair = true,
                candidates = watermarkCandidates
            )?.let { return it }
        }

        if (timeWindowEnabled) {
            // Keeps the window between one hour and 8760 hours. The Long factors matter: 8760 h
            // gives 8760 * 3,600,000 = 31,536,000,000 ms, which exceeds Int range.
            val safeTimeWindowHours = timeWindowHours.coerceIn(1, 8760)
            val timeWindowMs = safeTimeWindowHours * 60L * 60L * 1000L
            val candidates = analysisDao.findNearbyAnalyzed(
                excludeId = currentMediaId,
                startAt = sourceCreatedAt - timeWindowMs,
                endAt = sourceCreatedAt + timeWindowMs,
                anchorCreatedAt = sourceCreatedAt,
                limit = 500
            )
            // When the time window is on, its result is final: exact and global fingerprint
            // lookups are never tried.
            return findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                candidates = candidates
            )
        } else {
            val exactCandidates = analysisDao.findExactFingerprintMatches(
                excludeId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                limit = 24
            )
            // Exact fingerprint matches are tried first. The global candidate search runs only
            // when this returns null.
            findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                candidates = exactCandidates
            )?.let { return it }

            val thresholdCandidates = analysisDao.findGlobalFingerprintCandidates(
                excludeId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                limit = 800
            )
            return findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                candidates = thresholdCandidates
            )
        }
    }

}
