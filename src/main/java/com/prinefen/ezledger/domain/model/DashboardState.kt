/*
 * Holds a read-only snapshot of dashboard figures: file totals, per-kind counts, receipt counts by
 * status and pending counts for several processing steps. Every field has a default, so a bare
 * instance shows zeros and empty maps, except scanInProgress, which starts true.
 */
package com.prinefen.ezledger.domain.model

import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind

data class DashboardState(
    val totalFiles: Int = 0,
    val counts: Map<MediaKind, Int> = emptyMap(),
    val importedCounts: Map<MediaKind, Int> = emptyMap(),
    val recognizedReceipts: Int = 0,
    val detectedReceiptCandidates: Int = 0,
    val confirmedReceipts: Int = 0,
    val pendingConfirmation: Int = 0,
    val waitingAssociation: Int = 0,
    val availableReceipts: Int = 0,
    val duplicateHiddenReceipts: Int = 0,
    val duplicateReceipts: Int = 0,
    val completedAssociations: Int = 0,
    val pendingClassify: Int = 0,
    val pendingOcr: Int = 0,
    val pendingDocumentParse: Int = 0,
    val pendingSemanticAudit: Int = 0,
    val pendingAssociate: Int = 0,
    val pendingCloudAi: Int = 0,
    val pendingHistoricalCloudAi: Int = 0,
    val pendingSecondLayer: Int = 0,
    val secondLayerReady: Boolean = false,
    val scanInProgress: Boolean = true,
    val imageCategoryCounts: Map<ImageCategory, Int> = emptyMap(),
    val duplicatePending: Int = 0
) {
    /**
     * Recomputed on each read rather than stored, so copies stay consistent; for example, 3
     * pending confirmations and 2 waiting associations give 5.
     */
    val needsAttention: Int get() = pendingConfirmation + waitingAssociation
}
