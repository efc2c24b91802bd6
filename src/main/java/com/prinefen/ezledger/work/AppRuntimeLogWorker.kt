package com.prinefen.ezledger.work

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppRuntimeLogApi
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.diagnostics.DeviceStateTracker
import com.prinefen.ezledger.diagnostics.PipelineRuntimeState
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeCrashRecorder
import com.prinefen.ezledger.diagnostics.RuntimeLogOutbox
import com.prinefen.ezledger.diagnostics.RuntimeLoggingPolicy
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.RuntimeReliabilityPolicy
import com.prinefen.ezledger.diagnostics.RuntimeSnapshotEvidence
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends the runtime snapshot (pipeline flow, lanes, device state, worker runs, last crash) to the
 * runtime log service: the account's when signed in, else device-scoped. Reports that do not get
 * through wait in RuntimeLogOutbox and go first on the next run.
 */
class AppRuntimeLogWorker(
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
            val context = applicationContext
            val force = inputData.getBoolean("force_snapshot", false)
            // The server's switch is read first; it also clears the outbox when logging is turned off.
            runCatching { WpRuntimeConfigApi.runtimeLogging() }
            if (!RuntimeLoggingPolicy.isEnabled(context)) return@run Result.success()
            val repository = (context as EzLedgerApplication).container.repository
            val session = repository.authSession.value
            suspend fun send(payload: JSONObject) = runCatching {
                if (session.isLoggedIn) AppRuntimeLogApi.submit(context, session.token, payload)
                else AppRuntimeLogApi.submitDevice(context, payload)
            }.getOrNull()

            RuntimeLogOutbox.oldest(context).forEach { (file, payload) ->
                if (send(payload)?.success != true) return@run Result.retry()
                RuntimeLogOutbox.delete(file)
            }
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // Forced snapshots keep a shorter gap; the post-login one skips it.
            val minGap = if (force) FORCED_MIN_GAP_MS else MIN_GAP_MS
            if (!inputData.getBoolean("bypass_min_dedupe", false) && now - prefs.getLong(KEY_LAST_SENT, 0L) in 0 until minGap) {
                return@run Result.success()
            }

            val startElapsed = SystemClock.elapsedRealtime()
            val taskDao = repository.taskDao
            val runtime = PipelineRuntimeState.snapshot(context)
            val device = DeviceStateTracker.snapshot(context)
            val crash = RuntimeCrashRecorder.snapshot(context)
            val outbox = RuntimeLogOutbox.stats(context)
            val backlog = taskDao.activeCountAll()
            val noProgress = backlog > 0 && now - runtime.lastProgressAt >= RuntimeReliabilityPolicy.STALE_MS
            val payload = JSONObject()
                .put("schema_version", SCHEMA)
                .put("report_uid", UUID.randomUUID().toString())
                .put("recorded_at", now)
                .put("event_type", if (force) "forced_snapshot" else "runtime_snapshot")
                .put("force_snapshot", force)
                .put("force_reason", inputData.getString("force_reason").orEmpty())
                .put("session_phase", if (session.isLoggedIn) "LOGGED_IN" else "PRE_LOGIN")
                .put("pipeline_flow", JSONObject()
                    .put("backlog", backlog)
                    .put("last_progress_at", runtime.lastProgressAt)
                    .put("progress_source", runtime.progressSource)
                    .put("coordinator_started_at", runtime.coordinatorStartedAt)
                    .put("coordinator_stopped_at", runtime.coordinatorStoppedAt)
                    .put("active_stall", RuntimeReliabilityPolicy.activeStall(noProgress, device.state == "OFF" && backlog > 0))
                    .put("lanes", JSONArray().apply {
                        PipelineWorkerHeartbeat.snapshot(context, LANES.values).zip(LANES.keys).forEach { (beat, type) ->
                            put(JSONObject()
                                .put("task_type", type.name)
                                .put("worker", beat.worker)
                                .put("heartbeat_at", beat.at)
                                .put("heartbeat_detail", beat.detail)
                                .put("ready", taskDao.readyCount(type, now))
                                .put("live_running", taskDao.liveRunningCount(type, now))
                                .put("expired_running", taskDao.expiredRunningCount(type, now)))
                        }
                    }))
                .put("device_state", JSONObject()
                    .put("screen_state", device.state)
                    .put("last_on_at", device.lastOnAt)
                    .put("last_off_at", device.lastOffAt)
                    .put("backlog_at_screen_off", device.backlogAtScreenOff)
                    .put("backlog_at_screen_on", device.backlogAtScreenOn))
                .put("worker_runs", JSONArray().apply {
                    repository.database.workerRunDao().recent(now - REPORT_WINDOW_MS, 50).forEach { run ->
                        put(JSONObject()
                            .put("worker", run.workerName)
                            .put("started_at", run.startedAt)
                            .put("finished_at", run.finishedAt)
                            .put("result", run.result)
                            .put("error_class", run.errorClass)
                            .put("rows_processed", run.rowsProcessed))
                    }
                })
                .put("last_crash", JSONObject()
                    .put("count", crash.count)
                    .put("at", crash.at)
                    .put("exception_class", crash.exceptionClass)
                    .put("message", crash.message))
                .put("outbox", JSONObject().put("count", outbox.count).put("bytes", outbox.bytes))
            val totals = repository.database.runtimeMetricDao().since(0L).filter { it.bucketStart == 0L }
            val prepared = RuntimeSnapshotEvidence.attach(context, payload, totals, now)
            val durationMs = SystemClock.elapsedRealtime() - startElapsed
            payload.put("collection", JSONObject()
                .put("session_phase", payload.getString("session_phase"))
                .put("duration_ms", durationMs)
                .put("usable", RuntimeReliabilityPolicy.collectionUsable(now, System.currentTimeMillis(), durationMs)))

            val result = send(payload)
            if (result?.success != true) {
                // The snapshot is taken: it waits in the outbox, and the retry sends it rather than a new one.
                RuntimeLogOutbox.save(context, payload)
                prefs.edit().putLong(KEY_LAST_SENT, now).apply()
                RuntimeMetrics.record(context, "runtime_log", "UPLOAD_FAILED", lastValue = result?.code.orEmpty())
                return@run Result.retry()
            }
            RuntimeSnapshotEvidence.commit(context, prepared)
            prefs.edit().putLong(KEY_LAST_SENT, now).apply()
            RuntimeMetrics.record(context, "runtime_log", "UPLOADED", lastValue = "server_disk_used=${result.serverDiskUsedPercent}")
            Result.success()
        }
    }

    private companion object {
        const val SCHEMA = "app_runtime_v2"
        const val PREFS = "ezledger_runtime_log_worker"
        const val KEY_LAST_SENT = "last_sent_at"
        const val MIN_GAP_MS = 10 * 60_000L
        const val FORCED_MIN_GAP_MS = 60_000L
        const val REPORT_WINDOW_MS = 60 * 60_000L
        val LANES = linkedMapOf(
            TaskType.CLASSIFY to "ClassificationWorker",
            TaskType.OCR to "OcrWorker",
            TaskType.DOCUMENT_PARSE to "DocumentParseWorker",
            TaskType.ASSOCIATE to "AssociationWorker",
        )
    }
}
