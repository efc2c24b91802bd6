/*
 * Computes a preview of how a watermarked file would be classified and returns a ShadowDecision
 * without changing any state. The checks are ordered: an unverified watermark excludes the file,
 * screenshot evidence keeps screenshot semantics, and otherwise paid-receipt evidence picks
 * RECEIPT over PHOTO.
 */
package com.prinefen.ezledger.domain.classification

import com.prinefen.ezledger.core.model.DuplicateState

/**
 * 【模块：水印语义 shadow mode 策略】
 * 功能：只给出无副作用的候选判定。
 */
object WatermarkFacetPolicy {
    enum class SemanticCandidate { RECEIPT, PHOTO, SCREENSHOT, NONE }

    /**
     * preview sets requiresManualPromotion to false on every path and never overrides
     * signedAssociationGateUnchanged, so that field is always true.
     */
    data class ShadowDecision(
        val displayInWatermarkTab: Boolean,
        val semanticCandidate: SemanticCandidate,
        val canonicalCandidate: Boolean,
        val requiresManualPromotion: Boolean,
        val signedAssociationGateUnchanged: Boolean = true,
        val reason: String,
    )

    fun preview(
        verifiedWatermark: Boolean,
        screenshotEvidence: Boolean,
        duplicateState: DuplicateState,
        strongPaidReceiptEvidence: Boolean,
    ): ShadowDecision {
        if (!verifiedWatermark) {
            return ShadowDecision(
                displayInWatermarkTab = false,
                semanticCandidate = SemanticCandidate.NONE,
                canonicalCandidate = false,
                requiresManualPromotion = false,
                reason = "NO_VERIFIED_WATERMARK",
            )
        }
        /**
         * This branch ignores strongPaidReceiptEvidence, and only DISCARDED removes canonical
         * status here, so a PENDING_REVIEW screenshot stays a canonical candidate.
         */
        if (screenshotEvidence) {
            return ShadowDecision(
                displayInWatermarkTab = true,
                semanticCandidate = SemanticCandidate.SCREENSHOT,
                canonicalCandidate = duplicateState != DuplicateState.DISCARDED,
                requiresManualPromotion = false,
                reason = "SCREENSHOT_PROVENANCE_PRESERVED",
            )
        }
        /**
         * This rule is stricter than the screenshot branch because PENDING_REVIEW also blocks
         * canonical status.
         */
        val canonicalCandidate = duplicateState !in setOf(DuplicateState.DISCARDED, DuplicateState.PENDING_REVIEW)
        return ShadowDecision(
            displayInWatermarkTab = true,
            semanticCandidate = if (strongPaidReceiptEvidence) SemanticCandidate.RECEIPT else SemanticCandidate.PHOTO,
            canonicalCandidate = canonicalCandidate,
            requiresManualPromotion = false,
            reason = when {
                // The variant reason takes precedence over the receipt reason; a PENDING_REVIEW
                // file with strong receipt evidence gets candidate RECEIPT but reason
                // HIDDEN_OR_UNRESOLVED_VARIANT.
                !canonicalCandidate -> "HIDDEN_OR_UNRESOLVED_VARIANT"
                strongPaidReceiptEvidence -> "WATERMARK_ONLY_RECEIPT_CANDIDATE"
                else -> "WATERMARK_ONLY_PHOTO_CANDIDATE"
            },
        )
    }
}
