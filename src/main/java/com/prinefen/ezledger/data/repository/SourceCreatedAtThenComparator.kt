/*
 * Extends a row comparator with an ascending tie-break on sourceCreatedAt, applied only when
 * previous returns zero, so earlier sources sort first.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.DuplicateRepairRow

private class SourceCreatedAtThenComparator(
    private val previous: Comparator<DuplicateRepairRow>,
) : Comparator<DuplicateRepairRow> {
    override fun compare(a: DuplicateRepairRow, b: DuplicateRepairRow): Int {
        var previousCompare = previous.compare(a, b)
        if (previousCompare == 0) {
            // Rows without a positive creation time sort last.
            val aCreatedAt = a.sourceCreatedAt.takeIf { it > 0L } ?: Long.MAX_VALUE
            val bCreatedAt = b.sourceCreatedAt.takeIf { it > 0L } ?: Long.MAX_VALUE
            // Example: creation times 5 and 0 become 5 and Long.MAX_VALUE, so the row at 5 comes
            // first.
            previousCompare = compareValues(aCreatedAt, bCreatedAt)
        }
        return previousCompare
    }
}
