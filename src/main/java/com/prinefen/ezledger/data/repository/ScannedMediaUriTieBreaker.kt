/*
 * Orders scanned media by the wrapped comparator and compares uri only when that comparator
 * reports a tie.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.domain.model.ScannedMedia

class ScannedMediaUriTieBreaker(
    private val previousComparator: Comparator<ScannedMedia>
) : Comparator<ScannedMedia> {
    override fun compare(a: ScannedMedia, b: ScannedMedia): Int =
        previousComparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.uri, b.uri)
}
