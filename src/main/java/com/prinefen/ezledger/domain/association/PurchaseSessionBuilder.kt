/*
 * Scores how well a receipt's context matches a capture context from a precomputed time delta,
 * directory, device and GPS distance. Membership requires the time window, a compatible distance
 * and at least one contextual signal. The key buckets centerTime by window.
 */
package com.prinefen.ezledger.domain.association

object PurchaseSessionBuilder {
    fun evaluate(
        receiptId: Long,
        centerTime: Long,
        deltaMs: Long,
        sameDay: Boolean,
        sameDirectory: Boolean,
        sameDevice: Boolean,
        gpsDistanceMeters: Int,
        sessionWindowMs: Long,
        hardRadiusMeters: Int
    ): PurchaseSession {
        val timeInWindow = sameDay && Math.abs(deltaMs) <= sessionWindowMs
        // A negative distance means GPS is unknown and does not exclude.
        val gpsCompatible = gpsDistanceMeters < 0 || gpsDistanceMeters <= hardRadiusMeters
        // An unknown distance gives no context, so same directory or device is then required.
        val contextual = sameDirectory || sameDevice ||
            (gpsDistanceMeters in 0..hardRadiusMeters)
        val inSession = timeInWindow && gpsCompatible && contextual
        val score = buildList {
            if (timeInWindow) add(8)
            if (sameDirectory) add(4)
            if (sameDevice) add(3)
            // For example, 300 m adds 5, and a distance that is negative or beyond
            // hardRadiusMeters adds nothing. All signals at 100 m give 8+4+3+8=23, capped to 20.
            when (gpsDistanceMeters) {
                in 0..100 -> add(8)
                in 101..500 -> add(5)
                in 501..hardRadiusMeters -> add(2)
            }
        }.sum().coerceAtMost(20)
        // The divisor is floored at one minute. For example, 3,700,000 ms with a 1,800,000 ms
        // window gives bucket 2, and a non-positive centerTime gives 0.
        val bucketStart = (centerTime / sessionWindowMs.coerceAtLeast(60_000L)).takeIf { centerTime > 0L } ?: 0L
        return PurchaseSession(
            key = "PS-$receiptId-$bucketStart",
            inSession = inSession,
            evidenceScore = score,
            reason = "time=${if (timeInWindow) 1 else 0};dir=${if (sameDirectory) 1 else 0};device=${if (sameDevice) 1 else 0};gps=$gpsDistanceMeters"
        )
    }
}
