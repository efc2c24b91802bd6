/*
 * Holds the timing thresholds and pure checks that decide whether stalled work may be recovered,
 * whether a counter delta can be trusted, and whether a collection window is valid.
 */
package com.prinefen.ezledger.diagnostics

object RuntimeReliabilityPolicy {
    const val STALE_MS = 90_000L
    const val HARD_STALE_LIVE_MS = 360_000L
    const val COOLDOWN_MS = 90_000L
    const val MAX_COLLECTION_MS = 30_000L

    fun recoveryAllowed(
        now: Long,
        heartbeatAt: Long,
        elapsed: Long,
        lastRecoveryElapsed: Long,
        ready: Int,
        liveLeases: Int
    ): Boolean {
        // For example, a heartbeat 100,000 ms old with no prior recovery passes. A recovery 70,000
        // ms earlier on the elapsed clock blocks it until 90,000 ms have passed.
        if (ready <= 0) return false
        if (liveLeases > 0) return false
        // A heartbeat from the future never counts as stale.
        val heartbeatStale = heartbeatAt <= now && (heartbeatAt <= 0L || now - heartbeatAt >= STALE_MS)
        if (!heartbeatStale) return false
        // A negative gap, meaning the elapsed clock went backwards, allows recovery.
        val sinceRecovery = elapsed - lastRecoveryElapsed
        return lastRecoveryElapsed <= 0L ||
            sinceRecovery < 0L ||
            sinceRecovery >= COOLDOWN_MS
    }

    /**
     * For example, 120 after 100 gives 20, while 80 after 100 or a different generation gives
     * null.
     */
    fun exactDelta(
        current: Long,
        previous: Long?,
        sameGeneration: Boolean
    ): Long? = if (sameGeneration && previous != null && current >= previous) current - previous else null

    fun activeStall(
        noProgress: Boolean,
        currentScreenOff: Boolean
    ): Boolean = noProgress || currentScreenOff

    /**
     * Requires the wall times to be in order and a duration from 0 through 30,000 ms inclusive.
     */
    fun collectionUsable(
        startWall: Long,
        endWall: Long,
        durationMs: Long
    ): Boolean = endWall >= startWall &&
        durationMs in 0..MAX_COLLECTION_MS
}
