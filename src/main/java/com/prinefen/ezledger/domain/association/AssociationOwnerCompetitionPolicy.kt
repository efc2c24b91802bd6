/*
 * Picks which receipt should own an association when several compete, ranking contenders by flags
 * and numbers parsed from their ';'-separated key=value reason strings. choose passes the
 * comparator to minWithOrNull, so the contender that sorts first wins. Photo-evidence contenders
 * follow one ranking and all others a legacy one, and both end on the lower receiptId.
 */
package com.prinefen.ezledger.domain.association

object AssociationOwnerCompetitionPolicy {
    /**
     * Returns the contender the comparator ranks first, or null for an empty list.
     */
    fun choose(contenders: List<Contender>): Contender? = contenders.minWithOrNull(comparator)

    data class Contender(val receiptId: Long, val score: Int, val reason: String)

    // Orders contenders so that the preferred owner comes first.
    private val comparator = Comparator<Contender> { left, right ->
        val leftNew = left.reason.contains("photo_evidence_v1=1")
        val rightNew = right.reason.contains("photo_evidence_v1=1")
        if (leftNew || rightNew) {
            // Photo-evidence contenders: higher tier, then higher score, then a clearly earlier clock time wins.
            if (leftNew != rightNew) return@Comparator if (leftNew) -1 else 1
            // A missing or non-numeric tier counts as 0, so it loses to any positive tier.
            val leftTier = reasonValue(left.reason, "evidence_tier")?.toIntOrNull() ?: 0
            val rightTier = reasonValue(right.reason, "evidence_tier")?.toIntOrNull() ?: 0
            if (leftTier != rightTier) return@Comparator rightTier.compareTo(leftTier)
            if (left.score != right.score) return@Comparator right.score.compareTo(left.score)
            // The tiers are equal by this point, so checking only the left tier covers both.
            if (leftTier >= 3 && reasonValue(left.reason, "real_clock") == "1" && reasonValue(right.reason, "real_clock") == "1") {
                val leftMinutes = reasonValue(left.reason, "minutes")?.toLongOrNull()
                val rightMinutes = reasonValue(right.reason, "minutes")?.toLongOrNull()
                // Clock time decides only when the gap is at least 120 and the earlier value is at
                // most 90: 30 against 200 picks 30, while 100 against 300 falls through to
                // receiptId.
                if (leftMinutes != null && rightMinutes != null && kotlin.math.abs(leftMinutes - rightMinutes) >= 120 && minOf(leftMinutes, rightMinutes) <= 90) {
                    return@Comparator leftMinutes.compareTo(rightMinutes)
                }
            }
            return@Comparator left.receiptId.compareTo(right.receiptId)
        }
        // Legacy contenders: exact unique match, then lowest neighbor rank, then higher score.
        val leftExact = left.exactUnique()
        val rightExact = right.exactUnique()
        if (leftExact != rightExact) return@Comparator if (leftExact) -1 else 1

        val leftRank = left.neighborRank()
        val rightRank = right.neighborRank()
        val leftHasRank = leftRank != null
        val rightHasRank = rightRank != null
        // A contender with a usable neighbor rank beats one without, and the lower rank wins next.
        if (leftHasRank != rightHasRank) return@Comparator if (leftHasRank) -1 else 1
        if (leftHasRank && rightHasRank && leftRank != rightRank) return@Comparator leftRank!!.compareTo(rightRank!!)

        if (left.score != right.score) return@Comparator right.score.compareTo(left.score)

        // The lower receiptId breaks remaining ties, so distinct ids make the winner independent
        // of list order.
        left.receiptId.compareTo(right.receiptId)
    }

    private fun Contender.exactUnique(): Boolean =
        reasonValue(reason, "unique_id") == "1" ||
            reasonValue(reason, "structured_barcode_exact") == "1" ||
            reasonValue(reason, "explicit_unique_exact") == "1"

    /**
     * Non-numeric ranks and ranks below 1 count as no rank.
     */
    private fun Contender.neighborRank(): Int? =
        reasonValue(reason, "neighbor_rank")?.toIntOrNull()?.takeIf { it >= 1 }

    // Reads the value of a "key=value" entry from a ';'-separated reason string.
    private fun reasonValue(reason: String, key: String): String? {
        // Only the first entry starting exactly with key= counts, its text after the first '=' is
        // trimmed, and null means the key is absent.
        return reason.split(';').firstOrNull { it.startsWith("$key=") }?.substringAfter('=')?.trim()
    }
}
