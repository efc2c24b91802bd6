/*
 * Holds the switches and score thresholds for matching watermark location text, along with
 * defaults and a JSON reader. fromJson takes each missing key from defaults() and then runs the
 * result through validated(). That step clamps both minimum scores to 50..100 and forces the
 * raw-display and no-match fallback flags off, so parsed rules never carry them as true.
 */
package com.prinefen.ezledger.rules

import kotlin.ranges.coerceIn

import org.json.JSONObject

data class WatermarkLocationMappingRules(
    val enabled: Boolean,
    val allowHouseNumberOnlyNativeMatch: Boolean,
    val nativeMinimumScore: Int,
    val dictionaryMinimumScore: Int,
    /** 是否允许显示原始水印地点；validated() 始终将其置为 false。 */
    val rawWatermarkDisplayAllowed: Boolean,
    /** 水印没有匹配结果时是否生成词库兜底候选；validated() 始终将其置为 false。 */
    val dictionaryFallbackWithoutMatch: Boolean,
) {
    /**
     * Returns a copy and leaves the receiver unchanged; for example, a nativeMinimumScore of 30
     * becomes 50 and one of 120 becomes 100, while enabled and allowHouseNumberOnlyNativeMatch
     * pass through as given.
     */
    fun validated(): WatermarkLocationMappingRules {
        return copy(
            enabled = enabled,
            allowHouseNumberOnlyNativeMatch = allowHouseNumberOnlyNativeMatch,
            nativeMinimumScore = nativeMinimumScore.coerceIn(50, 100),
            dictionaryMinimumScore = dictionaryMinimumScore.coerceIn(50, 100),
            rawWatermarkDisplayAllowed = false,
            dictionaryFallbackWithoutMatch = false,
        )
    }

    companion object {
        /**
         * These defaults already satisfy validated(): 72 and 76 lie inside 50..100 and both forced
         * flags are false.
         */
        fun defaults(): WatermarkLocationMappingRules {
            return WatermarkLocationMappingRules(
                enabled = true,
                allowHouseNumberOnlyNativeMatch = true,
                nativeMinimumScore = 72,
                dictionaryMinimumScore = 76,
                rawWatermarkDisplayAllowed = false,
                dictionaryFallbackWithoutMatch = false,
            )
        }

        fun fromJson(json: JSONObject?): WatermarkLocationMappingRules? {
            // A null object gives null, whereas an empty object gives the defaults.
            json ?: return null
            val default = defaults()
            // A key whose value cannot be read as the expected type falls back to the matching
            // default.
            return WatermarkLocationMappingRules(
                enabled = json.optBoolean("enabled", default.enabled),
                allowHouseNumberOnlyNativeMatch = json.optBoolean(
                    "allowHouseNumberOnlyNativeMatch",
                    default.allowHouseNumberOnlyNativeMatch,
                ),
                nativeMinimumScore = json.optInt("nativeMinimumScore", default.nativeMinimumScore),
                dictionaryMinimumScore = json.optInt("dictionaryMinimumScore", default.dictionaryMinimumScore),
                rawWatermarkDisplayAllowed = json.optBoolean("rawWatermarkDisplayAllowed", default.rawWatermarkDisplayAllowed),
                dictionaryFallbackWithoutMatch = json.optBoolean("dictionaryFallbackWithoutMatch", default.dictionaryFallbackWithoutMatch),
            ).validated()
        }
    }
}
