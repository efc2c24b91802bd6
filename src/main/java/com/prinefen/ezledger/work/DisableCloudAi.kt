/*
 * Parks a task while cloud AI is off: the media's analysis goes to WAITING_CONFIG with error
 * cloud_ai_disabled, and the task is returned to pending.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity

internal suspend fun disableCloudAi(
    analysisDao: DocumentAnalysisDao,
    task: ProcessingTaskEntity,
    taskDao: ProcessingTaskDao,
) {
    // Both calls record the same reason code, cloud_ai_disabled.
    analysisDao.updateCloudState(task.mediaId, CloudAiState.WAITING_CONFIG, error = "cloud_ai_disabled")
    taskDao.returnToPending(task.id, "cloud_ai_disabled")
}
