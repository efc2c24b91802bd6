/*
 * One requested association change for a media ID; role and relationType fall back to defaults.
 */
package com.prinefen.ezledger.auth

data class CloudAssociationAction(
    val mediaId: Long,
    val role: String = "EXISTING",
    val action: String,
    val confidence: Int,
    val reason: String,
    val relationType: String = "OTHER",
)
