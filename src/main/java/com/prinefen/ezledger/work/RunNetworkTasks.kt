/*
 * Runs a batch of processing tasks in parallel on the IO dispatcher, waits for all of them, and
 * returns their results in input order. Each task gets its own coroutine, and all of them share
 * one semaphore. The semaphore is handed to runWorkerBodyTask rather than acquired here. The
 * AtomicBoolean flags are the same objects in every task, so a write from one task is visible to
 * the others and to the caller.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.DocumentAiRuntimeConfig
import com.prinefen.ezledger.data.local.AppDatabase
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
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

// 云端 AI 任务在 IO 线程上并发执行，网络请求数受信号量限制
internal suspend fun runNetworkTasks(
    networkConcurrency: Int,
    tasks: List<ProcessingTaskEntity>,
    retryableFailure: AtomicBoolean,
    worker: CloudAiWorker,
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
): List<Any> = coroutineScope {
    // A new semaphore is made on each call, so the limit holds within this batch only.
    // networkConcurrency must be positive, because kotlinx Semaphore rejects zero or negative
    // permits.
    val networkGate = Semaphore(networkConcurrency)
    // All coroutines start before any is awaited. Inside coroutineScope, an exception from one
    // task cancels its siblings and is rethrown from this function. An empty task list gives an
    // empty result list.
    tasks.map { task ->
        async(Dispatchers.IO) {
            // Each result is typed as Any, so callers must check its type themselves.
            runWorkerBodyTask(
                networkGate = networkGate,
                retryableFailure = retryableFailure,
                worker = worker,
                task = task,
                database = database,
                mediaDao = mediaDao,
                analysisDao = analysisDao,
                taskDao = taskDao,
                deferredForLocalReprocess = deferredForLocalReprocess,
                repository = repository,
                receiptDao = receiptDao,
                fileMetadataDao = fileMetadataDao,
                journalDao = journalDao,
                associationDao = associationDao,
                noticeShown = noticeShown,
                session = session,
                preLoginAi = preLoginAi,
                runtime = runtime,
                pipelineCoordinator = pipelineCoordinator,
                expenseAssociationDao = expenseAssociationDao,
                app = app,
            )
        }
    }.awaitAll()
}
