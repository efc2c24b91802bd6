/*
 * Tells whether cloud vision brought in a new token. Both pipe-separated strings are trimmed and
 * lowercased. The result is true only when the after string holds a prefixed token with a
 * non-blank value that was absent before.
 */
package com.prinefen.ezledger.work

object CloudVisionAssociationWakePolicy {
    private val cloudPrefixes = listOf("vision:", "brand:", "barcode:", "semantic:")

    fun shouldWake(
        visionUsed: Boolean,
        activeReceiptSource: Boolean,
        before: String,
        after: String,
    ): Boolean {
        if (!visionUsed || activeReceiptSource || before == after) return false
        val previous = tokens(before).toHashSet()
        // Example: before "vision:cat" and after "vision:cat|Brand:Acme" gives true, because
        // "brand:acme" is new; an after token of "brand:" alone gives false.
        return tokens(after).any { token ->
            cloudPrefixes.any { token.startsWith(it) } &&
                token.substringAfter(':').isNotBlank() &&
                token !in previous
        }
    }

    private fun tokens(raw: String): List<String> = raw
        .split('|')
        .map { it.trim().lowercase() }
        .filter { it.isNotBlank() }
}
