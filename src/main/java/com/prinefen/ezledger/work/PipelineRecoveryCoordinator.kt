/*
 * Restarts stalled pipeline worker lanes when durable tasks remain but the lane seems idle or
 * stuck. A mutex makes a call that overlaps a running pass return 0 instead of waiting. For each
 * lane it reads task counts from the DAO and the worker heartbeat. Per-lane timestamps in shared
 * preferences enforce a grace period and, through RuntimeReliabilityPolicy, a cooldown. An allowed
 * lane has its stale running tasks requeued, its worker force-restarted and a metric recorded, and
 * the result counts restarted lanes.
 */
package com.prinefen.ezledger.work

import android.content.Context
import android.os.SystemClock
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.RuntimeReliabilityPolicy
import kotlinx.coroutines.sync.Mutex

object PipelineRecoveryCoordinator {
    private val mutex = Mutex()
    /**
     * The linked map keeps insertion order, so lanes are checked in this order; each worker name
     * serves for the heartbeat lookup and as a preference key.
     */
    private val lanes = linkedMapOf(
        TaskType.CLASSIFY to "ClassificationWorker",
        TaskType.OCR to "OcrWorker",
        TaskType.DOCUMENT_PARSE to "DocumentParseWorker",
        TaskType.ASSOCIATE to "AssociationWorker"
    )
    suspend fun recover(context: Context, dao: ProcessingTaskDao, reason: String): Int {
        if (!mutex.tryLock()) return 0
        return try {
            val prefs = context.applicationContext.getSharedPreferences("recovery_gate_v3414", Context.MODE_PRIVATE)
            var recovered = 0
            lanes.forEach { (type, worker) ->
                val now = System.currentTimeMillis()
                val nowElapsed = SystemClock.elapsedRealtime()
                val heartbeat = PipelineWorkerHeartbeat.snapshot(context, listOf(worker)).first().at
                val ready = dao.readyCount(type, now)
                val softExpired = dao.expiredRunningCount(type, now)
                val live = dao.liveRunningCount(type, now)
                val hardStaleLive = dao.hardStaleLiveRunningCount(type, now - RuntimeReliabilityPolicy.HARD_STALE_LIVE_MS, now)
                val durableWork = ready + softExpired + live
                val workKey = worker + "_active_since_elapsed"
                // With no ready, expired or live work the first-seen mark is cleared, so a later
                // burst starts a fresh grace period.
                if (durableWork <= 0) {
                    prefs.edit().remove(workKey).apply()
                    return@forEach
                }
                val heartbeatMissing = heartbeat <= 0L
                // Without a heartbeat, ready work older than the grace period is recoverable at once;
                // otherwise the lane must have stayed active for the grace period first.
                if (heartbeatMissing) {
                    val oldestReadyAt = dao.oldestReadyCreatedAt(type, now) ?: 0L
                    val durableReadyIsOld = oldestReadyAt > 0L && now - oldestReadyAt >= 90_000L
                    if (!durableReadyIsOld) {
                        val firstSeen = prefs.getLong(workKey, 0L)
                        // A missing mark, or one ahead of elapsed realtime as after a reboot,
                        // starts timing now; with firstSeen 100000 and nowElapsed 150000 the gap
                        // is 50000, under 90000, so the lane waits.
                        if (firstSeen <= 0L || nowElapsed < firstSeen) {
                            prefs.edit().putLong(workKey, nowElapsed).apply()
                            return@forEach
                        }
                        if (nowElapsed - firstSeen < 90_000L) return@forEach
                    }
                } else {
                    prefs.edit().remove(workKey).apply()
                }
                // A stale heartbeat is missing or at least 360000 ms old; then hard-stale tasks
                // stop blocking, so live 3 with hardStaleLive 2 leaves 1.
                val heartbeatStale = heartbeat <= 0L || now - heartbeat >= 360_000L
                val blockingLive = if (heartbeatStale) (live - hardStaleLive).coerceAtLeast(0) else live
                if (!RuntimeReliabilityPolicy.recoveryAllowed(now, heartbeat, nowElapsed, prefs.getLong(worker, 0L), durableWork, blockingLive)) return@forEach
                // The cooldown mark is written synchronously before any requeue; if the write
                // fails the lane is skipped this pass.
                if (!prefs.edit().putLong(worker, nowElapsed).commit()) return@forEach
                val hardReclaimed = if (heartbeatStale && hardStaleLive > 0) dao.requeueHardStaleRunningForType(type,
                    now - RuntimeReliabilityPolicy.HARD_STALE_LIVE_MS, now, "v3534_hard_stale:$reason") else 0
                // Reclaimed totals hard-stale and ordinary stale requeues for the metric.
                val reclaimed = hardReclaimed + dao.requeueStaleRunningForType(type, now - RuntimeReliabilityPolicy.STALE_MS, now, "v3534:$reason")
                when (type) {
                    TaskType.CLASSIFY -> WorkScheduler.forceRestartClassification(context)
                    TaskType.OCR -> WorkScheduler.forceRestartOcr(context)
                    TaskType.DOCUMENT_PARSE -> WorkScheduler.forceRestartDocumentParse(context)
                    TaskType.ASSOCIATE -> WorkScheduler.forceRestartAssociation(context)
                    else -> Unit
                }
                recovered++
                RuntimeMetrics.record(context, "pipeline_recovery", "LANE_RESTART", 1L, lastValue = "lane=$type;reason=$reason;reclaimed=$reclaimed;hard=$hardReclaimed;live=$live")
            }
            recovered
        } finally { mutex.unlock() }
    }
}
