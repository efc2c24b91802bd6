package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.document.LocalDocumentParser
import kotlin.jvm.internal.Ref

/** Parses PDF, Office and e-mail files locally through parseDocumentTask. */
class DocumentParseWorker(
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
        val parser = LocalDocumentParser(applicationContext)
        val pipeline = PipelineCoordinator(applicationContext)
        val queuedAccounting = Ref.IntRef()
        val processed = Ref.IntRef()
        val failed = Ref.IntRef()
        taskDao.claim(TaskType.DOCUMENT_PARSE, BATCH_SIZE, PARSE_LEASE_MS).forEach { task ->
            TaskWriteFence.run(database, task) {
                PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, task.mediaId, "DOCUMENT_PARSE")
                parseDocumentTask(
                    database.mediaDao(), task, taskDao, parser, database.documentAnalysisDao(), repository,
                    database.fileMetadataDao(), queuedAccounting, pipeline, processed, failed
                )
            }
        }
        RuntimeMetrics.record(applicationContext, "document_parse", "PROCESSED", processed.element.toLong())
        RuntimeMetrics.record(applicationContext, "document_parse", "FAILED", failed.element.toLong())
        // parseDocumentTask queues an ACCOUNT_MAP task after every successful parse.
        if (queuedAccounting.element > 0) {
            WorkScheduler.enqueueAccountingMapping(applicationContext)
        }
        if (taskDao.activeCount(TaskType.ASSOCIATE) > 0) {
            WorkScheduler.enqueueAssociation(applicationContext)
        }
        if (taskDao.activeCount(TaskType.DOCUMENT_PARSE) > 0) {
            WorkScheduler.continueDocumentParse(applicationContext)
        }
        // The run that ends the primary local work starts classification, whose idle branch queues the follow-ups and cloud review.
        if (processed.element + failed.element > 0 && taskDao.activePrimaryLocalCount() == 0) {
            WorkScheduler.enqueueClassification(applicationContext)
        }
        return Result.success(workDataOf("processed" to processed.element, "failed" to failed.element))
    }

    private companion object {
        const val BATCH_SIZE = 4
        const val PARSE_LEASE_MS = 5 * 60_000L
    }
}
