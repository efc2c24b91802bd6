/*
 * Runs one cloud AI processing task under a shared concurrency limit and turns any
 * non-cancellation failure into a recorded and persisted task failure. A permit is taken from
 * networkGate, and then TaskWriteFence runs the block built by cloudAiWorkerTaskBlock for this
 * task and database. That block gets this runner's scope and every collaborator. The AtomicBoolean
 * flags are shared with the caller. On failure, retryableFailure is set, a metric is recorded and
 * a failure block runs through the same fence.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.DocumentAiRuntimeConfig
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.AssociationDao
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.ExpenseAssociationDao
import com.prinefen.ezledger.data.local.dao.FileMetadataDao
import com.prinefen.ezledger.data.local.dao.JournalDao
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Apart from networkGate, which bounds concurrent runs, and the worker's context used for metrics,
 * the constructor values are passed on to the task or failure block.
 */
internal class CloudAiWorkerTaskRunner(
    private val networkGate: Semaphore,
    private val retryableFailure: AtomicBoolean,
    private val worker: CloudAiWorker,
    private val task: ProcessingTaskEntity,
    private val database: AppDatabase,
    private val mediaDao: MediaDao,
    private val analysisDao: DocumentAnalysisDao,
    private val taskDao: ProcessingTaskDao,
    private val deferredForLocalReprocess: AtomicBoolean,
    private val repository: EzLedgerRepository,
    private val receiptDao: ReceiptDao,
    private val fileMetadataDao: FileMetadataDao,
    private val journalDao: JournalDao,
    private val associationDao: AssociationDao,
    private val noticeShown: AtomicBoolean,
    private val session: AppAuthSession,
    private val preLoginAi: Boolean,
    private val runtime: DocumentAiRuntimeConfig,
    private val pipelineCoordinator: PipelineCoordinator,
    private val expenseAssociationDao: ExpenseAssociationDao,
    private val app: EzLedgerApplication
) {
    // Yields Unit on success; on failure (after the permit is released) yields the Result of persisting the failure.
    suspend fun CoroutineScope.runTask(): Any = try {
        // The permit covers the whole fenced run, database writes included, and is released before
        // either catch branch runs, so failure handling does not occupy a slot.
        networkGate.withPermit {
            // The scope argument is the CoroutineScope receiver of runTask, since the withPermit
            // lambda has no receiver of its own.
            TaskWriteFence.run(
                database,
                task,
                cloudAiWorkerTaskBlock(
                    mediaDao = mediaDao,
                    task = task,
                    analysisDao = analysisDao,
                    taskDao = taskDao,
                    worker = worker,
                    deferredForLocalReprocess = deferredForLocalReprocess,
                    repository = repository,
                    receiptDao = receiptDao,
                    fileMetadataDao = fileMetadataDao,
                    journalDao = journalDao,
                    associationDao = associationDao,
                    database = database,
                    scope = this,
                    noticeShown = noticeShown,
                    session = session,
                    preLoginAi = preLoginAi,
                    runtime = runtime,
                    pipelineCoordinator = pipelineCoordinator,
                    retryableFailure = retryableFailure,
                    expenseAssociationDao = expenseAssociationDao,
                    app = app
                )
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrowing cancellation lets the coroutine stop, instead of the task being marked as
        // failed.
        throw cancelled
    } catch (error: Throwable) {
        // Tells the caller that at least one task failed in a way worth retrying; this runner only
        // ever sets the flag to true.
        retryableFailure.set(true)
        // The recorded text is bounded. For example, an IOException with a 500-character message
        // is logged as "media=<id>;IOException:" plus only the first 160 characters, and a null
        // message becomes empty.
        RuntimeMetrics.record(
            worker.applicationContext,
            "cloud_ai_scheduler",
            "TASK_BOUNDARY_FAILURE",
            1L,
            lastValue = "media=${task.mediaId};${error::class.java.simpleName}:${error.message.orEmpty().take(160)}"
        )
        // runCatching stops an error while persisting the failure from escaping, and its Result
        // becomes the value returned by runTask.
        runCatching {
            TaskWriteFence.run(database, task, cloudAiWorkerFailureBlock(taskDao, task, error))
        }
    }
}
