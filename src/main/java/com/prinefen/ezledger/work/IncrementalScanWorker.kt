package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/** Drains the durable media-change queue. */
class IncrementalScanWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        try {
            val safetyTick = inputData.getBoolean(KEY_SAFETY_TICK, false)
            val notificationUris = inputData.getStringArray(KEY_URIS)
                ?.asSequence()
                ?.map { it.trim() }
                ?.filter { it.startsWith("content://") }
                ?.distinct()
                ?.take(MAX_URIS)
                ?.toList()
                .orEmpty()
            val app = applicationContext as EzLedgerApplication
            val repository = app.container.repository
            // Must complete before the enqueue, reconcile and drain calls below, so none of them
            // runs ahead of the startup policy.
            repository.awaitStartupPolicyForWorker()
            // Every attempt queues the reported URIs, since an earlier attempt may have stopped
            // before they were enqueued.
            if (notificationUris.isNotEmpty()) {
                repository.enqueueMediaChangeUris(notificationUris)
            }

            var totalDiscovered = 0
            var totalInserted = 0
            var totalAutoImported = 0
            var totalImages = 0
            var totalDocuments = 0
            // Nothing was reported and nothing is queued: reconcile the configured directories instead.
            if (notificationUris.isEmpty() && repository.readyMediaChangeCount() == 0) {
                val reconcile = repository.scanConfiguredDirectories()
                totalDiscovered += reconcile.discovered
                totalInserted += reconcile.inserted
                totalAutoImported += reconcile.autoImported
                totalImages += reconcile.queuedImages
                totalDocuments += reconcile.queuedDocuments
                RuntimeMetrics.record(applicationContext, "incremental_scan", "PERIODIC_DIRECTORY_RECONCILE", reconcile.inserted.toLong())
            }
            var passes = 0
            // Drain at most MAX_DRAIN_PASSES batches of ready media changes in this run.
            while (passes < MAX_DRAIN_PASSES && repository.readyMediaChangeCount() > 0) {
                val summary = repository.processQueuedMediaChanges(MAX_URIS)
                totalDiscovered += summary.discovered; totalInserted += summary.inserted; totalAutoImported += summary.autoImported
                totalImages += summary.queuedImages; totalDocuments += summary.queuedDocuments
                passes += 1
            }
            RuntimeMetrics.record(applicationContext, "incremental_scan", "DISCOVERED", totalDiscovered.toLong())
            RuntimeMetrics.record(applicationContext, "incremental_scan", "INSERTED", totalInserted.toLong())
            RuntimeMetrics.record(applicationContext, "incremental_scan", "AUTO_IMPORTED", totalAutoImported.toLong())
            // Each follow-up is tied to one total: queued images trigger classification, queued
            // documents trigger parsing, and any insertion triggers the duplicate check.
            if (totalImages > 0) WorkScheduler.enqueueClassification(applicationContext)
            if (totalDocuments > 0) WorkScheduler.enqueueDocumentParse(applicationContext)
            if (totalInserted > 0) WorkScheduler.enqueueFileDuplicateCheck(applicationContext)
            // Ready work left over is handed to a new drain run; otherwise retry while changes are still pending.
            val ready = repository.readyMediaChangeCount()
            val pending = repository.pendingMediaChangeCount()
            // When ready changes remain, a fresh drain is scheduled and this run still reports
            // success. A retry happens only when nothing is ready but changes are still pending.
            if (ready > 0) WorkScheduler.enqueueIncrementalDrain(applicationContext)
            else if (pending > 0) return@run Result.retry()
            if (safetyTick) RuntimeMetrics.record(applicationContext, "incremental_scan", "LEGACY_FIVE_MINUTE_TICK_DRAINED", 1L)
            Result.success(workDataOf("discovered" to totalDiscovered, "inserted" to totalInserted, "autoImported" to totalAutoImported, "queuedImages" to totalImages, "queuedDocuments" to totalDocuments))
        } catch (exception: Throwable) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry. From the third attempt on,
            // the run fails with the exception message, or an empty string if it has none.
            if (runAttemptCount < 2) Result.retry() else Result.failure(workDataOf("error" to (exception.message.orEmpty())))
        }
    }

    companion object {
        const val KEY_URIS = "changed_media_uris"
        const val KEY_SAFETY_TICK = "five_minute_import_safety"
        /**
         * Caps both the incoming URI list and each drain batch.
         */
        private const val MAX_URIS = 64
        private const val MAX_DRAIN_PASSES = 4
    }
}
