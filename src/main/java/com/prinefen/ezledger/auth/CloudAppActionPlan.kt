/*
 * Holds one plan of actions, field updates and thresholds, with every property defaulted so
 * callers can set only the values that differ.
 */
package com.prinefen.ezledger.auth

/**
 * copy() is shallow, so a copied plan shares its lists and classification object with the plan it
 * came from.
 */
data class CloudAppActionPlan(
    val schemaVersion: String = "ezledger.ai.document.v14",
    val minimumApplyConfidence: Int = 70,
    val minimumAssociationConfidence: Int = 70,
    val relationNumber: String = "",
    val recordClass: String = "other_manual",
    val physicalFileType: String = "OTHER",
    val queueAction: String = "KEEP_CURRENT",
    val receiptAction: String = "NONE",
    val manualAction: String = "KEEP",
    val fieldUpdates: List<CloudFieldUpdate> = emptyList(),
    val classification: CloudClassificationPlan = CloudClassificationPlan(),
    val associationActions: List<CloudAssociationAction> = emptyList(),
    val lockedSections: List<String> = emptyList(),
    val reason: String = "",
)
