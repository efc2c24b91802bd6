/*
 * Puts a cancelled cloud AI task back to pending with reason cloud_worker_cancelled and records a
 * cancellation metric for its media.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

internal suspend fun returnCancelledTask(
    worker: CloudAiWorker,
    task: ProcessingTaskEntity,
    taskDao: ProcessingTaskDao,
) {
    // A failed reset is swallowed so that the metric is still recorded.
    runCatching { taskDao.returnToPending(task.id, "cloud_worker_cancelled") }
    RuntimeMetrics.record(
        worker.applicationContext,
        metricKey = "api_cloud_ai",
        dimension = "CANCELLED_RETURNED",
        lastValue = "media=${task.mediaId}",
    )
}
