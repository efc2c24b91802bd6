/*
 * Maps scheduling requests from the rest of the app onto WorkManager unique work, so each pipeline
 * stage, sync, log and maintenance job lives under one fixed name built from PREFIX. The choice of
 * policy sets what a repeat call does. The enqueue methods mostly use KEEP, which turns a repeat
 * call into a no-op while work is pending. The continue methods append with APPEND_OR_REPLACE
 * after a short delay so another run follows the current one. The forceRestart and restart methods
 * use REPLACE. Most calls reach WorkManager through manager(), whose first call in a process also
 * cancels every name in oldUniqueNames once. Several stage methods enqueue the pipeline drain,
 * keep-alive service and watchdog before their own work.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object WorkScheduler {
    /**
     * Common start of every unique name below. Changing it renames every queue, so work already
     * enqueued under the earlier string is no longer matched by the KEEP, REPLACE or cancel calls
     * in this object.
     */
    private const val PREFIX = "ezledger-v03414"
    /**
     * No method here enqueues under this name. enqueueDeferredStartup only cancels it, so any work
     * still held under it is cleared at startup.
     */
    private const val FIVE_MIN_SCAN = "$PREFIX-five-minute-import-safety-v1"
    private const val MIGRATION = "$PREFIX-migration"
    private const val SCAN = "$PREFIX-scan"
    private const val INCREMENTAL_SCAN = "$PREFIX-incremental-scan-v2"
    /**
     * Only cancelled, by enqueueMaterialization; nothing in this object enqueues under it.
     */
    private const val MATERIALIZE = "$PREFIX-materialize"
    private const val CLASSIFY = "$PREFIX-classify"
    private const val OCR = "$PREFIX-ocr"
    private const val RECEIPT_SEMANTIC_AUDIT = "$PREFIX-receipt-semantic-audit"
    private const val DOCUMENT_PARSE = "$PREFIX-document-parse"
    private const val CLOUD_AI = "$PREFIX-cloud-ai"
    /**
     * Kept apart from CLOUD_AI so a delayed post-hold run does not occupy the CLOUD_AI name, which
     * would make later KEEP enqueues there no-ops until the hold ends.
     */
    private const val CLOUD_AI_AUTH_RESUME = "$PREFIX-cloud-ai-auth-resume"
    private const val APP_DATA_SYNC = "$PREFIX-app-data-sync"
    private const val PERIODIC_APP_DATA_SYNC = "$PREFIX-periodic-app-data-sync"
    private const val APP_RUNTIME_LOG = "$PREFIX-app-runtime-log-v2"
    private const val PERIODIC_APP_RUNTIME_LOG = "$PREFIX-periodic-app-runtime-log-v2"
    private const val PIPELINE_DRAIN = "$PREFIX-pipeline-drain-v2"
    private const val PIPELINE_WATCHDOG = "$PREFIX-pipeline-watchdog-v1"
    private const val PERIODIC_PIPELINE_WATCHDOG = "$PREFIX-periodic-pipeline-watchdog-v1"
    private const val JOURNAL_PROJECTION_RECONCILE = "$PREFIX-journal-projection-reconcile-v1"
    private const val LOCATION_RESOLVE = "$PREFIX-location-resolve-v1"
    private const val ACCOUNT_MAP = "$PREFIX-account-map"
    /**
     * Internal rather than private, so code elsewhere in the module can refer to the association
     * queue name.
     */
    internal const val ASSOCIATE = "$PREFIX-associate"
    private const val FILE_DUPLICATE = "$PREFIX-file-duplicate"
    private const val MAINTENANCE = "$PREFIX-maintenance"
    private const val PERIODIC_SCAN = "$PREFIX-periodic-incremental-scan-v2"
    private const val RECOVERY = "$PREFIX-recovery"
    private const val STORAGE_SAFETY = "$PREFIX-storage-safety"
    private const val EXIF_JOURNAL_BACKFILL = "$PREFIX-exif-journal-backfill-v3"
    private const val AI_APPLY_OUTBOX = "$PREFIX-ai-apply-outbox"
    private const val AI_APPLY_OUTBOX_PERIODIC = "$PREFIX-ai-apply-outbox-periodic"

    /**
     * Once-per-process latch for the bulk cancellation in manager(). It starts false and is
     * flipped to true by the first caller only.
     */
    private val legacyCancellationRequested = AtomicBoolean(false)
    /**
     * Unique names cancelled in bulk on the first manager() call. None of them matches a name this
     * object enqueues, so cancelling them never touches the current queues.
     */
    private val oldUniqueNames = listOf(
        "ezledger-v03413-migration",

        "ezledger-v03413-scan",
        "ezledger-v03413-incremental-scan-v2",
        "ezledger-v03413-materialize",
        "ezledger-v03413-classify",
        "ezledger-v03413-ocr",
        "ezledger-v03413-receipt-semantic-audit",
        "ezledger-v03413-document-parse",
        "ezledger-v03413-cloud-ai",
        "ezledger-v03413-app-data-sync",
        "ezledger-v03413-periodic-app-data-sync",
        "ezledger-v03413-account-map",
        "ezledger-v03413-associate",
        "ezledger-v03413-file-duplicate",
        "ezledger-v03413-maintenance",
        "ezledger-v03413-periodic-incremental-scan-v2",
        "ezledger-v03413-recovery",
        "ezledger-v03413-storage-safety",
        "ezledger-v03413-exif-journal-backfill-v3",
        "ezledger-v03413-app-runtime-log-v2",
        "ezledger-v03413-periodic-app-runtime-log-v2",
        "ezledger-v03413-pipeline-drain-v2",
        "ezledger-v03413-pipeline-watchdog-v1",
        "ezledger-v03413-periodic-pipeline-watchdog-v1",
        "ezledger-v03413-journal-projection-reconcile-v1",
        "ezledger-v03413-location-resolve-v1",
        "ezledger-v03413-ai-apply-outbox",
        "ezledger-v03413-ai-apply-outbox-periodic",
        "ezledger-v031-migration",
        "ezledger-v031-scan",
        "ezledger-v031-incremental-scan-v2",
        "ezledger-v031-materialize",
        "ezledger-v031-classify",
        "ezledger-v031-ocr",
        "ezledger-v031-receipt-semantic-audit",
        "ezledger-v031-document-parse",
        "ezledger-v031-cloud-ai",
        "ezledger-v031-app-data-sync",
        "ezledger-v031-periodic-app-data-sync",
        "ezledger-v031-account-map",
        "ezledger-v031-associate",
        "ezledger-v031-file-duplicate",
        "ezledger-v031-maintenance",
        "ezledger-v031-periodic-incremental-scan-v2",
        "ezledger-v031-recovery",
        "ezledger-v031-storage-safety",
        "ezledger-v031-exif-journal-backfill-v3",
        "ezledger-v031-app-runtime-log-v2",
        "ezledger-v031-periodic-app-runtime-log-v2",
        "ezledger-v031-pipeline-drain-v2",
        "ezledger-v031-pipeline-watchdog-v1",
        "ezledger-v031-periodic-pipeline-watchdog-v1",
        "ezledger-v031-journal-projection-reconcile-v1",
        "ezledger-v031-location-resolve-v1",
        "ezledger-v031-ai-apply-outbox",
        "ezledger-v031-ai-apply-outbox-periodic",
        "ezledger-v031-pipeline-drain-v1",
        "ezledger-v030-migration",
        "ezledger-v030-scan",
        "ezledger-v030-incremental-scan-v2",
        "ezledger-v030-materialize",
        "ezledger-v030-classify",
        "ezledger-v030-ocr",
        "ezledger-v030-receipt-semantic-audit",
        "ezledger-v030-document-parse",
        "ezledger-v030-cloud-ai",
        "ezledger-v030-app-data-sync",
        "ezledger-v030-periodic-app-data-sync",
        "ezledger-v030-account-map",
        "ezledger-v030-associate",
        "ezledger-v030-file-duplicate",
        "ezledger-v030-maintenance",
        "ezledger-v030-periodic-incremental-scan-v2",
        "ezledger-v030-recovery",
        "ezledger-v030-storage-safety",
        "ezledger-v030-exif-journal-backfill-v3",
        "ezledger-v030-app-runtime-log-v2",
        "ezledger-v030-periodic-app-runtime-log-v2",
        "ezledger-v020-fix19-materialize",
        "ezledger-v020-fix19-migration",
        "ezledger-v020-fix19-scan",
        "ezledger-v020-fix19-classify",
        "ezledger-v020-fix19-ocr",
        "ezledger-v020-fix19-associate",
        "ezledger-v020-fix19-maintenance",
        "ezledger-v020-fix19-periodic-scan",
        "ezledger-v020-fix19-recovery",
        "ezledger-v020-fix17-materialize",
        "ezledger-v020-fix17-migration",
        "ezledger-v020-fix17-scan",
        "ezledger-v020-fix17-classify",
        "ezledger-v020-fix17-ocr",
        "ezledger-v020-fix17-associate",
        "ezledger-v020-fix17-maintenance",
        "ezledger-v020-fix17-periodic-scan",
        "ezledger-v020-fix17-recovery",
        "ezledger-v020-fix16-materialize",
        "ezledger-v020-fix16-migration",
        "ezledger-v020-fix16-scan",
        "ezledger-v020-fix16-classify",
        "ezledger-v020-fix16-ocr",
        "ezledger-v020-fix16-associate",
        "ezledger-v020-fix16-maintenance",
        "ezledger-v020-fix16-periodic-scan",
        "ezledger-v020-fix16-recovery",
        "ezledger-v020-fix15-materialize",
        "ezledger-v020-fix15-migration",
        "ezledger-v020-fix15-scan",
        "ezledger-v020-fix15-classify",
        "ezledger-v020-fix15-ocr",
        "ezledger-v020-fix15-associate",
        "ezledger-v020-fix15-maintenance",
        "ezledger-v020-fix15-periodic-scan",
        "ezledger-v020-fix15-recovery",
        "ezledger-v020-fix14-materialize",
        "ezledger-v020-fix14-migration",
        "ezledger-v020-fix14-scan",
        "ezledger-v020-fix14-classify",
        "ezledger-v020-fix14-ocr",
        "ezledger-v020-fix14-associate",
        "ezledger-v020-fix14-maintenance",
        "ezledger-v020-fix14-periodic-scan",
        "ezledger-v020-fix14-recovery",
        "ezledger-v020-fix13-migration",
        "ezledger-v020-fix13-scan",
        "ezledger-v020-fix13-classify",
        "ezledger-v020-fix13-ocr",
        "ezledger-v020-fix13-associate",
        "ezledger-v020-fix13-maintenance",
        "ezledger-v020-fix13-periodic-scan",
        "ezledger-v020-fix13-recovery",
        "ezledger-v020-fix5-migration",
        "ezledger-v020-fix5-scan",
        "ezledger-v020-fix5-classify",
        "ezledger-v020-fix5-ocr",
        "ezledger-v020-fix5-associate",
        "ezledger-v020-fix5-maintenance",
        "ezledger-v020-fix5-periodic-scan",
        "ezledger-v020-fix11-migration",
        "ezledger-v020-fix11-scan",
        "ezledger-v020-fix11-classify",
        "ezledger-v020-fix11-ocr",
        "ezledger-v020-fix11-associate",
        "ezledger-v020-fix11-maintenance",
        "ezledger-v020-fix11-periodic-scan",
        "ezledger-v020-fix11-recovery",
        "ezledger-v020-fix5-recovery",
        "ezledger-v020-migration",
        "ezledger-v020-scan",
        "ezledger-v020-classify",
        "ezledger-v020-ocr",
        "ezledger-v020-associate",
        "ezledger-v020-maintenance",
        "ezledger-v020-periodic-scan",
        "ezledger-v020-recovery"
    )

    /**
     * Resolves WorkManager from the application context. On the first call in the process it also
     * issues cancelUniqueWork for each entry of oldUniqueNames.
     */
    private fun manager(context: Context): WorkManager {
        val appContext = context.applicationContext
        val manager = WorkManager.getInstance(appContext)
        // compareAndSet lets exactly one caller, even across threads, run the cancellation loop;
        // every later call skips straight to returning the manager.
        if (legacyCancellationRequested.compareAndSet(false, true)) {
            oldUniqueNames.forEach(manager::cancelUniqueWork)
        }
        return manager
    }

    /**
     * Startup sequence. enqueueLegacyMigration comes first and is the first manager() call, so the
     * bulk cancellation is issued before anything else is enqueued. Most steps use KEEP or
     * periodic KEEP, so calling this again while the work is pending changes little.
     * enqueueFileDuplicateCheck is the exception: it appends another run each time.
     */
    fun enqueueDeferredStartup(context: Context) {
        enqueueLegacyMigration(context)
        enqueueStorageSafety(context)
        // Despite its name, this call cancels MATERIALIZE work rather than scheduling it.
        enqueueMaterialization(context)
        // Also enqueues the AI apply outbox, both the one-time and the periodic run, before the
        // recovery worker.
        enqueueRecovery(context)
        enqueueDailyMaintenance(context)
        enqueuePeriodicScan(context)
        manager(context).cancelUniqueWork(FIVE_MIN_SCAN)
        enqueueFileDuplicateCheck(context)
        // enqueueDocumentParse enqueues the pipeline drain itself, so the drain is requested twice
        // during startup. KEEP makes the second work request a no-op, but the keep-alive start is
        // attempted again.
        enqueueDocumentParse(context)
        enqueueExifJournalBackfill(context)
        enqueuePeriodicAppDataSync(context)
        enqueueAppRuntimeLog(context)
        enqueuePeriodicAppRuntimeLog(context)
        enqueuePipelineDrain(context)
        enqueuePeriodicPipelineWatchdog(context)
    }

    /**
     * The append flag chooses between two behaviours. With false, a pending reconcile absorbs the
     * call. With true, a new run is chained after the current one, or it replaces the chain if
     * that chain had failed or been cancelled. Either way the run waits 1 s before starting.
     */
    fun enqueueJournalProjectionReconcile(
        context: Context,
        append: Boolean = false
    ) {
        manager(context).enqueueUniqueWork(
            JOURNAL_PROJECTION_RECONCILE,
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<JournalProjectionReconcileWorker>()
                .setInitialDelay(1, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same append/KEEP switch as the journal reconcile, with a 2 s initial delay.
     */
    fun enqueueLocationResolve(
        context: Context,
        append: Boolean = false
    ) {
        manager(context).enqueueUniqueWork(
            LOCATION_RESOLVE,
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<LocationResolveWorker>()
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Waits for storage to be not low. Retries back off linearly from 30 s, so the first three
     * retries wait roughly 30, 60 and 90 s.
     */
    fun enqueueStorageSafety(
        context: Context,
        append: Boolean = false
    ) {
        manager(context).enqueueUniqueWork(
            STORAGE_SAFETY,
            if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<StorageSafetyWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * First-pass EXIF backfill. KEEP ignores the call while a backfill is pending. It starts after
     * 2 s and only when storage is not low.
     */
    fun enqueueExifJournalBackfill(context: Context) {
        manager(context).enqueueUniqueWork(
            EXIF_JOURNAL_BACKFILL,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ExifJournalBackfillWorker>()
                .setInitialDelay(2, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .build()
        )
    }

    /**
     * Chains one more backfill run behind the current one with a 1 s delay. If the existing chain
     * ended in failure or cancellation, APPEND_OR_REPLACE starts a fresh chain instead of
     * attaching to it.
     */
    fun continueExifJournalBackfill(context: Context) {
        manager(context).enqueueUniqueWork(
            EXIF_JOURNAL_BACKFILL,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<ExifJournalBackfillWorker>()
                .setInitialDelay(1, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .build()
        )
    }

    /**
     * Calls WorkManager.getInstance directly instead of manager(), so calling this method on its
     * own does not trigger the once-only cancellation of oldUniqueNames.
     */
    fun enqueueAiApplyOutbox(context: Context) {
        val networkConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val work = WorkManager.getInstance(context)

        // Keep both a 15-minute periodic run and an immediate one-time run.
        work.enqueueUniquePeriodicWork(
            AI_APPLY_OUTBOX_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<AiApplyOutboxWorker>(
                15,
                TimeUnit.MINUTES
            ).setConstraints(networkConstraints).build()
        )
        // One-time run under a separate name, with the same network requirement. Exponential
        // backoff from 30 s gives retry waits of roughly 30, 60 and 120 s.
        work.enqueueUniqueWork(
            AI_APPLY_OUTBOX,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AiApplyOutboxWorker>()
                .setConstraints(networkConstraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Enqueues the AI apply outbox first, then a single recovery run after 1 s. KEEP makes the
     * recovery request a no-op while one is still pending.
     */
    fun enqueueRecovery(context: Context) {
        enqueueAiApplyOutbox(context)
        manager(context).enqueueUniqueWork(
            RECOVERY,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PipelineRecoveryWorker>().setInitialDelay(1, TimeUnit.SECONDS).build()
        )
    }

    /**
     * Enqueued with no delay and no constraints. Linear 30 s backoff applies if the worker asks
     * for a retry.
     */
    fun enqueueLegacyMigration(context: Context) {
        manager(context).enqueueUniqueWork(
            MIGRATION,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<LegacyMigrationWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * replaceRunning=true cancels an in-flight scan and starts over; false leaves any pending scan
     * alone. forceFull reaches ScanWorker as the boolean "force_full_scan", which is false by
     * default.
     */
    fun enqueueScan(
        context: Context,
        replaceRunning: Boolean = false,
        forceFull: Boolean = false
    ) {
        val work = manager(context)
        // The retry policy is linear backoff from 30 s, and the run waits for storage to be not
        // low.
        work.enqueueUniqueWork(
            SCAN,
            if (replaceRunning) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ScanWorker>()
                .setInputData(workDataOf("force_full_scan" to forceFull))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Appends an incremental-scan run that carries no input data. APPEND_OR_REPLACE queues it
     * behind any scan already in the chain, so nothing is dropped. Retries start at 15 s.
     */
    fun enqueueIncrementalDrain(context: Context) {
        manager(context).enqueueUniqueWork(
            INCREMENTAL_SCAN,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<IncrementalScanWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiresStorageNotLow(true)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
            .build()
        )
    }

    /**
     * Normalises the URIs and appends one incremental-scan run for them. If fullScan is true, a
     * no-URI run is appended first, so it runs ahead of the URI batch.
     */
    fun enqueueIncrementalScan(context: Context, uriTexts: Collection<String>, fullScan: Boolean = false) {
        // A full scan appends a run with no URIs, which reconciles the configured directories.
        if (fullScan) enqueueIncrementalDrain(context)
        val uris = uriTexts
            .asSequence()
            .map { it.trim() }
            .filter { it.startsWith("content://") }
            .distinct()
            .take(64)
            .toList()
        // Nothing is enqueued for an empty or all-filtered list. Any drain added above for
        // fullScan still stands.
        if (uris.isEmpty()) return
        // Passed as the string array "changed_media_uris". Appending, rather than keeping, means a
        // batch arriving while a scan runs is processed after it instead of being discarded.
        manager(context).enqueueUniqueWork(
            INCREMENTAL_SCAN,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<IncrementalScanWorker>()
                .setInputData(workDataOf("changed_media_uris" to uris.toTypedArray()))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .build()
        )
    }

    fun enqueueMaterialization(context: Context) {
        // Only cancels any pending materialization work; nothing new is scheduled.
        manager(context).cancelUniqueWork(MATERIALIZE)
    }

    /**
     * Enqueues the drain worker under KEEP, optionally starts the keep-alive service, and always
     * requests the watchdog. startKeepAlive defaults to true, so most callers also start the
     * service.
     */
    fun enqueuePipelineDrain(
        context: Context,
        startKeepAlive: Boolean = true
    ) {
        manager(context).enqueueUniqueWork(
            PIPELINE_DRAIN,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PipelineDrainWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.SECONDS)
                .build()
        )
        // Whether the service actually starts is decided inside startIfAllowed. "enqueue_pipeline"
        // is the reason string passed to it.
        if (startKeepAlive) {
            PipelineKeepAliveService.startIfAllowed(
                context,
                "enqueue_pipeline"
            )
        }
        // Requested on every drain call. Because the watchdog uses KEEP, a pending watchdog is not
        // pushed back by later drain calls.
        enqueuePipelineWatchdog(context)
    }

    /**
     * One-shot watchdog that starts 3 minutes after it is first enqueued. For example, drains
     * requested at 0 and 2 minutes still produce a single watchdog run at about 3 minutes, not 5.
     */
    fun enqueuePipelineWatchdog(context: Context) {
        manager(context).enqueueUniqueWork(
            PIPELINE_WATCHDOG,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PipelineWatchdogWorker>()
                .setInitialDelay(3, TimeUnit.MINUTES)
                .build()
        )
    }

    /**
     * Periodic run of the same watchdog worker every 15 minutes, with no constraints. KEEP
     * preserves an existing schedule.
     */
    fun enqueuePeriodicPipelineWatchdog(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_PIPELINE_WATCHDOG,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<PipelineWatchdogWorker>(15, TimeUnit.MINUTES).build()
        )
    }

    /**
     * Unlike the enqueueX methods, these requests carry no constraints or backoff and do not
     * request the pipeline drain.
     */
    fun kickLocalWorkers(context: Context) {
        // Idempotent: KEEP leaves any stage that is already enqueued untouched.
        val manager = manager(context)
        manager.enqueueUniqueWork(
            CLASSIFY,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ClassificationWorker>().build()
        )
        manager.enqueueUniqueWork(
            OCR,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OcrWorker>().build()
        )
        manager.enqueueUniqueWork(
            DOCUMENT_PARSE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<DocumentParseWorker>().build()
        )
        manager.enqueueUniqueWork(
            RECEIPT_SEMANTIC_AUDIT,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ReceiptSemanticAuditWorker>().build()
        )
        manager.enqueueUniqueWork(
            ASSOCIATE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AssociationWorker>().build()
        )
    }

    /**
     * All six requests are built without constraints or backoff. The drain started here also skips
     * the keep-alive service and the watchdog that enqueuePipelineDrain would add.
     */
    fun forceRestartLocalPipeline(context: Context) {
        // Replaces the local stages and the pipeline drain; cloud AI is left alone.
        val manager = manager(context)
        manager.enqueueUniqueWork(
            CLASSIFY,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ClassificationWorker>().build()
        )
        manager.enqueueUniqueWork(
            OCR,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<OcrWorker>().build()
        )
        manager.enqueueUniqueWork(
            DOCUMENT_PARSE,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<DocumentParseWorker>().build()
        )
        manager.enqueueUniqueWork(
            RECEIPT_SEMANTIC_AUDIT,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ReceiptSemanticAuditWorker>().build()
        )
        manager.enqueueUniqueWork(
            ASSOCIATE,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AssociationWorker>().build()
        )
        manager.enqueueUniqueWork(
            PIPELINE_DRAIN,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<PipelineDrainWorker>().build()
        )
    }

    /**
     * The single-stage restarts below return the WorkManager Operation, so callers can wait on its
     * result. Each REPLACE request has no constraints or backoff.
     */
    fun forceRestartClassification(context: Context): Operation =
        manager(context).enqueueUniqueWork(
            CLASSIFY,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<ClassificationWorker>().build()
        )

    fun forceRestartOcr(context: Context): Operation =
        manager(context).enqueueUniqueWork(
            OCR,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<OcrWorker>().build()
        )

    fun forceRestartDocumentParse(context: Context): Operation =
        manager(context).enqueueUniqueWork(
            DOCUMENT_PARSE,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<DocumentParseWorker>().build()
        )

    fun forceRestartAssociation(context: Context): Operation =
        manager(context).enqueueUniqueWork(
            ASSOCIATE,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AssociationWorker>().build()
        )

    /**
     * Display labels mapped to the one-time unique names, for inspecting queue state. linkedMapOf
     * keeps this insertion order when iterated. The labels need not match the constant names;
     * JOURNAL_RECONCILE maps to JOURNAL_PROJECTION_RECONCILE. No periodic names are listed.
     */
    fun diagnosticUniqueWorkNames(): Map<String, String> = linkedMapOf(
        "PIPELINE_DRAIN" to PIPELINE_DRAIN,
        "PIPELINE_WATCHDOG" to PIPELINE_WATCHDOG,
        "JOURNAL_RECONCILE" to JOURNAL_PROJECTION_RECONCILE,
        "LOCATION_RESOLVE" to LOCATION_RESOLVE,
        "CLASSIFY" to CLASSIFY,
        "OCR" to OCR,
        "DOCUMENT_PARSE" to DOCUMENT_PARSE,
        "RECEIPT_SEMANTIC_AUDIT" to RECEIPT_SEMANTIC_AUDIT,
        "ASSOCIATE" to ASSOCIATE,
        "CLOUD_AI" to CLOUD_AI,
        "RECOVERY" to RECOVERY,
        "SCAN" to SCAN,
        "INCREMENTAL_SCAN" to INCREMENTAL_SCAN,
        "APP_RUNTIME_LOG" to APP_RUNTIME_LOG
    )

    /**
     * Requests the drain, keep-alive and watchdog before classification. KEEP makes the
     * classification request a no-op while one is pending.
     */
    fun enqueueClassification(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            CLASSIFY,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ClassificationWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Appends another classification run 250 ms out, with the same storage constraint and linear
     * 30 s backoff as the first enqueue. If the existing chain failed or was cancelled, it is
     * replaced instead.
     */
    fun continueClassification(context: Context) {
        manager(context).enqueueUniqueWork(
            CLASSIFY,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<ClassificationWorker>()
                .setInitialDelay(250, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    fun enqueueOcr(context: Context) {
        // OCR only requires storage to be available; no charging or idle constraints.
        enqueuePipelineDrain(context)
        // KEEP leaves a pending OCR run in place. Retries back off linearly from 30 s.
        manager(context).enqueueUniqueWork(
            OCR,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OcrWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same append-after-250-ms pattern as continueClassification, applied to the OCR queue.
     */
    fun continueOcr(context: Context) {
        manager(context).enqueueUniqueWork(
            OCR,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<OcrWorker>()
                .setInitialDelay(250, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Requests the drain and its companions, then enqueues the audit worker under KEEP with a
     * storage constraint and linear 30 s backoff.
     */
    fun enqueueReceiptSemanticAudit(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            RECEIPT_SEMANTIC_AUDIT,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<ReceiptSemanticAuditWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same shape as enqueueReceiptSemanticAudit, applied to the document-parse queue.
     */
    fun enqueueDocumentParse(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            DOCUMENT_PARSE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<DocumentParseWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Chains another document-parse run 250 ms later behind the current one.
     */
    fun continueDocumentParse(context: Context) {
        manager(context).enqueueUniqueWork(
            DOCUMENT_PARSE,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<DocumentParseWorker>()
                .setInitialDelay(250, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Cancels both the immediate cloud AI queue and any delayed post-hold run, so neither fires
     * afterwards.
     */
    fun cancelCloudAi(context: Context) {
        manager(context).cancelUniqueWork(CLOUD_AI)
        manager(context).cancelUniqueWork(CLOUD_AI_AUTH_RESUME)
    }

    /**
     * Cancels only the delayed post-hold run; queued or running CLOUD_AI work is not affected.
     */
    fun cancelCloudAiAuthResume(context: Context) {
        manager(context).cancelUniqueWork(CLOUD_AI_AUTH_RESUME)
    }

    fun enqueueCloudAi(context: Context) {
        // While the pre-login hold is active, defer cloud AI until the hold ends.
        val preLoginHoldUntil = preLoginAiHoldUntil(context)
        // preLoginAiHoldUntil returns 0 when the preference is unset, which is never greater than
        // the current time, so no hold applies. With a hold 60 000 ms in the future, a resume run
        // is scheduled about 60 s out and this method returns without enqueueing the drain or
        // CLOUD_AI.
        if (preLoginHoldUntil > System.currentTimeMillis()) {
            scheduleCloudAiAfterAuthHold(context, preLoginHoldUntil)
            return
        }
        enqueuePipelineDrain(context)
        // Needs a connected network. Retries back off exponentially from 30 s.
        manager(context).enqueueUniqueWork(
            CLOUD_AI,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<CloudAiWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Does not consult the pre-login hold, so a restart runs even while enqueueCloudAi and
     * continueCloudAi would defer.
     */
    fun restartCloudAi(context: Context) {
        // REPLACE supersedes any cloud AI worker that is already running.
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            CLOUD_AI,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CloudAiWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Applies the same hold check as enqueueCloudAi. Unlike that method, it does not request the
     * pipeline drain.
     */
    fun continueCloudAi(context: Context) {
        val preLoginHoldUntil = preLoginAiHoldUntil(context)
        if (preLoginHoldUntil > System.currentTimeMillis()) {
            scheduleCloudAiAfterAuthHold(context, preLoginHoldUntil)
            return
        }
        // Appends a further cloud AI run after 2 s behind the current chain.
        manager(context).enqueueUniqueWork(
            CLOUD_AI,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<CloudAiWorker>()
                .setInitialDelay(2, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Delay is the time left until holdUntil, with a floor of 1 s. For example, 400 ms left, or a
     * hold that has already expired, becomes 1 000 ms. REPLACE means a later call resets the
     * pending resume to the newest hold.
     */
    fun scheduleCloudAiAfterAuthHold(context: Context, holdUntil: Long) {
        val delay = (holdUntil - System.currentTimeMillis())
            .coerceAtLeast(1_000L)
        manager(context).enqueueUniqueWork(
            CLOUD_AI_AUTH_RESUME,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CloudAiWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Reads the hold deadline, compared against System.currentTimeMillis by the callers, from
     * private shared preferences; returns 0 when the key is absent.
     */
    private fun preLoginAiHoldUntil(context: Context): Long =
        context
            .getSharedPreferences("ezledger_prelogin_ai_gate", Context.MODE_PRIVATE)
            .getLong("auth_hold_until", 0L)

    /**
     * One-time sync that waits for network, battery not low and storage not low. KEEP absorbs
     * repeat calls while a sync is pending.
     */
    fun enqueueAppDataSync(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        manager(context).enqueueUniqueWork(
            APP_DATA_SYNC,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AppDataSyncWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Appends another sync run 2 s later under the same three constraints.
     */
    fun continueAppDataSync(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        manager(context).enqueueUniqueWork(
            APP_DATA_SYNC,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<AppDataSyncWorker>()
                .setInitialDelay(2, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Periodic sync every 15 minutes. The 15-minute initial delay keeps the first periodic run
     * from landing at startup. KEEP preserves an existing schedule across calls.
     */
    fun enqueuePeriodicAppDataSync(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_APP_DATA_SYNC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<AppDataSyncWorker>(15, TimeUnit.MINUTES)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .build()
        )
    }

    /**
     * Initial runtime-log run 8 s after the call. KEEP drops the request while any APP_RUNTIME_LOG
     * work is pending, including a forced snapshot queued by the methods below.
     */
    fun enqueueAppRuntimeLog(context: Context) {
        manager(context).enqueueUniqueWork(
            APP_RUNTIME_LOG,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AppRuntimeLogWorker>()
                .setInitialDelay(8, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    // Requests a forced runtime-log snapshot, delayed by at least 20 seconds.
    fun enqueueForcedAppRuntimeLog(
        context: Context,
        delaySeconds: Long = 90L,
        forceReason: String = "FORCED_EVENT"
    ) {
        // APPEND_OR_REPLACE queues the forced snapshot behind pending log work instead of letting
        // it be discarded as KEEP would. For example, delaySeconds=5 becomes 20 s, and the default
        // of 90 is used unchanged.
        manager(context).enqueueUniqueWork(
            APP_RUNTIME_LOG,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<AppRuntimeLogWorker>()
                .setInitialDelay(
                    delaySeconds.coerceAtLeast(20L),
                    TimeUnit.SECONDS
                )
                .setInputData(
                    workDataOf(
                        "force_snapshot" to true,
                        "force_reason" to forceReason
                    )
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    // Forced runtime-log snapshot after login that also bypasses the minimum dedupe.
    fun enqueuePostLoginRuntimeLog(context: Context, delaySeconds: Long = 3L) {
        // The delay has a floor of 1 s, so 0 becomes 1 and the default of 3 is unchanged. The
        // input adds "bypass_min_dedupe" to the forced-snapshot flags and fixes the reason to
        // "LOGIN_RECOVERY".
        manager(context).enqueueUniqueWork(
            APP_RUNTIME_LOG,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<AppRuntimeLogWorker>()
                .setInitialDelay(delaySeconds.coerceAtLeast(1L), TimeUnit.SECONDS)
                .setInputData(
                    workDataOf(
                        "force_snapshot" to true,
                        "bypass_min_dedupe" to true,
                        "force_reason" to "LOGIN_RECOVERY"
                    )
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * UPDATE, unlike the other periodic schedules here, applies this request's spec to an existing
     * periodic run instead of ignoring it. The first run waits 15 minutes.
     */
    fun enqueuePeriodicAppRuntimeLog(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_APP_RUNTIME_LOG,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AppRuntimeLogWorker>(15, TimeUnit.MINUTES)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .build()
        )
    }

    /**
     * Requests the drain, then enqueues the mapping worker under KEEP. It has linear 30 s backoff
     * and no constraints.
     */
    fun enqueueAccountingMapping(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            ACCOUNT_MAP,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AccountingMappingWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Same pattern as enqueueAccountingMapping, applied to the association queue.
     */
    fun enqueueAssociation(context: Context) {
        enqueuePipelineDrain(context)
        manager(context).enqueueUniqueWork(
            ASSOCIATE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AssociationWorker>()
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Appends another association run 300 ms later.
     */
    fun continueAssociation(context: Context) {
        manager(context).enqueueUniqueWork(
            ASSOCIATE,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<AssociationWorker>()
                .setInitialDelay(300, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Uses APPEND_OR_REPLACE even as the initial enqueue, so each call, including each startup,
     * chains one more duplicate check. It waits 3 s and needs battery and storage not low.
     */
    fun enqueueFileDuplicateCheck(context: Context) {
        manager(context).enqueueUniqueWork(
            FILE_DUPLICATE,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<FileDuplicateWorker>()
                .setInitialDelay(3, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
        )
    }

    /**
     * Periodic incremental scan every 15 minutes, with no input data. Each run therefore gets no
     * "changed_media_uris", the same as a run appended by enqueueIncrementalDrain.
     */
    fun enqueuePeriodicScan(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            PERIODIC_SCAN,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<IncrementalScanWorker>(15, TimeUnit.MINUTES)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresBatteryNotLow(true)
                        .setRequiresStorageNotLow(true)
                        .build()
                )
                .build()
        )
    }

    /**
     * Runs once a day with a full day's initial delay, so the first maintenance run comes about 24
     * hours after it is first scheduled. Network is explicitly not required; only battery-not-low
     * applies.
     */
    fun enqueueDailyMaintenance(context: Context) {
        manager(context).enqueueUniquePeriodicWork(
            MAINTENANCE,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<MaintenanceWorker>(24, TimeUnit.HOURS)
                .setInitialDelay(24, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .build()
        )
    }
}
