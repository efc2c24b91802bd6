/*
 * Result of PurchaseSessionBuilder: session key, membership flag, capped score and flag summary.
 */
package com.prinefen.ezledger.domain.association

data class PurchaseSession(
    val key: String,
    val inSession: Boolean,
    val evidenceScore: Int,
    val reason: String
)
