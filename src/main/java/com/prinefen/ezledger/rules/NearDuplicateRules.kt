/*
 * Holds the tuning limits for near-duplicate detection: the maximum hash distances for ordinary
 * images, screenshot cross-checks, watermark pairs and bursts, the time windows for watermark,
 * burst and history-repair matching, and a cap on history-repair rows. Callers get an instance
 * from defaults() or fromJson(). fromJson() reads each key with a per-key fallback to defaults(),
 * then passes the result through validated(), which clamps every numeric field into a fixed range.
 * The enabled flag is copied as read and is never clamped.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class NearDuplicateRules(
    val enabled: Boolean,
    val ordinaryFullHashMaxDistance: Int,
    val ordinaryContentHashMaxDistance: Int,
    val screenshotCrossContentHashMaxDistance: Int,
    val screenshotCrossFullHashMaxDistance: Int,
    val watermarkPairWindowMinutes: Int,
    val watermarkContentHashMaxDistance: Int,
    val watermarkFullHashMaxDistance: Int,
    val burstWindowSeconds: Int,
    val burstContentHashMaxDistance: Int,
    val burstFullHashMaxDistance: Int,
    val historyRepairWindowMinutes: Int,
    val historyRepairMaxRows: Int,
) {
    /**
     * Returns a copy with each numeric field clamped to its nearest bound rather than rejected.
     * For example, burstWindowSeconds 3 becomes 5 and historyRepairMaxRows 50000 becomes 20000.
     * Ordinary and screenshot distances may be 0, but watermark and burst distances keep floors of
     * 4 and 8. Both time windows keep a floor of 1.
     */
    fun validated(): NearDuplicateRules {
        return copy(
            ordinaryFullHashMaxDistance = ordinaryFullHashMaxDistance.coerceIn(0, 12),
            ordinaryContentHashMaxDistance = ordinaryContentHashMaxDistance.coerceIn(0, 14),
            screenshotCrossContentHashMaxDistance = screenshotCrossContentHashMaxDistance.coerceIn(0, 20),
            screenshotCrossFullHashMaxDistance = screenshotCrossFullHashMaxDistance.coerceIn(0, 32),
            watermarkPairWindowMinutes = watermarkPairWindowMinutes.coerceIn(1, 180),
            watermarkContentHashMaxDistance = watermarkContentHashMaxDistance.coerceIn(4, 24),
            watermarkFullHashMaxDistance = watermarkFullHashMaxDistance.coerceIn(8, 40),
            burstWindowSeconds = burstWindowSeconds.coerceIn(5, 600),
            burstContentHashMaxDistance = burstContentHashMaxDistance.coerceIn(4, 24),
            burstFullHashMaxDistance = burstFullHashMaxDistance.coerceIn(8, 40),
            historyRepairWindowMinutes = historyRepairWindowMinutes.coerceIn(1, 180),
            historyRepairMaxRows = historyRepairMaxRows.coerceIn(200, 20000),
        )
    }

    companion object {
        /**
         * Every default already lies inside the range that validated() enforces, so returning this
         * without clamping matches what fromJson() would produce.
         */
        fun defaults() = NearDuplicateRules(
            enabled = true,
            ordinaryFullHashMaxDistance = 5,
            ordinaryContentHashMaxDistance = 6,
            screenshotCrossContentHashMaxDistance = 11,
            screenshotCrossFullHashMaxDistance = 24,
            watermarkPairWindowMinutes = 30,
            watermarkContentHashMaxDistance = 14,
            watermarkFullHashMaxDistance = 32,
            burstWindowSeconds = 120,
            burstContentHashMaxDistance = 18,
            burstFullHashMaxDistance = 28,
            historyRepairWindowMinutes = 30,
            historyRepairMaxRows = 8000,
        )

        /**
         * Builds rules from a possibly partial JSON object, so a missing key keeps only that
         * field's default. With org.json, a value that cannot be read as the requested type also
         * falls back to the default.
         */
        fun fromJson(json: JSONObject?): NearDuplicateRules {
            val defaults = defaults()
            // A null object skips parsing and clamping entirely and returns the defaults.
            if (json == null) return defaults
            // Clamping runs last, so an out-of-range value in the JSON is pulled to a bound
            // instead of being used as given.
            return NearDuplicateRules(
                enabled = json.optBoolean("enabled", defaults.enabled),
                ordinaryFullHashMaxDistance = json.optInt("ordinaryFullHashMaxDistance", defaults.ordinaryFullHashMaxDistance),
                ordinaryContentHashMaxDistance = json.optInt("ordinaryContentHashMaxDistance", defaults.ordinaryContentHashMaxDistance),
                screenshotCrossContentHashMaxDistance = json.optInt("screenshotCrossContentHashMaxDistance", defaults.screenshotCrossContentHashMaxDistance),
                screenshotCrossFullHashMaxDistance = json.optInt("screenshotCrossFullHashMaxDistance", defaults.screenshotCrossFullHashMaxDistance),
                watermarkPairWindowMinutes = json.optInt("watermarkPairWindowMinutes", defaults.watermarkPairWindowMinutes),
                watermarkContentHashMaxDistance = json.optInt("watermarkContentHashMaxDistance", defaults.watermarkContentHashMaxDistance),
                watermarkFullHashMaxDistance = json.optInt("watermarkFullHashMaxDistance", defaults.watermarkFullHashMaxDistance),
                burstWindowSeconds = json.optInt("burstWindowSeconds", defaults.burstWindowSeconds),
                burstContentHashMaxDistance = json.optInt("burstContentHashMaxDistance", defaults.burstContentHashMaxDistance),
                burstFullHashMaxDistance = json.optInt("burstFullHashMaxDistance", defaults.burstFullHashMaxDistance),
                historyRepairWindowMinutes = json.optInt("historyRepairWindowMinutes", defaults.historyRepairWindowMinutes),
                historyRepairMaxRows = json.optInt("historyRepairMaxRows", defaults.historyRepairMaxRows),
            ).validated()
        }
    }
}
