/*
 * Decides whether a photo may be auto-confirmed to a winning receipt candidate by parsing
 * key=value flags from each candidate's semicolon-separated reason string. The winner's evidence
 * first passes eligibility, distinctiveness and time-gap gates. Then each competitor's evidence is
 * checked for token overlap that would make the choice ambiguous. The first failing gate returns a
 * non-confirming Decision whose code names that gate.
 */
package com.prinefen.ezledger.domain.association

import java.util.Locale

/** 根据小票 reason 中的照片证据，判断能否自动确认照片归属的小票。 */
object IndependentPhotoOwnerResolutionPolicy {
    data class Candidate(val receiptId: Long, val score: Int, val reason: String)

    data class Decision(
        val mayConfirm: Boolean,
        val evidenceDecisiveWithoutLaneDrain: Boolean,
        val code: String
    )

    private data class Evidence(
        val tier: Int,
        val itemHits: Int,
        val visual: Boolean,
        val autoEligible: Boolean,
        val exactIdentity: Boolean,
        val locationConflict: Boolean,
        val tokens: Set<String>,
        val trustedMinutes: Long?
    ) {
        /**
         * Null minutes, meaning no real clock, never count as near purchase; 90 qualifies and 91
         * does not.
         */
        val trustedNearPurchase get() = trustedMinutes != null && trustedMinutes <= 90L
    }

    fun assess(winner: Candidate, competitors: List<Candidate>): Decision {
        val best = evidence(winner) ?: return blocked("NOT_INDEPENDENT_EVIDENCE")
        if (!best.autoEligible || !best.visual || best.locationConflict) return blocked("INELIGIBLE_OR_LOCATION")
        // Without exact identity the winner needs tier of at least 3, at least 3 item hits and at
        // least 3 distinct tokens; for example, tier 3 with 4 hits but two tokens is blocked.
        if (!best.exactIdentity && (best.tier < 3 || best.itemHits < 3 || best.tokens.size < 3)) {
            return blocked("INSUFFICIENT_DISTINCT_ITEMS")
        }
        // visual_item_hits is read from the raw reason, separately from item_hits. A quantity
        // match with at least three of them can stand in for exact identity when the gap is long.
        val sharedDeviceQuantity = property(winner.reason, "quantity_match") == "1" &&
            (property(winner.reason, "visual_item_hits")?.toIntOrNull() ?: 0) >= 3
        // An unknown clock (null minutes) never triggers this block.
        if (!best.exactIdentity && !sharedDeviceQuantity && best.trustedMinutes?.let { it > 90L } == true) {
            return blocked("LONG_GAP_REQUIRES_EXACT_PRODUCT_ID_OR_BRAND_QUANTITY")
        }
        competitors.mapNotNull(::evidence).forEach { rival ->
            if (rival.tier <= 1 || !rival.visual) return@forEach
            if (best.exactIdentity && rival.exactIdentity) return blocked("COMPETING_EXACT_IDENTITY")
            val overlap = best.tokens.intersect(rival.tokens).size
            val highTie = overlap >= 2
            // Both conditions need at least two shared tokens. This one also needs the rival's
            // tier to be at least the winner's, while the next needs rival tier 2 or higher.
            val sameTierCollision = rival.tier >= best.tier && overlap >= 2
            val strongerBroadRival = rival.tier >= 2 && highTie
            if (!sameTierCollision && !strongerBroadRival) return@forEach
            // The winner's minutes are non-null here because trustedNearPurchase checked them. For
            // example, winner 30 and rival 200 separate (gap 170), while winner 80 and rival 180
            // do not (gap 100).
            val timeSeparatesEqualEvidence =
                best.trustedNearPurchase && rival.trustedMinutes?.let { it >= 180L && it - best.trustedMinutes!! >= 120L } == true
            if (!timeSeparatesEqualEvidence) {
                return blocked(if (rival.tier >= best.tier) "SAME_TIER_PRODUCT_COLLISION" else "SHARED_PRODUCT_COMPETITION")
            }
        }
        val transactionUnique = property(winner.reason, "transaction_unique") == "1"
        // Competitors without photo evidence count as non-exact, so only an exact-identity rival
        // clears this flag.
        val lane = best.exactIdentity && transactionUnique && competitors.all { evidence(it)?.exactIdentity != true }
        val code = when {
            best.exactIdentity -> "EXACT_IDENTITY"
            best.trustedNearPurchase && !lane -> "TRUSTED_TRANSACTION_CLOCK"
            else -> "PRODUCT_DISTINCTIVENESS"
        }
        return Decision(true, lane, code)
    }

    private fun blocked(code: String) = Decision(false, false, code)

    /**
     * Returns null without the marker. Missing numbers default to 0, and each flag is true only
     * when its value is exactly "1".
     */
    private fun evidence(candidate: Candidate): Evidence? {
        val reason = candidate.reason
        if (!reason.contains("photo_evidence_v1=1")) return null
        val minutes = property(reason, "minutes")?.toLongOrNull()
            ?.takeIf { property(reason, "real_clock") == "1" && it >= 0L }
        val tokens = property(reason, "items")
            .orEmpty()
            .split(',')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.length >= 4 && it.all { ch -> ch.isLetterOrDigit() || ch == '-' } }
            .toSet()
        return Evidence(
            tier = property(reason, "evidence_tier")?.toIntOrNull() ?: 0,
            itemHits = property(reason, "item_hits")?.toIntOrNull() ?: 0,
            visual = property(reason, "visual") == "1",
            autoEligible = property(reason, "auto_eligible") == "1",
            exactIdentity = property(reason, "identity") == "1" && property(reason, "unique_id") == "1",
            locationConflict = property(reason, "location_conflict") == "1",
            tokens = tokens,
            trustedMinutes = minutes
        )
    }

    /**
     * The first segment with a matching prefix wins, and its value is what follows the first '=',
     * trimmed. Segments are not trimmed, so a key must directly follow a ';' or start the string.
     */
    private fun property(reason: String, name: String): String? =
        reason.split(';').firstOrNull { it.startsWith("$name=") }?.substringAfter('=')?.trim()
}
