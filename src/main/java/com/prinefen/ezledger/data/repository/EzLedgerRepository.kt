package com.prinefen.ezledger.data.repository

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.ScanStatus
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.MediaKindProgress
import com.prinefen.ezledger.data.local.ReceiptStateCount
import com.prinefen.ezledger.data.local.TaskLeaseRef
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.MediaScanCheckpointEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.preferences.UserSettings
import com.prinefen.ezledger.data.scanner.FileTypeClassifier
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.domain.model.DashboardState
import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.work.WorkScheduler
import java.io.File
import java.io.FileNotFoundException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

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

    // ---- end of A/B ----

    // ---- C. Scanning, import and the dashboard ----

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
            .combine(scanDao.observeLatest()) { count, scan -> dashboardSource8(count.firstOrNull() ?: 0, scan) }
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
                dashboardSource9(mediaSummary, receiptSummary, taskSummary, DashboardImageSummary(categories, duplicates, confirmed), pipeline)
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
        for (name in mediaStoreScanner.fullScanCollectionNames()) {
            var checkpoint = mediaScanCheckpointDao.get(generation, name)
                ?: MediaScanCheckpointEntity(generationId = generation, collectionName = name, startedAt = startedAt, updatedAt = startedAt)
            while (!checkpoint.completed) {
                val page = mediaStoreScanner.scanPage(name, roots, checkpoint.lastMediaStoreId)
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
        result += recordScannedMedia(mediaStoreScanner.scanDirectFallback(), sessionId, settings, importAll = false)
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
     * repository schedules the follow-up work itself; callers passing false schedule it after the call.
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

    /** Scans, then imports every recorded file of the requested types. Types without a media kind of their own are images. */
    suspend fun scanAndConfirmImportTypes(types: Set<MaterialType>): Int =
        importKinds(types.map { it.tab.kind ?: MediaKind.IMAGE }.toSet())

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

    private companion object {
        const val NEW_MEDIA_TASK_PRIORITY = 50
        const val VISIBLE_TASK_PRIORITY = 100
        val DASHBOARD_TASK_TYPES = listOf(TaskType.CLASSIFY, TaskType.OCR, TaskType.DOCUMENT_PARSE, TaskType.RECEIPT_SEMANTIC_AUDIT, TaskType.ASSOCIATE, TaskType.CLOUD_AI, TaskType.HISTORICAL_CLOUD_AI)
        val DOCUMENT_KINDS = setOf(MediaKind.PDF, MediaKind.WORD, MediaKind.EXCEL, MediaKind.POWERPOINT, MediaKind.DOCUMENT, MediaKind.EMAIL, MediaKind.ARCHIVE)
    }

    // ---- end of C ----

    // ---- D. Analysis results and the pipeline ----

    // ---- end of D ----

    // ---- E. Receipts, materials, associations and the projects/customers directory ----

    // ---- end of E ----

    // ---- F. Journals ----

    // ---- end of F ----
}
