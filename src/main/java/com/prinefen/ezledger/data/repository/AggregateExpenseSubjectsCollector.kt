/*
 * Regroups each emitted list of expense-subject rows by the category code that BusinessText
 * derives from each subject, sums totalMinor per category, and forwards the categories largest
 * total first, with ties broken by code and the result capped at limit.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.data.local.ExpenseSubjectRow

import kotlinx.coroutines.flow.FlowCollector

internal class AggregateExpenseSubjectsCollector(
    private val collector: FlowCollector<List<ExpenseSubjectRow>>,
    private val limit: Int,
) : FlowCollector<List<ExpenseSubjectRow>> {

    override suspend fun emit(value: List<ExpenseSubjectRow>) {

        val categorized = value.groupBy { row ->
            BusinessText.primaryAccountingCategoryCode(row.subject)
        }
        val aggregated = categorized.map { (category, values) ->
            ExpenseSubjectRow(
                subject = category,
                totalMinor = values.sumOf { it.totalMinor },
            )
        }
        val sorted = aggregated.sortedWith(
            SubjectTieBreakComparator(
                TotalMinorDescendingComparator(),
            ),
        )
        // A negative limit is raised to zero, so take emits an empty list instead of throwing.
        collector.emit(sorted.take(limit.coerceAtLeast(0)))
    }
}
