/*
 * Wraps a source flow so that each collection sends every upstream list through
 * AggregateExpenseSubjectsCollector, which aggregates and trims it before the downstream collector
 * sees it.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ExpenseSubjectRow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AggregateExpenseSubjectsMapFlow(
    private val source: Flow<List<ExpenseSubjectRow>>,
    private val limit: Int,
) : Flow<List<ExpenseSubjectRow>> {
    override suspend fun collect(collector: FlowCollector<List<ExpenseSubjectRow>>) {
        source.collect(AggregateExpenseSubjectsCollector(collector, limit))
    }
}
