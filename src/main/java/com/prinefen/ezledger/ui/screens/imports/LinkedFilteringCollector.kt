/*
 * Wraps a flow collector so that each PagingData it receives is filtered down to linked items
 * before being passed on. On the receipt tab an item counts as linked by its receipt id; on every
 * other tab it counts as linked by its media id.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.paging.PagingData
import androidx.paging.filter
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.ImportItemRow
import kotlinx.coroutines.flow.FlowCollector

class LinkedFilteringCollector<T : Any>(
    private val collector: FlowCollector<T>,
    private val selectedTab: ImportTab,
    private val linkedReceiptIds: Set<Long>,
    private val linkedMediaIds: Set<Long>,
) : FlowCollector<T> {
    /**
     * Each emitted value is expected to be PagingData<ImportItemRow>, and the casts rely on that.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        collector.emit(
            (value as PagingData<ImportItemRow>).filter { item ->
                val isLinked = if (selectedTab == ImportTab.RECEIPT) {
                    // On the receipt tab, an item with a null receipt id is never linked.
                    item.receiptId != null && linkedReceiptIds.contains(item.receiptId)
                } else {
                    linkedMediaIds.contains(item.media.id)
                }
                isLinked
            } as T,
        )
    }
}
