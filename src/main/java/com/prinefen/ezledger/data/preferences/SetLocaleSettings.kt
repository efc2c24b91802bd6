/*
 * Copies the six fields of an AppLocaleSettings into six separate preference keys on one mutable
 * preferences object. Nothing is checked or normalized here, so each value is written exactly as
 * passed in.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences
import com.prinefen.ezledger.core.i18n.AppLocaleSettings

internal fun MutablePreferences.setLocaleSettings(normalized: AppLocaleSettings) { set(AppPreferences.Keys.LANGUAGE_CODE, normalized.languageCode); set(AppPreferences.Keys.REGION_CODE, normalized.regionCode); set(AppPreferences.Keys.TIME_ZONE_ID, normalized.timeZoneId); set(AppPreferences.Keys.OCR_LANGUAGE_MODE, normalized.ocrLanguageMode); set(AppPreferences.Keys.LANGUAGE_SELECTED, normalized.selected); set(AppPreferences.Keys.LANGUAGE_PACK_VERSION, normalized.languagePackVersion) }
