/*
 * Keeps the app's settings and bookkeeping state in the Jetpack DataStore reached through
 * context.dataStore. Read-side flows map the raw entries into typed values, filling defaults and
 * clamps. Suspend setters write through DataStore edit blocks. Auto-import kinds and types are
 * also mirrored into a private SharedPreferences file, and the read paths prefer that copy
 * whenever it is non-blank. Locale settings are mirrored through LocaleBootstrapStore and serve as
 * fallbacks. Per-user overrides are packed into single string entries with small text encodings.
 * The historical-reprocess methods guard a begin, advance-cursor, complete sequence by owner id
 * and generation.
 */
package com.prinefen.ezledger.data.preferences

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.LocaleBootstrapStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AppPreferences(private val context: Context) {
    /**
     * Read once when the instance is built and never reassigned. Later LocaleBootstrapStore.write
     * calls made by setLocaleSettings or restoreOperationalSettings do not change the fallback
     * this instance uses. A null read falls back to a default AppLocaleSettings().
     */
    internal val bootstrapLocale: AppLocaleSettings = LocaleBootstrapStore.read(context) ?: AppLocaleSettings()
    /**
     * A synchronous store, which is why the bootstrap getters below are plain functions and can be
     * called outside a coroutine, including from inside DataStore map blocks.
     */
    private val importBootstrap: SharedPreferences = context.getSharedPreferences(
        "ezledger_import_bootstrap",
        Context.MODE_PRIVATE,
    )

    /**
     * The mapping of raw entries into a session object is done by AuthSessionFlow.
     */
    val authSession: Flow<AppAuthSession> = AuthSessionFlow(context.dataStore.data)

    /**
     * Reads 0L when the key was never written. setBusinessDataOwnerId also stores 0L for any
     * non-positive id, so 0L is the only non-positive value this flow emits.
     */
    val businessDataOwnerId: Flow<Long> = context.dataStore.data.map { prefs ->
        prefs[Keys.BUSINESS_DATA_OWNER_ID] ?: 0L
    }

    /**
     * Every field defaults to 0 or false when missing. markLocalDataResetHandled removes the three
     * pending keys, so after a handled reset the pending fields read back as 0 again.
     */
    val localDataResetState: Flow<LocalDataResetState> = context.dataStore.data.map { prefs ->
        LocalDataResetState(
            handledVersionCode = prefs[Keys.LOCAL_RESET_VERSION_CODE] ?: 0,
            handledInstallTime = prefs[Keys.LOCAL_RESET_INSTALL_TIME] ?: 0L,
            handledPolicyVersion = prefs[Keys.LOCAL_RESET_POLICY_VERSION] ?: 0L,
            pendingVersionCode = prefs[Keys.LOCAL_RESET_PENDING_VERSION_CODE] ?: 0,
            pendingInstallTime = prefs[Keys.LOCAL_RESET_PENDING_INSTALL_TIME] ?: 0L,
            pendingPolicyVersion = prefs[Keys.LOCAL_RESET_PENDING_POLICY_VERSION] ?: 0L,
            activationResetPending = prefs[Keys.LOCAL_RESET_ACTIVATION_PENDING] ?: false,
            scanCutoffTime = prefs[Keys.LOCAL_RESET_SCAN_CUTOFF] ?: 0L,
        )
    }

    /**
     * Defaults to an enabled 24-hour window. Hours are clamped on read as well as on write, so a
     * stored 0 or negative value still reads as 1.
     */
    val duplicateDetectionPolicy: Flow<DuplicateDetectionPolicy> = context.dataStore.data.map { prefs ->
        DuplicateDetectionPolicy(
            timeWindowEnabled = prefs[Keys.DUPLICATE_TIME_WINDOW_ENABLED] ?: true,
            timeWindowHours = (prefs[Keys.DUPLICATE_TIME_WINDOW_HOURS] ?: 24).coerceAtLeast(1),
        )
    }

    /**
     * Snapshot of the reprocess bookkeeping kept by beginHistoricalReprocess,
     * updateHistoricalReprocessCursor and completeHistoricalReprocessStaging. Every field is 0L
     * until the first begin.
     */
    val historicalReprocessState: Flow<HistoricalReprocessState> = context.dataStore.data.map { prefs ->
        HistoricalReprocessState(
            ownerId = prefs[Keys.HISTORICAL_REPROCESS_OWNER_ID] ?: 0L,
            generation = prefs[Keys.HISTORICAL_REPROCESS_GENERATION] ?: 0L,
            cutoffTime = prefs[Keys.HISTORICAL_REPROCESS_CUTOFF] ?: 0L,
            lastStagedMediaId = prefs[Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] ?: 0L,
            completedGeneration = prefs[Keys.HISTORICAL_REPROCESS_COMPLETED_GENERATION] ?: 0L,
        )
    }

    /**
     * Stays 0 until setExifMetadataBackfillVersion is called.
     */
    val exifMetadataBackfillVersion: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[Keys.EXIF_METADATA_BACKFILL_VERSION] ?: 0
    }

    /**
     * Parses the comma list written by grantImportConsent, dropping non-numeric and non-positive
     * entries. For example, " 3,abc,-2,3" yields {3}. A missing key yields an empty set.
     */
    val importConsentUserIds: Flow<Set<Long>> = context.dataStore.data.map { prefs ->
        prefs[Keys.IMPORT_CONSENT_USER_IDS].orEmpty()
            .split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .toSet()
    }

    /**
     * The map runs again only when DataStore emits. Values taken from importBootstrap are
     * therefore sampled at that moment rather than observed, which is why the setters write the
     * bootstrap copy before editing DataStore.
     */
    val settings: Flow<UserSettings> = context.dataStore.data.map { prefs ->
        // Locale values fall back to the bootstrap copy kept outside the DataStore.
        val regionCode = prefs[Keys.REGION_CODE] ?: bootstrapLocale.regionCode
        UserSettings(
            autoImportEnabled = prefs[Keys.AUTO_IMPORT] ?: false,
            selectedDirectories = prefs[Keys.DIRECTORIES] ?: "",
            autoImportKinds = bootstrapAutoImportKinds().ifBlank { prefs[Keys.AUTO_IMPORT_KINDS].orEmpty() },
            autoImportTypes = bootstrapAutoImportTypes().ifBlank { prefs[Keys.AUTO_IMPORT_TYPES].orEmpty() },
            autoAssociateEnabled = prefs[Keys.AUTO_ASSOCIATE] ?: false,
            aiSmartRecognitionEnabled = prefs[Keys.AI_SMART_RECOGNITION] ?: false,
            appAutoRotateEnabled = prefs[Keys.APP_AUTO_ROTATE] ?: true,
            migrationCompleted = prefs[Keys.MIGRATION_COMPLETED] ?: false,
            tutorialSeen = prefs[Keys.TUTORIAL_SEEN] ?: false,
            ocrEngineVersion = prefs[Keys.OCR_ENGINE_VERSION] ?: 0,
            smartImportConsentVersion = prefs[Keys.SMART_IMPORT_CONSENT_VERSION] ?: 0,
            languageCode = AppLocales.normalizeLanguage(prefs[Keys.LANGUAGE_CODE] ?: bootstrapLocale.languageCode),
            regionCode = AppLocales.normalizeRegion(regionCode),
            timeZoneId = (prefs[Keys.TIME_ZONE_ID] ?: bootstrapLocale.timeZoneId).ifBlank {
                // Computed from the regionCode chosen above, before normalizeRegion is applied to
                // it.
                AppLocales.region(regionCode).defaultTimeZone
            },
            ocrLanguageMode = (prefs[Keys.OCR_LANGUAGE_MODE] ?: bootstrapLocale.ocrLanguageMode).ifBlank { "auto" },
            languageSelected = prefs[Keys.LANGUAGE_SELECTED] ?: bootstrapLocale.selected,
            languagePackVersion = maxOf(prefs[Keys.LANGUAGE_PACK_VERSION] ?: bootstrapLocale.languagePackVersion, 11),
        )
    }

    /**
     * Returns an empty string when the key is absent. The readers then fall back to the DataStore
     * value.
     */
    fun bootstrapAutoImportKinds(): String {
        return importBootstrap.getString("auto_import_kinds", "").orEmpty()
    }

    fun bootstrapAutoImportTypes(): String {
        return importBootstrap.getString("auto_import_types", "").orEmpty()
    }

    /**
     * Ignores blank input, so seeding never erases an existing bootstrap value. setAutoImportKinds
     * writes even blank values.
     */
    fun seedImportBootstrap(value: String) {
        if (value.isNotBlank()) {
            writeImportBootstrap(value)
        }
    }
    fun seedImportTypeBootstrap(value: String) {
        if (value.isNotBlank()) {
            writeImportTypeBootstrap(value)
        }
    }

    /**
     * apply() updates the in-memory SharedPreferences immediately and persists to disk
     * asynchronously. A read right after this call already sees the new value.
     */
    private fun writeImportBootstrap(value: String) {
        importBootstrap.edit().putString("auto_import_kinds", value).apply()
    }
    private fun writeImportTypeBootstrap(value: String) {
        importBootstrap.edit().putString("auto_import_types", value).apply()
    }

    suspend fun setAutoImportEnabled(enabled: Boolean): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_IMPORT] = enabled
        }
    }

    suspend fun setDirectories(value: String): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.DIRECTORIES] = value
        }
    }

    /**
     * The bootstrap is written first so that the DataStore emission caused by the edit below
     * re-runs the settings map with the new bootstrap value already in place. Writing a blank
     * value here makes readers fall back to DataStore.
     */
    suspend fun setAutoImportKinds(value: String) {
        writeImportBootstrap(value)
        context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_IMPORT_KINDS] = value
        }
    }
    /**
     * Same two-store ordering as setAutoImportKinds, applied to the types value.
     */
    suspend fun setAutoImportTypes(value: String) {
        writeImportTypeBootstrap(value)
        context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_IMPORT_TYPES] = value
        }
    }

    /**
     * Resolution order is the user's own entry, then the bootstrap copy, then the global DataStore
     * value. Because blank entries are never kept in the per-user map, a user saved with a blank
     * value falls through to the shared value.
     */
    fun autoImportTypesForUser(userId: Long): Flow<String?> {
        return context.dataStore.data.map { prefs ->
            val values = parseUserStringMap(prefs[Keys.AUTO_IMPORT_TYPES_BY_USER])
            values[userId] ?: bootstrapAutoImportTypes().ifBlank { prefs[Keys.AUTO_IMPORT_TYPES].orEmpty() }
        }
    }

    /**
     * Non-positive ids are ignored. The parse, modify and encode all happen inside one edit, so
     * concurrent DataStore edits cannot interleave with it. A blank value is dropped by
     * encodeUserStringMap, which removes that user's entry.
     */
    suspend fun rememberAutoImportTypesForUser(userId: Long, value: String) {
        if (userId <= 0L) return
        context.dataStore.edit { prefs ->
            val values = parseUserStringMap(prefs[Keys.AUTO_IMPORT_TYPES_BY_USER]).toMutableMap()
            values[userId] = value
            prefs[Keys.AUTO_IMPORT_TYPES_BY_USER] = encodeUserStringMap(values)
        }
    }

    /**
     * Combines rememberAutoImportTypesForUser with setAutoImportTypes in one edit. A non-positive
     * id skips only the per-user map; the bootstrap copy and the global key are still updated.
     */
    suspend fun applyAutoImportTypesForUser(userId: Long, value: String) {
        writeImportTypeBootstrap(value)
        context.dataStore.edit { prefs ->
            if (userId > 0L) {
                val values = parseUserStringMap(prefs[Keys.AUTO_IMPORT_TYPES_BY_USER]).toMutableMap()
                values[userId] = value
                prefs[Keys.AUTO_IMPORT_TYPES_BY_USER] = encodeUserStringMap(values)
            }
            prefs[Keys.AUTO_IMPORT_TYPES] = value
        }
    }

    suspend fun setAutoAssociateEnabled(enabled: Boolean): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_ASSOCIATE] = enabled
        }
    }

    suspend fun setAiSmartRecognitionEnabled(enabled: Boolean): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.AI_SMART_RECOGNITION] = enabled
        }
    }

    suspend fun setAppAutoRotateEnabled(enabled: Boolean): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.APP_AUTO_ROTATE] = enabled
        }
    }

    /**
     * Falls back to the global flag, then to false, when the user has no entry.
     */
    fun aiSmartRecognitionForUser(userId: Long): Flow<Boolean?> {
        return context.dataStore.data.map { prefs ->
            val values = parseUserBooleanMap(prefs[Keys.AI_SMART_RECOGNITION_BY_USER])
            values[userId] ?: (prefs[Keys.AI_SMART_RECOGNITION] ?: false)
        }
    }

    /**
     * Unlike the string map, false entries are kept. A remembered false therefore overrides a
     * global true for that user.
     */
    suspend fun rememberAiSmartRecognitionForUser(userId: Long, enabled: Boolean) {
        if (userId <= 0L) return
        context.dataStore.edit { prefs ->
            val values = parseUserBooleanMap(prefs[Keys.AI_SMART_RECOGNITION_BY_USER]).toMutableMap()
            values[userId] = enabled
            prefs[Keys.AI_SMART_RECOGNITION_BY_USER] = encodeUserBooleanMap(values)
        }
    }

    /**
     * Writes the per-user entry, when the id is positive, and the global flag in the same edit, so
     * readers never see one updated without the other.
     */
    suspend fun applyAiSmartRecognitionForUser(userId: Long, enabled: Boolean) {
        context.dataStore.edit { prefs ->
            if (userId > 0L) {
                val values = parseUserBooleanMap(prefs[Keys.AI_SMART_RECOGNITION_BY_USER]).toMutableMap()
                values[userId] = enabled
                prefs[Keys.AI_SMART_RECOGNITION_BY_USER] = encodeUserBooleanMap(values)
            }
            prefs[Keys.AI_SMART_RECOGNITION] = enabled
        }
    }

    suspend fun setMigrationCompleted(completed: Boolean): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.MIGRATION_COMPLETED] = completed
        }
    }

    suspend fun setTutorialSeen(seen: Boolean): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.TUTORIAL_SEEN] = seen
        }
    }

    suspend fun setOcrEngineVersion(version: Int): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.OCR_ENGINE_VERSION] = version
        }
    }

    suspend fun setExifMetadataBackfillVersion(version: Int): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.EXIF_METADATA_BACKFILL_VERSION] = version
        }
    }

    suspend fun setSmartImportConsentVersion(version: Int): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.SMART_IMPORT_CONSENT_VERSION] = version
        }
    }

    /**
     * Clamps hours to at least 1 before storing; for example, hours = 0 is stored as 1.
     */
    suspend fun setDuplicateDetectionPolicy(enabled: Boolean, hours: Int): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.DUPLICATE_TIME_WINDOW_ENABLED] = enabled
            prefs[Keys.DUPLICATE_TIME_WINDOW_HOURS] = hours.coerceAtLeast(1)
        }
    }

    /**
     * Normalizes before writing so DataStore and the bootstrap store receive the same values. A
     * blank time zone is derived from the unnormalized region code, and the pack version is
     * floored at 11. The DataStore edit finishes before LocaleBootstrapStore.write runs.
     */
    suspend fun setLocaleSettings(settings: AppLocaleSettings) {
        val normalized = settings.copy(
            languageCode = AppLocales.normalizeLanguage(settings.languageCode),
            regionCode = AppLocales.normalizeRegion(settings.regionCode),
            timeZoneId = settings.timeZoneId.ifBlank {
                AppLocales.region(settings.regionCode).defaultTimeZone
            },
            ocrLanguageMode = settings.ocrLanguageMode.ifBlank { "auto" },
            languagePackVersion = settings.languagePackVersion.coerceAtLeast(11),
        )
        context.dataStore.edit { prefs ->
            prefs[Keys.LANGUAGE_CODE] = normalized.languageCode
            prefs[Keys.REGION_CODE] = normalized.regionCode
            prefs[Keys.TIME_ZONE_ID] = normalized.timeZoneId
            prefs[Keys.OCR_LANGUAGE_MODE] = normalized.ocrLanguageMode
            prefs[Keys.LANGUAGE_SELECTED] = normalized.selected
            prefs[Keys.LANGUAGE_PACK_VERSION] = normalized.languagePackVersion
        }
        LocaleBootstrapStore.write(context, normalized)
    }

    /**
     * Only the keys listed in the edit change, so values such as the OCR engine version, migration
     * flag and auto-rotate keep what they had. Bootstrap copies are written first for the same
     * ordering reason as the setters. language_selected is always stored as false here, regardless
     * of the incoming settings.
     */
    suspend fun restoreOperationalSettings(settings: UserSettings) {
        writeImportBootstrap(settings.autoImportKinds)
        writeImportTypeBootstrap(settings.autoImportTypes)
        context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_IMPORT] = settings.autoImportEnabled
            prefs[Keys.DIRECTORIES] = settings.selectedDirectories
            prefs[Keys.AUTO_IMPORT_KINDS] = settings.autoImportKinds
            prefs[Keys.AUTO_IMPORT_TYPES] = settings.autoImportTypes
            prefs[Keys.AUTO_ASSOCIATE] = settings.autoAssociateEnabled
            prefs[Keys.AI_SMART_RECOGNITION] = settings.aiSmartRecognitionEnabled
            prefs[Keys.LANGUAGE_CODE] = AppLocales.normalizeLanguage(settings.localeSettings.languageCode)
            prefs[Keys.REGION_CODE] = AppLocales.normalizeRegion(settings.localeSettings.regionCode)
            prefs[Keys.TIME_ZONE_ID] = settings.localeSettings.timeZoneId.ifBlank {
                AppLocales.region(settings.localeSettings.regionCode).defaultTimeZone
            }
            prefs[Keys.OCR_LANGUAGE_MODE] = settings.localeSettings.ocrLanguageMode.ifBlank { "auto" }
            // Always false after a restore, whatever the source settings held.
            prefs[Keys.LANGUAGE_SELECTED] = false
            prefs[Keys.LANGUAGE_PACK_VERSION] = settings.localeSettings.languagePackVersion.coerceAtLeast(11)
            prefs[Keys.TUTORIAL_SEEN] = settings.tutorialSeen
        }
        LocaleBootstrapStore.write(context, settings.localeSettings)
    }

    /**
     * Resets import, onboarding and reprocess progress in one atomic edit. It leaves auth keys,
     * locale keys, per-user maps, the business owner id, the stored reprocess owner id and the
     * bootstrap SharedPreferences untouched.
     */
    suspend fun resetBusinessStatePreservingUserInfo(): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_IMPORT] = false
            prefs[Keys.DIRECTORIES] = ""
            prefs[Keys.MIGRATION_COMPLETED] = false
            prefs[Keys.TUTORIAL_SEEN] = false
            prefs[Keys.OCR_ENGINE_VERSION] = 0
            prefs[Keys.SMART_IMPORT_CONSENT_VERSION] = 0
            prefs[Keys.IMPORT_CONSENT_USER_IDS] = ""
            // Stamped with the current wall-clock time, not cleared.
            prefs[Keys.LOCAL_RESET_SCAN_CUTOFF] = System.currentTimeMillis()
            prefs[Keys.LOCAL_RESET_ACTIVATION_PENDING] = false
            // The reprocess generation and completed generation both go to 0L, so any later
            // positive generation passes the completed check in beginHistoricalReprocess.
            prefs[Keys.HISTORICAL_REPROCESS_GENERATION] = 0L
            prefs[Keys.HISTORICAL_REPROCESS_CUTOFF] = 0L
            prefs[Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] = 0L
            prefs[Keys.HISTORICAL_REPROCESS_COMPLETED_GENERATION] = 0L
        }
    }

    /**
     * First step of the reset sequence. It records what is awaiting handling without touching the
     * handled values or the activation flag.
     */
    suspend fun markLocalDataResetPending(versionCode: Int, installTime: Long, policyVersion: Long): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.LOCAL_RESET_PENDING_VERSION_CODE] = versionCode
            prefs[Keys.LOCAL_RESET_PENDING_INSTALL_TIME] = installTime
            prefs[Keys.LOCAL_RESET_PENDING_POLICY_VERSION] = policyVersion
        }
    }

    /**
     * Second step. It promotes the values to handled, removes the pending keys so they read as 0,
     * raises the activation flag and stamps the scan cutoff with now.
     * finishLocalDataActivationReset is the later call that lowers the flag.
     */
    suspend fun markLocalDataResetHandled(versionCode: Int, installTime: Long, policyVersion: Long): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.LOCAL_RESET_VERSION_CODE] = versionCode
            prefs[Keys.LOCAL_RESET_INSTALL_TIME] = installTime
            prefs[Keys.LOCAL_RESET_POLICY_VERSION] = policyVersion
            prefs.remove(Keys.LOCAL_RESET_PENDING_VERSION_CODE)
            prefs.remove(Keys.LOCAL_RESET_PENDING_INSTALL_TIME)
            prefs.remove(Keys.LOCAL_RESET_PENDING_POLICY_VERSION)
            prefs[Keys.LOCAL_RESET_ACTIVATION_PENDING] = true
            prefs[Keys.LOCAL_RESET_SCAN_CUTOFF] = System.currentTimeMillis()
        }
    }

    suspend fun finishLocalDataActivationReset(): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.LOCAL_RESET_ACTIVATION_PENDING] = false
        }
    }

    /**
     * Starts or restarts a reprocess run, resetting the cursor only when needed. Non-positive
     * inputs and already-completed generations leave everything unchanged, though edit still
     * returns the current preferences. The completed check ignores the owner id.
     */
    suspend fun beginHistoricalReprocess(ownerId: Long, generation: Long, cutoffTime: Long): Preferences {
        return context.dataStore.edit { prefs ->
            if (ownerId <= 0L || generation <= 0L) return@edit
            val completedGeneration = prefs[Keys.HISTORICAL_REPROCESS_COMPLETED_GENERATION] ?: 0L
            if (completedGeneration >= generation) return@edit
            val storedOwner = prefs[Keys.HISTORICAL_REPROCESS_OWNER_ID] ?: 0L
            // Example with stored owner 5, generation 2 and cutoff 1000. A call of (5, 2, 900)
            // keeps the run and cursor because 1000 >= 900. A call of (5, 2, 1200) restarts with
            // cutoff 1200 and cursor 0. A call of (7, 2, 0) restarts because the owner differs.
            val hasCurrentGeneration = storedOwner == ownerId &&
                (prefs[Keys.HISTORICAL_REPROCESS_GENERATION] ?: 0L) == generation
            val hasRequestedCutoff = storedOwner != ownerId ||
                (prefs[Keys.HISTORICAL_REPROCESS_CUTOFF] ?: 0L) >= cutoffTime
            if (!hasCurrentGeneration || !hasRequestedCutoff) {
                prefs[Keys.HISTORICAL_REPROCESS_OWNER_ID] = ownerId
                prefs[Keys.HISTORICAL_REPROCESS_GENERATION] = generation
                prefs[Keys.HISTORICAL_REPROCESS_CUTOFF] = cutoffTime
                prefs[Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] = 0L
            }
        }
    }

    /**
     * Moves the cursor forward only, and only for the matching owner and generation. With a stored
     * cursor of 40, a call with 35 or 40 is ignored and a call with 55 stores 55.
     */
    suspend fun updateHistoricalReprocessCursor(
        ownerId: Long,
        generation: Long,
        lastMediaId: Long,
    ): Preferences {
        return context.dataStore.edit { prefs ->
            if (ownerId <= 0L || generation <= 0L) return@edit
            if (
                (prefs[Keys.HISTORICAL_REPROCESS_OWNER_ID] ?: 0L) == ownerId &&
                (prefs[Keys.HISTORICAL_REPROCESS_GENERATION] ?: 0L) == generation &&
                lastMediaId > (prefs[Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] ?: 0L)
            ) {
                prefs[Keys.HISTORICAL_REPROCESS_LAST_MEDIA_ID] = lastMediaId
            }
        }
    }

    /**
     * Records the generation as completed only for the matching run. After that,
     * beginHistoricalReprocess with this or a lower generation does nothing.
     */
    suspend fun completeHistoricalReprocessStaging(ownerId: Long, generation: Long): Preferences {
        return context.dataStore.edit { prefs ->
            if (ownerId <= 0L || generation <= 0L) return@edit
            if (
                (prefs[Keys.HISTORICAL_REPROCESS_OWNER_ID] ?: 0L) == ownerId &&
                (prefs[Keys.HISTORICAL_REPROCESS_GENERATION] ?: 0L) == generation
            ) {
                prefs[Keys.HISTORICAL_REPROCESS_COMPLETED_GENERATION] = generation
            }
        }
    }

    suspend fun setBusinessDataOwnerId(userId: Long): Preferences {
        return context.dataStore.edit { prefs ->
            prefs[Keys.BUSINESS_DATA_OWNER_ID] = userId.takeIf { it > 0L } ?: 0L
        }
    }

    /**
     * Rebuilds the id set inside the edit, so duplicates collapse and invalid tokens are dropped.
     * The set is written back sorted; for example, "9,2" plus 5 becomes "2,5,9".
     */
    suspend fun grantImportConsent(userId: Long) {
        if (userId <= 0L) return
        context.dataStore.edit { prefs ->
            val ids = prefs[Keys.IMPORT_CONSENT_USER_IDS].orEmpty()
                .split(',')
                .mapNotNull { it.trim().toLongOrNull() }
                .filter { it > 0L }
                .toMutableSet()
            ids += userId
            prefs[Keys.IMPORT_CONSENT_USER_IDS] = ids.sorted().joinToString(",")
        }
    }

    suspend fun saveAuthSession(session: AppAuthSession): Preferences {
        // The edit block that writes the session is built by saveAuthSessionEdit.
        return context.dataStore.edit(saveAuthSessionEdit(session))
    }

    /**
     * Removes all 21 AUTH_ keys declared in Keys. Per-user maps, global settings and the business
     * owner id are left as they are.
     */
    suspend fun clearAuthSession(): Preferences {
        return context.dataStore.edit { prefs ->
            listOf(
                Keys.AUTH_TOKEN,
                Keys.AUTH_USER_ID,
                Keys.AUTH_UID,
                Keys.AUTH_USERNAME,
                Keys.AUTH_FIRST_NAME,
                Keys.AUTH_LAST_NAME,
                Keys.AUTH_PHONE,
                Keys.AUTH_EMAIL,
                Keys.AUTH_STATUS,
                Keys.AUTH_LAST_LOGIN,
                Keys.AUTH_LAST_LOCATION,
                Keys.AUTH_LANGUAGE,
                Keys.AUTH_REGION,
                Keys.AUTH_TIME_ZONE,
                Keys.AUTH_OCR_LANGUAGE_MODE,
                Keys.AUTH_AI_SMART_RECOGNITION,
                Keys.AUTH_AI_SMART_RECOGNITION_PRESENT,
                Keys.AUTH_AUTO_IMPORT_TYPES,
                Keys.AUTH_AUTO_IMPORT_TYPES_PRESENT,
                Keys.AUTH_CERTIFICATIONS,
                Keys.AUTH_CPA_CERTIFIED,
            ).forEach { prefs.remove(it) }
        }
    }

    /**
     * The string names are what is persisted, so renaming one orphans the stored value.
     * "auto_import_kinds" and "auto_import_types" also name entries in the separate
     * SharedPreferences file, but the two stores never share data.
     */
    internal object Keys {
        val AUTO_IMPORT = booleanPreferencesKey("auto_import_enabled")
        val DIRECTORIES = stringPreferencesKey("selected_directories")
        val AUTO_IMPORT_KINDS = stringPreferencesKey("auto_import_kinds")
        val AUTO_IMPORT_TYPES = stringPreferencesKey("auto_import_types")
        /**
         * Holds entries such as "3=a;7=b", written by encodeUserStringMap.
         */
        val AUTO_IMPORT_TYPES_BY_USER = stringPreferencesKey("auto_import_types_by_user")
        val AUTO_ASSOCIATE = booleanPreferencesKey("auto_associate_enabled")
        val AI_SMART_RECOGNITION = booleanPreferencesKey("ai_smart_recognition_enabled")
        val APP_AUTO_ROTATE = booleanPreferencesKey("app_auto_rotate_enabled")
        /**
         * Holds entries such as "3=1|7=0", written by encodeUserBooleanMap.
         */
        val AI_SMART_RECOGNITION_BY_USER = stringPreferencesKey("ai_smart_recognition_by_user")
        val MIGRATION_COMPLETED = booleanPreferencesKey("migration_completed")
        val TUTORIAL_SEEN = booleanPreferencesKey("tutorial_seen")
        val OCR_ENGINE_VERSION = intPreferencesKey("ocr_engine_version")
        val EXIF_METADATA_BACKFILL_VERSION = intPreferencesKey("exif_metadata_backfill_version")
        val SMART_IMPORT_CONSENT_VERSION = intPreferencesKey("smart_import_consent_version")
        val LANGUAGE_CODE = stringPreferencesKey("preferred_language")
        val REGION_CODE = stringPreferencesKey("preferred_region")
        val TIME_ZONE_ID = stringPreferencesKey("preferred_time_zone")
        val OCR_LANGUAGE_MODE = stringPreferencesKey("ocr_language_mode")
        val LANGUAGE_SELECTED = booleanPreferencesKey("language_selected")
        val LANGUAGE_PACK_VERSION = intPreferencesKey("language_pack_version")
        /**
         * Comma-separated ascending ids, written by grantImportConsent.
         */
        val IMPORT_CONSENT_USER_IDS = stringPreferencesKey("import_consent_user_ids")
        val BUSINESS_DATA_OWNER_ID = longPreferencesKey("business_data_owner_id")
        val LOCAL_RESET_VERSION_CODE = intPreferencesKey("local_reset_version_code")
        val LOCAL_RESET_INSTALL_TIME = longPreferencesKey("local_reset_install_time")
        val LOCAL_RESET_POLICY_VERSION = longPreferencesKey("local_reset_policy_version")
        val LOCAL_RESET_PENDING_VERSION_CODE = intPreferencesKey("local_reset_pending_version_code")
        val LOCAL_RESET_PENDING_INSTALL_TIME = longPreferencesKey("local_reset_pending_install_time")
        val LOCAL_RESET_PENDING_POLICY_VERSION = longPreferencesKey("local_reset_pending_policy_version")
        val LOCAL_RESET_SCAN_CUTOFF = longPreferencesKey("local_reset_scan_cutoff")
        val LOCAL_RESET_ACTIVATION_PENDING = booleanPreferencesKey("local_reset_activation_pending")
        val DUPLICATE_TIME_WINDOW_ENABLED = booleanPreferencesKey("duplicate_time_window_enabled")
        val DUPLICATE_TIME_WINDOW_HOURS = intPreferencesKey("duplicate_time_window_hours")
        val HISTORICAL_REPROCESS_OWNER_ID = longPreferencesKey("historical_reprocess_owner_id")
        val HISTORICAL_REPROCESS_GENERATION = longPreferencesKey("historical_reprocess_generation")
        val HISTORICAL_REPROCESS_CUTOFF = longPreferencesKey("historical_reprocess_cutoff")
        val HISTORICAL_REPROCESS_LAST_MEDIA_ID = longPreferencesKey("historical_reprocess_last_media_id")
        val HISTORICAL_REPROCESS_COMPLETED_GENERATION = longPreferencesKey(
            "historical_reprocess_completed_generation",
        )
        val AUTH_TOKEN = stringPreferencesKey("app_auth_token")
        val AUTH_USER_ID = longPreferencesKey("app_auth_user_id")
        val AUTH_UID = stringPreferencesKey("app_auth_uid")
        val AUTH_USERNAME = stringPreferencesKey("app_auth_username")
        val AUTH_FIRST_NAME = stringPreferencesKey("app_auth_first_name")
        val AUTH_LAST_NAME = stringPreferencesKey("app_auth_last_name")
        val AUTH_PHONE = stringPreferencesKey("app_auth_phone")
        val AUTH_EMAIL = stringPreferencesKey("app_auth_email")
        val AUTH_STATUS = stringPreferencesKey("app_auth_status")
        val AUTH_LAST_LOGIN = stringPreferencesKey("app_auth_last_login")
        val AUTH_LAST_LOCATION = stringPreferencesKey("app_auth_last_location")
        val AUTH_LANGUAGE = stringPreferencesKey("app_auth_language")
        val AUTH_REGION = stringPreferencesKey("app_auth_region")
        val AUTH_TIME_ZONE = stringPreferencesKey("app_auth_time_zone")
        val AUTH_OCR_LANGUAGE_MODE = stringPreferencesKey("app_auth_ocr_language_mode")
        val AUTH_AI_SMART_RECOGNITION = booleanPreferencesKey("app_auth_ai_smart_recognition")
        val AUTH_AI_SMART_RECOGNITION_PRESENT = booleanPreferencesKey("app_auth_ai_smart_recognition_present")
        val AUTH_AUTO_IMPORT_TYPES = stringPreferencesKey("app_auth_auto_import_types")
        val AUTH_AUTO_IMPORT_TYPES_PRESENT = booleanPreferencesKey("app_auth_auto_import_types_present")
        val AUTH_CERTIFICATIONS = stringPreferencesKey("app_auth_certifications")
        val AUTH_CPA_CERTIFIED = booleanPreferencesKey("app_auth_cpa_certified")
    }

    /**
     * Splits on ';', then on the first '=' only, so a value keeps any later '='. Example:
     * "3=abc;x=1;4= ;5=a=b" gives {3="abc", 5="a=b"}. Ids are not trimmed, so " 3=x" is dropped.
     * On duplicate ids, toMap keeps the last one.
     */
    internal fun parseUserStringMap(raw: String?): Map<Long, String> {
        return raw.orEmpty().split(';').mapNotNull { item ->
            val parts = item.split('=', limit = 2)
            val userId = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val value = parts.getOrNull(1)?.trim().orEmpty()
            if (userId > 0L && value.isNotBlank()) userId to value else null
        }.toMap()
    }

    /**
     * Removes ';' and '=' from values so they cannot break the separators; "a=b" is stored as
     * "ab". Blank values and non-positive ids are skipped, and entries are ordered by id.
     */
    internal fun encodeUserStringMap(values: Map<Long, String>): String {
        return values.entries
            .asSequence()
            .filter { it.key > 0L && it.value.isNotBlank() }
            .sortedBy { it.key }
            .joinToString(";") { "${it.key}=${it.value.replace(";", "").replace("=", "")}" }
    }

    /**
     * Accepts exactly "1", "true", "0" or "false" as values. Example: "4=1|6=false|7=yes" gives
     * {4=true, 6=false}. Non-positive ids are kept here and are only filtered out by
     * encodeUserBooleanMap.
     */
    internal fun parseUserBooleanMap(raw: String?): Map<Long, Boolean> {
        return raw.orEmpty().split('|').mapNotNull { item ->
            val parts = item.split('=', limit = 2)
            val userId = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val value = when (parts.getOrNull(1)) {
                "1", "true" -> true
                "0", "false" -> false
                else -> null
            } ?: return@mapNotNull null
            userId to value
        }.toMap()
    }

    /**
     * Drops non-positive ids, sorts by id and writes the values as "1" or "0", which
     * parseUserBooleanMap reads back.
     */
    internal fun encodeUserBooleanMap(values: Map<Long, Boolean>): String {
        return values
            .filterKeys { it > 0L }
            .toSortedMap()
            .entries
            .joinToString("|") { "${it.key}=${if (it.value) "1" else "0"}" }
    }
}
