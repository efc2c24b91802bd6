/*
 * Builds a DataStore edit that writes a UserSettings snapshot back into preferences, one key per
 * field, filling in a default wherever a stored value would otherwise be blank or too low. The
 * returned lambda does nothing on its own; it changes preferences only when some caller invokes it
 * on a MutablePreferences.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

import com.prinefen.ezledger.core.i18n.AppLocales

import kotlin.ranges.coerceAtLeast

/**
 * Language and region are normalized through AppLocales. A blank time zone falls back to the
 * region's default time zone, and a blank OCR mode falls back to "auto". The language pack version
 * is raised to at least 11, so 7 is stored as 11 while 12 stays 12.
 */
internal fun restoreOperationalSettingsEdit(settings: UserSettings): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.AUTO_IMPORT] = settings.autoImportEnabled
    this[AppPreferences.Keys.DIRECTORIES] = settings.selectedDirectories
    this[AppPreferences.Keys.AUTO_IMPORT_KINDS] = settings.autoImportKinds
    this[AppPreferences.Keys.AUTO_IMPORT_TYPES] = settings.autoImportTypes
    this[AppPreferences.Keys.AUTO_ASSOCIATE] = settings.autoAssociateEnabled
    this[AppPreferences.Keys.AI_SMART_RECOGNITION] = settings.aiSmartRecognitionEnabled
    this[AppPreferences.Keys.APP_AUTO_ROTATE] = settings.appAutoRotateEnabled
    this[AppPreferences.Keys.MIGRATION_COMPLETED] = settings.migrationCompleted
    this[AppPreferences.Keys.TUTORIAL_SEEN] = settings.tutorialSeen
    this[AppPreferences.Keys.OCR_ENGINE_VERSION] = settings.ocrEngineVersion
    this[AppPreferences.Keys.SMART_IMPORT_CONSENT_VERSION] = settings.smartImportConsentVersion
    this[AppPreferences.Keys.LANGUAGE_CODE] = AppLocales.normalizeLanguage(settings.languageCode)
    this[AppPreferences.Keys.REGION_CODE] = AppLocales.normalizeRegion(settings.regionCode)
    this[AppPreferences.Keys.TIME_ZONE_ID] =
        settings.timeZoneId.ifBlank { AppLocales.region(settings.regionCode).defaultTimeZone }
    this[AppPreferences.Keys.OCR_LANGUAGE_MODE] =
        settings.ocrLanguageMode.ifBlank { "auto" }
    this[AppPreferences.Keys.LANGUAGE_SELECTED] = settings.languageSelected
    this[AppPreferences.Keys.LANGUAGE_PACK_VERSION] =
        settings.languagePackVersion.coerceAtLeast(11)
}
