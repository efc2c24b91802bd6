/*
 * Queues receipt-association work for receipt sources captured near a given media item after that
 * item gains new evidence. It picks a center time for the item from EXIF, a parsed watermark, or
 * file and discovery timestamps. It then queries receipt sources within a symmetric window around
 * that time and filters them by AI lock, confirmed associations and existing ASSOCIATE tasks. Each
 * surviving receipt either gets its pending task promoted or a new task queued, with both outcomes
 * drawing on one shared budget. It returns the count of newly queued tasks and records metrics for
 * both outcomes.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.UserAiLock
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import com.prinefen.ezledger.work.WorkScheduler

internal suspend fun EzLedgerRepository.requeueNearbyReceiptAssociationsForEvidence(
    mediaId: Long,
    windowMs: Long? = null,
    onlyUnlinkedReceipts: Boolean,
    scheduleWorker: Boolean
): Int {
    val associationRules = EzLedgerRuleConfig.current().association
    // A null window falls back to the configured photo time window, so callers pass a value only
    // to override it.
    val effectiveWindowMs = windowMs ?: associationRules.photoTimeWindowMs
    val source = mediaDao.getById(mediaId) ?: return 0
    val metadata = fileMetadataDao.get(mediaId)
    val visionAnalysis = documentAnalysisDao.get(mediaId)
    val imageAnalysis = imageAnalysisDao.get(mediaId)
    val watermark = watermarkEvidenceDao.get(mediaId)
    // The watermark is parsed only when EXIF gives no positive time, because a positive EXIF time
    // is chosen first below anyway.
    val watermarkTakenAt = if (watermark != null && (metadata?.exifTakenAt ?: 0L) <= 0L) {
        WatermarkEvidenceParser.timestampMillis(
            WatermarkEvidenceParser.Evidence(
                watermark.dateText,
                watermark.timeText,
                watermark.locationText,
                rawText = watermark.rawText
            ),
            I18n.localeSettings().timeZoneId
        )
    } else {
        0L
    }
    // Takes the first positive timestamp in priority order, so zero or missing values fall through
    // to the next source; if none is positive the function reports zero requeued.
    val centerTime = sequenceOf(
        metadata?.exifTakenAt,
        watermarkTakenAt,
        source.sourceCreatedAt,
        metadata?.createdAt,
        metadata?.modifiedAt,
        source.discoveredAt
    )
        .filterNotNull()
        .firstOrNull { it > 0L }
        ?: return 0

    val requeueNow = System.currentTimeMillis()
    // Clamps the configured budget, so 0 becomes 1 and 50 becomes 32.
    val requeued = associationRules.maxReceiptRescanPerEvidenceChange.coerceIn(1, 32)
    // Unlinked mode fetches four times the budget, capped at 128, so a budget of 10 fetches 40
    // candidates and a budget of 32 fetches 128, leaving room for candidates the loop skips.
    val candidateLimit = if (onlyUnlinkedReceipts) {
        (requeued * 4).coerceAtMost(128)
    } else {
        requeued
    }
        val nearbySources = if (onlyUnlinkedReceipts) {
            mediaDao.findNearbyReceiptSourcesForCloudVisualEvidence(
                fromTime = centerTime - effectiveWindowMs,
                toTime = centerTime + effectiveWindowMs,
                centerTime = centerTime,
                excludeMediaId = mediaId,
                limit = candidateLimit
            )
        } else {
            mediaDao.findNearbyReceiptSourceCandidates(
                fromTime = centerTime - effectiveWindowMs,
                toTime = centerTime + effectiveWindowMs,
                centerTime = centerTime,
                excludeMediaId = mediaId,
                limit = candidateLimit
            )
        }
    val metricResource = "media=$mediaId"
    var requeuedCount = 0
    var coalescedCount = 0
    for (candidate in nearbySources) {
            // Promoted and newly queued receipts share the one budget.
            if (requeuedCount + coalescedCount >= requeued) break
            val candidateReceipt = receiptDao.getBySourceMediaId(candidate.id) ?: continue
            val candidateVisionAnalysis = documentAnalysisDao.get(candidate.id)
            // Skip receipts whose user AI lock mask has bit 8 set
            if (UserAiLock.has(candidateVisionAnalysis?.userAiLockMask ?: 0L, 8L)) continue
            val activeAssociations = associationDao.getForReceipt(candidateReceipt.id)
            // In unlinked mode, a receipt with any confirmed association is skipped.
            if (onlyUnlinkedReceipts && activeAssociations.any { it.status == AssociationStatus.CONFIRMED }) continue
            // In both modes, a receipt already confirmed against this media is skipped.
            if (activeAssociations.any { it.mediaId == mediaId && it.status == AssociationStatus.CONFIRMED }) continue
            // If an ASSOCIATE task is already active, its pending task is promoted rather than a
            // second one queued, and the receipt counts as coalesced.
            if (taskDao.activeCountForMedia(candidate.id, TaskType.ASSOCIATE) > 0) {
                taskDao.promotePendingManyPreservingRetry(
                    mediaIds = listOf(candidate.id),
                    type = TaskType.ASSOCIATE,
                    priority = 86,
                    now = requeueNow
                )
                coalescedCount += 1
                continue
            }
            taskDao.enqueue(
                listOf(
                    ProcessingTaskEntity(
                        mediaId = candidate.id,
                        taskType = TaskType.ASSOCIATE,
                        priority = 86,
                        createdAt = requeueNow,
                        updatedAt = requeueNow
                    )
                )
            )
            taskDao.requeue(candidate.id, TaskType.ASSOCIATE, priority = 86, now = requeueNow)
            requeuedCount += 1
        }
        if (coalescedCount > 0) {
            RuntimeMetrics.record(
                context,
                "watermark_business_evidence",
                "NEARBY_RECEIPTS_COALESCED",
                coalescedCount.toLong(),
                lastValue = metricResource
            )
        }
        // When nothing new was queued, the REQUEUED metric and worker scheduling are skipped, even
        // if some receipts were coalesced.
        if (requeuedCount <= 0) return requeuedCount
        RuntimeMetrics.record(
            context,
            "watermark_business_evidence",
            "NEARBY_RECEIPTS_REQUEUED",
            requeuedCount.toLong(),
            lastValue = metricResource
        )
        if (scheduleWorker) {
            // A scheduling failure is swallowed so the tasks already written and the returned
            // count stand.
            runCatching { WorkScheduler.enqueueAssociation(context) }
        }
        return requeuedCount
    }
