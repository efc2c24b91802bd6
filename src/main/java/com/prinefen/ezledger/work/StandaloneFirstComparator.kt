/*
 * Sorts candidates flagged likelyStandaloneTransaction first, but only when no receipt is given.
 * With a receipt, every pair compares equal.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.entity.ReceiptEntity

internal class StandaloneFirstComparator(
    private val receipt: ReceiptEntity?,
) : Comparator<CloudAiWorker.RankedAssociationCandidate> {
    override fun compare(
        a: CloudAiWorker.RankedAssociationCandidate,
        b: CloudAiWorker.RankedAssociationCandidate,
    ): Int {
        // The flags are crossed: if only a is standalone, left is 0 and right is 1, so the
        // negative result puts a first.
        val left = if (receipt == null && b.likelyStandaloneTransaction) 1 else 0
        val right = if (receipt == null && a.likelyStandaloneTransaction) 1 else 0
        return compareValues(left, right)
    }
}
