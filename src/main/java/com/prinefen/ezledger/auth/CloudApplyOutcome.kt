/*
 * Holds the result of applying one request to a media record: its identifiers, a status, queue,
 * receipt and manual action strings, and the fields, values, association IDs and classification
 * that were applied.
 */
package com.prinefen.ezledger.auth

/**
 * Parameters from lockedSections onward default to empty lists or strings, so callers may leave
 * them out.
 */
data class CloudApplyOutcome(
    val schemaVersion: String,
    val requestUid: String,
    val mediaUid: String,
    val relationNumber: String,
    val status: String,
    val queueAction: String,
    val receiptAction: String,
    val manualAction: String,
    val fieldChangesApplied: List<String>,
    val fieldValuesApplied: Map<String, String>,
    val associationIdsAttached: List<Long>,
    val associationIdsDetached: List<Long>,
    val classificationApplied: Map<String, String>,
    val lockedSections: List<String> = emptyList(),
    val associationActionResults: List<CloudAssociationApplyResult> = emptyList(),
    val receiptMediaUid: String = "",
    val receiptDisplayName: String = "",
    val confirmedAssociations: List<CloudConfirmedAssociation> = emptyList(),
    val errors: List<String> = emptyList(),
)
