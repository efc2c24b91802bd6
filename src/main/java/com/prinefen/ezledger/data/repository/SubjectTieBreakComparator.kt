/*
 * Wraps another comparator and, only when it reports a tie, falls back to the natural order of
 * subject, so rows with equal primary keys still sort in a fixed order.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ExpenseSubjectRow

internal class SubjectTieBreakComparator(
    private val primary: Comparator<ExpenseSubjectRow>,
    ) : Comparator<ExpenseSubjectRow> {

    override fun compare(a: ExpenseSubjectRow, b: ExpenseSubjectRow): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(a.subject, b.subject)
        }
    }


}
