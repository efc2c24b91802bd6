/*
 * Builds a UserSettings value from each Preferences snapshot and emits it downstream. Every absent
 * key is replaced by a fixed default, while locale-related fields first try the owner's
 * bootstrapLocale. The owner is used only for that bootstrap locale and is read again on every
 * emission rather than captured once.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import com.prinefen.ezledger.core.i18n.AppLocales
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesSpecialInlinedMap8Collector(private val downstream: FlowCollector<UserSettings>, private val owner: AppPreferences) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        // Absent flags default per key: auto import, auto association and AI recognition start on,
        // while auto-rotate, migration and tutorial flags start off.
        val autoImport = preferences[AppPreferences.Keys.AUTO_IMPORT] ?: true
        // The default directory list uses the same '|' separator and names four shared-storage
        // folders.
        val directories = preferences[AppPreferences.Keys.DIRECTORIES] ?: "/storage/emulated/0/DCIM/|/storage/emulated/0/Pictures/|/storage/emulated/0/Download/|/storage/emulated/0/Documents/"
        val autoImportKinds = preferences[AppPreferences.Keys.AUTO_IMPORT_KINDS] ?: ""
        val autoImportTypes = preferences[AppPreferences.Keys.AUTO_IMPORT_TYPES] ?: ""
        val autoAssociate = preferences[AppPreferences.Keys.AUTO_ASSOCIATE] ?: true
        val aiSmartRecognition = preferences[AppPreferences.Keys.AI_SMART_RECOGNITION] ?: true
        val appAutoRotate = preferences[AppPreferences.Keys.APP_AUTO_ROTATE] ?: false
        val migrationCompleted = preferences[AppPreferences.Keys.MIGRATION_COMPLETED] ?: false
        val tutorialSeen = preferences[AppPreferences.Keys.TUTORIAL_SEEN] ?: false
        // Both version numbers default to 0 when never stored.
        val ocrEngineVersion = preferences[AppPreferences.Keys.OCR_ENGINE_VERSION] ?: 0
        val smartImportConsentVersion = preferences[AppPreferences.Keys.SMART_IMPORT_CONSENT_VERSION] ?: 0
        // Locale values fall back to the bootstrap locale, then to fixed defaults.
        val settings = UserSettings(
            autoImportEnabled = autoImport,
            selectedDirectories = directories,
            autoImportKinds = autoImportKinds,
            autoImportTypes = autoImportTypes,
            autoAssociateEnabled = autoAssociate,
            aiSmartRecognitionEnabled = aiSmartRecognition,
            appAutoRotateEnabled = appAutoRotate,
            migrationCompleted = migrationCompleted,
            tutorialSeen = tutorialSeen,
            ocrEngineVersion = ocrEngineVersion,
            smartImportConsentVersion = smartImportConsentVersion,
            languageCode = AppLocales.normalizeLanguage(preferences[AppPreferences.Keys.LANGUAGE_CODE] ?: owner.bootstrapLocale?.languageCode ?: "zh-CN"),
            regionCode = AppLocales.normalizeRegion(preferences[AppPreferences.Keys.REGION_CODE] ?: owner.bootstrapLocale?.regionCode ?: "US"),
            timeZoneId = preferences[AppPreferences.Keys.TIME_ZONE_ID] ?: owner.bootstrapLocale?.timeZoneId ?: "America/Chicago",
            ocrLanguageMode = preferences[AppPreferences.Keys.OCR_LANGUAGE_MODE] ?: owner.bootstrapLocale?.ocrLanguageMode ?: "auto",
            languageSelected = preferences[AppPreferences.Keys.LANGUAGE_SELECTED] ?: owner.bootstrapLocale?.selected ?: false,
            languagePackVersion = preferences[AppPreferences.Keys.LANGUAGE_PACK_VERSION] ?: owner.bootstrapLocale?.languagePackVersion ?: 11
        )
        // One UserSettings is emitted per snapshot, even when nothing changed. A stored locale
        // entry wins even when a bootstrap locale exists. Only language and region pass through
        // normalization, which runs after the fallback, so their defaults are normalized as well.
        downstream.emit(settings)
    }
}
