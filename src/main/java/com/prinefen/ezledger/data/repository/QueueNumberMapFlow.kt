package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ImportQueueNumberRow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow that turns each emitted list of queue rows into a media-id to queue-number map. */
class QueueNumberMapFlow(
    private val upstream: Flow<List<ImportQueueNumberRow>>,
) : Flow<Map<Long, Long>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, Long>>) {
        // Every upstream list becomes exactly one map emission, in the same order, for each new
        // collection.
        upstream.collect(QueueNumberMapCollector(collector))
    }
}
