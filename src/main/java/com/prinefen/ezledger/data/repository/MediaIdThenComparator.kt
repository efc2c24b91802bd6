/*
 * Extends a row comparator with a last tie-break on ascending mediaId, used only when previous
 * returns zero, so rows with distinct media ids get a fixed order.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.DuplicateRepairRow

private class MediaIdThenComparator(
    private val previous: Comparator<DuplicateRepairRow>,
) : Comparator<DuplicateRepairRow> {
    override fun compare(a: DuplicateRepairRow, b: DuplicateRepairRow): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(
            a.mediaId,
            b.mediaId
        )
    }
}
