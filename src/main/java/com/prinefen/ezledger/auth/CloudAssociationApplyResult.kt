/*
 * Pairs a media ID's requested action with the status and reason it ended with.
 */
package com.prinefen.ezledger.auth

data class CloudAssociationApplyResult(
    val mediaId: Long,
    val requestedAction: String,
    val status: String,
    val reason: String,
)
