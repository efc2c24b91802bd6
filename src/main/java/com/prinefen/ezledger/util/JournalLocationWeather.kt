/*
 * Turns free-form journal location and weather text into a stored form, a display form and a
 * grouping key. Every entry point strips a label first; fullAddress then drops weather and
 * placeholder fragments, rewrites localized state names and removes a trailing US country name.
 * Text with street or postal evidence is kept as a full address, and anything else is reduced by
 * compactLocation to a city and region. compactLocation tries fixed patterns, then the state and
 * province tables, then Chinese province names, and finally a bare single-name fallback, returning
 * the first hit. Weather goes through canonicalWeather for storage and localizedWeather for
 * display, and the object keeps no mutable state between calls.
 */
package com.prinefen.ezledger.util

import com.prinefen.ezledger.core.i18n.I18n
import java.text.Normalizer
import java.util.Locale

/**
 * Holds only read-only patterns and lookup tables, so its functions can be called in any order.
 */
object JournalLocationWeather {
    private val gpsPattern = Regex("")
    private val usCityState = Regex("")
    private val canadaCityProvince = Regex("")
    private val australiaCityState = Regex("")
    private val simpleCityRegion = Regex("")
    /**
     * Case-insensitive match for a leading 1–6 digit house number followed by whitespace, or a
     * whole-word street-type term such as street, ave., suite or route. Finding it lets
     * fullAddress keep the detailed address instead of compacting it.
     */
    private val streetEvidence = Regex(
        """(?i)(?:^|\s)\d{1,6}\s+|\b(?:street|st\.?|avenue|ave\.?|road|rd\.?|boulevard|blvd\.?|drive|dr\.?|lane|ln\.?|court|ct\.?|highway|hwy\.?|parkway|pkwy\.?|suite|unit|floor|fl\.?|route|rte\.?)\b""",
    )
    private val postalEvidence = Regex("")
    private val cjkEvidence = Regex("")
    private val latinEvidence = Regex("")
    private val usRegionSuffix = Regex("")
    /**
     * Matched case-insensitively after trimming, together with the current translation of
     * journal.location_unrecognized. This stops a previously shown placeholder from being treated
     * as a place.
     */
    private val unknownLocationLabels = setOf(
        "",
        "",
        "Location not recognized",
        "Ubicación no reconocida",
        "위치를 인식하지 못함",
    )
    private val unknownWeatherLabels = setOf(
        "", "", "", "", "",
        "", "",
    )
    /**
     * Insertion order matters because findNamedRegion tests entries in this order on a lowercase
     * substring basis. "west virginia" comes before "virginia" so that the longer name is checked
     * first.
     */
    private val stateNames = linkedMapOf(
        "alabama" to "",
        "alaska" to "",
        "arizona" to "",
        "arkansas" to "",
        "california" to "",
        "colorado" to "",
        "connecticut" to "",
        "delaware" to "",
        "florida" to "",
        "georgia" to "",
        "" to "",
        "idaho" to "",
        "illinois" to "",
        "indiana" to "",
        "iowa" to "",
        "kansas" to "",
        "kentucky" to "",
        "louisiana" to "",
        "maine" to "",
        "maryland" to "",
        "massachusetts" to "",
        "michigan" to "",
        "minnesota" to "",
        "mississippi" to "",
        "missouri" to "",
        "montana" to "",
        "nebraska" to "",
        "nevada" to "",
        "new hampshire" to "",
        "new jersey" to "",
        "new mexico" to "",
        "new york" to "",
        "north carolina" to "",
        "north dakota" to "",
        "" to "",
        "oklahoma" to "",
        "oregon" to "",
        "pennsylvania" to "",
        "rhode island" to "",
        "south carolina" to "",
        "south dakota" to "",
        "tennessee" to "",
        "texas" to "",
        "utah" to "",
        "vermont" to "",
        "west virginia" to "",
        "virginia" to "",
        "washington" to "",
        "wisconsin" to "",
        "wyoming" to "",
        "district of columbia" to "",
    )
    /**
     * fullAddress replaces these keys case-insensitively anywhere in the text, while
     * canonicalAddress looks them up only as an exact region value.
     */
    private val localizedUsStateAliases = linkedMapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )
    /**
     * compactLocation searches these only after stateNames has produced no city, so a state match
     * takes priority.
     */
    private val provinceNames = linkedMapOf(
        "alberta" to "",
        "british columbia" to "",
        "manitoba" to "",
        "new brunswick" to "",
        "newfoundland and labrador" to "",
        "nova scotia" to "",
        "northwest territories" to "",
        "nunavut" to "",
        "ontario" to "",
        "prince edward island" to "",
        "quebec" to "",
        "saskatchewan" to "",
        "" to "",
    )
    /**
     * Both traditional and simplified spellings are keys. compactChineseLocation uses them for
     * exact lookup of a captured province and for an in-order substring scan.
     */
    private val chinaProvinceAbbreviations = linkedMapOf(
        "" to "", "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "" to "", "" to "",
        "內蒙古自治區" to "",
        "内蒙古自治区" to "",
        "廣西壯族自治區" to "",
        "广西壮族自治区" to "",
        "" to "",
        "" to "",
        "寧夏回族自治區" to "",
        "宁夏回族自治区" to "",
        "新疆維吾爾自治區" to "",
        "新疆维吾尔自治区" to "",
        "香港特別行政區" to "",
        "香港特别行政区" to "",
        "澳門特別行政區" to "",
        "澳门特别行政区" to "",
    )

    /** Canonical stored form: the full address and the weather label combined. */
    fun storage(value: String?) = combine(fullAddress(value), weather(value))

    /** Build the user-visible text from its stored location and weather components. */
    fun display(value: String?, showUnknownLocation: Boolean = false): String {
        // Weather comes from weather() on the same stripped text, so a value holding both parts
        // yields each part independently.
        val clean = stripLabel(value.orEmpty())
        val safeLocation = fullAddress(clean)
        val canonicalWeather = weather(clean)
        // The translated unrecognized label appears only when showUnknownLocation is set, the
        // location came out empty, and the input was non-blank; blank input shows nothing.
        val parts = listOf(
            safeLocation.ifBlank { if (showUnknownLocation && clean.isNotBlank()) I18n.t("journal.location_unrecognized") else "" },
            localizedWeather(canonicalWeather),
        )
        // distinct() keeps identical location and weather text from appearing twice.
        return parts.filter(String::isNotBlank).distinct().joinToString("")
    }

    /** Recompose location/weather components without accepting unsafe location text from callers. */
    fun combine(location: String?, weather: String?): String {
        // Caller location is passed through fullAddress again, so only text that passes the GPS,
        // placeholder and plausibility checks is stored. Unrecognized weather becomes blank and is
        // filtered out.
        val safeLocation = fullAddress(location)
        val safeWeather = canonicalWeather(weather.orEmpty())
        return listOf(safeLocation, safeWeather).filter(String::isNotBlank).distinct().joinToString("")
    }

    /** Extract the canonical weather label from a stored or displayed value. */
    fun weather(value: String?): String? {
        // Returns null for blank input.
        val cleaned = stripLabel(value.orEmpty())
        if (cleaned.isBlank()) return null
        // The first fragment that maps to a non-blank canonical label wins. The whole text is
        // tried only when no fragment matches, and null results when neither does.
        return cleaned
            .split(Regex(""))
            .map(String::trim)
            .filter(String::isNotBlank)
            .firstNotNullOfOrNull { canonicalWeather(it).takeIf(String::isNotBlank) }
            ?: canonicalWeather(cleaned).takeIf(String::isNotBlank)
    }

    /** Return only the location part of either stored or display format. */
    fun location(value: String?): String = fullAddress(stripLabel(value.orEmpty()))

    /** Compact location text to city and region. */
    fun cityRegion(value: String?) = compactLocation(value.orEmpty())

    /** Keep a complete provider address when detailed evidence exists; otherwise retain city level. */
    fun fullAddress(value: String?): String {
        // Newlines become commas so that multi-line provider addresses split into the same
        // fragments as comma-separated ones. The doubled 州 sequence is removed.
        val clean = stripLabel(value.orEmpty()).replace('\n', ',').replace("州州", "")
        val spaced = clean.replace(Regex(""), " ")
        val normalized = spaced.replace(Regex(""), ", ").trim(*charArrayOf())
        // Blank, GPS-like, placeholder, bare weather or implausible text is rejected here, before
        // any fragment handling.
        if (normalized.isBlank() || gpsPattern.containsMatchIn(normalized) || isUnknownLocationLabel(normalized) || isUnknownWeatherLabel(normalized) || !plausibleLocationText(normalized)) return ""
        // Fragments that are weather or placeholder labels are dropped, so a stored "place plus
        // weather" value yields only the place.
        val fragments = normalized.split(Regex(""))
            .map(String::trim)
            .filter(String::isNotBlank)
            .filter { fragment ->
                canonicalWeather(fragment).isBlank() &&
                    !isUnknownWeatherLabel(fragment) &&
                    !isUnknownLocationLabel(fragment)
            }
        // If every fragment was dropped, the normalized text is used unchanged rather than
        // returning empty.
        val localized = if (fragments.isEmpty()) normalized else fragments.joinToString(", ")
        var displayAddress = localized
        localizedUsStateAliases.forEach { (localizedState, state) ->
            displayAddress = displayAddress.replace(localizedState, state, ignoreCase = true)
        }
        // Removes a trailing US country name, for example "Austin, TX, United States" becomes
        // "Austin, TX". The (?<![a-z]) lookbehind keeps the "us" ending of a word like "Columbus"
        // from being cut.
        displayAddress = displayAddress.replace(
            Regex("""(?i)[,，]?\s*(?:(?<![a-z])(?:United States(?: of America)?|USA|US)|美国|美國)\s*$"""),
            "",
        )
            .replace(Regex(""), ", ")
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
        // Checked again because the substitutions above can empty the text or leave coordinates
        // exposed.
        if (displayAddress.isBlank() || gpsPattern.containsMatchIn(displayAddress)) return ""
        // A CJK/non-US address that retains a Latin ZIP is not safe compact anchor evidence.
        if (streetEvidence.containsMatchIn(displayAddress) && usRegionSuffix.containsMatchIn(displayAddress) && cjkEvidence.containsMatchIn(displayAddress) && latinEvidence.containsMatchIn(displayAddress)) return ""
        // Without street or postal evidence, reduce the value to city/region level.
        if (!streetEvidence.containsMatchIn(displayAddress) && !postalEvidence.containsMatchIn(displayAddress)) {
            // Both the compacted and the detailed results are cut to 240 characters.
            return compactLocation(displayAddress).take(240)
        }
        return displayAddress.take(240)
    }

    /** Format provider address components deterministically as street, city, region and postal code. */
    fun canonicalAddress(
        street: String?,
        city: String?,
        region: String?,
        postalCode: String?,
        @Suppress("UNUSED_PARAMETER") countryCode: String? = null,
    ): String {
        val cleanStreet = street.orEmpty().trim().replace(Regex(""), " ")
        val cleanCity = city.orEmpty().trim().replace(Regex(""), " ")
        val rawRegion = region.orEmpty().trim()
        // Region resolution order is an exact localized alias, then a full state name in
        // lowercase, then any 2–3 character value uppercased (for example "on" becomes "ON"), and
        // otherwise the raw text.
        val regionValue = localizedUsStateAliases[rawRegion]
            ?: stateNames[rawRegion.lowercase(Locale.ROOT)]
            ?: rawRegion.uppercase(Locale.US).takeIf { rawRegion.length in 2..3 }
            ?: rawRegion
        // Region and postal code share the last comma segment, separated by a space.
        val tail = listOf(regionValue, postalCode.orEmpty().trim()).filter(String::isNotBlank).joinToString(" ")
        // The assembled address goes through fullAddress, so without street or postal evidence it
        // is reduced to city and region.
        return fullAddress(listOf(cleanStreet, cleanCity, tail).filter(String::isNotBlank).joinToString(", "))
    }

    /** Normalized key for grouping entries by address. */
    fun groupKey(value: String?): String {
        // NFKC folds compatibility forms such as full-width letters and digits into standard ones.
        // This lets visually equal addresses produce the same key.
        val normalized = Normalizer.normalize(value.orEmpty(), Normalizer.Form.NFKC)
        // Lowercasing with Locale.ROOT keeps keys independent of the device locale.
        val key = normalized.replace('\u00a0', ' ')
            .replace(Regex(""), "")
            .let(::fullAddress)
            .lowercase(Locale.ROOT)
            .replace(Regex(""), ",")
            .replace(Regex(""), " ")
            .trim()
        return key
    }

    /**
     * Same result as fullAddress.
     */
    fun displayAddress(value: String?) = fullAddress(value)

    /**
     * Returns a city and region pair, a bare city, or empty. The first rule that produces a value
     * ends the search.
     */
    fun compactLocation(value: String): String {
        val clean = stripLabel(value).replace('\n', ',').replace(Regex(""), " ").trim(*charArrayOf())
        // Same rejection rules as fullAddress, so compactLocation is safe to call directly on raw
        // input.
        if (clean.isBlank() || gpsPattern.containsMatchIn(clean) || isUnknownLocationLabel(clean) || isUnknownWeatherLabel(clean) || !plausibleLocationText(clean)) return ""
        val semanticParts = clean.split(Regex(""))
            .map(String::trim)
            .filter(String::isNotBlank)
        // With one part or none, the whole cleaned text is used and the weather filter is skipped.
        val source = if (semanticParts.size <= 1) clean else semanticParts.filter { part ->
            canonicalWeather(part).isBlank() &&
                !isUnknownWeatherLabel(part) &&
                !isUnknownLocationLabel(part)
        }.joinToString(", ")
        // Re-checked because joining the remaining parts can itself form a placeholder or weather
        // label.
        if (source.isBlank() || gpsPattern.containsMatchIn(source) || isUnknownLocationLabel(source) || isUnknownWeatherLabel(source)) return ""
        // US, then Canadian, then Australian patterns are tried in that order. Group 1 is cleaned
        // as the city and group 2 is uppercased as the region.
        usCityState.find(source)?.let { match ->
            return "${cleanCity(match.groupValues[1])}, ${match.groupValues[2].uppercase(Locale.US)}"
        }
        canadaCityProvince.find(source)?.let { match ->
            return "${cleanCity(match.groupValues[1])}, ${match.groupValues[2].uppercase(Locale.US)}"
        }
        australiaCityState.find(source)?.let { match ->
            return "${cleanCity(match.groupValues[1])}, ${match.groupValues[2].uppercase(Locale.US)}"
        }
        // Full state names are tried before province names, and both before Chinese province
        // names.
        findNamedRegion(source, stateNames)?.let { return it }
        findNamedRegion(source, provinceNames)?.let { return it }
        compactChineseLocation(source)?.let { return it }
        // Also strips a trailing "Canada" or "Australia", which the fullAddress cleanup does not
        // remove.
        val bare = source.replace(
            Regex("""(?i)[,，]?\s*(?<![a-z])(?:USA|US|United States(?: of America)?|Canada|Australia)\s*$"""),
            "",
        ).trim()
        simpleCityRegion.matchEntire(bare)?.let { match ->
            val city = cleanCity(match.groupValues[1])
            val region = match.groupValues[2].uppercase(Locale.US)
            // A captured city that itself looks like street, postal or GPS text is not accepted.
            if (city.isNotBlank() && !hasAddressEvidence(city)) return "$city, $region"
        }
        // Last fallback keeps a single short name of 2–48 characters as the city. It must have no
        // commas, no address evidence, no district word, no '@' and no '/'.
        if (bare.length in 2..48 && !bare.contains(',') && !bare.contains('，') &&
            !hasAddressEvidence(bare) && !isAdministrativeDistrict(bare) &&
            !bare.contains('@') && !bare.contains('/')
        ) return cleanCity(bare)
        // Nothing recognizable remains, so no location is kept.
        return ""
    }

    /** Reject text that reads like a document sentence or legal terms rather than a location. */
    private fun plausibleLocationText(value: String): Boolean {
        val clean = value.trim()
        // Text longer than 120 characters is never treated as a location.
        if (clean.isBlank() || clean.length > 120) return false
        val lower = clean.lowercase(Locale.US)
        val legalTerms = listOf(
            "agreement",
            "confidentiality",
            "whereas",
            "effective as of",
            "party",
            "terms and conditions",
            "invoice",
            "customer name",
            "mutual",
        )
        // A single legal or business term anywhere in the lowercase text rejects it.
        if (legalTerms.count { lower.contains(it) } >= 1) return false
        val sentencePunctuation = clean.count { it == '.' || it == ';' || it == ':' }
        // Three or more '.', ';' or ':' characters suggest prose, unless address evidence is
        // present.
        if (sentencePunctuation >= 3 && !hasAddressEvidence(clean)) return false
        val words = clean.split(Regex(""))
        // More than 12 pieces are accepted only with address evidence.
        return words.size <= 12 || hasAddressEvidence(clean)
    }

    /** Map weather text to a canonical label, or empty when it is not recognized. */
    private fun canonicalWeather(value: String): String {
        val clean = value.trim().trim(*charArrayOf())
        // Blank text, text over 60 characters or a known unknown-weather label yields empty.
        if (clean.isBlank() || clean.length > 60 || Regex("").containsMatchIn(clean) || isUnknownWeatherLabel(clean)) return ""
        if (clean in setOf("", "", "", "", "", "", "", "")) return clean
        // The first matching branch decides. Snow is tested before rain, so "rain and snow" takes
        // the snow branch, and sunny comes later, so "sunny with showers" takes the rain branch.
        return when {
            Regex("").containsMatchIn(clean) ->
                ""
            Regex("""(?i)(?:暴雪|大雪|中雪|小雪|阵雪|陣雪|雨夹雪|雨夾雪|下雪|降雪|\b(?:snow|sleet|blizzard)\b|nieve|눈)""").containsMatchIn(clean) ->
                ""
            Regex("""(?i)(?:暴雨|大雨|中雨|小雨|阵雨|陣雨|下雨|降雨|\b(?:rain|drizzle|showers?)\b|lluvia|비)""").containsMatchIn(clean) ->
                ""
            Regex("").containsMatchIn(clean) ->
                ""
            Regex("").containsMatchIn(clean) ->
                ""
            Regex("").containsMatchIn(clean) -> ""
            Regex("""(?i)(?:晴|晴朗|\bsunny\b|\bclear(?:\s+sky)?\b|soleado|맑음)""").containsMatchIn(clean) ->
                ""
            Regex("").containsMatchIn(clean) ->
                ""
            else -> ""
        }
    }

    /**
     * Maps the eight canonical Chinese labels to translation keys. Any other value, including
     * null, gives empty, which display then filters out.
     */
    private fun localizedWeather(value: String?) = when (value) {
        "晴" -> I18n.t("weather.sunny")
        "阴" -> I18n.t("weather.overcast")
        "雨" -> I18n.t("weather.rain")
        "雪" -> I18n.t("weather.snow")
        "雾" -> I18n.t("weather.fog")
        "多云" -> I18n.t("weather.cloudy")
        "有风" -> I18n.t("weather.windy")
        "雷雨" -> I18n.t("weather.thunderstorm")
        else -> ""
    }

    /**
     * Trims before and after the replacement so that removing a prefix leaves no stray spaces.
     */
    private fun stripLabel(value: String): String =
        value.trim().replace(Regex(""), "").trim()

    /**
     * Returns the first region in map order whose name occurs in the lowercase text and for which
     * a usable city candidate exists; otherwise returns null.
     */
    private fun findNamedRegion(text: String, regions: Map<String, String>): String? {
        val tokens = text.split(',', '，').map(String::trim).filter(String::isNotBlank)
        val lower = text.lowercase(Locale.US)
        for ((name, abbreviation) in regions) {
            if (lower.lastIndexOf(name) < 0) continue
            val regionIndexes = tokens.indices.filter { tokens[it].equals(name, ignoreCase = true) }
            // Prefers the last token equal to the name. Otherwise it takes the first token
            // containing the name, giving -1 when the name spans a comma.
            val regionIndex = regionIndexes.lastOrNull()
                ?: tokens.indexOfFirst { it.lowercase(Locale.US).contains(name) }
            // Despite its name, afterRegion holds the token preceding the region. When regionIndex
            // is -1, getOrElse yields empty for both neighbours.
            val afterRegion = tokens.getOrElse(regionIndex - 1) { "" }
            val beforeRegion = if (regionIndex >= 0) tokens.getOrElse(regionIndex + 1) { "" } else ""
            val rawPrefix = text.substring(0, lower.lastIndexOf(name)).trim(*charArrayOf())
                .substringAfterLast(',').substringAfterLast('，').trim()
            // Allows a city that shares a region's name, for example "New York, New York": the
            // tokens are both "New York", indexes [0, 1], and tokens[0] is accepted as the city.
            val duplicateRegionText = regionIndexes.size >= 2
            // Candidate order is the preceding token, then the text immediately before the last
            // occurrence of the name, then the following token. For "Portland, Oregon", "Portland"
            // is found first.
            val candidates = listOf(afterRegion, rawPrefix, beforeRegion).map(::cleanCity)
            val city = candidates.firstOrNull {
                it.isNotBlank() &&
                    !hasAddressEvidence(it) &&
                    !isAdministrativeDistrict(it) &&
                    (duplicateRegionText || !regions.keys.any { region -> region.equals(it, ignoreCase = true) })
            }
            if (city != null) return "$city, $abbreviation"
        }
        return null
    }

    private fun compactChineseLocation(text: String): String? {
        // A direct match whose captured province key is in the table wins. If the key is unknown,
        // the scan below runs.
        Regex("")
            .find(text)?.let { match ->
                val city = match.groupValues[1].removeSuffix("")
                val provinceKey = match.groupValues[2]
                val province = chinaProvinceAbbreviations[provinceKey]
                if (province != null) return "$city, $province"
            }
        // Scans long names in table order and stops at the first one found in the text.
        chinaProvinceAbbreviations.forEach { (longName, abbreviation) ->
            val index = text.indexOf(longName)
            if (index < 0) return@forEach
            val before = text.substring(0, index)
            val after = text.substring(index + longName.length)
            val afterCity = Regex("")
                .find(after)?.groupValues?.getOrNull(1)?.removeSuffix("")
            val beforeCity = Regex("")
                .find(before)?.groupValues?.getOrNull(1)?.removeSuffix("")
            val stateCity = longName
                .removeSuffix("")
                .removeSuffix("")
                .removeSuffix("")
                .removeSuffix("")
                .removeSuffix("")
                .removeSuffix("")
            // Prefers a city after the province name, then one before it, and finally the province
            // name with its administrative suffixes removed.
            val city = afterCity?.takeIf { it.isNotBlank() }
                ?: beforeCity?.takeIf { it.isNotBlank() }
                ?: stateCity
            if (city.isNotBlank()) return "$city, $abbreviation"
        }
        return null
    }

    /**
     * Also compares against the current translation, so a placeholder saved in the active language
     * is caught.
     */
    private fun isUnknownLocationLabel(value: String): Boolean =
        unknownLocationLabels.any { it.equals(value.trim(), ignoreCase = true) } ||
            I18n.t("journal.location_unrecognized").equals(value.trim(), ignoreCase = true)

    private fun isUnknownWeatherLabel(value: String): Boolean =
        unknownWeatherLabels.any { it.equals(value.trim(), ignoreCase = true) }

    /**
     * Names such as "Orange County" or ones ending in 区/區/县/縣/旗 count as districts and are not
     * accepted as cities.
     */
    private fun isAdministrativeDistrict(value: String): Boolean =
        Regex("""(?i)\b(?:county|district|borough|parish|municipality)\b|(?:区|區|县|縣|旗)$""").containsMatchIn(value)

    /**
     * Combines street, postal, an extra pattern and GPS checks. Callers use it to refuse fragments
     * that look like more than a city.
     */
    private fun hasAddressEvidence(value: String): Boolean =
        streetEvidence.containsMatchIn(value) ||
            postalEvidence.containsMatchIn(value) ||
            Regex("").containsMatchIn(value) ||
            gpsPattern.containsMatchIn(value)

    /**
     * Shared by every path that emits a city, so city text is trimmed and respaced the same way
     * everywhere.
     */
    private fun cleanCity(value: String): String =
        value.trim(*charArrayOf()).replace(Regex(""), " ")
}
