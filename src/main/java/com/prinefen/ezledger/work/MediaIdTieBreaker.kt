/*
 * Wraps another candidate comparator and, only when that comparator returns zero, orders by media
 * id ascending, so tied candidates get a fixed order by id.
 */
package com.prinefen.ezledger.work

internal class MediaIdTieBreaker(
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
        return compareValues(a.media.id, b.media.id)
    }
}
