package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import kotlinx.coroutines.flow.first

class ClassificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    // Runs once a classification batch has ended: reads the remaining backlogs, schedules the
    // follow-up work that is still needed, records the batch metrics and starts cloud AI work
    // only when no local work is left.
    private suspend fun finishClassificationBatch(
        repository: EzLedgerRepository,
        processed: Int,
        failed: Int,
        autoImported: Int
    ): Result {
        val taskDao = repository.database.processingTaskDao()
        var activeClassification = taskDao.activeCount(TaskType.CLASSIFY)
        if (activeClassification == 0) {
            repository.enqueuePendingClassificationBatch()
            // Read again after queuing the pending batch, so the continuation check below also
            // counts tasks that were just added.
            activeClassification = taskDao.activeCount(TaskType.CLASSIFY)
        }
        val recognizeReady = taskDao.readyCount(TaskType.OCR)
        if (OcrSchedulingPolicy.shouldEnqueue(recognizeReady)) {
            WorkScheduler.enqueueOcr(applicationContext)
        }

        if (activeClassification > 0) {
            WorkScheduler.continueClassification(applicationContext)
        }
        val activeLocalWork = taskDao.activePrimaryLocalCount()
        if (activeLocalWork == 0) {
            if (taskDao.activeCount(TaskType.ASSOCIATE) > 0) {
                WorkScheduler.enqueueAssociation(applicationContext)
            }
            WorkScheduler.enqueueLocationResolve(applicationContext)
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            if (taskDao.activeCount(TaskType.ASSOCIATE) == 0) {
                repository.enqueueScreenshotRuleUpgradeBatch(startWork = false)
                // Classification is counted again after the screenshot upgrade, so the watermark
                // upgrade is queued only when no classification work is active at that point.
                if (taskDao.activeCount(TaskType.CLASSIFY) == 0) {
                    repository.enqueueWatermarkRuleUpgradeBatch(startWork = false)
                }
                // Both upgrade batches are queued with startWork false, so classification is
                // continued here when they left active classification tasks.
                if (taskDao.activeCount(TaskType.CLASSIFY) > 0) {
                    WorkScheduler.continueClassification(applicationContext)
                }
            }
        }
        RuntimeMetrics.record(applicationContext, "classification", "PROCESSED", processed)
        RuntimeMetrics.record(applicationContext, "classification", "FAILED", failed)
        RuntimeMetrics.record(applicationContext, "classification", "AUTO_IMPORTED_RECEIPT", autoImported)
        val settings = repository.settings.first()
        val associationBacklog = taskDao.activeCount(TaskType.ASSOCIATE)
        // Cloud AI waits until primary local work and association are both empty. activeLocalWork
        // is the count read before the scheduling above.
        val cloudAllowed = settings.aiSmartRecognitionEnabled && activeLocalWork == 0 &&
            associationBacklog == 0
        if (cloudAllowed) {
            val queued = repository.enqueuePendingCloudAi(24)
            // The cloud worker also starts when nothing new was queued but cloud or historical
            // cloud tasks are still active.
            if (queued > 0 ||
                taskDao.activeCount(TaskType.CLOUD_AI) > 0 ||
                taskDao.activeCount(TaskType.HISTORICAL_CLOUD_AI) > 0
            ) {
                WorkScheduler.enqueueCloudAi(applicationContext)
            }
        }
        return Result.success()
    }

}
