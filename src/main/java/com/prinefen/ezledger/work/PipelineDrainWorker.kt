package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.PipelineRuntimeState
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * Keeps the local lanes going until no task is active: each run kicks every lane, recovers stalled
 * ones and, while a backlog remains, retries on the linear 15 s backoff WorkScheduler sets.
 */
class PipelineDrainWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return WorkerRunRecorder.run(
            context = applicationContext,
            workerName = javaClass.simpleName,
            workId = id.toString(),
            runAttemptCount = runAttemptCount,
        ) {
            val repository = (applicationContext as EzLedgerApplication).container.repository
            repository.awaitStartupPolicyForWorker()
            val backlog = repository.taskDao.activeCountAll()
            PipelineRuntimeState.progress(applicationContext, backlog, "drain")
            if (backlog <= 0) {
                PipelineRuntimeState.coordinatorStopped(applicationContext, 0)
                return@run Result.success()
            }
            WorkScheduler.kickLocalWorkers(applicationContext)
            PipelineRecoveryCoordinator.recover(applicationContext, repository.taskDao, "drain")
            Result.retry()
        }
    }
}
