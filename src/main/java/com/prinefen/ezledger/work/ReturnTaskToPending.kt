/*
 * Puts a processing task back to pending after a failure, with a reason built from a fixed prefix
 * and the error's simple class name, such as ai_task_boundary:IOException.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity

internal suspend fun returnTaskToPending(
    taskDao: ProcessingTaskDao,
    task: ProcessingTaskEntity,
    error: Throwable,
) {
    taskDao.returnToPending(
        task.id,
        "ai_task_boundary:${error.javaClass.simpleName}",
    )
}
