/*
 * Classifies recognized document text by normalizing it, counting which terms from each fixed
 * phrase list occur in it as substrings, and running a few regexes over the raw text for money
 * amounts, dates, zero balances and charged amounts. Those counts are combined into boolean
 * signals such as paid, outstanding, bill, quote and receipt-like. The signals are then ranked in
 * fixed priority orders to choose a payment status, an evidence label, a document type and a
 * confidence score. Only the transport-ticket list comes from the rule configuration; every other
 * list is a constant. Blank text short-circuits to a fixed all-unknown result.
 */
package com.prinefen.ezledger.domain.document

import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.Locale

/**
 * Domain-level semantic arbitration for accounting documents.
 *
 * Decides from the recognized text whether a document is a receipt, bill, quote, purchase order or invoice.
 */
internal object AccountingDocumentEvidenceAnalyzer {
    /**
     * Any hit here sets paid. The list also holds "payment received", "payment approved" and one
     * escaped entry that decisivePaidTerms lacks, so text whose only paid phrase is "payment
     * received" is paid without getting the EXPLICIT_PAID_SIGNAL label.
     */
    private val explicitPaidTerms =
        listOf(
            "paid in full",
            "payment received",
            "payment successful",
            "payment succeeded",
            "payment complete",
            "payment completed",
            "payment sent",
            "transaction completed",
            "transaction complete",
            "total paid",
            "amount paid",
            "paid amount",
            "payment approved",
            "\u5DF2\u4ED8\u6B3E",
            "\u5DF2\u652F\u4ED8",
            "\u652F\u4ED8\u6210\u529F",
            "\u4ED8\u6B3E\u6210\u529F",
            "\u4EA4\u6613\u6210\u529F",
            "\u5DF2\u6536\u6B3E",
            "\u4ED8\u6B3E\u5B8C\u6210",
        )

    /**
     * Used only to choose the EXPLICIT_PAID_SIGNAL evidence label, never to decide paid itself.
     */
    private val decisivePaidTerms =
        listOf(
            "paid in full",
            "payment successful",
            "payment succeeded",
            "payment complete",
            "payment completed",
            "payment sent",
            "transaction completed",
            "transaction complete",
            "total paid",
            "amount paid",
            "paid amount",
            "\u5DF2\u4ED8\u6B3E",
            "\u5DF2\u652F\u4ED8",
            "\u652F\u4ED8\u6210\u529F",
            "\u4ED8\u6B3E\u6210\u529F",
            "\u4EA4\u6613\u6210\u529F",
            "\u4ED8\u6B3E\u5B8C\u6210",
        )

    /**
     * Terms are matched as plain substrings, not regexes, so "card ****" needs literal asterisks
     * and short words such as "cash" or "credit" also count inside longer words.
     */
    private val paymentMethodTerms =
        listOf(
            "visa",
            "mastercard",
            "master card",
            "amex",
            "american express",
            "discover",
            "debit",
            "credit",
            "cash",
            "contactless",
            "apple pay",
            "google pay",
            "paypal",
            "payment network",
            "card ending",
            "card ****",
            "\u94F6\u884C\u5361",
            "\u4FE1\u7528\u5361",
            "\u501F\u8BB0\u5361",
            "\u73FE\u91D1",
            "\u73B0\u91D1",
        )

    /**
     * Together with a payment-method hit, two terminal hits, or one plus a receipt-structure hit,
     * makes terminalPaid. "approval code" also hits approvalTerms, so "visa … approval code" alone
     * is enough.
     */
    private val terminalTerms =
        listOf(
            "transaction id",
            "transaction #",
            "tranid",
            "tran id",
            "auth code",
            "auth #",
            "authorization",
            "approval code",
            "terminal id",
            "terminal #",
            "batch #",
            "batch number",
            "customer copy",
            "merchant copy",
            "reference #",
            "ref #",
            "\u4EA4\u6613\u53F7",
            "\u4EA4\u6613\u865F",
            "\u6388\u6743\u7801",
            "\u6388\u6B0A\u78BC",
        )

    /**
     * One hit here plus any payment-method hit is enough for terminalPaid.
     */
    private val approvalTerms =
        listOf(
            "approved",
            "approval",
            "accepted",
            "\u6279\u51C6",
            "\u6838\u51C6",
        )

    /**
     * Overlapping entries add up: "sales receipt" also contains "receipt", so that one phrase
     * counts as two hits.
     */
    private val receiptHeaderTerms =
        listOf(
            "receipt",
            "sales receipt",
            "purchase receipt",
            "tax receipt",
            "\u6536\u636E",
            "\u6536\u64DA",
            "\u5C0F\u7968",
            "\u4ED8\u6B3E\u51ED\u8BC1",
            "\u4ED8\u6B3E\u6191\u8B49",
        )

    /**
     * Short entries such as "tip", "chk" or "table" also match inside unrelated words. "subtotal"
     * also counts as a total anchor.
     */
    private val receiptStructureTerms =
        listOf(
            "subtotal",
            "sub total",
            "sales tax",
            "total sale",
            "sales total",
            "grand total",
            "change due",
            "cash tendered",
            "tender",
            "cashier",
            "register",
            "order number",
            "order #",
            "check #",
            "chk",
            "table",
            "server",
            "tip",
            "gratuity",
            "member #",
            "membership",
            "pump",
            "gallons",
            "unit price",
            "qty",
            "quantity",
            "\u5C0F\u8BA1",
            "\u5C0F\u8A08",
            "\u9500\u552E\u7A0E",
            "\u92B7\u552E\u7A05",
            "\u5408\u8BA1",
            "\u5408\u8A08",
            "\u627E\u96F6",
            "\u6536\u94F6\u5458",
            "\u6536\u9280\u54E1",
        )

    /**
     * "amount" and "total" match inside most longer phrases, so "grand total" scores two hits and
     * "amount due" counts here as well as in outstandingTerms.
     */
    private val totalAnchorTerms =
        listOf(
            "grand total",
            "total sale",
            "sales total",
            "order total",
            "total purchase",
            "total charge",
            "subtotal",
            "amount",
            "total",
            "\u5408\u8BA1",
            "\u5408\u8A08",
            "\u603B\u8BA1",
            "\u7E3D\u8A08",
            "\u91D1\u989D",
            "\u91D1\u984D",
        )

    /**
     * A hit makes the document outstanding unless a zero balance due is found. Two or more hits
     * also stop receipt evidence from discarding bill signals.
     */
    private val outstandingTerms =
        listOf(
            "amount due",
            "balance due",
            "payment due",
            "due date",
            "past due",
            "minimum payment",
            "outstanding balance",
            "please remit",
            "remit payment",
            "pay this amount",
            "payment required",
            "amount payable",
            "payment must be made",
            "must be paid",
            "\u5E94\u4ED8\u91D1\u989D",
            "\u61C9\u4ED8\u91D1\u984D",
            "\u5E94\u4ED8\u4F59\u989D",
            "\u61C9\u4ED8\u9918\u984D",
            "\u4ED8\u6B3E\u5230\u671F",
            "\u5230\u671F\u65E5",
            "\u6700\u4F4E\u8FD8\u6B3E",
            "\u6700\u4F4E\u9084\u6B3E",
            "\u6B20\u6B3E",
            "\u672A\u4ED8\u4F59\u989D",
            "\u672A\u4ED8\u9918\u984D",
        )

    /**
     * Any hit forces governmentOrMandatoryBill and prevents receipt evidence from discarding it.
     * "checks made payable to" hits both "checks made payable" and "payable to", which is two hits
     * and a confidence of 95.
     */
    private val mandatoryBillTerms =
        listOf(
            "estimated bill",
            "tax bill",
            "utility bill",
            "billing statement",
            "statement balance",
            "must be returned at time of payment",
            "returned at time of payment",
            "requires payment be made",
            "payment be made in full",
            "checks made payable",
            "check made payable",
            "make checks payable",
            "payable to",
            "amount of sale",
            "subsequent taxes",
            "redemption fees",
            "cost of redemption",
            "tax purchaser",
            "property tax",
            "county treasurer",
            "county clerk",
            "\u8D26\u5355",
            "\u5E33\u55ae",
            "\u7F34\u8D39\u901A\u77E5",
            "\u7E73\u8CBB\u901A\u77E5",
        )

    /**
     * "invoice number" also contains "invoice", so that single phrase gives two hits and is enough
     * for genericInvoice on its own.
     */
    private val genericBillTerms =
        listOf(
            "invoice number",
            "invoice #",
            "invoice no",
            "invoice",
            "bill to",
            "statement",
            "\u53D1\u7968\u53F7\u7801",
            "\u767C\u7968\u865F\u78BC",
            "\u53D1\u7968",
            "\u767C\u7968",
            "\u8D26\u5355\u5730\u5740",
            "\u5E33\u55ae\u5730\u5740",
        )

    private val preTransactionTerms =
        listOf(
            "add to cart",
            "shopping cart",
            "your cart",
            "proceed to checkout",
            "checkout",
            "place order",
            "review order",
            "pay now",
            "complete purchase",
            "estimated tax",
            "estimated total",
            "\u52A0\u5165\u8D2D\u7269\u8F66",
            "\u52A0\u5165\u8CFC\u7269\u8ECA",
            "\u8D2D\u7269\u8F66",
            "\u8CFC\u7269\u8ECA",
            "\u53BB\u7ED3\u7B97",
            "\u53BB\u7D50\u7B97",
            "\u63D0\u4EA4\u8BA2\u5355",
            "\u63D0\u4EA4\u8A02\u55AE",
        )

    /**
     * Any hit makes the type PURCHASE_ORDER unless a transport ticket wins first, so a lone "ship
     * to" is enough. "purchase order #" also contains "purchase order", which is two hits and a
     * confidence of 94.
     */
    private val purchaseOrderTerms =
        listOf(
            "purchase order",
            "purchase order #",
            "purchase order number",
            "po number",
            "po #",
            "p.o. number",
            "ship to",
            "vendor quote",
            "\u91C7\u8D2D\u8BA2\u5355",
            "\u63A1\u8CFC\u8A02\u55AE",
            "\u91C7\u8D2D\u5355\u53F7",
            "\u63A1\u8CFC\u55AE\u865F",
        )

    /**
     * Shares most entries with genericBillTerms but adds "remit to" and has no "statement". Any
     * hit marks the status UNPAID when no partial or paid signal comes first.
     */
    private val invoiceTerms =
        listOf(
            "invoice",
            "invoice number",
            "invoice #",
            "invoice no",
            "bill to",
            "remit to",
            "\u53D1\u7968",
            "\u767C\u7968",
            "\u53D1\u7968\u53F7\u7801",
            "\u767C\u7968\u865F\u78BC",
        )

    /**
     * These outrank every paid signal in both the status and the evidence label.
     */
    private val partialPaymentTerms =
        listOf(
            "partial payment",
            "partially paid",
            "deposit paid",
            "amount remaining",
            "remaining balance",
            "\u90E8\u5206\u4ED8\u6B3E",
            "\u90E8\u5206\u652F\u4ED8",
            "\u5DF2\u4ED8\u5B9A\u91D1",
            "\u5269\u4F59\u4F59\u989D",
            "\u5269\u9918\u9918\u984D",
        )

    /**
     * Re-read from EzLedgerRuleConfig.current() on every access and copied into a list, so a
     * configuration change applies to the next analyze call.
     */
    private val transportTicketTerms: List<String>
        get() = EzLedgerRuleConfig.current().classification.transportReceiptTerms.toList()

    /**
     * "not an invoice" also hits invoiceTerms. Without a second quote term or a total anchor,
     * quote stays false and such text becomes INVOICE.
     */
    private val quoteTerms =
        listOf(
            "quotation",
            "quote number",
            "quote #",
            "quote no",
            "price quote",
            "proposal",
            "valid until",
            "estimate #",
            "estimate number",
            "estimated cost",
            "cost estimate",
            "service estimate",
            "repair estimate",
            "not an invoice",
            "\u62A5\u4EF7",
            "\u5831\u50F9",
            "\u62A5\u4EF7\u5355",
            "\u5831\u50F9\u55AE",
            "\u4F30\u4EF7",
            "\u4F30\u50F9",
            "\u4F30\u7B97",
            "\u62A5\u4EF7\u6709\u6548\u671F",
            "\u5831\u50F9\u6709\u6548\u671F",
        )

    /**
     * Runs in one pass: normalize, count term hits, derive payment and bill signals, then rank
     * them into status, evidence, type and confidence. Later steps read earlier values, so the
     * declaration order matters.
     */
    fun analyze(rawText: String): AccountingDocumentEvidence {
        // Locale.US avoids locale-specific case rules. Non-breaking spaces are replaced before
        // collapsing whitespace because Java's default \s does not match them. Collapsing lets
        // multi-word terms match across line breaks, so "Amount\nPaid" becomes "amount paid".
        val normalized =
            rawText
                .lowercase(Locale.US)
                .replace('\u00A0', ' ')
                .replace(Regex("\\s+"), " ")
                .trim()
        // Blank input returns the same fixed values that empty() builds.
        if (normalized.isBlank()) return empty()

        // Each count is the number of distinct listed terms present, so repeating a term in the
        // text does not raise it.
        val explicitPaidHits = normalized.countHits(explicitPaidTerms)
        val decisivePaidHits = normalized.countHits(decisivePaidTerms)
        val paymentMethodHits = normalized.countHits(paymentMethodTerms)
        val terminalHits = normalized.countHits(terminalTerms)
        val approvalHits = normalized.countHits(approvalTerms)
        val receiptHeaderHits = normalized.countHits(receiptHeaderTerms)
        val receiptStructureHits = normalized.countHits(receiptStructureTerms)
        val totalAnchorHits = normalized.countHits(totalAnchorTerms)
        val outstandingHits = normalized.countHits(outstandingTerms)
        val mandatoryBillHits = normalized.countHits(mandatoryBillTerms)
        val genericBillHits = normalized.countHits(genericBillTerms)
        val quoteHits = normalized.countHits(quoteTerms)
        val purchaseOrderHits = normalized.countHits(purchaseOrderTerms)
        val invoiceHits = normalized.countHits(invoiceTerms)
        val partialPaymentHits = normalized.countHits(partialPaymentTerms)
        val preTransactionHits = normalized.countHits(preTransactionTerms)
        val transportTicketHits = normalized.countHits(transportTicketTerms)
        // Runs on rawText with a case-insensitive flag. Any number with exactly two decimals after
        // '.' or ',' matches even without a currency mark: "12.50" and "1 234,56" match, but "12"
        // does not.
        val hasMoneyValue =
            Regex(
                "(?i)(?:(?:USD|US\\$|CAD|CA\\$|AUD|A\\$|HKD|HK\\$|TWD|NT\\$|SGD|S\\$|CNY|RMB|JPY|EUR|GBP|KRW)|[$\u00A5\uFFE5\u20AC\u00A3\u20A9])?\\s*\\d{1,7}(?:[, ]\\d{3})*[.,]\\d{2}",
            ).containsMatchIn(rawText)
        // Accepts a year-first form starting with 20 or a form ending in a two-digit or 20xx year.
        // Only digit counts are checked, not valid month or day ranges.
        val hasTransactionDate =
            Regex("(?:20\\d{2}[/-]\\d{1,2}[/-]\\d{1,2}|\\d{1,2}[/-]\\d{1,2}[/-](?:20)?\\d{2})").containsMatchIn(rawText)
        // "Balance Due: $0.00" matches. "$10.00" does not, because the non-digit gap cannot
        // consume the "1" and the amount must be all zeros.
        val zeroBalanceDue =
            Regex("(?i)\\bbalance\\s+due\\b[^0-9]{0,16}(?:[$\u00A5\uFFE5\u20AC\u00A3\u20A9]|USD|CAD|EUR|GBP)?\\s*0+[.,]00\\b").containsMatchIn(rawText)
        // Needs "charged" followed, within 20 non-digit characters, by an amount with two
        // decimals, for example "Charged to card: $45.10".
        val chargedAmount =
            Regex("(?i)\\bcharged\\b[^0-9]{0,20}(?:[$\u00A5\uFFE5\u20AC\u00A3\u20A9]|USD|CAD|EUR|GBP)?\\s*\\d{1,7}(?:[, ]\\d{3})*[.,]\\d{2}").containsMatchIn(rawText)

        // Needs a payment method plus approval or transaction-terminal evidence. A card brand
        // mentioned alone does not count.
        val terminalPaid =
            paymentMethodHits >= 1 &&
                (
                    approvalHits >= 1 ||
                        terminalHits >= 2 ||
                        (terminalHits >= 1 && receiptStructureHits >= 1)
                )

        // "cashier" contains "cash", so a text whose only cash word is "cashier" still sets
        // cashPaid.
        val cashPaid =
            normalized.contains("change due") ||
                (
                    normalized.contains("cash") &&
                        listOf("tender", "change", "cashier", "receipt").any { normalized.contains(it) }
                )
        // Requires a charged amount and some receipt-side context, so "charged" in a stray
        // sentence is not enough.
        val chargedPaid = chargedAmount && hasMoneyValue && (paymentMethodHits > 0 || receiptHeaderHits > 0 || totalAnchorHits > 0)
        // A zero balance alone is not enough. It also needs money and one receipt-side signal.
        val zeroBalancePaid =
            zeroBalanceDue &&
                hasMoneyValue &&
                (paymentMethodHits > 0 || receiptHeaderHits > 0 || receiptStructureHits > 0 || totalAnchorHits > 0)
        // Any one route is enough. The evidence label below picks the first matching route.
        val paid = explicitPaidHits > 0 || terminalPaid || cashPaid || chargedPaid || zeroBalancePaid
        // A zero balance due cancels outstanding. For example, "balance due $0.00" gives
        // outstandingHits 1 but outstanding false.
        val outstanding = outstandingHits > 0 && !zeroBalanceDue

        // Substring checks, so "billing" and "bill to" also count as bill wording.
        val hasBillWording =
            normalized.contains("bill") || normalized.contains("invoice")
        val governmentOrMandatoryBill =
            mandatoryBillHits > 0 ||
                (
                    hasBillWording &&
                        listOf("payable", "payment required", "must be paid", "due date", "amount due").any {
                            normalized.contains(it)
                        }
                )

        // Detects card-terminal receipts that happen to carry payment wording, so they are not
        // classified as bills.
        val receiptLikeWithPaymentInstruction =
            paymentMethodHits > 0 &&
                receiptStructureHits >= 1 &&
                (terminalHits > 0 || approvalHits > 0 || receiptHeaderHits > 0)
        val receiptLikePaidDocument =
            paid &&
                totalAnchorHits > 0 &&
                (receiptHeaderHits > 0 || paymentMethodHits > 0)
        val billLikeCategories = outstanding || governmentOrMandatoryBill
        // Bill signals are dropped only when no mandatory term and at most one outstanding term
        // appear. For example, "visa subtotal approved amount due" gives outstandingHits 1 and a
        // card receipt, so bill becomes false.
        val shouldDiscardBillSignals =
            billLikeCategories &&
                (receiptLikeWithPaymentInstruction || receiptLikePaidDocument) &&
                mandatoryBillHits == 0 &&
                outstandingHits <= 1

        // A bill blocks quote, so bill wording always outranks quote wording.
        val bill = billLikeCategories && !shouldDiscardBillSignals

        // \bestimate\b does not match "estimated", because the trailing "d" breaks the word
        // boundary. The follow-up words are plain substrings.
        val quote =
            !bill &&
                (
                    quoteHits >= 2 ||
                        (quoteHits >= 1 && totalAnchorHits > 0) ||
                        (
                            Regex("\\bestimate\\b").containsMatchIn(normalized) &&
                                listOf("proposal", "valid", "labor", "parts", "service", "repair").any {
                                    normalized.contains(it)
                                }
                        )
                )

        // && binds tighter than ||, so there are three alternatives. The result is only reported
        // as receiptStructure and does not decide the type.
        val receiptLike =
            receiptHeaderHits > 0 ||
                totalAnchorHits > 0 &&
                receiptStructureHits >= 2 ||
                totalAnchorHits > 0 &&
                paymentMethodHits > 0 &&
                (terminalHits > 0 || approvalHits > 0)

        // As above, && binds first: either two generic bill hits, or one plus a total anchor.
        val genericInvoice = genericBillHits >= 2 || genericBillHits >= 1 && totalAnchorHits > 0

        // Ordered checks: a partial-payment term outranks paid, and paid outranks every unpaid
        // cue.
        val paymentStatus =
            when {
                partialPaymentHits > 0 -> "PARTIAL"
                paid -> "PAID"
                outstanding || bill || purchaseOrderHits > 0 || quote || invoiceHits > 0 -> "UNPAID"
                else -> "UNKNOWN"
            }

        // Follows the same order as the paid routes, so a partial or decisive term wins over
        // terminal, cash, charged or zero-balance evidence.
        val paymentEvidence =
            when {
                partialPaymentHits > 0 -> "PARTIAL_PAYMENT_SIGNAL"
                decisivePaidHits > 0 -> "EXPLICIT_PAID_SIGNAL"
                terminalPaid -> "TERMINAL_APPROVAL_SIGNAL"
                cashPaid -> "CASH_TENDER_CHANGE_SIGNAL"
                chargedPaid -> "CHARGED_AMOUNT_SIGNAL"
                zeroBalancePaid -> "ZERO_BALANCE_DUE_SIGNAL"
                outstanding -> "OUTSTANDING_DUE_SIGNAL"
                purchaseOrderHits > 0 -> "PURCHASE_ORDER_SIGNAL"
                quote -> "QUOTE_SIGNAL"
                invoiceHits > 0 -> "INVOICE_SIGNAL"
                else -> "NO_PAYMENT_PROOF"
            }

        // A configured transport term is enough only with a money value and a date, and only when
        // bill, quote and purchase order are all absent.
        val transportPaidTicket =
            transportTicketHits > 0 &&
                hasMoneyValue &&
                hasTransactionDate &&
                !bill &&
                !quote &&
                purchaseOrderHits == 0

        // The first matching branch decides. A transport ticket outranks purchase order, which
        // outranks quote, then bill, then invoice, then receipt.
        val type =
            when {
                transportPaidTicket -> DocumentType.RECEIPT
                purchaseOrderHits >= 1 -> DocumentType.PURCHASE_ORDER
                quote -> DocumentType.QUOTE
                bill -> DocumentType.BILL
                // Receipt-like evidence stops an invoice term from forcing INVOICE, so the check
                // falls through to the paid-receipt branch.
                invoiceHits >= 1 && !(receiptLikeWithPaymentInstruction || receiptLikePaidDocument) -> DocumentType.INVOICE
                // Requires status exactly PAID, so a partial payment never becomes a receipt here.
                paymentStatus == "PAID" &&
                    (totalAnchorHits > 0 || receiptHeaderHits > 0 || receiptStructureHits >= 2) -> DocumentType.RECEIPT
                genericInvoice -> DocumentType.INVOICE
                else -> DocumentType.UNKNOWN
            }

        // Sums the explicit paid list, not the decisive one.
        val receiptHits = explicitPaidHits + receiptHeaderHits + receiptStructureHits + paymentMethodHits + terminalHits + approvalHits
        val billHits = outstandingHits + mandatoryBillHits + genericBillHits
        // Scores are fixed per branch. UNKNOWN and any other type get 0.
        val confidence =
            when (type) {
                DocumentType.RECEIPT -> {
                    when {
                        // Transport branches come first, so a transport ticket paid by terminal
                        // scores 92, not 94.
                        transportPaidTicket && paid -> 92
                        transportPaidTicket -> 84
                        paid && terminalPaid -> 94
                        paid -> 90
                        receiptHeaderHits > 0 && receiptStructureHits >= 1 -> 86
                        receiptStructureHits >= 3 -> 82
                        else -> 72
                    }
                }
                DocumentType.BILL -> {
                    when {
                        // Two mandatory terms, or one mandatory term plus one outstanding term,
                        // give the highest bill score.
                        mandatoryBillHits >= 2 || (mandatoryBillHits >= 1 && outstandingHits >= 1) -> 95
                        outstandingHits >= 2 -> 92
                        mandatoryBillHits >= 1 || outstandingHits >= 1 -> 86
                        else -> 72
                    }
                }
                DocumentType.PURCHASE_ORDER -> if (purchaseOrderHits >= 2) 94 else 86
                // quoteHits can be 0 when quote came only from the estimate regex, which gives 70.
                DocumentType.QUOTE -> if (quoteHits >= 2) 90 else if (quoteHits == 1) 82 else 70
                DocumentType.INVOICE -> if (invoiceHits >= 2) 90 else 82
                else -> 0
            }

        return AccountingDocumentEvidence(
            semanticType = type,
            confidence = confidence,
            completedPayment = paid,
            outstandingPayment = outstanding,
            strongBill = bill,
            strongQuote = quote,
            receiptStructure = receiptLike,
            paymentMethodHits = paymentMethodHits,
            terminalHits = terminalHits,
            billHits = billHits,
            quoteHits = quoteHits,
            receiptHits = receiptHits,
            paymentStatus = paymentStatus,
            paymentEvidence = paymentEvidence,
        )
    }

    /**
     * Counts how many terms occur at least once, using case-sensitive contains; callers pass
     * lowercased text.
     */
    private fun String.countHits(terms: List<String>): Int = terms.count { contains(it) }

    /**
     * Builds the result that analyze returns for blank text: UNKNOWN type, zero confidence and no
     * signals.
     */
    private fun empty(): AccountingDocumentEvidence =
        AccountingDocumentEvidence(
            semanticType = DocumentType.UNKNOWN,
            confidence = 0,
            completedPayment = false,
            outstandingPayment = false,
            strongBill = false,
            strongQuote = false,
            receiptStructure = false,
            paymentMethodHits = 0,
            terminalHits = 0,
            billHits = 0,
            quoteHits = 0,
            receiptHits = 0,
            paymentStatus = "UNKNOWN",
            paymentEvidence = "NO_PAYMENT_PROOF",
        )
}
