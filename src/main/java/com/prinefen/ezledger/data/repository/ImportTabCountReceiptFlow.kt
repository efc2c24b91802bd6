/*
 * Maps a flow of ReceiptQueueSummary into a flow of counts: collecting it collects upstream
 * through a collector that emits each summary's allCount.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ReceiptQueueSummary

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ImportTabCountReceiptFlow(
    private val upstream: Flow<ReceiptQueueSummary>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ImportTabCountSummaryCountCollector<ReceiptQueueSummary>(collector))
    }
}
