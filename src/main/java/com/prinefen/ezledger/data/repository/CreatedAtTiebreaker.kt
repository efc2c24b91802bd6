/*
 * Breaks ties left by an earlier media-id comparator using each id's source creation time from the
 * given rows, so earlier timestamps sort first.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

class CreatedAtTiebreaker(
    private val previous: java.util.Comparator<Long>,
    private val mediaRows: Map<Long, MediaFileEntity>,
) : java.util.Comparator<Long> {
    override fun compare(a: Long, b: Long): Int {
        val order = previous.compare(a, b)
        if (order != 0) return order
        // Missing rows and non-positive timestamps sort last.
        val sourceA = mediaRows[a]?.sourceCreatedAt?.takeIf { it > 0L } ?: Long.MAX_VALUE
        val sourceB = mediaRows[b]?.sourceCreatedAt?.takeIf { it > 0L } ?: Long.MAX_VALUE
        // Two ids without usable times compare as equal.
        return sourceA.compareTo(sourceB)
    }
}
