/*
 * Turns parsed watermark evidence and caller-supplied field values into a short list of typed
 * tokens, serializes that list to and from a single string, and builds multi-line display text.
 * `tokens` is the core: it takes date and time from `WatermarkEvidenceParser.Evidence` as they
 * are, runs every other value through `categoryValue` and then `isUseful`, and splits the
 * remaining semantic labels into keywords. `sanitizedDisplayText` parses raw text, calls `tokens`,
 * and renders time, date and semantic values one per line. Every cleaning and filtering step reads
 * `EzLedgerRuleConfig.current()` on each call, so the output follows whatever rule config is
 * current at that moment.
 */
package com.prinefen.ezledger.util

import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object WatermarkSemanticTokenizer {
    /**
     * A type tag paired with its value; `encode` and `decode` store each one as "type::value".
     */
    data class Token(val type: String, val value: String)

    fun tokens(
        e: WatermarkEvidenceParser.Evidence,
        resolvedLocation: String = "",
        project: String = "",
        person: String = "",
        customer: String = "",
        purpose: String = "",
    ): List<Token> {
        val out = mutableListOf<Token>()
        /**
         * Date and time are added raw, so they skip `categoryValue` and `isUseful`.
         */
        if (e.date.isNotBlank()) out += Token("DATE", e.date)
        if (e.time.isNotBlank()) out += Token("TIME", e.time)
        val sourceLines = e.rawText.lines().map { it.trim() }.filter { it.isNotBlank() }
        /**
         * A weekday computed from the date wins; otherwise the first weekday-regex match found in
         * any trimmed non-blank raw line is used, so a line "Site A Monday" yields "Monday".
         */
        val weekday = weekdayFromDate(e.date).ifBlank {
            sourceLines.firstNotNullOfOrNull { line -> weekdays.find(line)?.value }.orEmpty()
        }
        if (weekday.isNotBlank()) out += Token("", weekday)
        /**
         * Each caller field is cleaned, dropped if it is not useful, and kept only once per type
         * regardless of case.
         */
        addToken(out, "PROJECT", project)
        addToken(out, "PERSON", person)
        addToken(out, "CUSTOMER", customer)
        addToken(out, "PURPOSE", purpose)

        /**
         * Cleaned forms of the location and the four fields; a label equal to one of these is not
         * emitted again. The location is used only here and never becomes a token.
         */
        val consumedSourceValues = listOf(resolvedLocation, project, person, customer, purpose)
            .map(::categoryValue)
            .filter { it.isNotBlank() }
        /**
         * Every branch returns `consumed` unchanged, so the list does not grow while labels are
         * processed; repeats among keywords are stopped by `addToken`'s per-type check.
         */
        e.semanticLabels.fold(consumedSourceValues) { consumed, raw ->
            val value = categoryValue(raw)
            if (!isUseful(value)) consumed else {
                val componentWeekday = weekdays.find(value)?.value
                when {
                    componentWeekday != null && value.equals(componentWeekday, ignoreCase = true) -> {
                        addToken(out, "", componentWeekday)
                        consumed
                    }
                    consumed.any { it.equals(value, ignoreCase = true) } -> consumed
                    else -> {
                        // The label is split by the config, and each piece is cleaned, filtered
                        // and dropped if it equals a consumed value. For example, if the pieces
                        // are "Site A" and "Plumbing" and project is "Plumbing", only "Site A"
                        // becomes a KEYWORD.
                        val splitKeywords = EzLedgerRuleConfig.current().recognition.watermark
                            .splitSemantic(value)
                            .map { clean(it) }
                            .filter(::isUseful)
                        splitKeywords.forEach { keyword ->
                            if (consumed.none { it.equals(keyword, ignoreCase = true) }) {
                                addToken(out, "KEYWORD", keyword)
                            }
                        }
                        consumed
                    }
                }
            }
        }
        /**
         * Duplicates are removed by type plus lowercased value, and the first 40 tokens are kept
         * in insertion order, so date, time, weekday and field tokens survive the cap ahead of
         * trailing keywords.
         */
        return out.distinctBy { "${it.type}::${it.value.lowercase()}" }.take(40)
    }

    private fun addToken(out: MutableList<Token>, type: String, value: String) {
        val cleaned = categoryValue(value)
        if (!isUseful(cleaned)) return
        if (out.none { it.type == type && it.value.equals(cleaned, ignoreCase = true) }) {
            out += Token(type, cleaned)
        }
    }

    /**
     * A pipe inside a value becomes a space so that pipe stays the separator; `decode` splits at
     * the first "::", so later "::" stay in the value.
     */
    fun encode(tokens: List<Token>): String = tokens.joinToString("|") { "${it.type}::${it.value.replace("|", " ")}" }

    /**
     * Normalizes a value for use as a token. It returns empty for separator garbage, strips
     * separator runs and date fragments (compact ones only when the config flag is set), and
     * follows each pushpin strip with `clean` to collapse and trim what it leaves. The alias is
     * applied last, and the result must pass `isUseful` or empty is returned.
     */
    fun categoryValue(value: String): String {
        val config = EzLedgerRuleConfig.current().recognition.watermark
        var result = value.replace('\u00A0', ' ').trim()
        if (looksLikeSeparatorGarbage(result)) return ""
        result = decorativeSeparatorRun.replace(result, " ")
        result = standardDateFragment.replace(result, " ")
        if (config.repairCompactDateOcr) result = compactDateFragment.replace(result, " ")
        result = clean(result)
        result = config.stripAttachedPushpinArtifact(result)
        result = Regex("").replace(result, "")
        result = clean(result)
        result = config.stripAttachedPushpinArtifact(result)
        result = clean(result)
        result = config.applyAlias(result)
        return result.takeIf(::isUseful).orEmpty()
    }

    fun sanitizedDisplayText(
        rawText: String,
        resolvedLocation: String = "",
        project: String = "",
        person: String = "",
        customer: String = "",
        purpose: String = "",
    ): String {
        // Blank input returns empty without parsing.
        if (rawText.isBlank()) return ""
        val evidence = WatermarkEvidenceParser.parse(rawText, true)
        val tokens = tokens(
            e = evidence,
            resolvedLocation = resolvedLocation,
            project = project,
            person = person,
            customer = customer,
            purpose = purpose,
        )
        // Only semantic types are kept, because date and time are re-rendered from the evidence
        // below. Duplicates are removed across types ignoring case, so PERSON "Lee" and KEYWORD
        // "lee" give one line, with the first kept.
        val semantics = tokens
            .filter { it.type in setOf("PROJECT", "PERSON", "CUSTOMER", "PURPOSE", "KEYWORD") }
            .map { it.value }
            .distinctBy { it.lowercase() }
        // The date and its weekday are joined by a space, and blank parts are dropped.
        val dateLine = listOf(evidence.date, weekdayFromDate(evidence.date))
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // Lines come in the order time, date line, semantics; `distinct` removes only exact,
        // case-sensitive repeats.
        return buildList {
            if (evidence.time.isNotBlank()) add(evidence.time)
            if (dateLine.isNotBlank()) add(dateLine)
            addAll(semantics)
        }.distinct().joinToString("\n")
    }

    /**
     * A piece without "::", or one that starts with it (index 0), is dropped; otherwise it splits
     * at the first "::".
     */
    fun decode(encoded: String): List<Token> = encoded.split(*charArrayOf()).mapNotNull {
        val i = it.indexOf("::")
        if (i <= 0) null else Token(it.substring(0, i), it.substring(i + 2))
    }

    /**
     * Reads year, month and day from regex groups 1 to 3 and maps the calendar day of week to a
     * label; any parse or validation failure yields empty.
     */
    private fun weekdayFromDate(date: String): String {
        val match = Regex("").matchEntire(date.trim()) ?: return ""
        val year = match.groupValues[1].toIntOrNull() ?: return ""
        val month = match.groupValues[2].toIntOrNull() ?: return ""
        val day = match.groupValues[3].toIntOrNull() ?: return ""
        // The range check runs first. The non-lenient calendar then rejects impossible dates such
        // as 31 April when `get` is called, and `runCatching` turns that into empty.
        if (month !in 1..12 || day !in 1..31) return ""
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT).apply {
            isLenient = false
            // `clear` resets the fields that `getInstance` filled, so only the set date counts.
            clear()
            set(year, month - 1, day)
        }
        return runCatching { calendar.get(Calendar.DAY_OF_WEEK) }.getOrNull()?.let {
            when (it) {
                Calendar.SUNDAY -> ""
                Calendar.MONDAY -> ""
                Calendar.TUESDAY -> ""
                Calendar.WEDNESDAY -> ""
                Calendar.THURSDAY -> ""
                Calendar.FRIDAY -> ""
                Calendar.SATURDAY -> ""
                else -> null
            }
        }.orEmpty()
    }

    /**
     * Only values with at least three '*' or '#' characters are checked. They count as garbage if
     * no fragment remains, if at least half are 2 chars or shorter (4 fragments with 2 short: 2*2
     * >= 4), or if no fragment has 3 or more letters or digits.
     */
    private fun looksLikeSeparatorGarbage(value: String): Boolean {
        val trimmed = value.trim()
        if (!excessiveSeparatorNoise.containsMatchIn(trimmed)) return false
        val fragments = decorativeSeparatorRun.split(trimmed)
            .map { it.trim().replace(Regex(""), "") }
            .filter { it.isNotBlank() }
        if (fragments.isEmpty()) return true
        val shortGarbage = fragments.count { it.length <= 2 }
        val meaningful = fragments.count { fragment ->
            fragment.length >= 3 && fragment.count { ch -> ch.isLetterOrDigit() } >= 3
        }
        return shortGarbage * 2 >= fragments.size || meaningful == 0
    }

    /**
     * Normalizes whitespace and removes relative-day artifacts and words: English words through a
     * per-word regex, Chinese words by plain case-insensitive replace.
     */
    private fun clean(value: String): String {
        var result = value.replace('\u00A0', ' ')
            .replace(Regex(""), " ")
            .trim()
        result = relativeArtifact.replace(result, " ")
        result = incompleteWeekday.replace(result, " ")
        relativeEnglish.forEach { word ->
            result = result.replace(Regex("" + Regex.escape(word) + ""), " ")
        }
        relativeChinese.forEach { word ->
            result = result.replace(word, " ", ignoreCase = true)
        }
        return result.replace(Regex(""), " ").trim(*charArrayOf())
    }

    /**
     * Accepts only trimmed values of length 2 to 100 that hit none of the rejection rules, which
     * include config relative and blocked tokens, app-term substrings, weekdays, field labels, and
     * accounting or sign noise.
     */
    private fun isUseful(value: String): Boolean {
        val clean = value.trim()
        if (clean.length !in 2..100) return false
        val lower = clean.lowercase()
        // An English relative word is rejected on an exact match, or when it stands between
        // spaces, so "job here today" is rejected.
        if (relativeEnglish.any { lower == it || lower.contains(" $it ") }) return false
        if (relativeChinese.any { clean == it }) return false
        val config = EzLedgerRuleConfig.current().recognition.watermark
        if (config.relativeDateTokens.any { clean.equals(it, ignoreCase = true) }) return false
        // The blocked-token lookup uses the lowercased, trimmed value.
        if (config.blockedSemanticTokens.contains(clean.lowercase().trim().trimEnd(*charArrayOf()))) return false
        if (config.repairCompactDateOcr && compactDateFragment.containsMatchIn(clean)) return false
        if (appTerms.any { clean.contains(it, ignoreCase = true) }) return false
        if (weekdays.matches(clean) || incompleteWeekday.matches(clean)) return false
        if (relativeArtifact.matches(clean)) return false
        if (genericFieldLabel.matches(clean)) return false
        if (tinyOcrFragment.matches(clean)) return false
        if (mathNoise.matches(clean)) return false
        if (accountingNoise.containsMatchIn(clean)) return false
        if (sceneSignNoise.containsMatchIn(clean)) return false
        // Values with fewer than two letters are rejected unless the exemption pattern matches the
        // whole value.
        if (clean.count { it.isLetter() } < 2 && !Regex("").matches(clean)) return false
        return true
    }

    /**
     * These lists are used both by `clean`, which removes them, and by `isUseful`, which rejects
     * them.
     */
    private val relativeEnglish = listOf("today", "yesterday", "tomorrow", "", "", "last month", "now", "", "here")
    private val relativeChinese = listOf("", "", "", "", "", "", "刚刚", "", "", "")
    private val appTerms = setOf("", "timestamp camera", "watermark camera", "mark camera")

    /**
     * Matches Chinese weekday forms with optional inner spaces and English day names, ignoring
     * case; `tokens` uses `find` and `isUseful` uses `matches`.
     */
    private val weekdays = Regex(
        "(?:星\\s*期\\s*[一二三四五六日天]|周\\s*[一二三四五六日天]|monday|tuesday|wednesday|thursday|friday|saturday|sunday)",
        RegexOption.IGNORE_CASE,
    )
    private val incompleteWeekday = Regex("")
    /**
     * Matches a relative day word that is not inside a longer word, optionally preceded by a pin
     * emoji or a misread character; "📍today" and "1today" match, and "todays" does not.
     */
    private val relativeArtifact = Regex(
        "(?i)(?<![\\p{L}\\p{N}])(?:(?:📍|📌|[fyilt19|])\\s*)?(?:(?:today|yesterday|tomorrow)(?![\\p{L}\\p{N}])|(?:今天|昨天|前天|明天)(?![\\p{L}\\p{N}]))",
    )

    /**
     * Word-boundary containment, so "Total due" is rejected.
     */
    private val accountingNoise = Regex(
        "(?i)\\b(?:subtotal|grand\\s+total|total|amount|tax|visa|mastercard|debit|credit|receipt|" +
            "invoice|check\\s*#|auth(?:orization)?|cardholder)\\b",
    )
    private val sceneSignNoise = Regex(
        "(?i)\\b(?:warning|violators?|prohibited|municipal\\s+code|imprisonment|imorisonment|penalty|trespass(?:ing)?)\\b",
    )
    private val mathNoise = Regex("")

    /**
     * Matches only a whole bare label with an optional trailing colon, such as "Phone:" or "member
     * #".
     */
    private val genericFieldLabel = Regex(
        "(?i)^(?:name|date|time|address|total|subtotal|tax|amount|member\\s*#?|signature|phone|fax|invoice|receipt|check\\s*#?)\\s*:?$",
    )
    private val tinyOcrFragment = Regex("")
    private val compactDateFragment = Regex("")

    private val standardDateFragment = Regex("")

    private val decorativeSeparatorRun = Regex("")
    /**
     * True when '*' or '#' occurs three or more times anywhere in the value.
     */
    private val excessiveSeparatorNoise = Regex("(?:[*#].*){3,}")
}
