/*
 * Holds one region's code with its locale tag, default currency and default time zone.
 */
package com.prinefen.ezledger.core.i18n

data class SupportedRegion(
    val code: String,
    val localeTag: String,
    val defaultCurrency: String,
    val defaultTimeZone: String,
)
