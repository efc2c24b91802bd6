/*
 * Holds a document's semantic type and confidence alongside payment flags, keyword hit counts and
 * payment status text.
 */
package com.prinefen.ezledger.domain.document

import com.prinefen.ezledger.core.model.DocumentType

data class AccountingDocumentEvidence(
    val semanticType: DocumentType,
    val confidence: Int,
    val completedPayment: Boolean,
    val outstandingPayment: Boolean,
    val strongBill: Boolean,
    val strongQuote: Boolean,
    val receiptStructure: Boolean,
    val paymentMethodHits: Int,
    val terminalHits: Int,
    val billHits: Int,
    val quoteHits: Int,
    val receiptHits: Int,
    val paymentStatus: String,
    val paymentEvidence: String,
) {
    /**
     * Depends only on semanticType, so confidence and the other signals play no part and a
     * low-confidence RECEIPT still counts.
     */
    val isAccountingDocument: Boolean
        get() = semanticType in setOf(
            DocumentType.RECEIPT,
            DocumentType.BILL,
            DocumentType.QUOTE,
            DocumentType.INVOICE,
            DocumentType.PURCHASE_ORDER,
        )
}
