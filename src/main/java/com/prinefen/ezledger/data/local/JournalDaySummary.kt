/*
 * Holds one day's totals for a journal: activity count, a total in minor units with optional
 * per-currency totals (empty unless supplied), and counts of places, media types, receipts and
 * unlinked items.
 */
package com.prinefen.ezledger.data.local

data class JournalDaySummary(
    val date: Long,
    val journalType: String,
    val journalId: Long?,
    val activityCount: Int,
    val totalMinor: Long,
    val currencyTotals: Map<String, Long> = emptyMap(),
    val placeCount: Int,
    val phonePhotoCount: Int,
    val screenshotCount: Int,
    val otherFileCount: Int,
    val videoCount: Int,
    val receiptCount: Int,
    val unlinkedCount: Int,
)
