package com.prinefen.ezledger.data.repository

import android.content.Context
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import com.prinefen.ezledger.auth.AppAuthApi
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.AppDiagnosticsSnapshot
import com.prinefen.ezledger.auth.AppI18nApi
import com.prinefen.ezledger.auth.AppRuntimeLogApi
import com.prinefen.ezledger.auth.AppUserProfile
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.backup.LocalDataBackupManager
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.preferences.UserSettings
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.diagnostics.RuntimeLogOutbox
import com.prinefen.ezledger.diagnostics.RuntimeLoggingPolicy
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The one door to the app's data: the screens and the workers read and write through it. Member
 * bodies that stand in their own files beside this one (extension functions, flows, collectors)
 * are this class's own code and are called from here.
 */
class EzLedgerRepository(
    val context: Context,
    val database: AppDatabase,
    val preferences: AppPreferences,
    val mediaStoreScanner: MediaStoreScanner,
) {
    val mediaDao = database.mediaDao()
    val receiptDao = database.receiptDao()
    val associationDao = database.associationDao()
    val expenseAssociationDao = database.expenseAssociationDao()
    val imageAnalysisDao = database.imageAnalysisDao()
    val documentAnalysisDao = database.documentAnalysisDao()
    val fileMetadataDao = database.fileMetadataDao()
    val watermarkEvidenceDao = database.watermarkEvidenceDao()
    val journalDao = database.journalDao()
    val customOptionDao = database.customOptionDao()
    val classificationFeedbackDao = database.classificationFeedbackDao()
    val mediaChangeQueueDao = database.mediaChangeQueueDao()
    val scanDao = database.scanSessionDao()
    val taskDao = database.processingTaskDao()

    // ---- A/B. Settings, language, account and session ----
    private val repositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val backupManager = LocalDataBackupManager(context, database, preferences)
    private val startupPolicyMutex = Mutex()
    @Volatile private var startupPolicyPrepared = false

    val settings: Flow<UserSettings> = preferences.settings

    // Starts from the stored session, so a worker that starts the process sees who is signed in.
    val authSession: StateFlow<AppAuthSession> = preferences.authSession.stateIn(
        repositoryScope,
        SharingStarted.Eagerly,
        runBlocking { preferences.authSession.first() },
    )

    val businessDataVisible: StateFlow<Boolean> = combine(
        authSession,
        preferences.importConsentUserIds,
        preferences.businessDataOwnerId,
        settings,
    ) { session, ownerIds, ownerId, current ->
        com.prinefen.ezledger.data.repository.businessDataVisible(session, ownerIds, ownerId, current)
    }.stateIn(repositoryScope, SharingStarted.Eagerly, false)

    /** The first-launch choice: its language pack is fetched before the app goes on. */
    suspend fun setLanguage(locale: AppLocaleSettings) = setLocale(locale, awaitResources = true)

    /**
     * Keeps the locale as the user's choice, applies it and copies it to the signed-in account (a
     * failure there keeps the local choice). The language pack follows in the background unless
     * awaitResources.
     */
    suspend fun setLocale(locale: AppLocaleSettings, awaitResources: Boolean) {
        val selected = locale.copy(selected = true)
        preferences.setLocaleSettings(selected)
        I18n.use(selected)
        val session = preferences.authSession.first()
        if (session.isLoggedIn) {
            runCatching { AppAuthApi.updateLocale(session.token, selected) }
                .onSuccess { preferences.saveAuthSession(session.copy(user = it)) }
        }
        if (awaitResources) {
            refreshLocaleResources(selected)
        } else {
            repositoryScope.launch { refreshLocaleResources(selected) }
        }
    }

    /** Installs the language service's pack (when newer) and dynamic translations for the locale's language. */
    suspend fun refreshLocaleResources(locale: AppLocaleSettings) {
        val language = locale.languageCode
        runCatching { AppI18nApi.fetchPack(language) }.onSuccess { pack ->
            if (pack.version > I18n.installedRemoteVersion(language)) {
                I18n.installRemotePack(language, pack.version, pack.strings)
            }
        }
        runCatching { AppI18nApi.fetchDynamic(language) }.onSuccess { items ->
            I18n.mergeRemoteTranslations(language, items.associate { it.key to it.name })
        }
    }

    suspend fun setAutoImport(enabled: Boolean) {
        preferences.setAutoImportEnabled(enabled)
    }

    suspend fun setAutoAssociate(enabled: Boolean) {
        preferences.setAutoAssociateEnabled(enabled)
    }

    suspend fun saveAppAutoRotateSetting(enabled: Boolean) {
        preferences.setAppAutoRotateEnabled(enabled)
    }

    suspend fun markMigrationCompleted() {
        preferences.setMigrationCompleted(true)
    }

    /** Sent to the signed-in account first (a refusal throws and saves nothing), then kept for its user. */
    suspend fun saveSmartRecognitionSettings(ocrLanguageMode: String, aiEnabled: Boolean) {
        val session = preferences.authSession.first()
        val locale = settings.first().localeSettings.copy(ocrLanguageMode = ocrLanguageMode.ifBlank { "auto" })
        if (session.isLoggedIn) {
            preferences.saveAuthSession(session.copy(user = AppAuthApi.updateRecognitionSettings(session.token, locale, aiEnabled)))
        }
        preferences.setLocaleSettings(locale)
        preferences.applyAiSmartRecognitionForUser(session.user.id, aiEnabled)
    }

    /** The types are kept as their names joined by '|', on the signed-in account first and then for its user. */
    suspend fun saveImportTypeSettings(types: Set<MaterialType>) {
        val value = MaterialType.entries.filter { it in types }.joinToString("|") { it.name }
        val session = preferences.authSession.first()
        if (session.isLoggedIn) {
            preferences.saveAuthSession(session.copy(user = AppAuthApi.updateImportTypes(session.token, value)))
        }
        preferences.applyAutoImportTypesForUser(session.user.id, value)
    }

    suspend fun importRequiresLogin(): Boolean = WpRuntimeConfigApi.importAuthPolicy().forceUserAuth

    suspend fun requestAppLoginCode(channel: String, target: String) {
        AppAuthApi.requestCode(channel, target.trim())
    }

    suspend fun loginAppUser(identity: String, password: String) {
        signIn(AppAuthApi.passwordLogin(identity.trim(), password, settings.first().localeSettings))
    }

    suspend fun loginAppUserWithCode(channel: String, target: String, code: String) {
        signIn(AppAuthApi.codeLogin(channel, target.trim(), code.trim(), settings.first().localeSettings))
    }

    suspend fun registerAppUser(request: RegistrationRequest) {
        signIn(AppAuthApi.register(request, settings.first().localeSettings))
    }

    // A failed recovery leaves the user signed in; the next recovery run repeats it.
    private suspend fun signIn(session: AppAuthSession) {
        preferences.saveAuthSession(session)
        runCatching { recoverLocalDataForCurrentSession() }
    }

    suspend fun updateAppUser(
        session: AppAuthSession,
        profile: AppUserProfile,
        currentPassword: String = "",
        newPassword: String = "",
    ) {
        val updated = AppAuthApi.updateProfile(session.token, profile, currentPassword, newPassword)
        preferences.saveAuthSession(session.copy(user = updated))
    }

    /** Signs out on the server (a failure there still signs out here), backing up the account's data first. */
    suspend fun logoutAppUser(session: AppAuthSession?) {
        val current = session ?: preferences.authSession.first()
        if (current.isLoggedIn) runCatching { AppAuthApi.logout(current.token) }
        runCatching { backupManager.backup(current.user.id) }
        preferences.clearAuthSession()
    }

    /** A token the server refuses signs out; an unreachable server keeps the session. */
    suspend fun ensureAppSessionActive(): Boolean {
        val session = preferences.authSession.first()
        if (!session.isLoggedIn) return false
        return try {
            preferences.saveAuthSession(session.copy(user = AppAuthApi.me(session.token)))
            true
        } catch (e: IOException) {
            true
        } catch (e: IllegalStateException) {
            preferences.clearAuthSession()
            false
        }
    }

    /**
     * Applies the server's local-data policy once per process: its duplicate window and, for a new
     * install when the policy asks, a reset of the local business data. Throws when the policy
     * cannot be read.
     */
    suspend fun prepareStartupDataPolicy() = startupPolicyMutex.withLock {
        val policy = WpRuntimeConfigApi.appLocalDataPolicy()
        preferences.setDuplicateDetectionPolicy(policy.duplicateTimeWindowEnabled, policy.duplicateTimeWindowHours)
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = PackageInfoCompat.getLongVersionCode(info).toInt()
        val installTime = info.lastUpdateTime
        val state = preferences.localDataResetState.first()
        val newInstall = versionCode != state.handledVersionCode ||
            (!policy.clearOnlyNewVersion && installTime != state.handledInstallTime)
        if (policy.clearOnVersionInstall && (newInstall || policy.policyVersion > state.handledPolicyVersion)) {
            preferences.markLocalDataResetPending(versionCode, installTime, policy.policyVersion)
            val kept = settings.first()
            if (policy.clearRoomBusinessData) backupManager.clearBusinessData()
            if (policy.clearRestoreBackupMetadata) backupManager.clearRestoreBackupMetadata()
            preferences.resetBusinessStatePreservingUserInfo()
            if (policy.preserveLocaleAndScanRoots) preferences.setDirectories(kept.selectedDirectories)
            if (!policy.preserveUserInfo) preferences.clearAuthSession()
            preferences.markLocalDataResetHandled(versionCode, installTime, policy.policyVersion)
        }
        startupPolicyPrepared = true
    }

    /** A worker waits for this process's startup policy, running it when none ran yet; a failure lets it go on. */
    suspend fun awaitStartupPolicyForWorker() {
        if (!startupPolicyPrepared) runCatching { prepareStartupDataPolicy() }
    }

    /**
     * Brings back the signed-in account's local side (startup policy, locale, its data, import types,
     * AI choice and work); signed out, only the startup policy runs.
     */
    suspend fun recoverLocalDataForCurrentSession() {
        val session = preferences.authSession.first()
        if (!session.isLoggedIn) return prepareStartupDataPolicy()
        val user = session.user
        val current = settings.first().localeSettings
        // The account's own locale, when it has one, becomes the app's.
        val accountLocale = user.preferredLanguage.takeIf { it.isNotBlank() }?.let {
            current.copy(
                languageCode = it,
                regionCode = user.regionCode.ifBlank { current.regionCode },
                timeZoneId = user.timeZoneId.ifBlank { current.timeZoneId },
                ocrLanguageMode = user.ocrLanguageMode.ifBlank { current.ocrLanguageMode },
                selected = true,
            ).also { preferences.setLocaleSettings(it) }
        }
        recoverSession(
            session = session,
            resolvedLocale = accountLocale,
            existingAiEnabled = null,
            rememberedAiEnabled = preferences.aiSmartRecognitionForUser(user.id).first(),
            previousLocalOwner = preferences.businessDataOwnerId.first(),
            rememberedImportTypes = preferences.autoImportTypesForUser(user.id).first(),
            remoteImportTypes = user.autoImportTypes,
            remoteAiEnabled = user.aiSmartRecognitionEnabled,
            localeSettings = current,
        )
    }

    internal suspend fun restoreAccountImportTypes(session: AppAuthSession, remembered: String?, remote: String?) {
        (remote ?: remembered)?.let { preferences.applyAutoImportTypesForUser(session.user.id, it) }
    }

    // The account's own choice wins, then the fallback, then what this device remembers for the user.
    internal suspend fun restoreAccountAiPreference(session: AppAuthSession, fallback: Boolean?, remote: Boolean?): Boolean {
        val enabled = remote ?: fallback ?: preferences.aiSmartRecognitionForUser(session.user.id).first()
            ?: settings.first().aiSmartRecognitionEnabled
        preferences.applyAiSmartRecognitionForUser(session.user.id, enabled)
        return enabled
    }

    /**
     * Makes the local business data the session's: another account's data is backed up (when
     * createBackup or it has no backup yet) and cleared, and the account's own backup is restored
     * into an empty database. Returns whether a backup was restored.
     */
    suspend fun activateLocalDataForSession(session: AppAuthSession, createBackup: Boolean): Boolean {
        val accountId = session.user.id
        val previousOwner = preferences.businessDataOwnerId.first()
        if (previousOwner > 0L && previousOwner != accountId) {
            if (createBackup || LocalDataBackupManager.backupFile(context, previousOwner, false)?.isFile != true) {
                backupManager.backup(previousOwner)
            }
            backupManager.clearBusinessData()
        }
        val restored = backupManager.restoreIfLocalEmpty(accountId).restored
        preferences.setBusinessDataOwnerId(accountId)
        preferences.grantImportConsent(accountId)
        if (preferences.localDataResetState.first().activationResetPending) preferences.finishLocalDataActivationReset()
        return restored
    }

    /**
     * Sends the local data's figures to the runtime log service (the account's when signed in, else
     * device-scoped), keeping them in the outbox when they do not get through. Skipped while runtime
     * logging is off, unless forced.
     */
    suspend fun reportLocalDiagnostics(reason: String, force: Boolean = false) {
        if (!force && !RuntimeLoggingPolicy.isEnabled(context)) return
        val session = preferences.authSession.first()
        val db = database.openHelper.readableDatabase
        fun count(sql: String, vararg args: Any): Long = db.query(sql, args).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        val mediaRoot = LocalDataBackupManager.publicMediaRoot(context, session.user.id, create = false)
        val materialized = mediaRoot?.walkTopDown()?.filter { it.isFile }?.toList().orEmpty()
        val safety = context.getSharedPreferences("ezledger_storage_safety", Context.MODE_PRIVATE)
        val snapshot = AppDiagnosticsSnapshot(
            eventType = reason,
            physicalScanCount = count("SELECT discoveredCount FROM scan_session ORDER BY startedAt DESC LIMIT 1"),
            localIndexCount = count("SELECT COUNT(*) FROM media_file"),
            importedCount = count("SELECT COUNT(*) FROM media_file WHERE isImported = 1 AND isDeleted = 0"),
            receiptCount = count("SELECT COUNT(*) FROM receipt"),
            duplicateCount = count("SELECT COUNT(*) FROM file_duplicate"),
            pendingTaskCount = taskDao.activeCountAll().toLong(),
            generatedSourceRows = mediaRoot?.let {
                count("SELECT COUNT(*) FROM media_file WHERE uri LIKE ?", Uri.fromFile(it).toString() + "/%")
            } ?: 0L,
            privateMaterializedCount = materialized.size.toLong(),
            privateMaterializedBytes = materialized.sumOf { it.length() },
            legacyPublicBackupPresent = LocalDataBackupManager.legacyPublicBackupRoots(context).any { it.exists() },
            legacyDeletedEntries = safety.getLong("legacy_deleted_entries", 0L),
            legacyRowsMigratedLastRun = safety.getInt("last_migrated", 0),
            legacyRowsPurgedLastRun = safety.getInt("last_purged_rows", 0),
        )
        val payload = JSONObject()
            .put("schema_version", "local_diagnostics_v1")
            .put("report_uid", UUID.randomUUID().toString())
            .put("recorded_at", snapshot.recordedAt)
            .put("event_type", snapshot.eventType)
            .put("force_snapshot", force)
            .put("local_diagnostics", JSONObject()
                .put("physical_scan_count", snapshot.physicalScanCount)
                .put("local_index_count", snapshot.localIndexCount)
                .put("imported_count", snapshot.importedCount)
                .put("receipt_count", snapshot.receiptCount)
                .put("duplicate_count", snapshot.duplicateCount)
                .put("pending_task_count", snapshot.pendingTaskCount)
                .put("generated_source_rows", snapshot.generatedSourceRows)
                .put("private_materialized_count", snapshot.privateMaterializedCount)
                .put("private_materialized_bytes", snapshot.privateMaterializedBytes)
                .put("legacy_public_backup_present", snapshot.legacyPublicBackupPresent)
                .put("legacy_deleted_entries", snapshot.legacyDeletedEntries)
                .put("legacy_rows_migrated_last_run", snapshot.legacyRowsMigratedLastRun)
                .put("legacy_rows_purged_last_run", snapshot.legacyRowsPurgedLastRun))
        val sent = runCatching {
            if (session.isLoggedIn) AppRuntimeLogApi.submit(context, session.token, payload)
            else AppRuntimeLogApi.submitDevice(context, payload)
        }.getOrNull()
        if (sent?.success != true) RuntimeLogOutbox.save(context, payload)
    }

    // ---- end of A/B ----

    // ---- C. Scanning, import and the dashboard ----

    // ---- end of C ----

    // ---- D. Analysis results and the pipeline ----

    // ---- end of D ----

    // ---- E. Receipts, materials, associations and the projects/customers directory ----

    // ---- end of E ----

    // ---- F. Journals ----

    // ---- end of F ----
}
