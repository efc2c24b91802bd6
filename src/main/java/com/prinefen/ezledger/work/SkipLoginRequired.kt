/*
 * Handles a task that needs app login: its media's analysis becomes SKIPPED_LOGIN with error
 * app_login_required, and the task returns to pending.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity

internal suspend fun skipLoginRequired(
    analysisDao: DocumentAnalysisDao,
    task: ProcessingTaskEntity,
    taskDao: ProcessingTaskDao,
) {
    // Both calls record the same reason code, app_login_required.
    analysisDao.updateCloudState(task.mediaId, CloudAiState.SKIPPED_LOGIN, error = "app_login_required")
    taskDao.returnToPending(task.id, "app_login_required")
}
