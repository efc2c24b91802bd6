/*
 * Wraps one day's journal source rows and exposes filtered views by material type; each view is
 * recomputed from rows on every access, so reading them repeatedly re-filters the list.
 */
package com.prinefen.ezledger.data.local

data class JournalDetailData(
    val date: Long,
    val journalType: String,
    val journalId: Long?,
    val rows: List<JournalSourceRow>,
) {
    val receiptRows: List<JournalSourceRow> get() = rows.filter { it.materialType == "RECEIPT" && it.receiptId != null }
    val billQuoteRows: List<JournalSourceRow> get() = rows.filter { it.materialType in setOf("BILL", "QUOTE") }
    val photoRows: List<JournalSourceRow> get() = rows.filter { it.isJournalPhotoVisible(false) }
    /**
     * A "RECEIPT" row whose receiptId is null matches neither receiptRows nor attachmentRows.
     */
    val attachmentRows: List<JournalSourceRow> get() = rows.filter { it.materialType !in setOf("RECEIPT", "BILL", "QUOTE", "PHOTO", "SCREENSHOT") }
}
