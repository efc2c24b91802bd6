package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder

class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    // Runs the worker body through the run recorder so each attempt is tracked.
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        context = applicationContext,
        workerName = javaClass.simpleName,
        workId = id.toString(),
        runAttemptCount = runAttemptCount
    ) { runWorkerBody() }

    private companion object {
        const val CURRENT_LOCAL_PRIORITY_FLOOR = 50
        const val CURRENT_PRIORITY_FLOOR = 50

        /**
         * Values are in milliseconds, so 12_000L is 12 seconds.
         */
        const val EXIF_TIMEOUT_MS = 12_000L
        const val WATERMARK_PREFLIGHT_TIMEOUT_MS = 12_000L
        const val FINGERPRINT_TIMEOUT_MS = 20_000L
        const val CLASSIFIER_TIMEOUT_MS = 50_000L
        /**
         * The four step timeouts above add up to 94,000 ms, which is under this 180,000 ms lease.
         */
        const val CLASSIFICATION_LEASE_MS = 180_000L
    }
}
