/*
 * Groups each string under itself, so a call such as eachCount counts each distinct string.
 */
package com.prinefen.ezledger.data.repository

private class DuplicateRepairGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}
