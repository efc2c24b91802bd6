/*
 * Sorts duplicate repair rows by descending business document rank, because b is compared before
 * a.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.DuplicateRepairRow

private class BusinessDocumentRankComparator : Comparator<DuplicateRepairRow> {
    override fun compare(a: DuplicateRepairRow, b: DuplicateRepairRow): Int {
        return compareValues(b.businessDocumentRank, a.businessDocumentRank)
    }
}
