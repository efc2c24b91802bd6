/*
 * Clusters location evidence rows, each an item with an address string and optional coordinates,
 * into groups that refer to the same place. Each row's address is parsed into house number,
 * direction, street name and type, city, region and postal parts. Rows are then sorted
 * strongest-identity first and attached one at a time to the existing group that matches best,
 * unless any non-blank field of the row differs from a value already in that group; a row with no
 * match starts a new group. Coordinates only decide street matches where the rows do not both
 * carry a house number. Each finished group gets a display address, a key taken from its strongest
 * member, a source label and a count of distinct raw labels.
 */
package com.prinefen.ezledger.util

import java.text.Normalizer
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object JournalLocationIdentity {
    /**
     * Maximum haversine distance in meters at which two street rows, at most one of them numbered,
     * still count as a GPS_ADDRESS match.
     */
    private const val GPS_SUPPORT_METERS = 40.0

    /**
     * Input row: item is passed through untouched, and latitude or longitude outside their valid
     * ranges is dropped during parsing.
     */
    data class Evidence<T>(
        val item: T,
        val displayAddress: String,
        val latitude: Double? = null,
        val longitude: Double? = null
    )

    /**
     * Output cluster: identitySource is "GPS_ADDRESS", "ADDRESS" or "FALLBACK", and rawLabelCount
     * is the number of distinct rawLabelKey values among the members' parsed display strings.
     */
    data class Group<T>(
        val key: String,
        val displayAddress: String,
        val items: List<T>,
        val identitySource: String,
        val rawLabelCount: Int
    )

    /**
     * Output groups come in creation order, which follows the sorted row order. Each row is
     * compared with every member of every group so far, so cost grows roughly with the square of
     * the row count.
     */
    fun <T> group(rows: List<Evidence<T>>): List<Group<T>> {
        if (rows.isEmpty()) return emptyList()
        // Strongest identities first, so each group is seeded by its best-parsed address.
        val parsedRows = rows
            .map { it to parse(it) }
            .sortedWith(
                compareByDescending<Pair<Evidence<T>, Parsed>> { identityScore(it.second) }
                    .thenByDescending { displayScore(it.second) }
                    .thenByDescending { it.second.display.length }
            )

        val groups = mutableListOf<MutableGroup<T>>()
        for ((evidence, parsed) in parsedRows) {
            var bestIndex = -1
            var bestKind = MatchKind.NONE
            // NONE scores Int.MIN_VALUE, so a group that yields only NONE never beats this start
            // value and bestIndex stays -1. Because only a strictly higher score replaces the
            // best, ties go to the earliest group.
            var bestScore = Int.MIN_VALUE
            for ((index, group) in groups.withIndex()) {
                // A group is skipped as soon as any non-blank field of the row differs from a
                // non-blank value already held by a member, even if another member would match
                // well.
                if (conflictsWithGroup(parsed, group)) continue
                // The row is compared with each member and the strongest match kind wins, so one
                // good pairing is enough to join the group.
                val kind = group.parsed.map { matchKind(parsed, it) }.maxByOrNull(::matchScore) ?: MatchKind.NONE
                val score = matchScore(kind)
                if (score > bestScore) {
                    bestKind = kind
                    bestScore = score
                    bestIndex = index
                }
            }
            if (bestIndex >= 0 && bestKind != MatchKind.NONE) {
                groups[bestIndex].evidence += evidence
                groups[bestIndex].parsed += parsed
                // The flag stays set once any member joined through coordinates, and it takes
                // priority when the group's identitySource is chosen.
                if (bestKind == MatchKind.GPS_ADDRESS) {
                    groups[bestIndex].usedGpsSupport = true
                }
            } else {
                groups += MutableGroup(
                    evidence = mutableListOf(evidence),
                    parsed = mutableListOf(parsed)
                )
            }
        }

        /**
         * The shown address is the member with the highest displayScore, with ties broken by the
         * longer display string.
         */
        return groups.mapIndexed { index, group ->
            val display = group.parsed
                .maxWithOrNull(
                    compareBy<Parsed>({ displayScore(it) })
                        .thenBy { it.display.length }
                )
                ?.display
                .orEmpty()
            // The key comes from the member with the strongest identity tier, so a numbered street
            // in the group outranks city-only members.
            val identity = group.parsed
                .maxWithOrNull(
                    compareBy<Parsed>({ identityScore(it) })
                        .thenBy { displayScore(it) }
                        .thenBy { it.display.length }
                )
                ?: group.parsed.first()
            // For a numbered street the key has the shape
            // "street:house:direction:name:type-or-*:city:region".
            val key = identityKey(identity).ifBlank { "fallback:$index:${identity.normalized}" }
            Group(
                key = key,
                displayAddress = display,
                items = group.evidence.map { it.item },
                identitySource = when {
                    // Coordinates support wins over a numbered street when both apply; a group
                    // with neither is labelled FALLBACK.
                    group.usedGpsSupport -> "GPS_ADDRESS"
                    group.parsed.any { it.hasNumberedStreet } -> "ADDRESS"
                    else -> "FALLBACK"
                },
                rawLabelCount = group.parsed.map { rawLabelKey(it.display) }.distinct().size
            )
        }
    }

    /**
     * A null value becomes an empty string, and the text is then NFKC-normalized, lowercased,
     * cleaned with regex replacements and trimmed.
     */
    fun normalizeEventType(value: String?): String {
        val normalized = Normalizer.normalize(value.orEmpty(), Normalizer.Form.NFKC)
            .lowercase()
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
        return normalized
    }

    fun rawLabelKey(value: String): String = JournalLocationWeather.groupKey(value)

    /**
     * Parsed form of one row: blank strings mean a part is absent, and all text parts are already
     * normalized so that plain equality is used for comparison.
     */
    private data class Parsed(
        val display: String,
        val normalized: String,
        val houseNumber: String = "",
        val direction: String = "",
        val streetName: String = "",
        val streetType: String = "",
        val city: String = "",
        val region: String = "",
        val postal: String = "",
        val latitude: Double? = null,
        val longitude: Double? = null
    ) {
        // Parsing sets a house number only together with a non-blank street name, so at most one
        // of hasNumberedStreet and hasUnnumberedStreet is true.
        val hasNumberedStreet: Boolean
            get() = houseNumber.isNotBlank() && streetName.isNotBlank()

        val hasUnnumberedStreet: Boolean
            get() = houseNumber.isBlank() && streetName.isNotBlank()

        val hasCity: Boolean
            get() = city.isNotBlank()
    }

    /**
     * evidence and parsed are parallel lists, filled together so that the same index refers to the
     * same row.
     */
    private data class MutableGroup<T>(
        val evidence: MutableList<Evidence<T>> = mutableListOf(),
        val parsed: MutableList<Parsed> = mutableListOf(),
        var usedGpsSupport: Boolean = false
    )

    private data class Street(val house: String, val direction: String, val name: String, val type: String)
    private enum class MatchKind { NONE, ADDRESS, GPS_ADDRESS, FALLBACK }

    /**
     * Parsing is tried in three tiers: a numbered street from the first comma segment, then an
     * unnumbered street, then city and region only. For "a, b, c d" the street comes from "a", the
     * city from "b", and region and postal from "c d".
     */
    private fun <T> parse(evidence: Evidence<T>): Parsed {
        val display = JournalLocationWeather.fullAddress(evidence.displayAddress)
        val normalized = normalizeText(display)
        val latitude = evidence.latitude.validLatitude()
        val longitude = evidence.longitude.validLongitude()
        // A blank address keeps its coordinates, and any two blank rows later match as FALLBACK.
        if (display.isBlank()) {
            return Parsed(display = "", normalized = "", latitude = latitude, longitude = longitude)
        }

        val segments = display.split(',').map(::normalizeText).filter(String::isNotBlank)
        val street = parseStreet(segments.firstOrNull().orEmpty())
        val city = normalizeCity(segments.getOrNull(1).orEmpty())
        val regionAndPostal = segments.drop(2).joinToString(" ")
        val region = parseRegion(regionAndPostal)
        // The postal code is taken from the joined tail segments and uppercased with Locale.US.
        val postal = POSTAL.find(regionAndPostal)?.value.orEmpty().uppercase(Locale.US)

        if (street != null) {
            return Parsed(
                display = display,
                normalized = normalized,
                houseNumber = street.house,
                direction = street.direction,
                streetName = street.name,
                streetType = street.type,
                city = city,
                region = region,
                postal = postal,
                latitude = latitude,
                longitude = longitude
            )
        }

        val unnumbered = parseStreetWithoutNumber(segments.firstOrNull().orEmpty())
        // An unnumbered street is accepted only when a second segment exists, so a lone
        // street-like label falls through to the locality tier.
        if (unnumbered != null && segments.size >= 2) {
            return Parsed(
                display = display,
                normalized = normalized,
                direction = unnumbered.direction,
                streetName = unnumbered.name,
                streetType = unnumbered.type,
                city = city,
                region = region,
                postal = postal,
                latitude = latitude,
                longitude = longitude
            )
        }

        // The locality tier takes city and region from the text returned by
        // JournalLocationWeather.cityRegion rather than from the raw segments.
        val locality = JournalLocationWeather.cityRegion(display)
            .split(',')
            .map(::normalizeText)
            .filter(String::isNotBlank)
        return Parsed(
            display = display,
            normalized = normalized,
            city = normalizeCity(locality.firstOrNull().orEmpty()),
            region = normalizeRegion(locality.getOrNull(1).orEmpty()),
            postal = postal,
            latitude = latitude,
            longitude = longitude
        )
    }

    private fun parseStreet(value: String): Street? {
        // The unit suffix is stripped first, so "12 main st apt 4" is matched as "12 main st" and
        // units of one building share a street.
        val segment = UNIT_SUFFIX.replace(normalizeText(value), "").trim()
        val match = STREET_WITH_NUMBER.matchEntire(segment) ?: return null
        // Spaces are removed and the value lowercased, so a captured "12 A" becomes "12a" and
        // compares equal to "12a".
        val house = match.groupValues[1].replace(" ", "").lowercase(Locale.ROOT)
        val streetPart = match.groupValues[2].trim()
        val parsed = parseStreetBody(streetPart) ?: return null
        return Street(house, parsed.first, parsed.second, parsed.third)
    }

    private fun parseStreetWithoutNumber(value: String): Street? {
        val segment = UNIT_SUFFIX.replace(normalizeText(value), "").trim()
        // A segment that starts with a digit is rejected here, so a numbered segment that failed
        // parseStreet is not taken for an unnumbered street.
        if (segment.isBlank() || segment.firstOrNull()?.isDigit() == true) return null
        val parsed = parseStreetBody(segment) ?: return null
        // A street type or a direction is required, so a bare word such as a place name in the
        // first segment is not treated as a street.
        if (parsed.third.isBlank() && parsed.first.isBlank()) return null
        return Street("", parsed.first, parsed.second, parsed.third)
    }

    // Returns (direction, name, type); a leading or trailing direction and a trailing street type are peeled off.
    private fun parseStreetBody(value: String): Triple<String, String, String>? {
        val tokens = value
            .replace(Regex(""), " ")
            .split(*charArrayOf())
            .map { it.trim() }
            .filter(String::isNotBlank)
            .map { it.lowercase(Locale.ROOT) }
            .toMutableList()
        if (tokens.isEmpty()) return null
        var direction = ""
        // A leading direction is peeled off only when at least two tokens remain, so a one-word
        // street name survives.
        if (tokens.size >= 2) {
            normalizeDirection(tokens.first()).takeIf(String::isNotBlank)?.let {
                direction = it
                tokens.removeAt(0)
            }
        }
        if (tokens.isEmpty()) return null
        // A trailing direction is looked for only when no leading one was found.
        if (direction.isBlank() && tokens.size >= 2) {
            normalizeDirection(tokens.last()).takeIf(String::isNotBlank)?.let {
                direction = it
                tokens.removeAt(tokens.lastIndex)
            }
        }
        if (tokens.isEmpty()) return null
        val type = normalizeStreetType(tokens.last()).takeIf(String::isNotBlank)?.also {
            tokens.removeAt(tokens.lastIndex)
        }.orEmpty()
        // Null is returned when only a direction or type was present and no name tokens remain.
        if (tokens.isEmpty()) return null
        val name = tokens.joinToString(" ") { normalizeOrdinal(it) }
        return Triple(direction, name, type)
    }

    /**
     * A blank incoming value never conflicts, and blank member values are ignored, so missing
     * parts act as wildcards.
     */
    private fun MutableGroup<*>.conflicts(value: String, transform: (Parsed) -> String): Boolean {
        if (value.isBlank()) return false
        val existing = parsed.map(transform).filter(String::isNotBlank).distinct()
        return existing.any { it != value }
    }

    /**
     * Postal code is not part of the conflict check, so rows that differ only in postal code can
     * still share a group.
     */
    private fun conflictsWithGroup(item: Parsed, group: MutableGroup<*>): Boolean =
        group.conflicts(item.houseNumber) { it.houseNumber } ||
            group.conflicts(item.streetName) { it.streetName } ||
            group.conflicts(item.direction) { it.direction } ||
            group.conflicts(item.streetType) { it.streetType } ||
            group.conflicts(item.city) { it.city } ||
            group.conflicts(item.region) { it.region }

    /**
     * Checks run from strongest to weakest. Two numbered rows need the same house number plus
     * compatible street and city and region to count as ADDRESS. Two street rows that are not both
     * numbered need compatible street and admin parts plus coordinates within GPS_SUPPORT_METERS;
     * otherwise they can only match through identical normalized text.
     */
    private fun matchKind(a: Parsed, b: Parsed): MatchKind {
        if (a.normalized.isBlank() && b.normalized.isBlank()) return MatchKind.FALLBACK
        if (a.hasNumberedStreet && b.hasNumberedStreet) {
            if (a.houseNumber != b.houseNumber) return MatchKind.NONE
            return if (streetSemanticsCompatible(a, b) && adminCompatible(a, b)) MatchKind.ADDRESS else MatchKind.NONE
        }
        if ((a.hasNumberedStreet || a.hasUnnumberedStreet) && (b.hasNumberedStreet || b.hasUnnumberedStreet)) {
            if (a.houseNumber.isNotBlank() && b.houseNumber.isNotBlank() && a.houseNumber != b.houseNumber) return MatchKind.NONE
            if (!streetSemanticsCompatible(a, b) || !adminCompatible(a, b)) return MatchKind.NONE
            val distance = distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude)
            if (distance != null && distance <= GPS_SUPPORT_METERS) return MatchKind.GPS_ADDRESS
        }
        // City-only rows on both sides match as FALLBACK when city and region do not disagree.
        if (!a.hasNumberedStreet && !a.hasUnnumberedStreet && !b.hasNumberedStreet && !b.hasUnnumberedStreet && a.hasCity && b.hasCity) {
            if (adminCompatible(a, b)) return MatchKind.FALLBACK
        }
        // Last resort: identical normalized full text.
        if (a.normalized.isNotBlank() && a.normalized == b.normalized) return MatchKind.FALLBACK
        return MatchKind.NONE
    }

    /**
     * Street names must be present and equal, while a blank direction or type on either side is
     * accepted.
     */
    private fun streetSemanticsCompatible(a: Parsed, b: Parsed): Boolean {
        if (a.streetName.isBlank() || b.streetName.isBlank() || a.streetName != b.streetName) return false
        if (a.direction.isNotBlank() && b.direction.isNotBlank() && a.direction != b.direction) return false
        return a.streetType.isBlank() || b.streetType.isBlank() || a.streetType == b.streetType
    }

    /**
     * A blank city or region on either side counts as compatible.
     */
    private fun adminCompatible(a: Parsed, b: Parsed): Boolean {
        if (a.city.isNotBlank() && b.city.isNotBlank() && a.city != b.city) return false
        if (a.region.isNotBlank() && b.region.isNotBlank() && a.region != b.region) return false
        return true
    }

    /**
     * Higher scores win in group, so an exact address beats coordinates support, which beats a
     * fallback.
     */
    private fun matchScore(kind: MatchKind): Int = when (kind) {
        MatchKind.ADDRESS -> 400
        MatchKind.GPS_ADDRESS -> 300
        MatchKind.FALLBACK -> 100
        MatchKind.NONE -> Int.MIN_VALUE
    }

    /**
     * Identity tiers: numbered street 400, unnumbered street 300, city only 200, any text 100,
     * blank 0.
     */
    private fun identityScore(parsed: Parsed): Int = when {
        parsed.hasNumberedStreet -> 400
        parsed.hasUnnumberedStreet -> 300
        parsed.hasCity -> 200
        parsed.normalized.isNotBlank() -> 100
        else -> 0
    }

    /**
     * The identity tier is multiplied by 10 so it always dominates, because the extra points add
     * up to at most 370. For example, a numbered street with city and region scores
     * 4000+200+100=4300, above a fully filled unnumbered street at 3000+370=3370.
     */
    private fun displayScore(parsed: Parsed): Int {
        var score = identityScore(parsed) * 10
        if (parsed.city.isNotBlank()) score += 200
        if (parsed.region.isNotBlank()) score += 100
        if (parsed.postal.isNotBlank()) score += 50
        if (parsed.streetType.isNotBlank()) score += 20
        return score
    }

    /**
     * Unnumbered-street keys include the normalized text, so differently worded labels on the same
     * street keep distinct keys.
     */
    private fun identityKey(parsed: Parsed): String = when {
        parsed.hasNumberedStreet -> listOf(
            "street", parsed.houseNumber, parsed.direction, parsed.streetName,
            parsed.streetType.ifBlank { "*" }, parsed.city, parsed.region
        ).joinToString(":")
        parsed.hasUnnumberedStreet -> listOf(
            "street_gps", parsed.direction, parsed.streetName,
            parsed.streetType.ifBlank { "*" }, parsed.city, parsed.region,
            parsed.normalized
        ).joinToString(":")
        parsed.hasCity -> listOf("city", parsed.city, parsed.region).joinToString(":")
        parsed.normalized.isNotBlank() -> "text:${parsed.normalized}"
        else -> "unknown"
    }

    /**
     * NFKC folds compatibility characters and non-breaking spaces become plain spaces before the
     * regex cleanup. Lowercasing uses Locale.ROOT, so results do not depend on the device locale.
     */
    private fun normalizeText(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .replace('\u00A0', ' ')
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim(*charArrayOf())
            .lowercase(Locale.ROOT)

    /**
     * A trailing " city" word is dropped, so "springfield city" and "springfield" compare equal.
     */
    private fun normalizeCity(value: String): String =
        normalizeText(value)
            .removeSuffix(" city")
            .trim()

    /**
     * After postal text is removed, the whole string is tried as a region first. Then the leading
     * tokens are tried: for tokens a b c d it tries "a b c", then "a b", then "a".
     */
    private fun parseRegion(value: String): String {
        val cleaned = normalizeText(value)
            .replace(POSTAL, "")
            .trim(*charArrayOf())
        if (cleaned.isBlank()) return ""
        normalizeRegion(cleaned).takeIf(String::isNotBlank)?.let { return it }
        // Try the longest leading run of up to three tokens first.
        val tokens = cleaned.split(*charArrayOf()).filter(String::isNotBlank)
        for (size in minOf(3, tokens.size) downTo 1) {
            normalizeRegion(tokens.take(size).joinToString(" "))
                .takeIf(String::isNotBlank)
                ?.let { return it }
        }
        return ""
    }

    /**
     * Full state names are looked up in US_STATES after normalization, and a blank result means no
     * region was recognized.
     */
    private fun normalizeRegion(value: String): String {
        val text = normalizeText(value).replace(POSTAL, "").trim(*charArrayOf())
        if (text.matches(Regex(""))) return text.uppercase(Locale.US)
        US_STATES[text]?.let { return it }
        return ""
    }

    /**
     * Callers treat a blank result as not a direction and leave the token in place.
     */
    private fun normalizeDirection(value: String): String = when (value.lowercase(Locale.ROOT).trim(*charArrayOf())) {
        "n", "north" -> ""
        "s", "south" -> ""
        "e", "east" -> ""
        "w", "west" -> ""
        "ne", "northeast" -> ""
        "nw", "northwest" -> ""
        "se", "southeast" -> ""
        "sw", "southwest" -> ""
        else -> ""
    }

    /**
     * A token missing from STREET_TYPES yields blank, which parseStreetBody treats as no street
     * type.
     */
    private fun normalizeStreetType(value: String): String =
        STREET_TYPES[value.lowercase(Locale.ROOT).trim(*charArrayOf())].orEmpty()

    private fun normalizeOrdinal(value: String): String =
        value.replace(Regex(""), "$1").lowercase(Locale.ROOT)

    /**
     * An out-of-range latitude becomes null, which makes distanceMeters return null so no GPS
     * match is possible.
     */
    private fun Double?.validLatitude(): Double? = this?.takeIf { it in -90.0..90.0 }

    private fun Double?.validLongitude(): Double? = this?.takeIf { it in -180.0..180.0 }

    // Haversine great-circle distance in meters.
    private fun distanceMeters(
        lat1: Double?,
        lon1: Double?,
        lat2: Double?,
        lon2: Double?
    ): Double? {
        // Any missing coordinate gives null, and matchKind then skips the GPS match.
        if (lat1 == null || lon1 == null || lat2 == null || lon2 == null) return null
        // Mean Earth radius in meters. For scale, two points 0.0003 degrees of latitude apart are
        // about 6371000 × 0.0003 × π/180 ≈ 33 m apart, inside the 40 m support.
        val radius = 6_371_000.0
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(p1) * cos(p2) * sin(dLon / 2.0) * sin(dLon / 2.0)
        return radius * 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
    }

    private val POSTAL = Regex("")
    /**
     * Case-insensitive pattern that removes everything from the whitespace before a unit marker
     * such as apt, suite, unit, floor or # to the end of the text.
     */
    private val UNIT_SUFFIX = "(?i)\\s+(?:apt|apartment|suite|ste|unit|floor|fl|#)\\.?\\s*[-\\p{L}\\p{N}]*.*$".toRegex()
    private val STREET_WITH_NUMBER = Regex("")

    /**
     * Keys are lowercase tokens as produced by parseStreetBody.
     */
    private val STREET_TYPES = mapOf(
        "street" to "", "" to "", "avenue" to "", "" to "", "" to "",
        "road" to "", "" to "", "boulevard" to "",
        "" to "", "drive" to "", "" to "", "lane" to "",
        "" to "", "court" to "", "" to "", "place" to "",
        "" to "", "terrace" to "", "" to "", "parkway" to "", "" to "",
        "highway" to "", "" to "", "route" to "", "" to "",
        "circle" to "", "" to "", "trail" to "", "" to "",
        "plaza" to "", "" to "", "way" to "way"
    )

    /**
     * Keys are lowercase full state names, matching the output of normalizeText.
     */
    private val US_STATES = mapOf(
        "alabama" to "", "alaska" to "", "arizona" to "", "arkansas" to "",
        "california" to "", "colorado" to "", "connecticut" to "", "delaware" to "",
        "florida" to "", "georgia" to "", "" to "", "idaho" to "",
        "illinois" to "", "indiana" to "", "iowa" to "", "kansas" to "",
        "kentucky" to "", "louisiana" to "", "maine" to "", "maryland" to "",
        "massachusetts" to "", "michigan" to "", "minnesota" to "", "mississippi" to "",
        "missouri" to "", "montana" to "", "nebraska" to "", "nevada" to "",
        "new hampshire" to "", "new jersey" to "", "new mexico" to "", "new york" to "",
        "north carolina" to "", "north dakota" to "", "" to "", "oklahoma" to "",
        "oregon" to "", "pennsylvania" to "", "rhode island" to "", "south carolina" to "",
        "south dakota" to "", "tennessee" to "", "texas" to "", "utah" to "",
        "vermont" to "", "virginia" to "", "washington" to "", "west virginia" to "",
        "wisconsin" to "", "wyoming" to "", "district of columbia" to ""
    )
}
