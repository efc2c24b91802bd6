/*
 * Wraps an Int collector so it accepts MaterialTypeSummary values, passing each summary's
 * itemCount downstream as a plain count.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.MaterialTypeSummary

import kotlinx.coroutines.flow.FlowCollector

class ImportTabCountMaterialCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<MaterialTypeSummary> {
    override suspend fun emit(value: MaterialTypeSummary) {
        downstream.emit(value.itemCount)
    }
}
