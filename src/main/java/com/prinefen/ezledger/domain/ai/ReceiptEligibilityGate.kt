/*
 * Sorts a captured image into one of three states: definitely not a receipt, uncertain, or
 * eligible as a receipt. decide runs ordered checks and returns the first that fires. The blocking
 * checks come first: a user-locked type, duplicate status, UI-shell labels or screenshot text,
 * legal wording, lifestyle scenes and non-accounting screenshots. Only then does it weigh money
 * patterns, transaction words, receipt labels and the evidence from
 * AccountingDocumentEvidenceAnalyzer to confirm a paid receipt. Whatever is left becomes a hard
 * block for orders, quotes and unpaid invoices or bills, or else UNCERTAIN.
 */
package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import com.prinefen.ezledger.rules.EzLedgerRuleConfig

object ReceiptEligibilityGate {
    enum class State { HARD_NON_RECEIPT, UNCERTAIN, RECEIPT_ELIGIBLE }

    /**
     * hardBlocked and eligible are both read from state, so both are false for UNCERTAIN.
     */
    data class Decision(val state: State, val reason: String) {
        val hardBlocked: Boolean get() = state == State.HARD_NON_RECEIPT
        val eligible: Boolean get() = state == State.RECEIPT_ELIGIBLE
    }

    fun decide(
        explicitMaterialType: String,
        userTypeLocked: Boolean,
        duplicateState: DuplicateState?,
        imageCategory: ImageCategory?,
        candidateState: CandidateState?,
        localVisualLabels: String,
        fullFrameText: String,
        bestOcrText: String,
        parsedIsReceipt: Boolean,
        documentType: DocumentType = DocumentType.UNKNOWN
    ): Decision {
        // A lock to RECEIPT overrides every later check, including duplicate status.
        if (userTypeLocked && explicitMaterialType == "RECEIPT") {
            return Decision(State.RECEIPT_ELIGIBLE, "USER_FORCED_RECEIPT")
        }
        // Any other non-blank locked type becomes the reason suffix, e.g. INVOICE gives
        // USER_FORCED_INVOICE. A lock with a blank type falls through to the checks below.
        if (userTypeLocked && explicitMaterialType.isNotBlank() && explicitMaterialType != "RECEIPT") {
            return Decision(State.HARD_NON_RECEIPT, "USER_FORCED_$explicitMaterialType")
        }
        // A null duplicateState is not in the set, so it passes this check.
        if (duplicateState in setOf(DuplicateState.PENDING_REVIEW, DuplicateState.DISCARDED)) {
            return Decision(State.HARD_NON_RECEIPT, "DUPLICATE_${duplicateState?.name}")
        }
        // Labels may be split by pipes, commas or semicolons, e.g. "UI-Shell | person," yields
        // [ui-shell, person].
        val labels = localVisualLabels.split('|', ',', ';').map { it.trim().lowercase() }.filter { it.isNotBlank() }
        val uiShell = labels.any { it in setOf("ui-shell", "screen-capture", "app-ui", "chat-ui", "browser-ui", "system-ui") } ||
            EzLedgerScreenshotText.matches(fullFrameText) || UiScreenshotText.matches(fullFrameText)
        if (uiShell) return Decision(State.HARD_NON_RECEIPT, "FULL_FRAME_UI_SHELL")

        // OCR text is preferred, and the full-frame text is used only when the OCR text is blank.
        val text = bestOcrText.ifBlank { fullFrameText }
        val compact = text.lowercase()
        val legalTerms = listOf(
            "confidentiality agreement", "mutual confidentiality", "non-disclosure", "nondisclosure", "whereas",
            "disclosing party", "receiving party", "agreement between", "governing law", "terms and conditions",
            "terms of agreement", "hereinafter", "witnesseth"
        )
        // Two distinct terms are required, so one matching phrase on its own does not block.
        if (legalTerms.count { compact.contains(it) } >= 2) {
            return Decision(State.HARD_NON_RECEIPT, "LEGAL_NON_TRANSACTION_DOCUMENT")
        }
        val lifestyle = setOf("person", "selfie", "face", "portrait", "child", "baby", "family", "pet", "dog", "cat", "landscape", "sky", "flower", "vehicle", "car", "room", "furniture", "toy", "playground", "party")
        val lifestyleHits = labels.count { it in lifestyle }
        val accountingEvidence = AccountingDocumentEvidenceAnalyzer.analyze(text)
        // Two or more lifestyle labels block unless the text reads as an accounting document, e.g.
        // the labels dog and sky with no accounting evidence give LIFESTYLE_SCENE.
        if (lifestyleHits >= 2 && !accountingEvidence.isAccountingDocument) {
            return Decision(State.HARD_NON_RECEIPT, "LIFESTYLE_SCENE")
        }
        if (imageCategory == ImageCategory.SCREENSHOT &&
            !accountingEvidence.isAccountingDocument &&
            candidateState == CandidateState.LIKELY_NON_RECEIPT
        ) {
            return Decision(State.HARD_NON_RECEIPT, "SCREENSHOT_NON_ACCOUNTING")
        }

        // Matches an optional currency code or symbol, then up to seven digits with optional
        // comma- or space-grouped thousands, then exactly two decimals, e.g. "$ 1,234.56" or
        // "12,50". Whole amounts without decimals do not match.
        val hasMoney = Regex("(?i)(?:USD|CAD|EUR|GBP|JPY|CNY|RMB|[$¥￥€£])?\\s*\\d{1,7}(?:[, ]\\d{3})*[.,]\\d{2}").containsMatchIn(text)
        val transactionTokens = listOf(
            "subtotal", "sub total", "grand total", "total due", "amount due", "balance due", "total", "sales tax", " tax", "payment", "debit", "credit", "cash", "card", "approved", "tender", "change due", "transaction", "purchase", "sale", "order total", "小计", "合计", "总计", "税", "支付", "付款", "银行卡", "信用卡", "交易", "购买"
        )
        // These are plain substring tests, so "total" also counts inside "subtotal". The leading
        // space in " tax" keeps words such as "syntax" from counting.
        val transactionHits = transactionTokens.count { compact.contains(it) }
        val receiptLabels = listOf("receipt", "payment receipt", "sales receipt", "收据", "小票", "票据")
        val explicitReceiptLabel = receiptLabels.any { compact.contains(it) }
        val receiptType = documentType == DocumentType.RECEIPT || accountingEvidence.semanticType == DocumentType.RECEIPT
        // Transport terms come from the current rule config and count only when a money amount is
        // present.
        val transportTicket = hasMoney && EzLedgerRuleConfig.current().classification.transportReceiptTerms.any { compact.contains(it) }
        // Money is required. After that, any one of these is enough: a transaction word, a receipt
        // label, a transport term, or a receipt-typed accounting document with confidence of at
        // least 75.
        val strongTransactionStructure = hasMoney && (
            transactionHits >= 1 ||
                explicitReceiptLabel ||
                transportTicket ||
                receiptType && accountingEvidence.isAccountingDocument && accountingEvidence.confidence >= 75
            )
        val paidReceiptCompatibleType = documentType in setOf(DocumentType.RECEIPT, DocumentType.INVOICE, DocumentType.BILL) ||
            accountingEvidence.semanticType in setOf(DocumentType.RECEIPT, DocumentType.INVOICE, DocumentType.BILL)
        // All four conditions must hold, and a transport ticket stands in for a PAID status. When
        // both apply, the transport reason code wins.
        if (parsedIsReceipt && paidReceiptCompatibleType && strongTransactionStructure && (accountingEvidence.paymentStatus == "PAID" || transportTicket)) {
            return Decision(State.RECEIPT_ELIGIBLE, if (transportTicket) "TRANSPORT_TICKET_TRANSACTION" else "PAID_TRANSACTION_COMPLETED")
        }

        // Important boundary: UNPAID INVOICE / BILL is accounting evidence, but not completed spending.
        return if (accountingEvidence.semanticType in setOf(DocumentType.PURCHASE_ORDER, DocumentType.QUOTE)) {
            // Purchase orders and quotes are blocked whatever their payment status, e.g.
            // DOCUMENT_QUOTE_ followed by the status.
            Decision(State.HARD_NON_RECEIPT, "DOCUMENT_${accountingEvidence.semanticType.name}_${accountingEvidence.paymentStatus}")
        } else {
            // A PAID invoice or bill that failed the eligibility test above is not caught here and
            // ends up UNCERTAIN.
            if (accountingEvidence.semanticType in setOf(DocumentType.INVOICE, DocumentType.BILL) && accountingEvidence.paymentStatus != "PAID") {
                Decision(State.HARD_NON_RECEIPT, "UNPAID_DOCUMENT_${accountingEvidence.semanticType.name}_${accountingEvidence.paymentStatus}")
            } else {
                Decision(State.UNCERTAIN, "PAYMENT_NOT_CONFIRMED_${accountingEvidence.paymentStatus}")
            }
        }
    }
}
