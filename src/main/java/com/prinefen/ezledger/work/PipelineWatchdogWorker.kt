/*
 * Background worker that checks for active processing tasks and, when some exist, runs pipeline
 * recovery, starts the keep-alive service if anything was recovered, and queues a pipeline drain,
 * with the whole run wrapped by WorkerRunRecorder.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

class PipelineWatchdogWorker(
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
            val container = (applicationContext as EzLedgerApplication).container
            container.repository.awaitStartupPolicyForWorker()
            val taskDao = container.repository.database.processingTaskDao()
            // With no active tasks there is nothing to recover or drain, so the run ends early
            // with success.
            if (taskDao.activeCountAll() <= 0) {
                return@run Result.success()
            }

            val recovered = PipelineRecoveryCoordinator.recover(
                context = applicationContext,
                dao = taskDao,
                reason = "watchdog",
            )
            // The keep-alive service is requested only when recovery reports a positive count.
            if (recovered > 0) {
                PipelineKeepAliveService.startIfAllowed(applicationContext, reason = "shared_watchdog")
            }
            // The drain is queued whenever active tasks existed, even if recovery returned zero.
            WorkScheduler.enqueuePipelineDrain(applicationContext, false)
            Result.success()
        }
    }
}
