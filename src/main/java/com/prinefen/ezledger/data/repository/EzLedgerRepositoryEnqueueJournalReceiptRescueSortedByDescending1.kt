/*
 * Sorts pairs by their Int second element in descending order, with null values after non-null
 * ones.
 */
package com.prinefen.ezledger.data.repository

import kotlin.comparisons.compareValues
import kotlin.Pair

class EzLedgerRepositoryEnqueueJournalReceiptRescueSortedByDescending1<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((b as Pair<*, *>).second as Int?, (a as Pair<*, *>).second as Int?)
    }
}
