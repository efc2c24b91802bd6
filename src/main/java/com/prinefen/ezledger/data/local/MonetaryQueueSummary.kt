/*
 * Immutable per-state queue counts plus a Long amount; every field defaults to zero, so a
 * no-argument instance is an empty summary.
 */
package com.prinefen.ezledger.data.local

data class MonetaryQueueSummary(
    val totalCount: Int = 0,
    val processingCount: Int = 0,
    val reviewCount: Int = 0,
    val receiptCount: Int = 0,
    val waitingAssociationCount: Int = 0,
    val linkedCount: Int = 0,
    val duplicateCount: Int = 0,
    val amountMinor: Long = 0
)
