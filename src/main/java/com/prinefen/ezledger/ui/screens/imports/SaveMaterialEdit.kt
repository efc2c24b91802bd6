/*
 * Saves an inline amount and seller edit on the IO dispatcher, off the main thread, then reloads
 * the paged list.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.paging.compose.LazyPagingItems

import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMaterialEditAndRefresh(
    pagingItems: LazyPagingItems<ImportItemRow>,
    repository: EzLedgerRepository,
    mediaId: Long,
    amountMinor: Long?,
    seller: String?
) {
    withContext(Dispatchers.IO) {
        saveMaterialEdit(repository, mediaId, amountMinor, seller)
    }
    // This line is not reached if the save throws, since the exception propagates first.
    pagingItems.refresh()
}
