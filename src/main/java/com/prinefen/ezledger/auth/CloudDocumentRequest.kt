/*
 * Bundles what local processing learned about one media item (its text, document type, confidence,
 * categories, accounts, receipt fields, associations and user locks) into one immutable value for
 * a cloud document request, with an optional vision image and a staging label that defaults to
 * METADATA_GATE.
 */
package com.prinefen.ezledger.auth

import com.prinefen.ezledger.domain.ai.CloudVisionImagePayload

/**
 * As a data class it gets value equality and copy() over every constructor field, so a follow-up
 * request can copy an existing one and change only fields such as aiStage, visionImage or
 * parentRequestUid.
 */
data class CloudDocumentRequest(
    val requestUid: String,
    val mediaUid: String,
    val relationNumber: String,
    val recordClass: String,
    val mediaKind: String,
    val mimeType: String,
    val localText: String,
    val localDocumentType: String,
    val localConfidence: Int,
    val localUserCategory: String,
    val localBusinessCategory: String,
    val localContentType: String,
    val localCanonicalAccount: String,
    val localQuickBooksAccount: String,
    val localVisualLabels: String = "",
    val localJournalType: String = "",
    val localWatermarkText: String = "",
    val localWatermarkTokens: List<String> = emptyList(),
    val localReceiptFields: CloudReceiptFields,
    val associations: List<CloudAssociationInput>,
    val userLocks: CloudUserLocks,
    val missingCriticalFields: List<String> = emptyList(),
    val requestedTasks: List<String> = emptyList(),
    val visionImage: CloudVisionImagePayload? = null,
    val aiStage: String = "METADATA_GATE",
    val parentRequestUid: String = ""
)
