/*
 * Runs as a WorkManager job that repairs and cleans journal projection data through the app
 * repository, with the work wrapped in WorkerRunRecorder. It first checks primary processing load.
 * Under load it runs one small repair batch, records a metric and stops. Otherwise it runs the
 * repair passes in a fixed order, then cleanup, may queue journal AI review and cloud AI work,
 * records one completion metric, and re-enqueues itself when batches came back full.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

class JournalProjectionReconcileWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        applicationContext,
        javaClass.simpleName,
        id.toString(),
        runAttemptCount
    ) {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        val processingTaskDao = repository.database.processingTaskDao()
        // Busy means the count for threshold 50 is above 2: three such tasks take the short path,
        // two do not.
        val primaryBusy = processingTaskDao.activePrimaryLocalAtOrAbove(50) > 2
        // While primary processing is busy, only do a small repair batch and skip the rest.
        if (primaryBusy) {
            val repaired = repository.repairMissingJournalContextsBatch(12)
            RuntimeMetrics.record(
                context = applicationContext,
                metricKey = "journal_projection_reconcile",
                dimension = "HOT_RECONCILE_PRIMARY_BUSY",
                count = repaired.toLong(),
                lastValue = "batch=12"
            )
            return@run Result.success()
        }
        var totalRepaired = 0
        // Two batches of 80 each, so 160 in the total is what two full batches add up to.
        repeat(2) {
            val repaired = repository.repairMissingJournalContextsBatch(80)
            totalRepaired += repaired
        }
        val repairedScreenshots = repository.repairScreenshotJournalEvidenceBatch(40)
        val repairedFieldDictionary = repository.repairReceiptFieldDictionaries()
        val repairedDocuments = repository.repairDocumentArchiveActivities()
        val repairedWatermarkCaptures = repository.repairWatermarkDuplicateCaptureEvidenceBatch(40)
        val cleaned = repository.reconcileJournalProjectionCleanup()
        // Any failure here becomes 0, so the run goes on to record metrics and no cloud AI work is
        // scheduled.
        val queuedJournalAi = runCatching {
            repository.enqueueJournalQualityAiReview()
        }.getOrDefault(0)
        if (queuedJournalAi > 0) {
            WorkScheduler.enqueueCloudAi(applicationContext)
        }
        RuntimeMetrics.record(
            context = applicationContext,
            metricKey = "journal_projection_reconcile",
            dimension = "COMPLETE",
            count = totalRepaired.toLong(),
            lastValue = "cleaned=$cleaned;archive_docs=$repairedDocuments;watermark_original_geo=$repairedWatermarkCaptures;screenshot_repairs=$repairedScreenshots;dictionary_changes=$repairedFieldDictionary;journal_ai_queued=$queuedJournalAi"
        )
        // Full batches suggest more work remains, so schedule another pass.
        if (totalRepaired >= 160 || repairedWatermarkCaptures >= 40 || repairedScreenshots >= 40) {
            // For example, 80 + 80 = 160 re-enqueues, while 80 + 79 with smaller other counts does
            // not.
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext, append = true)
        }
        Result.success()
    }
}
