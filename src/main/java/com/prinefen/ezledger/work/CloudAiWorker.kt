package com.prinefen.ezledger.work

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.CloudAssociationInput
import com.prinefen.ezledger.auth.CloudDocumentRequest
import com.prinefen.ezledger.auth.CloudReceiptFields
import com.prinefen.ezledger.auth.CloudUserLocks
import com.prinefen.ezledger.auth.DocumentAiRuntimeConfig
import com.prinefen.ezledger.auth.WpDocumentAiApi
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.AssociationDao
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.ExpenseAssociationDao
import com.prinefen.ezledger.data.local.dao.FileMetadataDao
import com.prinefen.ezledger.data.local.dao.JournalDao
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.CloudVisionImageEncoder
import com.prinefen.ezledger.ui.AiAnalysisNoticeBus
import com.prinefen.ezledger.auth.CloudAiHttpException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Sends claimed CLOUD_AI tasks to the server's document AI and applies what it answers; the
 * acknowledgements of applied results go out through the AI apply outbox.
 */
class CloudAiWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /** One nearby media item weighed as an association candidate. */
    data class RankedAssociationCandidate(
        val media: MediaFileEntity,
        val rankScore: Int,
        val likelyStandaloneTransaction: Boolean,
        val timestampWatermarkLikely: Boolean,
        val timeDeltaSeconds: Long,
    )

    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val taskDao = database.processingTaskDao()
        val analysisDao = database.documentAnalysisDao()
        val session = repository.authSession.first()
        // Signed out, the server's pre-login broker reviews documents only while imports need no login.
        val preLoginAi = !session.isLoggedIn &&
            runCatching { !WpRuntimeConfigApi.importAuthPolicy().forceUserAuth }.getOrDefault(false)
        val tasks = taskDao.claim(TaskType.CLOUD_AI, BATCH_LIMIT, LEASE_MS)
        if (tasks.isEmpty()) return@run Result.success()
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, tasks.first().mediaId, "CLAIMED:${tasks.size}")
        // A null runtime means cloud AI is off for this run: the user switch is off or no one may use it.
        val runtime = if (!repository.settings.first().aiSmartRecognitionEnabled || (!session.isLoggedIn && !preLoginAi)) {
            null
        } else {
            try {
                WpRuntimeConfigApi.documentAi(session.token, allowPreLogin = preLoginAi)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                tasks.forEach { task ->
                    TaskWriteFence.run(database, task) { applyConfigUnavailable(analysisDao, task, error, taskDao, System.currentTimeMillis()) }
                }
                RuntimeMetrics.record(applicationContext, "api_cloud_ai", "CONFIG_UNAVAILABLE", tasks.size.toLong())
                return@run Result.success()
            }
        }
        val retryableFailure = AtomicBoolean(false)
        try {
            runNetworkTasks(
                networkConcurrency = NETWORK_CONCURRENCY,
                tasks = tasks,
                retryableFailure = retryableFailure,
                worker = this,
                database = database,
                mediaDao = database.mediaDao(),
                analysisDao = analysisDao,
                taskDao = taskDao,
                deferredForLocalReprocess = AtomicBoolean(false),
                repository = repository,
                receiptDao = database.receiptDao(),
                fileMetadataDao = database.fileMetadataDao(),
                journalDao = database.journalDao(),
                associationDao = database.associationDao(),
                noticeShown = AtomicBoolean(false),
                session = session.takeIf { it.isLoggedIn },
                preLoginAi = preLoginAi,
                runtime = runtime,
                pipelineCoordinator = PipelineCoordinator(applicationContext),
                expenseAssociationDao = database.expenseAssociationDao(),
                app = app,
            )
        } catch (cancelled: CancellationException) {
            // Tasks still leased to this run go back to the queue; finished ones no longer own a lease.
            withContext(NonCancellable) {
                tasks.forEach { task -> TaskWriteFence.run(database, task) { returnCancelledTask(this@CloudAiWorker, task, taskDao) } }
            }
            throw cancelled
        }
        RuntimeMetrics.record(applicationContext, "api_cloud_ai", "BATCH", tasks.size.toLong())
        if (!preLoginAi && runtime?.auditLogEnabled == true) WorkScheduler.enqueueAiApplyOutbox(applicationContext)
        // A full batch means more tasks may be waiting.
        if (tasks.size >= BATCH_LIMIT) WorkScheduler.continueCloudAi(applicationContext)
        if (retryableFailure.get()) Result.retry() else Result.success()
    }

    /** The time a journal row happened: EXIF capture, then its duplicate original's, then the receipt date, then the file. */
    fun journalRowEffectiveTime(row: JournalSourceRow): Long =
        row.exifTakenAt?.takeIf { it > 0L }
            ?: row.duplicateOriginalExifTakenAt?.takeIf { it > 0L }
            ?: row.receiptDate?.takeIf { it > 0L }
            ?: row.sourceCreatedAt

    /** The text of a QR code on the receipt's image, or null when there is none or it cannot be read. */
    fun tryReceiptQrText(receipt: ReceiptEntity): String? = runCatching {
        val media = kotlinx.coroutines.runBlocking { AppDatabase.getInstance(applicationContext).mediaDao().getById(receipt.sourceMediaId) }
            ?.takeIf { it.kind == MediaKind.IMAGE } ?: return null
        val bitmap = applicationContext.contentResolver.openInputStream(Uri.parse(media.sourceUri.ifBlank { media.uri }))
            ?.use { BitmapFactory.decodeStream(it) } ?: return null
        val scanner = BarcodeScanning.getClient()
        try {
            Tasks.await(scanner.process(InputImage.fromBitmap(bitmap, 0)), 4, TimeUnit.SECONDS)
                .firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue?.trim()?.takeIf { it.isNotEmpty() }
        } finally {
            scanner.close()
        }
    }.getOrNull()

    internal companion object {
        const val BATCH_LIMIT = 8
        const val LEASE_MS = 10 * 60_000L
        const val NETWORK_CONCURRENCY = 2
        const val CANDIDATE_WINDOW_MS = 6 * 60 * 60_000L
        const val MAX_CANDIDATES = 8
    }
}

internal suspend fun runWorkerBodyTask(
    networkGate: kotlinx.coroutines.sync.Semaphore,
    retryableFailure: AtomicBoolean,
    worker: CloudAiWorker,
    task: ProcessingTaskEntity,
    database: AppDatabase,
    mediaDao: MediaDao,
    analysisDao: DocumentAnalysisDao,
    taskDao: ProcessingTaskDao,
    deferredForLocalReprocess: AtomicBoolean,
    repository: EzLedgerRepository,
    receiptDao: ReceiptDao,
    fileMetadataDao: FileMetadataDao,
    journalDao: JournalDao,
    associationDao: AssociationDao,
    noticeShown: AtomicBoolean,
    session: AppAuthSession?,
    preLoginAi: Boolean,
    runtime: DocumentAiRuntimeConfig?,
    pipelineCoordinator: PipelineCoordinator,
    expenseAssociationDao: ExpenseAssociationDao,
    app: EzLedgerApplication,
): Any = with(
    CloudAiWorkerTaskRunner(
        networkGate, retryableFailure, worker, task, database, mediaDao, analysisDao, taskDao, deferredForLocalReprocess,
        repository, receiptDao, fileMetadataDao, journalDao, associationDao, noticeShown,
        // No session is a signed-out one; no runtime is cloud AI switched off.
        session ?: AppAuthSession(), preLoginAi,
        runtime ?: DocumentAiRuntimeConfig(enabled = false, endpoint = "", applyResultEndpoint = ""),
        pipelineCoordinator, expenseAssociationDao, app,
    )
) { coroutineScope { runTask() } }

/** A failed task waits for the server's Retry-After when it gave one, else goes straight back to the queue. */
internal fun cloudAiWorkerFailureBlock(taskDao: ProcessingTaskDao, task: ProcessingTaskEntity, error: Throwable): suspend () -> Unit = {
    val now = System.currentTimeMillis()
    if (error is CloudAiHttpException && error.retryAfterSeconds > 0L) {
        taskDao.scheduleRetry(task.id, "ai_http_${error.status}", now + error.retryAfterSeconds * 1_000L, now)
    } else {
        returnTaskToPending(taskDao, task, error)
    }
}

internal fun cloudAiWorkerTaskBlock(
    mediaDao: MediaDao,
    task: ProcessingTaskEntity,
    analysisDao: DocumentAnalysisDao,
    taskDao: ProcessingTaskDao,
    worker: CloudAiWorker,
    deferredForLocalReprocess: AtomicBoolean,
    repository: EzLedgerRepository,
    receiptDao: ReceiptDao,
    fileMetadataDao: FileMetadataDao,
    journalDao: JournalDao,
    associationDao: AssociationDao,
    database: AppDatabase,
    scope: CoroutineScope,
    noticeShown: AtomicBoolean,
    session: AppAuthSession,
    preLoginAi: Boolean,
    runtime: DocumentAiRuntimeConfig,
    pipelineCoordinator: PipelineCoordinator,
    retryableFailure: AtomicBoolean,
    expenseAssociationDao: ExpenseAssociationDao,
    app: EzLedgerApplication,
): suspend () -> Unit = block@{
    val now = System.currentTimeMillis()
    val media = mediaDao.getById(task.mediaId)
    if (media == null || media.isDeleted || !media.isImported) {
        taskDao.markDone(task.id)
        return@block
    }
    if (!preLoginAi && !session.isLoggedIn) return@block skipLoginRequired(analysisDao, task, taskDao)
    if (!runtime.enabled || runtime.endpoint.isBlank()) return@block disableCloudAi(analysisDao, task, taskDao)
    // Local classification or OCR of the same media still queued comes first; the task waits half a minute.
    if (taskDao.activeLocalFirstForMedia(media.id) > 0) {
        deferredForLocalReprocess.set(true)
        taskDao.returnToPendingAfter(task.id, now + 30_000L, "local_reprocess_pending", now)
        return@block
    }
    val analysis = analysisDao.get(media.id) ?: DocumentAnalysisEntity(mediaId = media.id, updatedAt = now)
    val receipt = receiptDao.getBySourceMediaId(media.id)
    analysisDao.updateCloudState(media.id, CloudAiState.RUNNING)
    if (noticeShown.compareAndSet(false, true)) {
        PipelineWorkerHeartbeat.beat(worker.applicationContext, worker.javaClass.simpleName, media.id, "SERVER_AI")
        Handler(Looper.getMainLooper()).post { AiAnalysisNoticeBus.notifyStarted() }
    }
    val existing = receipt?.let { associationDao.getForReceipt(it.id) }.orEmpty().mapNotNull { link ->
        val linked = mediaDao.getById(link.mediaId) ?: return@mapNotNull null
        CloudAssociationInput(linked.id, linked.fileUid, "EXISTING", linked.kind.name, link.score, link.reason, "", candidateRelationType = link.relationType)
    }
    val request = CloudDocumentRequest(
        requestUid = UUID.randomUUID().toString(),
        mediaUid = media.fileUid,
        relationNumber = receipt?.receiptNumber.orEmpty(),
        recordClass = if (receipt != null) "receipt" else "other_manual",
        mediaKind = media.kind.name,
        mimeType = fileMetadataDao.get(media.id)?.detectedMimeType?.ifBlank { null } ?: media.mimeType,
        localText = (receipt?.let(ReceiptTextMapper(worker))?.toString() ?: analysis.extractedText).take(8_000),
        localDocumentType = analysis.documentType.name,
        localConfidence = analysis.confidence,
        localUserCategory = analysis.userCategoryCode,
        localBusinessCategory = analysis.businessCategoryCode,
        localContentType = analysis.contentType.name,
        localCanonicalAccount = analysis.canonicalAccountCode,
        localQuickBooksAccount = analysis.quickBooksAccount,
        localVisualLabels = analysis.localVisualLabels,
        localReceiptFields = receipt?.let {
            CloudReceiptFields(
                receiptDate = if (it.receiptDate > 0L) Instant.ofEpochMilli(it.receiptDate).toString() else "",
                vendor = it.vendor, amount = it.amountMinor / 100.0, currency = it.currency,
                tax = (it.taxMinor ?: 0L) / 100.0, subtotal = (it.subtotalMinor ?: 0L) / 100.0,
                paymentMethod = it.paymentMethod, cardLast4 = it.cardLast4, invoiceNumber = it.invoiceNumber, subject = it.subject,
            )
        } ?: CloudReceiptFields(),
        associations = existing + worker.associationCandidates(media, receipt, journalDao, mediaDao, database),
        userLocks = CloudUserLocks(type = analysis.userCorrected, classification = analysis.userCorrected),
        missingCriticalFields = receipt?.let {
            listOfNotNull("vendor".takeIf { _ -> it.vendor.isBlank() }, "amount".takeIf { _ -> it.amountMinor == 0L }, "date".takeIf { _ -> it.receiptDate == 0L })
        }.orEmpty(),
        visionImage = if (runtime.imageInputEnabled && media.kind == MediaKind.IMAGE) {
            CloudVisionImageEncoder.encode(worker.applicationContext, media.sourceUri.ifBlank { media.uri }, runtime.visionMaxBytes)
        } else null,
    ).let { request ->
        if (!runtime.candidateImageInputEnabled || runtime.maxCandidateImages < 1) return@let request
        val vision = candidateVisionById(request, runtime.maxCandidateImages, mediaDao, runtime, worker)
        request.copy(associations = request.associations.map { it.copy(candidateVisionImage = vision[it.mediaId]) })
    }
    val started = System.currentTimeMillis()
    val response = Ref.ObjectRef<com.prinefen.ezledger.auth.CloudDocumentAnalysis>()
    response.element = WpDocumentAiApi.analyze(worker.applicationContext, session.token, runtime, request)
    RuntimeMetrics.record(worker.applicationContext, "api_cloud_ai", "OK", durationMs = System.currentTimeMillis() - started, lastValue = "media=${media.id}")
    applyCloudAiOutcome(
        repository, app, preLoginAi, session, media, response, worker, Ref.IntRef(), analysis,
        pipelineCoordinator, runtime, database, taskDao, task,
    )
}

/**
 * Journal rows within six hours of the media, nearest first, ranked: without a receipt, rows that
 * are receipts of their own come first, then by score, then by media id.
 */
internal suspend fun CloudAiWorker.associationCandidates(
    media: MediaFileEntity,
    receipt: ReceiptEntity?,
    journalDao: JournalDao,
    mediaDao: MediaDao,
    database: AppDatabase,
): List<CloudAssociationInput> {
    val center = media.sourceCreatedAt
    return journalDao.getSourceRowsBetween(center - CloudAiWorker.CANDIDATE_WINDOW_MS, center + CloudAiWorker.CANDIDATE_WINDOW_MS)
        .filter { it.mediaId != media.id }
        .sortedWith(JournalRowDistanceComparator(this, center))
        .take(CloudAiWorker.MAX_CANDIDATES * 4)
        .mapNotNull { row ->
            val candidate = mediaDao.getById(row.mediaId)?.takeIf { it.isImported && !it.isDeleted } ?: return@mapNotNull null
            val deltaSeconds = kotlin.math.abs(journalRowEffectiveTime(row) - center) / 1_000L
            CloudAiWorker.RankedAssociationCandidate(
                media = candidate,
                // One point off per six minutes apart.
                rankScore = (100L - deltaSeconds / 360L).coerceIn(0L, 100L).toInt(),
                likelyStandaloneTransaction = row.receiptId != null,
                timestampWatermarkLikely = database.imageAnalysisDao().get(row.mediaId)?.timestampWatermarkLikely == true,
                timeDeltaSeconds = deltaSeconds,
            )
        }
        .sortedWith(MediaIdTieBreaker(RankScoreDescendingTieBreaker(StandaloneFirstComparator(receipt))))
        .take(CloudAiWorker.MAX_CANDIDATES)
        .mapIndexed { index, item ->
            CloudAssociationInput(
                mediaId = item.media.id,
                mediaUid = item.media.fileUid,
                role = "CANDIDATE",
                mediaKind = item.media.kind.name,
                localScore = item.rankScore,
                localReason = if (item.likelyStandaloneTransaction) "nearby_receipt" else "nearby_time",
                textExcerpt = "",
                rank = index + 1,
                timeDeltaSeconds = item.timeDeltaSeconds,
                sameDirectory = item.media.relativePath == media.relativePath,
                sameCaptureDay = item.timeDeltaSeconds < 86_400L && Instant.ofEpochMilli(item.media.sourceCreatedAt).toString().take(10) ==
                    Instant.ofEpochMilli(center).toString().take(10),
            )
        }
}
