/*
 * Matches OCR watermark text from a photo against candidate addresses from native metadata and an
 * optional dictionary, then picks what location to display and records which source supplied it.
 * resolveLocation cleans every input and scores each candidate with compatibilityScore. It then
 * falls through a fixed order: native match, dictionary match, most precise native address, raw
 * watermark, dictionary fallback, unmapped. bestDictionaryMatch and compatibleLabel use
 * semanticCompatibilityScore instead, and both scorers share key normalization and token
 * filtering.
 */
package com.prinefen.ezledger.util

import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import kotlin.math.min

object WatermarkEvidenceResolver {
    /**
     * Tokens in this set are dropped after key normalization, so generic words never count as
     * shared evidence between two addresses.
     */
    private val stopWords = setOf(
        "the", "and", "for", "street", "st", "avenue", "ave", "road", "rd",
        "illinois", "usa"
    )

    fun resolveLocation(
        watermark: String,
        nativeAddresses: List<String>,
        dictionaryAddresses: List<String> = emptyList()
    ): LocationResolution {
        val cleanWatermark = clean(watermark)
        // Thresholds and switches are read from the current rule config on every call rather than
        // cached.
        val rules = EzLedgerRuleConfig.current().recognition.watermark.locationMapping.validated()
        // Deduplicating by key makes "Main Street" and "main st" count once; the first spelling is
        // kept.
        val native = nativeAddresses.map(::clean).filter(String::isNotBlank).distinctBy(::key)
        val dictionary = dictionaryAddresses.map(::clean).filter(String::isNotBlank).distinctBy(::key)

        val nativeMatch = native
            .map { it to compatibilityScore(cleanWatermark, it, allowHouseNumberOnly = rules.allowHouseNumberOnlyNativeMatch) }
            .filter { it.second >= rules.nativeMinimumScore }
            .maxWithOrNull(compareBy<Pair<String, Int>>({ it.second }, { addressPrecision(it.first) }, { it.first.length }))
        // A compatible native address wins before the dictionary is consulted at all.
        if (nativeMatch != null) return LocationResolution(nativeMatch.first, cleanWatermark, nativeMatch.first, true, "NATIVE_METADATA_ENRICHED_WATERMARK")

        // The dictionary is tried only when mapping is enabled and there is watermark text, and
        // here a shared house number alone never qualifies.
        val dictionaryMatch = if (rules.enabled && cleanWatermark.isNotBlank()) {
            dictionary
                .map { it to compatibilityScore(cleanWatermark, it, allowHouseNumberOnly = false) }
                .filter { it.second >= rules.dictionaryMinimumScore }
                .maxWithOrNull(compareBy<Pair<String, Int>>({ it.second }, { addressPrecision(it.first) }, { it.first.length }))
        } else {
            null
        }
        if (dictionaryMatch != null) return LocationResolution(dictionaryMatch.first, cleanWatermark, dictionaryMatch.first, true, "DICTIONARY_ENRICHED_WATERMARK")

        // With no compatible match, the most precise native address is still shown but marked not
        // compatible.
        val strongestNative = native.maxWithOrNull(compareBy<String>({ addressPrecision(it) }, String::length))
        if (!strongestNative.isNullOrBlank()) return LocationResolution(strongestNative, cleanWatermark, strongestNative, false, "NATIVE_METADATA")
        if (cleanWatermark.isNotBlank() && rules.rawWatermarkDisplayAllowed) return LocationResolution(cleanWatermark, cleanWatermark, "", false, "WATERMARK_OCR")
        // The dictionary fallback applies only when the watermark is empty, so it never
        // contradicts visible watermark text.
        if (cleanWatermark.isBlank() && rules.dictionaryFallbackWithoutMatch) {
            val address = dictionary.maxWithOrNull(compareBy<String>({ addressPrecision(it) }, String::length)).orEmpty()
            return LocationResolution(address, "", address, false, if (address.isBlank()) "NONE" else "DICTIONARY")
        }
        return LocationResolution(watermark = cleanWatermark, source = if (cleanWatermark.isBlank()) "NONE" else "WATERMARK_UNMAPPED")
    }

    fun bestDictionaryMatch(rawValues: List<String>, dictionaryValues: List<String>): String? {
        if (rawValues.isEmpty() || dictionaryValues.isEmpty()) return null
        return rawValues.asSequence()
            .flatMap { raw ->
                dictionaryValues.asSequence().map { canonical ->
                    canonical to semanticCompatibilityScore(raw, canonical)
                }
            }
            .filter { it.second > 0 }
            .maxWithOrNull(compareBy<Pair<String, Int>>({ it.second }, { it.first.length }))
            ?.first
    }

    fun compatibleLabel(left: String, right: String): Boolean = semanticCompatibilityScore(left, right) > 0

    /**
     * Example: "123 Oak St" against "123 Oak Street Springfield" gives keys "123 oak st" and "123
     * oak st springfield"; containment returns 92.
     */
    private fun compatibilityScore(watermark: String, candidate: String, allowHouseNumberOnly: Boolean): Int {
        if (watermark.isBlank() || candidate.isBlank()) return 0
        val watermarkKey = key(watermark)
        val candidateKey = key(candidate)
        if (watermarkKey.isBlank() || candidateKey.isBlank()) return 0
        if (watermarkKey == candidateKey) return 100
        if (candidateKey.contains(watermarkKey) || watermarkKey.contains(candidateKey)) return 92

        val watermarkHouse = houseNumber(watermark)
        val candidateHouse = houseNumber(candidate)
        // Two different house numbers veto every token-based score below, even when street names
        // agree.
        if (watermarkHouse != null && candidateHouse != null && watermarkHouse != candidateHouse) return 0

        val watermarkTokens = significantTokens(watermark)
        val candidateTokens = significantTokens(candidate)
        val common = watermarkTokens intersect candidateTokens
        // Returns 86 when every significant watermark token appears in the candidate.
        if (watermarkTokens.isNotEmpty() && common.size == watermarkTokens.size) return 86
        if (common.size >= 2) return 78
        if (allowHouseNumberOnly && watermarkHouse != null && watermarkHouse == candidateHouse) return 72
        return 0
    }

    private fun semanticCompatibilityScore(raw: String, canonical: String): Int {
        val rawKey = key(raw)
        val canonicalKey = key(canonical)
        if (rawKey.isBlank() || canonicalKey.isBlank()) return 0
        if (rawKey == canonicalKey) return 100
        // The four-character minimum stops short keys such as "st" from matching almost any label.
        if (rawKey.length >= 4 && canonicalKey.contains(rawKey)) return 90
        if (canonicalKey.length >= 4 && rawKey.contains(canonicalKey)) return 86

        val rawTokens = significantTokens(raw)
        val canonicalTokens = significantTokens(canonical)
        if (rawTokens.isEmpty() || canonicalTokens.isEmpty()) return 0
        val common = rawTokens intersect canonicalTokens
        return when {
            // Example: raw tokens {oak, park, lane} and canonical {oak, park} share 2, and 2*2=4
            // >= min(3,2)=2, giving 76.
            common.size >= 2 && common.size * 2 >= min(rawTokens.size, canonicalTokens.size) -> 76
            common.size == 1 && rawTokens.size == 1 && canonicalTokens.size <= 3 && common.first().length >= 4 -> 68
            else -> 0
        }
    }

    /**
     * Uses JournalLocationWeather.fullAddress when it yields text; otherwise it collapses
     * non-breaking and repeated whitespace. The result is capped at 240 characters.
     */
    private fun clean(value: String): String = JournalLocationWeather.fullAddress(value)
        .ifBlank { value.replace('\u00A0', ' ').replace(Regex("\\s+"), " ").trim() }
        .take(240)

    /**
     * Replacements are plain substring swaps applied before punctuation is turned into single
     * spaces.
     */
    private fun key(value: String): String = value.lowercase()
        .replace("street", "st").replace("avenue", "ave").replace("road", "rd")
        .replace("boulevard", "blvd").replace("drive", "dr")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    /**
     * Keeps tokens of three or more characters, or all-digit tokens of any length.
     */
    private fun significantTokens(value: String): Set<String> = key(value)
        .split(' ')
        .filter { it.length >= 3 || it.all(Char::isDigit) }
        .filterTo(mutableSetOf()) { it !in stopWords }

    private fun houseNumber(value: String): String? {
        // Takes the first standalone run of 3 to 6 digits; "0042" becomes "42", and "000" becomes
        // "0".
        val number = Regex("""\b\d{3,6}\b""").find(value)?.value ?: return null
        val normalized = number.trimStart('0')
        return normalized.ifBlank { "0" }
    }

    /**
     * The precision label maps to a rank used only for tie-breaking; any label other than STREET
     * or CITY ranks 1.
     */
    private fun addressPrecision(value: String): Int = when (JournalLocationProjection.precision(value)) {
        "STREET" -> 3
        "CITY" -> 2
        else -> 1
    }

    /**
     * compatible is true only when the watermark and the chosen address scored at or above a
     * threshold.
     */
    data class LocationResolution(
        val display: String = "",
        val watermark: String = "",
        val physicalOrDictionary: String = "",
        val compatible: Boolean = false,
        val source: String = "NONE"
    )
}
