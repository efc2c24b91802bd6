/*
 * Builds a deferred coroutine block that, once run, filters cloud-flagged noise values out of
 * stored watermark evidence, writes the changed row back, records a metric, and yields the size of
 * the flagged set, or 0 when any step finds nothing to do.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.auth.CloudJevDecisionLayer
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

import kotlinx.coroutines.CoroutineScope

/**
 * Removes tokens that the cloud decision labels as noise with high confidence from the
 * media's watermark evidence and returns how many distinct values were dropped.
 */
internal fun EzLedgerRepository.jevWatermarkReviewBlock(
    decision: CloudJevDecisionLayer,
    mediaId: Long,
): suspend CoroutineScope.() -> Int = {
    if (!decision.used || decision.watermarkLabels.isEmpty()) {
        0
    } else {
        val evidenceDao = database.watermarkEvidenceDao()
        val current = evidenceDao.getAny(mediaId)
        // Evidence whose source is USER, in any letter case, is left untouched and the block
        // returns 0.
        if (current == null || current.source.equals("USER", ignoreCase = true)) {
            0
        } else {
            val cloudFalse = decision.watermarkLabels
                .filter {
                    // Only labels at confidence 80 or above with one of these classifications
                    // count, and their values are compared trimmed and lowercased.
                    it.confidence >= 80 &&
                        it.classification in setOf(
                            "OCR_ARTIFACT",
                            "RELATIVE_DATE_NOISE",
                            "GENERIC_FIELD",
                            "GENERIC_UI_TEXT",
                            "INVALID",
                        )
                }
                .map { it.value.trim().lowercase() }
                .filter { it.isNotBlank() }
                .toSet()
            if (cloudFalse.isEmpty()) {
                0
            } else {
                val before = current.normalizedTokens.split('|')
                    .asSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .toList()
                val kept = before
                    .filter { token ->
                        val value = token.substringAfter("::", token).trim().lowercase()
                        value !in cloudFalse
                    }
                    .distinct()
                val afterTokens = kept.joinToString("|")
                // The write is skipped only when the rejoined string equals the stored one
                // exactly, so trimming or deduplication alone also counts as a change.
                if (afterTokens == current.normalizedTokens) {
                    0
                } else {
                    val updatedSearch = kept
                        .map { token -> token.substringAfter("::", token).trim() }
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                        .lowercase()
                    val updated = current.copy(
                        normalizedTokens = afterTokens,
                        normalizedSearchText = updatedSearch,
                        confidence = maxOf(current.confidence, decision.watermarkLabels.maxOfOrNull { it.confidence } ?: current.confidence),
                        updatedAt = System.currentTimeMillis(),
                    )
                    evidenceDao.upsert(updated)
                    RuntimeMetrics.record(
                        context,
                        metricKey = "jev_watermark_review",
                        dimension = "TOKENS_DROPPED",
                        count = cloudFalse.size.toLong(),
                        lastValue = cloudFalse.take(6).joinToString(","),
                    )
                    cloudFalse.size
                }
            }
        }
    }
}
