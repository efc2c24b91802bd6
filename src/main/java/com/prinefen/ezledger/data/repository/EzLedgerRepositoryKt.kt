/*
 * Declares file-private version numbers, source tags, row limits and phrase lists, plus one
 * internal extension that maps a stored watermark evidence row onto the parser's Evidence value.
 * The extension decodes the row's normalized token string through WatermarkSemanticTokenizer. It
 * passes date, time and raw text through unchanged, and cleans the location and the selected token
 * values with categoryValue before handing them to WatermarkEvidenceParser.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import com.prinefen.ezledger.util.WatermarkSemanticTokenizer

private const val RECEIPT_BILL_QUOTE_AUDIT_VERSION = 22

private const val EXIF_METADATA_BACKFILL_VERSION = 3

private const val JOURNAL_LOCATION_REPAIR_SOURCE_V03249 = "AUTO_LOCATION_V03255"

private const val AUTO_JOURNAL_CONTEXT_SOURCE_V0321 = "AUTO_V0321"

private const val PROMOTED_MEDIA_CONTEXT_SOURCE_V0329 = "PROMOTED_MEDIA_V0329"

private const val JOURNAL_CONTEXT_REPAIR_LIMIT = 400

private const val JOURNAL_RECEIPT_REPAIR_LIMIT = 200

private const val UNRECOGNIZED_ACTIVITY = "\u672a\u8bc6\u522b"

private const val DOCUMENT_ARCHIVE_ACTIVITY = "\u8d44\u6599\u5f52\u6863"

/**
 * Every English phrase is lowercase and sits beside escaped non-Latin terms in the same list, and
 * the four lists that follow share this layout.
 */
private val LEGACY_PAID_RECEIPT_TERMS = listOf(
    "paid in full", "payment received", "payment successful", "payment complete",
    "payment completed", "payment sent", "transaction completed", "amount paid",
    "customer copy", "merchant copy", "\u5df2\u4ed8\u6b3e",
    "\u5df2\u652f\u4ed8", "\u652f\u4ed8\u6210\u529f", "\u4ed8\u6b3e\u6210\u529f",
    "\u4ea4\u6613\u6210\u529f", "\u4ed8\u6b3e\u5b8c\u6210"
)

private val LEGACY_QUOTE_TERMS = listOf(
    "quotation", "quote number", "quote #", "estimate", "estimated cost",
    "proposal", "valid until", "quotation valid", "not an invoice",
    "\u62a5\u4ef7", "\u62a5\u4ef7\u5355", "\u4f30\u4ef7",
    "\u4f30\u7b97", "\u65b9\u6848\u62a5\u4ef7", "\u62a5\u4ef7\u6709\u6548\u671f"
)

private val LEGACY_UNPAID_BILL_TERMS = listOf(
    "amount due", "balance due", "payment due", "due date", "please remit", "pay this amount",
    "minimum payment", "statement balance", "past due", "outstanding balance",
    "\u5e94\u4ed8\u91d1\u989d", "\u5e94\u4ed8\u4f59\u989d",
    "\u4ed8\u6b3e\u5230\u671f", "\u5230\u671f\u65e5", "\u8bf7\u4ed8\u6b3e",
    "\u6700\u4f4e\u8fd8\u6b3e", "\u903e\u671f", "\u672a\u4ed8\u4f59\u989d"
)

private val LEGACY_GENERIC_BILL_TERMS = listOf(
    "invoice", "invoice number", "bill to", "billing statement",
    "\u8d26\u5355", "\u5e33\u55ae", "\u53d1\u7968", "\u767c\u7968"
)

private val LEGACY_PAYMENT_METHOD_TERMS = listOf(
    "visa", "mastercard", "master card", "amex", "american express", "discover",
    "debit card", "credit card", "card ending", "card number", "auth code", "auth #",
    "transaction id", "cash tendered", "cash payment", "paypal", "zelle", "apple pay",
    "google pay", "\u5fae\u4fe1\u652f\u4ed8", "\u652f\u4ed8\u5b9d",
    "\u4fe1\u7528\u5361", "\u501f\u8bb0\u5361", "\u73fe\u91d1", "\u73b0\u91d1"
)

/**
 * The order of activityTexts follows the decoded token order. Only the location and activity
 * values are cleaned, so dateText, timeText and rawText keep whatever the entity stored.
 */
internal fun WatermarkEvidenceEntity.toParserEvidence(): WatermarkEvidenceParser.Evidence {
    // The decoded tokens feed only activityTexts, while the location comes from the entity's own
    // locationText field rather than from any token.
    val tokens = WatermarkSemanticTokenizer.decode(normalizedTokens)
    return WatermarkEvidenceParser.Evidence(
        dateText = dateText,
        timeText = timeText,
        locationText = WatermarkSemanticTokenizer.categoryValue(locationText),
        activityTexts = tokens.filter {
            it.type in setOf("PROJECT", "PERSON", "CUSTOMER", "PURPOSE", "KEYWORD")
        }.mapNotNull { token ->
            WatermarkSemanticTokenizer.categoryValue(token.value).ifBlank { null }
        },
        rawText = rawText,
    )
}
