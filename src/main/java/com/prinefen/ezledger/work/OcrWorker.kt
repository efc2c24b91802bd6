package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import java.util.concurrent.CancellationException

/** Reads the text of photos the classifier queued for OCR and stores the receipt fields found in it. */
class OcrWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        applicationContext,
        javaClass.simpleName,
        id.toString(),
        runAttemptCount
    ) { runWorkerBody() }

    private suspend fun runWorkerBody(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val taskDao = database.processingTaskDao()
        val mediaDao = database.mediaDao()
        val pipeline = PipelineCoordinator(applicationContext)
        var processed = 0
        var failed = 0
        ReceiptOcrEngine(applicationContext).use { ocr ->
            taskDao.claim(TaskType.OCR, MemoryPressurePolicy.ocrClaim(applicationContext), OCR_LEASE_MS).forEach { task ->
                TaskWriteFence.run(database, task) {
                    try {
                        val media = mediaDao.getById(task.mediaId)
                        // Sources that are gone or not imported close the task without a result.
                        if (media == null || media.isDeleted || !media.isImported) {
                            taskDao.markDone(task.id)
                            return@run
                        }
                        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, media.id, "OCR")
                        val parsed = ocr.recognize(media.uri, media.sourceCreatedAt, media.displayName)
                        val receiptId = repository.saveOcrResult(media, parsed)
                        mediaDao.updateOcrOutcome(media.id, OcrState.SUCCESS, parsed.accuracy)
                        val now = System.currentTimeMillis()
                        // A stored receipt goes on to association, as a parsed document does.
                        if (receiptId != null) {
                            taskDao.enqueue(
                                listOf(
                                    ProcessingTaskEntity(
                                        mediaId = media.id,
                                        taskType = TaskType.ASSOCIATE,
                                        createdAt = now,
                                        updatedAt = now,
                                    )
                                )
                            )
                            // As a parsed document does, it is also mapped to accounting codes.
                            taskDao.requeue(media.id, TaskType.ACCOUNT_MAP, priority = 40, now = now)
                        }
                        taskDao.markDone(task.id, now)
                        pipeline.refresh(
                            media.id,
                            if (receiptId != null) "ASSOCIATION_PENDING" else "LOCAL_REVIEW_COMPLETE",
                            "ocr complete"
                        )
                        processed += 1
                    } catch (error: Throwable) {
                        if (error is CancellationException) throw error
                        failed += 1
                        val finalAttempt = task.attemptCount >= 2
                        if (finalAttempt) mediaDao.updateOcrOutcome(task.mediaId, OcrState.FAILED, 0)
                        taskDao.markFailedOrPending(
                            task.id,
                            if (finalAttempt) TaskState.FAILED else TaskState.PENDING,
                            error.message.orEmpty()
                        )
                    }
                }
            }
        }
        RuntimeMetrics.record(applicationContext, "ocr", "PROCESSED", processed.toLong())
        RuntimeMetrics.record(applicationContext, "ocr", "FAILED", failed.toLong())
        if (taskDao.activeCount(TaskType.OCR) > 0) {
            WorkScheduler.continueOcr(applicationContext)
        }
        if (taskDao.activeCount(TaskType.ASSOCIATE) > 0) {
            WorkScheduler.enqueueAssociation(applicationContext)
        }
        if (taskDao.activeCount(TaskType.ACCOUNT_MAP) > 0) {
            WorkScheduler.enqueueAccountingMapping(applicationContext)
        }
        // The run that ends the primary local work starts classification, whose idle branch queues the follow-ups and cloud review.
        if (processed + failed > 0 && taskDao.activePrimaryLocalCount() == 0) {
            WorkScheduler.enqueueClassification(applicationContext)
        }
        return Result.success(workDataOf("processed" to processed, "failed" to failed))
    }

    private companion object {
        /** The engine's own total timeout is well inside this lease. */
        const val OCR_LEASE_MS = 5 * 60_000L
    }
}
