/*
 * Lists six possible results of a receipt semantic audit, from skipping through document kinds to
 * extraction or manual review.
 */
package com.prinefen.ezledger.data.repository

enum class ReceiptSemanticAuditOutcome {
    SKIPPED,
    RECEIPT,
    BILL,
    QUOTE,
    NEEDS_EXTRACTION,
    MANUAL_REVIEW
}
