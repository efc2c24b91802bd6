/*
 * Holds the tuning knobs for reading watermark text: token sets, line and label limits, feature
 * flags and geometry thresholds, plus a nested location-mapping rule set. A few helpers apply
 * those rules to OCR strings: a manual alias lookup, removal of a pushpin-like prefix glued to a
 * label, and splitting a label on delimiters. Instances come from defaults() or from fromJson(),
 * which falls back to the defaults for each missing key and then runs validated() to clamp the
 * numeric fields.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * Immutable; numeric limits are only guaranteed in range after validated(). fromJson applies it,
 * but the constructor and defaults() do not.
 */
data class WatermarkRules(
    val enabled: Boolean,
    val relativeDateTokens: Set<String>,
    val pushpinOcrArtifacts: Set<String>,
    val blockedSemanticTokens: Set<String>,
    val allowedLowercaseSemanticLabels: Set<String>,
    val repairCompactDateOcr: Boolean,
    val semanticDelimiters: Set<String>,
    val maxSpatialClusterLines: Int,
    val maxWholeImageLines: Int,
    val maxSemanticLabels: Int,
    val manualAliasEnabled: Boolean,
    val manualAliases: Map<String, String>,
    val locationMapping: WatermarkLocationMappingRules,
    val targetedSpatialPreflightOnly: Boolean,
    val fragmentedClockStitchEnabled: Boolean,
    val duplicateOverlayPairPreflightEnabled: Boolean,
    val compactFooterTemplateEnabled: Boolean,
    val coloredFooterPriorEnabled: Boolean,
    val compactFooterMinCenterY: Double,
    val compactFooterColorPriorMinPermille: Int,
    val broadClockVisualTriggerEnabled: Boolean,
    val historicalVisualRecallLimit: Int,
    val largeBareClockMinHeight: Double,
    val hugeBareClockMinHeight: Double,
) {
    /**
     * The lookup key is trimmed and lowercased, so alias keys only match if stored that way. For
     * example, " Office " with an alias "office" to "Work" gives "Work". On a miss the original
     * untrimmed value comes back.
     */
    fun applyAlias(value: String): String {
        if (!manualAliasEnabled || value.isBlank() || manualAliases.isEmpty()) return value
        return manualAliases[value.trim().lowercase()] ?: value
    }

    /**
     * Removes at most one leading artifact, and only when it is glued to a tail that passes the
     * checks below. The result is always trimmed.
     */
    fun stripAttachedPushpinArtifact(value: String): String {
        val trimmed = value.trim()
        // Longest first, so two-char emoji such as 📍 (a UTF-16 surrogate pair) are tried before
        // single characters. The first artifact whose tail passes wins.
        for (artifact in pushpinOcrArtifacts.filter { it.isNotBlank() }.sortedByDescending { it.length }) {
            // A value that is only the artifact, such as "7", is never stripped to empty.
            if (!trimmed.startsWith(artifact) || trimmed.length <= artifact.length) continue
            val tail = trimmed.substring(artifact.length)
            val tailStart = tail.firstOrNull() ?: continue
            // A space after the artifact means it is not treated as glued on. "📍 Home" therefore
            // comes back as "📍 Home" unless another artifact matches.
            if (tailStart.isWhitespace()) continue
            // For single-character artifacts an uppercase start only counts when the tail has a space or another capital.
            val looksLikeWatermarkSemantics = when {
                // Single digit artifacts. "7today" gives "today" via a relative-date token, and
                // "1昨天" is stripped because its tail starts above ASCII. "9Coffee Shop" gives
                // "Coffee Shop" because of the space, while "1Cafe" stays unchanged.
                artifact.singleOrNull()?.isDigit() == true -> {
                    relativeDateTokens.any { token ->
                        tail.equals(token, ignoreCase = true) || tail.startsWith(token, ignoreCase = true)
                    } || tailStart.code > 0x7F ||
                        (tailStart.isUpperCase() && (' ' in tail || tail.drop(1).count { it.isUpperCase() } >= 1))
                }
                // Single letter artifacts, including "了", since CJK ideographs count as letters.
                // "fMy Home" gives "My Home", while "YHome" and "了Work" stay unchanged because
                // their tails have no space and no second capital.
                artifact.singleOrNull()?.isLetter() == true -> {
                    relativeDateTokens.any { token ->
                        tail.equals(token, ignoreCase = true) || tail.startsWith(token, ignoreCase = true)
                    } || tailStart.code > 0x7F ||
                        (tailStart.isUpperCase() && (' ' in tail || tail.drop(1).any { it.isUpperCase() }))
                }
                else -> tailStart.isLetterOrDigit() || tailStart.code > 0x7F
            }
            if (!looksLikeWatermarkSemantics) continue
            // Returns right away, so a chain like "📍7today" loses only the pin and gives "7today".
            return tail.trim()
        }
        return trimmed
    }

    /**
     * Applies every non-empty delimiter literally (String.split with a String is not a regex),
     * then trims and drops blank pieces. With the defaults, "Work | Lunch；Coffee,," gives [Work,
     * Lunch, Coffee]. A blank input gives an empty list.
     */
    fun splitSemantic(value: String): List<String> {
        var parts = listOf(value)
        // Empty delimiters are skipped because splitting on "" would break the value into single
        // characters.
        for (delimiter in semanticDelimiters.filter { it.isNotEmpty() }) {
            parts = parts.flatMap { it.split(delimiter) }
        }
        return parts.map { it.trim() }.filter { it.isNotBlank() }
    }

    /**
     * Clamps only the numeric fields and delegates the nested mapping rules. For example,
     * maxSemanticLabels 0 becomes 1 and maxWholeImageLines 500 becomes 240. Both clock heights are
     * clamped on their own, so large (up to 0.090) can still exceed huge (down to 0.065).
     */
    fun validated(): WatermarkRules =
        copy(
            maxSpatialClusterLines = maxSpatialClusterLines.coerceIn(4, 32),
            maxWholeImageLines = maxWholeImageLines.coerceIn(20, 240),
            maxSemanticLabels = maxSemanticLabels.coerceIn(1, 30),
            locationMapping = locationMapping.validated(),
            compactFooterMinCenterY = compactFooterMinCenterY.coerceIn(0.68, 0.95),
            compactFooterColorPriorMinPermille = compactFooterColorPriorMinPermille.coerceIn(1, 40),
            historicalVisualRecallLimit = historicalVisualRecallLimit.coerceIn(0, 240),
            largeBareClockMinHeight = largeBareClockMinHeight.coerceIn(0.045, 0.090),
            hugeBareClockMinHeight = hugeBareClockMinHeight.coerceIn(0.065, 0.120),
        )

    companion object {
        // All numeric values here already sit inside the validated() ranges. The English
        // relative-date tokens also appear in blockedSemanticTokens.
        fun defaults(): WatermarkRules =
            WatermarkRules(
                enabled = true,
                relativeDateTokens =
                    setOf(
                        "today",
                        "今天",
                        "yesterday",
                        "昨天",
                        "tomorrow",
                        "明天",
                        "前天",
                    ),
                pushpinOcrArtifacts = setOf("📍", "📌", "1", "7", "9", "f", "y", "Y", "了"),
                blockedSemanticTokens =
                    setOf(
                        "today",
                        "yesterday",
                        "tomorrow",
                        "name",
                        "date",
                        "time",
                        "address",
                        "total",
                        "subtotal",
                        "tax",
                        "amount",
                        "signature",
                        "水印相机",
                        "timestamp camera",
                        "watermark camera",
                        "ociops",
                        "network",
                        "timezone",
                        "gmt",
                        "utc",
                        "gps",
                        "网络",
                        "时区",
                        "時區",
                    ),
                allowedLowercaseSemanticLabels =
                    setOf(
                        "work",
                        "home",
                        "lunch",
                        "dinner",
                        "breakfast",
                        "school",
                        "coffee",
                        "travel",
                        "meeting",
                        "parking",
                        "shopping",
                    ),
                repairCompactDateOcr = true,
                semanticDelimiters = setOf("|", "；", ";", "，", ","),
                maxSpatialClusterLines = 12,
                maxWholeImageLines = 120,
                maxSemanticLabels = 8,
                manualAliasEnabled = true,
                manualAliases = emptyMap(),
                locationMapping = WatermarkLocationMappingRules.defaults(),
                targetedSpatialPreflightOnly = true,
                fragmentedClockStitchEnabled = true,
                duplicateOverlayPairPreflightEnabled = true,
                compactFooterTemplateEnabled = true,
                coloredFooterPriorEnabled = true,
                compactFooterMinCenterY = 0.76,
                compactFooterColorPriorMinPermille = 3,
                broadClockVisualTriggerEnabled = true,
                historicalVisualRecallLimit = 96,
                largeBareClockMinHeight = 0.055,
                hugeBareClockMinHeight = 0.075,
            )

        // A null object yields null rather than defaults. Each org.json opt* call returns the
        // default when its key is missing or cannot be coerced. locationMapping falls back to the
        // default rules when the nested object is absent or its own parsing returns null.
        fun fromJson(json: JSONObject?): WatermarkRules? = json?.run {
            // Built once per call so every field can fall back to the same default instance.
            val defaults = defaults()
            WatermarkRules(
                enabled = this@run.optBoolean("enabled", defaults.enabled),
                relativeDateTokens = stringSet("relativeDateTokens", defaults.relativeDateTokens),
                pushpinOcrArtifacts = stringSet("pushpinOcrArtifacts", defaults.pushpinOcrArtifacts, false),
                blockedSemanticTokens = stringSet("blockedSemanticTokens", defaults.blockedSemanticTokens),
                allowedLowercaseSemanticLabels =
                    stringSet("allowedLowercaseSemanticLabels", defaults.allowedLowercaseSemanticLabels),
                repairCompactDateOcr = optBoolean("repairCompactDateOcr", defaults.repairCompactDateOcr),
                semanticDelimiters = stringSet("semanticDelimiters", defaults.semanticDelimiters, false),
                maxSpatialClusterLines = optInt("maxSpatialClusterLines", defaults.maxSpatialClusterLines),
                maxWholeImageLines = optInt("maxWholeImageLines", defaults.maxWholeImageLines),
                maxSemanticLabels = optInt("maxSemanticLabels", defaults.maxSemanticLabels),
                manualAliasEnabled = optBoolean("manualAliasEnabled", defaults.manualAliasEnabled),
                manualAliases = stringMap("manualAliases", defaults.manualAliases),
                locationMapping = WatermarkLocationMappingRules.fromJson(optJSONObject("locationMapping")) ?: defaults.locationMapping,
                targetedSpatialPreflightOnly =
                    optBoolean("targetedSpatialPreflightOnly", defaults.targetedSpatialPreflightOnly),
                fragmentedClockStitchEnabled =
                    optBoolean("fragmentedClockStitchEnabled", defaults.fragmentedClockStitchEnabled),
                duplicateOverlayPairPreflightEnabled =
                    optBoolean("duplicateOverlayPairPreflightEnabled", defaults.duplicateOverlayPairPreflightEnabled),
                compactFooterTemplateEnabled =
                    optBoolean("compactFooterTemplateEnabled", defaults.compactFooterTemplateEnabled),
                coloredFooterPriorEnabled =
                    optBoolean("coloredFooterPriorEnabled", defaults.coloredFooterPriorEnabled),
                compactFooterMinCenterY =
                    optDouble("compactFooterMinCenterY", defaults.compactFooterMinCenterY),
                compactFooterColorPriorMinPermille =
                    optInt("compactFooterColorPriorMinPermille", defaults.compactFooterColorPriorMinPermille),
                broadClockVisualTriggerEnabled =
                    optBoolean("broadClockVisualTriggerEnabled", defaults.broadClockVisualTriggerEnabled),
                historicalVisualRecallLimit =
                    optInt("historicalVisualRecallLimit", defaults.historicalVisualRecallLimit),
                largeBareClockMinHeight =
                    optDouble("largeBareClockMinHeight", defaults.largeBareClockMinHeight),
                hugeBareClockMinHeight =
                    optDouble("hugeBareClockMinHeight", defaults.hugeBareClockMinHeight),
            ).validated()
        }
    }
}
