/*
 * Formats ledger values for display and parses them back. Most functions pass straight through to
 * LocalizedFormatters, while the rest compute results locally. Each local time calculation reads
 * the zone from I18n.localeSettings() and falls back to the system zone when the stored id cannot
 * be parsed, so day labels, today's start and month bounds share one calendar.
 */
package com.prinefen.ezledger.util

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

fun formatMoney(minor: Long, currency: String = ""): String =
    LocalizedFormatters.money(minor, currency)

fun formatMoneyTotals(totals: Map<String, Long>): String =
    LocalizedFormatters.moneyTotals(totals)

fun formatDate(millis: Long): String = LocalizedFormatters.date(millis)

fun formatDateWithWeekday(millis: Long): String = LocalizedFormatters.dateWithWeekday(millis)

fun formatShortDate(millis: Long, settings: AppLocaleSettings = I18n.localeSettings()): String =
    LocalizedFormatters.shortDate(millis, settings)

fun parseShortDate(value: String, settings: AppLocaleSettings = I18n.localeSettings()): Long? =
    LocalizedFormatters.parseShortDate(value, settings)

fun formatAmountInput(minor: Long, settings: AppLocaleSettings = I18n.localeSettings()): String =
    LocalizedFormatters.amountInput(minor, settings)

fun parseAmountInputMinor(value: String): Long? = LocalizedFormatters.parseAmountInputMinor(value)

/**
 * Labels an event as today or yesterday by comparing calendar dates in the configured zone, not
 * 24-hour spans; older events get the full date. The clock time shown comes from
 * fallbackTimeMillis.
 */
fun formatRecentDateTime(eventMillis: Long, fallbackTimeMillis: Long = eventMillis, now: Long = System.currentTimeMillis()): String {
    val settings = I18n.localeSettings()
    val zone = runCatching { ZoneId.of(settings.timeZoneId) }.getOrElse { ZoneId.systemDefault() }
    val eventDate = Instant.ofEpochMilli(eventMillis).atZone(zone).toLocalDate()
    val nowDate = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // A zero or negative fallback means no separate time was recorded, so the event's own time is
    // shown instead.
    val timeMillis = if (fallbackTimeMillis > 0) fallbackTimeMillis else eventMillis
    val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(settings.locale)
        .format(Instant.ofEpochMilli(timeMillis).atZone(zone))
    // For example, an event at 23:50 yesterday that is viewed at 00:10 today equals
    // nowDate.minusDays(1), so it reads as yesterday.
    return when (eventDate) {
        nowDate -> I18n.t("date.today_time", "time" to time)
        nowDate.minusDays(1) -> I18n.t("date.yesterday_time", "time" to time)
        else -> formatDate(eventMillis)
    }
}

/**
 * Thresholds are binary: 1,572,864 bytes reaches 1024 × 1024 and prints as 1.5 in the MB message.
 * Locale.US keeps the decimal point a dot in every app language.
 */
fun formatFileSize(bytes: Long): String {
    return if (bytes >= 1024 * 1024 * 1024) {
        I18n.t(
            "file.size_gb",
            "size" to String.format(
                java.util.Locale.US,
                "%.1f",
                bytes.toDouble() / 1024.0 / 1024.0 / 1024.0
            )
        )
    } else if (bytes >= 1024 * 1024) {
        I18n.t(
            "file.size_mb",
            "size" to String.format(
                java.util.Locale.US,
                "%.1f",
                bytes.toDouble() / 1024.0 / 1024.0
            )
        )
    } else {
        // Below 1 MB the size rounds up to whole kilobytes, so 1 byte shows 1 and 1025 bytes show
        // 2; zero or negative sizes show 0.
        I18n.t("file.size_kb", "size" to if (bytes > 0) ((bytes + 1023L) / 1024L) else 0L)
    }
}

fun startOfToday(now: Long = System.currentTimeMillis()): Long {
    val settings = I18n.localeSettings()
    val zone = runCatching { ZoneId.of(settings.timeZoneId) }.getOrElse { ZoneId.systemDefault() }
    return Instant.ofEpochMilli(now)
        .atZone(zone)
        .toLocalDate()
        .atStartOfDay(zone)
        .toInstant()
        .toEpochMilli()
}

fun monthRange(now: Long = System.currentTimeMillis()): LongRange {
    val settings = I18n.localeSettings()
    val zone = runCatching { ZoneId.of(settings.timeZoneId) }.getOrElse { ZoneId.systemDefault() }
    val current = ZonedDateTime.ofInstant(Instant.ofEpochMilli(now), zone)
    val start = current.withDayOfMonth(1).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
    // Subtracting one millisecond makes the range inclusive: a time in mid-March gives March 1
    // 00:00:00.000 through March 31 23:59:59.999 local time.
    val end = current.plusMonths(1).withDayOfMonth(1).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli() - 1
    return start..end
}

/**
 * Guesses the currency code from typed amount text. Branch order matters because shorter markers
 * sit inside longer ones, for example "CA$" contains "A$" and "US$" contains "S$", so the longer
 * markers are tested first.
 */
fun resolveCurrencyFromAmountInput(value: String, currentCurrency: String): String {
    val current = currentCurrency.trim().uppercase(Locale.US)
    val normalized = value.trim().uppercase(Locale.US)
    return when {
        "US$" in normalized || "USD" in normalized -> "USD"
        "CA$" in normalized || "CAD" in normalized -> "CAD"
        "A$" in normalized || "AUD" in normalized -> "AUD"
        "HK$" in normalized || "HKD" in normalized -> "HKD"
        "NT$" in normalized || "TWD" in normalized -> "TWD"
        "S$" in normalized || "SGD" in normalized -> "SGD"
        "CNY" in normalized || "RMB" in normalized -> "CNY"
        '￥' in value || '¥' in value -> {
            // The yen sign is shared by JPY and CNY, so the result stays JPY only when JPY is
            // already the chosen currency.
            if (current == "JPY") "JPY" else "CNY"
        }
        "JPY" in normalized -> "JPY"
        '€' in value || "EUR" in normalized -> "EUR"
        '£' in value || "GBP" in normalized -> "GBP"
        '₩' in value || "KRW" in normalized -> "KRW"
        '$' in value -> current.takeIf { it in setOf("USD", "CAD", "AUD", "HKD", "TWD", "SGD") } ?: "USD"
        else -> current.ifBlank { "USD" }
    }
}
