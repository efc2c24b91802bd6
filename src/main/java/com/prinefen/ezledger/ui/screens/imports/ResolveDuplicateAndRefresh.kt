/*
 * Resolves a row's duplicate on the IO dispatcher, then refreshes the paging items so the list
 * reloads. Last, it takes the media id out of the shared resolving set.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.runtime.MutableState
import androidx.paging.compose.LazyPagingItems

import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resolveDuplicateAndRefresh(
    pagingItems: LazyPagingItems<ImportItemRow>,
    mediaId: Long,
    row: ImportItemRow,
    repository: EzLedgerRepository,
    keepOnlyThis: Boolean,
    resolvingDuplicateIdsDelegate: MutableState<Set<Long>>
) {
    try {
        withContext(Dispatchers.IO) {
            resolveDuplicateForRow(row, repository, mediaId, keepOnlyThis)
        }
        // This runs only when resolution returns normally. If resolution throws, the refresh is
        // skipped and the error propagates after the finally block.
        pagingItems.refresh()
    } finally {
        // The row is no longer being resolved, whether or not resolution succeeded
        resolvingDuplicateIdsDelegate.value = resolvingDuplicateIdsDelegate.value - mediaId
    }
}
