/*
 * Decides whether an item with a raw ManualReason mask still needs manual review. normalize first
 * clears the non-manual flags, then keeps hard file flags for every item and keeps ledger review
 * flags only for strong ledger candidates. shouldBeManual calls normalize and also treats an item
 * resolved by AI or USER as done, whatever its mask.
 */
package com.prinefen.ezledger.core.model

object ManualReviewPolicy {
    /**
     * Problems with the file itself, which survive normalize whatever the item's kind.
     */
    private const val HARD_FILE_REASONS =
        ManualReason.ENCRYPTED or ManualReason.CORRUPT or ManualReason.MIME_EXTENSION_CONFLICT or
            ManualReason.UNSUPPORTED_LEGACY_FORMAT or ManualReason.USER_FLAGGED

    /**
     * Always cleared, so a duplicate conflict or an AI failure on its own never sends an item to
     * manual review.
     */
    private const val NON_MANUAL_REASONS =
        ManualReason.DUPLICATE_CONFLICT or ManualReason.AI_FAILED

    /**
     * Content problems that count only when the item looks like a ledger document.
     */
    private const val LEDGER_REVIEW_REASONS =
        ManualReason.OCR_FAILED or ManualReason.PARSE_FAILED or ManualReason.TEXT_EMPTY or
            ManualReason.AMOUNT_AMBIGUOUS or ManualReason.MISSING_CRITICAL_FIELDS or
            ManualReason.CURRENCY_MISMATCH or ManualReason.DATE_OUTLIER or ManualReason.FUTURE_DATE or
            ManualReason.LOW_CONFIDENCE

    fun isStrongLedgerCandidate(
        kind: MediaKind,
        documentType: DocumentType = DocumentType.UNKNOWN,
        contentType: ContentType = ContentType.UNKNOWN,
        candidateState: CandidateState = CandidateState.NOT_APPLICABLE,
    ): Boolean {
        // Any one signal is enough; with every default left in place, only kind RECEIPT makes this
        // true.
        return kind == MediaKind.RECEIPT ||
            contentType == ContentType.RECEIPT ||
            candidateState == CandidateState.LIKELY_RECEIPT ||
            documentType in setOf(
                DocumentType.RECEIPT, DocumentType.BILL, DocumentType.QUOTE, DocumentType.INVOICE,
                DocumentType.BANK_STATEMENT, DocumentType.CREDIT_CARD_STATEMENT,
                DocumentType.UTILITY_BILL, DocumentType.PURCHASE_ORDER,
            )
    }

    fun normalize(
        kind: MediaKind,
        documentType: DocumentType = DocumentType.UNKNOWN,
        contentType: ContentType = ContentType.UNKNOWN,
        candidateState: CandidateState = CandidateState.NOT_APPLICABLE,
        rawReasonMask: Long,
    ): Long {
        // Example: a raw mask of AI_FAILED, OCR_FAILED and ENCRYPTED (1024+2+16=1042) cleans to
        // 18; a weak candidate keeps 16, while a strong one keeps 18.
        val cleaned = rawReasonMask and NON_MANUAL_REASONS.inv()
        val hardReasons = cleaned and HARD_FILE_REASONS
        return if (isStrongLedgerCandidate(kind, documentType, contentType, candidateState)) {
            hardReasons or (cleaned and LEDGER_REVIEW_REASONS)
        } else {
            // Weak candidates only go to manual review for hard file reasons.
            hardReasons
        }
    }

    fun shouldBeManual(
        kind: MediaKind,
        documentType: DocumentType = DocumentType.UNKNOWN,
        contentType: ContentType = ContentType.UNKNOWN,
        candidateState: CandidateState = CandidateState.NOT_APPLICABLE,
        rawReasonMask: Long,
        resolvedBy: String = "",
    ): Boolean {
        // resolvedBy is uppercased before matching, so values like "ai" or "User" count as
        // resolved.
        val resolved = setOf(ClassificationSource.AI.name, ClassificationSource.USER.name)
            .contains(resolvedBy.uppercase())
        return !resolved && normalize(kind, documentType, contentType, candidateState, rawReasonMask) != 0L
    }
}
