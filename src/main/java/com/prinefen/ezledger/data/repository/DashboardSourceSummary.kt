/*
 * Builds the receipt dashboard summary from state counts, completed and waiting totals, and the
 * primary counts, unpacking the primary counts into separate constructor arguments.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ReceiptStateCount

private class DashboardSourceSummary {
    suspend operator fun invoke(
        states: List<ReceiptStateCount>,
        completed: Int,
        waiting: Int,
        primary: ReceiptPrimaryCounts
    ): ReceiptDashboardSummary {
        // Arguments are positional, so this order must match ReceiptDashboardSummary's parameters.
        return ReceiptDashboardSummary(
            states,
            completed,
            waiting,
            primary.pendingManual,
            primary.available,
            primary.duplicateHidden,
            primary.duplicateTotal
        )
    }
}
