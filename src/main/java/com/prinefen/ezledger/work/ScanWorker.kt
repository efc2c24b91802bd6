/*
 * Scans the configured directories for new files as a WorkManager coroutine job, unless no full
 * scan was forced, a full scan has already completed and no unfinished scan checkpoint remains.
 * Each run is wrapped by WorkerRunRecorder.run, and the repository's startup policy is awaited
 * before any scan state is read. After a scan it records the counts to RuntimeMetrics and enqueues
 * follow-up work. Classification or document parsing is enqueued only for the kinds of item that
 * were queued, and a file duplicate check is enqueued after every scan. Failures are retried
 * twice, then reported as failure.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

class ScanWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        context = applicationContext,
        workerName = javaClass.simpleName,
        workId = id.toString(),
        runAttemptCount = runAttemptCount
    ) {
        try {
            val repository = (applicationContext as EzLedgerApplication).container.repository
            // Awaited before any scan-state query, so the skip check and the scan below run only
            // after it returns.
            repository.awaitStartupPolicyForWorker()
            val forceFullScan = inputData.getBoolean(KEY_FORCE_FULL, false)
            // For example, forced=false, completed=true and an incomplete checkpoint present gives
            // false, so an interrupted full scan is run again.
            val shouldSkip = !forceFullScan &&
                repository.hasCompletedFullScan() &&
                !repository.hasIncompleteFullScanCheckpoint()

            if (shouldSkip) {
                RuntimeMetrics.record(
                    context = applicationContext,
                    metricKey = "scan",
                    dimension = "SKIPPED_ALREADY_BASELINED"
                )
                // 即使已完成基线扫描，也要唤起增量队列排水器。
                WorkScheduler.enqueueIncrementalDrain(applicationContext)
                return@run Result.success(
                    workDataOf("skipped" to true)
                )
            }

            // The elapsed wall-clock time is attached only to the DISCOVERED metric.
            val importStartedAt = System.currentTimeMillis()
            val result = repository.scanConfiguredDirectories()
            val elapsedMs = System.currentTimeMillis() - importStartedAt
            RuntimeMetrics.record(
                context = applicationContext,
                metricKey = "scan",
                dimension = "DISCOVERED",
                count = result.discovered.toLong(),
                durationMs = elapsedMs
            )
            RuntimeMetrics.record(
                context = applicationContext,
                metricKey = "scan",
                dimension = "INSERTED",
                count = result.inserted.toLong()
            )
            RuntimeMetrics.record(
                context = applicationContext,
                metricKey = "scan",
                dimension = "AUTO_IMPORTED",
                count = result.autoImported.toLong()
            )
            // A scan that queued zero images starts no classification work.
            if (result.queuedImages > 0) {
                WorkScheduler.enqueueClassification(applicationContext)
            }
            if (result.queuedDocuments > 0) {
                WorkScheduler.enqueueDocumentParse(applicationContext)
            }

            // 扫描完成后排队文件重复检查。
            WorkScheduler.enqueueFileDuplicateCheck(applicationContext)

            // Progress carries all five counts, while the success output keeps only inserted and
            // autoImported.
            setProgress(
                workDataOf(
                    "discovered" to result.discovered,
                    "inserted" to result.inserted,
                    "autoImported" to result.autoImported,
                    "queuedImages" to result.queuedImages,
                    "queuedDocuments" to result.queuedDocuments
                )
            )
            Result.success(
                workDataOf(
                    "inserted" to result.inserted,
                    "autoImported" to result.autoImported
                )
            )
        } catch (throwable: Throwable) {
            // runAttemptCount starts at 0, so the first two failing runs retry and the third
            // returns failure with the message, or an empty string when the throwable has none.
            if (runAttemptCount < 2) {
                Result.retry()
            } else {
                Result.failure(
                    workDataOf("error" to (throwable.message ?: ""))
                )
            }
        }
    }

    companion object {
        /**
         * Input key read with a default of false; true bypasses the skip check.
         */
        const val KEY_FORCE_FULL = "force_full_scan"
    }
}
