package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.core.model.DocumentType

/**
 * Central routing policy for AI classification results.
 *
 * General images and non-ledger source types are kept out of the ledger inbox. "Other" documents
 * are imported only when they are accounting-relevant or look like receipt evidence; every
 * remaining type is treated as a ledger document.
 */
object LedgerDocumentPolicy {
    fun isLedgerDocument(
        type: DocumentType,
        accountingRelevant: Boolean = false,
        receiptEvidence: Boolean = false
    ): Boolean = when (type) {
        // OTHER goes to the ledger only when flagged accounting-relevant or receipt evidence.
        DocumentType.OTHER -> accountingRelevant || receiptEvidence
        DocumentType.UNKNOWN,
        DocumentType.PERSONAL_PHOTO,
        DocumentType.BUSINESS_PHOTO,
        DocumentType.BILL,
        DocumentType.QUOTE,
        DocumentType.UTILITY_BILL,
        DocumentType.CREDIT_CARD_STATEMENT -> false
        else -> true
    }
}
