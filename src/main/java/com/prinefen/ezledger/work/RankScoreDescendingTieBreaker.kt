/*
 * Wraps another candidate comparator and breaks its ties by rankScore, highest first.
 */
package com.prinefen.ezledger.work

internal class RankScoreDescendingTieBreaker(
    private val comparator: Comparator<CloudAiWorker.RankedAssociationCandidate>,
) : Comparator<CloudAiWorker.RankedAssociationCandidate> {
    override fun compare(
        a: CloudAiWorker.RankedAssociationCandidate,
        b: CloudAiWorker.RankedAssociationCandidate,
    ): Int {
        val previousCompare = comparator.compare(a, b)
        if (previousCompare != 0) {
            return previousCompare
        }
        // The arguments are swapped to give descending order: a rankScore of 0.9 sorts before 0.4.
        return compareValues(b.rankScore, a.rankScore)
    }
}
