package com.prinefen.ezledger.data.local

/** One project (customer) with its aggregated receipt statistics. */
data class ProjectCustomerSummary(
    val id: Long,
    val name: String,
    val receiptCount: Int,
    val amountMinor: Long,
    val firstDate: Long,
    val lastDate: Long,
    val associationCount: Int = 0,
    val createdAt: Long = 0
)
