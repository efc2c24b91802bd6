/*
 * Wraps a flow collector so that each PagingData it receives is filtered by
 * PrimaryLocationPredicate before being forwarded.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.paging.PagingData
import androidx.paging.filter
import com.prinefen.ezledger.data.local.ImportItemRow
import kotlinx.coroutines.flow.FlowCollector

class PrimaryLocationFilteringCollector<T : Any>(
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // The filter is applied to items as their pages load.
        collector.emit(
            (value as PagingData<ImportItemRow>).filter(PrimaryLocationPredicate) as T,
        )
    }
}
