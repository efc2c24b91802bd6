/*
 * Each upstream list becomes a fresh insertion-ordered map emitted once downstream, so an empty
 * list still emits an empty map.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ImportQueueNumberRow

import kotlinx.coroutines.flow.FlowCollector

/** Maps import queue rows into a media-id to queue-number lookup. */
class QueueNumberMapCollector(
    private val downstream: FlowCollector<Map<Long, Long>>,
) : FlowCollector<List<ImportQueueNumberRow>> {
    override suspend fun emit(value: List<ImportQueueNumberRow>) {
        val out = LinkedHashMap<Long, Long>(value.size.coerceAtLeast(16))
        for (row in value) {
            // A repeated media id keeps the later row's queue number.
            out[row.mediaId] = row.queueNumber
        }
        downstream.emit(out)
    }
}
