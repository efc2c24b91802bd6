/*
 * Extends a row comparator with a tie-break on qualityScore, used only when previous returns zero;
 * b is compared first, so higher scores sort ahead.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.DuplicateRepairRow

private class QualityScoreThenComparator(
    private val previous: Comparator<DuplicateRepairRow>,
) : Comparator<DuplicateRepairRow> {
    override fun compare(a: DuplicateRepairRow, b: DuplicateRepairRow): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            b.qualityScore,
            a.qualityScore
        )
    }
}
