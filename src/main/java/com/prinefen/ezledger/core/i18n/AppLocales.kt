/*
 * Fixed tables of supported languages and regions, with lookups that match codes
 * case-insensitively and fall back to each list's first entry.
 */
package com.prinefen.ezledger.core.i18n

object AppLocales {
    /**
     * The default languagePackVersion for AppLocaleSettings.
     */
    const val PACK_VERSION: Int = 11

    val languages: List<SupportedLanguage> = listOf(
        SupportedLanguage("zh-CN", "CN"),
        SupportedLanguage("zh-TW", "TW"),
        SupportedLanguage("en-US", "US"),
        SupportedLanguage("es-US", "US"),
        SupportedLanguage("ko-KR", "KR"),
    )

    val regions: List<SupportedRegion> = listOf(
        SupportedRegion("US", "en-US", "USD", "America/Chicago"),
        SupportedRegion("CN", "zh-CN", "CNY", "Asia/Shanghai"),
        SupportedRegion("HK", "zh-HK", "HKD", "Asia/Hong_Kong"),
        SupportedRegion("TW", "zh-TW", "TWD", "Asia/Taipei"),
        SupportedRegion("CA", "en-CA", "CAD", "America/Toronto"),
        SupportedRegion("GB", "en-GB", "GBP", "Europe/London"),
        SupportedRegion("KR", "ko-KR", "KRW", "Asia/Seoul"),
        SupportedRegion("SG", "en-SG", "SGD", "Asia/Singapore"),
        SupportedRegion("AU", "en-AU", "AUD", "Australia/Sydney"),
    )

    /**
     * Unknown codes never fail: "EN-us" finds en-US, but "fr-FR" returns zh-CN because it is
     * listed first.
     */
    fun language(code: String): SupportedLanguage = languages.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: languages.first()
    /**
     * "ca" finds CA, while an unlisted code such as "JP" falls back to US.
     */
    fun region(code: String): SupportedRegion = regions.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: regions.first()
    /**
     * Returns the table's own spelling, so "ko-kr" becomes "ko-KR" and unknown codes become the
     * default.
     */
    fun normalizeLanguage(code: String): String = language(code).code
    fun normalizeRegion(code: String): String = region(code).code
}
