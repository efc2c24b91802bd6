/*
 * Sorts pairs whose first element is a pair by that inner Long, largest first, with nulls last.
 */
package com.prinefen.ezledger.data.repository

import kotlin.comparisons.compareValues
import kotlin.Pair

class EzLedgerRepositoryEnqueueJournalQualityAiReviewSortedByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(((b as Pair<*, *>).first as Pair<*, *>).first as Long?, ((a as Pair<*, *>).first as Pair<*, *>).first as Long?)
    }
}
