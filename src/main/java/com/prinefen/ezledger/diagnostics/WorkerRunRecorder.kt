/*
 * Records each background worker run as a database row and a heartbeat around the worker's own
 * body. run looks up the DAO from the app database and hands off to runWithDao, which does the
 * work. runWithDao writes a start row first, then runs the block with a WorkerRunAccounting in its
 * coroutine context so the block can add to a row count. It then closes the row for the same
 * workId as a result name, CANCELLED or EXCEPTION.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import androidx.work.ListenableWorker
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.WorkerRunAccounting
import com.prinefen.ezledger.data.local.dao.WorkerRunDao
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object WorkerRunRecorder {
    suspend fun run(
        context: Context,
        workerName: String,
        workId: String,
        runAttemptCount: Int,
        block: suspend () -> ListenableWorker.Result
    ): ListenableWorker.Result {
        // The application context is used only for the database lookup; the original context goes
        // on to the heartbeat and metrics calls.
        val appContext = context.applicationContext
        return runWithDao(
            context = context,
            workerName = workerName,
            workId = workId,
            runAttemptCount = runAttemptCount,
            dao = AppDatabase.getInstance(appContext).workerRunDao(),
            block = block
        )
    }

    internal suspend fun runWithDao(
        context: Context,
        workerName: String,
        workId: String,
        runAttemptCount: Int,
        dao: WorkerRunDao,
        block: suspend () -> ListenableWorker.Result
    ): ListenableWorker.Result {
        val startedAt = System.currentTimeMillis()
        PipelineWorkerHeartbeat.beat(context, workerName, detail = "START")
        // The start row is written before the block runs, so each later finish call targets a row
        // that already exists for this workId.
        dao.upsert(
            WorkerRunEntity(
                workId = workId,
                workerName = workerName.take(100),
                startedAt = startedAt,
                runAttemptCount = runAttemptCount
            )
        )
        val accounting = WorkerRunAccounting()
        return try {
            // The accounting element travels in the coroutine context, so code inside block can
            // add to rowsProcessed without being passed it.
            withContext(accounting) {
                block()
            }.also { result ->
                val resultName = result::class.java.simpleName.uppercase(Locale.ROOT)
                dao.finish(workId, System.currentTimeMillis(), resultName, "", "", accounting.rowsProcessed)
                PipelineWorkerHeartbeat.beat(context, workerName, detail = "FINISH:${result::class.java.simpleName}")
            }
        } catch (cancelled: CancellationException) {
            // Record the cancellation even though the caller's scope is already cancelled.
            withContext(NonCancellable) {
                withTimeoutOrNull(2_000L) {
                    dao.finish(
                        workId = workId,
                        finishedAt = System.currentTimeMillis(),
                        result = "CANCELLED",
                        errorClass = "",
                        errorMessage = "",
                        rowsProcessed = accounting.rowsProcessed
                    )
                }
            }
            // This handler comes before the Throwable one, so a cancellation is never recorded as
            // EXCEPTION.
            throw cancelled
        } catch (throwable: Throwable) {
            dao.finish(
                workId = workId,
                finishedAt = System.currentTimeMillis(),
                result = "EXCEPTION",
                errorClass = throwable::class.java.name.take(180),
                errorMessage = RuntimePrivacySanitizer.sanitize(throwable.message.orEmpty(), 1_000),
                rowsProcessed = accounting.rowsProcessed
            )
            PipelineWorkerHeartbeat.beat(context, workerName, detail = "EXCEPTION:${throwable::class.java.simpleName}")
            RuntimeMetrics.record(
                context,
                "worker_exception",
                workerName,
                lastValue = throwable::class.java.simpleName
            )
            // The error is rethrown after it is recorded, so the caller still sees the original
            // failure.
            throw throwable
        }
    }
}
