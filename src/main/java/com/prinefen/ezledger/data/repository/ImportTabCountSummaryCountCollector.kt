/*
 * Wraps an Int collector so it accepts ReceiptQueueSummary values, forwarding each summary's
 * allCount; ImportTabCountReceiptFlow collects upstream through it.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ReceiptQueueSummary

import kotlinx.coroutines.flow.FlowCollector

class ImportTabCountSummaryCountCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<ReceiptQueueSummary> {
    override suspend fun emit(value: ReceiptQueueSummary) {
        downstream.emit(value.allCount)
    }
}
