/*
 * Extends a row comparator with a tie-break that runs only when previous returns zero.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.DuplicateRepairRow

private class DuplicateStateThenComparator(
    private val previous: Comparator<DuplicateRepairRow>,
) : Comparator<DuplicateRepairRow> {
    override fun compare(a: DuplicateRepairRow, b: DuplicateRepairRow): Int {
        val previousCompare = previous.compare(a, b)
        // PREFERRED maps to 0 and every other state to 1, so preferred rows sort first.
        return if (previousCompare != 0) previousCompare else compareValues(
            if (a.duplicateState == DuplicateState.PREFERRED) 0 else 1,
            if (b.duplicateState == DuplicateState.PREFERRED) 0 else 1
        )
    }
}
