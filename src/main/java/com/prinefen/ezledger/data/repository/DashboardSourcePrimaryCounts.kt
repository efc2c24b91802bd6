/*
 * Groups four receipt counts into a ReceiptPrimaryCounts, which DashboardSourceSummary later
 * spreads back into separate fields.
 */
package com.prinefen.ezledger.data.repository

private class DashboardSourcePrimaryCounts {
    suspend operator fun invoke(
        pendingManual: Int,
        available: Int,
        duplicateHidden: Int,
        duplicateTotal: Int
    ): ReceiptPrimaryCounts {
        return ReceiptPrimaryCounts(pendingManual, available, duplicateHidden, duplicateTotal)
    }
}
