/*
 * Adapts a collector of per-kind progress maps so it can take raw lists of progress rows,
 * re-keying each list by kind before forwarding it.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.MediaKindProgress
import kotlinx.coroutines.flow.FlowCollector

private class DailyImportKindProgressCollector<T>(
    private val downstream: FlowCollector<Map<MediaKind, MediaKindProgress>>
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        // If value is not a List, this line throws ClassCastException, because the cast does not
        // check element types.
        val rows = value as List<MediaKindProgress>
        // Rows that share a kind keep only the last one, and an empty list is emitted as an empty
        // map.
        val rowsByKind = rows.associateBy(MediaKindProgress::kind)
        downstream.emit(rowsByKind)
    }
}
