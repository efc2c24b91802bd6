/*
 * Holds the user's language, region, time zone and OCR preferences and derives a java.util.Locale
 * from them.
 */
package com.prinefen.ezledger.core.i18n

import java.util.Locale

data class AppLocaleSettings(
    val languageCode: String = "zh-CN",
    val regionCode: String = "US",
    val timeZoneId: String = "America/Chicago",
    val ocrLanguageMode: String = "auto",
    val selected: Boolean = false,
    val languagePackVersion: Int = AppLocales.PACK_VERSION,
) {
    val locale: Locale
        get() {
            val tags = languageCode.replace('_', '-').split('-')
            val language = tags.firstOrNull().orEmpty().ifBlank { "zh" }
            // A non-blank regionCode wins over the tag's second part, so "en_GB" with a blank
            // region gives en-GB.
            val region = regionCode.ifBlank { tags.getOrNull(1).orEmpty() }
            return Locale.Builder().setLanguage(language).apply {
                if (region.isNotBlank()) setRegion(region)
            }.build()
        }
}
