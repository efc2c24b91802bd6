/*
 * Divides each cloud AI batch between ordinary and historical items. Ordinary staging draws on a
 * fixed pool of 32, and any primary local backlog cuts ordinary claims to one and historical
 * claims to zero. The historical limit takes the ordinary count already claimed, so ordinary
 * claiming comes first.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind

import kotlin.ranges.coerceAtLeast

object CloudAiQueueFairnessPolicy {
    private const val ORDINARY_CAPACITY: Int = 32

    /**
     * Negative inputs count as zero and the result never drops below zero, e.g. 10 active and 5
     * running leave 17.
     */
    fun ordinaryStagingCapacity(ordinaryActive: Int, historicalLiveRunning: Int): Int {
        return (
            ORDINARY_CAPACITY -
                ordinaryActive.coerceAtLeast(0) -
                historicalLiveRunning.coerceAtLeast(0)
            ).coerceAtLeast(0)
    }

    fun ordinaryClaimLimit(
        primaryLocalBacklog: Int,
        fullOrdinaryBatchLimit: Int,
        historicalReserve: Int,
    ): Int {
        if (primaryLocalBacklog > 0) return 1
        // Batch 8 with reserve 3 gives 5, and a reserve of 8 or more still gives 1.
        return (fullOrdinaryBatchLimit - historicalReserve).coerceAtLeast(1)
    }

    fun historicalClaimLimit(
        primaryLocalBacklog: Int,
        ordinaryClaimed: Int,
        overallBatchLimit: Int,
        maxHistoricalPerBatch: Int,
    ): Int {
        if (primaryLocalBacklog > 0) return 0
        // Overall 10, ordinary 7 and max 5 give min(5, 3) = 3.
        return minOf(
            maxHistoricalPerBatch.coerceAtLeast(0),
            (overallBatchLimit - ordinaryClaimed).coerceAtLeast(0),
        )
    }

    /**
     * Needs an exact, case-sensitive match on one of the two reason strings.
     */
    fun allowHistoricPhotoVision(
        isHistorical: Boolean,
        mediaKind: MediaKind,
        imageCategory: ImageCategory?,
        isReceiptSource: Boolean,
        hardRejectReason: String,
    ): Boolean = isHistorical &&
        mediaKind == MediaKind.IMAGE &&
        !isReceiptSource &&
        imageCategory != ImageCategory.SCREENSHOT &&
        (
            hardRejectReason == "LIFESTYLE_SCENE" ||
                hardRejectReason == "USER_FORCED_PHOTO"
            )
}
