/*
 * Pairs an expense subject with its summed total, held as a Long.
 */
package com.prinefen.ezledger.data.local

data class ExpenseSubjectRow(
    val subject: String,
    val totalMinor: Long,
)
