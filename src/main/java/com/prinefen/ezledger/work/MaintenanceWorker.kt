/*
 * Runs background cleanup as a coroutine WorkManager job. It waits for the repository's startup
 * policy, then deletes finished processing tasks, runtime metrics and worker runs older than
 * fourteen days and prunes pipeline state before reporting success.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication

class MaintenanceWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        // Suspends before any database access, so every deletion below happens only after the
        // startup policy has completed.
        repository.awaitStartupPolicyForWorker()
        // Keep two weeks of finished tasks, metrics and worker runs.
        val retentionCutoff = System.currentTimeMillis() - (14L * 24 * 60 * 60 * 1000)
        repository.database.processingTaskDao().deleteOldDone(retentionCutoff)
        repository.prunePipelineState()
        repository.database.runtimeMetricDao().pruneBefore(retentionCutoff)
        repository.database.workerRunDao().pruneBefore(retentionCutoff)
        return Result.success()
    }
}
