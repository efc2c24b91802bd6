/*
 * File-private holder pairing an ImportTab with receipt and media ID sets, both empty by default.
 */
package com.prinefen.ezledger.ui.navigation

import com.prinefen.ezledger.core.model.ImportTab

private data class JournalLinkedImportScope(
    val tab: ImportTab,
    val receiptIds: Set<Long> = emptySet(),
    val mediaIds: Set<Long> = emptySet()
)
