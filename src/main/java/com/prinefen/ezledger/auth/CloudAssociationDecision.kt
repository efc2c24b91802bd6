/*
 * Holds one media item's cloud verdict, with relationType defaulting to "OTHER".
 */
package com.prinefen.ezledger.auth

data class CloudAssociationDecision(
    val mediaId: Long,
    val role: String,
    val action: String,
    val keep: Boolean,
    val confidence: Int,
    val reason: String,
    val relationType: String = "OTHER"
)
