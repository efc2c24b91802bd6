/*
 * Pairs a language code with the region it uses by default.
 */
package com.prinefen.ezledger.core.i18n

data class SupportedLanguage(val code: String, val defaultRegion: String)
