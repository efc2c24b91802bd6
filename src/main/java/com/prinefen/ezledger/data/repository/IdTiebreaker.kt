/*
 * Breaks ties from the earlier comparator by ascending raw id, so distinct ids never tie.
 */
package com.prinefen.ezledger.data.repository

class IdTiebreaker(
    private val previous: java.util.Comparator<Long>,
) : java.util.Comparator<Long> {
    override fun compare(a: Long, b: Long): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a, b)
}
