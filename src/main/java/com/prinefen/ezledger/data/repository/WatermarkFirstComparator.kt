package com.prinefen.ezledger.data.repository

/** Sort comparator that places non-watermark ids ahead of watermark ids. */
class WatermarkFirstComparator(
    private val watermarkIds: Set<Long>,
) : java.util.Comparator<Long> {
    /**
     * Non-watermark ids rank 0 and sort first; equal ranks return 0 for later tiebreakers.
     */
    override fun compare(a: Long, b: Long): Int =
        compareValues(
            if (watermarkIds.contains(a)) 1 else 0,
            if (watermarkIds.contains(b)) 1 else 0,
        )
}
