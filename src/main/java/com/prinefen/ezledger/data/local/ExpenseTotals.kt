/*
 * Holds today's total and the overall total, both defaulting to zero.
 */
package com.prinefen.ezledger.data.local

data class ExpenseTotals(
    val todayMinor: Long = 0,
    val totalMinor: Long = 0,
)
