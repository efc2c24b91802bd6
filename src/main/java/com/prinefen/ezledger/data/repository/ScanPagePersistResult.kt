/*
 * A file-private record of row-id lists and owned-copy strings, each of which defaults to an empty
 * list.
 */
package com.prinefen.ezledger.data.repository

private data class ScanPagePersistResult(
    val insertedIds: List<Long> = emptyList(),
    val changedIds: List<Long> = emptyList(),
    val queuedDocumentIds: List<Long> = emptyList(),
    val obsoleteOwnedCopies: List<String> = emptyList(),
)
