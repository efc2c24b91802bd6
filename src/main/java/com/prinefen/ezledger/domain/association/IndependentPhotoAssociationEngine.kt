/*
 * Ranks photo and video media as suggested matches for one receipt or expense source. Source facts
 * such as reference time, merged text, products and vendor are computed once. Each candidate then
 * passes the eligibility gate and a media-kind check, gets a capture time and a distance to the
 * purchase point, and is scored by IndependentPhotoEvidencePolicy. Results are sorted with
 * auto-confirm first, then by descending score, then by media id.
 */
package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.core.model.MediaKind

object IndependentPhotoAssociationEngine {
    fun suggest(
        source: AssociationSourceContext,
        candidates: List<AssociationCandidateContext>,
        transactionAt: Long,
        limit: Int = 30,
        onDiagnostic: ((String) -> Unit)? = null
    ): List<AssociationSuggestion> {
        // A transaction time of zero or below counts as absent, so the receipt date is used
        // instead.
        val referenceTime = transactionAt.takeIf { it > 0L } ?: source.receipt.receiptDate
        // Blank texts are dropped, and identical analysis and OCR text is kept once, so the words
        // are not doubled.
        val sourceText = listOf(source.analysis?.extractedText.orEmpty(), source.receipt.ocrText)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
        val sourceProducts = source.expense?.productDetails.orEmpty()
        // The expense merchant is used only when the receipt vendor is blank.
        val sourceVendor = source.receipt.vendor.ifBlank { source.expense?.merchant.orEmpty() }
        // With the default limit, at most 30 suggestions are returned; a limit of 0 becomes 1 and
        // a limit of 100 becomes 64.
        return candidates.mapNotNull { candidate ->
            val eligibility = AssociationCandidateGate.decide(candidate)
            if (!eligibility.allowed) {
                onDiagnostic?.invoke("INDEPENDENT_INELIGIBLE_${eligibility.reason}")
                return@mapNotNull null
            }
            // Eligible candidates of any other media kind are dropped without a diagnostic.
            if (candidate.media.kind !in setOf(MediaKind.IMAGE, MediaKind.VIDEO)) return@mapNotNull null
            val metadata = candidate.metadata
            val resolvedTakenAt = candidate.resolvedTakenAt?.takeIf { it > 0L }
            // The resolved time is tried first, then the EXIF time, each only if positive; the
            // source creation time is used unchecked.
            val effectiveTakenAt = resolvedTakenAt
                ?: metadata?.exifTakenAt?.takeIf { it > 0L }
                ?: candidate.media.sourceCreatedAt
            // The capture source comes from the resolved data when a resolved time was used,
            // otherwise from metadata.
            val captureSource = if (resolvedTakenAt != null) candidate.resolvedCaptureTimeSource else metadata?.captureTimeSource
            // Only these two labels, in any letter case, count as strong; a null source gives
            // false.
            val hasStrongMetadataTime = captureSource.equals("EXIF_DATETIME_ORIGINAL", ignoreCase = true) ||
                captureSource.equals("MEDIASTORE_DATE_TAKEN", ignoreCase = true)
            val originDistance = AssociationGeographicHardGate.distanceMeters(
                source.purchaseLatitude,
                source.purchaseLongitude,
                candidate.resolvedLatitude ?: metadata?.exifLatitude,
                candidate.resolvedLongitude ?: metadata?.exifLongitude
            )
            // A null policy result drops the candidate without a diagnostic.
            val evidence = IndependentPhotoEvidencePolicy.evaluate(
                IndependentPhotoEvidencePolicy.Input(
                    sourceText,
                    sourceProducts,
                    sourceVendor,
                    referenceTime,
                    candidate.analysis?.extractedText.orEmpty(),
                    candidate.analysis?.localVisualLabels.orEmpty(),
                    effectiveTakenAt,
                    hasStrongMetadataTime,
                    originDistance
                )
            ) ?: return@mapNotNull null
            onDiagnostic?.invoke("INDEPENDENT_EVIDENCE_TIER_${evidence.evidenceTier}")
            if (evidence.autoConfirm) onDiagnostic?.invoke("INDEPENDENT_AUTO_CONFIRM_ELIGIBLE")
            AssociationSuggestion(
                candidate.media,
                evidence.score,
                evidence.explanation,
                evidence.autoConfirm,
                evidence.relationType
            )
        }
            .sortedWith(compareByDescending<AssociationSuggestion> { it.autoConfirm }.thenByDescending { it.score }.thenBy { it.media.id })
            .take(limit.coerceIn(1, 64))
    }
}
