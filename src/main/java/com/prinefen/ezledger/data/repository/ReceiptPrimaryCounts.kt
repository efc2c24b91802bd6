/*
 * Carries four receipt totals: pending manual, available, hidden duplicates and total duplicates.
 */
package com.prinefen.ezledger.data.repository

internal data class ReceiptPrimaryCounts(
    val pendingManual: Int,
    val available: Int,
    val duplicateHidden: Int,
    val duplicateTotal: Int
)
