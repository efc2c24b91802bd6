package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

/**
 * The start-up pass of PipelineRecoveryCoordinator: lanes left with stale running or waiting tasks
 * by the last process are requeued and restarted, and the drain follows while work remains.
 */
class PipelineRecoveryWorker(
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
            PipelineRecoveryCoordinator.recover(applicationContext, repository.taskDao, "startup_recovery")
            if (repository.taskDao.activeCountAll() > 0) WorkScheduler.enqueuePipelineDrain(applicationContext)
            Result.success()
        }
    }
}
