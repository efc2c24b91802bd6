/*
 * Combines media, receipt, task, image and pipeline summaries into one DashboardState. Grouped
 * count rows become maps keyed by review state, image category or duplicate state. Scan and
 * readiness flags come from the latest scan session and from whether any first-pass counts exist.
 * Most other totals are copied through unchanged.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ScanStatus
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.domain.model.DashboardState

internal fun buildDashboardState(
    mediaSummary: Pair<Int, List<MediaKindProgress>>,
    receiptSummary: ReceiptDashboardSummary,
    tasks: DashboardTaskSummary,
    imageSummary: DashboardImageSummary,
    pipelineSummary: Pair<Int, ScanSessionEntity?>
): DashboardState {
    val (itemTotal, mediaRows) = mediaSummary
    // If a review state appears in two rows, associate keeps the later count. This map is read
    // only to test for any positive count.
    val receiptStateMap = receiptSummary.states.associate { it.reviewState to it.count }
    val imageCategoryMap = imageSummary.categories.associate { it.imageCategory to it.count }
    val duplicateStateMap = imageSummary.duplicates.associate { it.duplicateState to it.count }
    val (pendingSecondLayer, latestScan) = pipelineSummary
    // No scan session yet counts as a scan in progress
    val scanInProgress = latestScan == null || latestScan.status == ScanStatus.RUNNING
    // Any stored item, receipt state count or per-kind media count above zero is enough. For
    // example, itemTotal 0 with one media kind at importedCount 3 gives true.
    val firstPassReady = itemTotal > 0 || receiptStateMap.any { it.value > 0 } || mediaRows.any { it.totalCount > 0 || it.importedCount > 0 }
    // This is false only while a scan runs, or none exists, and no first-pass data exists yet. For
    // example, a null latestScan with all counts at zero gives false.
    val secondLayerReady = !scanInProgress || firstPassReady
    return DashboardState(
        totalFiles = itemTotal,
        counts = mediaRows.associate { it.kind to it.totalCount },
        importedCounts = mediaRows.associate { it.kind to it.importedCount },
        detectedReceiptCandidates = receiptSummary.available + receiptSummary.pendingManual + receiptSummary.duplicateHidden,
        recognizedReceipts = receiptSummary.available + receiptSummary.pendingManual + receiptSummary.duplicateHidden,
        confirmedReceipts = imageSummary.confirmed,
        pendingConfirmation = receiptSummary.pendingManual,
        waitingAssociation = receiptSummary.waiting,
        availableReceipts = receiptSummary.available,
        duplicateHiddenReceipts = receiptSummary.duplicateHidden,
        duplicateReceipts = receiptSummary.duplicateTotal,
        completedAssociations = receiptSummary.completed,
        pendingClassify = tasks.classify,
        pendingOcr = tasks.ocr,
        pendingDocumentParse = tasks.documentParse,
        pendingSemanticAudit = tasks.semanticAudit,
        pendingAssociate = tasks.associate,
        pendingCloudAi = tasks.cloudAi,
        pendingHistoricalCloudAi = tasks.historicalCloudAi,
        pendingSecondLayer = pendingSecondLayer,
        secondLayerReady = secondLayerReady,
        scanInProgress = scanInProgress,
        imageCategoryCounts = imageCategoryMap,
        duplicatePending = listOf(
            DuplicateState.PENDING_REVIEW,
            DuplicateState.PREFERRED,
            DuplicateState.KEEP,
            DuplicateState.DISCARDED
        ).sumOf { duplicateStateMap[it] ?: 0 }
    )
}
