/*
 * Holds one immutable result of analysing a document: classification flags and a confidence score,
 * category and account strings, extracted receipt fields, association decisions, an action plan,
 * usage figures and vision-derived labels. It has no behavior of its own beyond the equality, copy
 * and toString that Kotlin generates for data classes.
 */
package com.prinefen.ezledger.auth

/**
 * Only the journal hint, the decision layer and the vision fields have defaults, so every other
 * property must be supplied when an instance is built. The vision fields default to false or
 * empty, so a result built without them reads as one where no vision was used.
 */
data class CloudDocumentAnalysis(
    val isReceipt: Boolean,
    val accountingRelevant: Boolean,
    val confidence: Int,
    val needsManual: Boolean,
    val documentType: String,
    val userCategory: String,
    val businessCategoryCode: String,
    val canonicalAccount: String,
    val quickBooksAccount: String,
    val receiptFields: CloudReceiptFields,
    val associationDecisions: List<CloudAssociationDecision>,
    val analysisSummary: String,
    val processingSummary: String,
    val reason: String,
    val model: String,
    val requestUid: String,
    val schemaVersion: String,
    val logUid: String,
    val relationNumber: String,
    val recordClass: String,
    val fileType: String,
    val actionPlan: CloudAppActionPlan,
    val journalHint: CloudJournalHint = CloudJournalHint(),
    val usage: CloudUsage,
    val jevDecision: CloudJevDecisionLayer = CloudJevDecisionLayer(),
    val visionUsed: Boolean = false,
    val visionModel: String = "",
    val visualLabels: List<String> = emptyList(),
    val brandLabels: List<String> = emptyList(),
    val barcodeValues: List<String> = emptyList(),
    val semanticTags: List<String> = emptyList(),
    val candidateVisionMediaIdsUsed: List<Long> = emptyList(),
)
