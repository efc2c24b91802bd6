/*
 * Runs one background pass that repairs journal records and backfills image EXIF metadata through
 * the app repository, then decides whether to queue another pass. It waits for the repository's
 * startup policy, repairs missing journal contexts, then backfills images. Location evidence is
 * repaired only once image backfill is complete or blocked by permission.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication

class ExifJournalBackfillWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val app = applicationContext as EzLedgerApplication
            val repository = app.container.repository
            repository.awaitStartupPolicyForWorker()
            val repairedContexts = repository.repairMissingJournalContextsBatch(batchSize = 120)
            val imageBackfill = repository.backfillImageExifMetadataIfNeeded(batchSize = 800)
            // When permission blocks images, a follow-up is queued only if a repair batch came
            // back full.
            if (imageBackfill.blockedByPermission) {
                val repairedFooterLocations = repository.repairJournalLocationEvidenceBatch(batchSize = 160)
                if (repairedContexts >= 120 || repairedFooterLocations >= 160) {
                    WorkScheduler.continueExifJournalBackfill(applicationContext)
                }
                return Result.success()
            }
            // Incomplete image backfill queues another pass and returns before location repair.
            if (!imageBackfill.complete) {
                WorkScheduler.continueExifJournalBackfill(applicationContext)
                return Result.success()
            }
            val repairedFooterLocations = repository.repairJournalLocationEvidenceBatch(batchSize = 160)
            // A full batch means more rows may remain, so schedule another pass.
            if (repairedContexts >= 120 || repairedFooterLocations >= 160) {
                WorkScheduler.continueExifJournalBackfill(applicationContext)
            }
            Result.success()
        } catch (error: Throwable) {
            // runAttemptCount starts at zero, so two retries happen before failure; the message is
            // cut to 240 characters.
            if (runAttemptCount < 2) {
                Result.retry()
            } else {
                Result.failure(workDataOf("error" to (error.message ?: "").take(240)))
            }
        }
    }
}
