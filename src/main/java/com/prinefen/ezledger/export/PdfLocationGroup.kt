/*
 * Journal rows grouped under one key, with a display string and header.
 */
package com.prinefen.ezledger.export

import com.prinefen.ezledger.data.local.JournalSourceRow

data class PdfLocationGroup(
    val key: String,
    val identityDisplay: String,
    val header: PdfLocationHeader,
    val rows: List<JournalSourceRow>,
)
