/*
 * Repairs location evidence on journal rows in batches of 240 while WorkerRunRecorder records the
 * run under the class name, work id and attempt count. It stores the processed count as a metric,
 * queues itself again after a full batch, and always queues a journal projection reconcile.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

class LocationResolveWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val repo = (applicationContext as EzLedgerApplication).container.repository
        val handled = repo.repairJournalLocationEvidenceBatch(240)
        RuntimeMetrics.record(applicationContext, "location_resolve_worker", "PROCESSED", handled)
        // A full batch means more rows may remain, so schedule another pass.
        if (handled >= 240) {
            WorkScheduler.enqueueLocationResolve(applicationContext, true)
        }
        // Queued after every pass, full or partial, so projections catch up with the repaired
        // rows.
        WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
        Result.success()
    }
}
