/*
 * Decides whether a spatially detected watermark may be saved. parserOutcome first folds parser
 * acceptance and receipt conflict into one outcome, and mayPersist then gates saving on that
 * outcome, spatial confirmation, the detector reason and clock text.
 */
package com.prinefen.ezledger.util

object WatermarkSpatialEvidencePolicy {
    enum class ParserOutcome {
        ACCEPTED,
        INCOMPLETE,
        CONFLICTING
    }

    private val strongDetectorReasons = setOf(
        "FIXED_LOWER_TEMPLATE_CONFIRMED",
        "FIXED_LOWER_LARGE_CLOCK_CONFIRMED",
        "FIXED_LOWER_HUGE_CLOCK_CONFIRMED"
    )

    fun parserOutcome(parserAccepted: Boolean, hasReceiptConflict: Boolean): ParserOutcome {
        return when {
            // A conflict takes priority over acceptance, so parserOutcome(true, true) returns
            // CONFLICTING.
            hasReceiptConflict -> ParserOutcome.CONFLICTING
            parserAccepted -> ParserOutcome.ACCEPTED
            else -> ParserOutcome.INCOMPLETE
        }
    }

    fun mayPersist(
        spatiallyConfirmed: Boolean,
        detectorReason: String,
        parserOutcome: ParserOutcome,
        hasClockText: Boolean,
        screenshotBlocked: Boolean = false
    ): Boolean {
        if (!spatiallyConfirmed || screenshotBlocked) return false
        return when (parserOutcome) {
            ParserOutcome.ACCEPTED -> true
            // An incomplete parse is kept only with a strong reason and clock text. For example,
            // FIXED_LOWER_TEMPLATE_CONFIRMED with clock text gives true, and the same reason
            // without clock text gives false.
            ParserOutcome.INCOMPLETE -> isStrongSpatialReason(detectorReason) && hasClockText
            ParserOutcome.CONFLICTING -> false
        }
    }

    fun compactFooterHasIndependentEvidence(
        hasDate: Boolean,
        hasClock: Boolean,
        hasFooterToken: Boolean
    ): Boolean {
        return hasDate && hasClock && hasFooterToken
    }

    fun isStrongSpatialReason(detectorReason: String): Boolean {
        return detectorReason in strongDetectorReasons
    }

    fun shouldClearAutomaticOverride(watermarkEvidenceExists: Boolean): Boolean {
        return !watermarkEvidenceExists
    }
}
