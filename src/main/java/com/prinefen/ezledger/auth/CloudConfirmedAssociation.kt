/*
 * Pairs a numeric media id with its string uid, display name and kind.
 */
package com.prinefen.ezledger.auth

data class CloudConfirmedAssociation(
    val mediaId: Long,
    val mediaUid: String,
    val displayName: String,
    val mediaKind: String
)
