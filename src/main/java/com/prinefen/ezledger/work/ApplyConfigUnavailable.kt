/*
 * Records a configuration failure in two places. The media's analysis row gets the error message,
 * cut to 500 characters. The task row gets a code built from the exception's class name.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity

// AI 配置不可用：标记为等待配置，并在两分钟后重试任务
internal suspend fun applyConfigUnavailable(
    analysisDao: DocumentAnalysisDao,
    task: ProcessingTaskEntity,
    error: Throwable,
    taskDao: ProcessingTaskDao,
    now: Long,
) {
    // A null message becomes an empty string before it is cut, so the stored error is never null.
    analysisDao.updateCloudState(
        mediaId = task.mediaId,
        state = CloudAiState.WAITING_CONFIG,
        error = error.message.orEmpty().take(500),
    )
    // Retry time is now plus 120,000 ms; for example, now = 1,000,000 gives 1,120,000.
    taskDao.scheduleRetry(
        id = task.id,
        error = "ai_config_unavailable:${error::class.java.simpleName}",
        nextAttemptAt = now + 2 * 60_000L,
        now = now,
    )
}
