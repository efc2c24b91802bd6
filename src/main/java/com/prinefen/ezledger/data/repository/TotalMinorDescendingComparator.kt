/*
 * Orders expense-subject rows by totalMinor, largest first, by swapping the arguments to
 * compareValues.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.ExpenseSubjectRow

internal class TotalMinorDescendingComparator() : Comparator<ExpenseSubjectRow> {

    override fun compare(a: ExpenseSubjectRow, b: ExpenseSubjectRow): Int =
        compareValues(b.totalMinor, a.totalMinor)


}
