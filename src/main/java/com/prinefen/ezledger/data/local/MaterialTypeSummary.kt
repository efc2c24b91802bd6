/*
 * Holds summary counts and a Long amount; all default to zero, so a no-argument instance is empty.
 */
package com.prinefen.ezledger.data.local

data class MaterialTypeSummary(
    val itemCount: Int = 0,
    val amountMinor: Long = 0,
    val sellerCount: Int = 0,
    val availableCount: Int = 0,
    val duplicateCount: Int = 0,
    val manualCount: Int = 0,
    val waitingAssociationCount: Int = 0,
    val linkedCount: Int = 0,
)
