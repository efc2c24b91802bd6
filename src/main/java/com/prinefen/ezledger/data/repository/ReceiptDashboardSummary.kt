/*
 * Combines per-state receipt counts with six totals for dashboard display, from completed and
 * waiting through to duplicate counts.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ReceiptStateCount

internal data class ReceiptDashboardSummary(
    val states: List<ReceiptStateCount>,
    val completed: Int,
    val waiting: Int,
    val pendingManual: Int,
    val available: Int,
    val duplicateHidden: Int,
    val duplicateTotal: Int
)
