/*
 * Reports lost task ownership as a cancellation whose message carries the task id.
 */
package com.prinefen.ezledger.data.local

import java.util.concurrent.CancellationException

class TaskLeaseLostException(
    val taskId: Long
) : CancellationException("task_owner_revoked:$taskId")
