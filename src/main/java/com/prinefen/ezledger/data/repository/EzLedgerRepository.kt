package com.prinefen.ezledger.data.repository

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.RoomRawQuery
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.local.dao.MediaDaoImplPagingByKindSource
import com.prinefen.ezledger.data.local.dao.MediaDao_Impl
import android.Manifest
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
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.room.withTransaction
import com.prinefen.ezledger.auth.CloudApplyOutcome
import com.prinefen.ezledger.auth.CloudDocumentAnalysis
import com.prinefen.ezledger.auth.CloudJevDecisionLayer
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import android.provider.OpenableColumns
import com.prinefen.ezledger.auth.ReceiptSearchCriteria
import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.deleteAllForReceipt
import com.prinefen.ezledger.data.local.dao.deleteMachineLinksByMediaId
import com.prinefen.ezledger.data.local.entity.AnalysisRevisionEntity
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.domain.ai.OcrParser
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import com.prinefen.ezledger.domain.metadata.ImageExifMetadataExtractor
import com.prinefen.ezledger.domain.model.ParsedReceipt
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import com.prinefen.ezledger.work.CloudVisionAssociationWakePolicy
import com.prinefen.ezledger.work.WorkScheduler
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.ExpenseSubjectRow
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.local.dao.deleteForReceipt
import com.prinefen.ezledger.data.local.dao.deleteOne
import com.prinefen.ezledger.data.local.dao.upsertAll
import com.prinefen.ezledger.data.local.entity.AssociationCaptionEntity
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.ExpenseAssociationEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.JournalDaySummary
import com.prinefen.ezledger.data.local.JournalDetailData
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.PipelineStateEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import com.prinefen.ezledger.data.local.isJournalPhotoVisible
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.preferences.UserSettings
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.diagnostics.RuntimeLogOutbox
import com.prinefen.ezledger.diagnostics.RuntimeLoggingPolicy
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import com.prinefen.ezledger.domain.model.ExpenseAssociationDraft
import com.prinefen.ezledger.util.JournalLocationWeather
import java.util.Locale
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import com.prinefen.ezledger.ui.screens.journals.nextLocalDay
import com.prinefen.ezledger.ui.screens.journals.startOfDay
import com.prinefen.ezledger.util.FieldOptionNormalizer
import com.prinefen.ezledger.util.JournalScreenshotPolicy
import com.prinefen.ezledger.util.JournalTimelineProjection
import com.prinefen.ezledger.util.WatermarkEvidenceResolver
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.flowOf
import android.content.ContentResolver
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.ScanStatus
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.ReceiptStateCount
import com.prinefen.ezledger.data.local.TaskLeaseRef
import com.prinefen.ezledger.data.local.entity.MediaScanCheckpointEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.data.scanner.FileTypeClassifier
import com.prinefen.ezledger.domain.model.DashboardState
import com.prinefen.ezledger.domain.model.ScannedMedia
import java.io.File
import java.io.FileNotFoundException
import kotlin.jvm.internal.Ref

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

    // ---- Settings, language, account and session ----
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

    // ---- Scanning, import and the dashboard ----

    val mediaScanCheckpointDao = database.mediaScanCheckpointDao()

    /** Import queue number of each media id in the queue, for the import screen's rows. */
    val importQueueNumbers: Flow<Map<Long, Long>> = QueueNumberMapFlow(database.importQueueNumberDao().observeActiveNumbers())

    /** The state last handed to the dashboard's collectors; DashboardStateFlowCollector writes it. */
    @Volatile
    var lastPublishedDashboard: DashboardState? = null

    /** Kinds the user asked to import while the import waited (for sign-in or confirmation). */
    @Volatile
    private var pendingImportKinds: Set<MediaKind> = emptySet()

    /**
     * The home screen's counts, recomputed whenever the tables behind them change. The media and
     * receipt counts have no DAO query, so they are read here.
     */
    val dashboardState: Flow<DashboardState> by lazy {
        val media = countRows("media_file", "SELECT kind, COUNT(*), SUM(isImported) FROM media_file WHERE isDeleted = 0 GROUP BY kind") {
            MediaKindProgress(MediaKind.entries.firstOrNull { kind -> kind.name == it.getString(0) } ?: MediaKind.OTHER, it.getInt(1), it.getInt(2))
        }.map { rows -> rows.sumOf { it.totalCount } to rows }
        val receipts = countRows("receipt", "SELECT reviewState, COUNT(*) FROM receipt GROUP BY reviewState") {
            ReceiptStateCount(ReviewState.entries.firstOrNull { state -> state.name == it.getString(0) } ?: ReviewState.NEEDS_CONFIRMATION, it.getInt(1))
        }
        val tasks = combine(DASHBOARD_TASK_TYPES.map { taskDao.observeActiveCount(it) }) { counts ->
            DashboardTaskSummary(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], counts[6])
        }
        val secondLayer = countRows("media_file", "SELECT COUNT(*) FROM media_file WHERE kind = 'IMAGE' AND isDeleted = 0 AND candidateState = 'UNCERTAIN'") { it.getInt(0) }
            .combine(scanDao.observeLatest()) { count, scan -> pendingWithLatestScan(count.firstOrNull() ?: 0, scan) }
        DashboardStateFlow(
            combine(media, receipts, tasks, combine(imageAnalysisDao.observeCategoryCounts(), imageAnalysisDao.observeDuplicateStateCounts(), ::Pair), secondLayer) { mediaSummary, states, taskSummary, (categories, duplicates), pipeline ->
                val byState = states.associate { it.reviewState to it.count }
                val byDuplicate = duplicates.associate { it.duplicateState to it.count }
                val receiptSummary = ReceiptDashboardSummary(
                    states, byState[ReviewState.COMPLETED] ?: 0, byState[ReviewState.ASSOCIATION_PENDING] ?: 0,
                    byState[ReviewState.NEEDS_CONFIRMATION] ?: 0, byState[ReviewState.CONFIRMED] ?: 0,
                    byDuplicate[DuplicateState.DISCARDED] ?: 0, duplicates.filter { it.duplicateState !in setOf(DuplicateState.NOT_CHECKED, DuplicateState.UNIQUE) }.sumOf { it.count },
                )
                val confirmed = (byState[ReviewState.CONFIRMED] ?: 0) + (byState[ReviewState.COMPLETED] ?: 0)
                buildDashboardState(mediaSummary, receiptSummary, taskSummary, DashboardImageSummary(categories, duplicates, confirmed), pipeline)
            }.flowOn(Dispatchers.IO),
            this,
        )
    }

    /** Rows of [sql] over [table], read again each time the table changes. */
    private fun <T> countRows(table: String, sql: String, row: (Cursor) -> T): Flow<List<T>> =
        database.invalidationTracker.createFlow(table).map {
            database.query(sql, null).use { cursor -> buildList { while (cursor.moveToNext()) add(row(cursor)) } }
        }

    suspend fun rescan() {
        WorkScheduler.enqueueScan(context)
    }

    suspend fun hasCompletedFullScan(): Boolean = scanDao.getLatestCompletedScan() != null

    suspend fun hasIncompleteFullScanCheckpoint(): Boolean =
        mediaScanCheckpointDao.latestIncompleteGeneration() != null

    /**
     * Full scan of the configured directories. Each MediaStore collection is walked page by page
     * from its checkpoint, so a scan that was stopped resumes its generation where it left off.
     */
    suspend fun scanConfiguredDirectories(): ScanImportResult {
        val settings = preferences.settings.first()
        val roots = scanRoots(settings)
        val startedAt = System.currentTimeMillis()
        val session = ScanSessionEntity(startedAt = startedAt)
        val sessionId = scanDao.insert(session)
        val generation = mediaScanCheckpointDao.latestIncompleteGeneration() ?: startedAt
        var result = ScanImportResult(0, 0, 0, 0)
        var complete = true
        val found = LinkedHashMap<String, ScannedMedia>()
        for (name in mediaStoreScanner.fullScanCollectionNames()) {
            var checkpoint = mediaScanCheckpointDao.get(generation, name)
                ?: MediaScanCheckpointEntity(generationId = generation, collectionName = name, startedAt = startedAt, updatedAt = startedAt)
            while (!checkpoint.completed) {
                val page = mediaStoreScanner.scanPage(name, roots, checkpoint.lastMediaStoreId)
                page.items.forEach { found.putIfAbsent(it.sourceStableId, it) }
                result += recordScannedMedia(page.items, sessionId, settings, importAll = false)
                checkpoint = checkpoint.copy(
                    lastMediaStoreId = page.lastMediaStoreId,
                    processedCount = checkpoint.processedCount + page.processedCount,
                    matchedCount = checkpoint.matchedCount + page.items.size,
                    updatedAt = System.currentTimeMillis(),
                    // A failed query ends the collection for this generation; the scan then counts as incomplete.
                    completed = !page.hasMore || !page.querySucceeded,
                    querySucceeded = page.querySucceeded,
                    error = page.error,
                )
                mediaScanCheckpointDao.upsert(checkpoint)
            }
            complete = complete && checkpoint.querySucceeded
        }
        result += recordScannedMedia(mediaStoreScanner.scanDirectFallback(found), sessionId, settings, importAll = false)
        val finishedAt = System.currentTimeMillis()
        // Rows this scan did not see are marked missing only after one uninterrupted, successful generation.
        if (complete && generation == startedAt) mediaDao.markUnseenMediaStoreSourcesMissing(sessionId, finishedAt, startedAt)
        scanDao.update(
            session.copy(
                id = sessionId,
                finishedAt = finishedAt,
                discoveredCount = result.discovered,
                insertedCount = result.inserted,
                importedCount = scanDao.getById(sessionId)?.importedCount ?: result.autoImported,
                status = if (complete) ScanStatus.COMPLETED else ScanStatus.FAILED,
            )
        )
        return result
    }

    /** Records the media behind changed MediaStore URIs, as the live observer reports them. */
    suspend fun scanChangedMediaUris(uris: List<String>): ScanImportResult {
        val settings = preferences.settings.first()
        val roots = scanRoots(settings)
        val items = mediaStoreScanner.scanChangedUris(uris, roots)
        if (items.isEmpty()) return ScanImportResult(uris.size, 0, 0, 0)
        val session = ScanSessionEntity(startedAt = System.currentTimeMillis(), sessionType = "IMPORT")
        val sessionId = scanDao.insert(session)
        val result = recordScannedMedia(items, sessionId, settings, importAll = false)
        scanDao.updateProgress(sessionId, result.discovered, result.inserted, result.autoImported)
        scanDao.update((scanDao.getById(sessionId) ?: session.copy(id = sessionId)).copy(finishedAt = System.currentTimeMillis(), status = ScanStatus.COMPLETED))
        return result
    }

    suspend fun enqueueMediaChangeUris(uris: List<String>): Int = mediaChangeQueueDao.enqueueUris(uris)

    suspend fun readyMediaChangeCount(): Int = mediaChangeQueueDao.readyCount()

    suspend fun pendingMediaChangeCount(): Int = mediaChangeQueueDao.activeCount()

    /** Claims up to [limit] queued changes and scans them under their lease. */
    suspend fun processQueuedMediaChanges(limit: Int): ScanImportResult {
        val claimed = mediaChangeQueueDao.claim(limit)
        val result = Ref.ObjectRef<ScanImportResult>().apply { element = ScanImportResult(0, 0, 0, 0) }
        if (claimed.isEmpty()) return result.element
        TaskWriteFence.runClaims(database, claimed.map { TaskLeaseRef("media_change", it.id, it.leaseToken) }) {
            ProcessQueuedMediaChangesBlock(result, this, claimed)()
        }
        return result.element
    }

    internal fun sourceAccessState(uriText: String): SourceAccessState = try {
        val uri = Uri.parse(uriText)
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            if (File(uri.path.orEmpty()).canRead()) SourceAccessState.READABLE else SourceAccessState.MISSING
        } else {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { SourceAccessState.READABLE } ?: SourceAccessState.MISSING
        }
    } catch (error: FileNotFoundException) {
        SourceAccessState.MISSING
    } catch (error: Exception) {
        // No permission (or a provider that refuses) says nothing about whether the file is gone.
        SourceAccessState.BLOCKED
    }

    suspend fun reconcileVisibleMissingSources(visibleIds: List<Long>): Int {
        val rows = visibleIds.distinct().mapNotNull { mediaDao.getById(it) }.filter { !it.isDeleted }
        val snapshotOnly = Ref.IntRef()
        val missing = Ref.IntRef()
        ReconcileDeletedObserverSourcesBlock(rows, emptySet(), this, System.currentTimeMillis(), snapshotOnly, missing)()
        return snapshotOnly.element + missing.element
    }

    /** Moves the pending work of the rows on screen ahead of the rest. */
    suspend fun boostVisible(visibleIds: List<Long>) {
        if (visibleIds.isNotEmpty()) taskDao.boostPriority(visibleIds.distinct(), VISIBLE_TASK_PRIORITY, System.currentTimeMillis())
    }

    /**
     * Imports files shared with or picked in the app. Files already imported add nothing. With [sync] the
     * repository schedules the follow-up work itself; callers passing false schedule the processing after the call,
     * and the repository still queues the exact-duplicate check of new files.
     */
    suspend fun importUris(
        uris: List<Uri>,
        sync: Boolean = true,
        enableOcr: Boolean = false,
        forceMaterialType: MaterialType? = null,
        suppressEmptyNotice: Boolean = false,
    ): Int {
        val settings = preferences.settings.first()
        val items = uris.distinct().mapNotNull(::describeImportedUri)
        val session = ScanSessionEntity(startedAt = System.currentTimeMillis(), sessionType = "IMPORT")
        val sessionId = scanDao.insert(session)
        val result = recordScannedMedia(items, sessionId, settings, importAll = true, enableOcr = enableOcr)
        if (forceMaterialType != null) {
            items.mapNotNull { mediaDao.getByUri(it.uri) }.forEach { forceAsMaterialType(it.id, forceMaterialType) }
        }
        scanDao.update((scanDao.getById(sessionId) ?: session.copy(id = sessionId)).copy(finishedAt = System.currentTimeMillis(), discoveredCount = result.discovered, insertedCount = result.inserted, status = ScanStatus.COMPLETED))
        if (sync) scheduleFollowUpWork(result, enableOcr)
        else if (result.inserted > 0) WorkScheduler.enqueueFileDuplicateCheck(context)
        if (result.autoImported == 0 && !suppressEmptyNotice) {
            Handler(Looper.getMainLooper()).post { Toast.makeText(context, I18n.t("import.no_new_files"), Toast.LENGTH_SHORT).show() }
        }
        return result.autoImported
    }

    fun updatePendingImportKinds(kinds: Set<MediaKind>) {
        pendingImportKinds = kinds
    }

    /** Imports what the pending request asked for; it waits while an import needs a session that is not active. */
    suspend fun confirmPendingImport(): Int {
        val kinds = pendingImportKinds
        if (kinds.isEmpty()) return 0
        if (importRequiresLogin() && !ensureAppSessionActive()) return 0
        pendingImportKinds = emptySet()
        return importKinds(kinds)
    }

    suspend fun resumeImportAfterLogin(explicitRequest: Boolean): Int =
        if (explicitRequest) confirmPendingImport() else 0

    /** Scans, then imports every recorded file of the requested types. */
    suspend fun scanAndConfirmImportTypes(types: Set<MaterialType>): Int = importKinds(importMediaKinds(types))

    /** The media kinds an import of these types takes in. Types without a media kind of their own are images. */
    fun importMediaKinds(types: Set<MaterialType>): Set<MediaKind> = types.map { it.tab.kind ?: MediaKind.IMAGE }.toSet()

    suspend fun configuredPickerFiles(tab: ImportTab): List<ScannedMedia> {
        val items = mediaStoreScanner.scan(scanRoots(preferences.settings.first()))
        return tab.kind?.let { kind -> items.filter { it.kind == kind } } ?: items
    }

    /** A resumed screen first sees an empty, running state; it keeps the last published counts until data arrives. */
    fun stabilizeDashboardDuringResume(value: DashboardState): DashboardState {
        val last = lastPublishedDashboard ?: return value
        return if (value.scanInProgress && value.totalFiles == 0 && last.totalFiles > 0) last else value
    }

    private suspend fun importKinds(kinds: Set<MediaKind>): Int {
        scanConfiguredDirectories()
        val ids = mediaDao.pendingUnimportedIdsByKinds(kinds.toList())
        if (ids.isEmpty()) return 0
        val now = System.currentTimeMillis()
        val sessionId = scanDao.insert(ScanSessionEntity(startedAt = now, sessionType = "IMPORT", status = ScanStatus.COMPLETED, finishedAt = now))
        val imported = importMediaIntoCycle(ids, sessionId, now)
        if (imported > 0) WorkScheduler.enqueueClassification(context)
        return imported
    }

    /**
     * Stores new media (known sources are refreshed), imports them — all with [importAll], else only the
     * kinds set for auto import — and queues their processing tasks.
     */
    private suspend fun recordScannedMedia(
        items: List<ScannedMedia>,
        sessionId: Long,
        settings: UserSettings,
        importAll: Boolean,
        enableOcr: Boolean = false,
    ): ScanImportResult {
        val now = System.currentTimeMillis()
        val inserted = ArrayList<MediaFileEntity>()
        val known = ArrayList<Long>()
        for (item in items) {
            val existing = mediaDao.getByUri(item.uri)
            if (existing != null) {
                mediaDao.refreshScannedSource(existing.id, item.sourceStableId, item.uri, item.displayName, item.mimeType, item.kind, item.sizeBytes, item.sourceCreatedAt, item.relativePath, now, sessionId)
                known += existing.id
                continue
            }
            val row = MediaFileEntity(
                identityHash = item.identityHash, uri = item.uri, displayName = item.displayName, mimeType = item.mimeType,
                kind = item.kind, sizeBytes = item.sizeBytes, sourceCreatedAt = item.sourceCreatedAt, discoveredAt = now,
                importedAt = 0L, relativePath = item.relativePath, candidateState = CandidateState.PENDING,
                sourceStableId = item.sourceStableId, sourceUri = item.uri, lastSeenAt = now, lastSeenScanId = sessionId,
                trackedByScan = item.uri.startsWith("content://media/"),
            )
            val id = mediaDao.insertIgnore(listOf(row)).firstOrNull() ?: -1L
            if (id > 0L) inserted += row.copy(id = id) else mediaDao.getByUri(item.uri)?.let { known += it.id }
        }
        val autoKinds = settings.autoImportKinds.split(',', '|').mapNotNull { name -> MediaKind.entries.firstOrNull { it.name == name.trim() } }
        val toImport = if (importAll) inserted.map { it.id } + known else if (settings.autoImportEnabled) inserted.filter { it.kind in autoKinds }.map { it.id } else emptyList()
        val alreadyImported = if (importAll) known.filter { mediaDao.getById(it)?.isImported == true } else emptyList()
        val imported = importMediaIntoCycle(toImport, sessionId, now)
        registerAlreadyImportedCycle(alreadyImported, sessionId, now)
        val images = inserted.filter { it.kind == MediaKind.IMAGE || it.kind == MediaKind.RECEIPT }
        val documents = inserted.filter { it.kind in DOCUMENT_KINDS }
        // Tasks are claimed by type: CLASSIFY by ClassificationWorker, OCR by OcrWorker, DOCUMENT_PARSE by DocumentParseWorker.
        val tasks = images.map { ProcessingTaskEntity(mediaId = it.id, taskType = TaskType.CLASSIFY, priority = NEW_MEDIA_TASK_PRIORITY, createdAt = now, updatedAt = now) } +
            (if (enableOcr) images.map { ProcessingTaskEntity(mediaId = it.id, taskType = TaskType.OCR, priority = NEW_MEDIA_TASK_PRIORITY, createdAt = now, updatedAt = now) } else emptyList()) +
            documents.map { ProcessingTaskEntity(mediaId = it.id, taskType = TaskType.DOCUMENT_PARSE, priority = NEW_MEDIA_TASK_PRIORITY, createdAt = now, updatedAt = now) }
        if (tasks.isNotEmpty()) taskDao.enqueue(tasks)
        return ScanImportResult(items.size, inserted.size, imported, images.size, documents.size)
    }

    /** The configured directories; the public folders the scanner requires are always among them. */
    private fun scanRoots(settings: UserSettings): List<String> =
        (settings.selectedDirectories.split('|') + MediaStoreScanner.REQUIRED_ROOTS).filter { it.isNotBlank() }.distinct()

    private fun scheduleFollowUpWork(result: ScanImportResult, enableOcr: Boolean) {
        if (result.queuedImages > 0) WorkScheduler.enqueueClassification(context)
        if (result.queuedImages > 0 && enableOcr) WorkScheduler.enqueueOcr(context)
        if (result.queuedDocuments > 0) WorkScheduler.enqueueDocumentParse(context)
        if (result.inserted > 0) WorkScheduler.enqueueFileDuplicateCheck(context)
    }

    /** Name, size and type of a file handed to the app, as its provider (or the file system) reports them. */
    private fun describeImportedUri(uri: Uri): ScannedMedia? = runCatching {
        val text = uri.toString()
        var name = uri.lastPathSegment.orEmpty().substringAfterLast('/')
        var size = 0L
        var modified = 0L
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(uri.path.orEmpty())
            if (!file.isFile) return null
            name = file.name
            size = file.length()
            modified = file.lastModified()
        } else {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0)?.takeIf { it.isNotBlank() }?.let { name = it }
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
        }
        val mimeType = context.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase()).orEmpty()
        val kind = FileTypeClassifier.classify(name, mimeType)
        if (!FileTypeClassifier.isSupported(kind)) return null
        ScannedMedia(
            identityHash = MediaStoreScanner.identityHash(text, name, size, modified),
            sourceStableId = MediaStoreScanner.stableSourceId(text),
            uri = text,
            displayName = name,
            mimeType = mimeType,
            kind = kind,
            sizeBytes = size,
            sourceCreatedAt = modified.takeIf { it > 0L } ?: System.currentTimeMillis(),
            relativePath = "",
        )
    }.getOrNull()

    private operator fun ScanImportResult.plus(other: ScanImportResult) = ScanImportResult(
        discovered + other.discovered, inserted + other.inserted, autoImported + other.autoImported,
        queuedImages + other.queuedImages, queuedDocuments + other.queuedDocuments,
    )

    /**
     * The import screen's rows of [tab], newest first; duplicates the user hid (DISCARDED) are left out.
     * Tabs with a media kind show that kind, DUPLICATE the rows still in a duplicate group, the others every import.
     */
    fun importItems(tab: ImportTab): Flow<PagingData<ImportItemRow>> = Pager(PagingConfig(pageSize = 30)) {
        val duplicate = "COALESCE(ia.duplicateState, fd.duplicateState)"
        val where = "m.isDeleted = 0 AND m.isImported = 1 AND COALESCE($duplicate, '') <> 'DISCARDED'" + when {
            tab.kind != null -> " AND m.kind = ?"
            tab == ImportTab.DUPLICATE -> " AND $duplicate IN ('PENDING_REVIEW', 'KEEP')"
            else -> ""
        }
        // Files without a receipt show the seller and amount saved on them (material_attribute), as the journal rows do.
        val sql = "SELECT m.*, r.id, COALESCE(NULLIF(r.vendor, ''), NULLIF(ma.seller, ''), NULLIF(ma.payee, '')), " +
            "COALESCE(r.amountMinor, NULLIF(ma.amountMinor, 0)), COALESCE(r.currency, ma.currency), r.receiptDate, r.reviewState, r.newBadgeClearedAt, " +
            "0, 0, NULL, NULL, NULL, 0, 0, 0, '', 'UNKNOWN', 'OTHER', ia.imageCategory, $duplicate, " +
            "COALESCE(ia.duplicateGroupKey, fd.duplicateGroupKey), COALESCE(ia.timestampWatermarkLikely, 0), m.sourceCreatedAt " +
            "FROM media_file m LEFT JOIN receipt r ON r.sourceMediaId = m.id LEFT JOIN material_attribute ma ON ma.mediaId = m.id LEFT JOIN image_analysis ia ON ia.mediaId = m.id " +
            "LEFT JOIN file_duplicate fd ON fd.mediaId = m.id WHERE $where ORDER BY m.importedAt DESC, m.id DESC"
        ImportRowsPagingSource(MediaDaoImplPagingByKindSource(RoomRawQuery(sql), mediaDao as MediaDao_Impl, database), sql, tab.kind)
    }.flow

    /**
     * Pages of [sql] at LIMIT/OFFSET, converted by the DAO's row reader; invalid once a table the rows read changes.
     * (Room's own LimitOffsetPagingSource is built for a newer Room runtime than the one the app ships.)
     */
    private inner class ImportRowsPagingSource(
        private val rows: MediaDaoImplPagingByKindSource,
        private val sql: String,
        private val kind: MediaKind?,
    ) : PagingSource<Int, ImportItemRow>() {
        private val observer = object : InvalidationTracker.Observer(arrayOf("media_file", "receipt", "material_attribute", "image_analysis", "file_duplicate")) {
            override fun onInvalidated(tables: Set<String>) = invalidate()
        }

        init {
            database.invalidationTracker.addObserver(observer)
            registerInvalidatedCallback { database.invalidationTracker.removeObserver(observer) }
        }

        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, ImportItemRow> {
            val offset = params.key ?: 0
            val page = rows.convertRows(RoomRawQuery("$sql LIMIT ${params.loadSize} OFFSET $offset") { statement -> kind?.let { statement.bindText(1, it.name) } }, 0)
            return LoadResult.Page(page, if (offset == 0) null else maxOf(0, offset - params.loadSize), if (page.size < params.loadSize) null else offset + page.size)
        }

        override fun getRefreshKey(state: PagingState<Int, ImportItemRow>): Int? =
            state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
    }

    // ---- Analysis results and the pipeline ----

    val analysisRevisionDao = database.analysisRevisionDao()
    val pipelineStateDao = database.pipelineStateDao()
    val materialAttributeDao = database.materialAttributeDao()
    val fileDuplicateDao = database.fileDuplicateDao()

    // Next image id the EXIF backfill reads after; images whose EXIF has no date stay candidates
    // of the backfill query, so the pass walks the ids instead of starting over.
    private var exifBackfillCursor = 0L

    /**
     * Stores parsed receipt fields for the media: a receipt result creates its receipt or updates
     * the OCR fields of one not yet completed. Returns the id of the receipt this media backs,
     * null when it backs none.
     */
    suspend fun saveOcrResult(media: MediaFileEntity, parsed: ParsedReceipt): Long? =
        saveReceiptFields(media, parsed)?.also { keepOcrAnalysis(media.id, parsed) }

    private suspend fun saveReceiptFields(media: MediaFileEntity, parsed: ParsedReceipt): Long? {
        val now = System.currentTimeMillis()
        val existing = receiptDao.getBySourceMediaId(media.id)
        mediaDao.updateOcrOutcome(media.id, OcrState.SUCCESS, parsed.accuracy)
        if (!parsed.isReceipt) return existing?.id
        if (existing == null) {
            val inserted = receiptDao.insert(
                ReceiptEntity(
                    sourceMediaId = media.id,
                    receiptNumber = FileNumbering.canonical(media.fileUid, media.id),
                    receiptDate = parsed.receiptDate,
                    vendor = parsed.vendor,
                    amountMinor = parsed.amountMinor,
                    currency = parsed.currency,
                    taxMinor = parsed.taxMinor,
                    subtotalMinor = parsed.subtotalMinor,
                    paymentMethod = parsed.paymentMethod,
                    cardLast4 = parsed.cardLast4,
                    invoiceNumber = parsed.invoiceNumber,
                    subject = parsed.subject.ifBlank { "PENDING_CONFIRMATION" },
                    ocrText = parsed.ocrText,
                    ocrAccuracy = parsed.accuracy,
                    createdAt = now,
                    updatedAt = now,
                )
            )
            return inserted.takeIf { it > 0L } ?: receiptDao.getBySourceMediaId(media.id)?.id
        }
        // A completed receipt holds the values the user confirmed; OCR no longer rewrites them.
        if (existing.reviewState == ReviewState.COMPLETED) return existing.id
        TaskWriteFence.check(receiptDao::fenceOwnsClaim)
        database.openHelper.writableDatabase.execSQL(
            "UPDATE receipt SET receiptDate = ?, vendor = ?, amountMinor = ?, currency = ?, taxMinor = ?, " +
                "subtotalMinor = ?, paymentMethod = ?, cardLast4 = ?, invoiceNumber = ?, ocrText = ?, " +
                "ocrAccuracy = ?, reviewState = ?, updatedAt = ? WHERE id = ?",
            arrayOf<Any?>(
                parsed.receiptDate, parsed.vendor, parsed.amountMinor, parsed.currency.ifBlank { existing.currency },
                parsed.taxMinor, parsed.subtotalMinor, parsed.paymentMethod, parsed.cardLast4, parsed.invoiceNumber,
                parsed.ocrText, parsed.accuracy,
                (if (existing.reviewState == ReviewState.NOT_RECEIPT) ReviewState.NEEDS_CONFIRMATION else existing.reviewState).name,
                now, existing.id,
            ),
        )
        return existing.id
    }

    /** Fills the material fields a bill, order or quote was recognized with; set values stay. */
    suspend fun saveRecognizedMaterialFields(mediaId: Long, materialType: MaterialType, parsed: ParsedReceipt) {
        val now = System.currentTimeMillis()
        val current = materialAttributeDao.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId, updatedAt = now)
        val updated = current.copy(
            materialTypeOverride = current.materialTypeOverride.ifBlank { materialType.name },
            amountMinor = current.amountMinor.takeIf { it != 0L } ?: parsed.amountMinor,
            currency = current.currency.ifBlank { parsed.currency },
            seller = current.seller.ifBlank { parsed.vendor },
            documentDate = current.documentDate.takeIf { it > 0L } ?: parsed.receiptDate,
        )
        if (updated != current) materialAttributeDao.upsert(updated.copy(updatedAt = now))
    }

    /** Stores a document parse as a committed DOCUMENT_PARSE revision and its analysis row. */
    suspend fun commitDocumentParseAnalysis(media: MediaFileEntity, analysis: DocumentAnalysisEntity) {
        database.withTransaction {
            val revisionId = insertAnalysisRevision(media.id, analysis.documentType.name, analysis.confidence)
            documentAnalysisDao.upsert(analysis)
            analysisRevisionDao.markCommitted(revisionId)
        }
        markCloudReviewDue(media.id)
    }

    /**
     * The analysis of a receipt read by OCR (a photo has none yet, or only its visual labels) takes the text and
     * category, which cloud review, accounting mapping and the journal read; then the cloud-review rule applies.
     */
    private suspend fun keepOcrAnalysis(mediaId: Long, parsed: ParsedReceipt) {
        val analysis = documentAnalysisDao.get(mediaId) ?: DocumentAnalysisEntity(mediaId = mediaId, updatedAt = 0)
        if (analysis.parseState != TextParseState.SUCCESS && !analysis.userCorrected) documentAnalysisDao.upsert(analysis.copy(parseState = TextParseState.SUCCESS,
            extractedText = parsed.ocrText, userCategoryCode = parsed.subject.ifBlank { analysis.userCategoryCode }, updatedAt = System.currentTimeMillis()))
        markCloudReviewDue(mediaId)
    }

    /**
     * The first commit's rule (AppDatabase MIGRATION_8_9): an analysis the user has not corrected that needs manual review
     * or backs a receipt waits for cloud review, while cloud AI is switched on; enqueuePendingCloudAi makes its task.
     */
    private suspend fun markCloudReviewDue(mediaId: Long) {
        if (!preferences.settings.first().aiSmartRecognitionEnabled) return
        val analysis = documentAnalysisDao.get(mediaId) ?: return
        if (analysis.cloudState == CloudAiState.NOT_REQUESTED && !analysis.userCorrected &&
            (analysis.needsManual || receiptDao.getBySourceMediaId(mediaId) != null)) documentAnalysisDao.markCloudPending(mediaId)
    }

    /** Records a failed document parse as a FAILED DOCUMENT_PARSE revision. */
    suspend fun recordDocumentParseFailure(media: MediaFileEntity, error: Throwable) {
        val revisionId = insertAnalysisRevision(media.id, "", 0)
        analysisRevisionDao.markFailed(revisionId, error.message ?: error.javaClass.simpleName)
    }

    private suspend fun insertAnalysisRevision(mediaId: Long, documentType: String, confidence: Int): Long {
        val now = System.currentTimeMillis()
        val latest = analysisRevisionDao.latestCommitted(mediaId, "DOCUMENT_PARSE")?.generation ?: 0L
        return analysisRevisionDao.insert(
            AnalysisRevisionEntity(
                mediaId = mediaId,
                generation = maxOf(now, latest + 1),
                stage = "DOCUMENT_PARSE",
                proposedDocumentType = documentType,
                confidence = confidence,
                createdAt = now,
            )
        )
    }

    /**
     * Marks the media's analysis as waiting for cloud AI and queues its CLOUD_AI task; a running
     * task is left as it is. The task row keeps no attempt limit, so maxAttempts is not stored.
     */
    suspend fun enqueueCloudAi(mediaId: Long, maxAttempts: Int = 70) {
        val now = System.currentTimeMillis()
        documentAnalysisDao.markCloudPending(mediaId, now)
        taskDao.requeue(mediaId, TaskType.CLOUD_AI, 30, now)
    }

    /** Queues CLOUD_AI tasks for up to limit analyses waiting for cloud AI; returns how many. */
    suspend fun enqueuePendingCloudAi(limit: Int = 100): Int {
        val ids = documentAnalysisDao.pendingCloudAiIds(limit)
        if (ids.isNotEmpty()) taskDao.requeueMany(ids, TaskType.CLOUD_AI, 30, System.currentTimeMillis())
        return ids.size
    }

    /** Queues CLASSIFY tasks for images still waiting for classification; returns how many. */
    suspend fun enqueuePendingClassificationBatch(limit: Int = 240): Int {
        val ids = mediaDao.pendingReceiptCandidateIds(limit)
        if (ids.isNotEmpty()) taskDao.requeueMany(ids, TaskType.CLASSIFY, 40, System.currentTimeMillis())
        return ids.size
    }

    /** Reclassifies screenshots classified under an older rule version. */
    suspend fun enqueueScreenshotRuleUpgradeBatch(startWork: Boolean = true, limit: Int = 120): Int =
        enqueueRuleUpgrade(
            "SELECT m.id FROM media_file m JOIN image_analysis ia ON ia.mediaId = m.id " +
                "WHERE m.isDeleted = 0 AND m.isImported = 1 AND ia.imageCategory = 'SCREENSHOT' " +
                "AND m.classifierVersion < ? ORDER BY m.id LIMIT ?",
            startWork, limit,
        )

    /** Reclassifies likely watermarked photos that have no watermark evidence yet. */
    suspend fun enqueueWatermarkRuleUpgradeBatch(startWork: Boolean = true, limit: Int = 120): Int =
        enqueueRuleUpgrade(
            "SELECT m.id FROM media_file m JOIN image_analysis ia ON ia.mediaId = m.id " +
                "LEFT JOIN watermark_evidence we ON we.mediaId = m.id WHERE m.isDeleted = 0 AND m.isImported = 1 " +
                "AND ia.timestampWatermarkLikely = 1 AND we.mediaId IS NULL AND m.classifierVersion < ? ORDER BY m.id LIMIT ?",
            startWork, limit,
        )

    private suspend fun enqueueRuleUpgrade(sql: String, startWork: Boolean, limit: Int): Int {
        val ids = database.openHelper.readableDatabase.query(sql, arrayOf<Any?>(CLASSIFIER_RULE_VERSION, limit)).use { cursor ->
            buildList { while (cursor.moveToNext()) add(cursor.getLong(0)) }
        }
        if (ids.isEmpty()) return 0
        taskDao.requeueMany(ids, TaskType.CLASSIFY, 20, System.currentTimeMillis())
        if (startWork) WorkScheduler.enqueueClassification(context)
        return ids.size
    }

    /** Queues the semantic audit for open receipts made by rules older than the bill/quote audit. */
    suspend fun enqueueReceiptSemanticAudit(): Int {
        val ids = database.openHelper.readableDatabase.query(
            "SELECT m.id FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId WHERE r.reviewState != ? " +
                "AND m.isDeleted = ? AND m.isImported = ? AND m.classifierVersion < ? ORDER BY m.id",
            arrayOf<Any?>(ReviewState.COMPLETED.name, 0, 1, RECEIPT_BILL_QUOTE_AUDIT_VERSION),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getLong(0)) } }
        if (ids.isEmpty()) return 0
        ids.chunked(400).forEach { chunk -> taskDao.requeueMany(chunk, TaskType.RECEIPT_SEMANTIC_AUDIT, 30, System.currentTimeMillis()) }
        WorkScheduler.enqueueReceiptSemanticAudit(context)
        return ids.size
    }

    /**
     * Applies a cloud AI result to the media's analysis and receipt. Fields the user corrected
     * keep their values. Returns the outcome acknowledged back to the service.
     */
    suspend fun applyCloudAiResult(mediaId: Long, result: CloudDocumentAnalysis): CloudApplyOutcome {
        val now = System.currentTimeMillis()
        val media = mediaDao.getById(mediaId) ?: throw IllegalStateException("ai_apply_media_missing")
        val current = documentAnalysisDao.get(mediaId) ?: DocumentAnalysisEntity(mediaId = mediaId, updatedAt = now)
        val locked = current.userCorrected
        val cloudType = DocumentType.entries.firstOrNull { it.name.equals(result.documentType.trim(), ignoreCase = true) }
        val updated = if (locked) current else current.copy(
            documentType = cloudType ?: current.documentType,
            userCategoryCode = result.userCategory.ifBlank { current.userCategoryCode },
            businessCategoryCode = result.businessCategoryCode.ifBlank { current.businessCategoryCode },
            canonicalAccountCode = result.canonicalAccount.ifBlank { current.canonicalAccountCode },
            quickBooksAccount = result.quickBooksAccount.ifBlank { current.quickBooksAccount },
            needsManual = result.needsManual,
            classificationSource = ClassificationSource.AI,
            classificationConfidence = result.confidence.coerceIn(0, 100),
        )
        documentAnalysisDao.upsert(
            updated.copy(
                cloudState = CloudAiState.SUCCESS,
                cloudModel = result.model,
                cloudConfidence = result.confidence,
                cloudRequestUid = result.requestUid,
                aiProcessedAt = now,
                aiError = "",
                updatedAt = now,
            )
        )
        val changes = listOf("documentType", "userCategory", "businessCategoryCode", "canonicalAccount")
            .filter { !locked }
        val fields = result.receiptFields
        val existing = receiptDao.getBySourceMediaId(mediaId)
        val receiptAction = when {
            locked -> "LOCKED"
            result.isReceipt -> {
                saveOcrResult(
                    media,
                    ParsedReceipt(
                        receiptDate = cloudDate(fields.receiptDate) ?: existing?.receiptDate ?: 0L,
                        vendor = fields.vendor.ifBlank { existing?.vendor.orEmpty() },
                        amountMinor = Math.round(fields.amount * 100),
                        currency = fields.currency,
                        taxMinor = fields.tax.takeIf { it != 0.0 }?.let { Math.round(it * 100) },
                        subtotalMinor = fields.subtotal.takeIf { it != 0.0 }?.let { Math.round(it * 100) },
                        paymentMethod = fields.paymentMethod,
                        cardLast4 = fields.cardLast4,
                        invoiceNumber = fields.invoiceNumber,
                        merchantAddress = fields.merchantAddress,
                        subject = fields.subject,
                        accuracy = result.confidence,
                        ocrText = existing?.ocrText.orEmpty(),
                        isReceipt = true,
                    )
                )
                if (existing == null) "CREATED" else "UPDATED"
            }
            existing != null && existing.reviewState !in setOf(ReviewState.COMPLETED, ReviewState.NOT_RECEIPT) -> {
                receiptDao.updateReviewState(existing.id, ReviewState.NOT_RECEIPT, now)
                "MARKED_NOT_RECEIPT"
            }
            else -> "NONE"
        }
        return CloudApplyOutcome(
            schemaVersion = result.schemaVersion,
            requestUid = result.requestUid,
            mediaUid = media.fileUid,
            relationNumber = result.relationNumber,
            status = "APPLIED",
            queueAction = "DONE",
            receiptAction = receiptAction,
            manualAction = if (updated.needsManual) "MANUAL_REVIEW" else "NONE",
            fieldChangesApplied = changes,
            fieldValuesApplied = if (locked) emptyMap() else mapOf(
                "documentType" to updated.documentType.name,
                "businessCategoryCode" to updated.businessCategoryCode,
            ),
            associationIdsAttached = emptyList(),
            associationIdsDetached = emptyList(),
            classificationApplied = if (locked) emptyMap() else mapOf("source" to ClassificationSource.AI.name),
            lockedSections = if (locked) listOf("classification", "receipt") else emptyList(),
            receiptMediaUid = if (receiptAction == "CREATED" || receiptAction == "UPDATED") media.fileUid else "",
            receiptDisplayName = media.displayName,
        )
    }

    private fun cloudDate(text: String): Long? = runCatching {
        LocalDate.parse(text.trim().take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.getOrNull()

    /** Drops the watermark tokens the cloud review labels as noise; returns how many values. */
    suspend fun applyJevWatermarkReview(mediaId: Long, decision: CloudJevDecisionLayer): Int =
        withContext(Dispatchers.IO, jevWatermarkReviewBlock(decision, mediaId))

    /**
     * Stores the watermark evidence read from an overlay and requeues association for the receipts
     * taken near it.
     */
    suspend fun applyWatermarkBusinessEvidence(
        mediaId: Long,
        rawText: String,
        confirmed: Boolean,
        confidence: Int,
        reason: String,
    ): Int {
        val current = watermarkEvidenceDao.getAny(mediaId)
        // Evidence the user wrote is never replaced from an overlay.
        if (current != null && current.source.equals("USER", ignoreCase = true)) return 0
        val evidence = WatermarkEvidenceParser.parse(rawText, spatialCluster = confirmed)
        if (!confirmed && !WatermarkEvidenceParser.isLikelyWatermark(evidence, rawText)) return 0
        val tokens = (listOf("date::${evidence.date}", "time::${evidence.time}", "location::${evidence.location}") +
            evidence.semanticLabels.map { "label::$it" })
            .filter { it.substringAfter("::").isNotBlank() }
        watermarkEvidenceDao.upsert(
            (current ?: WatermarkEvidenceEntity(mediaId = mediaId)).copy(
                rawText = rawText,
                dateText = evidence.date,
                timeText = evidence.time,
                locationText = evidence.location,
                normalizedTokens = tokens.joinToString("|"),
                normalizedSearchText = tokens.joinToString(" ") { it.substringAfter("::") }.lowercase(),
                confidence = maxOf(confidence, current?.confidence ?: 0),
                source = "LOCAL_SPATIAL_OCR",
                updatedAt = System.currentTimeMillis(),
            )
        )
        RuntimeMetrics.record(context, "watermark_business_evidence", "APPLIED", lastValue = "media=$mediaId;reason=$reason")
        return requeueNearbyReceiptAssociationsForEvidence(mediaId, onlyUnlinkedReceipts = false, scheduleWorker = true)
    }

    /** Removes watermark evidence that neither the user nor cloud AI confirmed. */
    suspend fun discardUnverifiedWatermarkEvidence(mediaId: Long): Int = watermarkEvidenceDao.deleteAutomatic(mediaId)

    /**
     * After cloud vision labelled a photo with something new, receipts taken near it that have no
     * confirmed link get their association run again. Returns how many were requeued.
     */
    suspend fun stageNearbyReceiptAssociationsAfterCloudVision(
        mediaId: Long,
        cloudVisionUsed: Boolean,
        localVisualLabels: String,
    ): Int {
        val after = documentAnalysisDao.get(mediaId)?.localVisualLabels.orEmpty()
        val activeReceiptSource = receiptDao.getBySourceMediaId(mediaId)
            ?.let { it.reviewState != ReviewState.NOT_RECEIPT } == true
        if (!CloudVisionAssociationWakePolicy.shouldWake(cloudVisionUsed, activeReceiptSource, localVisualLabels, after)) return 0
        return requeueNearbyReceiptAssociationsForEvidence(mediaId, onlyUnlinkedReceipts = true, scheduleWorker = true)
    }

    /**
     * Brings the receipt backed by the media in line with its classification: a receipt whose
     * media is no longer a likely receipt is marked NOT_RECEIPT (a completed one stays), and one
     * marked NOT_RECEIPT whose media is a likely receipt again returns to confirmation. Returns
     * whether the receipt changed.
     */
    suspend fun reconcileReceiptEligibility(mediaId: Long, reason: String): Boolean {
        val receipt = receiptDao.getBySourceMediaId(mediaId) ?: return false
        val media = mediaDao.getById(mediaId) ?: return false
        val now = System.currentTimeMillis()
        val eligible = !media.isDeleted && media.candidateState == CandidateState.LIKELY_RECEIPT
        val next = when {
            !eligible && receipt.reviewState !in setOf(ReviewState.COMPLETED, ReviewState.NOT_RECEIPT) -> ReviewState.NOT_RECEIPT
            eligible && receipt.reviewState == ReviewState.NOT_RECEIPT -> ReviewState.NEEDS_CONFIRMATION
            else -> return false
        }
        receiptDao.updateReviewState(receipt.id, next, now)
        if (next == ReviewState.NOT_RECEIPT) {
            taskDao.finishActiveForMediaTypes(mediaId, listOf(TaskType.ASSOCIATE), reason, now)
        } else {
            taskDao.requeue(mediaId, TaskType.ASSOCIATE, 60, now)
        }
        RuntimeMetrics.record(context, "receipt_eligibility", reason, lastValue = "media=$mediaId;state=${next.name}")
        return true
    }

    /**
     * Checks what a receipt made by earlier rules really is, from the given text or the text
     * stored with it. Without text it asks for extraction, or, once extraction was allowed, leaves
     * the receipt for manual review. Bills and quotes stop being receipts.
     */
    suspend fun auditLegacyReceiptSemanticType(
        mediaId: Long,
        text: String? = null,
        allowExtract: Boolean = false,
    ): ReceiptSemanticAuditOutcome {
        val receipt = receiptDao.getBySourceMediaId(mediaId) ?: return ReceiptSemanticAuditOutcome.SKIPPED
        val analysis = documentAnalysisDao.get(mediaId)
        if (receipt.reviewState == ReviewState.COMPLETED || analysis?.userCorrected == true) {
            return ReceiptSemanticAuditOutcome.SKIPPED
        }
        val now = System.currentTimeMillis()
        val source = text ?: receipt.ocrText.ifBlank { analysis?.extractedText.orEmpty() }
        if (source.isBlank()) {
            if (!allowExtract) return ReceiptSemanticAuditOutcome.NEEDS_EXTRACTION
            documentAnalysisDao.updateManual(mediaId, true, (analysis?.manualReasonMask ?: 0L) or 4L, now)
            return ReceiptSemanticAuditOutcome.MANUAL_REVIEW
        }
        val materialType = when (AccountingDocumentEvidenceAnalyzer.analyze(source).semanticType) {
            DocumentType.RECEIPT -> return ReceiptSemanticAuditOutcome.RECEIPT
            DocumentType.BILL, DocumentType.INVOICE, DocumentType.UTILITY_BILL -> MaterialType.BILL
            DocumentType.QUOTE -> MaterialType.QUOTE
            else -> null
        }
        if (materialType == null) {
            documentAnalysisDao.updateManual(mediaId, true, (analysis?.manualReasonMask ?: 0L) or 4L, now)
            return ReceiptSemanticAuditOutcome.MANUAL_REVIEW
        }
        receiptDao.updateReviewState(receipt.id, ReviewState.NOT_RECEIPT, now)
        mediaDao.getById(mediaId)?.let { media ->
            saveRecognizedMaterialFields(mediaId, materialType, OcrParser.parse(source, media.sourceCreatedAt, media.displayName))
        }
        return if (materialType == MaterialType.BILL) ReceiptSemanticAuditOutcome.BILL else ReceiptSemanticAuditOutcome.QUOTE
    }

    /** Detaches duplicate copies that are hidden behind their survivor. */
    suspend fun detachHiddenMedia(mediaIds: List<Long>): Int = detachHiddenMediaRows(mediaIds, System.currentTimeMillis())

    /**
     * A hidden copy backs no receipt and no machine-made link, and its queued work ends: its
     * receipt (unless completed) and that receipt's links are removed. Returns how many copies.
     */
    suspend fun detachHiddenMediaRows(hiddenIds: Collection<Long>, now: Long): Int {
        hiddenIds.forEach { mediaId ->
            receiptDao.getBySourceMediaId(mediaId)
                ?.takeIf { it.reviewState != ReviewState.COMPLETED }
                ?.let { receipt ->
                    associationDao.deleteAllForReceipt(receipt.id)
                    receiptDao.deleteBySourceMediaId(mediaId)
                }
            associationDao.deleteMachineLinksByMediaId(mediaId)
            taskDao.finishActiveForMediaTypes(
                mediaId,
                listOf(TaskType.OCR, TaskType.DOCUMENT_PARSE, TaskType.ASSOCIATE, TaskType.ACCOUNT_MAP, TaskType.CLOUD_AI, TaskType.HISTORICAL_CLOUD_AI),
                "hidden_duplicate",
                now,
            )
        }
        return hiddenIds.size
    }

    /**
     * Copies the material attributes of a duplicate group's survivor (KEEP, else PREFERRED) to the
     * other members, so a hidden copy shows what its survivor shows.
     */
    suspend fun syncDerivedDuplicateMaterialAttributes(mediaId: Long): Int {
        val imageKey = imageAnalysisDao.get(mediaId)?.duplicateGroupKey.orEmpty()
        val members: List<Pair<Long, DuplicateState>> = if (imageKey.isNotBlank()) {
            imageAnalysisDao.groupMembers(imageKey).map { it.mediaId to it.duplicateState }
        } else {
            val fileKey = fileDuplicateDao.get(mediaId)?.duplicateGroupKey.orEmpty()
            if (fileKey.isBlank()) return 0
            fileDuplicateDao.groupMembers(fileKey).map { it.mediaId to it.duplicateState }
        }
        val survivor = members.firstOrNull { it.second == DuplicateState.KEEP }
            ?: members.firstOrNull { it.second == DuplicateState.PREFERRED }
            ?: return 0
        val source = materialAttributeDao.get(survivor.first) ?: return 0
        val now = System.currentTimeMillis()
        var changed = 0
        members.filter { it.first != survivor.first }.forEach { (memberId, _) ->
            val derived = source.copy(mediaId = memberId, updatedAt = now)
            if (materialAttributeDao.get(memberId)?.copy(updatedAt = now) != derived) {
                materialAttributeDao.upsert(derived)
                changed += 1
            }
        }
        return changed
    }

    /**
     * Reads the image's EXIF (capture time, GPS, camera) into its file metadata. Without force an
     * image whose capture time is already known is not read again. Returns whether the row changed.
     */
    suspend fun refreshImageExifMetadata(mediaId: Long, force: Boolean): Boolean {
        val media = mediaDao.getById(mediaId) ?: return false
        if (media.kind != MediaKind.IMAGE && media.kind != MediaKind.RECEIPT) return false
        val current = fileMetadataDao.get(mediaId)
        if (!force && (current?.exifTakenAt ?: 0L) > 0L) return false
        val exif = ImageExifMetadataExtractor(context).extract(media.uri)
        val base = current ?: FileMetadataEntity(
            mediaId = mediaId,
            extension = media.displayName.substringAfterLast('.', "").lowercase(),
            detectedMimeType = media.mimeType,
            sizeBytes = media.sizeBytes,
            createdAt = media.sourceCreatedAt,
            modifiedAt = 0L,
        )
        val hasTime = exif.takenAt > 0L
        val hasPlace = exif.latitude != null && exif.longitude != null
        val updated = base.copy(
            exifTakenAt = if (hasTime) exif.takenAt else base.exifTakenAt,
            captureTimeSource = if (hasTime) exif.captureTimeSource else base.captureTimeSource,
            exifLatitude = if (hasPlace) exif.latitude else base.exifLatitude,
            exifLongitude = if (hasPlace) exif.longitude else base.exifLongitude,
            geoSource = if (hasPlace) exif.geoSource else base.geoSource,
            exifMake = exif.make.ifBlank { base.exifMake },
            exifModel = exif.model.ifBlank { base.exifModel },
        )
        if (current != null && updated == current) return false
        fileMetadataDao.upsert(updated.copy(updatedAt = System.currentTimeMillis()))
        return true
    }

    suspend fun refreshMediaExifDate(mediaId: Long): Boolean = refreshImageExifMetadata(mediaId, force = false)

    /**
     * One batch of the EXIF backfill over imported images without a capture time. Once a pass
     * reaches the end, the backfill version is stored and later calls report complete at once.
     */
    suspend fun backfillImageExifMetadataIfNeeded(batchSize: Int): ExifBackfillBatchResult {
        if (preferences.exifMetadataBackfillVersion.first() >= EXIF_BACKFILL_VERSION) {
            return ExifBackfillBatchResult(0, 0, complete = true, blockedByPermission = false)
        }
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return ExifBackfillBatchResult(0, 0, complete = false, blockedByPermission = true)
        }
        val ids = mediaDao.importedImageIdsForExifBackfill(exifBackfillCursor, batchSize)
        var changed = 0
        ids.forEach { id -> if (runCatching { refreshImageExifMetadata(id, force = true) }.getOrDefault(false)) changed += 1 }
        val complete = ids.size < batchSize
        exifBackfillCursor = if (complete) 0L else ids.last()
        if (complete) preferences.setExifMetadataBackfillVersion(EXIF_BACKFILL_VERSION)
        return ExifBackfillBatchResult(ids.size, changed, complete, blockedByPermission = false)
    }

    /** Drops pipeline state of media that is gone and closes out old analysis revisions. */
    suspend fun prunePipelineState(): Int {
        val now = System.currentTimeMillis()
        return pipelineStateDao.pruneOrphans() +
            analysisRevisionDao.failStalePending(now - 6L * 60 * 60 * 1000) +
            analysisRevisionDao.pruneHistory(now - 14L * 24 * 60 * 60 * 1000)
    }

    /**
     * Makes sure a media recognized as a receipt has its receipt, parsing the text stored with
     * it. Returns the receipt id, null when there is no text to build one from.
     */
    suspend fun ensureRecognizedReceiptRecord(mediaId: Long): Long? {
        receiptDao.getBySourceMediaId(mediaId)?.let { return it.id }
        val media = mediaDao.getById(mediaId)?.takeIf { !it.isDeleted && it.isImported } ?: return null
        val text = documentAnalysisDao.get(mediaId)?.extractedText.orEmpty()
        if (text.isBlank()) return null
        return saveOcrResult(media, OcrParser.parse(text, media.sourceCreatedAt, media.displayName).copy(isReceipt = true))
    }

    // ---- Receipts, materials, associations and the projects/customers directory ----

    /** The currency of the selected region; totals and directory sums are read in it. */
    val selectedCurrency: Flow<String> get() = SelectedCurrencyFlow(LocaleSettingsFlow(preferences.settings))

    fun totalExpense(): Flow<Long> = selectedCurrency.flatMapLatest(TotalExpenseQuery(receiptDao))

    fun totalRecognizedExpense(): Flow<Long> = selectedCurrency.flatMapLatest(TotalRecognizedExpenseQuery(receiptDao))

    /** Completed spending per accounting category in the selected currency, largest first. */
    fun expenseSubjects(limit: Int): Flow<List<ExpenseSubjectRow>> = AggregateExpenseSubjectsMapFlow(
        selectedCurrency.flatMapLatest { currency ->
            database.invalidationTracker.createFlow("receipt").map {
                database.openHelper.readableDatabase.query(
                    "SELECT subject, SUM(amountMinor) FROM receipt WHERE currency = ? AND reviewState = 'COMPLETED' GROUP BY subject",
                    arrayOf(currency)
                ).use { c -> buildList { while (c.moveToNext()) add(ExpenseSubjectRow(subject = c.getString(0), totalMinor = c.getLong(1))) } }
            }.flowOn(Dispatchers.IO)
        },
        limit
    )

    fun projectSummaries(): Flow<List<ProjectCustomerSummary>> = selectedCurrency.flatMapLatest(ProjectSummariesFunction(customOptionDao))

    fun customerSummaries(): Flow<List<ProjectCustomerSummary>> = selectedCurrency.flatMapLatest(EzLedgerRepositoryCustomerSummaries(customOptionDao))

    suspend fun addCustomOption(type: String, value: String): Long =
        customOptionDao.insert(CustomOptionEntity(optionType = type.uppercase(Locale.ROOT), value = value.trim(), createdAt = System.currentTimeMillis()))

    suspend fun deleteCustomOption(type: String, id: Long, value: String) =
        deleteCustomOptionAndReferences(type.uppercase(Locale.ROOT), id, System.currentTimeMillis(), value)

    /** Adds (null id) or renames a project or customer, carrying the new name into the receipts that use the old one. */
    suspend fun saveDirectoryEntry(type: String, id: Long?, previousName: String, name: String, startDate: Long, endDate: Long, advisorName: String) {
        val normalizedType = type.uppercase(Locale.ROOT)
        val now = System.currentTimeMillis()
        val optionId = if (id == null) {
            addCustomOption(normalizedType, name)
        } else {
            if (name.trim() != previousName) {
                customOptionDao.rename(id, name.trim())
                if (normalizedType == "PROJECT") customOptionDao.renameProjectReferences(previousName, name.trim(), now)
                if (normalizedType == "CUSTOMER") customOptionDao.renameCustomerReferences(previousName, name.trim(), now)
            }
            id
        }
        require(optionId > 0) { I18n.t("error.update_failed") }
        val current = journalDao.getDirectoryMetadata(optionId)
        journalDao.upsertDirectoryMetadata(
            DirectoryMetadataEntity(
                optionId = optionId,
                optionType = normalizedType,
                recordUid = current?.recordUid ?: UUID.randomUUID().toString(),
                startDate = startDate,
                endDate = endDate,
                advisor = advisorName.trim(),
                createdAt = current?.createdAt ?: now,
                updatedAt = now
            )
        )
    }

    /** The user's override first, then the document type, the receipt, the image category and the file kind. */
    suspend fun resolveMaterialType(mediaId: Long): MaterialType {
        val media = mediaDao.getById(mediaId) ?: return MaterialType.OTHER
        materialAttributeDao.get(mediaId)?.materialTypeOverride
            ?.let { override -> MaterialType.entries.firstOrNull { it.name == override } }?.let { return it }
        when (documentAnalysisDao.get(mediaId)?.documentType?.name) {
            "BILL", "UTILITY_BILL", "CREDIT_CARD_STATEMENT" -> return MaterialType.BILL
            "QUOTE" -> return MaterialType.QUOTE
            "RECEIPT", "INVOICE" -> return MaterialType.RECEIPT
        }
        if (receiptDao.getBySourceMediaId(mediaId)?.takeIf { it.reviewState != ReviewState.NOT_RECEIPT } != null) return MaterialType.RECEIPT
        return when (media.kind) {
            MediaKind.IMAGE, MediaKind.RECEIPT ->
                if (imageAnalysisDao.get(mediaId)?.imageCategory == ImageCategory.SCREENSHOT) MaterialType.SCREENSHOT else MaterialType.PHOTO
            MediaKind.VIDEO -> MaterialType.VIDEO
            MediaKind.PDF -> MaterialType.PDF
            MediaKind.WORD -> MaterialType.WORD
            MediaKind.EXCEL -> MaterialType.EXCEL
            else -> MaterialType.OTHER
        }
    }

    suspend fun resolvedMaterialAddress(mediaId: Long): String = JournalLocationWeather.fullAddress(
        watermarkEvidenceDao.get(mediaId)?.resolvedLocation?.takeIf { it.isNotBlank() }
            ?: database.pipelineStateDao().get(mediaId)?.let { state ->
                listOf(state.geoAddress, state.ocrAddress, state.geoCity).firstOrNull { it.isNotBlank() }
            }
    )

    /** The user's type choice: it overrides every classifier, and a receipt keeps its row only while it is a receipt. */
    suspend fun forceAsMaterialType(mediaId: Long, type: MaterialType) {
        val media = mediaDao.getById(mediaId) ?: return
        val now = System.currentTimeMillis()
        materialAttributeDao.upsert(
            (materialAttributeDao.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId, updatedAt = now))
                .copy(materialTypeOverride = type.name, manualReviewedAt = now, updatedAt = now)
        )
        if (type == MaterialType.RECEIPT) {
            if (media.kind == MediaKind.IMAGE) mediaDao.forceReceiptManual(mediaId)
            receiptDao.getBySourceMediaId(mediaId)?.takeIf { it.reviewState == ReviewState.NOT_RECEIPT }
                ?.let { receiptDao.updateReviewState(it.id, ReviewState.NEEDS_CONFIRMATION, now) }
            ensureReceiptDetailProjection(mediaId)
            return
        }
        if (media.kind == MediaKind.RECEIPT) mediaDao.convertReceiptToImage(mediaId)
        if (type !in setOf(MaterialType.BILL, MaterialType.ORDER, MaterialType.QUOTE)) forceAsOrdinaryBlock(media, mediaId, now)
        receiptDao.getBySourceMediaId(mediaId)?.let { receiptDao.updateReviewState(it.id, ReviewState.NOT_RECEIPT, now) }
    }

    suspend fun updateMediaMaterialType(mediaId: Long, type: MaterialType) = forceAsMaterialType(mediaId, type)

    suspend fun updateMaterial(
        mediaId: Long, amountMinor: Long, currency: String, materialType: MaterialType, categoryCodes: Set<String>, project: String,
        seller: String, payee: String, contactValues: Set<String>, documentDate: Long, fileName: String, note: String
    ) = saveMaterialAttributes(
        mediaId, materialType, amountMinor, currency, categoryCodes.toList(), project, seller, payee, contactValues.toList(), documentDate, fileName, note
    )

    suspend fun saveMaterialAttributes(
        mediaId: Long, type: MaterialType, amountMinor: Long, currency: String, categories: List<String>, project: String,
        seller: String, payee: String, contacts: List<String>, documentDate: Long, fileName: String, note: String
    ) {
        if (resolveMaterialType(mediaId) != type) forceAsMaterialType(mediaId, type)
        val now = System.currentTimeMillis()
        materialAttributeDao.upsert(
            (materialAttributeDao.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId, updatedAt = now)).copy(
                amountMinor = amountMinor,
                currency = currency,
                categoryCode = categories.joinToString(","),
                project = project.trim(),
                seller = seller.trim(),
                payee = payee.trim(),
                contacts = contacts.joinToString(","),
                documentDate = documentDate,
                fileNameOverride = fileName.trim(),
                note = note,
                manualReviewedAt = now,
                updatedAt = now
            )
        )
    }

    /** A null amount or merchant keeps the stored one. */
    suspend fun updateMaterialInline(mediaId: Long, amountMinor: Long?, merchant: String?) {
        val now = System.currentTimeMillis()
        val current = materialAttributeDao.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId, updatedAt = now)
        materialAttributeDao.upsert(
            current.copy(amountMinor = amountMinor ?: current.amountMinor, seller = merchant?.trim() ?: current.seller, updatedAt = now)
        )
        writeSql(
            "UPDATE receipt SET amountMinor = COALESCE(?, amountMinor), vendor = COALESCE(?, vendor), updatedAt = ? WHERE sourceMediaId = ?",
            amountMinor, merchant?.trim(), now, mediaId
        )
    }

    suspend fun updateReceiptCard(receiptId: Long, date: Long, amount: Long) =
        writeSql("UPDATE receipt SET receiptDate = ?, amountMinor = ?, updatedAt = ? WHERE id = ?", date, amount, System.currentTimeMillis(), receiptId)

    suspend fun updateReceiptExtendedFields(
        receiptId: Long, date: Long, merchant: String, amount: Long, currency: String, subject: String, tax: Long?, subtotal: Long?,
        paymentMethod: String, paymentReference: String, invoiceNumber: String
    ) {
        val before = receiptById(receiptId) ?: return
        val now = System.currentTimeMillis()
        writeSql(
            "UPDATE receipt SET receiptDate = ?, vendor = ?, amountMinor = ?, currency = ?, subject = ?, taxMinor = ?, subtotalMinor = ?, " +
                "paymentMethod = ?, cardLast4 = ?, invoiceNumber = ?, updatedAt = ? WHERE id = ?",
            date, merchant.trim(), amount, currency, BusinessText.subjectCode(subject), tax, subtotal,
            paymentMethod, paymentReference, invoiceNumber.trim(), now, receiptId
        )
        if (!before.currency.equals(currency, ignoreCase = true)) {
            expenseAssociationDao.syncReceiptCurrency(receiptId, before.currency, currency, now)
        }
    }

    /** keepNew keeps this image and hides the rest of its group; otherwise this one is hidden and the group's best member kept. */
    suspend fun resolveDuplicate(mediaId: Long, keepNew: Boolean) {
        val row = imageAnalysisDao.get(mediaId) ?: return
        val now = System.currentTimeMillis()
        val key = row.duplicateGroupKey
        if (keepNew) {
            imageAnalysisDao.updateDuplicateState(mediaId, DuplicateState.KEEP, now)
            if (key.isNotBlank()) imageAnalysisDao.updateOtherGroupMembers(key, mediaId, DuplicateState.DISCARDED, now)
            return
        }
        imageAnalysisDao.updateDuplicateState(mediaId, DuplicateState.DISCARDED, now)
        if (key.isBlank()) return
        imageAnalysisDao.groupMembers(key).filter { it.mediaId != mediaId && it.duplicateState != DuplicateState.DISCARDED }
            .sortedWith(ResolveDuplicateThenBy(ResolveDuplicateStateComparator())).firstOrNull()
            ?.let { imageAnalysisDao.updateDuplicateState(it.mediaId, DuplicateState.KEEP, now) }
    }

    /** The same choice for files other than images, over the exact-file duplicate groups. */
    suspend fun resolveFileDuplicate(mediaId: Long, keepNew: Boolean) {
        val row = fileDuplicateDao.get(mediaId) ?: return
        val now = System.currentTimeMillis()
        val others = if (row.duplicateGroupKey.isBlank()) emptyList() else fileDuplicateDao.groupMembers(row.duplicateGroupKey).filter { it.mediaId != mediaId }
        fileDuplicateDao.updateState(mediaId, if (keepNew) DuplicateState.KEEP else DuplicateState.DISCARDED, now)
        if (keepNew) {
            others.forEach { fileDuplicateDao.updateState(it.mediaId, DuplicateState.DISCARDED, now) }
        } else {
            others.filter { it.duplicateState != DuplicateState.DISCARDED }
                .sortedWith(ResolveFileDuplicateThenBy(ResolveFileDuplicateStateComparator())).firstOrNull()
                ?.let { fileDuplicateDao.updateState(it.mediaId, DuplicateState.KEEP, now) }
        }
    }

    suspend fun removeAssociation(receiptId: Long, mediaId: Long) {
        associationDao.deleteOne(receiptId, mediaId)
        expenseAssociationDao.deleteCaption(receiptId, mediaId)
    }

    /** Replaces the receipt's confirmed links with the user's selection; returns how many were linked. */
    suspend fun replaceSelectedObjects(receiptId: Long, mediaIds: Set<Long>): Int {
        val safeIds = validatedFinalAssociationIds(receiptId, mediaIds)
        require(mediaIds.isEmpty() || safeIds.isNotEmpty()) { I18n.t("error.hidden_material") }
        val now = System.currentTimeMillis()
        associationDao.deleteForReceipt(receiptId, AssociationStatus.CONFIRMED)
        associationDao.upsertAll(safeIds.map { mediaId ->
            FileAssociationEntity(
                receiptId = receiptId,
                mediaId = mediaId,
                status = AssociationStatus.CONFIRMED,
                score = 100,
                reason = "USER_SELECTED_OBJECT",
                createdAt = now,
                updatedAt = now,
                confirmedBy = "USER",
                createdBy = "USER"
            )
        })
        expenseAssociationDao.deleteMissingCaptions(receiptId, safeIds)
        return safeIds.size
    }

    /** Points the receipt at another picture and sends it back through OCR. */
    suspend fun replaceReceiptSource(receiptId: Long, uri: Uri) {
        val receipt = receiptById(receiptId) ?: return
        val resolver = context.contentResolver
        val (name, size) = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0).orEmpty() to c.getLong(1) else null
        } ?: ("" to 0L)
        val now = System.currentTimeMillis()
        mediaDao.replaceSource(
            receipt.sourceMediaId, uri.toString(), uri.toString(), name.ifBlank { uri.lastPathSegment.orEmpty() },
            resolver.getType(uri) ?: "image/*", size, now
        )
        mediaDao.updateOcrState(receipt.sourceMediaId, OcrState.PENDING)
        taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = receipt.sourceMediaId, taskType = TaskType.OCR, priority = 90, createdAt = now, updatedAt = now)))
        WorkScheduler.enqueueOcr(context)
    }

    suspend fun saveExpenseAssociationDraft(receiptId: Long, draft: ExpenseAssociationDraft, captions: Map<Long, String>) {
        val now = System.currentTimeMillis()
        expenseAssociationDao.upsert(
            ExpenseAssociationEntity(
                receiptId = receiptId,
                associationNumber = draft.associationNumber,
                purchaseHandler = draft.purchaseHandler,
                purchaseAddress = draft.purchaseAddress,
                salesHandler = draft.salesHandler,
                merchant = draft.merchant,
                project = draft.project,
                customer = draft.customer,
                warranty = draft.warranty,
                userDepartment = draft.userDepartment,
                useAddress = draft.useAddress,
                productDetails = draft.productDetails,
                paymentCurrency = draft.paymentCurrency,
                paymentMethod = draft.paymentMethod,
                remarks = draft.remarks,
                updatedAt = now
            )
        )
        journalDao.getReceiptContext(receiptId)?.let { journalDao.upsertReceiptContext(it.copy(activityContent = draft.activityContent)) }
        expenseAssociationDao.upsertCaptions(captions.map { (mediaId, caption) -> AssociationCaptionEntity(receiptId, mediaId, caption.trim(), now) })
        expenseAssociationDao.deleteMissingCaptions(receiptId, captions.keys.toList())
    }

    /**
     * The ids that may be linked to the receipt: media of this library that are not deleted, not hidden
     * as a duplicate, not the receipt's own picture and not the source of another receipt.
     */
    suspend fun validatedFinalAssociationIds(receiptId: Long, mediaIds: Set<Long>): List<Long> {
        val receipt = receiptById(receiptId) ?: return emptyList()
        val hidden = setOf(DuplicateState.PENDING_REVIEW, DuplicateState.DISCARDED)
        return mediaIds.filter { mediaId ->
            mediaId != receipt.sourceMediaId &&
                mediaDao.getById(mediaId)?.takeIf { !it.isDeleted } != null &&
                receiptDao.getBySourceMediaId(mediaId) == null &&
                imageAnalysisDao.get(mediaId)?.duplicateState !in hidden &&
                fileDuplicateDao.get(mediaId)?.duplicateState !in hidden
        }
    }

    suspend fun expireNewReceiptBadges(now: Long) = receiptDao.clearAllActiveNewBadges(now)

    /** The receipt row behind a receipt-type material, made from its attributes when it has none yet. */
    suspend fun ensureReceiptDetailProjection(mediaId: Long): Long? {
        receiptDao.getBySourceMediaId(mediaId)?.let { return it.id }
        if (resolveMaterialType(mediaId) != MaterialType.RECEIPT) return null
        val media = mediaDao.getById(mediaId) ?: return null
        val attributes = materialAttributeDao.get(mediaId)
        val now = System.currentTimeMillis()
        receiptDao.insert(
            ReceiptEntity(
                sourceMediaId = mediaId,
                receiptNumber = "",
                receiptDate = attributes?.documentDate?.takeIf { it > 0 } ?: media.sourceCreatedAt,
                vendor = attributes?.seller.orEmpty(),
                amountMinor = attributes?.amountMinor ?: 0L,
                currency = attributes?.currency.orEmpty(),
                createdAt = now,
                updatedAt = now
            )
        )
        return receiptDao.getBySourceMediaId(mediaId)?.id
    }

    /** Sends the selected pictures without a receipt to OCR as receipt candidates; returns how many went. */
    suspend fun generateReceiptCandidatesFromImportQueue(ids: Set<Long>): Int {
        val now = System.currentTimeMillis()
        val queued = ids.filter { id ->
            mediaDao.getById(id)?.takeIf { !it.isDeleted && (it.kind == MediaKind.IMAGE || it.kind == MediaKind.RECEIPT) } != null &&
                receiptDao.getBySourceMediaId(id) == null
        }
        queued.forEach { id ->
            mediaDao.forceReceipt(id)
            mediaDao.updateOcrState(id, OcrState.PENDING)
        }
        taskDao.enqueue(queued.map { ProcessingTaskEntity(mediaId = it, taskType = TaskType.OCR, priority = 90, createdAt = now, updatedAt = now) })
        if (queued.isNotEmpty()) WorkScheduler.enqueueOcr(context)
        return queued.size
    }

    suspend fun mediaForPreview(mediaId: Long): MediaFileEntity? = mediaDao.getById(mediaId)?.takeUnless { it.isDeleted }

    /**
     * Reads dates (yyyy-MM-dd), an amount or amount range and leaves the rest as the vendor. Example:
     * "Cafe 10-20" gives vendor Cafe, amounts 10 to 20.
     */
    fun parseReceiptSearchLocally(query: String): ReceiptSearchCriteria {
        var rest = query
        val dates = Regex("""(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})""").findAll(rest).map { m ->
            val (y, mo, d) = m.destructured
            "%s-%02d-%02d".format(Locale.ROOT, y, mo.toInt(), d.toInt())
        }.toList()
        rest = Regex("""\d{4}[-/.]\d{1,2}[-/.]\d{1,2}""").replace(rest, " ")
        val number = """(\d+(?:\.\d+)?)"""
        var minAmount: Double? = null
        var maxAmount: Double? = null
        Regex("""$number\s*(?:-|~|to|到|至)\s*$number""", RegexOption.IGNORE_CASE).find(rest)?.let { m ->
            minAmount = m.groupValues[1].toDouble(); maxAmount = m.groupValues[2].toDouble(); rest = rest.replace(m.value, " ")
        }
        Regex("""(?:>|over|above|more than|超过|大于)\s*$number""", RegexOption.IGNORE_CASE).find(rest)?.let { m ->
            minAmount = m.groupValues[1].toDouble(); rest = rest.replace(m.value, " ")
        }
        Regex("""(?:<|under|below|less than|低于|小于)\s*$number""", RegexOption.IGNORE_CASE).find(rest)?.let { m ->
            maxAmount = m.groupValues[1].toDouble(); rest = rest.replace(m.value, " ")
        }
        if (minAmount == null && maxAmount == null) {
            Regex("""(?<![\w.])$number(?![\w.])""").find(rest)?.let { m ->
                minAmount = m.groupValues[1].toDouble(); maxAmount = minAmount; rest = rest.replace(m.value, " ")
            }
        }
        val vendor = rest.replace(Regex("""[$¥€£]"""), " ").trim().replace(Regex("""\s+"""), " ")
        return ReceiptSearchCriteria(
            rawQuery = query,
            vendor = vendor,
            keywords = vendor,
            fromDateIso = dates.firstOrNull().orEmpty(),
            toDateIso = dates.lastOrNull().orEmpty(),
            minAmount = minAmount,
            maxAmount = maxAmount,
            source = "LOCAL"
        )
    }

    /**
     * One page of the receipt list, newest first: filter ALL (NOT_RECEIPT rows left out), NEEDS_CONFIRMATION or CONFIRMED,
     * narrowed by the search criteria (vendor and keywords, yyyy-MM-dd dates in the user's zone, major-unit amounts).
     */
    suspend fun receiptListRows(filter: String, criteria: ReceiptSearchCriteria?, page: Int, pageSize: Int): List<ReceiptListRow> {
        val where = mutableListOf("m.isDeleted = 0")
        val args = mutableListOf<Any>()
        if (filter != "ALL") { where += "r.reviewState = ?"; args += filter } else { where += "r.reviewState != ?"; args += ReviewState.NOT_RECEIPT.name }
        criteria?.vendor?.takeIf { it.isNotBlank() }?.let { where += "r.vendor LIKE ?"; args += "%$it%" }
        criteria?.keywords?.takeIf { it.isNotBlank() }?.let { where += "(r.vendor LIKE ? OR r.ocrText LIKE ?)"; args += "%$it%"; args += "%$it%" }
        val day = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone(I18n.localeSettings().timeZoneId) }
        criteria?.fromDateIso?.let { runCatching { day.parse(it.take(10)) }.getOrNull() }?.let { where += "r.receiptDate >= ?"; args += it.time }
        criteria?.toDateIso?.let { runCatching { day.parse(it.take(10)) }.getOrNull() }?.let { where += "r.receiptDate < ?"; args += it.time + 86_400_000L }
        criteria?.minAmount?.let { where += "r.amountMinor >= ?"; args += Math.round(it * 100) }
        criteria?.maxAmount?.let { where += "r.amountMinor <= ?"; args += Math.round(it * 100) }
        args += pageSize; args += (page - 1).coerceAtLeast(0) * pageSize
        val ids = withContext(Dispatchers.IO) {
            database.openHelper.readableDatabase.query(
                "SELECT r.id FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId WHERE ${where.joinToString(" AND ")} " +
                    "ORDER BY r.receiptDate DESC, r.id DESC LIMIT ? OFFSET ?", args.toTypedArray()
            ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        }
        return ids.mapNotNull { receiptListRow(it) }
    }

    suspend fun receiptListRow(receiptId: Long): ReceiptListRow? {
        val receipt = receiptById(receiptId) ?: return null
        val media = mediaDao.getById(receipt.sourceMediaId) ?: return null
        return ReceiptListRow(receipt, media, associationDao.confirmedCount(receiptId))
    }

    /** Files the user may link to the receipt by hand: imported, not receipts themselves, nearest the receipt's date first. */
    suspend fun manualAssociationCandidates(receiptId: Long, limit: Int = 120): List<MediaFileEntity> {
        val receipt = receiptById(receiptId) ?: return emptyList()
        val ids = withContext(Dispatchers.IO) {
            database.openHelper.readableDatabase.query(
                "SELECT m.id FROM media_file m WHERE m.isDeleted = 0 AND m.isImported = 1 AND m.id != ? " +
                    "AND m.id NOT IN (SELECT sourceMediaId FROM receipt) ORDER BY ABS(m.sourceCreatedAt - ?) ASC LIMIT ?",
                arrayOf<Any>(receipt.sourceMediaId, receipt.receiptDate, limit)
            ).use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }
        }
        return ids.mapNotNull { mediaDao.getById(it) }
    }

    private suspend fun writeSql(sql: String, vararg args: Any?) = withContext(Dispatchers.IO) {
        database.openHelper.writableDatabase.execSQL(sql, args)
        database.invalidationTracker.refreshAsync()
    }

    private suspend fun receiptById(receiptId: Long): ReceiptEntity? {
        val sourceMediaId = withContext(Dispatchers.IO) {
            database.openHelper.readableDatabase.query("SELECT sourceMediaId FROM receipt WHERE id = ?", arrayOf(receiptId))
                .use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        } ?: return null
        return receiptDao.getBySourceMediaId(sourceMediaId)
    }

    // ---- Journals ----

    /** Month snapshots in insertion order, so the oldest are dropped first (JournalMonthFlow). */
    val journalMonthSnapshotCache: MutableMap<String, List<JournalDaySummary>> =
        Collections.synchronizedMap(LinkedHashMap())
    val journalDetailSnapshotCache: MutableMap<String, JournalDetailData> = ConcurrentHashMap()
    private val journalTimelineCache = ConcurrentHashMap<String, List<JournalSourceRow>>()

    fun journalMonthSnapshotKey(start: Long, journalType: String): String = "$journalType:$start"

    fun journalCacheKey(date: Long, journalType: String): String = "$journalType:$date"

    fun cacheJournalTimeline(date: Long, journalType: String, rows: List<JournalSourceRow>) {
        journalTimelineCache[journalCacheKey(date, journalType)] = rows
    }

    /** A row without a BUSINESS context belongs to the family journal. */
    fun journalTypeFor(row: JournalSourceRow): String =
        if (row.journalType.equals("BUSINESS", ignoreCase = true)) "BUSINESS" else "FAMILY"

    fun effectiveEventDate(row: JournalSourceRow): Long = JournalTimelineProjection.effectiveTime(row)

    fun startOfLocalDay(at: Long): Long = startOfDay(at)

    fun journalMonth(monthStart: Long, journalType: String): Flow<List<JournalDaySummary>> {
        val monthEnd = Calendar.getInstance().apply { timeInMillis = monthStart; add(Calendar.MONTH, 1) }.timeInMillis
        return JournalMonthFlow(journalDao.observeSourceRowsBetween(monthStart, monthEnd), this, monthStart, journalType)
            .flowOn(Dispatchers.Default)
    }

    fun cachedJournalMonth(monthStart: Long, journalType: String): List<JournalDaySummary> =
        journalMonthSnapshotCache[journalMonthSnapshotKey(monthStart, journalType)].orEmpty()

    /** Counts the day's rows of journalType; receipts count once each, totals are kept per currency. */
    fun summarizeJournalDay(date: Long, journalType: String, rows: List<JournalSourceRow>): JournalDaySummary {
        val items = JournalTimelineProjection.canonicalRows(rows.filter { journalTypeFor(it) == journalType })
        val receipts = items.filter { it.materialType == "RECEIPT" && it.receiptId != null }.distinctBy { it.receiptId }
        val currencyTotals = receipts.filter { (it.amountMinor ?: 0L) != 0L }
            .groupBy { it.currency.orEmpty() }
            .mapValues { (_, group) -> group.sumOf { it.amountMinor ?: 0L } }
        return JournalDaySummary(
            date = date,
            journalType = journalType,
            journalId = items.firstNotNullOfOrNull { it.journalId },
            activityCount = JournalTimelineProjection.eventGroups(items).size,
            totalMinor = currencyTotals.values.sum(),
            currencyTotals = currencyTotals,
            placeCount = JournalTimelineProjection.journalLocationGroups(items).count { it.displayAddress.isNotBlank() },
            phonePhotoCount = items.count { it.materialType == "PHOTO" && it.isJournalPhotoVisible(false) },
            screenshotCount = items.count(JournalTimelineProjection::isScreenshot),
            otherFileCount = items.count { it.materialType !in setOf("RECEIPT", "BILL", "QUOTE", "PHOTO", "SCREENSHOT", "VIDEO") },
            videoCount = items.count { it.kind == MediaKind.VIDEO },
            receiptCount = receipts.size,
            unlinkedCount = receipts.count { it.associationCount == 0 },
        )
    }

    /** The day's rows of journalType, re-emitted on every change of the rows underneath. */
    fun journalDetail(day: Long, journalType: String): Flow<JournalDetailData> {
        val date = startOfLocalDay(day)
        return JournalDetailFlow(this, journalDao.observeSourceRowsBetween(date, nextLocalDay(date)), date, journalType).flowOn(Dispatchers.Default)
    }

    /** Recomputes the per-day caches of both journal types for the days in [start, endExclusive). */
    suspend fun refreshJournalRange(start: Long, endExclusive: Long) {
        val rows = journalDao.getSourceRowsBetween(start, endExclusive)
        rows.map { startOfLocalDay(effectiveEventDate(it)) }.distinct().forEach { date ->
            listOf("FAMILY", "BUSINESS").forEach { type -> JournalDetailFlow(this, flowOf(rows), date, type).first() }
        }
    }

    /** Saves the day's journal record, creating it on first save, and links the day's rows of that type to it. */
    suspend fun saveJournalDetails(day: Long, journalType: String, title: String, participants: String, weatherLocation: String) {
        val date = startOfLocalDay(day)
        val now = System.currentTimeMillis()
        val journalId = ensureJournal(journalType, date, now)
        journalDao.updateJournalDetails(journalType, date, title.trim(), participants.trim(), weatherLocation.trim(), now)
        updateJournalDayContexts(date, journalType, journalType, journalId)
    }

    private suspend fun ensureJournal(journalType: String, date: Long, now: Long): Long =
        journalDao.getJournal(journalType, date)?.id ?: journalDao.upsertJournal(
            JournalRecordEntity(journalUid = "$journalType-$date", journalType = journalType, journalDate = date, title = "", createdAt = now, updatedAt = now)
        )

    /** Moves the day's rows of previousJournalType, and its journal record, to targetType. */
    suspend fun changeJournalType(day: Long, previousJournalType: String, targetType: String) {
        if (previousJournalType == targetType) return
        val date = startOfLocalDay(day)
        database.withTransaction {
            val targetJournalId = journalDao.getJournal(targetType, date)?.id
                ?: journalDao.getJournal(previousJournalType, date)?.let {
                    journalDao.upsertJournal(it.copy(journalUid = "$targetType-$date", journalType = targetType, updatedAt = System.currentTimeMillis()))
                }
            updateJournalDayContexts(date, previousJournalType, targetType, targetJournalId)
        }
    }

    /** Gives the contexts of the day's rows of journalType (created where missing) targetType and journalId. */
    private suspend fun updateJournalDayContexts(date: Long, journalType: String, targetType: String, journalId: Long?) {
        val now = System.currentTimeMillis()
        journalDao.getSourceRowsBetween(date, nextLocalDay(date))
            .filter { journalTypeFor(it) == journalType && startOfLocalDay(effectiveEventDate(it)) == date }
            .forEach { row ->
                val media = journalDao.getMediaContext(row.mediaId) ?: MediaLinkContextEntity(mediaId = row.mediaId, updatedAt = now)
                journalDao.upsertMediaContext(media.copy(journalType = targetType, journalId = journalId, updatedAt = now))
                row.receiptId?.let { receiptId ->
                    val receipt = journalDao.getReceiptContext(receiptId) ?: ReceiptLinkContextEntity(receiptId = receiptId, updatedAt = now)
                    journalDao.upsertReceiptContext(receipt.copy(journalType = targetType, journalId = journalId, updatedAt = now))
                }
            }
    }

    /**
     * Gives imported files and receipts whose context lacks an event or a journal both: the day's
     * journal of the row's type and an event of its own. Returns how many were repaired.
     */
    suspend fun repairMissingJournalContextsBatch(batchSize: Int): Int {
        val mediaIds = journalDao.mediaIdsMissingJournalContext(batchSize).toSet()
        val receiptIds = if (mediaIds.size < batchSize) journalDao.receiptIdsMissingJournalContext(batchSize - mediaIds.size).toSet() else emptySet()
        if (mediaIds.isEmpty() && receiptIds.isEmpty()) return 0
        val now = System.currentTimeMillis()
        var repaired = 0
        for (row in journalDao.getSourceRowsBetween(0L, Long.MAX_VALUE)) {
            val receiptId = row.receiptId?.takeIf { it in receiptIds }
            if (row.mediaId !in mediaIds && receiptId == null) continue
            val at = effectiveEventDate(row)
            val type = journalTypeFor(row)
            val eventId = row.eventId ?: journalDao.getEventByUid("media-${row.mediaId}")?.id ?: journalDao.upsertEvent(
                EventRecordEntity(eventUid = "media-${row.mediaId}", activityContent = "", eventDate = startOfLocalDay(at), eventAt = at, createdAt = now, updatedAt = now)
            )
            // Read again inside the write: a switch of the day's journal type may have changed the context since the rows were read.
            database.withTransaction {
                if (receiptId != null) {
                    val context = journalDao.getReceiptContext(receiptId) ?: ReceiptLinkContextEntity(receiptId = receiptId, journalType = type, updatedAt = now)
                    journalDao.upsertReceiptContext(context.copy(eventId = eventId, journalId = ensureJournal(context.journalType, startOfLocalDay(at), now), updatedAt = now))
                } else {
                    val context = journalDao.getMediaContext(row.mediaId) ?: MediaLinkContextEntity(mediaId = row.mediaId, journalType = type, updatedAt = now)
                    journalDao.upsertMediaContext(context.copy(eventId = eventId, journalId = ensureJournal(context.journalType, startOfLocalDay(at), now), updatedAt = now))
                }
            }
            repaired++
        }
        return repaired
    }

    /** Resolves watermark footer locations that have no resolved location yet; returns how many were stored. */
    suspend fun repairJournalLocationEvidenceBatch(batchSize: Int): Long {
        var repaired = 0L
        for (row in journalDao.getSourceRowsBetween(0L, Long.MAX_VALUE)) {
            if (repaired >= batchSize) break
            val footer = row.watermarkLocationText.orEmpty()
            if (footer.isBlank() || !row.watermarkResolvedLocation.isNullOrBlank()) continue
            val resolved = WatermarkEvidenceResolver.resolveLocation(
                watermark = footer,
                nativeAddresses = listOfNotNull(row.pipelineGeoAddress, row.pipelineGeoCity, row.eventGeoAddress, row.eventGeoCity)
            ).display
            val evidence = watermarkEvidenceDao.get(row.mediaId) ?: continue
            if (resolved.isBlank()) continue
            watermarkEvidenceDao.upsert(evidence.copy(resolvedLocation = resolved, updatedAt = System.currentTimeMillis()))
            repaired++
        }
        return repaired
    }

    /**
     * Puts screenshots that still carry a capture date or an automatic location back to their file
     * date without a location, in their pipeline state and their events. Returns how many were repaired.
     */
    suspend fun repairScreenshotJournalEvidenceBatch(limit: Int): Int {
        val now = System.currentTimeMillis()
        val pipelineStateDao = database.pipelineStateDao()
        val ids = journalDao.screenshotEvidenceRepairIds(limit).distinct()
        ids.forEach { mediaId ->
            val media = mediaDao.getById(mediaId) ?: return@forEach
            val metadata = fileMetadataDao.get(mediaId)
            val state = pipelineStateDao.get(mediaId) ?: PipelineStateEntity(mediaId = mediaId, sourceType = "SCREENSHOT")
            val userLocation = state.locationSource == "USER"
            pipelineStateDao.upsert(
                state.copy(
                    sourceDate = JournalScreenshotPolicy.archiveDate(media.sourceCreatedAt, metadata?.createdAt ?: 0L, metadata?.modifiedAt ?: 0L, media.discoveredAt),
                    sourceDateSource = JournalScreenshotPolicy.TIME_SOURCE,
                    geoCity = if (userLocation) state.geoCity else "",
                    geoAddress = if (userLocation) state.geoAddress else "",
                    ocrAddress = if (userLocation) state.ocrAddress else "",
                    locationSource = if (userLocation) state.locationSource else "NONE",
                    updatedAt = now
                )
            )
            journalDao.sanitizeScreenshotEvents(mediaId, now)
        }
        return ids.size
    }

    /**
     * Gives originals of watermarked copies the copy's footer location as their capture address;
     * returns how many were given one.
     */
    suspend fun repairWatermarkDuplicateCaptureEvidenceBatch(limit: Int): Int {
        val pipelineStateDao = database.pipelineStateDao()
        var repaired = 0
        var after = 0L
        while (repaired < limit) {
            val ids = journalDao.watermarkHiddenOriginalIdsNeedingCaptureAddress(after, limit)
            if (ids.isEmpty()) break
            after = ids.last()
            for (id in ids) {
                val groupKey = imageAnalysisDao.get(id)?.duplicateGroupKey.orEmpty()
                val footer = imageAnalysisDao.groupMembers(groupKey)
                    .filter { it.mediaId != id && it.timestampWatermarkLikely }
                    .firstNotNullOfOrNull { copy ->
                        watermarkEvidenceDao.get(copy.mediaId)?.let { it.resolvedLocation.ifBlank { it.locationText } }?.takeIf(String::isNotBlank)
                    } ?: continue
                val state = pipelineStateDao.get(id) ?: PipelineStateEntity(mediaId = id)
                pipelineStateDao.upsert(
                    state.copy(
                        geoAddress = footer.take(240),
                        locationSource = "WATERMARK_OCR",
                        locationSemantic = "CAPTURE_LOCATION",
                        updatedAt = System.currentTimeMillis()
                    )
                )
                if (++repaired >= limit) break
            }
        }
        return repaired
    }

    /** Merges receipt field dictionary entries that normalise to the same value; returns the rows changed. */
    suspend fun repairReceiptFieldDictionaries(): Int =
        FieldOptionNormalizer.dictionaryTypes.sumOf { customOptionDao.deduplicateType(it) }

    suspend fun repairDocumentArchiveActivities(): Int =
        journalDao.repairUnrecognizedDocumentActivities(JournalTimelineProjection.DOCUMENT_ARCHIVE_EVENT)

    /** Drops orphaned events and automatic screenshot locations; returns the rows changed. */
    suspend fun reconcileJournalProjectionCleanup(): Int =
        journalDao.deleteOrphanGeneratedEvents() + journalDao.clearAutoScreenshotLocations(System.currentTimeMillis())

    /** Asks cloud AI about photos whose journal event is still unrecognized; returns how many were asked about. */
    suspend fun enqueueJournalQualityAiReview(): Int {
        if (!preferences.settings.first().aiSmartRecognitionEnabled) return 0
        var queued = 0
        journalDao.getSourceRowsBetween(0L, Long.MAX_VALUE)
            .filter { it.kind == MediaKind.IMAGE && !JournalTimelineProjection.isScreenshot(it) }
            .filter { JournalTimelineProjection.timelineEvent(it) == JournalTimelineProjection.UNRECOGNIZED_EVENT }
            .forEach { row ->
                val analysis = documentAnalysisDao.get(row.mediaId) ?: return@forEach
                if (analysis.cloudState != CloudAiState.NOT_REQUESTED || analysis.userAiLockMask != 0L) return@forEach
                documentAnalysisDao.markCloudPending(row.mediaId)
                queued++
            }
        return queued
    }

    private companion object {
        const val NEW_MEDIA_TASK_PRIORITY = 50
        const val VISIBLE_TASK_PRIORITY = 100
        val DASHBOARD_TASK_TYPES = listOf(TaskType.CLASSIFY, TaskType.OCR, TaskType.DOCUMENT_PARSE, TaskType.RECEIPT_SEMANTIC_AUDIT, TaskType.ASSOCIATE, TaskType.CLOUD_AI, TaskType.HISTORICAL_CLOUD_AI)
        val DOCUMENT_KINDS = setOf(MediaKind.PDF, MediaKind.WORD, MediaKind.EXCEL, MediaKind.POWERPOINT, MediaKind.DOCUMENT, MediaKind.EMAIL, MediaKind.ARCHIVE)

        // Rule version the classifier writes into media_file.classifierVersion.
        const val CLASSIFIER_RULE_VERSION = 32
        // Receipts made under a lower classifier version predate the bill/quote audit.
        const val RECEIPT_BILL_QUOTE_AUDIT_VERSION = 22
        const val EXIF_BACKFILL_VERSION = 1
    }
}
