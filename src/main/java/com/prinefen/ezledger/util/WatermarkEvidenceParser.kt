/*
 * Extracts timestamp-overlay evidence (date, time, location, app name and free-text labels) from
 * OCR text of photos, and judges whether that text is a camera watermark rather than receipt or
 * scene content. parse cleans and caps the lines, takes the first usable date and time, picks a
 * location and label lines, and returns an Evidence. The predicates then judge either raw text or
 * that Evidence. Each pass reads its thresholds and token lists from EzLedgerRuleConfig.current(),
 * so results follow the config that is current at call time.
 */
package com.prinefen.ezledger.util

import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object WatermarkEvidenceParser {
    /**
     * Result of parse. An empty string or empty list means the field was not found. date and time
     * hold normalized text that timestampMillis later splits back into numbers.
     */
    data class Evidence(
        val date: String = "",
        val time: String = "",
        val location: String = "",
        val appName: String = "",
        val semanticLabels: List<String> = emptyList(),
        val rawText: String = ""
    ) {
        /**
         * True when any of date, time, location or labels was found. appName and rawText do not
         * count, so an app name alone yields false.
         */
        val hasStructuredEvidence: Boolean
            get() = date.isNotBlank() || time.isNotBlank() || location.isNotBlank() || semanticLabels.isNotEmpty()
    }

    private val dateRegex = Regex("")
    private val cnDateRegex = Regex("")
    private val usDateRegex = Regex("")
    private val compactDateRegex = Regex("")
    private val time12Regex = Regex("")
    private val time24Regex = Regex("")
    private val weekdayRegex = Regex("")
    private val calendarStripRegex = Regex("")
    /**
     * Receipt and payment keywords, matched case-insensitively as whole words. A match vetoes
     * several watermark decisions, so printed receipts are not taken for overlays.
     */
    private val accountingNoiseRegex = Regex(
        "(?i)\\b(?:subtotal|grand\\s+total|total|amount|tax|visa|mastercard|debit|credit|receipt|invoice|" +
            "check\\s*#|auth(?:orization)?|cardholder)\\b"
    )
    /**
     * Words from posted warning signs. Lines that contain them are treated as scene text, not as
     * user labels.
     */
    private val sceneSignNoiseRegex = Regex(
        "(?i)\\b(?:warning|violators?|prohibited|municipal\\s+code|imprisonment|imorisonment|penalty|trespass(?:ing)?)\\b"
    )
    /**
     * English relative-time words plus Chinese equivalents. They are stripped so a label or
     * location does not keep words like "today".
     */
    private val relativeNoiseRegex =
        Regex("(?i)\\b(?:today|yesterday|tomorrow|last\\s+week|this\\s+week|last\\s+month|now|ago|here)\\b|今天|昨天|前天|明天|上周|本周|刚刚|刚才|我在这里|当前位置")
    private val footerTimezoneRegex =
        Regex("(?i)(?:\\b(?:gmt|utc)\\s*[+-]?\\s*\\d{0,2}(?::?\\d{2})?\\b|\\b(?:network|timezone|time\\s*zone|gps)\\b|网络|時區|时区)")
    /**
     * Same tokens as footerTimezoneRegex, but the word tokens also consume a following colon.
     * Replacing a match with a space therefore leaves no stray colon behind.
     */
    private val footerMetadataNoiseRegex =
        Regex("(?i)(?:\\b(?:gmt|utc)\\s*[+-]?\\s*\\d{0,2}(?::?\\d{2})?\\b|\\b(?:network|timezone|time\\s*zone|gps)\\s*:?|网络\\s*:?|時區\\s*:?|时区\\s*:?)")
    private val relativeArtifactRegex = Regex("")
    /**
     * Matches a whole line that is only a form field name with an optional colon, such as "Total:"
     * or "Member #".
     */
    private val genericFieldLabelRegex =
        Regex("(?i)^(?:name|date|time|address|total|subtotal|tax|amount|member\\s*#?|signature|phone|fax|invoice|receipt|check\\s*#?)\\s*:?$")
    private val tinyOcrFragmentRegex = Regex("")
    private val incompleteWeekdayNoiseRegex = Regex("")
    /**
     * A house number of 1 to 6 digits, then one to eight word tokens and an optional street
     * suffix. The trailing .* accepts anything after that, so "123 Main St Apt 4" matches as a
     * whole line.
     */
    private val standardUsAddress =
        Regex(
            "(?i)^\\s*\\d{1,6}\\s+[A-Za-z0-9.'#&-]+(?:\\s+[A-Za-z0-9.'#&-]+){0,7}" +
                "(?:\\s+(?:Street|St|Avenue|Ave|Road|Rd|Boulevard|Blvd|Drive|Dr|Lane|Ln|Court|Ct|Way|Highway|Hwy))?\\b.*$"
        )
    private val shortNumberedLabel = Regex("")
    private val houseNumberOnly = Regex("")
    private val mathNoiseRegex = Regex("")

    fun parse(text: String, spatialCluster: Boolean = false): Evidence {
        if (text.isBlank()) return Evidence()
        val config = EzLedgerRuleConfig.current().recognition.watermark
        // Lines are cleaned before blanks are dropped, and the config cap counts only non-blank
        // lines. Empty OCR rows therefore do not use up the line limit.
        val lines = text.lineSequence()
            .map(::clean)
            .filter { it.isNotBlank() }
            .take(if (spatialCluster) config.maxSpatialClusterLines else config.maxWholeImageLines)
            .toList()
        if (lines.isEmpty()) return Evidence()

        val ymd = lines.asSequence().mapNotNull { dateRegex.find(it) }.firstOrNull()
        val cn = if (ymd == null) lines.asSequence().mapNotNull { cnDateRegex.find(it) }.firstOrNull() else null
        val mdy = if (ymd == null && cn == null) lines.asSequence().mapNotNull { usDateRegex.find(it) }.firstOrNull() else null
        val compact = if (ymd == null && cn == null && mdy == null && config.repairCompactDateOcr) {
            lines.asSequence().mapNotNull { compactDateRegex.find(it) }.firstOrNull()
        } else {
            null
        }
        // Each format supplies its groups in written order; the US branch passes group 3 as the
        // year. A chosen match that fails normalizedDate becomes "". The chain does not fall back
        // to another format in that case.
        val date = ymd?.let { normalizedDate(it.groupValues[1], it.groupValues[2], it.groupValues[3]) }
            ?: cn?.let { normalizedDate(it.groupValues[1], it.groupValues[2], it.groupValues[3]) }
            ?: mdy?.let { normalizedDate(it.groupValues[3], it.groupValues[1], it.groupValues[2]) }
            ?: compact?.let {
                // A two-digit compact year is read as 20xx, so "24" becomes "2024". Four-digit
                // years pass through unchanged.
                val compactYear = it.groupValues[1].let { raw -> if (raw.length == 2) "20$raw" else raw }
                normalizedDate(compactYear, it.groupValues[2], it.groupValues[3])
            }
            ?: ""
        // Time comes from the first line where normalizedTimeFromLine succeeds. That line need not
        // be the one that gave the date.
        val time = lines.asSequence().mapNotNull(::normalizedTimeFromLine).firstOrNull().orEmpty()
        val appName = lines.firstOrNull(::looksLikeWatermarkApp).orEmpty()
        // Inline location is the text left on a date or weekday line after locationCandidate
        // strips dates, times, weekdays and footer tokens.
        val inlineLocation = lines.asSequence()
            .filter { containsCalendarDate(it) || weekdayRegex.containsMatchIn(it) }
            .map(::locationCandidate)
            .map(::removeRelativeNoise)
            .filter(::isPlausibleUserLabel)
            .firstOrNull()
            .orEmpty()
        // Address-like location is the first non-app line whose stripped text is 3 to 100
        // characters long and fits an address shape. Arithmetic-looking text is excluded unless it
        // is a bare house number, as is anything with a dollar sign or a link.
        val addressLikeLocation = lines.asSequence()
            .filterNot(::looksLikeWatermarkApp)
            .map(::locationCandidate)
            .map(::removeRelativeNoise)
            .filter { it.length in 3..100 && (standardUsAddress.matches(it) || shortNumberedLabel.matches(it) || houseNumberOnly.matches(it)) }
            .filterNot { mathNoiseRegex.matches(it) && !houseNumberOnly.matches(it) }
            .filterNot { it.contains('$') || it.contains("http", ignoreCase = true) }
            .firstOrNull()
            .orEmpty()
        // A spatial cluster uses only inline text. A whole image prefers an address line and falls
        // back to inline text when none was found.
        val location = if (spatialCluster) inlineLocation else addressLikeLocation.ifBlank { inlineLocation }

        // At most 10 lines are kept for labels and rawText. A cluster keeps every line except
        // obvious sign or receipt noise. A whole image keeps only lines carrying a date, clock,
        // weekday or app name.
        val persistedLines = if (spatialCluster) {
            lines.filterNot(::isObviousSceneNoise).take(10)
        } else {
            lines.filter { containsCalendarDate(it) || containsClock(it) || weekdayRegex.containsMatchIn(it) || looksLikeWatermarkApp(it) }.take(10)
        }
        // Labels drop address-shaped text so the location is not repeated. They are deduplicated
        // through normalizeKey before the config cap applies, and the first spelling seen is kept.
        val semanticLabels = persistedLines.asSequence()
            .filterNot(::looksLikeWatermarkApp)
            .map(::semanticCandidate)
            .map(::removeRelativeNoise)
            .filter(::isPlausibleUserLabel)
            .filterNot(::looksLikeAddressValue)
            .filterNot { it.contains("http", ignoreCase = true) || it.contains('$') }
            .distinctBy(::normalizeKey)
            .take(config.maxSemanticLabels)
            .toList()
        // App-name lines are left out of rawText because appName already carries them. The joined
        // text is then cut to 2,000 characters.
        val visiblePersistedLines = persistedLines.filterNot { looksLikeWatermarkApp(it) }

        return Evidence(
            date = date,
            time = time,
            location = location,
            appName = appName,
            semanticLabels = semanticLabels,
            rawText = visiblePersistedLines.joinToString("\n").take(2_000)
        )
    }

    /**
     * Quick check on raw text without parsing. It is true for an app name, a clock with a date or
     * weekday, or a date with a weekday; a lone clock or a lone date is not enough.
     */
    fun hasOverlayAnchorCandidate(text: String): Boolean {
        if (text.isBlank()) return false
        val hasTime = containsClock(text)
        val hasDate = containsCalendarDate(text)
        val hasWeekday = containsWeekday(text)
        val hasApp = looksLikeWatermarkAppText(text)
        return hasApp || (hasTime && (hasDate || hasWeekday)) || (hasDate && hasWeekday)
    }

    /**
     * Needs a parsed app name with a time. Otherwise it needs a parsed date and time plus a
     * weekday anywhere, with no accounting keyword in the first 12,000 characters once newlines
     * become spaces.
     */
    fun looksLikeWatermarkText(text: String): Boolean {
        if (text.isBlank()) return false
        val evidence = parse(text)
        val hasWeekday = containsWeekday(text)
        val hasCorroboratedDate = evidence.date.isNotBlank() && evidence.time.isNotBlank() && hasWeekday
        val hasApp = evidence.appName.isNotBlank()
        val hasAccountingNoise = accountingNoiseRegex.containsMatchIn(text.replace('\n', ' ').take(12_000))
        return (hasApp && evidence.time.isNotBlank()) || (hasCorroboratedDate && !hasAccountingNoise)
    }

    /**
     * sourceText defaults to rawText, which parse already capped at 10 lines. Counting stops at 8
     * non-blank lines, since only the 6-line threshold matters.
     */
    fun isLikelyWatermark(evidence: Evidence, sourceText: String = evidence.rawText): Boolean {
        val lineCount = sourceText.lineSequence().filter(String::isNotBlank).take(8).count()
        val compactSpatialText = lineCount <= 6
        val noAccountingNoise = !hasAccountingNoise(sourceText)
        // A calendar strip in compact text returns true before any time is required. With 7 or
        // more non-blank lines, the text must pass the checks below instead.
        if (containsCalendarStrip(sourceText) && compactSpatialText) return true
        // Beyond that case a time is mandatory. With a time, an app name is enough. Otherwise a
        // date must be backed by a weekday or by compact text, in both cases with no accounting
        // keywords.
        if (!evidence.hasStructuredEvidence || evidence.time.isBlank()) return false
        return evidence.appName.isNotBlank() ||
            (evidence.date.isNotBlank() && weekdayRegex.containsMatchIn(sourceText) && noAccountingNoise) ||
            (evidence.date.isNotBlank() && compactSpatialText && noAccountingNoise)
    }

    fun hasAccountingNoise(text: String): Boolean =
        accountingNoiseRegex.containsMatchIn(text)

    fun containsClock(text: String): Boolean {
        return time12Regex.containsMatchIn(text) || time24Regex.containsMatchIn(text)
    }

    fun containsCalendarDate(text: String): Boolean {
        return dateRegex.containsMatchIn(text) || cnDateRegex.containsMatchIn(text) || usDateRegex.containsMatchIn(text) ||
            (EzLedgerRuleConfig.current().recognition.watermark.repairCompactDateOcr && compactDateRegex.containsMatchIn(text))
    }

    fun containsWeekday(text: String): Boolean = weekdayRegex.containsMatchIn(text)

    /**
     * Each line is uppercased with Locale.ROOT and must give at least four matches by itself.
     * Matches spread across several lines do not add up.
     */
    fun containsCalendarStrip(text: String): Boolean =
        text.lineSequence().any { line -> calendarStripRegex.findAll(line.uppercase(Locale.ROOT)).count() >= 4 }

    fun containsFooterTimezoneToken(text: String): Boolean = footerTimezoneRegex.containsMatchIn(text)

    /**
     * Blank tokens are skipped. Any other config token found anywhere counts, ignoring case, even
     * inside a longer word.
     */
    fun containsRelativeDateToken(text: String): Boolean {
        return EzLedgerRuleConfig.current().recognition.watermark.relativeDateTokens
            .any { token -> token.isNotBlank() && text.contains(token, ignoreCase = true) }
    }

    fun looksLikeWatermarkAppText(text: String): Boolean = looksLikeWatermarkApp(text)

    /**
     * Strips the value again with locationCandidate and removeRelativeNoise, so raw lines can be
     * passed in. Checks run from structural rejections, to config token lists, to keyword noise.
     */
    fun isPlausibleUserLabel(value: String): Boolean {
        val candidate = removeRelativeNoise(locationCandidate(value))
        // The length bounds apply to the stripped text. A 120-character line that strips down to
        // 40 characters passes.
        if (candidate.length !in 2..100) return false
        if (incompleteWeekdayNoiseRegex.matches(candidate)) return false
        if (looksLikeWatermarkApp(candidate) || isMetadataOnlyLine(candidate)) return false
        if (genericFieldLabelRegex.matches(candidate) || tinyOcrFragmentRegex.matches(candidate)) return false
        val filterConfig = EzLedgerRuleConfig.current().recognition.watermark
        val lower = candidate.lowercase(Locale.ROOT).trim().trimEnd(*charArrayOf())
        // Compared against the blocked tokens by exact equality, not as a substring.
        if (lower in filterConfig.blockedSemanticTokens) return false
        val looksLikeLowercaseEnglishWord = candidate.matches(Regex(""))
        if (looksLikeLowercaseEnglishWord && lower !in filterConfig.allowedLowercaseSemanticLabels) return false
        if (candidate.contains("http", ignoreCase = true) || candidate.contains('$')) return false
        if (accountingNoiseRegex.containsMatchIn(candidate)) return false
        if (sceneSignNoiseRegex.containsMatchIn(candidate)) return false
        if (mathNoiseRegex.matches(candidate) && !houseNumberOnly.matches(candidate)) return false
        // Fewer than two letters is rejected unless the whole value is a bare house number, the
        // only numeric label allowed.
        if (candidate.count { it.isLetter() } < 2 && !houseNumberOnly.matches(candidate)) return false
        return true
    }

    /**
     * The third pattern requires a street suffix word after the number, which catches addresses
     * the other two shapes miss. It keeps addresses out of the semantic labels.
     */
    private fun looksLikeAddressValue(value: String): Boolean {
        val candidate = value.trim()
        return standardUsAddress.matches(candidate) ||
            shortNumberedLabel.matches(candidate) ||
            Regex("(?i)^\\d{1,6}\\s+.+\\b(?:st|street|rd|road|ave|avenue|blvd|boulevard|dr|drive|ln|lane|ct|court|hwy|highway)\\b.*$").matches(candidate)
    }

    /**
     * Rebuilds epoch milliseconds from the normalized date and time. Returns 0 when either is
     * missing, has the wrong number of numeric parts, or is out of range. Seconds default to 0 for
     * a two-part time.
     */
    fun timestampMillis(evidence: Evidence, timeZoneId: String): Long {
        if (evidence.date.isBlank() || evidence.time.isBlank()) return 0L
        val date = evidence.date.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        val time = evidence.time.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
        if (date.size != 3 || time.size !in 2..3) return 0L
        val year = date[0]
        val month = date[1]
        val day = date[2]
        val hour = time[0]
        val minute = time[1]
        val second = time.getOrElse(2) { 0 }
        // These ranges ignore month lengths. 2024-04-31 passes here, but the non-lenient Calendar
        // throws when computing the time, and runCatching turns that into 0.
        if (month !in 1..12 || day !in 1..31 || hour !in 0..23 || minute !in 0..59 || second !in 0..59) return 0L
        return runCatching {
            // TimeZone.getTimeZone returns GMT for an unknown id rather than throwing. The
            // default-zone fallback therefore only covers exceptions.
            val zone = runCatching { TimeZone.getTimeZone(timeZoneId) }.getOrDefault(TimeZone.getDefault())
            Calendar.getInstance(zone).apply {
                isLenient = false
                // clear() zeroes every field, including milliseconds, before set, so the current
                // time's milliseconds do not leak into the result. Calendar months are zero-based,
                // hence month - 1.
                clear()
                set(year, month - 1, day, hour, minute, second)
            }.timeInMillis
        }.getOrDefault(0L)
    }

    /**
     * Parts that do not parse become 0 and fail the range check. The result is then "", which
     * parse treats as no date.
     */
    private fun normalizedDate(yearValue: String, monthValue: String, dayValue: String): String {
        val year = yearValue.toIntOrNull() ?: 0
        val month = monthValue.toIntOrNull() ?: 0
        val day = dayValue.toIntOrNull() ?: 0
        if (year <= 0 || month !in 1..12 || day !in 1..31) return ""
        return "".format(Locale.US, year, month, day)
    }

    private fun normalizedTimeFromLine(line: String): String? {
        // The 12-hour pattern is tried first. A non-numeric hour or minute only exits this let
        // block, so the 24-hour pattern still gets a chance on the same line.
        time12Regex.find(line)?.let { match ->
            val rawHour = match.groupValues[1].toIntOrNull() ?: return@let
            val minute = match.groupValues[2].toIntOrNull() ?: return@let
            // Seconds are optional. When the group is missing or empty, the two-field format is
            // used instead.
            val second = match.groupValues.getOrNull(3)?.toIntOrNull()
            val marker = match.groupValues[4].uppercase(Locale.US)
            val hour = when {
                marker == "" && rawHour == 12 -> 0
                marker == "" && rawHour != 12 -> rawHour + 12
                else -> rawHour
            }
            return if (second != null) "".format(Locale.US, hour, minute, second)
            else "".format(Locale.US, hour, minute)
        }
        time24Regex.find(line)?.let { match ->
            val hour = match.groupValues[1].toIntOrNull() ?: return@let
            val minute = match.groupValues[2].toIntOrNull() ?: return@let
            val second = match.groupValues.getOrNull(3)?.toIntOrNull()
            return if (second != null) "".format(Locale.US, hour, minute, second)
            else "".format(Locale.US, hour, minute)
        }
        return null
    }

    private fun locationCandidate(value: String): String {
        var candidate = clean(value)
        // Recorded before stripping, because once dates and weekdays are removed they can no
        // longer be detected.
        val hadOverlayMetadata =
            containsCalendarDate(candidate) || weekdayRegex.containsMatchIn(candidate) || incompleteWeekdayNoiseRegex.containsMatchIn(candidate)
        candidate = dateRegex.replace(candidate, " ")
        candidate = cnDateRegex.replace(candidate, " ")
        candidate = usDateRegex.replace(candidate, " ")
        // Compact dates are stripped only under the same config switch that lets parse and
        // containsCalendarDate recognize them.
        candidate = if (EzLedgerRuleConfig.current().recognition.watermark.repairCompactDateOcr) {
            compactDateRegex.replace(candidate, " ")
        } else {
            candidate
        }
        candidate = time12Regex.replace(candidate, " ")
        candidate = time24Regex.replace(candidate, " ")
        candidate = footerMetadataNoiseRegex.replace(candidate, " ")
        candidate = weekdayRegex.replace(candidate, " ")
        candidate = incompleteWeekdayNoiseRegex.replace(candidate, " ")
        candidate = candidate.replace("", " ")
            .replace("", " ")
            .replace("", " ")
            .replace("", " ")
            .replace("", " ")
            .replace("", " ")
            .replace("", " ")
            .replace("", " ")
            .replace("", " ")
        candidate = clean(candidate).trim(*charArrayOf())
        // Pushpin and extra cleanup run only on lines that had overlay metadata, so ordinary
        // address lines are left alone.
        if (hadOverlayMetadata) {
            candidate = EzLedgerRuleConfig.current().recognition.watermark.stripAttachedPushpinArtifact(candidate)
            candidate = candidate.replace(Regex(""), "")
        }
        return clean(candidate)
    }

    /**
     * Returns "" for a metadata-only line, so the label filter in parse drops it by length.
     */
    private fun semanticCandidate(value: String): String {
        val candidate = locationCandidate(value)
        return candidate.takeIf { it.isNotBlank() && !isMetadataOnlyLine(it) }.orEmpty()
    }

    /**
     * Artifacts and relative words go first, then the configured tokens, then the field-label
     * check on the trimmed result. A bare field label or tiny fragment becomes "".
     */
    private fun removeRelativeNoise(value: String): String {
        var candidate = relativeArtifactRegex.replace(value, " ")
        candidate = relativeNoiseRegex.replace(candidate, " ")
        candidate = incompleteWeekdayNoiseRegex.replace(candidate, " ")
        EzLedgerRuleConfig.current().recognition.watermark.relativeDateTokens.forEach { token ->
            // Non-ASCII tokens are replaced literally, ASCII tokens through a regex
            candidate = if (token.any { char -> char.code > 127 }) {
                candidate.replace(token, " ", ignoreCase = true)
            } else {
                candidate.replace(Regex("" + Regex.escape(token) + ""), " ")
            }
        }
        candidate = clean(candidate).trim(*charArrayOf())
        return if (genericFieldLabelRegex.matches(candidate) || tinyOcrFragmentRegex.matches(candidate)) {
            ""
        } else {
            candidate
        }
    }

    /**
     * No-break spaces and full-width colons are turned into ASCII first, so patterns written with
     * ':' also match Chinese OCR output. Callers apply it repeatedly as text is stripped.
     */
    private fun clean(value: String): String {
        return value
            .replace('\u00a0', ' ')
            .replace('：', ':')
            .replace(Regex(""), " ")
            .trim()
    }

    /**
     * Receipt or sign keywords mark a line as noise only when it has neither a clock nor a date. A
     * receipt line that also carries a timestamp is kept.
     */
    private fun isObviousSceneNoise(value: String): Boolean {
        val candidate = value.trim()
        if (candidate.isBlank()) return true
        if (accountingNoiseRegex.containsMatchIn(candidate) && !containsClock(candidate) && !containsCalendarDate(candidate)) return true
        if (sceneSignNoiseRegex.containsMatchIn(candidate) && !containsClock(candidate) && !containsCalendarDate(candidate)) return true
        return false
    }

    /**
     * True for file names and for lines that are wholly a date or time. Also true for date lines
     * up to 72 characters, any date line with a clock, timezone footers, bare weekdays and bare
     * relative words.
     */
    private fun isMetadataOnlyLine(value: String): Boolean {
        val candidate = value.trim()
        if (candidate.isBlank()) return true
        if (Regex("").containsMatchIn(candidate)) return true
        if (Regex("").containsMatchIn(candidate)) return true
        if (Regex("(?i)\\.(?:apk|aab|zip|pdf|jpe?g|png)\\b").containsMatchIn(candidate)) return true
        if (dateRegex.matches(candidate) || cnDateRegex.matches(candidate) || usDateRegex.matches(candidate) ||
            (EzLedgerRuleConfig.current().recognition.watermark.repairCompactDateOcr && compactDateRegex.matches(candidate)) ||
            time12Regex.matches(candidate) || time24Regex.matches(candidate)
        ) return true
        if (containsCalendarDate(candidate) && (candidate.length <= 72 || containsClock(candidate))) return true
        if (footerTimezoneRegex.matches(candidate) || (containsClock(candidate) && footerTimezoneRegex.containsMatchIn(candidate))) return true
        if (weekdayRegex.matches(candidate)) return true
        if (incompleteWeekdayNoiseRegex.matches(candidate)) return true
        if (relativeArtifactRegex.matches(candidate) || relativeNoiseRegex.matches(candidate)) return true
        return false
    }

    /**
     * Substring tests on a lowercased copy, so app names embedded in longer OCR text still count.
     */
    private fun looksLikeWatermarkApp(value: String): Boolean {
        val normalized = value.lowercase(Locale.ROOT).replace(Regex(""), "")
        return normalized.contains("") ||
            normalized.contains("timestampcamera") ||
            normalized.contains("watermarkcamera") ||
            normalized.contains("markcamera")
    }

    /**
     * Key used only for case-insensitive deduplication of labels in parse.
     */
    private fun normalizeKey(value: String): String =
        value.lowercase(Locale.ROOT).replace(Regex(""), " ").trim()
}
