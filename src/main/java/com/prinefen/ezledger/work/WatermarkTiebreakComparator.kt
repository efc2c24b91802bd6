/*
 * Sorts candidates without timestampWatermarkLikely ahead of flagged ones. If only a is flagged,
 * compareValues(1, 0) is positive, so a sorts after b.
 */
package com.prinefen.ezledger.work

private class WatermarkTiebreakComparator : Comparator<CloudAiWorker.RankedAssociationCandidate> {
    override fun compare(
        a: CloudAiWorker.RankedAssociationCandidate,
        b: CloudAiWorker.RankedAssociationCandidate,
    ): Int = compareValues(
        if (b.timestampWatermarkLikely) 0 else 1,
        if (a.timestampWatermarkLikely) 0 else 1,
    )
}
