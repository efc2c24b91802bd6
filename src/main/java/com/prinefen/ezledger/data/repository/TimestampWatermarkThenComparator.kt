/*
 * Extends a row comparator with a tie-break used only when previous returns zero: rows flagged
 * timestampWatermarkLikely map to 1 and sort after unflagged rows.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.DuplicateRepairRow

private class TimestampWatermarkThenComparator(
    private val previous: Comparator<DuplicateRepairRow>,
) : Comparator<DuplicateRepairRow> {
    override fun compare(a: DuplicateRepairRow, b: DuplicateRepairRow): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            if (a.timestampWatermarkLikely) 1 else 0,
            if (b.timestampWatermarkLikely) 1 else 0
        )
    }
}
