/*
 * Holds receipt counts for each queue category, and every count defaults to zero when omitted.
 */
package com.prinefen.ezledger.data.local

data class ReceiptQueueSummary(
    val allCount: Int = 0,
    val availableCount: Int = 0,
    val manualCount: Int = 0,
    val waitingAssociationCount: Int = 0,
    val linkedCount: Int = 0,
)
