/*
 * Formats and parses dates, plain amounts and money for display, using the given AppLocaleSettings
 * or, by default, I18n.localeSettings(). Each date method builds a fresh DateTimeFormatter from
 * the settings locale and a zone taken from settings.timeZoneId. Amounts are Long minor units
 * (hundredths): formatting moves the decimal point two places left, and parsing moves it back.
 * Money output puts a symbol from a fixed table in front, and an unsupported currency code is
 * replaced by the region's default currency.
 */
package com.prinefen.ezledger.core.i18n

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

object LocalizedFormatters {
    fun date(millis: Long, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val formatter = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(settings.locale)
            .withZone(zone(settings))
        // The zone is required because an Instant has no calendar fields, and a localized date
        // formatter without a zone cannot format one.
        return formatter.format(Instant.ofEpochMilli(millis))
    }

    fun dateTime(millis: Long, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val formatter = DateTimeFormatter
            .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(settings.locale)
            .withZone(zone(settings))
        return formatter.format(Instant.ofEpochMilli(millis))
    }

    fun dateWithWeekday(millis: Long, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val formatter = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.FULL)
            .withLocale(settings.locale)
            .withZone(zone(settings))
        return formatter.format(Instant.ofEpochMilli(millis))
    }

    fun shortDate(millis: Long, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val formatter = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.SHORT)
            .withLocale(settings.locale)
            .withZone(zone(settings))
        return formatter.format(Instant.ofEpochMilli(millis))
    }

    /**
     * Returns epoch millis at the start of the parsed day in the settings zone, or null when the
     * text is blank or no format matches. The locale's own SHORT format is tried before the fixed
     * patterns.
     */
    fun parseShortDate(value: String, settings: AppLocaleSettings = I18n.localeSettings()): Long? {
        val text = value.trim()
        if (text.isBlank()) return null
        val localized = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.SHORT)
            .withLocale(settings.locale)
        // runCatching turns a parse failure into null, so the fallback patterns still run.
        runCatching { LocalDate.parse(text, localized) }.getOrNull()?.let {
            return atStartOfDay(it, settings)
        }
        val yearFirstPatterns = listOf(
            "uuuu-M-d",
            "uuuu/M/d",
            "uuuu.M.d",
            "uuuu年M月d日",
            "uuuu년 M월 d일",
            "uuuu년M월d일",
        )
        val usPatterns = listOf("M/d/uuuu", "M-d-uuuu", "M.d.uuuu", "M/d/yy", "M-d-yy", "M.d.yy")
        val ladPatterns = listOf("d/M/uuuu", "d-M-uuuu", "d.M.uuuu", "d/M/yy", "d-M-yy", "d.M.yy")
        // The order settles ambiguous input: "03/04/2024" reads as March 4 for region US and as 3
        // April elsewhere. Year-first patterns go first because they cannot be confused with the
        // others.
        val patterns = if (AppLocales.normalizeRegion(settings.regionCode) == "US") {
            yearFirstPatterns + usPatterns + ladPatterns
        } else {
            yearFirstPatterns + ladPatterns + usPatterns
        }
        // Stops at the first pattern that parses.
        patterns.firstNotNullOfOrNull { pattern ->
            runCatching {
                LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern, settings.locale))
            }.getOrNull()
        }?.let {
            return atStartOfDay(it, settings)
        }
        return null
    }

    /**
     * Always writes two fraction digits with no grouping, so 123456 becomes "1234.56" for an
     * English locale and "1234,56" for a German one. parseAmountInputMinor can read either form
     * back.
     */
    fun amountInput(amountMinor: Long, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val format = NumberFormat.getNumberInstance(settings.locale).apply {
            isGroupingUsed = false
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }
        return format.format(BigDecimal.valueOf(amountMinor).movePointLeft(2))
    }

    /**
     * Reads the amount the same way under any locale. A leading '-' or enclosing parentheses makes
     * the value negative, and every character other than digits, '.' and ',' is dropped.
     */
    fun parseAmountInputMinor(value: String): Long? {
        val raw = value.trim()
        if (raw.isBlank()) return null
        val negative = raw.startsWith('-') || (raw.startsWith('(') && raw.endsWith(')'))
        val filtered = raw.filter { it.isDigit() || it == '.' || it == ',' }
        if (filtered.none(Char::isDigit)) return null

        // The last '.' or ',' counts as the decimal point only when one or two digits follow it.
        val decimalIndex = maxOf(filtered.lastIndexOf('.'), filtered.lastIndexOf(','))
        val fractionDigits = if (decimalIndex >= 0) {
            filtered.substring(decimalIndex + 1).count(Char::isDigit)
        } else {
            0
        }
        // "1.234,5" has its last separator ',' followed by one digit, so the integer part is 1234
        // and the fraction is "50", giving 123450. In "1,234" three digits follow the ',', so it
        // is treated as grouping and gives 123400.
        val decimalSeparator = decimalIndex.takeIf { it >= 0 && fractionDigits in 1..2 }
        val integerText = if (decimalSeparator != null) {
            filtered.substring(0, decimalSeparator)
        } else {
            filtered
        }.filter(Char::isDigit).ifBlank { "0" }
        val fractionText = if (decimalSeparator != null) {
            filtered.substring(decimalSeparator + 1).filter(Char::isDigit).padEnd(2, '0').take(2)
        } else {
            "00"
        }
        val amount = runCatching { BigDecimal("$integerText.$fractionText") }.getOrNull() ?: return null
        val signed = if (negative) amount.negate() else amount
        // longValueExact throws when the result exceeds the Long range, and runCatching turns that
        // into null.
        return runCatching {
            signed.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
        }.getOrNull()
    }

    /**
     * The number is formatted from the absolute value and the sign goes before the symbol, so
     * -1999 in USD becomes "-$19.99" under an English locale. Grouping is left on here.
     */
    fun money(amountMinor: Long, currencyCode: String, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val currency = currencyCode.trim().uppercase(Locale.US)
            .let { if (CurrencyResolver.isSupported(it)) it else defaultCurrency(settings) }
        val symbol = symbolFor(currency)
        val number = NumberFormat.getNumberInstance(settings.locale).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }.format(BigDecimal.valueOf(amountMinor).abs().movePointLeft(2))
        val sign = if (amountMinor < 0) "-" else ""
        return "$sign$symbol$number"
    }

    /**
     * Entries are merged by upper-cased code, with blank codes counted as the default currency,
     * and zero sums are dropped. With default USD, {"usd":500, "":-200, "EUR":0} becomes "$3.00".
     */
    fun moneyTotals(totals: Map<String, Long>, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val defaultCurrency = defaultCurrency(settings)
        if (totals.isEmpty()) return money(0L, defaultCurrency, settings)
        val combined = totals.entries
            .groupBy { it.key.ifBlank { defaultCurrency }.uppercase(Locale.US) }
            .mapValues { (_, entries) -> entries.sumOf { it.value } }
            .filterValues { it != 0L }
            .ifEmpty { mapOf(defaultCurrency to 0L) }
        // false sorts before true, so the default currency comes first and the rest follow
        // alphabetically, joined by " / ".
        return combined.entries
            .sortedWith(compareBy<Map.Entry<String, Long>> { it.key != defaultCurrency }.thenBy { it.key })
            .joinToString(" / ") { money(it.value, it.key, settings) }
    }

    fun currencySymbol(currencyCode: String, settings: AppLocaleSettings = I18n.localeSettings()): String {
        val currency = currencyCode.trim().uppercase(Locale.US)
            .let { if (CurrencyResolver.isSupported(it)) it else defaultCurrency(settings) }
        return symbolFor(currency)
    }

    /**
     * Several codes share "$" or "¥", and any unlisted code also gets "$", so the symbol alone
     * does not identify the currency.
     */
    private fun symbolFor(currencyCode: String): String {
        return when (currencyCode.uppercase(Locale.US)) {
            "AUD" -> "$"
            "CAD" -> "$"
            "USD" -> "$"
            "EUR" -> "€"
            "GBP" -> "£"
            "JPY" -> "¥"
            "KRW" -> "₩"
            "CNY" -> "¥"
            "HKD" -> "$"
            "TWD" -> "$"
            "SGD" -> "$"
            else -> "$"
        }
    }

    private fun defaultCurrency(settings: AppLocaleSettings): String =
        AppLocales.region(settings.regionCode).defaultCurrency

    /**
     * ZoneId.of throws on a malformed or unknown id, and the JVM's default zone is used instead.
     */
    private fun zone(settings: AppLocaleSettings): ZoneId =
        runCatching { ZoneId.of(settings.timeZoneId) }.getOrDefault(ZoneId.systemDefault())

    /**
     * If midnight does not exist in the zone because of a daylight-saving gap, atStartOfDay gives
     * the earliest valid time of that day.
     */
    private fun atStartOfDay(date: LocalDate, settings: AppLocaleSettings): Long =
        date.atStartOfDay(zone(settings)).toInstant().toEpochMilli()

    /**
     * Uses the locale's default grouping and fraction settings.
     */
    fun number(value: Number, settings: AppLocaleSettings = I18n.localeSettings()): String =
        NumberFormat.getNumberInstance(settings.locale).format(value)

    /**
     * No time zone is set on this DateFormat, so the day comes from the JVM's default zone, not
     * from settings.timeZoneId.
     */
    fun legacyDate(millis: Long, settings: AppLocaleSettings = I18n.localeSettings()): String {
        return DateFormat
            .getDateInstance(DateFormat.MEDIUM, settings.locale)
            .format(Date(millis))
    }
}
