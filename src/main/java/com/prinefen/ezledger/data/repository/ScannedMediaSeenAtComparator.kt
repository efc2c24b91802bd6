package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.domain.model.ScannedMedia

/**
 * Orders by effective creation time. Items without one all tie at seenAt, so a stable sort keeps
 * their input order.
 */
class ScannedMediaSeenAtComparator(
    private val seenAt: Long
) : Comparator<ScannedMedia> {
    // Non-positive creation times fall back to the scan time.
    override fun compare(a: ScannedMedia, b: ScannedMedia): Int =
        compareValues(
            a.sourceCreatedAt.takeIf { it > 0 } ?: seenAt,
            b.sourceCreatedAt.takeIf { it > 0 } ?: seenAt
        )
}
